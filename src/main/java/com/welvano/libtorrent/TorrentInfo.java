/*
 * Parcelable description of a torrent, its file list, save path and storage mode, plus static
 * helpers that turn sizes, rates, peer counts and durations into display strings. The main
 * constructor fills only the metadata and files, so savePath, torrentFilePath and storageMode stay
 * null or 0 until assigned directly. The Parcel constructor and writeToParcel handle all eleven
 * fields in one shared order. The size and rate helpers divide by 1024 per unit step and print one
 * decimal, and the time helper shows at most two units.
 */
package com.welvano.libtorrent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.welvano.flud.R;

import java.text.NumberFormat;

public class TorrentInfo implements Parcelable
{
	public String name, savePath, torrentFilePath, sha1, comment, createdWith;
	public long creationDate;
	public TorrentDataFile[] files;
	public long size;
	public int numberOfFiles;
	public byte storageMode;

	public TorrentInfo(String name, long size, int numberOfFiles, String sha1, String comment, 
					   TorrentDataFile[] files, long creationDate, String createdWith)
	{
		this.name = name;
		this.size = size;
		this.numberOfFiles = numberOfFiles;
		this.sha1 = sha1;
		this.comment = comment;
		this.files = files;
		this.creationDate = creationDate;
		this.createdWith = createdWith;
	}
	
	public static final Parcelable.Creator<TorrentInfo> CREATOR = new Parcelable.Creator<TorrentInfo>() 
	{
		public TorrentInfo createFromParcel(Parcel in) 
		{
			return new TorrentInfo(in);
		}

		public TorrentInfo[] newArray(int size) 
		{
			return new TorrentInfo[size];
		}
	};

	public TorrentInfo(Parcel in) 
	{
		name = in.readString();
		torrentFilePath = in.readString();
		size = in.readLong();
		numberOfFiles = in.readInt();
		savePath = in.readString();
		sha1 = in.readString();
		storageMode = in.readByte();
		comment = in.readString();
		files = in.createTypedArray(TorrentDataFile.CREATOR); // TorrentDataFile objects must implement the Parcelable interface
		creationDate = in.readLong();
		createdWith = in.readString();
	}
	
	/**
	 * Leaves every field at its Java default: null for strings and files, zero for numbers.
	 */
	public TorrentInfo() {}

	@Override
	public int describeContents() {
		// Nothing to return now
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString(name);
		dest.writeString(torrentFilePath);
		dest.writeLong(size);
		dest.writeInt(numberOfFiles);
		dest.writeString(savePath);
		dest.writeString(sha1);
		dest.writeByte(storageMode);
		dest.writeString(comment);
		dest.writeTypedArray(files, flags); // TorrentDataFile objects must implement the Parcelable interface
		dest.writeLong(creationDate);
		dest.writeString(createdWith);
	}

	/**
	 * Returns a formatted string with the size and units, e.g. "14.4 MB"
	 */
	@SuppressLint("DefaultLocale")
	public static String getSizeString(Context context, long bytes) 
	{
		// The first division always happens, so anything under 1024 bytes shows as a fraction of
		// the kb unit; 512 bytes gives 0.5.
		double value = bytes / 1024d;
		String unit;
		
		if(value < 1024d)		
			unit = context.getString(R.string.kb);
		else 
		{
			// Each further step divides by 1024 again. 3221225472 bytes is 3145728 after the first
			// division, 3072 here, and 3.0 after the next, which takes the gb unit.
			value /= 1024;
			
			if (value < 1024) 
				unit = context.getString(R.string.mb); // Mega bytes
			else 
			{
				value /= 1024;
				
				if(value < 1024)
					unit = context.getString(R.string.gb); // Giga bytes
				else
				{
					value /= 1024;
					
					if(value < 1024)
						unit = context.getString(R.string.tb); // Terabytes
					else
					{
						value /= 1024;
						
						if(value < 1024)
							unit = context.getString(R.string.pb); // Petabytes
						else
						{
							// Exabytes is the last step and takes any remaining size without
							// another comparison; the largest long ends near 8.0 here.
							value /= 1024;
							
							unit = context.getString(R.string.eb); // Exabytes
						}
					}
				}
			}
		}

		// String.format without a locale uses the default locale, so the decimal separator follows
		// the device settings; the DefaultLocale suppression covers this.
		return String.format("%.1f ", value) + unit;
	}
	
	public static final boolean DOWNLOAD = true;
	public static final boolean UPLOAD = false;

