/*
 * Mutable holder for a feed's name, link, regex and auto-download settings, with no behaviour.
 */
package com.welvano.libtorrent;

public class FeedDatabaseInfo
{
	public String name;
	public String link;
	public String regex;
	public String autoDownloadDirectory;
	public boolean autoDownload;
}
