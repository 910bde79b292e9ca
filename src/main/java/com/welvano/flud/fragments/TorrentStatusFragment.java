/*
 * Shows the detailed status of one torrent, polled from a bound download service. onStart takes a
 * scheduled executor from the activity, then starts and binds the service. onServiceConnected runs
 * one fetch and schedules statusUpdater every 1500 ms with fixed delay. Each fetch calls
 * getBigTorrentStatus on the executor and hands the result to updateStatus on the UI thread.
 * mLastStatus keeps the last non-null status as the baseline for skipping redraws, and it survives
 * recreation through the retained instance and the saved bundle. onStop, onServiceDisconnected,
 * setIsVisible and forceRefreshViews cancel or restart the poll, and a null mService makes any
 * queued fetch return early.
 */
package com.welvano.flud.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvano.customviews.TwoSidedSectionView;
import com.welvano.flud.ActivityTorrentStatus.TorrentStatusFragmentPageAdapter;
import com.welvano.flud.R;
import com.welvano.flud.TorrentDownloaderService;
import com.welvano.flud.TorrentStatusFragmentsContainer;
import com.welvano.libtorrent.BigTorrentStatus;
import com.welvano.libtorrent.SmallTorrentStatus;
import com.welvano.libtorrent.TorrentInfo;
import com.welvano.utils.Assert;
import com.welvano.utils.Log;