	public static String getSizeString(Context context, long size, boolean type)
	{
		String direction = " " + (type == DOWNLOAD ? "\u2193" : "\u2191");
		
		return getSizeString(context, size) + direction;
	}

	@SuppressLint("DefaultLocale")
	public static String getPeerString(NumberFormat format, int numPeers, int numConnectedPeers)
	{		
		// A connected count of -1 drops the parenthesis and prints only the total; otherwise 12
		// and 3 give "12 (3)" in the format's digits.
		if(numConnectedPeers == -1)
			return format.format(numPeers);

		return format.format(numPeers) + " (" + format.format(numConnectedPeers) + ")";
	}

	@SuppressLint("DefaultLocale")
	public static String getTimeString(Context context, double seconds) 
	{
		// Negative input keeps the infinity sign. Each later branch divides once more and pairs
		// the whole larger unit with the remainder of the next smaller one.
		String time = "\u221e";
		double min = seconds / 60d; // Minutes

		if (seconds < 0)
			time = "\u221e";
		else if (seconds < 60)
			time = String.format("%d %s", (int) seconds, context.getString(R.string.second_literal));
		else if (min < 60)
			time = String.format("%d %s %d %s", (int) min, context.getString(R.string.minute_literal), (int) seconds % 60, context.getString(R.string.second_literal));
		else 
		{
			// 3725 seconds gives min 62.08 and hours 1.03, so this branch prints 1 with the hour
			// literal and 62 % 60 = 2 with the minute literal.
			double hours = min / 60d;

			if (hours < 24)
				time = String.format("%d %s %d %s", (int) hours, context.getString(R.string.hour_literal), (int) min % 60, context.getString(R.string.minute_literal));
			else 
			{
				double days = hours / 24d;

				if (days < 7)
					time = String.format("%d %s %d %s", (int) days, context.getString(R.string.day_literal), (int) hours % 24, context.getString(R.string.hour_literal));
				else 
				{
					double weeks = days / 7d;
					
					if (weeks < 52)
						time = String.format("%d %s %d %s", (int) weeks, context.getString(R.string.week_literal), (int) days % 7, context.getString(R.string.day_literal));
					else 
					{
						// Years are counted as 52 weeks, so 400 days gives 57 weeks, which prints
						// as 1 year and 5 weeks.
						double years = weeks / 52d;
						
						time = String.format("%d %s %d %s", (int) years, context.getString(R.string.year_literal), (int) weeks % 52, context.getString(R.string.week_literal));
					}
				}
			}
		}

		return time;
	}
	
	public static String getSpeedLimitString(Context context, long speed, boolean type)
	{
		// A zero limit prints as the infinity sign plus the direction arrow instead of a rate; any
		// other value goes through getTransferRateString.
		if(speed == 0)
		{
			return "\u221e" + " " + (type == DOWNLOAD ? "\u2193" : "\u2191");
		}
		
		return getTransferRateString(context, speed, type);
	}
	
	/**
	 * Returns a formatted transfer rate with units and a direction arrow
	 */
	@SuppressLint("DefaultLocale")
	public static String getTransferRateString(Context context, long bytes, boolean type)
	{
		// Uses the same 1024-step scaling as getSizeString, but with per-second unit strings and
		// the arrow appended in every branch; 2048 gives 2.0 with the kbps string.
		double value = bytes / 1024d;
		String direction = " " + (type == DOWNLOAD ? "\u2193" : "\u2191");
		String speedString;
		
		if(value < 1024d)
		{
			speedString = String.format("%.1f ", value) + context.getString(R.string.kbps) + direction;
		}
		else 
		{
			value /= 1024;
			
			if (value < 1024)
			{
				speedString = String.format("%.1f ", value) + context.getString(R.string.mbps) + direction;
			}
			else 
			{
				value /= 1024;
				
				if(value < 1024)
				{
					speedString = String.format("%.1f ", value) + context.getString(R.string.gbps) + direction;
				}
				else
				{
					value /= 1024;
					
					if(value < 1024)
					{
						speedString = String.format("%.1f ", value) + context.getString(R.string.tbps) + direction;
					}
					else
					{						
						value /= 1024;
						
						if(value < 1024)
						{
						    speedString = String.format("%.1f ", value) + context.getString(R.string.pbps) + direction;
						}
						else
						{
							value /= 1024;
							
							speedString = String.format("%.1f ", value) + context.getString(R.string.ebps) + direction;
						}
					}
				}
			}
		}
		
		return speedString;
	}
}
