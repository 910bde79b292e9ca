/*
 * Full torrent status that extends the compact status with piece, swarm, ratio, upload-total and
 * timing figures, and that can cross an Android Parcel. The constructor works out the base peer
 * counts by adding its complete and incomplete figures. The Parcel constructor and writeToParcel
 * let the superclass handle its own fields first, then read or append this class's fields in one
 * fixed order.
 */
package com.welvano.libtorrent;

import android.os.Parcel;
import android.os.Parcelable;

public class BigTorrentStatus extends SmallTorrentStatus implements Parcelable 
{
	public float shareRatio;
	public int pieceSize;
	public int totalPieceCount;
	public int numComplete;
	public int numIncomplete;
	public int numConComplete; // Connected and the peers has all the pieces
	public int numConIncomplete;  // Connected and the peers don't have all pieces
	public float availability; // The number of times that each piece exists in the swarm
	public long uploaded; // Total number of bytes that has been uploaded
	public int numberOfCompletedPieces;
	public int activeTime; // Total active time
	public int seedingTime; // Total seeding time
	    	
	public BigTorrentStatus(String name, boolean isPaused, byte state, float progress, 
			  int downloadRate, long doneSize, long totalSize,
			  boolean isError, String hash, double eta, float shareRatio, int uploadRate, 
			  int pieceSize, int totalPieceCount, int numComplete, int numIncomplete, 
			  int numConComplete, int numConIncomplete, float availability, long uploaded, 
			  int numberOfCompletedPieces, int activeTime, int seedingTime) 
	{
		// The superclass gets numPeers as numComplete + numIncomplete and numConnectedPeers as
		// numConComplete + numConIncomplete, so 5 and 7 give numPeers 12. uploadRate comes after
		// shareRatio in this signature but after downloadRate in the superclass call.
		super(name, isPaused, state, progress, downloadRate, uploadRate, doneSize, totalSize, 
			  isError, numComplete+numIncomplete, numConComplete+numConIncomplete, hash, eta);

		this.shareRatio = shareRatio;
		this.pieceSize = pieceSize;
		this.totalPieceCount = totalPieceCount;
		this.numComplete = numComplete;
		this.numIncomplete = numIncomplete;
		this.numConComplete = numConComplete;
		this.numConIncomplete = numConIncomplete;
		this.availability = availability;
		this.uploaded = uploaded;
		this.numberOfCompletedPieces = numberOfCompletedPieces;
		this.activeTime = activeTime;
		this.seedingTime = seedingTime;
	}

	/**
	 * This CREATOR hides the superclass one, so unparcelling through BigTorrentStatus.CREATOR
	 * rebuilds the full object rather than the compact base.
	 */
	public static final Parcelable.Creator<BigTorrentStatus> CREATOR = new Parcelable.Creator<BigTorrentStatus>() 
	{
		public BigTorrentStatus createFromParcel(Parcel in) 
		{
			return new BigTorrentStatus(in);
		}

		public BigTorrentStatus[] newArray(int size) 
		{
			return new BigTorrentStatus[size];
		}
	};

	public BigTorrentStatus(Parcel in)
	{
		// Reads the base fields first. The twelve reads below must match writeToParcel's order and
		// types exactly, or every later value comes out shifted.
		super(in);
		
		shareRatio = in.readFloat();
		pieceSize = in.readInt();
		totalPieceCount = in.readInt();
		numComplete = in.readInt();
		numIncomplete = in.readInt();
		numConComplete = in.readInt();
		numConIncomplete = in.readInt();
		availability = in.readFloat();
		uploaded = in.readLong();
		numberOfCompletedPieces = in.readInt();
		activeTime = in.readInt();
		seedingTime = in.readInt();		
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		super.writeToParcel(dest, flags);
		
		dest.writeFloat(shareRatio);
		dest.writeInt(pieceSize);
		dest.writeInt(totalPieceCount);
		dest.writeInt(numComplete);
		dest.writeInt(numIncomplete);
		dest.writeInt(numConComplete);
		dest.writeInt(numConIncomplete);
		dest.writeFloat(availability);
		dest.writeLong(uploaded);
		dest.writeInt(numberOfCompletedPieces);
		dest.writeInt(activeTime);
		dest.writeInt(seedingTime);
	}
}
