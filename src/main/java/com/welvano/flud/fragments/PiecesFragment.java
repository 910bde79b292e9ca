/*
 * Draws the torrent's piece map, a completed/total piece count and the piece size, all hidden
 * until the first data arrives. As with the peer list, onStart binds the service and takes a
 * shared executor from the host. On connect it schedules mStatusUpdater every 1.5 s and registers
 * for piece-completed callbacks. mStatusUpdater runs pieceUpdater on every tick while files are
 * being checked and otherwise once per reset, and each completion callback schedules pieceUpdater
 * at once. pieceUpdater reads the pieces and status on the worker thread and posts them to the UI
 * thread. forceRefreshViews, setIsVisible and onStop cancel both futures and reset the flags that
 * gate drawing.
 */
package com.welvano.flud.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.WorkerThread;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvano.customviews.TwoSidedSectionView;
import com.welvano.flud.ActivityTorrentStatus.TorrentStatusFragmentPageAdapter;
import com.welvano.flud.R;
import com.welvano.flud.TorrentDownloaderService;
import com.welvano.flud.TorrentStatusFragmentsContainer;
import com.welvano.flud.customviews.PiecesView;
import com.welvano.libtorrent.BigTorrentStatus;
import com.welvano.libtorrent.SmallTorrentStatus;
import com.welvano.libtorrent.TorrentInfo;
import com.welvano.utils.Log;

