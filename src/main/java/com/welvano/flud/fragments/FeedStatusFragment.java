/*
 * Shows the items of one feed in a list and passes a tapped item's link to the matching
 * add-download screen. onStart starts and binds the torrent service. Once it connects,
 * mStatusChecker keeps calling the adapter's notifyDataSetChanged, which pulls a BigFeedStatus
 * snapshot for mFeedIndex into mFeedStatus; getCount, getView and both click handlers read that
 * snapshot. Scrolling pauses the polling and an idle list resumes it, so rows are not refreshed
 * during a fling. onStop removes the pending refresh before unbinding.
 */
package com.welvano.flud.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvano.flud.AddMagnetUriActivity;
import com.welvano.flud.AddTorrentActivity;
import com.welvano.flud.FeedStatusActivity;
import com.welvano.flud.R;
import com.welvano.flud.TorrentDownloaderService;
import com.welvano.libtorrent.BigFeedStatus;
import com.welvano.libtorrent.FeedItem;
import com.welvano.utils.Assert;
import com.welvano.utils.Log;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringEscapeUtils;

public class FeedStatusFragment extends Fragment implements
	ServiceConnection, AdapterView.OnItemClickListener,
	AdapterView.OnItemLongClickListener {

	/**
	 * Key for the feed index in the arguments bundle; newInstance writes it and onCreate reads it
	 * back.
	 */
	public static final String PARCEL_FEED_INDEX = "p_feed_index";

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the fragment.
	 */
	Handler mHandler = new Handler();

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; the adapter only calls
	 * it while mBound is true.
	 */
	private TorrentDownloaderService mService;

	/**
	 * Index of the shown feed; a negative value makes the adapter skip fetching and report zero
	 * rows.
	 */
	private int mFeedIndex;
	private boolean mBound = false;

	/**
	 * Null until the first fetch while bound; getCount returns 0 while it is null, so rows and
	 * clicks only exist once it is set.
	 */
	private BigFeedStatus mFeedStatus;

	private FeedListAdapter mAdapter;
	private TextView mEmptyView;

	private static final String TAG = FeedStatusFragment.class.getName();

	/**
	 * Reposts itself every 1500 ms until removed from mHandler. Each run calls
	 * notifyDataSetChanged, which fetches a fresh snapshot from the service.
	 */
	Runnable mStatusChecker = new Runnable() {
		@Override
		public void run() {
			// The adapter exists only after onCreateView, so a run before that only reschedules
			// itself.
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
				Log.d(FeedStatusFragment.class.getCanonicalName(),
					"Refreshing list");
			}
			// Reposts even when nothing was refreshed, so the loop only ends through
			// removeCallbacks.
			mHandler.postDelayed(mStatusChecker, 1500L);
		}
	};

	private Activity mActivity;
	protected Typeface mRobotoRegular;

	/**
	 * The index goes into the arguments, which the framework keeps when it re-creates the
	 * fragment.
	 */
	public static FeedStatusFragment newInstance(int feedIndex) {
		Bundle args = new Bundle();
		args.putInt(PARCEL_FEED_INDEX, feedIndex);
		FeedStatusFragment fragment = new FeedStatusFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Unescapes HTML entities until the string stops changing, so links escaped more than once
	 * come out plain. For example, "&amp;amp;" becomes "&amp;", then "&", then stays "&", and "&"
	 * is returned.
	 */
	public static String decodeFeedLink(@NonNull String feedLink) {
		// unescape repeatedly until the link no longer changes
		String afterDecode = StringEscapeUtils.unescapeHtml4(feedLink);
		String beforeDecode = feedLink;

		while (!afterDecode.equals(beforeDecode)) {
			beforeDecode = afterDecode;
			afterDecode = StringEscapeUtils.unescapeHtml4(afterDecode);
		}

		// The loop exits when both strings are equal, so returning beforeDecode returns the final
		// unescaped form.
		return beforeDecode;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads mActivity, which onAttach sets; this relies on the lifecycle calling onAttach
		// before onCreate.
		mRobotoRegular = Typeface.createFromAsset(mActivity.getAssets(),
			"fonts/Roboto-Regular.ttf");
		// getArguments is null for an instance not built through newInstance, so this call would
		// then throw a NullPointerException.
		mFeedIndex = getArguments().getInt(PARCEL_FEED_INDEX);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mActivity = (Activity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_feed_status, container,
			false);
		Assert.assertNotNull(view);

		ListView feedListView = (ListView) view.findViewById(R.id.feedList);
		mEmptyView = (TextView) view.findViewById(R.id.feedListEmptyView);
		Assert.assertNotNull(mEmptyView);

		// The list shows this view whenever getCount returns 0, and getCount picks its text.
		feedListView.setEmptyView(mEmptyView);
		mAdapter = new FeedListAdapter(mActivity);
		feedListView.setAdapter(mAdapter);
		feedListView.setOnItemClickListener(this);
		feedListView.setOnItemLongClickListener(this);

		feedListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					Log.d(TAG, "Scrolling stopped");
					// startRefreshing posts a run at once, so the list catches up as soon as
					// scrolling settles.
					startRefreshing();
				} else if (scrollState == SCROLL_STATE_FLING
					|| scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					Log.d(TAG, "Scroll state scrolling");
					// Both active scroll states stop the loop until the next idle state.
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
	public void onItemClick(AdapterView<?> parent, final View view,
		final int position, long id) {
		// Reads the snapshot that the last notification fetched, so position indexes that array.
		// The URL is trimmed before decoding.
		String linkUrl = mFeedStatus.items[position].url.trim();

		Log.d(FeedStatusActivity.class.getName(),
			"Url before decoding = " + linkUrl);

		linkUrl = decodeFeedLink(linkUrl);

		Log.d(FeedStatusActivity.class.getName(),
			"Url after decoding = " + linkUrl);

		URI uriUrl;
		try {
			uriUrl = new URI(linkUrl);
			// A parsable URI with the magnet scheme goes to the magnet screen as the raw string;
			// any other scheme goes to the torrent screen as an android Uri.
			if ("magnet".equals(uriUrl.getScheme())) {
				Intent addIntent = new Intent(mActivity,
					AddMagnetUriActivity.class);
				addIntent.putExtra(AddMagnetUriActivity.PARCEL_MAGNET_URI, linkUrl);
				startActivity(addIntent);
			} else {
				Intent addIntent = new Intent(mActivity,
					AddTorrentActivity.class);
				addIntent.putExtra(AddTorrentActivity.PARCEL_DOWNLOAD_LINK, Uri.parse(uriUrl.toString()));
				startActivity(addIntent);
			}
		} catch (URISyntaxException e) {
			if (linkUrl.startsWith("magnet")) {
				Intent addIntent = new Intent(mActivity,
					AddMagnetUriActivity.class);
				addIntent.putExtra(AddMagnetUriActivity.PARCEL_MAGNET_URI, linkUrl);
				startActivity(addIntent);
			} else {
				Intent addIntent = new Intent(mActivity,
					AddTorrentActivity.class);
				addIntent.putExtra(AddTorrentActivity.PARCEL_DOWNLOAD_LINK, linkUrl);
				startActivity(addIntent);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
		int position, long id) {
		// Stays false when there is no snapshot yet or the position is outside it, so the long
		// press is reported as unhandled.
		boolean handled = false;
		try {
			if (mFeedStatus != null) {
				ClipboardManager clipboard = (ClipboardManager) mActivity
					.getSystemService(Context.CLIPBOARD_SERVICE);
				// Copies the decoded link; unlike onItemClick, this one is not trimmed first.
				clipboard.setText(
					decodeFeedLink(mFeedStatus.items[position].url));
				Toast.makeText(mActivity, R.string.copied_to_clipboard,
					Toast.LENGTH_SHORT).show();
				handled = true;
			}
		} catch (ArrayIndexOutOfBoundsException ignored) {}
		return handled;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		TorrentDownloaderService.LocalBinder binder =
			(TorrentDownloaderService.LocalBinder) service;
		mService = binder.getService();
		mBound = true;
		// The first refresh runs right away on connection rather than after the 1500 ms delay.
		mHandler.post(mStatusChecker);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Stops polling with the connection; a later onServiceConnected starts it again.
		mHandler.removeCallbacks(mStatusChecker);
		mService = null;
		mBound = false;
	}

	@Override
	public void onStart() {
		// Start and bind to the torrent service
		Intent intent = new Intent(mActivity, TorrentDownloaderService.class);
		mActivity.startService(intent);
		// startService comes first, so the service can keep running as a started service after
		// onStop unbinds.
		mActivity.bindService(intent, this, Context.BIND_AUTO_CREATE);
		super.onStart();
	}

	@Override
	public void onStop() {
		mHandler.removeCallbacks(mStatusChecker);
		// Unbind from the service, also when its connection has not arrived yet or was lost, since
		// onStart bound it either way
		mActivity.unbindService(this);
		// mFeedStatus is kept, but getCount reports 0 while unbound.
		mBound = false;
		super.onStop();
	}

	/**
	 * The new index takes effect on the notification below, which fetches that feed's status.
	 */
	public void setFeedIndex(int index) {
		mFeedIndex = index;
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Fetches a fresh snapshot when bound and redraws; otherwise the list only redraws from the
	 * old one.
	 */
	public void refreshList() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The loop only reposts when it runs, so removing the pending run stops it.
	 */
	public void stopRefreshing() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mStatusChecker);
		}
	}

	public void startRefreshing() {
		if (mHandler != null) {
			// Removing before posting means repeated calls leave one pending run, not a second
			// loop.
			mHandler.removeCallbacks(mStatusChecker);
			mHandler.post(mStatusChecker);
		}
	}

	/**
	 * Reads the snapshot in mFeedStatus and uses one row layout with a cached ViewHolder.
	 */
	private class FeedListAdapter extends BaseAdapter implements
		View.OnClickListener {

		private LayoutInflater mInflater;

		public FeedListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public boolean isEmpty() {
			return mFeedStatus == null || mFeedStatus.items.length == 0;
		}

		/**
		 * Fetches the snapshot that getCount and getView read until the next notification, so the
		 * count the list holds matches getCount between notifications.
		 */
		@Override
		public void notifyDataSetChanged() {
			if (mBound && mFeedIndex >= 0) {
				mFeedStatus = mService.getBigFeedStatus(mFeedIndex);
			}
			super.notifyDataSetChanged();
		}

		/**
		 * Besides counting the snapshot, this sets the empty-view text. For an empty feed the text
		 * is "updating" first, then "not updated" when there is no last-update date, otherwise "no
		 * items". When unbound or the index is negative, it returns 0 and keeps the old snapshot.
		 */
		public int getCount() {
			int itemCount = 0;
			if (mBound && mFeedIndex >= 0) {
				if (mFeedStatus == null) {
					mEmptyView.setText(R.string.no_items);
				} else {
					itemCount = mFeedStatus.items.length;

					if (itemCount == 0) {
						if (mFeedStatus.isUpdating()) {
							mEmptyView.setText(R.string.updating);
						} else if (mFeedStatus.getLastUpdated() == null) {
							mEmptyView.setText(R.string.not_updated);
						} else {
							mEmptyView.setText(R.string.no_items);
						}
					}
				}
			}
			return itemCount;
		}

		/**
		 * Indexes the snapshot directly; callers must pass a position below getCount.
		 */
		public FeedItem getItem(int position) {
			return mFeedStatus.items[position];
		}

		@Override
		public int getItemViewType(int position) {
			// A single view type means every recycled row carries a ViewHolder tag.
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		public long getItemId(int position) {
			// Every row reports id 0, so ids cannot tell items apart.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// The view lookups and font setup run once per inflated row; reused rows take the
			// holder from their tag.
			if (convertView == null) {
				convertView = mInflater
					.inflate(R.layout.feed_item_row, parent, false);
				Assert.assertNotNull(convertView);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.title.setTypeface(mRobotoRegular);
				holder.hash = (TextView) convertView.findViewById(R.id.hash);
				holder.hash.setTypeface(mRobotoRegular);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			FeedItem item = getItem(position);
			holder.title.setText(item.title);
			// The second line shows the item's URL as stored, before decodeFeedLink runs on it.
			holder.hash.setText(item.url);
			return convertView;
		}

		@Override
		public void onClick(View v) {

		}

		class ViewHolder {
			public TextView hash;
			public TextView title;
		}

	}

}
