/*
 * Contract for reading a torrent list by index, with counts, state bytes and a
 * lockTorrentList/unlockTorrentList pair whose effect the implementations define.
 */
package com.welvano.libtorrent;

public interface TorrentListResource 
{
	public void lockTorrentList();
	public void unlockTorrentList();
	public SmallTorrentStatus getSmallTorrentStatus(int i);
	public String getTorrentName(int i);
	public int getTorrentCount();
	public int getFinishedTorrentCount();
	public byte getTorrentState(int i);
	public int getQueuedTorrentCount();
	public boolean isTorrentPaused(int i);
}
