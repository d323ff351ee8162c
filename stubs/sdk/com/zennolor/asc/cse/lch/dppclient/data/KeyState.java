// Stand-in of the DPP client SDK (which cannot be had here).
package com.zennolor.asc.cse.lch.dppclient.data;

import android.os.Parcel;
import android.os.Parcelable;

public enum KeyState implements Parcelable {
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

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name());
	}

	public static final Parcelable.Creator<KeyState> CREATOR = new EnumCreator<KeyState>(KeyState.class);

}
