// Stand-in of the DPP client SDK (which cannot be had here).
package com.zennolor.asc.cse.lch.dppclient.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DppTouchEvent implements Parcelable {

	public static enum TouchType {
		TOUCH_START,
		TOUCH_UPDATE,
		TOUCH_END,
		;
	}

	public static class TouchPoint {
		public int x;
		public int y;
		public TouchType type;

		public TouchPoint(int x, int y, TouchType type) {
			this.x = x;
			this.y = y;
			this.type = type;
		}
	}

	private List<TouchPoint> points;

	public DppTouchEvent(List<TouchPoint> points) {
		this.points = points;
	}

	public List<TouchPoint> getPoints() {
		return points;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The point count, then x, y and the type name of each point.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(points.size());
		for (TouchPoint point : points) {
			dest.writeInt(point.x);
			dest.writeInt(point.y);
			dest.writeString(point.type.name());
		}
	}

	public static final Parcelable.Creator<DppTouchEvent> CREATOR = new Parcelable.Creator<DppTouchEvent>() {
		@Override
		public DppTouchEvent createFromParcel(Parcel in) {
			int count = in.readInt();
			List<TouchPoint> points = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				int x = in.readInt();
				int y = in.readInt();
				points.add(new TouchPoint(x, y, TouchType.valueOf(in.readString())));
			}
			return new DppTouchEvent(points);
		}

		@Override
		public DppTouchEvent[] newArray(int size) {
			return new DppTouchEvent[size];
		}
	};

}
