// Stand-in of the DPP client SDK (which cannot be had here).
package com.zennolor.asc.cse.lch.dppclient.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;

/**
 * Reads back an enum constant that its writeToParcel wrote as its name.
 */
final class EnumCreator<E extends Enum<E>> implements Parcelable.Creator<E> {

	private final Class<E> type;

	EnumCreator(Class<E> type) {
		this.type = type;
	}

	@Override
	public E createFromParcel(Parcel in) {
		return Enum.valueOf(type, in.readString());
	}

	@SuppressWarnings("unchecked")
	@Override
	public E[] newArray(int size) {
		return (E[]) Array.newInstance(type, size);
	}

}
