// Stand-in of the DPP client SDK (which cannot be had here).
package com.zennolor.asc.cse.lch.dppclient.data;

import android.os.Parcelable;

public enum OutputState implements ParcelableEnum {
	OUTPUT((byte) 0x00),
	STOP((byte) 0x01),
	UNKNOWN((byte) 0xFF),
	;

	public static OutputState fromCode(byte code) {
		for (OutputState value : values()) {
			if (code == value.getCode()) {
				return value;
			}
		}
		return UNKNOWN;
	}

	private byte code;

	private OutputState(byte code) {
		this.code = code;
	}

	public byte getCode() {
		return code;
	}

	public static final Parcelable.Creator<OutputState> CREATOR = new EnumCreator<OutputState>(OutputState.class);

}
