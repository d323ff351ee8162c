// Stand-in of the DPP client SDK (which cannot be had here).
package com.zennolor.asc.cse.lch.dppclient.data;

import android.os.Parcelable;

public enum DisableTouchAreaCause implements ParcelableEnum {
	UNKNOWN,
	;

	public static final Parcelable.Creator<DisableTouchAreaCause> CREATOR = new EnumCreator<DisableTouchAreaCause>(DisableTouchAreaCause.class);

}
