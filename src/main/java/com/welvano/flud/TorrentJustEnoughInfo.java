package com.welvano.flud;

/**
 * One torrent row of the database: the columns _id, name, state, filepath, sha1 and savepath.
 */
public class TorrentJustEnoughInfo {
	public long id;
	public String name;
	/**
	 * 1 = unfinished, 2 = finished.
	 */
	public byte state;
	/**
	 * Path of the .torrent file, or the "magnet:" URI.
	 */
	public String filePath;
	public String sha1;
	public String savePath;

	public TorrentJustEnoughInfo() {
	}

	public TorrentJustEnoughInfo(long id, String name, byte state, String filePath, String sha1, String savePath) {
		this.id = id;
		this.name = name;
		this.state = state;
		this.filePath = filePath;
		this.sha1 = sha1;
		this.savePath = savePath;
	}
}
