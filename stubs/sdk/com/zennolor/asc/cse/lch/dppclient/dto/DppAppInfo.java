// Stand-in of the DPP client SDK (which cannot be had here).
package com.zennolor.asc.cse.lch.dppclient.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import platform.Availability;
import platform.OsType;

/**
 * The getters are only for a stand-in service that reads back what the app sent.
 */
public class DppAppInfo implements Parcelable {

	private byte appType;
	private String appName;
	private String packageName;
	private OsType osType;
	private Availability availability;
	private String osVersion;
	private int screenWidth;
	private int screenHeight;
	private String extra;
	private List<String> itemList;
	private int sendBufferSize;
	private int receiveBufferSize;

	public DppAppInfo() {
	}

	public void setAppType(byte appType) {
		this.appType = appType;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setOsType(OsType osType) {
		this.osType = osType;
	}

	public void setAvailability(Availability availability) {
		this.availability = availability;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public void setItemList(List<String> itemList) {
		this.itemList = itemList;
	}

	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

	public byte getAppType() {
		return appType;
	}

	public String getAppName() {
		return appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public OsType getOsType() {
		return osType;
	}

	public Availability getAvailability() {
		return availability;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public String getExtra() {
		return extra;
	}

	public List<String> getItemList() {
		return itemList;
	}

	public int getSendBufferSize() {
		return sendBufferSize;
	}

	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Every field in declaration order; the two enums go by name. All setters are expected to
	 * have been called, as DppInfoFactory does.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte(appType);
		dest.writeString(appName);
		dest.writeString(packageName);
		dest.writeString(osType.name());
		dest.writeString(availability.name());
		dest.writeString(osVersion);
		dest.writeInt(screenWidth);
		dest.writeInt(screenHeight);
		dest.writeString(extra);
		dest.writeStringList(itemList);
		dest.writeInt(sendBufferSize);
		dest.writeInt(receiveBufferSize);
	}

	public static final Parcelable.Creator<DppAppInfo> CREATOR = new Parcelable.Creator<DppAppInfo>() {
		@Override
		public DppAppInfo createFromParcel(Parcel in) {
			DppAppInfo info = new DppAppInfo();
			info.appType = in.readByte();
			info.appName = in.readString();
			info.packageName = in.readString();
			info.osType = OsType.valueOf(in.readString());
			info.availability = Availability.valueOf(in.readString());
			info.osVersion = in.readString();
			info.screenWidth = in.readInt();
			info.screenHeight = in.readInt();
			info.extra = in.readString();
			info.itemList = in.createStringArrayList();
			info.sendBufferSize = in.readInt();
			info.receiveBufferSize = in.readInt();
			return info;
		}

		@Override
		public DppAppInfo[] newArray(int size) {
			return new DppAppInfo[size];
		}
	};

}
