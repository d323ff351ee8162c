// Stand-in of the DPP client SDK (which cannot be had here).
package com.zennolor.asc.cse.lch.dppclient.data;

import android.os.Parcelable;

public enum DrivingStatus implements ParcelableEnum {
	DRIVING((byte) 0x00),
	STOPPING((byte) 0x01),
	UNKNOWN((byte) 0xFF),
	;

	public static DrivingStatus fromCode(byte code) {
		for (DrivingStatus value : values()) {
			if (code == value.getCode()) {
				return value;
			}
		}
		return UNKNOWN;
	}

	private byte code;

	private DrivingStatus(byte code) {
		this.code = code;
	}

	public byte getCode() {
		return code;
	}

	public static final Parcelable.Creator<DrivingStatus> CREATOR = new EnumCreator<DrivingStatus>(DrivingStatus.class);

}
