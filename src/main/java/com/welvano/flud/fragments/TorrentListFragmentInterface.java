/*
 * Shared base for torrent-list fragments that draws each row in one of three layouts, chosen by
 * the current mode: a pause toggle in normal mode, up and down buttons while reordering the queue,
 * and a checkbox in multi-select. Subclasses own the adapter and implement notifyDataSetChanged,
 * transformIndex and checkAllTorrents. Their adapters call getRowView and pass themselves as the
 * click listener for the row buttons. The owning MainActivity is set in onAttach or setActivity,
 * and onCreate needs it to load the typeface from its assets; onActivityCreated resolves the
 * themed selection colour. Mode changes hold the resource's list lock until a task posted to the
 * list view runs.
 */
package com.welvano.flud.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvano.flud.MainActivity;
import com.welvano.flud.R;
import com.welvano.libtorrent.SmallTorrentStatus;
import com.welvano.libtorrent.TorrentInfo;
import com.welvano.libtorrent.TorrentListResource;
import com.welvano.utils.Log;

import java.text.NumberFormat;

public abstract class TorrentListFragmentInterface extends Fragment implements AdapterView.OnItemLongClickListener {
	public static final int MENU_REMOVE_TORRENT = 2;
	public static final int MENU_FORCE_RECHECK = 4; 
	/**
	 * True once the empty view shows the "list empty" text instead of the loading text, so
	 * subclasses set that text only once.
	 */
	protected boolean mEmptyViewTextSet = false;
	/**
	 * Position of the row last drawn with the selection background in two-pane mode, so a later
	 * click can redraw it and clear the old highlight.
	 */
	protected int mLastSelected = 0;
	protected ListView mTorrentListView;
	protected TextView mEmptyView;
	protected BaseAdapter mTorrentListAdapter;
	protected MainActivity mActivity;
	protected TorrentListResource mResource;
	/**
	 * Expected to be MODE_NORMAL, MODE_MODIFYING_QUEUE or MODE_MULTI_SELECT; getRowView picks the
	 * row layout from it and returns convertView untouched for any other value.
	 */
	protected int mMode;
	protected Typeface mRobotoRegular;
	/**
	 * Holds a colour resource id, not a colour value, so each use goes through
	 * ContextCompat.getColor.
	 */
	protected int mSelectedTorrentBackgroundResource;
	/**
	 * Localised labels, filled in onAttach.
	 */
	protected String eta = "", peer = "";
	
	/**
	 * Formats a fraction as a percentage. With the one-digit limit set in the constructor, 0.4567
	 * formats as 45.7 percent, with the sign placed as the locale requires.
	 */
	NumberFormat percentFormat = NumberFormat.getPercentInstance();
	/**
	 * Groups digits by locale, e.g. 1234 becomes "1,234" in English.
	 */
	NumberFormat mIntegerFormat = NumberFormat.getIntegerInstance();
	
	public TorrentListFragmentInterface() {
		percentFormat.setMaximumFractionDigits(1);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mActivity is already set here because onAttach runs before onCreate; the typeface is
		// applied to torrent names and the empty view.
		mRobotoRegular = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Roboto-Regular.ttf");
	}
	
	/**
	 * Rebinds one row in place without a full adapter refresh. The adapter position becomes a
	 * child index by subtracting the first visible position, e.g. position 12 with first visible
	 * 10 uses child 2. For an off-screen row getChildAt returns null, so getView builds a detached
	 * row and nothing on screen changes.
	 */
	protected void updateView(int position) {
		View v = mTorrentListView.getChildAt(position - mTorrentListView.getFirstVisiblePosition());
		mTorrentListAdapter.getView(position, v, mTorrentListView);
	}

	/**
	 * Maps a list position to the index the activity uses for checked state; it is used both when
	 * checking rows and when reading checked state for multi-select rows.
	 */
	protected abstract int transformIndex(int index);
	
