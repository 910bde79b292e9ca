/*
 * Lists only finished torrents, which sit after the queued ones in the shared TorrentListResource,
 * in a ListView through an inner BaseAdapter whose rows come from the inherited getRowView. Each
 * notifyDataSetChanged call takes the list lock and caches the queued and finished counts. It then
 * creates and attaches the adapter on the first call or refreshes it afterwards, and a runnable
 * posted to the list view releases the lock. Positions sent to the resource or activity pass
 * through transformIndex, while view updates keep the local position.
 */
package com.welvano.flud.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvano.flud.MainActivity;
import com.welvano.flud.R;
import com.welvano.libtorrent.SmallTorrentStatus;
import com.welvano.libtorrent.TorrentListResource;
import com.welvano.utils.Log;

public class TorrentListFinishedFragment extends TorrentListFragmentInterface implements AdapterView.OnItemClickListener {

	private static final String TAG = TorrentListFinishedFragment.class.getName();
	
	/**
	 * Set only in notifyDataSetChanged while the list lock is held; the queued count offsets
	 * indices and the finished count sizes the list.
	 */
	private int mQueuedTorrentsCount;
	private int mLastFinishedCount;
	
	public static TorrentListFinishedFragment newInstance() {
		return new TorrentListFinishedFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Unlike the all-torrents list, this leaves mMode at its inherited value.
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_torrent_list, container, false);
		mTorrentListView = (ListView) rootView.findViewById(R.id.torrent_listview);
		mEmptyView = (TextView) rootView.findViewById(R.id.torrents_empty);
		mEmptyView.setTypeface(mRobotoRegular);
		mTorrentListView.setEmptyView(mEmptyView);
		mTorrentListView.setOnItemLongClickListener(this);
		
		// A recreated view reattaches the existing adapter and shows the finished-list empty text
		// if it has no rows; otherwise the loading text shows until the first notification.
		if (mTorrentListAdapter != null) {
			mTorrentListView.setAdapter(mTorrentListAdapter);
			if (mTorrentListAdapter.isEmpty()) {
				mEmptyView.setText(R.string.finished_list_empty);
				mEmptyViewTextSet = true;
			}
		} else {
			mEmptyView.setText(R.string.loading_torrents);
			mEmptyViewTextSet = false;
		}
		
		mTorrentListView.setOnItemClickListener(this);
		mTorrentListView.setEmptyView(mEmptyView);
		mTorrentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			// Idle and touch scrolling restart the activity's periodic refresh; a fling stops it.
			public void onScrollStateChanged(AbsListView view, int scrollState) {
		        switch (scrollState) {
		        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
		        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					Log.d(TAG, "Scrolling stopped");
	                mActivity.startPeriodicRefresh();
		            break;
		        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
		        	Log.d(TAG, "Scroll state scrolling");
	                mActivity.stopPeriodicRefresh();
		            break;
		        }
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		
		return rootView;
	}
	
	public void notifyDataSetChanged(TorrentListResource resource) {
		this.mResource = resource;
		if (mTorrentListAdapter == null) {
			mTorrentListAdapter = new TorrentListAdapter(mActivity);
            mResource.lockTorrentList();
			// Counts are read after locking and before the adapter is set, so the list's first
			// getCount sees values from the same locked state.
			mQueuedTorrentsCount = mResource.getQueuedTorrentCount();
			mLastFinishedCount = mResource.getFinishedTorrentCount();
			mTorrentListView.setAdapter(mTorrentListAdapter);
			mTorrentListView.post(new Runnable() {
                @Override
                public void run() {
                    mResource.unlockTorrentList();
                }
            });
			mEmptyView.setText(R.string.finished_list_empty);
		} else {
			if (!mEmptyViewTextSet) {
				mEmptyView.setText(R.string.finished_list_empty);
				mEmptyViewTextSet = true;
			}
            mResource.lockTorrentList();
			// Re-read under the lock before notifying, so the counts match the data the list
			// redraws from.
			mQueuedTorrentsCount = mResource.getQueuedTorrentCount();
			mLastFinishedCount = mResource.getFinishedTorrentCount();
			mTorrentListAdapter.notifyDataSetChanged();
            mTorrentListView.post(new Runnable() {
                @Override
                public void run() {
                    mResource.unlockTorrentList();
                }
            });
		}
	}
	
