// Stand-in of the DPP client SDK (which cannot be had here).
package com.zennolor.asc.cse.lch.dppclient.data;

import android.os.Parcelable;

public enum NegotiationState implements ParcelableEnum {
	NEGOTIATED,
	NOT_NEGOTIATED,
	;

	public static final Parcelable.Creator<NegotiationState> CREATOR = new EnumCreator<NegotiationState>(NegotiationState.class);

}