	public abstract void checkAllTorrents();
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		int[] attr = new int[] { R.attr.selected_torrent_background };
		TypedArray ta = mActivity.getTheme().obtainStyledAttributes(attr);
		// Falls back to the light selection colour when the theme lacks the attribute; the
		// TypedArray is recycled at once because it is pooled.
		mSelectedTorrentBackgroundResource = ta.getResourceId(0, R.color.selected_torrent_light);
		ta.recycle();
	}
	
	/**
	 * Implementations store newResource and refresh the adapter.
	 */
	public abstract void notifyDataSetChanged(TorrentListResource newResource);
	
	/**
	 * Each row layout caches its child views in one of these holders, stored as the row's tag, so
	 * recycled rows skip findViewById.
	 */
	protected class ViewHolderMultiCheck {
		CheckBox checkBox;
		TextView torrentName;
		TextView transferRate;
		TextView status;
		ProgressBar progressBar;
	}
	
	protected class ViewHolder {
		CompoundButton pauseButton;
		TextView torrentName;
		TextView transferRate;
		TextView status;
		ProgressBar progressBar;
	}
	
	public class ViewHolderQueueModification {
		ImageButton queueUpButton;
		ImageButton queueDownButton;
		TextView torrentName;
		TextView transferRate;
		TextView status;
		ProgressBar progressBar;
	}
	
	@Override
	public void onAttach(Context activity) {
		// The host must be a MainActivity; the cast throws ClassCastException otherwise.
		mActivity = (MainActivity) activity;
		peer = activity.getString(R.string.peers);
		eta = activity.getString(R.string.eta);
		Log.d(TorrentListFragmentInterface.class.getName(), "onAttach called");
		super.onAttach(activity);
	}
	
	/**
	 * Redraws only when the mode actually changes; before an adapter exists only the field is set.
	 * The list lock is taken before notifyDataSetChanged and released by a task posted to the list
	 * view, so it stays held until that task runs on the UI thread.
	 */
	public void setMode(int newMode) {
		if (this.mMode != newMode) {
			this.mMode = newMode;
		
			if (mTorrentListAdapter != null) {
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
	}
	
	/**
	 * Unlike setMode, this sets the mode unconditionally and hands the resource to the subclass,
	 * so the list refreshes even when the mode is unchanged.
	 */
	public void setModeAndRefreshAll(int newMode, TorrentListResource resource) {
		this.mMode = newMode;
		notifyDataSetChanged(resource);
	}
	
	/**
	 * A long press starts action mode and checks the pressed row; returning true consumes the
	 * event, so no item click follows.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		mActivity.startActionMode(true);
		mActivity.setChecked(transformIndex(position));
		return true;
	}
	
	/**
	 * Binds status to a row and reuses convertView as the current mode's layout. Adapters must
	 * report a separate view type per mode so that a recycled row's tag matches the holder cast
	 * here. numTorrents limits which queue buttons show. A null status leaves the row's text from
	 * its previous binding.
	 */
	View getRowView(SmallTorrentStatus status, int position, View convertView,
			ViewGroup parent, LayoutInflater inflater, View.OnClickListener clickListener,
			int numTorrents) {
		// getString throws once the fragment is detached, so the row is returned unchanged.
		if (!isAdded()) return convertView;
		
		// Normal mode
		if (mMode == MainActivity.MODE_NORMAL) {
			
			ViewHolder viewHolder = null;
			if (convertView == null) {
				//We must create a View:
				convertView = inflater.inflate(R.layout.activity_main_list_row, parent, false);
				//Here we use a getView(convertView) technique that
				//is very important to reuse views. Failing to do 
				//so can lead to slow scrolling through the list

				viewHolder = new ViewHolder();
				viewHolder.pauseButton = (ToggleButton) convertView.findViewById(R.id.toggleButton1);
				viewHolder.torrentName = (TextView) convertView.findViewById(R.id.torrent_name);
				viewHolder.torrentName.setTypeface(mRobotoRegular);
				viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.torrent_progress);
				viewHolder.transferRate = (TextView) convertView.findViewById(R.id.textView2);
				viewHolder.status = (TextView) convertView.findViewById(R.id.torrent_status);
				// One listener serves every row; the row is identified by the position tag set
				// below on each bind.
				viewHolder.pauseButton.setOnClickListener(clickListener);

				//Cache the view holder in the row
				convertView.setTag(viewHolder);
			}
			else {
				//Get the ViewHolder back to get fast access to the TextViews
				viewHolder = (ViewHolder)convertView.getTag();
			}

			// Set on every bind, not only on creation, because recycled rows move to other
			// positions.
			viewHolder.pauseButton.setTag(position);

			//Provide a customised row with stuff in it
			if (status != null) {
				// The toggle is changed only when it differs from the torrent's state, which
				// avoids needless state changes on each refresh.
				if (status.isPaused != viewHolder.pauseButton.isChecked()) {
					viewHolder.pauseButton.setChecked(status.isPaused);
				}
				viewHolder.torrentName.setText(status.name);
				// progress is scaled by 100 and rounded, e.g. 0.256 gives 26.
				viewHolder.progressBar.setProgress(Math.round(status.progress * 100));
				
				
				//Dynamic strings
				String status1 = TorrentInfo.getSizeString(mActivity, status.doneSize) + "/"
						+ TorrentInfo.getSizeString(mActivity, status.totalSize) + "  \u2022  ";		
				
				// The bold span starts here, so only the rate appended after the size text is
				// bold.
				int status1Length = status1.length();	
				String status2;
				
				// Finished torrents show their upload rate; all others show their download rate.
				if (status.isFinished()) {
					status2 = status1 + TorrentInfo.getTransferRateString(mActivity, status.uploadRate, false);
				} else { 
					status2 = status1 + TorrentInfo.getTransferRateString(mActivity, status.downloadRate, true);
				}

				// The SPANNABLE buffer type makes getText return a Spannable, which the cast below
				// depends on.
				viewHolder.transferRate.setText(status2, TextView.BufferType.SPANNABLE);
				Spannable s = (Spannable) viewHolder.transferRate.getText();
				s.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), status1Length, status2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

				// The second line reads "state • percent" (or the error text). While the torrent
				// is not paused, " • eta • " is appended for unfinished torrents, followed by
				// connected/total peers, e.g. "<state> • 45.7% • <eta> • 4/20".
				status1 = "";
				if (status.isError) {
					status1 += getString(R.string.error);
				} else {
					status1 += getString(SmallTorrentStatus.stateToString(status.state)) + "  \u2022  "
							+ percentFormat.format(status.progress);
				}
				
				if (!status.isPaused) {
					status1 += "  \u2022  ";
					
					if (!status.isFinished()) {
						status2 = TorrentInfo.getTimeString(mActivity, status.eta);
						status1 += status2 + "  \u2022  ";
						
					} 
		
					status1 += mIntegerFormat.format(status.numConnectedPeers) + "/"
							+ mIntegerFormat.format(status.numPeers);
				}
				
				viewHolder.status.setText(status1);
				
				// In two-pane mode the row whose hash matches the torrent in the detail pane gets
				// the selection background and is remembered. Every other row is reset to
				// transparent, because recycled rows may still carry an old highlight.
				if (mActivity.mIsTwoPane) {
					if (mActivity.mBigTorrentHash != null && status.hash.equals(mActivity.mBigTorrentHash)) {
						convertView.setBackgroundColor(ContextCompat.getColor(mActivity, mSelectedTorrentBackgroundResource));
						mLastSelected = position;
					} else {
						convertView.setBackgroundColor(Color.TRANSPARENT);
					}
				}
			}
	
		// Queue modification mode
		} else if (mMode == MainActivity.MODE_MODIFYING_QUEUE) {
			
			ViewHolderQueueModification viewHolder = null;
			if (convertView == null) {
				//We must create a View:
				convertView = inflater.inflate(R.layout.queue_modifying_row, parent, false);
				//Here we use a getView(convertView) technique that
				//is very important to reuse views. Failing to do 
				//so can lead to slow scrolling through the list

				viewHolder = new ViewHolderQueueModification();
				viewHolder.queueUpButton = (ImageButton) convertView.findViewById(R.id.queue_up_button);
				viewHolder.queueDownButton = (ImageButton) convertView.findViewById(R.id.queue_down_button);
				viewHolder.torrentName = (TextView) convertView.findViewById(R.id.torrent_name);
				viewHolder.torrentName.setTypeface(mRobotoRegular);
				viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.torrent_progress);
				viewHolder.transferRate = (TextView) convertView.findViewById(R.id.textView2);
				viewHolder.status = (TextView) convertView.findViewById(R.id.torrent_status);
				viewHolder.queueUpButton.setOnClickListener(clickListener);
				viewHolder.queueDownButton.setOnClickListener(clickListener);

				//Cache the view holder in the row
				convertView.setTag(viewHolder);
			}
			else {
				//Get the ViewHolder back to get fast access to the TextViews
				viewHolder = (ViewHolderQueueModification)convertView.getTag();
			}

			if (status != null) {
				viewHolder.torrentName.setText(status.name);
				viewHolder.progressBar.setProgress(Math.round(status.progress * 100));


				//Dynamic strings
				String status1 = TorrentInfo.getSizeString(mActivity, status.doneSize) + "/"
						+ TorrentInfo.getSizeString(mActivity, status.totalSize) + "  \u2022  ";		

				int status1Length = status1.length();	
				String status2;

				if (status.isFinished()) {
					status2 = status1 + TorrentInfo.getTransferRateString(mActivity, status.uploadRate, false);
				} else { 
					status2 = status1 + TorrentInfo.getTransferRateString(mActivity, status.downloadRate, true);
				}

				viewHolder.transferRate.setText(status2, TextView.BufferType.SPANNABLE);
				Spannable s = (Spannable) viewHolder.transferRate.getText();
				s.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), status1Length, status2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);


				status1 = "";
				if (status.isError) {
					status1 += getString(R.string.error);
				} else {
					status1 += getString(SmallTorrentStatus.stateToString(status.state)) + "  \u2022  "
							+ percentFormat.format(status.progress);
				}

				if (!status.isPaused) {
					status1 += "  \u2022  ";

					if (!status.isFinished()) {
						status2 = TorrentInfo.getTimeString(mActivity, status.eta);
						status1 += status2 + "  \u2022  ";

					}

					status1 += mIntegerFormat.format(status.numConnectedPeers) + "/"
							+ mIntegerFormat.format(status.numPeers);
				}

				viewHolder.status.setText(status1);
				// Tags carry the position so the shared listener knows which torrent to move.
				viewHolder.queueUpButton.setTag(position);
				viewHolder.queueDownButton.setTag(position);

				// Buttons hide at the queue ends, and rows at or past numTorrents show neither.
				// With numTorrents 3, row 0 shows only down, row 1 shows both and row 2 shows only
				// up.
				if (position >= numTorrents) {
					viewHolder.queueDownButton.setVisibility(View.GONE);
					viewHolder.queueUpButton.setVisibility(View.GONE);
				} else {

					if (position == 0) {
						viewHolder.queueUpButton.setVisibility(View.GONE);
					} else {
						viewHolder.queueUpButton.setVisibility(View.VISIBLE);
					}

					if (position == numTorrents - 1) {
						viewHolder.queueDownButton.setVisibility(View.GONE);
					} else {
						viewHolder.queueDownButton.setVisibility(View.VISIBLE);
					}
				}
				
				// Same two-pane highlight rule as in normal mode.
				if (mActivity.mIsTwoPane) {
					if (mActivity.mBigTorrentHash != null && status.hash.equals(mActivity.mBigTorrentHash)) {
						convertView.setBackgroundColor(ContextCompat.getColor(mActivity, mSelectedTorrentBackgroundResource));
						mLastSelected = position;
					} else {
						convertView.setBackgroundColor(Color.TRANSPARENT);
					}
				}

			}
			
		// Multi-check mode
		} else if (mMode == MainActivity.MODE_MULTI_SELECT) {
			ViewHolderMultiCheck viewHolderMulti = null;
			if (convertView == null) {
				//We must create a View:
				convertView = inflater.inflate(R.layout.multi_check_row, parent, false);
				//Here we use a getView(convertView) technique that
				//is very important to reuse views. Failing to do 
				//so can lead to slow scrolling through the list

				viewHolderMulti = new ViewHolderMultiCheck();
				viewHolderMulti.checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
				viewHolderMulti.torrentName = (TextView) convertView.findViewById(R.id.torrent_name);
				viewHolderMulti.torrentName.setTypeface(mRobotoRegular);
				viewHolderMulti.progressBar = (ProgressBar) convertView.findViewById(R.id.torrent_progress);
				viewHolderMulti.transferRate = (TextView) convertView.findViewById(R.id.textView2);
				viewHolderMulti.status = (TextView) convertView.findViewById(R.id.torrent_status);
				viewHolderMulti.checkBox.setOnClickListener(clickListener);
				//Cache the view holder in the row
				convertView.setTag(viewHolderMulti);
			}
			else {
				//Get the ViewHolder back to get fast access to the TextViews
				viewHolderMulti = (ViewHolderMultiCheck)convertView.getTag();
			}
			
			// Checked state comes from the activity rather than the checkbox, so recycled rows
			// show the right state; it is applied even when status is null.
			if (mActivity.getChecked(transformIndex(position))) {
				convertView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.emphasis_light));
				viewHolderMulti.checkBox.setChecked(true);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
				viewHolderMulti.checkBox.setChecked(false);
			}
			
			if (status != null) {
				viewHolderMulti.torrentName.setText(status.name);
				viewHolderMulti.progressBar.setProgress(Math.round(status.progress * 100));


				//Dynamic strings
				String status1 = TorrentInfo.getSizeString(mActivity, status.doneSize) + "/"
						+ TorrentInfo.getSizeString(mActivity, status.totalSize) + "  \u2022  ";		

				int status1Length = status1.length();	
				String status2;

				if (status.isFinished()) {
					status2 = status1 + TorrentInfo.getTransferRateString(mActivity, status.uploadRate, false);
				} else { 
					status2 = status1 + TorrentInfo.getTransferRateString(mActivity, status.downloadRate, true);
				}

				viewHolderMulti.transferRate.setText(status2, TextView.BufferType.SPANNABLE);
				Spannable s = (Spannable) viewHolderMulti.transferRate.getText();
				s.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), status1Length, status2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);


				status1 = "";
				if (status.isError) {
					status1 += getString(R.string.error);
				} else {
					status1 += getString(SmallTorrentStatus.stateToString(status.state)) + "  \u2022  "
							+ percentFormat.format(status.progress);
				}

				if (!status.isPaused) {
					status1 += "  \u2022  ";

					if (!status.isFinished()) {
						status2 = TorrentInfo.getTimeString(mActivity, status.eta);
						status1 += status2 + "  \u2022  ";

					}

					status1 += mIntegerFormat.format(status.numConnectedPeers) + "/"
							+ mIntegerFormat.format(status.numPeers);
				}

				viewHolderMulti.status.setText(status1);
				viewHolderMulti.checkBox.setTag(position);
			}
		}
		
		return convertView;
	}

	/**
	 * Sets the activity outside the attach callback; the same MainActivity cast applies.
	 */
	public void setActivity(Activity activity) {
		mActivity = (MainActivity) activity;
	}	
}
