package com.welvano.libtorrent;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One file of a torrent. The Parcel order is path, size, originalIndex, then priority, in both
 * directions.
 */
public class TorrentDataFile implements Parcelable
{
	public String path; // The file path (starts with the name of the torrent folder if there is more than one file)
	public long size; // Size in bytes
	public int originalIndex;
	public byte priority;

	public TorrentDataFile(String path, long size, int originalIndex, byte priority) 
	{
		this.path = path;
		this.size = size;
		this.originalIndex = originalIndex;
		this.priority = priority;
	}
	
	public static final Creator<TorrentDataFile> CREATOR = new Creator<TorrentDataFile>() 
	{
		@Override
		public TorrentDataFile createFromParcel(Parcel in) 
		{
			return new TorrentDataFile(in);
		}

		@Override
		public TorrentDataFile[] newArray(int size) 
		{
			return new TorrentDataFile[size];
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
		dest.writeString(path);
		dest.writeLong(size);
		dest.writeInt(originalIndex);
		dest.writeByte(priority);
	}
	
	/**
	 * Must read in exactly the order writeToParcel writes, or every later field is misread.
	 */
	public TorrentDataFile(Parcel in)
	{
		path = in.readString();
		size = in.readLong();
		originalIndex = in.readInt();
		priority = in.readByte();
	}
}