import java.text.NumberFormat;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TorrentStatusFragment extends Fragment implements ServiceConnection, FragmentForceRefreshInterface {
    /**
     * Comes from the activity in onStart; this fragment only checks isShutdown before scheduling
     * and never shuts it down.
     */
    private ScheduledExecutorService mScheduledExecutorService;

    public static TorrentStatusFragment newInstance() {
        return new TorrentStatusFragment();
    }

    /**
     * Callable from any thread. A null status shows the empty view in two-pane mode but leaves
     * mLastStatus as it was.
     */
    public void updateUsingStatus(final BigTorrentStatus newStatus) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Must run before mLastStatus is replaced, since updateStatus compares the new
                // status against the previous one to choose a full or state-only redraw.
                updateStatus(newStatus);
                if (newStatus != null) {
                    mLastStatus = newStatus;
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScheduledCheckerTask = null;
        // The fragment instance and its fields, mLastStatus included, outlive configuration
        // changes, so onCreateView can redraw the kept status into new views.
        setRetainInstance(true);
        // For example, a progress of 0.4567 formats as 45.7%.
        mPercentFormat.setMaximumFractionDigits(1);
        // The maximum fraction digits for this shared format are set per field in updateStatus.
        mFloatingFormat.setMinimumFractionDigits(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_torrent_status, container, false);
        Assert.assertNotNull(rootView);

        Typeface rootTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        Typeface textTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        Typeface header = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Bold.ttf");

        mTorrentName = (TextView) rootView.findViewById(R.id.torrentName);
        mTorrentName.setTypeface(rootTypeface);

        mTorrentState = (TextView) rootView.findViewById(R.id.state);
        mTorrentState.setTypeface(rootTypeface, Typeface.BOLD_ITALIC);

        downloadStatus = (TwoSidedSectionView) rootView.findViewById(R.id.downloadStatus);
        downloadStatus.setHeaderTypeface(header);
        downloadStatus.setTextTypeface(textTypeface);

        peerStatus = (TwoSidedSectionView) rootView.findViewById(R.id.peerStatus);
        peerStatus.setHeaderTypeface(header);
        peerStatus.setTextTypeface(textTypeface);

        pieceStatus = (TwoSidedSectionView) rootView.findViewById(R.id.pieceStatus);
        pieceStatus.setHeaderTypeface(header);
        pieceStatus.setTextTypeface(textTypeface);

        uploadedAndShareRatioStatus = (TwoSidedSectionView) rootView.findViewById(R.id.shareRatio);
        uploadedAndShareRatioStatus.setHeaderTypeface(header);
        uploadedAndShareRatioStatus.setTextTypeface(textTypeface);

        mTorrentProgressBar = (ProgressBar) rootView.findViewById(R.id.torrentProgress);
        mTorrentProgressPercent = (TextView) rootView.findViewById(R.id.progressPercent);
        mTorrentProgressPercent.setTypeface(rootTypeface, Typeface.BOLD_ITALIC);

        mDownloadRate = (TextView) rootView.findViewById(R.id.downloadRate);
        mUploadRate = (TextView) rootView.findViewById(R.id.uploadRate);
        mDownloadRate.setTypeface(rootTypeface, Typeface.BOLD);
        mUploadRate.setTypeface(rootTypeface, Typeface.BOLD);

        // Both the status view and the empty view start hidden; the first updateStatus call
        // decides which one appears.
        mView = rootView.findViewById(R.id.torrent_status_view);
        mView.setVisibility(View.GONE);
        mEmptyView = (TextView) rootView.findViewById(R.id.empty_view);
        mEmptyView.setVisibility(View.GONE);

        mActiveTime = (TwoSidedSectionView) rootView.findViewById(R.id.activeTime);
        if (mLastStatus != null) {
            // The new views are blank, so the kept status is drawn in full: updateStatus only
            // rewrites the state line for the status it last drew.
            BigTorrentStatus lastStatus = mLastStatus;
            mLastStatus = null;
            updateStatus(lastStatus);
            mLastStatus = lastStatus;
        }

        return rootView;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        // The binder must be the service's LocalBinder, or this cast throws.
        mService = ((TorrentDownloaderService.LocalBinder) binder).getService();
        if (!mScheduledExecutorService.isShutdown()) {
            // Keeps at most one periodic poll; onServiceDisconnected clears the handle so a
            // reconnect schedules again.
            if (mScheduledCheckerTask == null) {
                mScheduledCheckerTask = mScheduledExecutorService.scheduleWithFixedDelay(
                        statusUpdater, 0, 1500, TimeUnit.MILLISECONDS);
            }
            // This one-off fetch skips statusUpdater's pane and visibility checks, so it also
            // draws a status in two-pane mode, where the periodic poll returns without fetching.
            mScheduledExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    // The service may disconnect or the activity may finish before this task runs.
                    // mService is read once, as onStop may clear it at any time.
                    final TorrentDownloaderService service = mService;
                    if (service == null || mActivity.isFinishing()) {
                        return;
                    }
                    final BigTorrentStatus newStatus = service
                            .getBigTorrentStatus();
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateStatus(newStatus);
                            if (newStatus != null) {
                                mLastStatus = newStatus;
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Called only when the connection is lost unexpectedly; a normal unbind happens in onStop.
        mService = null;
        if (mScheduledCheckerTask != null) {
            mScheduledCheckerTask.cancel(true);
            // Cleared so that onServiceConnected schedules the poll again on reconnect.
            mScheduledCheckerTask = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        // Later code casts this activity to TorrentStatusFragmentsContainer and
        // FileStatusFragment.ScheduledExecutorServiceProvider, so it must implement both.
        mActivity = (Activity) context;
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        // Fetched on every start because the retained fragment may now belong to a new activity.
        mScheduledExecutorService = ((FileStatusFragment.ScheduledExecutorServiceProvider) mActivity)
                .getScheduledExecutorService();

        Intent service_intent = new Intent(mActivity, TorrentDownloaderService.class);
        // Starting the service before binding keeps it alive after onStop unbinds.
        mActivity.startService(service_intent);
        mActivity.bindService(service_intent, this, Context.BIND_AUTO_CREATE);
        super.onStart();
    }

    @Override
    public void onStop() {
        // cancel(true) also interrupts a poll that is running at that moment.
        if (mScheduledCheckerTask != null) {
            mScheduledCheckerTask.cancel(true);
            mScheduledCheckerTask = null;
        }
        // Unbinds even before the connection arrives or after it was lost, as onStart bound it.
        // Clearing mService makes any queued poll return early.
        mActivity.unbindService(this);
        mService = null;
        super.onStop();
    }

    /**
     * With a null status, only two-pane mode switches to the empty view; single-pane mode leaves
     * the views untouched. A status equal to the last one drawn refreshes just the state line. Any
     * other status rewrites every section. The views from onCreateView must exist.
     */
    private void updateStatus(@Nullable BigTorrentStatus status) {
        if (status == null) {
            if (((TorrentStatusFragmentsContainer) mActivity).isTwoPane()) {
                mEmptyView.setVisibility(View.VISIBLE);
                mView.setVisibility(View.GONE);
            }
            return;
        }
        mEmptyView.setVisibility(View.GONE);
        mView.setVisibility(View.VISIBLE);
        // Equality comes from BigTorrentStatus.equals. The short path sets the state text from its
        // resource id without the trailing no-break space that the full path adds.
        if (status.equals(mLastStatus)) {
            if (status.isError) {
                mTorrentState.setText(R.string.error);
            } else {
                mTorrentState.setText(SmallTorrentStatus.stateToString(status.state));
            }
            return;
        }
        if (status.isError) {
            mTorrentState.setText(R.string.error);
        } else {
            // stateToString returns a string resource id, resolved here and followed by a no-break
            // space.
            mTorrentState
                    .setText(mActivity.getString(SmallTorrentStatus.stateToString(status.state)) + "\u00A0");
        }

        // No-break spaces keep the name from wrapping at spaces; on API 23 and later, hyphens
        // become non-breaking hyphens as well.
        String name = status.name.replace(" ", "\u00A0");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            name = name.replace("-", "\u2011");
        }
        mTorrentName.setText(name);
        // Shown as done/total sizes, with the ETA on the right.
        String downloadedText = TorrentInfo.getSizeString(mActivity, status.doneSize);
        String sizeText = TorrentInfo.getSizeString(mActivity, status.totalSize);
        downloadedText += "/" + sizeText;
        downloadStatus.setLeftItemText(downloadedText);
        String progressTime = TorrentInfo.getTimeString(mActivity, status.eta);
        downloadStatus.setRightItemText(progressTime);

        // The left item uses the incomplete counts and the right item the complete counts, each as
        // a connected and total pair formatted by getPeerString.
        String connectedSeeds = TorrentInfo.getPeerString(mIntegerFormat, status.numConIncomplete,
                status.numIncomplete);
        String connectedPeers = TorrentInfo.getPeerString(mIntegerFormat, status.numConComplete,
                status.numComplete);

        peerStatus.setLeftItemText(connectedSeeds);
        peerStatus.setRightItemText(connectedPeers);

        mFloatingFormat.setMaximumFractionDigits(2);
        // While SEEDING, with status flags stripped, availability is shown as a fixed 1.00 instead
        // of the reported value.
        if (SmallTorrentStatus.removeStatusFlags(status.state) == SmallTorrentStatus.SEEDING) {
            pieceStatus.setLeftItemText(mFloatingFormat.format(1.0));
        } else {
            pieceStatus.setLeftItemText(mFloatingFormat.format(status.availability));
        }
        // Reads like 512/1,024 followed by the piece size in parentheses, with grouping per
        // locale.
        pieceStatus.setRightItemText(mIntegerFormat
                .format(status.numberOfCompletedPieces) + "/" + mIntegerFormat.format(status.totalPieceCount)
                + " ("
                + TorrentInfo.getSizeString(mActivity, status.pieceSize) + ")");

        uploadedAndShareRatioStatus.setLeftItemText(TorrentInfo.getSizeString(mActivity, status.uploaded));
        mFloatingFormat.setMaximumFractionDigits(3);
        uploadedAndShareRatioStatus.setRightItemText(mFloatingFormat.format(status.shareRatio));

        // Progress is treated as a fraction: 0.4567 shows as 45.7% and sets the bar to
        // Math.round(45.67) = 46.
        mTorrentProgressPercent.setText(mPercentFormat.format(status.progress) + "\u00A0");
        mTorrentProgressBar.setProgress(Math.round(status.progress * 100));

        mDownloadRate.setText(TorrentInfo.getTransferRateString(mActivity, status.downloadRate, true));
        mUploadRate.setText(TorrentInfo.getTransferRateString(mActivity, status.uploadRate, false));
        // Active time on the left, seeding time on the right.
        mActiveTime.setLeftItemText(TorrentInfo.getTimeString(mActivity, status.activeTime));
        mActiveTime.setRightItemText(TorrentInfo.getTimeString(mActivity, status.seedingTime));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onActivityCreated when the fragment is rebuilt from a saved state.
        outState.putParcelable(PARCEL_BIG_STATUS, mLastStatus);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // This runs after onCreateView, so the restored status is not drawn here; it becomes
            // the comparison baseline for the next fetched status.
            mLastStatus = savedInstanceState.getParcelable(PARCEL_BIG_STATUS);
        }
    }

    @Override
    public void forceRefreshViews() {
        // Clearing the baseline forces the next status to redraw every field; the poll restarts
        // with zero delay, and both views stay hidden until that status arrives.
        mLastStatus = null;
        if (mScheduledCheckerTask != null) {
            mScheduledCheckerTask.cancel(true);
            mScheduledCheckerTask = null;
        }
        mView.setVisibility(View.GONE);
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
        // Restarts only while bound; without a service the poll resumes in onServiceConnected.
        if (mService != null && mScheduledCheckerTask == null) {
            if (!mScheduledExecutorService.isShutdown()) {
                mScheduledCheckerTask = mScheduledExecutorService
                        .scheduleWithFixedDelay(statusUpdater, 0, 1500, TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    public void setIsVisible(boolean isVisible) {
        // Driven by pager visibility: polling stops while hidden and resumes at once when shown,
        // if bound.
        if (!isVisible) {
            if (mScheduledCheckerTask != null) {
                Log.d(getClass().getName(), "Stopping scehdule");
                mScheduledCheckerTask.cancel(true);
                mScheduledCheckerTask = null;
            }
        } else {
            if (mScheduledCheckerTask == null && mService != null && !mScheduledExecutorService.isShutdown()) {
                Log.d(getClass().getName(), "starting scehdule");
                mScheduledCheckerTask = mScheduledExecutorService
                        .scheduleWithFixedDelay(statusUpdater, 0, 1500, TimeUnit.MILLISECONDS);
            }
        }
    }

    private Activity mActivity;
    /**
     * Shared by every update; its fraction digits are set once in onCreate.
     */
    NumberFormat mPercentFormat = NumberFormat.getPercentInstance();
    private TorrentDownloaderService mService;

    private static final String PARCEL_BIG_STATUS = "big_status";
    View mView;
    private TextView mTorrentName;
    private TextView mTorrentState;

    private ProgressBar mTorrentProgressBar;
    private TextView mTorrentProgressPercent;

    private TwoSidedSectionView mActiveTime;

    private TwoSidedSectionView downloadStatus;
    private TwoSidedSectionView peerStatus;

    private TwoSidedSectionView pieceStatus;
    private TwoSidedSectionView uploadedAndShareRatioStatus;
    private TextView mDownloadRate;
    private TextView mUploadRate;
    TextView mEmptyView;

    NumberFormat mIntegerFormat = NumberFormat.getIntegerInstance();
    /**
     * Its maximum fraction digits change within updateStatus, so every use must set them first.
     */
    NumberFormat mFloatingFormat = NumberFormat.getNumberInstance();

    /**
     * Handle to the periodic poll; null means none is scheduled, and each path that schedules
     * checks or sets it.
     */
    private ScheduledFuture<?> mScheduledCheckerTask;

    /**
     * The last non-null status delivered to the UI, used as the equality baseline in updateStatus
     * and saved with the instance state.
     */
    private BigTorrentStatus mLastStatus;

    /**
     * Set once the first poll result reaches the UI; after that, statusUpdater fetches only while
     * the status page is visible.
     */
    private boolean mDisplayedOnce = false;
    private Runnable statusUpdater = new Runnable() {
        @Override
        public void run() {
            // Read once, because onStop or onServiceDisconnected may clear the field between the
            // check and the call.
            final TorrentDownloaderService service = mService;
            if (service == null || mActivity.isFinishing()) {
                return;
            }
            final TorrentStatusFragmentsContainer twoPaneContainer = (TorrentStatusFragmentsContainer) mActivity;
            // Only polls in single-pane mode, and only until first shown or while the fragment is visible
            if (twoPaneContainer.isTwoPane() || (mDisplayedOnce && !twoPaneContainer
                    .isFragmentVisible(TorrentStatusFragmentPageAdapter.TORRENT_STATUS_POSITION))) {
                return;
            }
            // Reached only in single-pane mode, either before the first display or while the
            // status page is visible.
            final BigTorrentStatus newStatus = service.getBigTorrentStatus();
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateStatus(newStatus);
                    // Set even for a null result, so an absent status still ends the first-display
                    // phase.
                    mDisplayedOnce = true;
                    if (newStatus != null) {
                        mLastStatus = newStatus;
                        mDisplayedOnce = true;
                    }
                }
            });
        }
    };
}
