// Stand-in of the DPP client SDK (which cannot be had here).
package com.zennolor.asc.cse.lch.dppclient.data;

import android.os.Parcelable;

public enum KeyType implements ParcelableEnum {
	MENU,
	BACK,
	TRACK_UP,
	TRACK_DOWN,
	UNKNOWN,
	;

	public static final Parcelable.Creator<KeyType> CREATOR = new EnumCreator<KeyType>(KeyType.class);

}
