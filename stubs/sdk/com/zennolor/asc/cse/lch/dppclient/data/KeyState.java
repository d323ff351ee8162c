// Stand-in of the DPP client SDK (which cannot be had here).
package com.zennolor.asc.cse.lch.dppclient.data;

import android.os.Parcelable;

public enum KeyState implements ParcelableEnum {
	OFF((byte) 0x00),
	ON((byte) 0x01),
	UNKNOWN((byte) 0xFF),
	;

	public static KeyState fromCode(byte code) {
		for (KeyState value : values()) {
			if (code == value.getCode()) {
				return value;
			}
		}
		return UNKNOWN;
	}

	private byte code;

	private KeyState(byte code) {
		this.code = code;
	}

	public byte getCode() {
		return code;
	}

	public static final Parcelable.Creator<KeyState> CREATOR = new EnumCreator<KeyState>(KeyState.class);

}
