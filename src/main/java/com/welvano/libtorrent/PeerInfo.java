/*
 * Snapshot of one peer's address, client, progress and transfer rates that can cross an Android
 * Parcel. The Parcel constructor reads the fields in exactly the order writeToParcel writes them.
 */
package com.welvano.libtorrent;

import android.os.Parcel;
import android.os.Parcelable;

public class PeerInfo implements Parcelable 
{
	public int uploadRate; // Bytes/seconds
	public int downloadRate; // Bytes/seconds
	public float progress;
	public String client;
	public String ipAddress;
	
	/**
	 * Takes the download rate before the upload rate and maps them onto downloadRate and
	 * uploadRate. Swapping the arguments at a call site silently swaps the two rates.
	 */
	public PeerInfo(String ipAddress, float progress, int downRate, int upRate, String client)
	{
		this.ipAddress = ipAddress;
		this.progress = progress;
		this.downloadRate = downRate;
		this.uploadRate = upRate;
		this.client = client;
	}
	
	public PeerInfo(Parcel in)
	{
		ipAddress = in.readString();
		progress = in.readFloat();
		downloadRate = in.readInt();
		uploadRate = in.readInt();
		client = in.readString();
	}

	public static final Parcelable.Creator<PeerInfo> CREATOR = new Parcelable.Creator<PeerInfo>() 
	{
		public PeerInfo createFromParcel(Parcel in) 
		{
			return new PeerInfo(in);
		}

		public PeerInfo[] newArray(int size) 
		{
			return new PeerInfo[size];
		}
	};
	
	@Override
	public int describeContents() {
		// Nothing to return
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString(ipAddress);
		dest.writeFloat(progress);
		dest.writeInt(downloadRate);
		dest.writeInt(uploadRate);
		dest.writeString(client);		
	}
}
