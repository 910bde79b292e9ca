/*
 * Compact per-torrent status that can cross an Android Parcel, plus static helpers for the state
 * byte. That byte holds a base state from 0 to 7, optionally OR'ed with the PAUSED and QUEUED flag
 * bits. removeStatusFlags clears the flags, isFinished tests the cleared state, and stateToString
 * maps the byte to a string resource id.
 */
package com.welvano.libtorrent;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvano.flud.R;

public class SmallTorrentStatus implements Parcelable
{
	// Torrent states
	public static final byte CHECKING_RESUME_DATA = 0;
	public static final byte QUEUED_FOR_CHECKING = 1;
	public static final byte CHECKING_FILES = 2;
	public static final byte DOWNLOADING_METADATA = 3;
	public static final byte DOWNLOADING = 4;
	public static final byte FINISHED = 5;
	public static final byte SEEDING = 6;
	public static final byte ALLOCATING = 7;
	
	// Status flags
	public static final byte PAUSED = 0x40;
	/**
	 * This flag and PAUSED (0x40) both lie above every base state value 0 to 7, so masking them
	 * out leaves the base state intact.
	 */
	public static final byte QUEUED = 0x20;

	/**
	 * isPaused is a separate field and is not derived from the PAUSED bit in state.
	 */
	public boolean isPaused, isError;
	public byte state;
	public float progress;
	public int downloadRate, uploadRate, numPeers, numConnectedPeers; // Rates are in bytes per second
	public long totalSize, doneSize; // Done size is the total number of downloaded bytes
	public String name, hash;
	public double eta;

	public SmallTorrentStatus(String name, boolean isPaused, byte state,
							  float progress, int downloadRate, int uploadRate, long doneSize, 
			                  long totalSize, boolean isError,
							  int numPeers, int numConnectedPeers, String hash, double eta) 
	{
		this.name = name;
		this.isPaused = isPaused;
		this.state = state;
		this.progress = progress;
		this.downloadRate = downloadRate;
		this.uploadRate = uploadRate;
		this.doneSize = doneSize;
		this.totalSize = totalSize;
		this.isError = isError;
		this.numPeers = numPeers;
		this.numConnectedPeers = numConnectedPeers;
		this.hash = hash;
		this.eta = eta;
	}
	
	public SmallTorrentStatus() {}

	public static final Parcelable.Creator<SmallTorrentStatus> CREATOR = new Parcelable.Creator<SmallTorrentStatus>() 
	{
		public SmallTorrentStatus createFromParcel(Parcel in) 
		{
			return new SmallTorrentStatus(in);
		}

		public SmallTorrentStatus[] newArray(int size) 
		{
			return new SmallTorrentStatus[size];
		}
	};

	/**
	 * The field order here must match writeToParcel. For the two booleans, any byte other than 1
	 * reads back as false.
	 */
	public SmallTorrentStatus(Parcel in) 
	{
		name = in.readString();
		isPaused = in.readByte() == 1;
		state = in.readByte();
		progress = in.readFloat();
		downloadRate = in.readInt();
		uploadRate = in.readInt();
		doneSize = in.readLong();
		totalSize = in.readLong();
		isError = in.readByte() == 1;
		numPeers = in.readInt();
		numConnectedPeers = in.readInt();
		hash = in.readString();
		eta = in.readDouble();		
	}

	/**
	 * PAUSED wins over QUEUED, which wins over the base state. For example, 0x25 (queued and
	 * FINISHED) yields queued_for_seed, while 0x64 yields paused. Unflagged states missing from
	 * the switch, DOWNLOADING among them, keep the downloading default.
	 */
	public static int stateToString(byte state)
	{
		int resourceId = R.string.downloading;
		
		boolean paused = (state & PAUSED) != 0;
		boolean queued = (state & QUEUED) != 0;
		
		if(paused)
		{
			resourceId = R.string.paused;			
		}
		else if(queued)
		{
			byte stateWithoutFlags = removeStatusFlags(state);
			
			if(stateWithoutFlags == SEEDING || stateWithoutFlags == FINISHED)
				resourceId = R.string.queued_for_seed;
			else
				resourceId = R.string.queued;
		}
		else
		{
			// Reached only when neither flag bit is set, so the raw byte is compared directly
			// against the base state constants.
			switch(state)
			{
				case SmallTorrentStatus.CHECKING_FILES: 
					resourceId = R.string.checking_files;
					break;
				case SmallTorrentStatus.CHECKING_RESUME_DATA:
					resourceId = R.string.checking_resume_data;
					break;
				case SmallTorrentStatus.FINISHED: 
				case SmallTorrentStatus.SEEDING:
					resourceId = R.string.seeding;
					break;
				case SmallTorrentStatus.ALLOCATING: 
					resourceId = R.string.allocating;
					break;
				case SmallTorrentStatus.QUEUED_FOR_CHECKING:
					resourceId = R.string.queued_for_check;
					break;
				case SmallTorrentStatus.DOWNLOADING_METADATA:
					resourceId = R.string.downloading_metadata;
					break;
			}
		}
		
		return resourceId;
	}
	
	public boolean isFinished()
	{
		// Clears the flags first so that a paused or queued seeding torrent, such as 0x46, still
		// counts as finished.
		byte state = removeStatusFlags(this.state);
		
		return state == SEEDING || state == FINISHED;
	}
	
	public static byte removeStatusFlags(byte state)
	{
		// Clears both flag bits: 0x46 & ~0x60 gives 0x06, which is SEEDING.
		return (byte) (state & ~(PAUSED | QUEUED));
	}
	
	@Override
	public int describeContents() {
	    return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString(name);
		dest.writeByte((byte) (isPaused ? 1 : 0));
		dest.writeByte(state);
		dest.writeFloat(progress);
		dest.writeInt(downloadRate);
		dest.writeInt(uploadRate);
		dest.writeLong(doneSize);
		dest.writeLong(totalSize);
		dest.writeByte((byte) (isError ? 1 : 0));
		dest.writeInt(numPeers);
		dest.writeInt(numConnectedPeers);
		dest.writeString(hash);
		dest.writeDouble(eta);		
	}
}
