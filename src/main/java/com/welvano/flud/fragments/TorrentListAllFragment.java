/*
 * Lists every torrent of a shared TorrentListResource in a ListView through an inner BaseAdapter,
 * with row views built by the inherited getRowView. Until notifyDataSetChanged first hands over a
 * resource there is no adapter, and the empty view shows the loading text. That first call creates
 * and attaches the adapter, and later calls refresh it; each holds the resource's list lock until
 * a message posted to the list view runs. Row buttons and row clicks are routed by mMode to the
 * activity, and a fling pauses the activity's periodic refresh.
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

public class TorrentListAllFragment extends TorrentListFragmentInterface implements
		AdapterView.OnItemClickListener {

	private static final String TAG = TorrentListAllFragment.class.getName();
	/**
	 * Both are refreshed in the adapter's getCount, so they hold the values seen by the list's
	 * last count query; the total also bounds onItemClick and checkAllTorrents.
	 */
	private int mQueuedTorrentsCount;
	private int mLastTotalCount;
	
	public static TorrentListAllFragment newInstance() {
		return new TorrentListAllFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each new fragment starts in normal mode, so rows use view type 0 and clicks pause,
		// resume or open torrents.
		mMode = MainActivity.MODE_NORMAL;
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
		
		
		// The view can be recreated after the adapter was built, so the existing adapter is
		// reattached; mEmptyViewTextSet records that the loading text has already been replaced by
		// the empty-list text.
		if (mTorrentListAdapter != null) {
			mTorrentListView.setAdapter(mTorrentListAdapter);
			if (mTorrentListAdapter.isEmpty()) {
				mEmptyView.setText(R.string.torrents_list_empty);
				mEmptyViewTextSet = true;
			}
		} else {
			mEmptyView.setText(R.string.loading_torrents);
			mEmptyViewTextSet = false;
		}
		
		mTorrentListView.setOnItemClickListener(this);
		mTorrentListView.setEmptyView(mEmptyView);
		mTorrentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			// Idle and touch scrolling both restart periodic refresh; only a fling stops it, until
			// the next state change.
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
		// The first call builds the adapter, so the empty text is switched from loading to
		// empty-list here without checking the flag.
		if (mTorrentListAdapter == null) {
			mTorrentListAdapter = new TorrentListAdapter(mActivity);
            // The lock is taken before the list reads the resource and released by a runnable
            // posted to the list view, so it stays held past this method until the UI thread runs
            // that message.
            mResource.lockTorrentList();
			mTorrentListView.setAdapter(mTorrentListAdapter);
            mTorrentListView.post(new Runnable() {
                @Override
                public void run() {
                    mResource.unlockTorrentList();
                }
            });
			mEmptyView.setText(R.string.torrents_list_empty);
		} else {
			if (!mEmptyViewTextSet) {
				mEmptyView.setText(R.string.torrents_list_empty);
				mEmptyViewTextSet = true;
			}
            mResource.lockTorrentList();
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
			return mResource.getTorrentCount() == 0;
		}

		@Override
		public int getCount() {
			// Caching both counts here keeps them in step with each count query by the list;
			// getView passes the queued count on to getRowView.
			mQueuedTorrentsCount = mResource.getQueuedTorrentCount();
			mLastTotalCount = mResource.getTorrentCount();
			return mLastTotalCount;
		}

		@Override
		public SmallTorrentStatus getItem(int pos) {
			return mResource.getSmallTorrentStatus(pos);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}
		
		@Override
		public int getItemViewType(int position) { 
			// Maps the mode to one of the three row layouts: normal 0, queue editing 1, any other
			// mode 2; the list hands back only convert views of the same type.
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
		
		public View getView(int position, View convertView, ViewGroup parent) {
			SmallTorrentStatus status = getItem(position);
			return TorrentListAllFragment.this.getRowView(status, position,
					convertView, parent, mInflater, this,
					mQueuedTorrentsCount);
		}

		public void onClick(View v) {
			// The row's tag carries its adapter position.
			final int pos = (Integer) v.getTag();
			if (mMode == MainActivity.MODE_NORMAL) {
				SmallTorrentStatus status = getItem(pos);
				if (status != null) {
					// Finds the visible row for this position, e.g. position 7 with first visible
					// 5 gives child 2; it is null when the row is off screen.
					final View view = mTorrentListView.getChildAt(pos - mTorrentListView.getFirstVisiblePosition());
	
					// The toggle follows the status read before the call: a paused torrent is
					// resumed and shown unchecked, a running one paused and shown checked.
					ToggleButton t = (ToggleButton) v;
					if (status.isPaused) {
						resumeTorrent(pos);
						t.setChecked(false);
					} else {
						pauseTorrent(pos);
						t.setChecked(true);
					}
					
					// After 300 ms the row is rebound in place through getView, with the same view
					// as convert view, to show the status after the change.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							getView(pos, view, mTorrentListView);
						}
					}, 300);
				}
			} else if (mMode == MainActivity.MODE_MODIFYING_QUEUE) {
				int vid = v.getId();
				if (vid == R.id.queue_up_button) {
					mActivity.queueUp(pos);
					// Moving a torrent swaps it with its neighbour, so both rows are redrawn: pos
					// and pos - 1 going up, pos and pos + 1 going down.
					updateView(pos);
					updateView(pos - 1);
				} else if (vid == R.id.queue_down_button) {
					mActivity.queueDown(pos);
					updateView(pos);
					updateView(pos + 1);
				}
			} else if (mMode == MainActivity.MODE_MULTI_SELECT) {
				switch (v.getId()) {
				case R.id.check_box: {
					mActivity.toggleChecked(pos);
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
			mActivity.onItemClick(pos);
		else if (mMode == MainActivity.MODE_MULTI_SELECT)
			mActivity.toggleChecked(pos);
		
		try {
			// The previously selected row is redrawn only if it is below the last total count,
			// since the list may have shrunk; then the clicked row is redrawn.
			if (mLastSelected < mLastTotalCount)
				updateView(mLastSelected);
			updateView(pos);
		} catch (ClassCastException ex) { }
	}
	
	@Override
	protected int transformIndex(int pos) {
		// Positions in this list are already indices into the shared list.
		return pos;
	}
	
	@Override
	public void checkAllTorrents() {
		// Enters action mode and marks every index from 0 to the last total count minus one, then
		// re-notifies with the current resource so the rows show their checks.
		mActivity.startActionMode(true);
		for (int i = 0; i < mLastTotalCount; i++)
			mActivity.setChecked(transformIndex(i));
		notifyDataSetChanged(mResource);
	}
	
	private void resumeTorrent(int pos) {
		mActivity.resumeTorrent(pos);
	}
	
	private void pauseTorrent(int pos) {
		mActivity.pauseTorrent(pos);
	}
	
}
