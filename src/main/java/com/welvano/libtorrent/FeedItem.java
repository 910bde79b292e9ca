package com.welvano.libtorrent;

/**
 * One item of a feed, built by the native code.
 */
public class FeedItem
{
	/**
	 * Raw link of the item, possibly HTML-escaped: a magnet URI or a link to a .torrent file.
	 */
	public String url;
	public String title;
	/**
	 * Hex info hash, or null or 40 zeros when unknown.
	 */
	public String hash;
	
	/**
	 * Called from native code with the descriptor
	 * (Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V, so the argument order must stay.
	 */
	public FeedItem(String url, String title, String hash)
	{
		this.url = url;
		this.title = title;
		this.hash = hash;
	}
}
