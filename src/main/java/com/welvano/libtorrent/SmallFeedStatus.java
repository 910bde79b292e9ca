/*
 * Feed status holding a required URL, an updating flag and an optional last-update time.
 */
package com.welvano.libtorrent;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.welvano.utils.Assert;

import java.util.Date;

public class SmallFeedStatus
{
	private String url;
	private boolean updating;
	private Date lastUpdated;
	
	public SmallFeedStatus(String url, boolean updating, long lastUpdated)
	{
		Assert.assertNotNull(url);
		
		this.url = url;
		this.updating = updating;
		// lastUpdated arrives in seconds and Date takes milliseconds, so 60 becomes Date(60000). A
		// value of 0 is stored as null, which getLastUpdated then returns.
		if(lastUpdated == 0)
			this.lastUpdated = null;
		else
			this.lastUpdated = new Date(lastUpdated * 1000);
	}

	@Nullable
	public Date getLastUpdated() 
	{
		return lastUpdated;
	}

	@NonNull
	public String getUrl() 
	{
		return url;
	}

	public boolean isUpdating() 
	{
		return updating;
	}
}