    private class TorrentListAdapter extends BaseAdapter implements View.OnClickListener {

		private LayoutInflater mInflater;

		public TorrentListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		public boolean isEmpty() {
			// Reads the live finished count rather than the cached one, so it can differ from
			// getCount between notifications.
			return mResource.getFinishedTorrentCount() == 0;
		}

		public int getCount() {
			// Both counts are taken under the list lock with each notification, as the engine moves
			// finished torrents between notifications; transformIndex maps with the queued one.
			return mLastFinishedCount;
		}
		
		@Override
		public int getItemViewType(int position) { 
			// Normal mode uses layout 0, queue editing 1, any other mode 2, matching the three
			// view types below.
			int type = 2;
			if (mMode == MainActivity.MODE_NORMAL)
				type = 0;
			else if (mMode == MainActivity.MODE_MODIFYING_QUEUE)
				type = 1;
			else
				type = 2;
			return type;
		} 
	
		@Override
		public int getViewTypeCount() { 
			return 3; 
		} 

		public SmallTorrentStatus getItem(int pos) {
			// Shifts the local position into the shared list, e.g. row 0 with 3 queued torrents
			// reads entry 3.
			return mResource.getSmallTorrentStatus(transformIndex(pos));
		}

		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			SmallTorrentStatus status = getItem(position);
			// Passes 0 where the all-torrents list passes its queued count.
			return TorrentListFinishedFragment.this.getRowView(status, position,
					convertView, parent, mInflater, this, 0);
		}

		public void onClick(View v) {
			// The row's tag carries its local adapter position.
			final int pos = (Integer) v.getTag();
			if (mMode == MainActivity.MODE_NORMAL) {
				SmallTorrentStatus status = getItem(pos);
				if (status != null) {
					// Finds the row on screen for this local position; it is null when that row is
					// scrolled out of view.
					final View view = mTorrentListView.getChildAt(pos - mTorrentListView.getFirstVisiblePosition());
	
					// A paused torrent is resumed and shown unchecked, a running one paused and
					// shown checked; resumeTorrent and pauseTorrent shift the position themselves.
					ToggleButton t = (ToggleButton) v;
					if (status.isPaused) {
						resumeTorrent(pos);
						t.setChecked(false);
					} else {
						pauseTorrent(pos);
						t.setChecked(true);
					}
					
					// After 300 ms the row is rebound with the same view so it shows the new
					// state.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							getView(pos, view, mTorrentListView);
						}
					}, 300);
				}
			} else if (mMode == MainActivity.MODE_MULTI_SELECT) {
				// In multi-select mode the check box toggles the shared index while the local row
				// is redrawn.
				switch (v.getId()) {
				case R.id.check_box: {
					mActivity.toggleChecked(transformIndex(pos));
					try {
						updateView(pos);
					} catch (ClassCastException ex) { }
					break;
				}
				}
			}
		}

	}
    
	public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
		if (mMode == MainActivity.MODE_NORMAL)
			mActivity.onItemClick(transformIndex(pos));
		else if (mMode == MainActivity.MODE_MULTI_SELECT)
			mActivity.toggleChecked(transformIndex(pos));
		
		try {
			// The activity receives the shared index, but rows are redrawn by local position; the
			// previous selection is redrawn only if it is still below the cached finished count.
			if (mLastSelected < mLastFinishedCount)
				updateView(mLastSelected);
			updateView(pos);
		} catch (ClassCastException ex) { }
	}
	
	@Override
	public void checkAllTorrents() {
		mActivity.startActionMode(true);
		// Marks shared indices from the queued count up, e.g. 3 queued and 2 finished mark 3 and
		// 4, then re-notifies to redraw the rows.
		for (int i = 0; i < mLastFinishedCount; i++)
			mActivity.setChecked(transformIndex(i));
		notifyDataSetChanged(mResource);
	}
	
	private void resumeTorrent(int pos) {
		mActivity.resumeTorrent(transformIndex(pos));
	}
	
	private void pauseTorrent(int pos) {
		mActivity.pauseTorrent(transformIndex(pos));
	}

	// Finished torrents follow the queued ones in the shared torrent list
	@Override
	protected int transformIndex(int pos) {
		// Example: with 3 queued torrents, local position 2 maps to shared index 5.
		return (pos + mQueuedTorrentsCount);
	}
	
}
