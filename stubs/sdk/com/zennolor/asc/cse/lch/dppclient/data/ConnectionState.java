// Stand-in of the DPP client SDK (which cannot be had here).
package com.zennolor.asc.cse.lch.dppclient.data;

import android.os.Parcelable;

public enum ConnectionState implements ParcelableEnum {
	CONNECTED,
	DISCONNECTED,
	CLOSED,
	DISABLED,
	;

	public static final Parcelable.Creator<ConnectionState> CREATOR = new EnumCreator<ConnectionState>(ConnectionState.class);

}
