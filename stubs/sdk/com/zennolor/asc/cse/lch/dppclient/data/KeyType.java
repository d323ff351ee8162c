// Stand-in of the DPP client SDK (which cannot be had here).
package com.zennolor.asc.cse.lch.dppclient.data;

import android.os.Parcel;
import android.os.Parcelable;

public enum KeyType implements Parcelable {
	MENU,
	BACK,
	TRACK_UP,
	TRACK_DOWN,
	UNKNOWN,
	;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name());
	}

	public static final Parcelable.Creator<KeyType> CREATOR = new EnumCreator<KeyType>(KeyType.class);

}
