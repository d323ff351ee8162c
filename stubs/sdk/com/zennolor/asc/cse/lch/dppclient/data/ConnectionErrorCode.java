// Stand-in of the DPP client SDK (which cannot be had here).
package com.zennolor.asc.cse.lch.dppclient.data;

import android.os.Parcelable;

public enum ConnectionErrorCode implements ParcelableEnum {
	UNKNOWN,
	;

	public static final Parcelable.Creator<ConnectionErrorCode> CREATOR = new EnumCreator<ConnectionErrorCode>(ConnectionErrorCode.class);

}
