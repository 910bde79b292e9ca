/*
 * Mutable, non-parcelable record of session-wide figures: whether incoming connections exist, the
 * port number, the current rates, and downloaded and uploaded payload totals for both this session
 * and all time. The constructor sets every field once. After that each field is read or replaced
 * on its own through its getter and setter, and no field is derived from another.
 */
package com.welvano.libtorrent;

public class SessionStatus 
{
	/**
	 * Read through hasIncomingConnections(), which has no get prefix, while every other field uses
	 * a getX method.
	 */
	private boolean hasIncomingConnections;
	private int portNumber;
	private long downloadedPayloadThisSession;
	private long uploadedPayloadThisSession;
	private long downloadedPayloadAllTime;
	private long uploadedPayloadAllTime;
	private long downloadRate;
	private long uploadRate;
	
	/**
	 * The argument order differs from the field order: the two rates come right after the port,
	 * then the payload totals for this session, then those for all time. All six are longs, so a
	 * call with them in the wrong order still compiles.
	 */
	public SessionStatus(boolean hasIncomingConnections, int portNumber, long downloadRate, 
						 long uploadRate, long downloadedPayloadThisSession, 
						 long uploadedPayloadThisSession, long downloadedPayloadAllTime, 
						 long uploadedPayloadAllTime)
	{
		this.hasIncomingConnections = hasIncomingConnections;
		this.portNumber = portNumber;
		this.downloadRate = downloadRate;
		this.uploadRate = uploadRate;
		this.downloadedPayloadThisSession = downloadedPayloadThisSession;
		this.uploadedPayloadThisSession = uploadedPayloadThisSession;
		this.downloadedPayloadAllTime = downloadedPayloadAllTime;
		this.uploadedPayloadAllTime = uploadedPayloadAllTime;
	}
	
	public boolean hasIncomingConnections() 
	{
		return hasIncomingConnections;
	}
	
	public void setHasIncomingConnections(boolean hasIncomingConnections) 
	{
		this.hasIncomingConnections = hasIncomingConnections;
	}

	public int getPortNumber() 
	{
		return portNumber;
	}

	public void setPortNumber(int portNumber) 
	{
		this.portNumber = portNumber;
	}

	public long getDownloadedPayloadThisSession() 
	{
		return downloadedPayloadThisSession;
	}

	public void setDownloadedPayloadThisSession(long downloadedPayloadThisSession) 
	{
		this.downloadedPayloadThisSession = downloadedPayloadThisSession;
	}

	public long getUploadedPayloadThisSession() 
	{
		return uploadedPayloadThisSession;
	}

	public void setUploadedPayloadThisSession(long uploadedPayloadThisSession) 
	{
		this.uploadedPayloadThisSession = uploadedPayloadThisSession;
	}

	public long getDownloadedPayloadAllTime() 
	{
		return downloadedPayloadAllTime;
	}

	public void setDownloadedPayloadAllTime(long downloadedPayloadAllTime) 
	{
		this.downloadedPayloadAllTime = downloadedPayloadAllTime;
	}

	public long getUploadedPayloadAllTime() 
	{
		return uploadedPayloadAllTime;
	}

	public void setUploadedPayloadAllTime(long uploadedPayloadAllTime) 
	{
		this.uploadedPayloadAllTime = uploadedPayloadAllTime;
	}

	public long getDownloadRate() 
	{
		return downloadRate;
	}

	public void setDownloadRate(long downloadRate) 
	{
		this.downloadRate = downloadRate;
	}

	public long getUploadRate() 
	{
		return uploadRate;
	}

	public void setUploadRate(long uploadRate) 
	{
		this.uploadRate = uploadRate;
	}
}
