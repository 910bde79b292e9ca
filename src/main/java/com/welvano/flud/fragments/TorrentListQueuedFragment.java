/*
 * Lists the queued torrents from a shared TorrentListResource and draws each row through the base
 * class's getRowView. notifyDataSetChanged stores the resource, creates the adapter on the first
 * call and snapshots the queued count while holding the list lock. The adapter reports that
 * snapshot as its size, and the lock is released by a task posted to the list view. Row button
 * clicks reach the adapter's onClick, which calls the activity to pause, resume, move or check a
 * torrent and then redraws the affected rows. Periodic refresh stops during a fling and resumes
 * once scrolling settles or is dragged.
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

public class TorrentListQueuedFragment extends TorrentListFragmentInterface implements AdapterView.OnItemClickListener {
	private final static String TAG = TorrentListQueuedFragment.class.getName();
	/**
	 * Written only in notifyDataSetChanged while the list lock is held.
	 */
	private int mLastQueuedTorrentsCount;
	
	public static TorrentListQueuedFragment newInstance() {
		return new TorrentListQueuedFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Normal mode
		mMode = MainActivity.MODE_NORMAL;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_torrent_list, container, false);

		mTorrentListView = (ListView) v.findViewById(R.id.torrent_listview);
		mEmptyView = (TextView) v.findViewById(R.id.torrents_empty);
		mEmptyView.setTypeface(mRobotoRegular);
		mTorrentListView.setEmptyView(mEmptyView);
		mTorrentListView.setOnItemLongClickListener(this);

		// The adapter is null on first creation and is set later by notifyDataSetChanged; if the
		// view is recreated after that, the existing adapter is reattached and the empty text is
		// chosen from its state.
		mTorrentListView.setAdapter(mTorrentListAdapter);
		if (mTorrentListAdapter != null) {
			if (mTorrentListAdapter.isEmpty()) {
				mEmptyView.setText(R.string.queued_list_empty);
				mEmptyViewTextSet = true;
			}
		} else {
			mEmptyView.setText(R.string.loading_torrents);
			mEmptyViewTextSet = false;
		}
		mTorrentListView.setOnItemClickListener(this);
		mTorrentListView.setEmptyView(mEmptyView);

		// Periodic refresh pauses during a fling and restarts when the list goes idle or returns
		// to finger dragging.
		mTorrentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					Log.d(TAG, "Scroll state scrolling");
					mActivity.stopPeriodicRefresh();
				} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ||
						scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					Log.d(TAG, "Scrolling stopped");
					mActivity.startPeriodicRefresh();
				}
			}
		});

		return v;
	}
	
	/**
	 * Needs onCreateView to have run first, since it uses mTorrentListView and mEmptyView.
	 */
	public void notifyDataSetChanged(TorrentListResource newResource) {
		mResource = newResource;
		if (mTorrentListAdapter == null) {
			mTorrentListAdapter = new TorrentListAdapter(mActivity);
			// The lock is taken before the count is read and released only when the posted task
			// runs, so the count and the rows drawn from it come from one state of the list.
			mResource.lockTorrentList();
			mLastQueuedTorrentsCount = mResource.getQueuedTorrentCount();
			mTorrentListView.setAdapter(mTorrentListAdapter);
			mTorrentListView.post(new Runnable() {
				@Override
				public void run() {
					mResource.unlockTorrentList();
				}
			});
			mEmptyView.setText(R.string.queued_list_empty);
		} else {
			// Swaps the loading text for the empty-list text once data has arrived.
			if (!mEmptyViewTextSet) {
				mEmptyView.setText(R.string.queued_list_empty);
				mEmptyViewTextSet = true;
			}
			mResource.lockTorrentList();
			mLastQueuedTorrentsCount = mResource.getQueuedTorrentCount();
			mTorrentListAdapter.notifyDataSetChanged();
			mTorrentListView.post(new Runnable() {
				@Override
				public void run() {
					mResource.unlockTorrentList();
				}
			});
		}
	}
	
	private void resumeTorrent(int position) {
		mActivity.resumeTorrent(position);
	}
	
	private void pauseTorrent(int position) {
		mActivity.pauseTorrent(position);
	}
	
	private class TorrentListAdapter extends BaseAdapter implements android.view.View.OnClickListener {
		private LayoutInflater mInflater;
		
		public TorrentListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public boolean isEmpty() {
			// Reads the live count, unlike getCount, which uses the snapshot, so the two can
			// differ between notifications.
			return mResource.getQueuedTorrentCount() == 0;
		}
		
		@Override
		public int getCount() {
			// Counted under the list lock with each notification, as the engine moves finished
			// torrents between notifications. It also bounds the queue buttons and checkAllTorrents.
			return mLastQueuedTorrentsCount;
		}

		@Override
		public SmallTorrentStatus getItem(int position) {
			return mResource.getSmallTorrentStatus(position);
		}

		/**
		 * One view type per mode, matching getViewTypeCount's 3, so the list recycles a row only
		 * into the same layout and getRowView's holder cast holds.
		 */
		@Override
		public int getItemViewType(int position) {
			if (mMode == MainActivity.MODE_NORMAL) {
				return 0;
			} else if (mMode == MainActivity.MODE_MODIFYING_QUEUE) {
				return 1;
			} else {
				return 2;
			}
		}
		
		@Override
		public int getViewTypeCount() {
		    return 3;
		}
		
		@Override
		public long getItemId(int position) {
			// Every id is 0; nothing here depends on item ids.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//Torrent status has the torrent itself
			SmallTorrentStatus status = getItem(position);
			// Passes the snapshot count, so queue buttons are bounded by the same size the list
			// was told.
			return getRowView(status, position, convertView, parent, mInflater, this, mLastQueuedTorrentsCount);
		}

		@Override
		public void onClick(View v) {
			if (v != null) {
				// The tag is the row position set by getRowView.
				int position = ((Integer) v.getTag());

				if (mMode == MainActivity.MODE_NORMAL) {
					SmallTorrentStatus status = getItem(position);
					if (status != null) {
						// After 300 ms the row showing this position then is rebound with the
						// status as it is then, while the toggle is flipped at once for feedback.
						ToggleButton b = (ToggleButton) v;
						if (status.isPaused) {
							resumeTorrent(position);
							b.setChecked(false);
						} else {
							pauseTorrent(position);
							b.setChecked(true);
						}

						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								updateView(position);
							}
						}, 300);
					}
				} else if (mMode == MainActivity.MODE_MODIFYING_QUEUE) {

					// A move swaps two rows, so both are redrawn. The up button is hidden on row 0
					// and the down button on the last row, so the neighbour index stays in range.
					if (v.getId() == R.id.queue_up_button) {
						mActivity.queueUp(position);
						TorrentListQueuedFragment.this.updateView(position);
						TorrentListQueuedFragment.this.updateView(position - 1);
					} else if (v.getId() == R.id.queue_down_button){
						mActivity.queueDown(position);
						TorrentListQueuedFragment.this.updateView(position);
						TorrentListQueuedFragment.this.updateView(position + 1);
					}

				} else if (mMode == MainActivity.MODE_MULTI_SELECT) {
					if (v.getId() == R.id.check_box) {
						// The activity holds the checked state; redrawing the row applies its
						// background and checkbox.
						mActivity.toggleChecked(position);
						try {
							TorrentListQueuedFragment.this.updateView(position);
						} catch (ClassCastException e) {
							
						}
					}
				}
			}
		}
	}

	@Override
	protected int transformIndex(int index) {
		return index;
	}

	@Override
	public void checkAllTorrents() {
		// Ends by passing the same resource to notifyDataSetChanged, which also re-reads the
		// queued count.
		mActivity.startActionMode(true);
		// Relies on the count from the latest notification. The refresh below redraws every checkbox.
		for (int x = 0; x < mLastQueuedTorrentsCount; x++) {
			mActivity.setChecked(transformIndex(x));
		}
		notifyDataSetChanged(mResource);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mMode == MainActivity.MODE_NORMAL) {
			mActivity.onItemClick(position);
		} else if (mMode == MainActivity.MODE_MULTI_SELECT) {
			mActivity.toggleChecked(position);
		}
		
		try {
			if (mLastSelected < mLastQueuedTorrentsCount) {
				updateView(mLastSelected);
			}
			updateView(position);
		} catch (ClassCastException e) {
			
		}
	}
}
