/*
 * Constructor-filled record of a torrent's name, hash, size, file count, comment, creation date
 * and creator. Unlike TorrentInfo, it has no file list and no Parcel support.
 */
package com.welvano.libtorrent;

public class TorrentDetails
{
	public String name, comment, createdWith, sha1;
	public long creationDate;
	public long size;
	public int numberOfFiles;
	
	public TorrentDetails(String name, String sha1, long size, int numberOfFiles, String comment, long creationDate, String createdWith)
	{
		this.name = name;
		this.sha1 = sha1;
		this.size = size;
		this.numberOfFiles = numberOfFiles;
		this.comment = comment;
		this.creationDate = creationDate;
		this.createdWith = createdWith;
	}
}
