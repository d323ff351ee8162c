// Stand-in of the DPP client SDK (which cannot be had here).
package com.zennolor.asc.cse.lch.dppclient.data;

import android.os.Parcel;
import android.os.Parcelable;

import dpp.message.CommandType;
import dpp.message.DppCommand;

public class DppCustomCmdWrapper implements Parcelable {

	private DppCommand customCmd;

	public DppCustomCmdWrapper(DppCommand customCmd) {
		this.customCmd = customCmd;
	}

	public DppCommand getCustomCmd() {
		return customCmd;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The command code, then the encoded payload.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte(customCmd.getType().getCode());
		dest.writeByteArray(customCmd.encode());
	}

	public static final Parcelable.Creator<DppCustomCmdWrapper> CREATOR = new Parcelable.Creator<DppCustomCmdWrapper>() {
		@Override
		public DppCustomCmdWrapper createFromParcel(Parcel in) {
			// An unlisted code gives an UnknownCommand. The result of decode is not checked, so a
			// payload of the wrong length leaves the command undecoded.
			DppCommand command = CommandType.fromCode(in.readByte()).createCommand();
			command.decode(in.createByteArray());
			return new DppCustomCmdWrapper(command);
		}

		@Override
		public DppCustomCmdWrapper[] newArray(int size) {
			return new DppCustomCmdWrapper[size];
		}
	};

}