import java.text.NumberFormat;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PiecesFragment extends Fragment implements ServiceConnection,
    TorrentDownloaderService.OnBigTorrentPieceCompletedListener, FragmentForceRefreshInterface {

  private static final String TAG = PiecesFragment.class.getName();

  private TorrentDownloaderService mService;
  private Activity mActivity;
  private ScheduledFuture<?> mScheduledCheckerTask;
  /**
   * One-shot future from the latest completion callback; each new callback cancels the previous
   * one, so at most one is pending.
   */
  private ScheduledFuture<?> mPieceUpdaterScheduledFuture;
  private PiecesView mPiecesView;
  private TwoSidedSectionView mPieceDetailsView;
  /**
   * The latest array read by pieceUpdater, or null after forceRefreshViews; the posted UI runnable
   * compares it by identity to drop stale results.
   */
  private boolean[] mPieces;
  /**
   * These three values are written on the worker thread and read in the posted UI runnable; all
   * are 0 when the service returns no status.
   */
  public int pieceSize;
  public int numberOfCompletedPieces;
  public int totalPieceCount;
  private ScheduledExecutorService mScheduledExecutorService;
  NumberFormat mIntegerFormat = NumberFormat.getIntegerInstance();
  /**
   * True once a draw outside CHECKING_FILES has happened; cleared on connect, on force refresh and
   * on becoming visible, so each of these triggers one more draw.
   */
  private boolean alreadyUpdatedOnceAfterChecking = false;
  private boolean mDisplayedOnce = false;

  public static PiecesFragment newInstance() {
    return new PiecesFragment();
  }

  public PiecesFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_pieces, container, false);
    mPiecesView = (PiecesView) rootView.findViewById(R.id.pieces);
    mPieceDetailsView = (TwoSidedSectionView) rootView.findViewById(R.id.piece_details);
    mPiecesView.setVisibility(View.GONE);
    mPieceDetailsView.setVisibility(View.GONE);
    return rootView;
  }

  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    mService = ((TorrentDownloaderService.LocalBinder) service).getService();
    // The null check keeps a reconnect from adding a second repeating task. The executor was set
    // in onStart, which did the binding.
    if (mScheduledCheckerTask == null && !mScheduledExecutorService.isShutdown()) {
      alreadyUpdatedOnceAfterChecking = false;
      mScheduledCheckerTask =
        mScheduledExecutorService.scheduleWithFixedDelay(mStatusUpdater, 0, 1500, TimeUnit.MILLISECONDS);
    }
    // Completion callbacks redraw the map between the 1.5 s ticks.
    mService.setOnBigTorrentPieceCompletedListener(this);
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    mService = null;
  }

  @Override
  public void onStart() {
    Log.d(this.getClass().getName(), "onStart called");
    mScheduledExecutorService = ((FileStatusFragment.ScheduledExecutorServiceProvider) mActivity).getScheduledExecutorService();
    Intent intent = new Intent(mActivity, TorrentDownloaderService.class);
    mActivity.startService(intent);
    mActivity.bindService(intent, this, Context.BIND_AUTO_CREATE);
    SharedPreferences prefs = PreferenceManager
        .getDefaultSharedPreferences(mActivity);
    // The preference is stored as a string: "0" selects squares and "1" selects lines. Any other
    // number leaves the view's current style.
    int mapStyle = Integer.parseInt(prefs.getString("piece_map_style",
        Integer.toString(0)));
    switch (mapStyle) {
    case 0:
      mPiecesView.setPieceStyle(PiecesView.SQUARE);
      break;
    case 1:
      mPiecesView.setPieceStyle(PiecesView.LINE);
      break;
    default:
    }
    super.onStart();
  }

  @Override
  public void onStop() {
    Log.d(this.getClass().getName(), "onstop called");
    if (mScheduledCheckerTask != null) {
      mScheduledCheckerTask.cancel(true);
      mScheduledCheckerTask = null;
    }
    if (mPieceUpdaterScheduledFuture != null) {
      mPieceUpdaterScheduledFuture.cancel(true);
      mPieceUpdaterScheduledFuture = null;
    }
    // The listener is removed while the service reference is still held, so completions stop
    // reaching a stopped fragment.
    if (mService != null) {
      mService.setOnBigTorrentPieceCompletedListener(null);
      mService = null;
    }
    // Unbinds even before the connection arrives or after it was lost, as onStart bound it.
    mActivity.unbindService(this);
    mDisplayedOnce = false;
    super.onStop();
  }

  @Override
  public void onAttach(Context context) {
    mActivity = (Activity) context;
    super.onAttach(context);
  }

  private Runnable mStatusUpdater = new Runnable() {
    @Override
    public void run() {
      if (mService != null && !mActivity.isFinishing()) {
        if (!mDisplayedOnce || ((TorrentStatusFragmentsContainer) mActivity)
            .isFragmentVisible(TorrentStatusFragmentPageAdapter.TORRENT_PIECES_INFO_POSITION)) {
          final byte state = mService.getBigTorrentState();
          // A negative state skips this tick without drawing or changing the flag.
          if (state < 0) {
            return;
          }
          // Flag bits are stripped so the comparisons below match the base state alone.
          byte removedFlagsState = SmallTorrentStatus.removeStatusFlags(state);
          // CHECKING_FILES refreshes every tick; other states but DOWNLOADING_METADATA refresh once
          if (removedFlagsState == SmallTorrentStatus.CHECKING_FILES) {
            pieceUpdater.run();
            // Cleared so that leaving CHECKING_FILES draws once more.
            alreadyUpdatedOnceAfterChecking = false;
          } else if (!alreadyUpdatedOnceAfterChecking &&
              removedFlagsState != SmallTorrentStatus.DOWNLOADING_METADATA) {
            pieceUpdater.run();
            alreadyUpdatedOnceAfterChecking = true;
          }
        }
      }
    }
  };

  private Runnable pieceUpdater = new Runnable() {
    @WorkerThread
    @Override
    public void run() {
      // The visibility gate is repeated here because completion callbacks run this directly, not
      // through mStatusUpdater.
      if (!mDisplayedOnce || ((TorrentStatusFragmentsContainer) mActivity)
          .isFragmentVisible(TorrentStatusFragmentPageAdapter.TORRENT_PIECES_INFO_POSITION)) {
        // Kept in a local as well as in mPieces, so the UI runnable can tell whether a later read
        // or a reset replaced it.
        final boolean[] pieces = mPieces = mService.getBigTorrentPieceProgresses();
        BigTorrentStatus torrentStatus = mService.getBigTorrentStatus();
        if (torrentStatus != null) {
          pieceSize = torrentStatus.pieceSize;
          numberOfCompletedPieces = torrentStatus.numberOfCompletedPieces;
          totalPieceCount = torrentStatus.totalPieceCount;
        } else {
          pieceSize = 0;
          numberOfCompletedPieces = 0;
          totalPieceCount = 0;
        }
        mActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // forceRefreshViews may have cleared the pieces between posting and running.
            if (pieces != mPieces) {
              return;
            }
            mPiecesView.setVisibility(View.VISIBLE);
            mPiecesView.setPieceArray(mPieces);
            mPieceDetailsView.setVisibility(View.VISIBLE);
            // The integer format groups digits by locale, for example "1,200/4,800" in English
            // locales.
            mPieceDetailsView.setLeftItemText(mIntegerFormat.format(numberOfCompletedPieces) + "/" +
                mIntegerFormat.format(totalPieceCount));
            mPieceDetailsView.setRightItemText(TorrentInfo.getSizeString(mActivity, pieceSize));
            mDisplayedOnce = true;
          }
        });
      }
    }
  };

  @Override
  public void forceRefreshViews() {
    Log.d(TAG, "forceRefreshViews called");
    if (mScheduledCheckerTask != null) {
      mScheduledCheckerTask.cancel(true);
      mScheduledCheckerTask = null;
    }
    if (mPieceUpdaterScheduledFuture != null) {
      mPieceUpdaterScheduledFuture.cancel(true);
      mPieceUpdaterScheduledFuture = null;
    }
    // With the flags cleared, the next tick draws again, and the views stay hidden until then.
    mPieces = null;
    alreadyUpdatedOnceAfterChecking = false;
    mDisplayedOnce = false;
    mPiecesView.setVisibility(View.GONE);
    mPieceDetailsView.setVisibility(View.GONE);
    // The task was just cancelled, so only the connection and executor state are checked before
    // rescheduling.
    if (mService != null && !mScheduledExecutorService.isShutdown()) {
      mScheduledCheckerTask =
        mScheduledExecutorService.scheduleWithFixedDelay(mStatusUpdater, 0, 1500, TimeUnit.MILLISECONDS);
      mService.setOnBigTorrentPieceCompletedListener(this);
    }
  }

  @Override
  public void setIsVisible(boolean isVisible) {
    // When not connected nothing changes; onServiceConnected starts polling on its own.
    if (mService != null) {
      if (isVisible) {
        alreadyUpdatedOnceAfterChecking = false;
        if (mScheduledCheckerTask == null && !mScheduledExecutorService.isShutdown()) {
          Log.d(this.getClass().getName(), "starting scehdule");
          mScheduledCheckerTask = mScheduledExecutorService.scheduleWithFixedDelay(mStatusUpdater, 0, 1500, TimeUnit.MILLISECONDS);
        }
        mService.setOnBigTorrentPieceCompletedListener(this);
      } else {
        if (mScheduledCheckerTask != null) {
          Log.d(this.getClass().getName(), "Stopping scehdule");
          mScheduledCheckerTask.cancel(true);
          mScheduledCheckerTask = null;
        }
        if (mPieceUpdaterScheduledFuture != null) {
          mPieceUpdaterScheduledFuture.cancel(true);
          mPieceUpdaterScheduledFuture = null;
        }
        mService.setOnBigTorrentPieceCompletedListener(null);
      }
    }
  }

  @Override
  public void onBigTorrentPieceCompleted(int pieceIndex) {
    // Rapid completions collapse into the latest request, which runs as soon as the executor
    // thread is free.
    if (mPieceUpdaterScheduledFuture != null) {
      mPieceUpdaterScheduledFuture.cancel(true);
      mPieceUpdaterScheduledFuture = null;
    }
    mPieceUpdaterScheduledFuture =
        mScheduledExecutorService.schedule(pieceUpdater, 0, TimeUnit.MILLISECONDS);
  }
}
