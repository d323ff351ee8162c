// Stand-in of the DPP client SDK (which cannot be had here).
package com.zennolor.asc.cse.lch.dppclient.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class NaviVersion implements Parcelable {

	private String version;

	public NaviVersion(String version) {
		this.version = version;
	}

	/**
	 * The version text.
	 */
	public String a() {
		return version;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(version);
	}

	public static final Parcelable.Creator<NaviVersion> CREATOR = new Parcelable.Creator<NaviVersion>() {
		@Override
		public NaviVersion createFromParcel(Parcel in) {
			return new NaviVersion(in.readString());
		}

		@Override
		public NaviVersion[] newArray(int size) {
			return new NaviVersion[size];
		}
	};

}
