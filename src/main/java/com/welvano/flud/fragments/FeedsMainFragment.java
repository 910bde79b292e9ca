/*
 * Lists every feed with its update state and handles selecting, editing, cleaning, removing and
 * refreshing feeds. Names and links come from the database list mFeedInfos, loaded in
 * onActivityCreated and reloaded by refreshListFromDatabase, while the row count and update status
 * come from the bound service by position, so both lists are read as if they share one order.
 * onStart binds the service; the connection redraws the list and schedules mStatusChecker 1500 ms
 * later, which keeps redrawing until onStop or a disconnect removes it. In two-pane mode the row
 * at mCurrentlySelected gets its own view type and a highlight color.
 */
package com.welvano.flud.fragments;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvano.flud.FeedsMainActivity;
import com.welvano.flud.R;
import com.welvano.flud.TorrentDownloaderService;
import com.welvano.flud.TorrentsDataSource;
import com.welvano.libtorrent.FeedDatabaseInfo;
import com.welvano.libtorrent.SmallFeedStatus;
import com.welvano.utils.Assert;
import com.welvano.utils.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class FeedsMainFragment extends Fragment implements
	ServiceConnection, AdapterView.OnItemClickListener,
	AdapterView.OnItemLongClickListener {

	/**
	 * Default-locale date and time format used for the last-updated text.
	 */
	DateFormat targetDateFormat = SimpleDateFormat.getDateTimeInstance();

	Handler mHandler = new Handler();
	private TorrentDownloaderService mService;
	private FeedsMainActivity mActivity;

	/**
	 * Position of the feed shown in detail; it starts at 0 and refreshListFromDatabase resets it
	 * when it falls past the end of the list.
	 */
	private int mCurrentlySelected = 0;
	private boolean mBound = false;

	protected Typeface mRobotoRegular;
	/**
	 * Only set in two-pane mode; getView reads it only when isTwoPane is true.
	 */
	private int mSelectedFeedBackgroundColor;

	private FeedListAdapter mAdapter;
	/**
	 * Indexed by the same positions the service uses for feed status.
	 */
	private List<FeedDatabaseInfo> mFeedInfos;
	/**
	 * Opened read-only in onActivityCreated and closed in onDestroy.
	 */
	private TorrentsDataSource mDatasource;
	private ListView mListView;


	Runnable mStatusChecker = new Runnable() {
		public void run() {
			// No null check: mAdapter is created in onActivityCreated, before onStart binds the
			// service and before the list can take clicks that post this.
			mAdapter.notifyDataSetChanged();
			Log.d(FeedsMainActivity.class.getName(), "Refreshing list");
			mHandler.postDelayed(mStatusChecker, 1500L);
		}
	};

	public static FeedsMainFragment newInstance() {
		return new FeedsMainFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		TorrentDownloaderService.LocalBinder binder =
			(TorrentDownloaderService.LocalBinder) service;
		mService = binder.getService();
		mBound = true;
		mAdapter.notifyDataSetChanged();
		// Removing first keeps a reconnection from starting a second loop; the next poll comes
		// 1500 ms after this immediate redraw.
		mHandler.removeCallbacks(mStatusChecker);
		mHandler.postDelayed(mStatusChecker, 1500L);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mHandler.removeCallbacks(mStatusChecker);
		mService = null;
		mBound = false;
	}

	@Override
	public void onStart() {
		// Start and bind to the torrent service
		Intent intent = new Intent(mActivity, TorrentDownloaderService.class);
		mActivity.startService(intent);
		mActivity.bindService(intent, this, Context.BIND_AUTO_CREATE);
		super.onStart();
	}

	@Override
	public void onStop() {
		mHandler.removeCallbacks(mStatusChecker);
		// Unbind from the service, also when its connection has not arrived yet or was lost, since
		// onStart bound it either way
		mActivity.unbindService(this);
		mBound = false;
		super.onStop();
	}

	@Override
	public void onDestroy() {
		mDatasource.close();
		super.onDestroy();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Hosting this fragment in any other activity type throws ClassCastException here.
		mActivity = (FeedsMainActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_feeds_main, container,
			false);
		Assert.assertNotNull(view);
		mListView = (ListView) view.findViewById(R.id.feedList);
		View emptyView = view.findViewById(R.id.feedListEmptyView);
		// Shown whenever getCount returns 0, which includes the time before the service connects.
		mListView.setEmptyView(emptyView);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mDatasource = new TorrentsDataSource(mActivity);
		mDatasource.openReadOnly();
		mFeedInfos = mDatasource.getAllFeeds();

		mRobotoRegular = Typeface.createFromAsset(mActivity.getAssets(),
			"fonts/Roboto-Regular.ttf");

		if (mActivity.isTwoPane()) {
			Resources.Theme theme = mActivity.getTheme();
			// The theme attribute gives a color resource; selected_torrent_light is the fallback
			// when the theme does not define it.
			TypedArray ta = theme.obtainStyledAttributes(
				new int[] {R.attr.selected_torrent_background});
			int background = ta.getResourceId(0, R.color.selected_torrent_light);
			ta.recycle();
			mSelectedFeedBackgroundColor = ContextCompat.getColor(mActivity,
				background);
		}

		mAdapter = new FeedListAdapter(mActivity);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> adapterView, View view,
		final int position, long id) {
		Log.d(FeedsMainActivity.class.getName(), "OnItemLongClick");
		DialogInterface.OnClickListener listener =
			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// which is the index of the tapped entry in R.array.feed_options; the four
					// cases select, edit, clean and remove the feed.
					switch (which) {
						case 0:
							mCurrentlySelected = position;
							mActivity.onFeedSelected(position,
								mFeedInfos.get(position).name);
							mHandler.post(mStatusChecker);
							break;
						case 1: {
							// The service status at this position gives the URL that looks up the
							// database row; no dialog opens when no row matches.
							String url = ((SmallFeedStatus) adapterView
								.getItemAtPosition(position)).getUrl();
							FeedDatabaseInfo info = mDatasource.getFeed(url);
							if (info != null) {
								AddEditFeedDialogFragment dialog =
									AddEditFeedDialogFragment.newInstance(
										R.string.edit_feed,
										url,
										info.name,
										info.autoDownload,
										info.autoDownloadDirectory,
										info.regex
									);
								// After an edit the database list is reloaded so the row's name
								// and link change.
								dialog.setOnFeedEditedCallback(new Runnable() {
									@Override
									public void run() {
										refreshListFromDatabase();
									}
								});
								dialog.show(
									mActivity.getSupportFragmentManager(),
									"AddEditDialog");
							}
							break;
						}
						case 2:
							// Clean and remove need the service and do nothing while unbound.
							if (mBound) {
								mActivity.stopRefreshing();
								mService.cleanFeed(position);
								mActivity.startRefreshing();
							}
							break;
						case 3:
							if (mBound) {
								DialogInterface.OnClickListener removeFeedListener =
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
											DialogInterface dialog, int id) {
											// Only the positive button removes the feed; both
											// buttons close the dialog.
											if (id == DialogInterface.BUTTON_POSITIVE) {
												mActivity.stopRefreshing();
												mService.removeFeed(position);
												mActivity.startRefreshing();
											}
											dialog.dismiss();
										}
									};
								String url = ((SmallFeedStatus) adapterView
									.getItemAtPosition(position)).getUrl();
								FeedDatabaseInfo info = mDatasource.getFeed(url);
								if (info != null) {
									AlertDialog removeConfirmDialog =
										new AlertDialog.Builder(mActivity)
											.setTitle(R.string.remove_this_feed_sure)
											.setMessage(info.name + " (" + info.link + ")")
											.setPositiveButton(R.string.yes,
												removeFeedListener)
											.setNegativeButton(R.string.no,
												removeFeedListener)
											.create();
									removeConfirmDialog.show();
								}
							}
							break;
					}
				}
			};
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
			.setItems(R.array.feed_options, listener);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		// Returning true consumes the long press.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
		long id) {
		mCurrentlySelected = position;
		// The database list is indexed by the list position, so it must hold at least as many
		// feeds as the service reports.
		mActivity.onFeedSelected(position, mFeedInfos.get(
			position).name);
		// Redraws at once so the highlight moves to the new row in two-pane mode.
		mHandler.post(mStatusChecker);
	}

	public void refreshList() {
		mAdapter.notifyDataSetChanged();
	}

	public void stopRefreshing() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mStatusChecker);
		}
	}

	public void startRefreshing() {
		// Reloads names first so feeds added since the last load have entries before the redraw.
		refreshListFromDatabase();
		if (mHandler != null) {
			mHandler.removeCallbacks(mStatusChecker);
			mHandler.post(mStatusChecker);
		}
	}

	public void refreshListFromDatabase() {
		mFeedInfos = mDatasource.getAllFeeds();

		// Example: with three feeds and row 2 selected, removing one leaves size 2, so the
		// selection becomes 0 and the activity shows the first feed; an empty list keeps the old
		// index.
		if (mCurrentlySelected >= mFeedInfos.size()
			&& mFeedInfos.size() != 0) {
			mCurrentlySelected = 0;
			mActivity.onFeedSelected(0, mFeedInfos.get(0).name);
		}

		mAdapter.notifyDataSetChanged();
	}

	private class FeedListAdapter extends BaseAdapter implements
		View.OnClickListener {
		private static final int NOT_SELECTED_ROW_TYPE = 0;
		private static final int SELECTED_ROW_TYPE = 1;
		private LayoutInflater mInflater;

		public FeedListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public boolean isEmpty() {
			// Counts the list as empty while unbound.
			return (!mBound) || mService.getFeedCount() == 0;
		}

		public int getCount() {
			return (!mBound) ? 0 : mService.getFeedCount();
		}

		public SmallFeedStatus getItem(int position) {
			return mService.getSmallFeedStatus(position);
		}

		@Override
		public int getItemViewType(int position) {
			// Example: in two-pane mode with row 3 selected, row 3 is type 1 and all others type
			// 0, so a highlighted view is only recycled into the selected row.
			return mActivity.isTwoPane() && position == mCurrentlySelected
				? SELECTED_ROW_TYPE : NOT_SELECTED_ROW_TYPE;
		}

		@Override
		public int getViewTypeCount() {
			// The type count must cover every value getItemViewType returns, so single-pane mode
			// uses one type.
			return mActivity.isTwoPane() ? 2 : 1;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
			ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.feed_list_row, parent,
					false);
				Assert.assertNotNull(convertView);
				holder = new ViewHolder();
				holder.title = (TextView) convertView
					.findViewById(R.id.feed_title);
				holder.title
					.setTypeface(mRobotoRegular);
				holder.link = (TextView) convertView
					.findViewById(R.id.feed_link);
				holder.status = (TextView) convertView
					.findViewById(R.id.feed_status);
				holder.status
					.setTypeface(mRobotoRegular);
				holder.refreshButton = convertView
					.findViewById(R.id.refresh_button);
				holder.refreshButton.setOnClickListener(this);
				// The highlight is only set when a view is inflated; separate view types keep
				// highlighted and plain views from being swapped on reuse.
				if (mActivity.isTwoPane()) {
					if (position == mCurrentlySelected) {
						convertView.setBackgroundColor(
							mSelectedFeedBackgroundColor);
					}
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Updated on every bind because a recycled row can move to another position; onClick
			// reads it back.
			holder.refreshButton.setTag(position);
			SmallFeedStatus item = getItem(position);

			// Name and link come from the database list, while the status text comes from the
			// service item.
			holder.title.setText(mFeedInfos.get(position).name);
			holder.link.setText(mFeedInfos.get(position).link);

			// The updating state takes priority over the last-updated date.
			if (item.isUpdating()) {
				holder.status.setText(R.string.updating);
			} else if (item.getLastUpdated() == null) {
				holder.status.setText(R.string.not_updated);
			} else {
				String dateString = targetDateFormat.format(
					item.getLastUpdated());
				holder.status.setText(
					getString(R.string.last_updated_on, dateString));
			}

			return convertView;
		}

		@Override
		public void onClick(View v) {
			// The position that getView stored on the refresh button.
			int position = (Integer) v.getTag();
			if (mBound) {
				mService.updateFeed(position);
				mHandler.removeCallbacks(mStatusChecker);
				// Redraws at once so the row can show the updating state.
				mHandler.post(mStatusChecker);
			}
		}

		class ViewHolder {
			public View refreshButton;
			TextView title;
			TextView link;
			TextView status;
		}
	}
}
