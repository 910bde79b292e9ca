/*
 * Shows a torrent's trackers in a list, with DHT and LSD rows first and a final row that opens the
 * tracker editor. onStart takes a shared scheduler from the host activity and binds to the
 * download service. Once connected, statusUpdater polls the service every 1.5 seconds off the UI
 * thread and hands the array to mTrackerList on the UI thread, where the adapter redraws. Polling
 * pauses during flings, while the page is hidden, on force refresh and on stop. A null
 * scheduledCheckerTask is what lets startRefreshing schedule again.
 */
package com.welvano.flud.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvano.flud.ActivityTorrentStatus.TorrentStatusFragmentPageAdapter;
import com.welvano.flud.R;
import com.welvano.flud.TorrentDownloaderService;
import com.welvano.flud.TorrentStatusFragmentsContainer;
import com.welvano.libtorrent.TorrentInfo;
import com.welvano.libtorrent.TrackerInfo;
import com.welvano.utils.Assert;
import com.welvano.utils.Log;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TrackerListFragment extends Fragment implements ServiceConnection,
		View.OnClickListener,FragmentForceRefreshInterface {
	private static final String TAG = TrackerListFragment.class.getName();
	private TorrentDownloaderService mService;
	private TrackerListAdapter mAdapter;
	private Activity mActivity;
	/**
	 * Once a non-null list has been shown, polls skip the fetch while the tracker page is hidden;
	 * before that they fetch regardless.
	 */
	private boolean mDisplayedOnce = false;
	private int mSecondaryTextColorId;
	private int mGreenColorId;
	private ScheduledExecutorService mScheduledExecutorService;
	private TrackerInfo[] mTrackerList;
	private ScheduledFuture<?> scheduledCheckerTask;

	Typeface mRobotoRegular = null;

	public static TrackerListFragment newInstance() {
		return new TrackerListFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// mActivity was set in onAttach, which runs before onCreate; colours fall back to fixed
		// resources when the theme lacks the attributes.
		Resources.Theme theme = mActivity.getTheme();
		if (theme != null) {
			TypedArray a = theme.obtainStyledAttributes(new int[] {
					R.attr.text_color_secondary, R.attr.text_green,
					R.attr.text_red });
			if (a != null) {
				mSecondaryTextColorId = a.getResourceId(0,
						R.color.tertiary_text_holo_light);
				mGreenColorId = a.getResourceId(1, R.color.holo_green_light);
				a.recycle();
			}
		}
		// The instance is kept across configuration changes, and the null task handle lets the
		// first startRefreshing schedule.
		setRetainInstance(true);
		scheduledCheckerTask = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRobotoRegular = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Roboto-Regular.ttf");
		View view = inflater.inflate(R.layout.tracker_list_layout, container,
				false);
		Assert.assertNotNull(view);
		mAdapter = new TrackerListAdapter(getActivity());
		ListView lv = (ListView) view.findViewById(R.id.tracker_list_view);
		lv.setAdapter(mAdapter);
		TextView tv = (TextView) view.findViewById(R.id.trackers_empty);
		tv.setTypeface(mRobotoRegular);
		lv.setEmptyView(tv);
		lv.setEmptyView(view.findViewById(R.id.trackers_empty));
		// Refreshing continues while the list is idle or dragged by touch, pauses only during a
		// fling, and resumes when the fling settles to idle.
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					Log.d(TAG, "Scrolling stopped");
					startRefreshing();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					Log.d(TAG, "Scroll state scrolling");
					stopRefreshing();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder iservice) {
		mService = ((TorrentDownloaderService.LocalBinder) iservice)
				.getService();
		startRefreshing();
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		mService = null;
		// Also clears the task, so that startRefreshing schedules again on reconnect.
		stopRefreshing();
	}

	/**
	 * Runs on the scheduler thread, so the service call happens here and only the field swap and
	 * redraw are posted to the UI thread.
	 */
	private Runnable statusUpdater = new Runnable() {
		@Override
		public void run() {
			// Read once: onStop may clear mService on the UI thread at any time.
			final TorrentDownloaderService service = mService;
			if (service == null || mActivity.isFinishing())
				return;
			if (mDisplayedOnce && !((TorrentStatusFragmentsContainer)mActivity)
					.isFragmentVisible(TorrentStatusFragmentPageAdapter.TORRENT_TRACKER_INFO_POSITION))
				return;
			final TrackerInfo[] tempTrackerList = service.getBigTrackerInfo();
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A null result still replaces the list, so the adapter reports zero rows and
					// the empty view shows, but the list is not marked as displayed.
					mTrackerList = tempTrackerList;
					mAdapter.notifyDataSetChanged();
					if(tempTrackerList != null)
						mDisplayedOnce = true;
				}
			});
		}
	};

	/**
	 * cancel(true) interrupts a run in progress, and nulling the handle re-enables
	 * startRefreshing.
	 */
	public void stopRefreshing() {
		if (scheduledCheckerTask != null) {
			scheduledCheckerTask.cancel(true);
			scheduledCheckerTask = null;
		}
	}
	
	/**
	 * Does nothing while a task exists or once the shared scheduler is shut down. It needs the
	 * scheduler from onStart. The first run is immediate, then 1500 ms separate the end of one run
	 * from the start of the next.
	 */
	public void startRefreshing() {
		if (scheduledCheckerTask == null && !mScheduledExecutorService.isShutdown())
			scheduledCheckerTask = mScheduledExecutorService
					.scheduleWithFixedDelay(statusUpdater, 0,
							1500L,
							TimeUnit.MILLISECONDS);
	}

	@Override
	public void onStart() {
		Log.d(this.getClass().getName(), "onStart called");
		// The host owns the scheduler, so this fragment only cancels its own task and never shuts
		// the executor down.
		mScheduledExecutorService = ((FileStatusFragment.ScheduledExecutorServiceProvider) mActivity)
				.getScheduledExecutorService();
		Intent bindServiceIntent = new Intent(mActivity,
				TorrentDownloaderService.class);
		// Starting before binding keeps the service running after onStop unbinds.
		mActivity.startService(bindServiceIntent);
		mActivity.bindService(bindServiceIntent, this, Context.BIND_AUTO_CREATE);
		super.onStart();
	}

	@Override
	public void onStop() {
		stopRefreshing();
		// Unbinds even before the connection arrives or after it was lost, as onStart bound it.
		mActivity.unbindService(this);
		mService = null;
		// Reset so the first poll after the next start fetches even if the page is hidden.
		mDisplayedOnce = false;
		super.onStop();
	}

	@Override
	public void onAttach(Context context) {
		mActivity = (Activity) context;
		Assert.assertTrue(mActivity instanceof TorrentStatusFragmentsContainer);
		super.onAttach(context);
	}

	@Override
	public void forceRefreshViews() {
		stopRefreshing();
		// The old list is dropped at once so stale trackers are not shown, and the list view is
		// told. If the service is unbound, onServiceConnected restarts polling.
		mTrackerList = null;
		mAdapter.notifyDataSetChanged();
		if (mService != null) {
			startRefreshing();
		}
	}

	/**
	 * Showing the page restarts polling only when bound; otherwise onServiceConnected starts it.
	 */
	@Override
	public void setIsVisible(boolean isVisible) {
		if (!isVisible) {
			Log.d(getClass().getName(), "Stopping scehdule");
			stopRefreshing();
		} else if (mService != null) {
			Log.d(getClass().getName(), "starting scehdule");
			startRefreshing();
		}
		
	}

	/**
	 * In this code only the hint row registers this listener.
	 */
	@Override
	public void onClick(View v) {
		((TorrentStatusFragmentsContainer)mActivity).showEditTrackersDialogFragment();		
	}

	@SuppressWarnings("unused")
	private class TrackerListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private boolean mIsDHTEnabled;
		private boolean mIsLSDEnabled;
		private TrackerInfo mDHTInfo;
		private TrackerInfo mLSDInfo;

		/**
		 * DHT and LSD rows are built once from preferences that default to on, so they reflect the
		 * settings at view creation. Their nextAnnounce of 0 gives no announce time.
		 */
		TrackerListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(mActivity);
			mIsDHTEnabled = sp.getBoolean("enable_dht", true);
			mIsLSDEnabled = sp.getBoolean("enable_lsd", true);
			mDHTInfo = new TrackerInfo("**DHT**", 0, mIsDHTEnabled ? TrackerInfo.WORKING
					: TrackerInfo.DISABLED, null );
			mLSDInfo = new TrackerInfo("**LSD**", 0, mIsLSDEnabled ? TrackerInfo.WORKING
					: TrackerInfo.DISABLED, null);
		}

		/**
		 * A null list yields zero rows, so the empty view replaces even the DHT, LSD and hint
		 * rows; 3 trackers give 6 rows.
		 */
		@Override
		public int getCount() {
			// DHT row + LSD row + trackers + hint row
			return mTrackerList == null ? 0 : mTrackerList.length + 2 + 1;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * With 3 trackers, positions 2 to 4 map to indices 0 to 2, and position 5 gives 3, which
		 * is not below 3, so null marks the hint row.
		 */
		@Override
		public TrackerInfo getItem(int position) {
			if (position == 0) {
				return mDHTInfo;
			}
			if (position == 1) {
				return mLSDInfo;
			}
			if (position - 2 < mTrackerList.length) {
				return mTrackerList[position - 2];
			}
			else {
				return null;
			}
		}

		private class ViewHolder {
			TextView url;
			TextView status;
			TextView announceIn;
		}

		/**
		 * Each status gets a type from 0 to 5, and the hint row gets 6, within getViewTypeCount's
		 * 7. The list reuses a row only for the same type, so getView can set fixed status text
		 * and colour just when a row is inflated. Unknown statuses share type 0 with WORKING.
		 */
		@Override
		public int getItemViewType(int position) {
			TrackerInfo info = getItem(position);
			if (info == null)
				return 6;
			byte status = info.status;
			switch (status) {
			case TrackerInfo.WORKING:
				return 0;
			case TrackerInfo.UPDATING:
				return 4;
			case TrackerInfo.NOT_WORKING:
				// Errors with and without a message get their own types, as getView sets the
				// plain error text only on a new row.
				String message = info.message;
				if (message != null && !message.isEmpty())
					return 3;
				else
					return 2;
			case TrackerInfo.NOT_CONTACTED_YET:
				return 5;
			case TrackerInfo.DISABLED:
				return 1;
			default: return 0;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 7;
		}

		/**
		 * addListeners is true only for a newly inflated row and gates the fixed status text and
		 * colour.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			TrackerInfo trackerInfo = getItem(position);
			boolean addListeners = false;
			if (convertView == null) {
				holder = new ViewHolder();
				// The hint row keeps an empty ViewHolder, since rows with null info skip the
				// text-setting branch below.
				if (trackerInfo == null) {
					convertView = mInflater.inflate(R.layout.add_trackers_hint_row, parent, false);
					convertView.setOnClickListener(TrackerListFragment.this);
				} else {
					convertView = mInflater.inflate(R.layout.tracker_list_row,
							parent, false);
					holder.url = (TextView) convertView
							.findViewById(R.id.tracker_url);
					holder.url.setTypeface(mRobotoRegular);
					holder.status = (TextView) convertView
							.findViewById(R.id.tracker_status);
					holder.status.setTypeface(mRobotoRegular);
					holder.announceIn = (TextView) convertView
							.findViewById(R.id.tracker_announce_in);
					holder.announceIn.setTypeface(mRobotoRegular);
				}
				convertView.setTag(holder);
				addListeners = true;
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (trackerInfo != null) {
				holder.url.setText(trackerInfo.url);
				byte trackerStatus = trackerInfo.status;
				switch (trackerStatus) {
				case TrackerInfo.WORKING:
					if (addListeners) {
						holder.status.setText(android.R.string.ok);
						holder.status.setTextColor(ContextCompat.getColor(mActivity,mGreenColorId));
					}
					break;
				case TrackerInfo.UPDATING:
					if (addListeners) {
						holder.status.setText(R.string.updating);
						holder.status.setTextColor(ContextCompat.getColor(mActivity,mSecondaryTextColorId));
					}
					break;
				case TrackerInfo.NOT_WORKING:
					String message = trackerInfo.message;
					// The message can change between polls on a reused row, so this text is
					// rebuilt each time; a message "timeout" shows the error string, " : ", then
					// "timeout".
					if (message != null && !message.isEmpty()) {
						String statusText = getResources().getString(
								R.string.error)
								+ " : " + trackerInfo.message;
						holder.status.setText(statusText);
					} else {
						if (addListeners) {
							holder.status.setText(R.string.error);
						}
					}
					if (addListeners) {
						holder.status.setTextColor(ContextCompat.getColor(mActivity,mSecondaryTextColorId));
					}
					break;
				case TrackerInfo.NOT_CONTACTED_YET:
					if (addListeners) {
						holder.status.setText(R.string.not_contacted);
						holder.status.setTextColor(ContextCompat.getColor(mActivity,mSecondaryTextColorId));
					}
					break;
				case TrackerInfo.DISABLED:
					if (addListeners) {
						holder.status.setText(R.string.disabled);
						holder.status.setTextColor(ContextCompat.getColor(mActivity,mSecondaryTextColorId));
					}
					break;
				}
				// Cleared otherwise because a reused row of the same type may still hold an old
				// time, such as a working tracker whose nextAnnounce dropped to 0.
				if (position >= 2 && trackerStatus == TrackerInfo.WORKING && trackerInfo.nextAnnounce > 0) {
					// DHT and LSD rows show no announce time
					holder.announceIn.setText(TorrentInfo
							.getTimeString(mActivity, trackerInfo.nextAnnounce));
				}
				else
					holder.announceIn.setText("");
			}

			return convertView;
		}
	}
}
