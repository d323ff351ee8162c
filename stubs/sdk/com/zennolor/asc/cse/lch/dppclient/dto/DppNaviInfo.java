// Stand-in of the DPP client SDK (which cannot be had here).
package com.zennolor.asc.cse.lch.dppclient.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The app reads no field of it, so the stand-in carries none.
 */
public class DppNaviInfo implements Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	public static final Parcelable.Creator<DppNaviInfo> CREATOR = new Parcelable.Creator<DppNaviInfo>() {
		@Override
		public DppNaviInfo createFromParcel(Parcel in) {
			return new DppNaviInfo();
		}

		@Override
		public DppNaviInfo[] newArray(int size) {
			return new DppNaviInfo[size];
		}
	};

}
