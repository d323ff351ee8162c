// Stand-in of the DPP client SDK (which cannot be had here).
package com.zennolor.asc.cse.lch.dppclient.data;

import android.os.Parcel;
import android.os.Parcelable;

public enum DisableTouchAreaCause implements Parcelable {
	UNKNOWN,
	;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name());
	}

	public static final Parcelable.Creator<DisableTouchAreaCause> CREATOR = new EnumCreator<DisableTouchAreaCause>(DisableTouchAreaCause.class);

}
