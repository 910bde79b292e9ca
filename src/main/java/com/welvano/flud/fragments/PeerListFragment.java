/*
 * Shows the peers of the current torrent in a list, refreshed by polling the bound torrent
 * service. onStart takes a shared scheduled executor from the host activity and binds the service,
 * and the connection callback starts a repeating task. That task reads the peer array on the
 * executor thread and posts it to the UI thread, where it replaces mPeerInfoList and notifies the
 * adapter, which reads that field directly. Polling stops on a fling, when the page is reported
 * hidden, on disconnect and in onStop. It resumes on an idle or touch scroll, on becoming visible
 * while connected, and after forceRefreshViews clears the list.
 */
package com.welvano.flud.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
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
import com.welvano.libtorrent.PeerInfo;
import com.welvano.libtorrent.TorrentInfo;
import com.welvano.utils.Assert;
import com.welvano.utils.Log;

import java.text.NumberFormat;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PeerListFragment extends Fragment implements ServiceConnection, FragmentForceRefreshInterface {
	private static final String TAG = PeerListFragment.class.getName();
	public static final String PARCEL_PEER_INFO = "peerInfo";

	/**
	 * Null before the first non-null poll result and after forceRefreshViews; the adapter shows
	 * zero rows for null.
	 */
	private PeerInfo[] mPeerInfoList;

	private TorrentDownloaderService mService;
	private PeerListAdapter mAdapter;
	private TextView mEmptyView;
	private Typeface mRobotoRegular;
	private Activity mActivity;
	/**
	 * Handle of the repeating poll; null means none is scheduled, which is what lets
	 * startRefreshing avoid stacking a second task.
	 */
	private ScheduledFuture<?> scheduledCheckerTask;
	NumberFormat percentFormat = NumberFormat.getPercentInstance();
	private ScheduledExecutorService mScheduledExecutorService;
	/**
	 * Set after the first non-null result and cleared in onStop, so each start polls once before
	 * the visibility check applies.
	 */
	private boolean mDisplayedOnce = false;

	private Runnable statusUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs on the executor thread. Until one poll has filled the list, it polls whatever
			// the visibility. After that it polls only while the container reports index 4
			// visible.
			// Read once: onStop may clear mService on the UI thread at any time.
			final TorrentDownloaderService service = mService;
			if (service != null && !mActivity.isFinishing() && (!mDisplayedOnce || ((TorrentStatusFragmentsContainer) mActivity)
					.isFragmentVisible(TorrentStatusFragmentPageAdapter.TORRENT_PEER_INFO_POSITION))) {
				final PeerInfo[] tempPeerInfoList = service.getBigPeerInfo();

				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A null array is handled differently from an empty one: null only changes
						// the empty text in a two-pane layout, while an empty array shows the
						// no-peers text.
						if (tempPeerInfoList == null) {
							if (((TorrentStatusFragmentsContainer) mActivity).isTwoPane()) {
								mEmptyView.setText(R.string.select_a_torrent);
							}
						} else {
							mPeerInfoList = tempPeerInfoList;
							if (mPeerInfoList.length == 0) {
								mEmptyView.setText(R.string.peer_list_empty);
							}
							mAdapter.notifyDataSetChanged();
							mDisplayedOnce = true;
						}
					}
				});
			}
		}
	};

	/**
	 * Returns a new instance of this fragment.
	 */
	public static PeerListFragment newInstance() {
		return new PeerListFragment();
	}

	public PeerListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		scheduledCheckerTask = null;
		// The percent instance multiplies by 100, so a progress of 0.4567 formats as "45.7%".
		percentFormat.setMaximumFractionDigits(1);
	}

	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		savedState.putParcelableArray(PARCEL_PEER_INFO, mPeerInfoList);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRobotoRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
		View rootView = inflater.inflate(R.layout.peer_list_layout, container, false);
		Assert.assertNotNull(rootView);
		mAdapter = new PeerListAdapter(getActivity());
		mEmptyView = (TextView) rootView.findViewById(R.id.peers_empty);
		mEmptyView.setTypeface(mRobotoRegular);
		ListView listView = (ListView) rootView.findViewById(R.id.peer_list_view);
		listView.setAdapter(mAdapter);
		listView.setEmptyView(mEmptyView);
		// Idle and touch-scroll events can arrive many times, but startRefreshing does nothing
		// while a task exists, so only one poll runs.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
					case SCROLL_STATE_FLING:
						Log.d(TAG, "Scroll state scrolling");
						stopRefreshing();
						break;

					case SCROLL_STATE_IDLE:
					case SCROLL_STATE_TOUCH_SCROLL:
						Log.d(TAG, "Scrolling stopped");
						startRefreshing();
						break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		return rootView;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = ((TorrentDownloaderService.LocalBinder) service).getService();
		startRefreshing();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
		stopRefreshing();
	}

	@Override
	public void onAttach(Context context) {
		// Assigned before super.onAttach; the host must also implement
		// TorrentStatusFragmentsContainer and FileStatusFragment.ScheduledExecutorServiceProvider,
		// or the casts in onStart and the poll fail.
		mActivity = (Activity) context;
		super.onAttach(context);
	}

	public void onStart() {
		Log.d(this.getClass().getName(), "onStart called");
		mScheduledExecutorService = ((FileStatusFragment.ScheduledExecutorServiceProvider) mActivity).getScheduledExecutorService();
		Intent intent = new Intent(mActivity, TorrentDownloaderService.class);
		// Starting the service as well as binding keeps it running after this fragment unbinds in
		// onStop.
		mActivity.startService(intent);
		mActivity.bindService(intent, this, Context.BIND_AUTO_CREATE);
		super.onStart();
	}

	public void onStop() {
		if (scheduledCheckerTask != null) {
			// cancel(true) interrupts a poll in progress, but a UI update it already posted can
			// still run afterwards.
			scheduledCheckerTask.cancel(true);
			scheduledCheckerTask = null;
		}
		// Unbinds even before the connection arrives or after it was lost, as onStart bound it.
		mActivity.unbindService(this);
		mService = null;
		mDisplayedOnce = false;
		super.onStop();
	}

	public void stopRefreshing() {
		if (scheduledCheckerTask != null) {
			scheduledCheckerTask.cancel(true);
			scheduledCheckerTask = null;
		}
	}

	public void startRefreshing() {
		if (scheduledCheckerTask == null && !mScheduledExecutorService.isShutdown()) {
			// The first poll runs at once; each later one starts 1500 ms after the previous run
			// ends. Requires onStart to have set the executor.
			scheduledCheckerTask = mScheduledExecutorService.scheduleWithFixedDelay(statusUpdater, 0, 1500, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public void forceRefreshViews() {
		stopRefreshing();
		// The list view is told at once, so its row count matches the cleared list.
		mPeerInfoList = null;
		mAdapter.notifyDataSetChanged();
		// Polling without a service would do nothing, so it restarts only when connected.
		if (mService != null) {
			startRefreshing();
		}
	}

	@Override
	public void setIsVisible(boolean isVisible) {
		if (!isVisible) {
			Log.d(this.getClass().getName(), "Stopping scehdule");
			stopRefreshing();
		} else if (mService != null) {
			Log.d(this.getClass().getName(), "starting scehdule");
			startRefreshing();
		}
	}

	/**
	 * Rows come straight from the enclosing fragment's mPeerInfoList, so any change to that field
	 * must be followed by notifyDataSetChanged on the UI thread.
	 */
	private class PeerListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public PeerListAdapter(Context ctx) {
			mInflater = LayoutInflater.from(ctx);
		}

		public int getCount() {
			return mPeerInfoList == null ? 0 : mPeerInfoList.length;
		}

		public PeerInfo getItem(int position) {
			// Indexes the array directly; callers pass positions below getCount.
			return mPeerInfoList[position];
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;

			// New rows are inflated once and their TextViews cached in a ViewHolder tag; recycled
			// rows reuse the tag and only get new text.
			if (view == null) {
				holder = new ViewHolder();
				view = mInflater.inflate(R.layout.peer_list_row, parent, false);
				Assert.assertNotNull(view);
				holder.peerIpAddress = (TextView) view.findViewById(R.id.peer_ip);
				holder.peerIpAddress.setTypeface(mRobotoRegular);
				holder.peerClient = (TextView )view.findViewById(R.id.peer_client);
				holder.peerStatus = (TextView) view.findViewById(R.id.peer_status);
				holder.peerStatus.setTypeface(mRobotoRegular);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			PeerInfo p = getItem(position);
			holder.peerIpAddress.setText(p.ipAddress);
			holder.peerClient.setText(p.client);
			// For example, a peer at progress 0.5 shows "50%  •  " followed by the download rate,
			// a space, and the upload rate.
			String statusString = percentFormat.format(p.progress) + "  •  " + TorrentInfo.getTransferRateString(mActivity, p.downloadRate, true) +
					" " + TorrentInfo.getTransferRateString(mActivity, p.uploadRate, false);
			holder.peerStatus.setText(statusString);

			return view;
		}

		private class ViewHolder {
			TextView peerIpAddress;
			TextView peerStatus;
			TextView peerClient;
		}
	}
}
