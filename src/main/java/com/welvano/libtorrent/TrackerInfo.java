/*
 * Carries one tracker's URL, next-announce value, status code and message between Android
 * components as a Parcelable. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, and CREATOR routes unparcelling through that constructor.
 */
package com.welvano.libtorrent;

import android.os.Parcel;
import android.os.Parcelable;

public class TrackerInfo implements Parcelable {

	/**
	 * Possible values of status, written to and read from the parcel as a single byte.
	 */
	public static final byte WORKING = 0;
	public static final byte UPDATING = 1;
	public static final byte NOT_WORKING = 2;
	public static final byte NOT_CONTACTED_YET = 3;
	public static final byte DISABLED = 4;

	public String url;
	public int nextAnnounce;
	public byte status;
	public String message;

	public TrackerInfo(String url, int nextAnnounce, byte status, String message) {
		this.url = url;
		this.nextAnnounce = nextAnnounce;
		this.status = status;
		// A null message stays null, while a non-null one loses leading and trailing whitespace.
		if (message != null)
			this.message = message.trim();
	}

	/**
	 * Read order must match writeToParcel field for field; reordering either side shifts every
	 * later value.
	 */
	public TrackerInfo(Parcel parcel) {
		this.url = parcel.readString();
		this.nextAnnounce = parcel.readInt();
		this.status = parcel.readByte();
		this.message = parcel.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeInt(nextAnnounce);
		dest.writeByte(status);
		dest.writeString(message);
	}

	public static final Parcelable.Creator<TrackerInfo> CREATOR = new Parcelable.Creator<TrackerInfo>() {

		@Override
		public TrackerInfo createFromParcel(Parcel source) {
			return new TrackerInfo(source);
		}

		@Override
		public TrackerInfo[] newArray(int size) {
			return new TrackerInfo[size];
		}

	};
}
