/*
 * Adds a feed's item array, kept by reference, to the basic feed status.
 */
package com.welvano.libtorrent;

public class BigFeedStatus extends SmallFeedStatus
{
	public FeedItem[] items;
	
	public BigFeedStatus(String url, boolean updating, long lastUpdated, FeedItem[] items) 
	{
		super(url, updating, lastUpdated);
		
		this.items = items;
	}
}
