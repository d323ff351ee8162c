// Stand-in of the DPP client SDK (which cannot be had here).
package com.zennolor.asc.cse.lch.dppclient.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An enum that writes itself to a parcel as its name; EnumCreator reads it back.
 */
interface ParcelableEnum extends Parcelable {

	String name();

	@Override
	default int describeContents() {
		return 0;
	}

	@Override
	default void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name());
	}

}
