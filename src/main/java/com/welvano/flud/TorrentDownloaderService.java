/*
 * Runs the torrent session as an Android service around a native library. Public methods mostly
 * queue work on one single-thread scheduled executor, and native code reports back through the
 * private on… callbacks. Those callbacks keep Java-side bookkeeping current: sets of downloading
 * and seeding hashes, counters for moves and removals, and a bit mask of pause reasons. That
 * bookkeeping drives the foreground notification, the Wi-Fi and wake locks, and when the service
 * stops itself. A database mirrors each torrent and feed so that InitialTorrentsLoader can add
 * them again on the next start. onCreate must run first, since it opens that database, calls
 * native init and creates the executor; onDestroy queues the teardown behind pending work and
 * waits up to five seconds.
 */
package com.welvano.flud;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.SQLException;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.IntDef;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import com.welvano.flud.fragments.FeedStatusFragment;
import com.welvano.flud.preferences.MainPreferenceActivity;
import com.welvano.flud.utils.Constants;
import com.welvano.flud.utils.FludUtils;
import com.welvano.flud.utils.NotificationChannelUtils;
import com.welvano.libtorrent.BigFeedStatus;
import com.welvano.libtorrent.BigTorrentStatus;
import com.welvano.libtorrent.FeedDatabaseInfo;
import com.welvano.libtorrent.FeedItem;
import com.welvano.libtorrent.PeerInfo;
import com.welvano.libtorrent.SessionStatus;
import com.welvano.libtorrent.SmallFeedStatus;
import com.welvano.libtorrent.SmallTorrentStatus;
import com.welvano.libtorrent.TorrentDetails;
import com.welvano.libtorrent.TorrentInfo;
import com.welvano.libtorrent.TorrentListResource;
import com.welvano.libtorrent.TrackerInfo;
import com.welvano.utils.Assert;
import com.welvano.utils.Log;
import com.welvano.utils.MimeTypeHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.util.BitSet;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * The main service which holds and manages all the data.
 */

public class TorrentDownloaderService extends Service implements
    DownloadManager.DownloadManagerListener, TorrentListResource {
  
  private static final String TAG = "FludTorrentDownloaderService";
  /**
   * Root of primary external storage, resolved once when the class loads; used as the fallback
   * value whenever the save, move or copy location preference is missing.
   */
  public final static String SD_CARD_ROOT = Environment
      .getExternalStorageDirectory().getAbsolutePath();
  /**
   * Watched folder used on first run and whenever the "directory_to_watch" preference is absent.
   */
  public final static String DEFAULT_WATCH_DIRECTORY = new File(SD_CARD_ROOT,
      "FludWatchedDirectory").getAbsolutePath();
  public final static String PATH_SEPARATOR = "/";

  // When the service runs, to keep the process from being shutdown we show a
  // notification.
  public static final int NOTIF_RUNNING_TORRENTS = 1; // Arbitrary number
  /**
   * Kept apart from the running-torrents id 1 so the shutdown notice does not replace the
   * foreground notification; finished-torrent notifications start at 5, above both.
   */
  private final static int FLUD_WAS_SHUTDOWN_NOTIFICATION_ID = 2; // Arbitrary
  
  /**
   * Separate request codes keep the start and shutdown alarm PendingIntents distinct; each cancel
   * method rebuilds the same intent, code and flags so the system matches and cancels the one its
   * set method registered.
   */
  private static final int REQUEST_CODE_START_SERVICE = 4152213;
  private static final int REQUEST_CODE_SHUTDOWN_SERVICE = 4152214;
  
  /**
   * Milliseconds between the periodic notification refreshes that InitialTorrentsLoader schedules,
   * so rates and counts in the notification change about every 1.7 seconds.
   */
  private static final int UPDATE_NOTIFICATION_DELAY = 1700;
  
  /**
   * Boolean extra read by onStartCommand; when true, the session and all torrents are resumed on
   * start.
   */
  public static final String EXTRA_START_ALL_TORRENTS = "start_all_torrents";
  /**
   * Boolean extra on the shutdown broadcast; when true, the receiver may turn Wi-Fi off and posts
   * the "was shut down" notice before shutting down.
   */
  public static final String EXTRA_IS_SCHEDULED_SHUTDOWN = "should_show_shutdown_notif";
  
  /** Session stats preferences and their keys. */
  private final static String SESSION_STATS_PREFS_FILE_NAME = "session_stats_prefs";
  /**
   * Keys in a private preferences file holding all-time payload byte totals; onDestroy adds this
   * session's delta to them and getSessionStatus reads them to build the all-time figures.
   */
  private final static String SESSION_STATS_DOWNLOADED_ALL_TIME = "downloaded_payload_all_time";
  /**
   * The upload total is kept the same way as the download total above it.
   */
  private final static String SESSION_STATS_UPLOADED_ALL_TIME = "uploaded_payload_all_time";
  
  static {
    // Loaded in the static initializer so the native methods exist before onCreate calls init.
    System.loadLibrary("client");
  }

  // Reasons for session being paused.
  private final static byte WIFI_REASON = 1;
  /**
   * Each reason is its own bit (1, 2, 4, 8) so several can be held at once; for example, no Wi-Fi
   * while not charging gives 1 | 4 = 5, and clearing the Wi-Fi bit leaves 4, which still keeps the
   * session paused.
   */
  private final static byte BATTERY_REASON = 2;
  private final static byte NOT_CHARGING_REASON = 4;
  private final static byte SHUTTING_DOWN_REASON = 8;
  /**
   * flag = true lets lint accept OR-combined reason values, such as the whole current mask passed
   * back to pauseSession in onStartCommand.
   */
  @IntDef(flag = true, value = {
      WIFI_REASON, BATTERY_REASON, NOT_CHARGING_REASON, SHUTTING_DOWN_REASON
  })
  @Retention(RetentionPolicy.SOURCE)
  public @interface SESSION_PAUSE_REASON {}
  /**
   * Static, so it outlives a single service instance in the same process; only destroy(true) and
   * InitialTorrentsLoader reset it to 0. Every resume path first checks that it is 0.
   */
  private static byte mPausedSessionReason = 0;
  
  /**
   * Read from "wifi_only" (default true) by InitialTorrentsLoader and changed through setWifiOnly;
   * the network receiver consults it on every connectivity change.
   */
  private boolean mWifiOnly;
  /**
   * Static, set by notifyInitialLoadFinished and cleared only by destroy(true). While false,
   * list-change and torrent-added callbacks are suppressed; while still true from an earlier
   * instance, the loader skips adding torrents and feeds again.
   */
  private static boolean mInitialLoadFinished = false;

  // The downloaded and uploaded payload in this session at the time of flud
  // closing. This is used to calculate the session stats for current session.
  private static long mDownloadedPayloadThisSessionBeforeClosing = 0;
  /**
   * Both are subtracted from the native per-session counters in getSessionStatus and in onDestroy
   * so each byte is counted into the all-time totals once; destroy(true) sets them back to 0.
   */
  private static long mUploadedPayloadThisSessionBeforeClosing = 0;
   
  // Lists to keep track of downloads and seeds.
  private Set<String> mDownloadingTorrents = new HashSet<>();
  /**
   * The native callbacks move hashes between these two sets; their combined size is the active
   * count that decides the Wi-Fi lock, which notification actions are shown and when the service
   * may stop.
   */
  private Set<String> mSeedingTorrents = new HashSet<>();
  /**
   * Raised when a storage move or removal starts and lowered by the matching native callback;
   * while above 0 they keep the notification, the wake lock and the service alive.
   */
  private int mMovingTorrentsCount = 0;
  private int mRemovingTorrentsCount = 0;

  // The objects that remain constant.
  private TorrentsDataSource dataSource;
  /**
   * Used by the network receiver and setWifiOnly to read the active network type.
   */
  private ConnectivityManager mConnectivityManager;
  /**
   * Only created when the "cpu_do_not_sleep" preference is set or setKeepCpuAwake(true) is called;
   * null means no wake lock is wanted. updateNotification acquires it while any torrent is
   * visible.
   */
  private PowerManager.WakeLock mWakeLock;
  /**
   * Created in onCreate; updateNotification holds it only while at least one torrent is
   * downloading or seeding.
   */
  private WifiManager.WifiLock mWifiLock;
  /**
   * Connected in onCreate; each scanFile call is skipped while it is not yet connected.
   */
  private MediaScannerConnection mMediaScannerConnection;
  private OnTorrentListChangedListener mOnTorrentListChangedListener;
  private OnTorrentAddedListener mOnTorrentAddedListener;
  private OnStorageMovedListener mOnStorageMovedListener;
  private OnBigTorrentPieceCompletedListener mOnBigTorrentPieceCompletedListener;
  /**
   * Where the copied <sha1>.torrent files and the .fastresume files live; onTorrentRemoved deletes
   * both from here. It is null when external storage was not available at onCreate.
   */
  private File mExternalDataDir;  // The app data directory in external storage
  /**
   * Reused between refreshes and rebuilt only when the notification state changes, so the
   * Pause/Resume action matches what is running.
   */
  private NotificationCompat.Builder mNotificationBuilder; // For notification updates
  /**
   * A single worker thread, so tasks posted here never run at the same time as each other; the
   * ordering of queued tasks is what later methods rely on.
   */
  private ScheduledExecutorService mScheduledExecutor;

  // Objects whose values change frequently.
  private Set<String> mMovingTorrentsAfterDownload;
  /**
   * Any running filter thread is aborted and joined before a new one starts, in setFilterFile,
   * onDestroy and the loader.
   */
  private Thread mFilterThread; // IP Filtering thread
  // futures
  private ScheduledFuture<?> mFeedCleanSchedule; // The handle for the feed cleaning schedule
  /**
   * Non-null while the periodic battery check is scheduled; setBatteryLimitationSetting uses it to
   * avoid scheduling the check twice.
   */
  private ScheduledFuture<?> mBatterySchedule; // The handle for battery check schedule
  
  // Preferences not needed by native code
  private boolean mShutdownOnDownload;
  /**
   * When true, onFileCompleted also registers finished files with the system download manager.
   */
  private boolean mAddToDownloadsApp;
  /**
   * Read from "battery_level_limit" with a default of 25.
   */
  private int mBatteryLevelLimit; // The battery percent at which to stop downloads/seeds
  /**
   * Created lazily for the first non-magnet feed item and cancelled and dropped in onDestroy.
   */
  private DownloadManager mDownloadManager;
  /**
   * Replaced, with the old one stopped, each time watching is re-enabled; set to null when
   * watching is turned off or the service is destroyed.
   */
  private FludFileObserver mDirObserver = null;
  /**
   * Incremented after each finished-torrent notification, so every finished torrent gets its own
   * notification instead of replacing the previous one.
   */
  private int mFinishedNotificationId = 5; // Notification ids for finished torrents start here
  
  /**
   * True between startForeground and stopForeground in updateNotification; the shutdown path there
   * only runs if it was true.
   */
  private boolean mIsNotificationShown = false;
  /**
   * Makes startApplicableServices and stopAllServices idempotent, so repeated calls do not re-run
   * the native start or stop.
   */
  private boolean mAreServicesStopped = false;
  /**
   * Toggled by the screen on/off broadcasts; while false and a notification is already shown,
   * updateNotification skips the notification refresh.
   */
  private boolean mIsScreenOn = true;
  /**
   * Read by onUnbind to shut down even with active torrents, and passed to saveAllResumeData and
   * destroy in the onDestroy teardown.
   */
  public boolean mForceShutdown = false;
  /**
   * shutdown() does nothing while a client is bound.
   */
  private boolean mIsBound;
  /**
   * Set at the start of onDestroy; feed and download callbacks return early once it is true, and
   * shutdown() becomes a no-op.
   */
  private boolean mIsShutdown = false;

  // Our handler for running code on main thread
  private Handler mHandler = new Handler(Looper.getMainLooper());
  
  /**
   * One of the three states below; updateNotification compares it with the current counts to
   * decide whether the builder must be rebuilt with different actions.
   */
  private byte mNotificationState = 0;
  private final static byte NOT_SHOWING_STATE = 0;
  private final static byte ACTIVE_TORRENTS_STATE = 1;
  private final static byte NO_ACTIVE_TORRENTS_STATE = 2;
  
  /**
   * When true, the foreground notification and the service stay up even with no torrents; loaded
   * from "keep_flud_running" and changed by setKeepRunning.
   */
  private boolean mKeepRunning = false;
  private final IBinder mBinder = new LocalBinder();
 
  /**
   * Sets up the objects that later calls depend on. It opens the database, hands the application
   * to native init, and connects the media scanner. It then creates the Wi-Fi lock and the
   * executor and queues InitialTorrentsLoader as the executor's first task, so anything queued
   * later on the executor runs after loading.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    Log.d(TAG, "Service created");
    
    mMovingTorrentsCount = 0;
    mRemovingTorrentsCount = 0;
    mForceShutdown = false;
    mIsShutdown = false;

    // Opened before the loader is queued because the loader reads every stored torrent and feed
    // from it.
    dataSource = new TorrentsDataSource(this);
    dataSource.open();
    
    // Native init must come before the loader, whose first native calls assume an initialised
    // session.
    init((FludApplication) getApplication());
    
    mMediaScannerConnection = new MediaScannerConnection(this,
        new MediaScannerConnection.MediaScannerConnectionClient() {
          public void onMediaScannerConnected() {
            Log.d(TAG, "Media scanner connected.");
          }

          public void onScanCompleted(String path, Uri uri) {
            Log.d(TAG, "Scanning for " + path
                + ((uri == null)? " incomplete" : " completed"));
          }
        });
    // Connecting is asynchronous; until the scanner reports it is connected, isConnected is false
    // and scans in onFileCompleted and onStorageMoved are skipped.
    mMediaScannerConnection.connect();

    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(
        WIFI_SERVICE);

    // Created but not acquired here; updateNotification acquires it when a torrent becomes active
    // and releases it when none are.
    mWifiLock = wm.createWifiLock(
        WifiManager.WIFI_MODE_FULL, TAG);
    mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    
    // A dedicated thread for all the executions in the service.
    if(mScheduledExecutor == null || mScheduledExecutor.isShutdown()) {
      // A new executor is created only when none exists or the previous one was shut down by
      // onDestroy.
      mScheduledExecutor = Executors.newSingleThreadScheduledExecutor();
    }
    // Queued first so that tasks queued later on this executor, including those from bound
    // clients, run after the torrents are loaded.
    mScheduledExecutor.execute(new InitialTorrentsLoader());
    
    // Can be null when external storage is unavailable; onTorrentRemoved builds its file paths
    // from it.
    mExternalDataDir = getExternalFilesDir(null);
  }

  /**
   * This is the binder interface to interact with MainActivity.
   */
  public class LocalBinder extends Binder {
    /**
     * Hands bound clients the service instance itself, so they call its public methods directly.
     */
    public TorrentDownloaderService getService() {
      return TorrentDownloaderService.this;
    }
  }
  
  @Override
  public IBinder onBind(Intent intent) {
    // While bound, shutdown() does nothing, so a bound client keeps the service alive even with no
    // torrents.
    mIsBound = true;
    Log.d(TAG, "Onbind called");
    return mBinder;
  }
  
  @Override
  public void onRebind(Intent intent) {
    // Called for later binds because onUnbind returns true.
    mIsBound = true;
    Log.d(TAG, "onRebind called");
    super.onRebind(intent);
  }

  /**
   * Decides on unbind whether to stop. The service stops only when nothing is downloading,
   * seeding, moving or being removed and keep-running is off, or when a forced shutdown was
   * requested. Otherwise part files are flushed and resume data saved on the executor, so state is
   * on disk while no client is attached.
   */
  public boolean onUnbind(Intent intent) {
    Log.d(TAG, "OnUnbind called");
    mIsBound = false;
    Log.d(TAG, "OnUnbind seeding count = " + mSeedingTorrents.size()
        + " and downloading count = " + mDownloadingTorrents.size());
    // Example: 0 downloading, 2 seeding, no moves and keep-running off gives 2, which is not 0, so
    // the else branch saves state instead of stopping.
    if ((mSeedingTorrents.size() + mDownloadingTorrents.size() == 0
        && mMovingTorrentsCount <= 0 && mRemovingTorrentsCount <= 0
          && !mKeepRunning)
        || mForceShutdown) {
      Log.d(TAG, "OnUnbind condition satisfied.");
      shutdown();
    } else {
      mScheduledExecutor.execute(new Runnable() {
        public void run() {
          flushAllPartFiles();
          saveAllResumeData(false, false);
        }
      });
    }

    // Returning true asks the system to call onRebind rather than onBind when a client binds
    // again.
    return true;
  }

  /**
   * Saves the resume data whenever the system tells us that we need to release
   * some memory.
   */
  @Override
  public void onLowMemory() {
    // Queued behind pending tasks, so the flush and the urgent resume-data save run in order with
    // other work rather than concurrently.
    Log.d(TAG, "lowMemory called");
    mScheduledExecutor.execute(new Runnable() {
      public void run() {
        // hope that this executes before the process drops
        flushAllPartFiles();
        saveAllResumeData(false, true);
      }
    });
    super.onLowMemory();
  }
  
  @Override
  public void onDestroy() {
    // Set before anything else so feed and download callbacks arriving during teardown return
    // early and shutdown() stops re-entering.
    mIsShutdown = true;
    Log.d(TAG, "onDestroy() called");
    
    // Runs on the executor so that it happens in order with the tasks which
    // are already queued.
    mScheduledExecutor.execute(new Runnable() {
      public void run() {
        // Clearing the sets and counters and turning keep-running off makes the updateNotification
        // call below find nothing visible and remove the foreground notification; its own
        // shutdown() call is skipped because mIsShutdown is already true.
        mSeedingTorrents.clear();
        mDownloadingTorrents.clear();
        mMovingTorrentsCount = 0;
        mRemovingTorrentsCount = 0;
        mKeepRunning = false;
        
        // Saving current stats to shared preferences
        SessionStatus currentStatus = getSessionStatusNative();
        // The all-time totals are updated by this session's delta. Example: stored 1000,
        // remembered 0 and native this-session 300 gives 1000 − 0 + 300 = 1300, and 300 is
        // remembered. If a later instance sees 500, it stores 1300 − 300 + 500 = 1500 and counts
        // each byte once.
        if (currentStatus != null) {
          SharedPreferences stats = getSharedPreferences(
              SESSION_STATS_PREFS_FILE_NAME, MODE_PRIVATE);
          long downloadedPayloadAllTime = stats.getLong(
              SESSION_STATS_DOWNLOADED_ALL_TIME, 0);
          long uploadedPayloadAllTime = stats.getLong(
              SESSION_STATS_UPLOADED_ALL_TIME, 0);
          SharedPreferences.Editor editor = stats.edit();
          editor.putLong(SESSION_STATS_DOWNLOADED_ALL_TIME,
              downloadedPayloadAllTime
                  - mDownloadedPayloadThisSessionBeforeClosing
                  + currentStatus.getDownloadedPayloadThisSession());
          editor.putLong(SESSION_STATS_UPLOADED_ALL_TIME,
              uploadedPayloadAllTime
                  - mUploadedPayloadThisSessionBeforeClosing
                  + currentStatus.getUploadedPayloadThisSession());
          editor.apply();
          // Remembered in static fields so a later instance in the same process subtracts what was
          // already added; destroy(true) resets them to 0.
          mDownloadedPayloadThisSessionBeforeClosing =
              currentStatus.getDownloadedPayloadThisSession();
          mUploadedPayloadThisSessionBeforeClosing =
              currentStatus.getUploadedPayloadThisSession();
        }
        
        updateNotification();
        mMediaScannerConnection.disconnect();
        // Closed on the executor so that tasks queued before onDestroy that use the database still
        // run first.
        dataSource.close();
   
        // The filter thread is aborted and joined so that native filtering is not still running
        // when the native session is destroyed.
        if (mFilterThread != null && mFilterThread.isAlive()) {
          abortIPFiltering();
          try {
            mFilterThread.join();
            mFilterThread = null;
          } catch (InterruptedException e) {}
        }
        
        if(mDownloadManager != null) {
          // Pending feed torrent downloads are cancelled.
          mDownloadManager.cancelAllDownloads();
          mDownloadManager = null;
        }
        
        if(mDirObserver != null) {
          mDirObserver.stopWatching();
          mDirObserver = null;
        }
        
        // The shutting-down bit stays in the static mask; a later instance started with
        // EXTRA_START_ALL_TORRENTS clears it before resuming.
        pauseSession(SHUTTING_DOWN_REASON);
        stopAllServices();

        // Flush all the part files before closing
        flushAllPartFiles();

        // Saving the resume data.
        saveAllResumeData(true, mForceShutdown);
        
        // Each receiver is registered only if the loader got far enough, for example not when
        // storage was unavailable or the port setting failed, so IllegalArgumentException for a
        // missing registration is ignored.
        try {
          unregisterReceiver(networkStateChangedReceiver);
        } catch(IllegalArgumentException iae) {}
        try {
          unregisterReceiver(pauseAllReceiver);
        } catch(IllegalArgumentException iae) {}
        try {
          unregisterReceiver(batteryStateChangedReceiver);
        } catch(IllegalArgumentException iae) {}

        // Both locks are released here so none is held after the service ends; updateNotification
        // may have already released them.
        if (mWifiLock.isHeld()) {
          mWifiLock.release();
        }
        if (mWakeLock != null && mWakeLock.isHeld()) {
          mWakeLock.release();
        }

        // With a forced shutdown, destroy also resets the static pause mask, load flag and
        // remembered counters.
        destroy(mForceShutdown);
      }
    });
    
    // Waiting for the above long running task to finish; a pending feed clean, days away,
    // would otherwise keep the executor (and this wait) running.
    if (mFeedCleanSchedule != null) {
      // Cancelled with false so a clean already running is not interrupted.
      mFeedCleanSchedule.cancel(false);
    }
    // Lets the queued teardown finish while refusing new tasks; by the executor's default policy,
    // periodic tasks such as the alert and notification loops do not run again after shutdown.
    mScheduledExecutor.shutdown();
    try {
      // Waits at most five seconds; if the teardown takes longer, onDestroy continues and the task
      // keeps running on the executor thread.
      mScheduledExecutor.awaitTermination(5, TimeUnit.SECONDS);
    } catch (InterruptedException ie) {
      Log.e(TAG, "Interrupted while shutting down in onDestroy");
    }
    
    // Later callbacks that check for a null or shut-down executor stop scheduling work.
    mScheduledExecutor = null;

    Log.d(TAG, "Done");
    super.onDestroy();
  }

  /**
   * Pauses the session when only Wi-Fi is allowed and the active network is
   * not Wi-Fi, and resumes a session paused for lack of Wi-Fi when the network
   * allows it again.
   */
  private BroadcastReceiver networkStateChangedReceiver = new BroadcastReceiver() {
    // Re-evaluates only the Wi-Fi bit on each connectivity change and resumes the session only
    // when no other reason remains.
    @Override
    public void onReceive(Context context, Intent intent) {
      // The action is null-checked so that intents without an action are ignored.
      String action = intent.getAction();
      if (action != null
          && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        // We just analyze with each receive the state of network connection.
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
            false)) {
            // With no network at all there is no mobile connection for the Wi-Fi-only rule to
            // guard against, so only its bit is dropped; other bits still keep the session paused.
            mPausedSessionReason &= ~WIFI_REASON;
            if (mPausedSessionReason == 0 && isSessionPaused()) { 
              startApplicableServices();
              resumeSession();
            }
            Log.d(TAG, "All networks disconnected. Resuming session");
        } else {
          // A null or disconnected active network is treated like no connectivity.
          NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
          if (ni == null || !ni.isConnected()) {
            mPausedSessionReason &= ~WIFI_REASON;
            if (mPausedSessionReason == 0 && isSessionPaused()) {
              startApplicableServices();
              resumeSession();
            }
          } else if (ni.getType() != ConnectivityManager.TYPE_WIFI) {
            // On a non-Wi-Fi network the bit is set even when already paused for another reason,
            // so clearing that other reason later does not resume on mobile data.
            if (mWifiOnly) {
              Log.d(TAG, "Wifionly is checked but connection is not wifi."
                  + " Pausing session");
              mPausedSessionReason |= WIFI_REASON;
              if (!isSessionPaused()) {
                pauseSession(WIFI_REASON);
                stopAllServices();
              }
              showSessionPauseReasonIfApplicable();
            } else {
              // Mobile data is allowed, so the Wi-Fi bit is dropped; after a resume the active
              // torrents are reannounced on the new network.
              mPausedSessionReason &= ~WIFI_REASON;
              if (mPausedSessionReason == 0 && isSessionPaused()) {
                startApplicableServices();
                resumeSession();
                // Force a reannounce for the active torrents on the new network
                forceReannounceActiveTorrents();
              }
            }
          } else {
            // On Wi-Fi the bit is always cleared; the session resumes only if no other bit
            // remains.
            Log.d(TAG, "Wifi connected. Resuming session");
            mPausedSessionReason &= ~WIFI_REASON;
            if (mPausedSessionReason == 0 && isSessionPaused()) {
              startApplicableServices();
              resumeSession();
              // Force a reannounce for the active torrents on the new network
              forceReannounceActiveTorrents();
            }
          }
        }
      }
    }
  };
  
  /**
   * Handles the notification's pause, resume and shutdown actions and the screen on/off
   * broadcasts. The loader registers it with a permission, so only senders holding that permission
   * can deliver the custom actions.
   */
  private BroadcastReceiver pauseAllReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action != null) {
        switch (action) {
          case "com.welvano.flud.PAUSE_ALL_TORRENTS":
            // Ignored until the first load has finished, so pausing never races the loader adding
            // torrents.
            if(mInitialLoadFinished) { // Only if load is finished
              pauseAllTorrents();
            }
            break;
          case "com.welvano.flud.SHUTDOWN": {
            Log.d(TAG, "mShutdownAction broadcast received");
            // The notice and the optional Wi-Fi switch-off happen only for the scheduled shutdown;
            // the notification's shutdown button reaches forceShutdown directly.
            if (intent.getBooleanExtra(EXTRA_IS_SCHEDULED_SHUTDOWN, false)) {
              if (PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("turn_on_off_wifi", false)) {
                WifiManager wifi = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
                if (wifi != null) {
                  // Wi-Fi is turned off only when the "turn_on_off_wifi" preference is set and the
                  // Wi-Fi service is available.
                  wifi.setWifiEnabled(false);
                }
              }

              Intent startActivityIntent = new Intent(context,
                  MainActivity.class);
              startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                  | Intent.FLAG_ACTIVITY_CLEAR_TOP);
              PendingIntent pendingIntent = PendingIntent.getActivity(context,
                  0, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

              NotificationCompat.Builder builder = new NotificationCompat.Builder(
                  context).setContentTitle(context.getResources().getString(
                      R.string.flud_was_shutdown))
                  .setContentText(
                      context.getResources().getString(
                          R.string.according_to_scheduler))
                  .setSmallIcon(R.drawable.ic_notification_finish)
                  .setContentIntent(pendingIntent)
                  .setColor(Color.GRAY)
                  .setAutoCancel(true);

              NotificationManager manager = (NotificationManager) context.getSystemService(
                  Context.NOTIFICATION_SERVICE);
              assert manager != null;
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannelUtils.createFludWasShutdownNotifChannelIfNeeded(context);
                builder.setChannelId(Constants.NOTIFICATION_CHANNEL_SCHEDULED_SHUTDOWN);
              }
              // Posted under its own id so it stays visible after the foreground notification is
              // removed.
              manager.notify(FLUD_WAS_SHUTDOWN_NOTIFICATION_ID, builder.build());
            }

            // Runs for both scheduled and manual shutdowns.
            forceShutdown();

            break;
          }
          case "com.welvano.flud.RESUME_ALL_TORRENTS":
            Log.d(TAG, "resumeAllTorrents broadcast received");
            resumeAllTorrents();
            break;
          case Intent.ACTION_SCREEN_OFF:
            // Read by updateNotification, which skips refreshing the visible notification while
            // the screen is off.
            mIsScreenOn = false;
            Log.d(TAG, "Screen turned off");
            break;
          case Intent.ACTION_SCREEN_ON:
            mIsScreenOn = true;
            Log.d(TAG, "Screen turned on");
            break;
        }
      }
    }
  };
  
  /**
   * Re-evaluates the battery limitation settings when the charger is
   * connected or disconnected.
   */
  private BroadcastReceiver batteryStateChangedReceiver = new BroadcastReceiver() {
    // Passing null makes setBatteryLimitationSetting re-read the default preferences, so both the
    // charging rule and the level limit are re-applied on each plug or unplug.
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d(TAG, "Received BatteryStateChanged.");
      setBatteryLimitationSetting(null);
    }
  };
  
  /**
   * Cleans every feed, records the time in "last_feed_cleaned" and schedules itself again after
   * "feed_clean_interval" days (default 30). The loader uses that recorded time to compute the
   * first delay after a restart. Nothing is rescheduled once the executor is shut down.
   */
  private Runnable mFeedCleanRunnable = new Runnable() {
    public void run() {
      cleanAllFeeds();
      SharedPreferences preferences = PreferenceManager
          .getDefaultSharedPreferences(TorrentDownloaderService.this);
      int cleanInterval = preferences.getInt("feed_clean_interval", 30);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putLong("last_feed_cleaned", System.currentTimeMillis());
      editor.apply();
      if (mScheduledExecutor != null && !mScheduledExecutor.isShutdown()) {
        mFeedCleanSchedule = mScheduledExecutor.schedule(this, cleanInterval, TimeUnit.DAYS);
      }
    }
  };
  
  /**
   * Show a toast letting user know reason for session pause if there are
   * currently any torrents.
   */
  void showSessionPauseReasonIfApplicable() {
    // At most one toast per call, chosen in the order Wi-Fi, then not charging, then low battery.
    if (getTorrentCount() != 0) { // No point alerting if there are no torrents.
      if ((mPausedSessionReason & WIFI_REASON) != 0) {
        runOnMainThread(new Runnable() {
          public void run() {
            Toast.makeText(
                TorrentDownloaderService.this,
                getString(R.string.app_name)
                    + ": "
                    + getString(R.string.wifi_unavailable),
                Toast.LENGTH_LONG).show();
          }
        });
      } else if ((mPausedSessionReason & NOT_CHARGING_REASON) != 0) {
        runOnMainThread(new Runnable() {
          public void run() {
            Toast.makeText(
                TorrentDownloaderService.this,
                getString(R.string.app_name)
                    + ": "
                    + getString(R.string.not_charging),
                Toast.LENGTH_LONG).show();
          }
        });
      } else if((mPausedSessionReason & BATTERY_REASON) != 0) {
        // Registering a null receiver returns the current sticky battery intent without
        // registering anything.
        Intent batteryStatus = registerReceiver(
            null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (batteryStatus != null) {
          // Example: level 20 on scale 100 gives 20 / 100 × 100 = 20.0, which is below the default
          // limit of 25, so the low-battery toast shows if the session is paused.
          float batteryPct = batteryStatus.getIntExtra(
              BatteryManager.EXTRA_LEVEL, -1)
              / (float) batteryStatus.getIntExtra(BatteryManager
              .EXTRA_SCALE, -1) * 100;
          if (batteryPct < mBatteryLevelLimit && isSessionPaused()) {
            runOnMainThread(new Runnable() {
              public void run() {
                Toast.makeText(
                    TorrentDownloaderService.this,
                    getString(R.string.app_name)
                        + ": "
                        + getString(R.string.battery_low_paused),
                    Toast.LENGTH_LONG).show();
              }
            });
          }
        }
      }
    }
  }
  
  /**
   * Submits the task to update the notification on the executor thread so that
   * it will wait until all the torrent processing is finished and avoids
   * concurrency issues.
   */
  public void updateNotificationOnExecutorThread() {
    // A zero delay on the single executor places the refresh after any torrent work already
    // queued.
    mScheduledExecutor.schedule(new Runnable() {
      @Override
      public void run() {
        updateNotification();
      }
    }, 0, TimeUnit.MILLISECONDS);
  }
  
  /**
   * Sets the flag at once, because onUnbind reads it, and queues the clearing of all tracking. If
   * the notification was shown, the queued updateNotification finds nothing visible and calls
   * shutdown itself. The explicit shutdown call covers the case where no notification was shown.
   */
  public void forceShutdown() {
    mForceShutdown = true;

    mScheduledExecutor.schedule(new Runnable() {
      @Override
      public void run() {
        mDownloadingTorrents.clear();
        mSeedingTorrents.clear();
        mMovingTorrentsCount = 0;
        mRemovingTorrentsCount = 0;
        mKeepRunning = false;
        updateNotification();
        if (!mIsBound) { // shutdown if no one's listening
          shutdown();
        }
      }
    }, 0, TimeUnit.MILLISECONDS);
  }
  
  // This is where we decide what is shown and how.
  public void updateNotification() {

    // Only downloading plus seeding counts as active; moving and removing counts are added below
    // to decide the wake lock and whether a notification is needed at all.
    int activeTorrentCount = mDownloadingTorrents.size()
        + mSeedingTorrents.size();

    // The part which keeps the wifiLock.
    if (activeTorrentCount == 0) {
      // stopAllServices and startApplicableServices only act on a change of mAreServicesStopped,
      // so calling them on every refresh is cheap.
      stopAllServices();
      if (mWifiLock.isHeld()) {
        mWifiLock.release();
      }
    } else {
      startApplicableServices();
      if (!mWifiLock.isHeld()) {
        mWifiLock.acquire();
      }
    }

    // A local copy keeps the count the same for the visibility check and the summary text.
    int movingTorrentsCount = mMovingTorrentsCount;
    int totalVisibleTorrents = activeTorrentCount + movingTorrentsCount
         + mRemovingTorrentsCount;

    // We acquire the wake lock when we find any torrent to be
    // in a potentially processing state.
    if (totalVisibleTorrents > 0) {
      // We ensure that we need the lock only when the user asked for
      // acquiring the wakelock and we do not hold it yet.
      if (mWakeLock != null && !mWakeLock.isHeld()) {
        // Acquired only if a wake lock was created; it is released when the notification is
        // removed or keep-awake is turned off.
        mWakeLock.acquire();
      }
    }

    if (totalVisibleTorrents > 0 || mKeepRunning) {
      // While the screen is off and a notification is already shown, the whole refresh is skipped;
      // the first notification is still shown even with the screen off.
      if (mIsScreenOn || !mIsNotificationShown) {
        String notificationTitleString = null;
        // The title shows one pause reason in the order Wi-Fi, low battery, not charging; rates
        // are used only when no reason applies.
        if (mPausedSessionReason != 0) {
          if ((mPausedSessionReason & WIFI_REASON) != 0) {
            notificationTitleString = getString(R.string.wifi_unavailable);
          } else if ((mPausedSessionReason & BATTERY_REASON) != 0) {
            notificationTitleString =
                getString(R.string.battery_low_paused);
          } else if ((mPausedSessionReason & NOT_CHARGING_REASON)
              != 0) {
            notificationTitleString = getString(R.string.not_charging);
          }
        }
        if (notificationTitleString == null) {
          // transfer rates are only shown if we did not pause for other reasons
          notificationTitleString = TorrentInfo.getTransferRateString(
              getApplicationContext(), getSessionDownloadRate(), TorrentInfo.DOWNLOAD)
              + " "
              + TorrentInfo.getTransferRateString(
              getApplicationContext(), getSessionUploadRate(), TorrentInfo.UPLOAD);
        }

        Resources resources = getResources();

        // The builder is rebuilt when a resume-style notification now has active torrents, when a
        // pause-style one has none with keep-running on, when nothing was shown, or on first use.
        // Example: keep-running on and the last torrent pauses, so the builder is rebuilt with
        // Resume all.
        if (mNotificationState == NO_ACTIVE_TORRENTS_STATE && activeTorrentCount > 0
            || (mNotificationState == ACTIVE_TORRENTS_STATE
            && mKeepRunning && activeTorrentCount == 0)
            || mNotificationState == NOT_SHOWING_STATE || mNotificationBuilder == null) {
          Intent resultIntent = new Intent(this, MainActivity.class);
          resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
              | Intent.FLAG_ACTIVITY_CLEAR_TOP);

          PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
              resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

          PendingIntent pendingIntent;
          int pendingIntentStringId;
          int pendingIntentDrawableId;
          // Keep-running with nothing active is the only case that offers Resume all; every other
          // rebuild offers Pause all.
          if (mKeepRunning && activeTorrentCount == 0) {
            pendingIntent = PendingIntent.getBroadcast(this, 55555,
                new Intent("com.welvano.flud.RESUME_ALL_TORRENTS"),
                PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntentStringId = R.string.resume_all;
            pendingIntentDrawableId = R.drawable.ic_resume_notification;
            mNotificationState = NO_ACTIVE_TORRENTS_STATE;
          } else {
            pendingIntent = PendingIntent.getBroadcast(this, 55555,
                new Intent("com.welvano.flud.PAUSE_ALL_TORRENTS"),
                PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntentStringId = R.string.pause_all;
            pendingIntentDrawableId = R.drawable.ic_pause_notification;
            mNotificationState = ACTIVE_TORRENTS_STATE;
          }

          // The three broadcast PendingIntents share one request code but carry different actions,
          // so the system keeps them as separate intents.
          PendingIntent shutdownPendingIntent = PendingIntent.getBroadcast(this,
              55555, new Intent("com.welvano.flud.SHUTDOWN"),
              PendingIntent.FLAG_UPDATE_CURRENT);

          mNotificationBuilder = new NotificationCompat.Builder(this)
              .setSmallIcon(R.drawable.ic_notification)
              .addAction(pendingIntentDrawableId,
                  resources.getString(pendingIntentStringId), pendingIntent)

              .addAction(R.drawable.ic_shutdown_notification,
                  resources.getString(R.string.shutdown),
                  shutdownPendingIntent)

              .setContentIntent(resultPendingIntent);
        }

        // Only non-zero counts appear. Example: 2 downloading and 1 seeding gives "Downloading : 2
        // Seeding : 1 " with localized labels.
        String summary = "";
        if (mDownloadingTorrents.size() > 0) {
          summary += resources.getString(R.string.downloading)
              + " : " + mDownloadingTorrents.size() + " ";
        }
        if (mSeedingTorrents.size() > 0) {
          summary += resources.getString(R.string.seeding)
              + " : " + mSeedingTorrents.size() + " ";
        }

        if (movingTorrentsCount > 0) {
          summary += resources.getString(R.string.moving_storage)
              + " : " + movingTorrentsCount + " ";
        }

        if (mRemovingTorrentsCount > 0) {
          summary += resources.getString(R.string.removing_torrent)
              + " : " + mRemovingTorrentsCount + " ";
        }

        mNotificationBuilder.setContentTitle(notificationTitleString);
        mNotificationBuilder.setContentText(summary);

        // Counts the lines added below; when it stays 0, the plain-text branch further down
        // replaces the inbox style.
        int torrentCount = 0;
        if (activeTorrentCount > 0) {
          NumberFormat percentFormat = NumberFormat.getPercentInstance();
          percentFormat.setMaximumFractionDigits(1);
          NotificationCompat.InboxStyle inboxStyle
              = new NotificationCompat.InboxStyle();
          SmallTorrentStatus stat;
          // The break happens once torrentCount exceeds 5, so at most 6 lines are added across
          // both loops; hashes whose native status is null are skipped without counting.
          for (String sha1 : mDownloadingTorrents) {
            // No point showing more than a few torrents in the notification
            if (torrentCount > 5)
              break;
            // Looked up by hash because the sets store hashes, not list positions.
            stat = getSmallTorrentStatusSha1(sha1);
            if (stat != null) {
              inboxStyle.addLine(percentFormat.format(stat.progress)
                  + " - " + TorrentInfo.getTimeString(this, stat.eta)
                  + " - " + stat.name);
              torrentCount++;
            }
          }

          // Seeding lines show only the name, since progress and ETA add nothing once a torrent is
          // complete.
          String seedingString = getString(R.string.seeding);
          for (String sha1 : mSeedingTorrents) {
            // No point showing more than a few torrents in the notification
            if (torrentCount > 5)
              break;
            stat = getSmallTorrentStatusSha1(sha1);
            if (stat != null) {
              inboxStyle.addLine(seedingString + " - " + stat.name);
              torrentCount++;
            }
          }

          // Example: 8 active torrents give 6 lines and then an ellipsis; exactly 6 active
          // torrents all found give 6 lines and no ellipsis because the counts match.
          if (activeTorrentCount != torrentCount && torrentCount > 5) {
            final String ellipsis = "\u2026";
            inboxStyle.addLine(ellipsis);
          }

          inboxStyle.setSummaryText(summary);

          mNotificationBuilder.setStyle(inboxStyle);
        }

        // Reached when only moves or removals are running, or with keep-running and nothing at
        // all; the "no torrents running" text is used only in the second case.
        if (torrentCount == 0) {
          if (totalVisibleTorrents == 0) {
            summary = resources.getString(R.string.no_torrents_running);
          }

          mNotificationBuilder.setContentText(summary);
          mNotificationBuilder.setStyle(null);
        }

        // The app colour is used only while torrents are active and no pause reason is set; any
        // other case is grey.
        if (mNotificationState == ACTIVE_TORRENTS_STATE &&
            mPausedSessionReason == 0) {
          mNotificationBuilder.setColor(ContextCompat.getColor(
                  this, R.color.flud_icon_color));
        } else {
          mNotificationBuilder.setColor(Color.GRAY);
        }

        // On Android O and later a notification needs a channel, so a low-importance channel is
        // created the first time and reused afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

          NotificationChannel serviceNotifChannel = manager.getNotificationChannel(
              Constants.NOTIFICATION_CHANNEL_TORRENT_DOWNLOADER_SERVICE);
          // Create the notification channel if it does not exist yet
          if(serviceNotifChannel == null) {
            String channelName = getString(R.string.notif_channel_download_service_name);
            serviceNotifChannel = new NotificationChannel(
                Constants.NOTIFICATION_CHANNEL_TORRENT_DOWNLOADER_SERVICE,
                channelName, NotificationManager.IMPORTANCE_LOW);
            serviceNotifChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(serviceNotifChannel);
          }
          mNotificationBuilder.setChannelId(
              Constants.NOTIFICATION_CHANNEL_TORRENT_DOWNLOADER_SERVICE);
        }

        Notification notification = mNotificationBuilder.build();
        // Assigning rather than OR-ing leaves FLAG_ONGOING_EVENT as the only flag set on the built
        // notification.
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        // Calling startForeground with the same id on every refresh updates the existing
        // foreground notification in place.
        startForeground(NOTIF_RUNNING_TORRENTS, notification);
        if (!mIsNotificationShown) {
          Log.d(TAG, "Foreground set");
        }
        mIsNotificationShown = true;
      }
    } else {
      // We remove the notification and shut down if nothing is happening and
      // the user did not ask to keep running.
      if (mIsNotificationShown) {
        // Removing the notification also releases the wake lock and requests a stop; if no
        // notification was ever shown, this branch does nothing and the service keeps running.
        stopForeground(true);
        Log.d(TAG, "Foreground removed");
        mIsNotificationShown = false;
        mNotificationState = NOT_SHOWING_STATE;

        if (mWakeLock != null && mWakeLock.isHeld()) {
          mWakeLock.release();
        }
        shutdown(); // since there are no torrents either
      }
    }
  }
  
  @MainThread
  public void unsetOnTorrentListChangedListener(OnTorrentListChangedListener listener) {
    // Cleared only when the caller passes the listener that is currently set, so an older client
    // cannot remove a newer client's listener.
    if(listener == mOnTorrentListChangedListener) mOnTorrentListChangedListener = null;
  }

  /**
   * Sets the listener which is told when the list of torrents changes.
   */
  public void setOnTorrentListChangedListener(
      OnTorrentListChangedListener listener) {
    // If loading already finished, the new listener is told at once on the main thread, and the
    // caller waits for that call to return.
    mOnTorrentListChangedListener = listener;

    // Inform the listener about initial load finished if it already did
    runOnMainThreadAndWait(new Runnable() {
      public void run() {
        if (mInitialLoadFinished) {
          mOnTorrentListChangedListener.onInitialLoadFinished();
        }
      }
    });
  }

  /**
   * Clears the torrent added listener if it is the one currently set.
   */
  @MainThread
  public void unsetOnTorrentAddedListener(OnTorrentAddedListener listener) {
    if(listener == mOnTorrentAddedListener) mOnTorrentAddedListener = null;
  }

  /**
   * Sets the listener which is told when a torrent gets added.
   */
  @WorkerThread
  public void setOnTorrentAddedListener(OnTorrentAddedListener listener) {
    mOnTorrentAddedListener = listener;
  }

  public void setOnStorageMovedListener(OnStorageMovedListener listener) {
    mOnStorageMovedListener = listener;
  }

  public void setOnBigTorrentPieceCompletedListener(OnBigTorrentPieceCompletedListener listener) {
    mOnBigTorrentPieceCompletedListener = listener;
  }
  
  /**
   * The flag is set before posting, so a listener set afterwards through
   * setOnTorrentListChangedListener also learns of it; the currently set listener is called
   * asynchronously on the main thread.
   */
  void notifyInitialLoadFinished() {
    Log.d(TAG, "notifyInitialLoadFinished called");
    mInitialLoadFinished = true;
    runOnMainThread(new Runnable() {
      @Override
      public void run() {
        if (mOnTorrentListChangedListener != null) {
          mOnTorrentListChangedListener.onInitialLoadFinished();
        }
      }
    });
  }

  /**
   * This method should be called to add a feed to the list. If it already
   * exists, its fields will get updated.
   * 
   * @return true if the feed was successfully added or updated.
   */
  public boolean addUpdateFeed(@NonNull String name, @NonNull String link,
      boolean autoDownload, @Nullable String feedDirectory, @Nullable String regex) {
    // Returns false for an empty link without touching the database.
    boolean result;
    if (link.equals("")) {
      Log.e(TAG, "Empty link passed to addUpdateFeed");
      result = false;
    } else {
      // Add to database
      try {
        // Insert is tried first; on SQLException the row is taken as existing and updated instead.
        // Only a new insert registers the feed with native code, so an update changes the stored
        // settings alone.
        dataSource.insertFeed(name, link, autoDownload, feedDirectory, regex);
        addFeed(link, PreferenceManager.getDefaultSharedPreferences(this)
            .getInt("feed_refresh_interval", 60));
        result = true;
      } catch (SQLException e) {
        Log.d(TAG, "The feed feed probably already exists, trying to update...");

        // try to update
        try {
          dataSource.updateFeed(name, link, autoDownload, feedDirectory, regex);
          result = true;
        } catch (SQLException ex) {
          Log.e(TAG, e.getMessage());
          result = false;
        }
      }
    }
    return result;
  }

  /**
   * Returns false when no feed or URL exists at that position. The URL is read before the native
   * removal and then used as the key for deleting the database row; a database failure is ignored
   * and still returns true.
   */
  public boolean removeFeed(int feedPosition) {
    boolean result;
    SmallFeedStatus feedStatus = getSmallFeedStatus(feedPosition);
    if (feedStatus == null || feedStatus.getUrl() == null) {
      result = false;
    } else {
      removeFeedNative(feedPosition);

      try {
        dataSource.removeFeed(feedStatus.getUrl());
      } catch (SQLException e) {
        // ignore
      }

      result = true;
    }
    return result;
  }

  /**
   * This method should be called to add a torrent when the details have been
   * populated into an instance of object of TorrentInfo.
   * 
   * @param torrentInfo the details of the torrent and what and where and if needed
   *        with whom to download it.
   * @param selectedFiles the details of the files inside the torrent which should be
   *        downloaded.
   * @param sequentialDownload true if the torrent should be downloaded sequentially.
   * @return 0 if the torrent was added successfully; 1 if it already exists; 2
   *         if the torrent could not be added due to a pipeline failure
   *         somewhere
   */
  public int addTorrent(TorrentInfo torrentInfo,
      @Nullable BitSet selectedFiles, boolean sequentialDownload) {
    // Returns 0 when added, 1 when the hash is already stored or the database query fails, and 2
    // when there is no external files directory, the native add fails, or the row cannot be
    // inserted.
    int result;
    try {
      if (dataSource.queryIsAlreadyPresent(torrentInfo.sha1)) {
        // if torrent has already been added, try to merge it in the
        // session in case trackers have been modified since the torrent
        // was originally added
        mergeTorrent(torrentInfo.torrentFilePath);
        result = 1;
      } else {
        // The copied .torrent file needs this directory, so without it nothing is added.
        File torrentFilesDirectory = getExternalFilesDir(null);
        if (torrentFilesDirectory == null) {
          result = 2;
        } else {
          String[] trackerUrls
              = MainPreferenceActivity.getDefaultTrackerPreference(this);
          Log.d(TAG, "Save path = " + torrentInfo.savePath);
          // Both list-change calls block this thread until the listener has run on the main
          // thread, so the listener's before-change call returns before the native add begins.
          beforeTorrentListChanged();
          // Arguments false and false are compact and skipChecking, so a new torrent's existing
          // data is checked.
          boolean added = addTorrent(
              torrentInfo.torrentFilePath, torrentInfo.name,
              torrentInfo.savePath, false, false,
              selectedFiles, sequentialDownload, trackerUrls);
          onTorrentListChanged();

          if (added) {
            TorrentJustEnoughInfo torrentJustEnoughInfo
                = new TorrentJustEnoughInfo();
            File torrentFile = new File(torrentInfo.torrentFilePath);
            // The torrent file is copied to <sha1>.torrent in the app directory so the stored path
            // no longer depends on the original file; if copying fails, the original path is
            // stored instead.
            File newTorrentFile = new File(torrentFilesDirectory,
                torrentInfo.sha1 + ".torrent");
            try {
              torrentJustEnoughInfo.name = torrentInfo.name;
              torrentJustEnoughInfo.filePath = newTorrentFile
                  .getAbsolutePath();
              torrentJustEnoughInfo.savePath = torrentInfo.savePath;
              // State 1 marks an incomplete torrent in the database; updateDatabaseEntry and the
              // loader treat 2 as finished.
              torrentJustEnoughInfo.state = 1;
              torrentJustEnoughInfo.sha1 = torrentInfo.sha1;

              FileUtils.copyFile(torrentFile, newTorrentFile);
            } catch (IOException ioe) {
              // do nothing and simply use original torrent
              torrentJustEnoughInfo.filePath = torrentInfo.torrentFilePath;
            }

            SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
            // Extra copy made only when "copy_torrent_files" is set; failures only show a toast
            // and do not change the result.
            if (preferences.getBoolean("copy_torrent_files", false)) {
              // Copy the torrent file to the chosen location.
              try {
                // Example: name "My Show S01" with a hash beginning "abcdef0123" gives
                // "My_Show_S01_abcdef0123.torrent"; any character other than letters, digits, dot
                // and hyphen becomes an underscore.
                String copiedFileName = torrentJustEnoughInfo.name.trim()
                    .replaceAll("[^a-zA-Z0-9.-]", "_") + "_"
                    + torrentJustEnoughInfo.sha1.substring(0, 10) + ".torrent";
                if (copiedFileName.isEmpty()) {
                  copiedFileName = torrentJustEnoughInfo.sha1 + ".torrent";
                }
                DocumentFile originalFile = DocumentFile.fromFile(torrentFile);

                FludApplication application = (FludApplication) getApplication();
                final String destinationString = new File(preferences
                    .getString("copy_torrent_location", TorrentDownloaderService
                    .SD_CARD_ROOT), copiedFileName).getAbsolutePath();
                application.createFile(destinationString);
                DocumentFile destinationFile
                    = application.getDocumentFile(destinationString);
                int copyResult = application.recursiveCopy(getContentResolver(),
                    originalFile, destinationFile, false);
                // A non-zero result from recursiveCopy is treated as a failed copy.
                if(copyResult != 0) {
                  runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                      Toast.makeText(TorrentDownloaderService.this,
                          R.string.torrent_file_save_error, Toast.LENGTH_SHORT).show();
                    }
                  });
                }
              } catch (RuntimeException fnfe) {
                runOnMainThread(new Runnable() {
                  @Override
                  public void run() {
                    Toast.makeText(TorrentDownloaderService.this,
                        R.string.torrent_file_save_error, Toast.LENGTH_SHORT).show();
                  }
                });
              }
            }

            // insertTorrent returning false yields 2 even though the torrent is already in the
            // native session.
            if (!dataSource.insertTorrent(torrentJustEnoughInfo)) {
              result = 2;
            } else {
              // Queued with zero delay so the check runs on the executor after the native add.
              mScheduledExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                  // Runs on the thread that calls onTorrentFinished. A torrent whose data was
                  // already complete can finish before its row is inserted, and then its row is
                  // marked finished here; a later onTorrentFinished finds the row itself.
                  SmallTorrentStatus status = getSmallTorrentStatusSha1(torrentInfo.sha1);
                  if (status != null && status.isFinished()) {
                    try {
                      dataSource.updateTorrentFinished(torrentInfo.sha1);
                    } catch (SQLException e) {
                      Log.e(TAG, e.getMessage());
                    }
                  } else {
                    // Only an unfinished torrent goes into the downloading set; a finished one
                    // only has its database row marked.
                    mDownloadingTorrents.add(torrentInfo.sha1);
                  }
                  updateNotification();
                }
              }, 0, TimeUnit.MILLISECONDS);
              // Told asynchronously on the main thread, and only after the initial load has
              // finished.
              onTorrentAdded(torrentJustEnoughInfo.sha1);
              result = 0;
            }
          } else {
            result = 2;
          }
        }
      }
    } catch (SQLException sql) {
      Log.d(TAG, sql.getMessage());
      // A database error on the presence query is reported as "already exists".
      result = 1;
    }
    return result;
  }

  /**
   * This method should be called to add a torrent when the details have not yet
   * been fetched into the format which expects file paths.
   * 
   * @param file the torrent file which should be added to the session.
   * @param saveDirectory the directory to save into, or null for the default.
   * @return 0 if the torrent was added successfully; 1 if it already exists; 2
   *         if the torrent could not be added due to a pipeline failure
   *         somewhere; -1 if the torrent could not be added due to failure in
   *         generating its TorrentInfo.
   */
  public int addTorrentByFile(File file, @Nullable String saveDirectory) {
    // Returns −1 when the path is not a regular file or native parsing yields no TorrentInfo;
    // other results come from addTorrent.
    int result;
    if (file != null && file.isFile()) {
      TorrentInfo torrentInfo
          = getTorrentInfo(file.getAbsolutePath(), true);
      if (torrentInfo == null)
        result = -1;
      else {
        Log.d(TAG, "addTorrentByFile called for file = " + file.getAbsolutePath()
                + " , hash = " + torrentInfo.sha1);
        // A null directory falls back to the "save_path" preference, then to SD_CARD_ROOT.
        if(saveDirectory == null) {
          torrentInfo.savePath = PreferenceManager
                .getDefaultSharedPreferences(TorrentDownloaderService.this)
                .getString("save_path", TorrentDownloaderService.SD_CARD_ROOT);
        } else {
          torrentInfo.savePath = saveDirectory;
        }
        // The file itself becomes the source that addTorrent copies into the app directory.
        torrentInfo.torrentFilePath = file.getAbsolutePath();
        // No file selection and no sequential download for files added this way.
        result = addTorrent(torrentInfo, null,false);
      }
    } else {
      result = -1;
    }
    return result;
  }

  public int addMagnetUri(@NonNull String magnetUri, @Nullable String torrentDirectory,
      @NonNull String hash, @NonNull String saveDirectory, boolean sequentialDownload) {
    int result;
    try {
      // Same result codes as addTorrent: 1 for an existing hash or a query error, 2 for a failed
      // native add or insert, 0 on success.
      if(dataSource.queryIsAlreadyPresent(hash)) {
        // if magnet uri has already been added, try to merge it in the session
        // in case trackers have been modified since the uri was originally added
        mergeMagnetUri(magnetUri);
        result = 1;
      } else {
        Log.d(TAG, "Save path = " + saveDirectory);
        String[] trackerUrls
            = MainPreferenceActivity.getDefaultTrackerPreference(this);
        // Brackets the native add in the same blocking list-change calls as addTorrent.
        beforeTorrentListChanged();
        boolean added = addMagnetUriNative(
            magnetUri, torrentDirectory, saveDirectory,false, false,
            sequentialDownload, trackerUrls);
        onTorrentListChanged();
        if (!added) {
          result = 2;
        } else {
          TorrentJustEnoughInfo torrentJustEnoughInfo = new TorrentJustEnoughInfo();
          // The display name comes from the torrentDirectory argument when given, otherwise from
          // the magnet URI.
          if (torrentDirectory != null) {
            torrentJustEnoughInfo.name = torrentDirectory;
          } else {
            torrentJustEnoughInfo.name = getNameFromMagnetUri(magnetUri);
          }
          // The magnet URI is stored as the file path; the loader recognises such rows by their
          // "magnet:" prefix, and onMetadataReceived later replaces the path with a saved .torrent
          // file.
          torrentJustEnoughInfo.filePath = magnetUri;
          torrentJustEnoughInfo.savePath = saveDirectory;
          torrentJustEnoughInfo.state = 1;
          torrentJustEnoughInfo.sha1 = hash;
          if (!dataSource.insertTorrent(torrentJustEnoughInfo)) {
            result = 2;
          } else {
            // A new magnet torrent always counts as downloading, since it has no metadata yet.
            mScheduledExecutor.schedule(new Runnable() {
              public void run() {
                mDownloadingTorrents.add(hash);
                updateNotification();
              }
            }, 0, TimeUnit.MILLISECONDS);
            // Re-announce the torrent after 1.5 seconds.
            mScheduledExecutor.schedule(new Runnable() {
              public void run() {
                forceReannounceTorrent(hash);
              }
            }, 1500, TimeUnit.MILLISECONDS);
            // The listener is told only after the row has been inserted.
            onTorrentAdded(torrentJustEnoughInfo.sha1);
            result = 0;
          }
        }
      }
    } catch(SQLException sql) {
      Log.d(TAG, sql.getMessage());
      result = 1;
    }
    return result;
  }

  /**
   * Call it whenever it is desired to resume a selected torrent.
   */
  public void resumeTorrent(final int position) {
    // The pause-reason toast appears before the resume is queued, so the reason is shown even if
    // the resume then changes nothing.
    showSessionPauseReasonIfApplicable();
    mScheduledExecutor.execute(new Runnable() {
      @Override
      public void run() {
        resumeTorrentNative(position);
      }
    });
    // Alerts are processed 50 ms later, on top of the one-second periodic pass, so the resulting
    // state changes reach the lists sooner.
    mScheduledExecutor.schedule(alertProcessor, 50, TimeUnit.MILLISECONDS);
  }

  /**
   * The optional callback runs on the main thread after the native resume; a null callback is
   * ignored by runOnMainThread.
   */
  public void resumeCheckedTorrents(@Nullable final Runnable runOnUiThread) {
    showSessionPauseReasonIfApplicable();
    mScheduledExecutor.execute(new Runnable() {
      @Override
      public void run() {
        resumeCheckedTorrentsNative();
        // No extra alert pass is queued here, so state changes are picked up by the periodic
        // one-second pass.
        runOnMainThread(runOnUiThread);
      }
    });
  }

  /**
   * Call it whenever it is desired to pause selected torrent.
   */
  public void pauseTorrent(final int position) {
    // The position is captured in the task and used when it runs; a list change in between may
    // make it refer to another torrent.
    mScheduledExecutor.execute(new Runnable() {
      @Override
      public void run() {
        pauseTorrentNative(position);
      }
    });
    mScheduledExecutor.schedule(alertProcessor, 50, TimeUnit.MILLISECONDS);
  }

  public void pauseCheckedTorrents(@Nullable final Runnable runOnUiThread) {
    mScheduledExecutor.execute(new Runnable() {
      @Override
      public void run() {
        pauseCheckedTorrentsNative();
        runOnMainThread(runOnUiThread);
      }
    });
    mScheduledExecutor.schedule(alertProcessor, 50, TimeUnit.MILLISECONDS);
  }

  /**
   * Shared by the periodic one-second loop and the one-off passes after user actions; each run
   * calls the native processPendingAlerts without forcing reannounces.
   */
  private Runnable alertProcessor = new Runnable() {
    @Override
    public void run() {
      processPendingAlerts(false);
    }
  };

  /**
   * Called by native code when a torrent finishes. Updates the database and
   * the internal lists and informs whoever wants to know about the completion.
   * 
   * @param torrentHash the hash of the finished torrent
   */
  private void onTorrentFinished(String torrentHash, boolean updateDownloadCount,
                                 String torrentName) {
    // Receives native completion reports. It marks the row finished, updates the lists and
    // notification, and broadcasts the name and hash. If preferences allow, it posts a per-torrent
    // notification and then either starts a move or checks whether to shut down.
    Log.d(TAG, "onTorrentFinished called for torrent = " + torrentHash);

    // A database failure is only logged; the Java lists are still updated.
    try {
      dataSource.updateTorrentFinished(torrentHash);
    } catch (SQLException e) {
      Log.e(TAG, e.getMessage());
    }

    // With updateDownloadCount true the hash leaves both sets; otherwise it moves from downloading
    // to seeding.
    mDownloadingTorrents.remove(torrentHash);
    if (updateDownloadCount) {
      mSeedingTorrents.remove(torrentHash);
    } else {
      mSeedingTorrents.add(torrentHash);
    }
    updateNotification();

    // Broadcast on every finish, whatever the notification preference.
    Intent intent = new Intent("com.welvano.flud.ACTION_TORRENT_COMPLETE");
    intent.putExtra("EXTRA_TORRENT_NAME", torrentName);
    intent.putExtra("EXTRA_TORRENT_HASH", torrentHash);
    sendBroadcast(intent);

    SharedPreferences preferences
          = PreferenceManager.getDefaultSharedPreferences(TorrentDownloaderService.this);
    // "show_notif_on_finish" defaults to true.
    if (preferences.getBoolean("show_notif_on_finish", true)) {
      Intent startActivityIntent = new Intent(this, MainActivity.class);
      startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
          startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

      NotificationChannelUtils.createOnTorrentFinishedNotifChannelIfNeeded(TorrentDownloaderService.this);

      NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
          .setContentTitle(getResources().getString(R.string.torrent_finished))
          .setContentText(torrentName == null ? "" : torrentName)
          .setSmallIcon(R.drawable.ic_notification_finish)
          .setContentIntent(pendingIntent)
          .setColor(ContextCompat.getColor(TorrentDownloaderService.this,
              R.color.finished_notification_background))
          .setAutoCancel(true);
      // On O and later the sound comes from the channel settings; before O the "play_notif_sound"
      // preference adds the default sound.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        builder.setChannelId(Constants.NOTIFICATION_CHANNEL_TORRENT_COMPLETED);
      } else if(preferences.getBoolean("play_notif_sound", false)) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(defaultSoundUri);
      }
      NotificationManager manager = (NotificationManager) getSystemService(
          Context.NOTIFICATION_SERVICE);
      assert manager != null;
      // Post-increment gives each finished torrent the next id, starting at 5.
      manager.notify(mFinishedNotificationId++, builder.build());
    }
    Log.d(TAG, "Downloading count = " + mDownloadingTorrents.size());
    // Deal with move after download
    if (preferences.getBoolean("move_after_download", false)) {
      // When the native move starts, the torrent is tracked and counted so the notification shows
      // it and onStorageMoved can later decide on shutdown.
      boolean result = moveStorage(torrentHash, preferences.getString("move_location",
          SD_CARD_ROOT));
      if (result == true) {
        if (mMovingTorrentsAfterDownload == null) {
          mMovingTorrentsAfterDownload = new HashSet<>();
        }
        mMovingTorrentsAfterDownload.add(torrentHash);
        mMovingTorrentsCount++;
        updateNotification();
      }
    } else {
      // With moving after download off, the tracking set is dropped and the shutdown-on-download
      // check happens here; with it on, onStorageMoved makes that check when the move ends.
      mMovingTorrentsAfterDownload = null;
      // Shuts down only when nothing is downloading, moving or being removed, the preference is on
      // and no client is bound; seeding torrents do not prevent it.
      if (mDownloadingTorrents.isEmpty() && mMovingTorrentsCount <= 0
          && mRemovingTorrentsCount <= 0 && mShutdownOnDownload
          && !mIsBound) {
        forceShutdown();
      }
    }
  }

  /**
   * Called by native code when a piece of the big torrent completes. Passes
   * the index on to the listener, if any.
   * @param index an int denoting the index of the piece just completed
   */
  private void onPieceFinished(String torrentHash, int index) {
    // Forwards the piece index only; nothing is stored and no state changes.
    Log.d(TAG, "onPieceFinished called with index = " + index);
    if (mOnBigTorrentPieceCompletedListener != null) {
      mOnBigTorrentPieceCompletedListener.onBigTorrentPieceCompleted(index);
    }
  }

  /**
   * Called by native code when a file completes. Scans the file into the
   * media store and announces it.
   * 
   * @param path the path of the file which just completed.
   * @param size the size of the completed file.
   * @param wasDownloading true if the file was selected for download.
   * @param updateInAppDatabase when false, the completion is broadcast and the
   *          file may be added to the system downloads app.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
  private void onFileCompleted(String path, long size, boolean wasDownloading,
      boolean updateInAppDatabase) {
    // Files not selected for download are ignored entirely.
    Log.d(TAG, "onFileCompleted called. Path = " + path + " size = " + size
        + " selected = " + wasDownloading);
    if (wasDownloading) {
      // Scanning is skipped while the scanner is still connecting.
      if (mMediaScannerConnection.isConnected()) {
        mMediaScannerConnection.scanFile(path, null);
      }

      // The file-complete broadcast and the system download entry are made only when
      // updateInAppDatabase is false.
      if (!updateInAppDatabase) {
        Intent intent = new Intent("com.welvano.flud.ACTION_FILE_COMPLETE");
        intent.putExtra("EXTRA_FILE_PATH", path);
        intent.putExtra("EXTRA_FILE_SIZE", size);
        sendBroadcast(intent);
        if(mAddToDownloadsApp) {
          // Example: "/storage/x/Download/show/ep1.mkv" gives "ep1.mkv"; a path without a
          // separator gives index −1 and the whole path.
          int index = path.lastIndexOf(PATH_SEPARATOR);
          String name = path.substring(index + 1);
          Log.d(TAG, "Extracted file name = " + name);
          android.app.DownloadManager manager
              = (android.app.DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
          // Files whose MIME type cannot be found from the name are not added to the system
          // downloads list.
          String mimeType = MimeTypeHelper.getMimeType(this, name);
          // The same false value is passed for both the media-scanner and show-notification
          // arguments of addCompletedDownload.
          final boolean showNotification = false;
          if(mimeType != null && manager != null) {
            manager.addCompletedDownload(name, getString(R.string.downloaded_using_flud),
                showNotification, mimeType, path, size, showNotification);
          }
        }
      }
    }
  }

  /**
   * This method is called when JNI storage moved alert is called. Its aim is to
   * send these details to whoever requires it.
   * 
   * @param sha1 the hash of the torrent whose storage was moved.
   * @param newPath the new path of the storage.
   */
  private void onStorageMoved(String sha1, String newPath) {
    // Handles a finished move. It lowers the counter without going below 0 and stops tracking the
    // hash. It records the new path in the database, tells the listener and rescans every file
    // under both the old and new paths. It then either shuts down or refreshes the notification.
    Log.d(TAG, "Storage move completed for torrent. " + sha1);
    if (mMovingTorrentsCount > 0) {
      mMovingTorrentsCount--;
    }
    // The set is dropped when it becomes empty, so null means no move-after-download is pending.
    if (mMovingTorrentsAfterDownload != null) {
      mMovingTorrentsAfterDownload.remove(sha1);
      if (mMovingTorrentsAfterDownload.isEmpty()) {
        mMovingTorrentsAfterDownload = null;
      }
    }
    String oldPath = null;
    try {
      // A missing row is routed into the SQLException path, leaving oldPath null, so only the new
      // locations are scanned.
      TorrentJustEnoughInfo torrentInfo = dataSource.getTorrent(sha1);
      if (torrentInfo == null)
        throw new SQLException();
      else {
        oldPath = torrentInfo.savePath;
        Log.d(TAG, "Original path = " + oldPath);
        dataSource.updateTorrentStorageMoved(sha1, newPath);
      }
    } catch (SQLException e) {
      Log.e(TAG, "onStorageMoved SQLException : " + e.getMessage());
    }

    // The listener is called on the thread that delivered the callback, not posted to the main
    // thread.
    if (mOnStorageMovedListener != null) {
      mOnStorageMovedListener.onStorageMoved(sha1);
    }
    try {
      // go through and trigger scan in old path and new path
      String[] files = getTorrentFilePaths(sha1);

      // File paths from native code are relative names joined to each base path with "/".
      if (files != null) {
        for (int i = 0; i < files.length; i++) {
          if (oldPath != null && mMediaScannerConnection.isConnected()) {
            mMediaScannerConnection.scanFile(oldPath + PATH_SEPARATOR + files[i], null);
          }
          if (mMediaScannerConnection.isConnected()) {
            mMediaScannerConnection.scanFile(newPath + PATH_SEPARATOR + files[i], null);
          }
          // Each entry is dropped after use; OutOfMemoryError from building the list is caught and
          // only logged.
          files[i] = null;
        }
      }
    } catch (OutOfMemoryError e) {
      Log.d(TAG, e.getMessage());
    }

    // Same shutdown test as in onTorrentFinished, applied once the last move completes.
    if (mDownloadingTorrents.isEmpty() && mMovingTorrentsCount <= 0
        && mRemovingTorrentsCount <= 0 && mShutdownOnDownload
        && !mIsBound) {
      shutdown();
    } else {
      updateNotification();
    }
  }

  /**
   * This method is called when JNI storage_moved_failed alert is called. Its
   * aim is to send these details to whoever requires it.
   * 
   * @param sha1 the hash of the torrent whose storage was moved.
   */
  private void onStorageMoveFailed(String sha1) {
    Log.d(TAG, "Stoarage move completed for torrent. " + sha1);
    // Unlike onStorageMoved, this decrement has no lower bound check.
    mMovingTorrentsCount--;
    if (mMovingTorrentsAfterDownload != null) {
      mMovingTorrentsAfterDownload.remove(sha1);
      if (mMovingTorrentsAfterDownload.isEmpty()) {
        mMovingTorrentsAfterDownload = null;
      }
    }

    if (mOnStorageMovedListener != null) {
      mOnStorageMovedListener.onStorageMoveFailed(sha1);
    }

    if (mDownloadingTorrents.isEmpty() && mMovingTorrentsCount <= 0
        && mRemovingTorrentsCount <= 0 && mShutdownOnDownload
        && !mIsBound) {
      shutdown();
    } else {
      updateNotification();
    }
  }

  private void beforeTorrentListChanged() {
    Log.d(TAG, "beforeTorrentListChanged called.");
    // The listener is called only after the initial load and only if one is set; the caller waits
    // for it on the main thread.
    runOnMainThreadAndWait(new Runnable() {
      @Override
      public void run() {
        if (mInitialLoadFinished && mOnTorrentListChangedListener != null) {
          mOnTorrentListChangedListener.beforeTorrentListChanged();
        }
      }
    });
  }

  private void runOnMainThread(@Nullable Runnable runnable) {
    if (runnable != null) {
      Looper myLooper = Looper.myLooper();
      // A thread without a looper, or with any looper other than the main one, posts; code already
      // on the main thread runs the runnable inline.
      if (myLooper == null || myLooper != Looper.getMainLooper()) {
        mHandler.post(runnable);
      } else {
        runnable.run();
      }
    }
  }

  private void runOnMainThreadAndWait(@Nullable final Runnable runnable) {
    if (runnable != null) {
      Looper myLooper = Looper.myLooper();
      // On the main thread the runnable runs inline, because posting and then waiting there would
      // block the very thread that must run it.
      if (myLooper == null || myLooper != Looper.getMainLooper()) {
        Runnable finalRunnable = new Runnable() {
          @Override
          public void run() {
            runnable.run();
            synchronized (this) {
              this.notify();
            }
          }
        };
        // The monitor is taken before posting, and the posted code needs the same monitor to
        // notify. The notify therefore cannot happen until wait() has released the monitor.
        synchronized (finalRunnable) {
          mHandler.post(finalRunnable);
          try {
            finalRunnable.wait();
          } catch (InterruptedException ie) {
            // On interrupt the caller continues without knowing whether the runnable has run.
            Log.d(TAG, "runOnMainThreadAndWait interupted exception");
          }
        }
      } else {
        runnable.run();
      }
    }
  }

  private void onTorrentListChanged() {
    Log.d(TAG, "onTorrentListChanged called.");
    // Skipped when no listener is set; otherwise the caller blocks until the listener has been
    // called on the main thread.
    if (mOnTorrentListChangedListener != null) {
      runOnMainThreadAndWait(new Runnable() {
        @Override
        public void run() {
          if (mInitialLoadFinished && mOnTorrentListChangedListener != null) {
            mOnTorrentListChangedListener.onTorrentListChanged();
          }
        }
      });
    }
  }

  private void onTorrentAdded(final String sha1) {
    Log.d(TAG, "onTorrentAdded called.");
    // Unlike the list-change calls, this does not block the caller.
    runOnMainThread(new Runnable() {
      @Override
      public void run() {
        if (mInitialLoadFinished && mOnTorrentAddedListener != null) {
          mOnTorrentAddedListener.onTorrentAdded(sha1);
        }
      }
    });
  }

  /**
   * This method is called by native when a torrent removed alert is received
   * 
   * @param sha1 Hash of the torrent which has been removed from the session.
   */
  private void onTorrentRemoved(String sha1) {

    // Lowered without going below 0, since torrents removed outside removeCheckedTorrents never
    // raised it.
    if (mRemovingTorrentsCount > 0) {
      mRemovingTorrentsCount--;
    }

    // The finally block runs even after the return in the catch, so the files are deleted, the
    // listener is told and the lists are updated whether or not the row existed.
    try {
      dataSource.removeTorrent(sha1);
    } catch (SQLException e) {
      Log.e(TAG, "Torrent not found in database to delete : " + e.getMessage());
      return;
    } finally {
      // Deleting the associated torrent file
      File fastResumeFile = new File(mExternalDataDir, sha1 + ".fastresume");
      // Both files are named by hash in the app directory; a delete failure is only logged, for
      // example when the file never existed.
      File torrentFile = new File(mExternalDataDir, sha1 + ".torrent");

      if (!fastResumeFile.delete()) {
        Log.e(TAG, "onTorrentRemoved : The fast resume data file could not be deleted.");
      }
      if (!torrentFile.delete()) {
        Log.e(TAG, "onTorrentRemoved : The torrent file could not be deleted.");
      }

      // Called directly on the calling thread, unlike the other listener calls, which go through
      // the main thread.
      if (mOnTorrentListChangedListener != null) {
        mOnTorrentListChangedListener.onTorrentRemoved(sha1);
      }
      // The hash is removed from seeding first and from downloading only if it was not seeding.
      if (!mSeedingTorrents.remove(sha1)) {
        mDownloadingTorrents.remove(sha1);
      }
      updateNotification();
    }

  }

  /**
   * Is called by native code when torrent paused alert is received.
   * 
   * @param sha1 the hash of the torrent which just paused
   */
  private void onTorrentPaused(String sha1, boolean wasSeeding) {
    Log.d(TAG, "onTorrentPaused called for torrent = " + sha1);

    // wasSeeding picks which set to try first; if the hash was not there, the other set is tried,
    // so a stale set entry is still cleared.
    if (!wasSeeding) {
      if (!mDownloadingTorrents.remove(sha1)) {
        mSeedingTorrents.remove(sha1);
      }
    } else {
      if (!mSeedingTorrents.remove(sha1)) {
        mDownloadingTorrents.remove(sha1);
      }
    }

    updateNotification();
    Log.d(TAG, "Seeding count = " + mSeedingTorrents.size() +
        " Downloading count = " + mDownloadingTorrents.size());

    // Another alert pass in 20 ms picks up any alerts that follow the pause.
    if (mScheduledExecutor != null && !mScheduledExecutor.isShutdown()) {
      mScheduledExecutor.schedule(alertProcessor, 20, TimeUnit.MILLISECONDS);
    }
  }

  /**
   * Is called by native code when torrent resumed alert is received.
   * 
   * @param sha1 the hash of the torrent which just resumed
   */
  private void onTorrentResumed(String sha1, boolean isSeeding) {
    // Ignored entirely once the executor is gone, so resumes reported during teardown do not
    // re-add hashes to the cleared sets.
    if (mScheduledExecutor != null && !mScheduledExecutor.isShutdown()) {
      Log.d(TAG, "onTorrentResumed called for torrent = " + sha1);

      // A resumed torrent is added to one set without being removed from the other.
      if (!isSeeding) {
        mDownloadingTorrents.add(sha1);
      } else {
        mSeedingTorrents.add(sha1);
      }

      updateNotification();
      Log.d(TAG, "Seeding count = " + mSeedingTorrents.size() +
          " Downloading count = " + mDownloadingTorrents.size());
      mScheduledExecutor.schedule(alertProcessor, 20, TimeUnit.MILLISECONDS);
    }
  }
  
  /**
   * Called by native code when the metadata of a magnet link is received.
   * Saves the torrent file into the app directory and, if asked, copies it
   * to the chosen location.
   *
   * @param sha1 the hash of the torrent which had just received metadata for a magnet link.
   */
  private void onMetadataReceived(String sha1, String torrentName) {

    // Saves the metadata as <sha1>.torrent in the app directory and updates the stored path from
    // the magnet URI to that file. The loader then adds it as a torrent file on the next start. If
    // "copy_torrent_files" is set, it also copies the file to the chosen folder.
    File torrentSaveFile = getExternalFilesDir(null);
    File torrentFile = null;
    DocumentFile copiedFile = null;

    if (torrentSaveFile != null) {
      torrentFile = new File(torrentSaveFile, sha1 + ".torrent");

      String storagePath = torrentFile.getAbsolutePath();

      // The stored path is changed only when the native save succeeded, so a failed save keeps the
      // magnet URI and the magnet is used again next time.
      if (saveTorrentFile(sha1, storagePath)) {
        try {
          dataSource.updateTorrentFilePath(sha1, storagePath);
        } catch (SQLException e) {
          Log.e(TAG, e.getMessage());
        }
      }
    }

    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    if (preferences.getBoolean("copy_torrent_files", false)) {
      // Copy the torrent file to the chosen location.

      String fileName = torrentName.trim().replaceAll("[^a-zA-Z0-9.-]", "_")
          + "_" + sha1.substring(0, 10) + ".torrent";
      if (fileName.isEmpty()) {
        fileName = sha1 + ".torrent";
      }
      // Same file name rules as in addTorrent: unsafe characters become underscores, and the first
      // 10 hash characters are appended.
      String storagePath = preferences.getString("copy_torrent_location",
          SD_CARD_ROOT);
      File newFile = new File(storagePath, fileName);

      DocumentFile originalFile = DocumentFile.fromFile(torrentFile);

      FludApplication application = (FludApplication) getApplication();
      // A RuntimeException from getDocumentFile only shows a toast; the copy is still attempted
      // with the null destination.
      application.createFile(newFile.getAbsolutePath());
      try {
        copiedFile = application.getDocumentFile(newFile.getAbsolutePath());
      } catch (RuntimeException fnfe) {
        runOnMainThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(TorrentDownloaderService.this,
                R.string.torrent_file_save_error, Toast.LENGTH_SHORT).show();
          }
        });
      }
      // A non-zero result shows the same error toast as a failed lookup.
      int copyResult = application.recursiveCopy(getContentResolver(),
          originalFile, copiedFile, false);
      if (copyResult != 0) {
        runOnMainThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(TorrentDownloaderService.this,
                R.string.torrent_file_save_error, Toast.LENGTH_SHORT).show();
          }
        });
      }
    }
  }

  /**
   * Is called by native code when a feed fetch operation completes.
   *
   * @param feedLink the url of the feed
   * @param feedStatus The object which contains all the details of the feed
   *        passed accross JNI.
   */
  private void onFeedUpdated(String feedLink, BigFeedStatus feedStatus) {

    // Returns at once during shutdown, since downloads started now would outlive the service.
    if (mIsShutdown) {
      return;
    }

    // Every item in the status is considered; the regex below decides which ones are downloaded.
    final FeedItem[] items = feedStatus.items;

    Log.d(TAG, "Feed updated.  Needed items size = " + items.length);

    boolean validFeedUrl = true;

    // Find the feed by this name
    FeedDatabaseInfo feed = null;
    // A lookup failure is only logged and leaves feed null, which skips the auto-download.
    try {
      feed = dataSource.getFeed(feedLink);
    } catch (SQLException e) {
      Log.e(TAG, e.getMessage());
    }

    if (feed == null) {
      // the feed has been removed from the database
      Log.e(TAG, "onFeedUpdated called for a feed which has been removed");
      validFeedUrl = false;
    }

    // Only feeds with auto-download enabled start downloads; other feeds are left alone.
    if (validFeedUrl && feed.autoDownload) {
      String path = feed.autoDownloadDirectory;

      // A missing or non-directory feed folder falls back to the "save_path" preference.
      if (path == null || !(new File(path).isDirectory())) {
        path = PreferenceManager.getDefaultSharedPreferences(this)
            .getString("save_path",
                SD_CARD_ROOT);

      }

      Pattern pattern = null;
      // No regex means every item is downloaded; matching ignores case.
      if (feed.regex != null) {
        pattern = Pattern.compile(feed.regex, Pattern.CASE_INSENSITIVE);
      }

      // Start download process
      for (FeedItem item : items) {
        try {
          // find() matches anywhere in the title. Example: regex "1080p" matches "Show 1080p WEB",
          // but not "Show 720p".
          if (pattern == null || pattern.matcher(item.title).find()) {
            if (pattern != null) {
              Log.d(TAG, "Pattern matched " + item.title);
            }
            // The decoded link is written back into the item before it is parsed as a URI.
            item.url = FeedStatusFragment.decodeFeedLink(item.url);
            URI uri = new URI(item.url);

            // Magnet items go straight to addMagnetUri, using the hash and name parsed from the
            // URI.
            if("magnet".equals(uri.getScheme())) {
              addMagnetUri(item.url, getNameFromMagnetUri(item.url),
                  getSha1FromMagnetUri(item.url), path, false);
            } else {
              Log.d(TAG, "onFeedUpdated : Assuming http scheme");
              // Created on the first non-magnet item and reused for later ones.
              if (mDownloadManager == null) {
                mDownloadManager = new DownloadManager();
                mDownloadManager.setListener(this);
              }
              File parent = Environment
                  .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
              File torrentFile;
              // Items without a usable hash get a random file name so parallel downloads do not
              // overwrite each other; others are named by hash.
              if (item.hash == null
                  || item.hash.equals(Constants.INVALID_SHA1)) {
                String uuid = UUID.randomUUID().toString();
                torrentFile = new File(parent, uuid + ".torrent");
              } else {
                torrentFile = new File(parent, item.hash + ".torrent");
              }
              // The save path travels as the download's extra object; onDownloadCompleted casts it
              // back to a String and passes it to addTorrentByFile.
              mDownloadManager.addDownload(item.url, torrentFile.getAbsolutePath(), path);
            }
          }
        } catch (URISyntaxException use) {
          Log.e("Invalid URI in feed item = ", item.url);
        }
      }
    }
  }

  /**
   * Called by native code when file priorities have been set. Marks the
   * torrent finished or unfinished in the database and updates the lists.
   *
   * @param hash the hash of the torrent whose priorities were set.
   * @param badFileIsFirstFile when true, the torrent is removed from the lists
   *        instead of added.
   * @param state the state of the torrent at the time the call is made
   */
  private void onBigFilePrioritiesSet(String hash, boolean badFileIsFirstFile,
      byte state) {
    // Reconciles the database row and the two sets after native code reports new file priorities,
    // using the state with its paused and queued flags removed.
    Log.d(TAG, "onBigFilePrioritiesSet called");
    state &= ~(SmallTorrentStatus.PAUSED | SmallTorrentStatus.QUEUED); // strip the 0x20 and 0x40 flags
    // Seeding or finished marks the row finished and moves the hash toward seeding; any other
    // state marks it unfinished and moves it toward downloading.
    if (state == SmallTorrentStatus.SEEDING || state == SmallTorrentStatus.FINISHED) {
      try {
        dataSource.updateTorrentFinished(hash);
      } catch(SQLException e) {
        Log.e(TAG, e.getMessage());
      }
      mDownloadingTorrents.remove(hash);
      // badFileIsFirstFile true removes the hash from both sets instead of moving it.
      if (badFileIsFirstFile) {
        mSeedingTorrents.remove(hash);
      } else {
        mSeedingTorrents.add(hash);
      }
    } else {
      try {
        dataSource.unFinishTorrent(hash);
      } catch (SQLException e) {
        Log.e(TAG, e.getMessage());
      }
      mSeedingTorrents.remove(hash);
      if (badFileIsFirstFile) {
        mDownloadingTorrents.remove(hash);
      } else {
        mDownloadingTorrents.add(hash);
      }
    }
    updateNotification();
  }

  /**
   * Updates the database entry when the state of a torrent changes.
   * 
   * @param hash The hash of the torrent whose entry was just modified.
   */
  public void updateDatabaseEntry(String hash, byte state) {

    // Reduces the native state to the database's two values. Finished and seeding become 2; every
    // other state becomes 1, the same value addTorrent stores.
    state &= ~(SmallTorrentStatus.PAUSED | SmallTorrentStatus.QUEUED); // strip the 0x20 and 0x40 flags
    if (state == SmallTorrentStatus.FINISHED || state == SmallTorrentStatus.SEEDING) { // just finished
      state = 2;
      Log.d(TAG, "updateDataBaseEntry : torrent is finished.");
    } else {
      // its in any other state which is we count as downloading
      state = 1;
      Log.d(TAG, "updateDataBaseEntry : torrent is incomplete.");
    }

    // A failed update is only logged.
    try {
      dataSource.updateTorrentState(hash, state);
    } catch (SQLException e) {
      Log.e(TAG, e.getMessage());
    }
  }

  public void removeCheckedTorrents(final boolean deleteData,
      @Nullable final Runnable runOnUiThread) {
    // The checked count is added before the native removal, so the notification shows "Removing :
    // N" at once; each onTorrentRemoved callback then lowers it by one.
    mRemovingTorrentsCount += getCheckedTorrentsCount();
    mScheduledExecutor.execute(new Runnable() {
      @Override
      public void run() {
        updateNotification();
      }
    });
    // The native removal runs on the calling thread, not the executor, while the notification
    // refresh is queued.
    removeCheckedTorrentsNative(deleteData);
    runOnMainThread(runOnUiThread);
  }

  /**
   * When started with EXTRA_START_ALL_TORRENTS, resumes the session and all
   * torrents, then pauses the session again if some pause reason remains.
   * 
   * @param intent Indicates the intention with which the service is starting.
   * @param flags Any flags set by the requestor.
   * @param startId Id of the request.
   * @return A constant indicating what to do if service has to be suddenly shut
   *         down due to memory crunch by android.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Only an intent carrying EXTRA_START_ALL_TORRENTS does anything; a null intent or other
    // intents just return the start mode.
    Log.d(TAG, "onStartCommand called");
    if (intent != null && intent.getBooleanExtra(EXTRA_START_ALL_TORRENTS, false)) {
      mScheduledExecutor.execute(new Runnable() {
        public void run() {
          Log.d(TAG, "resuming all torrents");
          // Only the shutting-down bit is cleared, so the session resumes even if other reasons
          // are still set.
          mPausedSessionReason &= ~SHUTTING_DOWN_REASON;
          resumeSession();
        }
      });

      // Queued on the same executor between the resume and the check below, so the torrents resume
      // inside a running session.
      resumeAllTorrents();

      // Queued after the resumes; any reason still set, such as no Wi-Fi, pauses the session
      // again. Example: a mask of 1 pauses for Wi-Fi right after resuming.
      mScheduledExecutor.execute(new Runnable() {
        public void run() {
          if (mPausedSessionReason != 0) {
            Log.d(TAG, "pausing session");
            pauseSession(mPausedSessionReason);
          }
        }
      });
    }
    // START_NOT_STICKY means the system does not recreate the service after killing it unless it
    // is started again.
    return START_NOT_STICKY;
  }

  /*
   * @return boolean value indicating whether initial load is complete.
   */
  public boolean isInitialLoadFinished() {
    return mInitialLoadFinished;
  }

  private void destroy(boolean isFinalShutdown) {
    Log.d(TAG, "destroy called with destroySession = " + isFinalShutdown);
    // Only a final shutdown resets the static state; otherwise the pause reasons, load flag and
    // remembered counters carry over to the next instance in the process.
    if (isFinalShutdown) {
      mPausedSessionReason = 0;
      mInitialLoadFinished = false;
      mDownloadedPayloadThisSessionBeforeClosing = 0;
      mUploadedPayloadThisSessionBeforeClosing = 0;
    }
    destroyNative(isFinalShutdown);
  }

  /**
   * Returns the session status with the payload counters adjusted for this
   * session and the all time totals from preferences.
   */
  @Nullable
  public SessionStatus getSessionStatus() {
    // Adjusts the native counters using the values remembered at the last close. Example: native
    // this-session 500, remembered 300 and stored all-time 1300 give this-session 500 − 300 = 200
    // and all-time 1300 + 200 = 1500, matching what onDestroy would store. Returns null when the
    // native status is null.
    SessionStatus sessionStatus = getSessionStatusNative();
    if (sessionStatus != null) {
      SharedPreferences stats = getSharedPreferences(
          SESSION_STATS_PREFS_FILE_NAME, MODE_PRIVATE);
      long downloadedPayloadAllTime = stats.getLong(
          SESSION_STATS_DOWNLOADED_ALL_TIME, 0);
      long uploadedPayloadAllTime = stats.getLong(
          SESSION_STATS_UPLOADED_ALL_TIME, 0);

      // Updating current values for the session with stats
      // from preferences
      sessionStatus.setDownloadedPayloadThisSession(
          sessionStatus.getDownloadedPayloadThisSession()
          - mDownloadedPayloadThisSessionBeforeClosing
      );
      // Upload figures are adjusted the same way as the download figures above.
      sessionStatus.setUploadedPayloadThisSession(
          sessionStatus.getUploadedPayloadThisSession()
          - mUploadedPayloadThisSessionBeforeClosing
      );
      // Updating all time values for sessionStatus
      sessionStatus.setDownloadedPayloadAllTime(downloadedPayloadAllTime
          + sessionStatus.getDownloadedPayloadThisSession());
      // The stored total already contains the bytes counted before the last close, so only the
      // newer bytes are added.
      sessionStatus.setUploadedPayloadAllTime(
          sessionStatus.getUploadedPayloadThisSession()
          + uploadedPayloadAllTime);
    }

    return sessionStatus;
  }

  private void pauseSession(@SESSION_PAUSE_REASON byte sessionPauseReason) {
    // The bit is OR-ed in before the native pause, so earlier reasons are kept.
    mPausedSessionReason |= sessionPauseReason;
    pauseSessionNative();
  }

  public void pauseAllTorrents() {

    // Returns silently before loading has created the executor or after teardown has shut it down.
    if(mScheduledExecutor == null || mScheduledExecutor.isShutdown()) return;

    // Counts the pause alerts expected, one per active torrent, taken before the native pause
    // runs.
    int numAlertsToExpect = mSeedingTorrents.size() + mDownloadingTorrents.size();

    mScheduledExecutor.execute(new Runnable() {
        @Override
        public void run() {
          pauseAllTorrentsNative();
        }
    });

    // A minimum of 1 makes at least one alert pass run even with nothing active.
    if (numAlertsToExpect == 0) {
      numAlertsToExpect = 1; // make sure it gets run once ATLEAST
    }
    // Example: 3 active torrents schedule passes at 40, 80 and 120 ms after the call.
    int timeGap = 40; // 40 ms time gap between alert processing.
    for(int i = 0; i < numAlertsToExpect; i++) {
      mScheduledExecutor.schedule(alertProcessor,
          (timeGap * (i + 1)), TimeUnit.MILLISECONDS);
    }
  }

  /**
   * Processes alerts and notifies the list listener within the same task, then schedules one more
   * pass 50 ms later for alerts that arrive late.
   */
  public void resumeAllTorrents() {
    if(mScheduledExecutor == null || mScheduledExecutor.isShutdown()) return;
    mScheduledExecutor.execute(new Runnable() {
      @Override
      public void run() {
        resumeAllTorrentsNative();
        processPendingAlerts(false);
        onTorrentListChanged();
      }
    });
    mScheduledExecutor.schedule(alertProcessor, 50, TimeUnit.MILLISECONDS);
  }

  public void setBigTorrentName(@Nullable String newName) {
    String sha1 = getBigSha1();
    if (sha1 != null) {
      if (newName != null) {
        setBigTorrentNameNative(newName);
      }
      // Only a non-null name is sent to native code, but the database is always updated, so null
      // stores null in the row.
      dataSource.updateTorrentName(sha1, newName);
    }
  }

  public void addTrackersToAllTorrents(@NonNull final String[] trackerUrls) {
    if(mScheduledExecutor == null || mScheduledExecutor.isShutdown()) return;
    mScheduledExecutor.execute(new Runnable() {
      @Override
      public void run() {
        // Runs on the executor so it is ordered with other session changes.
        addTrackersToAllTorrentsNative(trackerUrls);
      }
    });
  }

  public void setBigTrackerNames(final String[] trackerUrls) {
    // Skipped when no big torrent is set or no URLs are given.
    if (getBigSha1() == null || trackerUrls == null) {
      return;
    }
    mScheduledExecutor.schedule(new Runnable() {
      @Override
      public void run() {
        setBigTrackerNamesNative(trackerUrls);
      }
    }, 0, TimeUnit.MILLISECONDS);
  }

  public void removeBigTorrent(final boolean deleteData) {
    mScheduledExecutor.execute(new Runnable() {
      @Override
      public void run() {
        // The counter is raised on the executor, just before the native removal that later
        // produces onTorrentRemoved.
        mRemovingTorrentsCount++;
        removeBigTorrentNative(deleteData);
      }
    });
  }

  public void forceBigTorrentRecheck() {
     mScheduledExecutor.execute(new Runnable() {
       @Override
       public void run() {
         String sha1 = getBigSha1();
         if (sha1 != null) {
           // The hash moves to downloading before the recheck, so the notification counts it while
           // checking; later native callbacks place it again.
           mSeedingTorrents.remove(sha1);
           mDownloadingTorrents.add(sha1);
         }
         forceBigTorrentRecheckNative();
       }
     });
   }

  public void setBigFilePriorities(final byte[] priorities) {
    mScheduledExecutor.execute(new Runnable() {
      @Override
      public void run() {
        // Alerts are processed right after the native change, in the same task.
        setBigFilePrioritiesNative(priorities);
        processPendingAlerts(false);
      }
    });
  }

  public void moveBigTorrentStorage(String path) {
    String sha1 = getBigSha1();
    if (sha1 == null) {
      return;
    }
    // The native move starts on the calling thread. On success it is counted and the notification
    // refreshed; on failure the listener is told at once, with no native callback.
    if (moveBigTorrentStorageNative(path)) {
      mMovingTorrentsCount++;
      updateNotificationOnExecutorThread();
    } else if (mOnStorageMovedListener != null) {
      mOnStorageMovedListener.onStorageMoveFailed(sha1);
    }
  }

  public void resumeBigTorrent() {
    // Like resumeTorrent, the pause reason toast appears before any check of the executor.
    showSessionPauseReasonIfApplicable();
    if(mScheduledExecutor == null || mScheduledExecutor.isShutdown()) return;
    mScheduledExecutor.execute(new Runnable() {
      @Override
      public void run() {
        resumeBigTorrentNative();
        processPendingAlerts(false);
      }
    });
    mScheduledExecutor.schedule(alertProcessor, 50, TimeUnit.MILLISECONDS);
  }

  public void pauseBigTorrent() {
    if(mScheduledExecutor == null || mScheduledExecutor.isShutdown()) return;
    mScheduledExecutor.execute(new Runnable() {
      @Override
      public void run() {
        pauseBigTorrentNative();
        processPendingAlerts(false);
      }
    });
    mScheduledExecutor.schedule(alertProcessor, 50, TimeUnit.MILLISECONDS);
  }

  public void forceRecheckCheckedTorrents(final @Nullable Runnable runOnUiThread) {
    mScheduledExecutor.execute(new Runnable() {
      @Override
      public void run() {
        forceRecheckCheckedTorrentsNative();
        runOnMainThread(runOnUiThread);
      }
    });
  }
  
  /**
   * Flips the queue position of the torrent at the given position with the one
   * just above it.
   * 
   * @param queuePosition The position of the torrent whose flip is needed.
   */
  public void queueUp(final int queuePosition) {
    // Both hashes are read before the native flip, because the positions refer to other torrents
    // afterwards; the stored queue numbers are then swapped on the executor. When either position
    // yields no hash, nothing changes.
    final String beforeHash = getSha1(queuePosition - 1);
    final String hash = getSha1(queuePosition);
    if (beforeHash == null || hash == null) {
      return;
    }
    queueUpNative(queuePosition);

    mScheduledExecutor.execute(new Runnable() {
      @Override
      public void run() {
        dataSource.swapQueueNumbers(beforeHash, hash);
      }
    });
  }

  /**
   * Flips the queue position of the torrent at the given position with the one
   * just below it.
   * 
   * @param queuePosition The position of the torrent whose flip is needed.
   */
  public void queueDown(final int queuePosition) {
    // Mirror of queueUp, using the torrent below instead of the one above.
    final String afterHash = getSha1(queuePosition + 1);
    final String hash = getSha1(queuePosition);
    if (afterHash == null || hash == null) {
      return;
    }
    queueDownNative(queuePosition);
    mScheduledExecutor.execute(new Runnable() {
      @Override
      public void run() {
        dataSource.swapQueueNumbers(afterHash, hash);
      }
    });
  }

  public void setFeedRefreshInterval(final int minutes) {
    mScheduledExecutor.execute(new Runnable() {
      @Override
      public void run() {
        // Queued so it is ordered with the loader's addFeed calls.
        setFeedRefreshIntervalNative(minutes);
      }
    });
  }

  public void setFeedCleanInterval(int days) {
    // The countdown restarts from now. "last_feed_cleaned" is not updated, so after a restart the
    // loader still counts from the last real clean.
    if (mFeedCleanSchedule != null) {
      mFeedCleanSchedule.cancel(false);
    }
    // The next cleaning happens after the given number of days
    mFeedCleanSchedule = mScheduledExecutor.schedule(mFeedCleanRunnable,
        days, TimeUnit.DAYS);
  }

  public static void cancelScheduledStartupAlarm(Context context) {
    Intent i = new Intent(context, AlarmReceiver.class);
    i.setAction("com.welvano.flud.START_SERVICE_ACTION");
    // Flags 0 and the same intent and request code as the set method make this PendingIntent match
    // the registered alarm.
    PendingIntent pi = PendingIntent.getBroadcast(
        context, REQUEST_CODE_START_SERVICE, i, 0);
    AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
    if (am != null && pi != null) {
      am.cancel(pi);
    }
  }

  public static void setScheduledStartupAlarm(Context context,
                  int startHour, int startMinute) {
    Log.v(TAG, "setScheduledStartupAlarm called");
    AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
    if (am != null) {
      Intent i = new Intent(context, AlarmReceiver.class);
      i.setAction("com.welvano.flud.START_SERVICE_ACTION");
      PendingIntent pi = PendingIntent.getBroadcast(
          context, REQUEST_CODE_START_SERVICE, i, 0);

      // Builds today's date at the given hour and minute, with seconds and milliseconds zeroed.
      long timeNow = System.currentTimeMillis();
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(timeNow);
      calendar.set(Calendar.HOUR_OF_DAY, startHour);
      calendar.set(Calendar.MINUTE, startMinute);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      // Example: at 10:30, a start time of 10:00 moves to 10:00 tomorrow; a start time within 2
      // seconds of now also moves to tomorrow, so the alarm never fires late or instantly.
      if (calendar.getTimeInMillis() < timeNow + 2000) {
        calendar.add(Calendar.DATE, 1);
      }

      // The API level picks the alarm call: set below KitKat, setExact up to Lollipop, and
      // setExactAndAllowWhileIdle from Marshmallow so the alarm fires in doze.
      int rtcType = AlarmManager.RTC_WAKEUP;
      if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {
        am.set(rtcType, calendar.getTimeInMillis(), pi);
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
          Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        am.setExact(rtcType, calendar.getTimeInMillis(), pi);
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

        am.setExactAndAllowWhileIdle(rtcType, calendar.getTimeInMillis(), pi);
      }
    }
  }

  public static void cancelScheduledShutdownAlarm(Context context) {
    Intent i = new Intent(context, AlarmReceiver.class);
    i.setAction("com.welvano.flud.SHUTDOWN_SERVICE_ACTION");
    // Matches the shutdown alarm by its own request code and action.
    PendingIntent pi = PendingIntent.getBroadcast(
        context, REQUEST_CODE_SHUTDOWN_SERVICE, i, 0);
    AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
    if (am != null && pi != null) {
      am.cancel(pi);
    }
  }

  public static void setScheduledShutdownAlarm(Context context, int startHour,
                                               int startMinute) {
    Log.v(TAG, "setScheduledShutdownAlarm called");
    AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
    if (am != null) {
      Intent i = new Intent(context, AlarmReceiver.class);
      i.setAction("com.welvano.flud.SHUTDOWN_SERVICE_ACTION");
      PendingIntent pi = PendingIntent.getBroadcast(
          context, REQUEST_CODE_SHUTDOWN_SERVICE, i, 0);

      long timeNow = System.currentTimeMillis();
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(timeNow);
      calendar.set(Calendar.HOUR_OF_DAY, startHour);
      calendar.set(Calendar.MINUTE, startMinute);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      // Same next-occurrence rule as the startup alarm, including the 2-second margin.
      if (calendar.getTimeInMillis() < timeNow + 2000) {
        calendar.add(Calendar.DATE, 1);
      }

      int rtcType = AlarmManager.RTC_WAKEUP;
      if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {
        am.set(rtcType, calendar.getTimeInMillis(), pi);
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
          Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        am.setExact(rtcType, calendar.getTimeInMillis(), pi);
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

        am.setExactAndAllowWhileIdle(rtcType, calendar.getTimeInMillis(), pi);
      }
    }
  }
  
  private void startApplicableServices() {
    // Services start again only if they were stopped and no pause reason remains; they are re-read
    // from preferences each time.
    if (mAreServicesStopped && mPausedSessionReason == 0) { // services are only
      // started when the session has no reason to stay paused
      Log.d(TAG, "startApplicableServices called. mAreServicesStopped was true and"
          + " session was not paused. Starting applicable services.");
      setSessionOptionsFromPreferences(PreferenceManager
          .getDefaultSharedPreferences(this));
      mAreServicesStopped = false;
    }
  }
  
  private void stopAllServices() {
    // The flag prevents repeated native stops when several pause reasons arrive together.
    if (!mAreServicesStopped) {
      Log.d(TAG, "stopAllServices called. mAreServicesStopped was false."
          + " Stopping services.");
      stopAllServicesNative();
      mAreServicesStopped = true;
    }
  }

  public void setFilterFile(final String filename) {
    // Blocks the caller until any running filter has aborted and its thread has ended.
    if (mFilterThread != null && mFilterThread.isAlive()) {
      abortIPFiltering();
      try {
        mFilterThread.join();
        mFilterThread = null;
      } catch (InterruptedException e) {}
    }

    // The file is checked and processed on a new thread so a large filter list does not block the
    // caller.
    mFilterThread = new Thread(new Runnable() {
      public void run() {
        File filterFile = new File(filename);
        if (!filterFile.isFile() || !filterFile.exists()) {
          Log.d(TAG, "Invalid IP filter file.");
        } else {
          processFilterFile(filename);
        }
      }
    });
    mFilterThread.start();
  }

  public void setWifiOnly(boolean wifiOnly) {
    mWifiOnly = wifiOnly;
    // Runs on the calling thread and applies the same rules as the network receiver, but without
    // reannouncing torrents after a resume.
    if (mWifiOnly) {
      NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
      if (ni != null && ni.isConnected()) {
        if (ni.getType() != ConnectivityManager.TYPE_WIFI) {
          mPausedSessionReason |= WIFI_REASON;
          if (!isSessionPaused()) {
            pauseSession(WIFI_REASON);
            stopAllServices();
          }
          showSessionPauseReasonIfApplicable();
        } else {
          mPausedSessionReason &= ~WIFI_REASON;
          if (mPausedSessionReason == 0 && isSessionPaused()) {
            startApplicableServices();
            resumeSession();
          }
        }
      } else {
        mPausedSessionReason &= ~WIFI_REASON;
        if (mPausedSessionReason == 0 && isSessionPaused()) {
          startApplicableServices();
          resumeSession();
        }
      }
    } else {
      mPausedSessionReason &= ~WIFI_REASON;
      if (mPausedSessionReason == 0 && isSessionPaused()) {
        startApplicableServices();
        resumeSession();
      }
    }
  }

  public void setShutdownOnDownload(boolean shutdownOnDownload) {
    mShutdownOnDownload = shutdownOnDownload;
  }

  public void setKeepRunning(boolean keepRunning) {
    // The refresh is queued, so the notification switches between showing and hiding after pending
    // torrent work.
    mKeepRunning = keepRunning;
    updateNotificationOnExecutorThread();
  }

  public void setAddToDownloadsApp(boolean addToDownloadsApp) {
    mAddToDownloadsApp = addToDownloadsApp;
  }

  public void setWatchDirectory(final boolean watchDirectory,
                                final String directoryToWatch) {
    // All work runs on the executor, so adding torrents found in the folder is ordered with other
    // session changes.
    mScheduledExecutor.execute(new Runnable() {
      public void run() {
        if (watchDirectory) {
          ((FludApplication) getApplication()).createDirectory(directoryToWatch);

          // Nothing is watched if the path is still not a directory after createDirectory.
          File watchDir = new File(directoryToWatch);
          if (watchDir.isDirectory()) {
            if (mDirObserver != null) {
              // Stop the previous observer before replacing it.
              mDirObserver.stopWatching();
            }
            // CLOSE_WRITE and MOVED_TO fire after a file is fully written or moved into the
            // folder, not while it is still being copied.
            mDirObserver = new FludFileObserver(watchDir.getAbsolutePath(),
                FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO);

            // Files already in the folder are added before watching starts.
            File[] torrentsInFolder = watchDir.listFiles();
            if (torrentsInFolder != null) {
              for (File fileInDirectory : torrentsInFolder) {
                if (fileInDirectory.isFile() && fileInDirectory.getName()
                    .endsWith(".torrent")) {
                  int result = addTorrentByFile(fileInDirectory, null);
                  StringBuilder message = new StringBuilder(getString(R.string.pref_watch_directory));
                  message.append(": ");
                  // Results −1, 0 and 1 delete the file. Result 2 keeps it, and its toast shows
                  // only the "Watch directory: " prefix.
                  if (result == -1) {
                    message.append(getString(R.string.torrent_invalid));
                    if (!fileInDirectory.delete()) {
                      Log.d(TAG, "Error while deleting watched torrent file.");
                    }
                  } else if (result == 0) {
                    message.append(getString(R.string.torrent_add_success));
                    onTorrentListChanged();
                    if (!fileInDirectory.delete()) {
                      Log.d(TAG, "Error while deleting watched torrent file.");
                    }
                  } else if (result == 1) {
                    message.append(getString(R.string.torrent_exists));
                    if (!fileInDirectory.delete()) {
                      Log.d(TAG, "Error while deleting watched torrent file.");
                    }
                  }

                  final String finalMessage =  message.toString();
                  runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                      Toast.makeText(TorrentDownloaderService.this, finalMessage,
                          Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            }
            // Watching starts only after the existing files are handled.
            mDirObserver.startWatching();
          }
        } else {
          // Turning watching off stops the observer and drops it.
          if (mDirObserver != null) {
            mDirObserver.stopWatching();
            mDirObserver = null;
          }
        }
      }
    });
  }

  /**
   * Watches one folder and adds each finished .torrent file it sees. The file is deleted on the
   * same results as in setWatchDirectory, and a toast reports the outcome.
   */
  private class FludFileObserver extends FileObserver {
    public FludFileObserver(String path, int mask) {
      super(path, mask);
      this.basePath = path;
    }

    /**
     * FileObserver calls onEvent on its own thread, so addTorrentByFile runs there rather than on
     * the executor.
     */
    @Override
    public void onEvent(int event, String string) {
      // The name may be null for events on the watched folder itself; those are ignored.
      if (string != null) {
        Log.d(TAG, "FileObserver onEvent path = " + string);
        // The event gives a name relative to the watched folder, so the stored base path is joined
        // in.
        File newFile = new File(basePath, string);
        if (newFile.isFile() && newFile.getName().endsWith(".torrent")) {
          FludApplication application = (FludApplication) getApplication();
          int result = addTorrentByFile(newFile, null);
          StringBuilder message = new StringBuilder(getString(R.string.pref_watch_directory));
          message.append(": ");
          if (result == -1) {
            // Deletion here goes through the application's remove, whose 0 return the code treats
            // as success.
            boolean success = (application.remove(newFile.getAbsolutePath()) == 0);
            if (!success) {
              Log.d(TAG, "Error while deleting watched torrent file.");
            }
            message.append(getString(R.string.torrent_invalid));
          } else if (result == 0) {
            message.append(getString(R.string.torrent_add_success));
            onTorrentListChanged();
            boolean success = (application.remove(newFile.getAbsolutePath()) == 0);
            if (!success) {
              Log.d(TAG, "Error while deleting watched torrent file.");
            }
          } else if (result == 1) {
            message.append(getString(R.string.torrent_exists));
            boolean success = (application.remove(newFile.getAbsolutePath()) == 0);
            if (!success) {
              Log.d(TAG, "Error while deleting watched torrent file.");
            }
          }

          final String finalMessage =  message.toString();
          runOnMainThread(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(TorrentDownloaderService.this, finalMessage, Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    }

    /**
     * The absolute folder path given at construction, used to resolve event file names.
     */
    String basePath;
  }

  public void setOnlyWhenCharging(boolean onlyCharge) {
    // The sticky battery intent is read without registering a receiver.
    Intent batteryStatus = registerReceiver(null, new IntentFilter(
        Intent.ACTION_BATTERY_CHANGED));
    if (batteryStatus != null) {
      int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
      int pluggedState = batteryStatus.getIntExtra(BatteryManager
          .EXTRA_PLUGGED, -1);
      // Charging counts if the status is charging or full, or if AC or USB power is attached;
      // wireless power counts from API 17.
      boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING
          || status == BatteryManager.BATTERY_STATUS_FULL
          || pluggedState == BatteryManager.BATTERY_PLUGGED_AC
          || pluggedState == BatteryManager.BATTERY_PLUGGED_USB);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        isCharging = isCharging
            || pluggedState == BatteryManager.BATTERY_PLUGGED_WIRELESS;
      }

      if (onlyCharge && !isCharging) {
        // The reason is kept even when already paused, so that the end of another pause
        // reason does not resume the session.
        mPausedSessionReason |= NOT_CHARGING_REASON;
        // The session is paused and the toast shown only on the first reason; an already paused
        // session just gains the bit.
        if (!isSessionPaused()) { // Pause only if not already paused
          Log.d(TAG, "Sesssion paused because of low battery.");
          pauseSession(NOT_CHARGING_REASON);
          stopAllServices();
          showSessionPauseReasonIfApplicable();
        }
      } else {
        // Not requiring a charger, or charging, clears only this bit; the session resumes only
        // when no other bit remains.
        mPausedSessionReason &= ~NOT_CHARGING_REASON;
        if (mPausedSessionReason == 0 && isSessionPaused()) {
          startApplicableServices();
          resumeSession();
        }
      }
    }
  }

  /**
   * Reads the battery preferences, applies the charging rule at once on the calling thread, then
   * either starts the level check or cancels it and clears the battery reason.
   */
  public void setBatteryLimitationSetting(@Nullable SharedPreferences prefs) {
    if (prefs == null) {
      prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }
    boolean enableLimit = prefs.getBoolean("enable_battery_limit", false);
    boolean onlyChargingLocal = prefs.getBoolean("only_when_charging", false);
    mBatteryLevelLimit = prefs.getInt("battery_level_limit", 25);
    // Applied before the level check, so the not-charging bit is already current when the check
    // runs.
    setOnlyWhenCharging(onlyChargingLocal);

    if (enableLimit) {
      // While charging, the check clears both the battery and not-charging bits; otherwise it
      // pauses or resumes by comparing the level with the limit.
      final Runnable batteryLimitChecker = new Runnable() {
        @Override
        public void run() {
          IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
          Intent batteryStatus = registerReceiver(null, ifilter);

          if (batteryStatus != null) {
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int pluggedState = batteryStatus.getIntExtra(BatteryManager
                .EXTRA_PLUGGED, -1);
            boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL
                || pluggedState == BatteryManager.BATTERY_PLUGGED_AC
                || pluggedState == BatteryManager.BATTERY_PLUGGED_USB);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
              isCharging = isCharging
                  || pluggedState == BatteryManager.BATTERY_PLUGGED_WIRELESS;
            }

            if (isCharging) {
              mPausedSessionReason &= ~BATTERY_REASON;
              mPausedSessionReason &= ~NOT_CHARGING_REASON;
              if (mPausedSessionReason == 0 && isSessionPaused()) {
                startApplicableServices();
                resumeSession();
              }
            } else {// Charging is false
              // Example: level 30 on scale 100 gives 30.0, at or above the default 25, so the
              // battery bit is cleared.
              float batteryPct = batteryStatus.getIntExtra(BatteryManager
                  .EXTRA_LEVEL, -1)
                  / (float) batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE,
                  -1) * 100;
              Log.d(TAG, "batteryPct = " + batteryPct);

              if (batteryPct < mBatteryLevelLimit) {
                mPausedSessionReason |= BATTERY_REASON;
                if (!isSessionPaused()) {
                  Log.d(TAG, "Session paused because of low battery.");
                  pauseSession(BATTERY_REASON);
                  stopAllServices();
                  showSessionPauseReasonIfApplicable();
                }
              } else { // percent greater than battery limit
                mPausedSessionReason &= ~BATTERY_REASON;
                if (mPausedSessionReason == 0 && isSessionPaused()) {
                  Log.d(TAG, "Session resumed because of enough battery.");
                  startApplicableServices();
                  resumeSession();
                }
              }
            }
          }
        }
      };
      // One check runs at once, then the toast task; both are on the executor, so the toast sees
      // the mask the check produced.
      mScheduledExecutor.execute(batteryLimitChecker);
      mScheduledExecutor.execute(new Runnable() {
        public void run() {
          showSessionPauseReasonIfApplicable();
        }
      });
      // The periodic check starts only once; later calls just run the one-off check, which reads
      // the updated limit field.
      if (mBatterySchedule == null) {
        mBatterySchedule = mScheduledExecutor.scheduleWithFixedDelay(
            batteryLimitChecker, 15, 15, TimeUnit.SECONDS);
        }
    } else {
      // Turning the limit off cancels the periodic check; the next enable schedules a new one.
      if (mBatterySchedule != null) {
        mBatterySchedule.cancel(false);
        mBatterySchedule = null;
      }

      // Battery limit checker task cancelled, now remove battery reason
      mPausedSessionReason &= ~BATTERY_REASON;
      // The battery bit is cleared, so the session resumes unless another reason is still set.
      if (mPausedSessionReason == 0 && isSessionPaused()) {
        startApplicableServices();
        resumeSession();
      }
    }
  }

  public void setKeepCpuAwake(final boolean value) {
       // Runs on the executor so it is ordered with updateNotification, which also acquires this
       // lock.
       mScheduledExecutor.execute(new Runnable() {
         public void run() {
           if (value) {
             if (mWakeLock == null) {
               PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
               mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                   TAG);
             }
             if (!mWakeLock.isHeld()) {
               mWakeLock.acquire();
             }
           } else {
             if (mWakeLock != null) {
               if (mWakeLock.isHeld()) {
                 mWakeLock.release();
               }
               mWakeLock = null;
             }
           }
         }
       });
    }
  
  /**
   * Helper method to set session options from preferences.
   */
  private void setSessionOptionsFromPreferences(
      SharedPreferences preferences) {
    
    // The flag is cleared here so the loader's direct call also records services as running.
    mAreServicesStopped = false;

    boolean enableDht = preferences.getBoolean("enable_dht", true);
    boolean enableLsd = preferences.getBoolean("enable_lsd", true);
    boolean enableNatpmp = preferences.getBoolean("enable_natpmp", true);
    boolean enableUpnp = preferences.getBoolean("enable_upnp", true);
    boolean enableUtp = preferences.getBoolean("enable_utp", true);

    // Each network option defaults to on when its preference is missing.
    setSessionOptions(enableDht, enableLsd, enableUpnp, enableNatpmp, enableUtp);
  }
  
  public void shutdown() {
    // Does nothing while a client is bound or once onDestroy has begun; onUnbind calls it again
    // when the last client leaves.
    if(mIsBound || mIsShutdown) return;
    Log.d(TAG, "Shutdown called");
    // stopSelf is posted to the main thread because callers may be on the executor or other
    // threads.
    runOnMainThread(new Runnable() {
      public void run() {
        stopSelf();
      }
    });
  }
  
  @TargetApi(Build.VERSION_CODES.KITKAT)
  private void createExternalFilesDirs() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

      // From KitKat there is one app directory per external volume; each is created if missing,
      // and null entries for unavailable volumes are skipped.
      File[] externalFilesDirectories = getExternalFilesDirs(null);

      if (externalFilesDirectories != null) {
        for (File externalFilesDirectory : externalFilesDirectories) {
          if (externalFilesDirectory != null) {

            Log.d(TAG, "Checking and creating external app directory = "
                + externalFilesDirectory.getAbsolutePath());

            if (!externalFilesDirectory.exists()
                && !externalFilesDirectory.mkdirs()) {
              Log.e(TAG, "Error while creating directories app"
                  + " on external storages.");
            }
          }
        }
      }
    }
  }
  
  /**
   * Called when a torrent file download of a feed item completes. Adds the
   * torrent and then deletes the downloaded file.
   */
  @Override
  public void onDownloadCompleted(int statusCode, String url, final String savedPath,
                                  @Nullable final Object object) {
    // During shutdown the downloaded file is only deleted; no torrent is added.
    if (mIsShutdown) {
      if (!(new File(savedPath).delete())) {
        Log.d(TAG, "Error while deleting downloaded torrent file.");
      }
      return;
    }
    Log.d(TAG, "Received onDownloadCompleted in TorrentDownloaderService = " + savedPath);
    // Adding runs on the executor so it is ordered with other session work.
    if (!mScheduledExecutor.isShutdown()) {
      mScheduledExecutor.execute(new Runnable() {
        @Override
        public void run() {
          File torrentFile = new File(savedPath);

          // Status 0 is treated as success, and the extra object is used as the save directory.
          if (statusCode == 0) {
            int addResult = addTorrentByFile(torrentFile, (String) object);
            if (addResult == 0) {
              runOnMainThread(new Runnable() {
                @Override
                public void run() {
                  Toast.makeText(TorrentDownloaderService.this,
                      R.string.success_from_feed, Toast.LENGTH_SHORT).show();
                }
              });
            } else {
              Log.e(TAG, "Torrent could not be added from feed due to addTorrent result = "
                  + addResult);
            }
          } else {
            Log.e(TAG, "DownloadManager download errored with error code = "
                + statusCode);
          }

          // The downloaded file is deleted whatever the result, since addTorrent copies it into
          // the app directory first.
          if (!torrentFile.delete()) {
            Log.d(TAG, "Error while deleting downloaded torrent file.");
          }
        }
      });
    }
  }
  
  /**
   * Uses the public Downloads folder if it is a directory and writable, otherwise the app's
   * external files directory; the preference is left unchanged if even that is null.
   */
  public static void setUpDefaultPathPreference(Context context,
      SharedPreferences pref, String key) {
    File defaultPath = Environment
        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    if (!defaultPath.isDirectory() || !FludUtils.canWriteToDirectory(defaultPath)) {
      defaultPath = context.getExternalFilesDir(null);
    }
    if (defaultPath != null) {
      SharedPreferences.Editor editor = pref.edit();
      editor.putString(key, defaultPath.getAbsolutePath());
      editor.apply();
    }
  }
  
  /**
   * Loads all the state and settings of the session. Runs on the executor
   * from onCreate of the service.
   */
  private class InitialTorrentsLoader implements Runnable {

    /**
     * Runs once per service instance as the executor's first task. It checks storage, validates or
     * sets the save and move paths, and configures and resumes the native session. It adds every
     * stored torrent and feed unless an earlier instance already loaded them, then registers
     * receivers and starts the periodic tasks.
     */
    @Override
    public void run() {

      // Only a mounted, writable external storage lets loading continue; read-only or missing
      // storage ends with a toast.
      String state = Environment.getExternalStorageState();
      boolean mExternalStorageAvailable;
      boolean mExternalStorageWriteable;
      if (Environment.MEDIA_MOUNTED.equals(state)) {
        // We can read and write the media
        mExternalStorageAvailable = mExternalStorageWriteable = true;
      } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
        // We can only read the media
        mExternalStorageAvailable = true;
        mExternalStorageWriteable = false;
      } else {
        // Something else is wrong. It may be one of many other states, but all we
        // need to know is we can neither read nor write
        mExternalStorageAvailable = mExternalStorageWriteable = false;
      }

      SharedPreferences mPrefs = PreferenceManager
          .getDefaultSharedPreferences(TorrentDownloaderService.this);
      if (mExternalStorageAvailable && mExternalStorageWriteable) {

        // Redundant with the check inside createExternalFilesDirs, which also returns early below
        // KitKat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          createExternalFilesDirs();
        }

        // If it is the first time the app is running, set the saving path
        // to a valid path like the downloads folder
        if (!mPrefs.getBoolean("firstTime", false)) {

          // On first run, the public Downloads folder is used if it exists or can be created and
          // is writable.
          File mainDownloadsDir = Environment.getExternalStoragePublicDirectory(
              Environment.DIRECTORY_DOWNLOADS);

          boolean successfullyMadeDirectory = mainDownloadsDir.isDirectory();
          if (!successfullyMadeDirectory) {
            successfullyMadeDirectory = mainDownloadsDir.mkdirs();
          }

          SharedPreferences.Editor editor = mPrefs.edit();

          File saveDir = mainDownloadsDir;
          // Otherwise the app's external files directory is used, and "was_save_path_reset"
          // records the fallback.
          if (!successfullyMadeDirectory || !FludUtils.canWriteToDirectory(mainDownloadsDir)) {
            // fall back to the app's external files directory
            saveDir = getExternalFilesDir(null);
            editor.putBoolean("was_save_path_reset", true);
            Assert.assertNotNull(saveDir);
          }

          Log.d(TAG, "Initial save path = " + saveDir.getAbsolutePath());

          // "firstTime" set to true marks that first-run setup has run; the save and move paths
          // both start at the chosen folder.
          editor.putBoolean("firstTime", true);
          editor.putString("save_path", saveDir.getAbsolutePath());
          editor.putString("move_location", saveDir.getAbsolutePath());
          editor.putString("directory_to_watch", DEFAULT_WATCH_DIRECTORY);
          editor.apply();
        } else {
          // We may not always have the privilege to write to the save
          // directory, so we reset the path to default if needed.
          FludApplication application = (FludApplication) getApplication();
          // On later runs both stored paths are checked, since permissions or storage may have
          // changed since they were saved.
          String pathString = mPrefs.getString("save_path", SD_CARD_ROOT);
          String moveString = mPrefs.getString("move_location", SD_CARD_ROOT);
          // Without storage write permission, any save path outside the app directory is reset for
          // both save and move, and the reset is flagged.
          if (ContextCompat.checkSelfPermission(
                  TorrentDownloaderService.this,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE)
                  != PackageManager.PERMISSION_GRANTED) {
            // If we do not have the privileges to write on external storage,
            // we reset the path to our app's external files dir.
            if (!FludUtils.isInAppDir(TorrentDownloaderService.this, pathString)) {
              // The move location is reset together with the save path here, even if it was
              // already inside the app directory.
              Log.e(TAG, "The default directory was reset due to less permissions");
              SharedPreferences.Editor prefsEditor = mPrefs.edit();
              prefsEditor.putBoolean("was_save_path_reset", true);
              prefsEditor.apply();

              setUpDefaultPathPreference(TorrentDownloaderService.this, mPrefs, "save_path");
              setUpDefaultPathPreference(TorrentDownloaderService.this, mPrefs, "move_location");
            }
          } else {
            // If we do have write permissions, we check if it works on our
            // chosen directory.
            boolean useDefaultPath = true;
            // With permission, an existing directory is kept; a lookup that throws leads to an
            // attempt to create it, and a non-zero result switches to the default.
            try {
              DocumentFile documentFile = application.getDocumentFile(pathString);
              if (documentFile != null && documentFile.isDirectory())
                useDefaultPath = false;
            } catch (RuntimeException fnfe) {
              // The directory was not found, try to create it
              int result = application.createDirectory(pathString);
              // A null or non-directory lookup result without an exception also falls back to the
              // default.
              useDefaultPath = (result != 0);
            }
            if (useDefaultPath) {
              setUpDefaultPathPreference(TorrentDownloaderService.this, mPrefs, "save_path");
            }

            // The move location is checked the same way, independently of the save path.
            useDefaultPath = true;
            try {
              DocumentFile documentFile = application.getDocumentFile(moveString);
              if (documentFile != null && documentFile.isDirectory())
                useDefaultPath = false;
            } catch (RuntimeException fnfe) {
              // The directory was not found, try to create it
              int result = application.createDirectory(moveString);
              useDefaultPath = (result != 0);
            }
            if (useDefaultPath) {
              setUpDefaultPathPreference(TorrentDownloaderService.this, mPrefs, "move_location");
            }
          }
        }

        // The app directory is handed to native code as its external directory.
        File torrentFilesDirectory = getExternalFilesDir(null);
        Assert.assertNotNull(torrentFilesDirectory);
        Log.d(TAG, "External storage data directory = " +
            torrentFilesDirectory.getAbsolutePath());
        setExternalDirectory(torrentFilesDirectory.getAbsolutePath());

        // Network services are set from preferences before the session resumes.
        setSessionOptionsFromPreferences(mPrefs);

        mPausedSessionReason = 0;
        // Starts the session immediately so we are prepared when
        // onInitialLoadFinished calls are received.
        resumeSession();

        // Wi-Fi only defaults to true when the preference is missing.
        mWifiOnly = mPrefs.getBoolean("wifi_only", true);

        // Registering here makes the receiver apply the Wi-Fi rule to later connectivity changes.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkStateChangedReceiver, filter);

        // Native session state is loaded only on the first load in this process.
        if (!mInitialLoadFinished) {
          loadSessionState();
        }

        // Setting the port number
        int portNumber = -1;
        // Example: a random port falls in 49152 + 0…16383, that is 49152 to 65535.
        if (mPrefs.getBoolean("enable_random_port", true)) {
          Random random = new Random();
          portNumber = 49152 + random.nextInt(16384);
        } else {
          // An unparsable port preference is replaced with 55623, both for this run and in
          // preferences.
          try {
            portNumber = Integer.parseInt(
                mPrefs.getString("port_number", "55623"));
          } catch (NumberFormatException nfe) {
            portNumber = 55623;
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString("port_number", "55623");
            editor.apply();
          }
        }

        // The rate preferences are multiplied by 1024; for example 100 becomes 102400.
        int maxConnect = Integer.parseInt(
            mPrefs.getString("max_connect", "200"));
        Log.d(TAG, "Max connections : " + maxConnect);
        int maxActiveDownloads = mPrefs.getInt("max_active_downloads", 3);
        int maxActiveUploads = mPrefs.getInt("max_active_uploads", 3);
        int maxActiveTotal = mPrefs.getInt("max_active", 5);
        int maxUploadRate = mPrefs.getInt("max_upload_rate", 0);
        int maxDownloadRate = mPrefs.getInt("max_download_rate", 0);

        // When native setup of these settings fails, the error toast is shown and loading is
        // marked finished. Every later step, including the receivers and periodic tasks, is
        // skipped.
        if (!setBandwidthSettings(portNumber, maxUploadRate * 1024,
            maxDownloadRate * 1024, maxConnect,
            maxActiveDownloads, maxActiveUploads, maxActiveTotal)) {
          runOnMainThread(new Runnable() {
            public void run() {
              Toast.makeText(TorrentDownloaderService.this,
                  R.string.error_port, Toast.LENGTH_LONG).show();
            }
          });
          notifyInitialLoadFinished(); // signaling end
        } else {
          int type = Integer.parseInt(
              mPrefs.getString("proxy_type", "0"));
          // Proxy host and port are trimmed; an unparsable port falls back to 8080 and is written
          // back.
          String host = mPrefs.getString("proxy_host", "").trim();
          int port = 8080;
          try {
            port = Integer.parseInt(
                mPrefs.getString("proxy_port", "8080").trim());
          } catch (NumberFormatException nfe) {
            port = 8080;
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString("proxy_port", "8080");
            editor.apply();
          }
          boolean proxyPeersToo = mPrefs.getBoolean("proxy_peers_too",
              false);
          boolean authRequired = mPrefs.getBoolean(
              "proxy_requires_auth", false);
          String username = "";
          String password = "";
          // Credentials are read only when authentication is required; otherwise empty strings are
          // passed.
          if (authRequired) {
            username = mPrefs.getString("proxy_username", "");
            password = mPrefs.getString("proxy_password", "");
          }

          setProxy(type, host, port, proxyPeersToo, authRequired, username,
              password);

          // Skipped when the static flag is still set from an earlier instance in this process
          // after a non-final destroy; the torrents and feeds are not added again.
          if (!mInitialLoadFinished) {

            boolean enablePex = mPrefs.getBoolean("enable_pex", true);
            boolean enableTrackerExchange = mPrefs.getBoolean(
                "enable_tracker_exchange", false);
            addDefaultExtensions(enablePex, enableTrackerExchange);

            // set encryption.
            byte policy = Byte.parseByte(
                mPrefs.getString("enc_incoming", "0"));
            byte prefer = Byte.parseByte(
                mPrefs.getString("enc_outgoing", "0"));
            byte level = Byte.parseByte(
                mPrefs.getString("enc_level", "2"));
            // The three encryption preferences are stored as strings and parsed as bytes; defaults
            // are 0, 0 and 2.
            setEncryption(policy, prefer, level);

            boolean contactAllTrackers = mPrefs.getBoolean(
                "contact_all_trackers", false);
            setContactAllTrackers(contactAllTrackers);

            // The sets start empty; the native callbacks fill them as the added torrents report
            // their state.
            mSeedingTorrents.clear();
            mDownloadingTorrents.clear();

            boolean isFinished;
            List<TorrentJustEnoughInfo> torrents = dataSource.getAllTorrents();
            for (final TorrentJustEnoughInfo torrentInfo : torrents) {

              // A stored state of 2 marks a finished torrent, whose data is then not checked again
              // when added.
              isFinished = (torrentInfo.state == 2);
              // Rows whose path starts with "magnet:" are magnets that never received metadata;
              // others are .torrent files.
              if (torrentInfo.filePath.startsWith("magnet:")) {
                addMagnetUriNative(torrentInfo.filePath,
                    torrentInfo.name, torrentInfo.savePath,false,
                    isFinished, false, null);
              } else {
                File torrentFile = new File(torrentInfo.filePath);
                // A missing .torrent file shows a toast. onTorrentRemoved then deletes the row and
                // the app-directory files.
                if (!torrentFile.exists()) {
                  runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                      Toast.makeText(TorrentDownloaderService.this,
                          getResources().getString(R.string.torrent_not_found,
                              torrentInfo.name),
                          Toast.LENGTH_LONG).show();
                    }
                  });
                  onTorrentRemoved(torrentInfo.sha1);
                } else {
                  // A stored torrent is added without tracker overrides, file selection or
                  // sequential download.
                  addTorrent(torrentInfo.filePath, torrentInfo.name,
                      torrentInfo.savePath, false, isFinished, null, false, null);
                }
              }
            }

            List<FeedDatabaseInfo> feeds = dataSource.getAllFeeds();

            for (FeedDatabaseInfo feedInfo : feeds) {
              Log.d(TAG, "Feed link = " + feedInfo.link);

              // All feeds share the one refresh interval from preferences, 60 by default.
              int refreshRate = mPrefs.getInt("feed_refresh_interval", 60);

              addFeed(feedInfo.link, refreshRate);
            }

            /*
             * Enable progress notifications only after a second or so
             * so that it does not affect the torrent loading
             */
            mScheduledExecutor.schedule(new Runnable() {
              // Progress notifications are turned on one second after loading is queued, so they
              // do not slow the torrent loading.
              @Override
              public void run() {
                enableProgressNotifications();
              }
            }, 1, TimeUnit.SECONDS);

            // Signal that the initial load is done
            notifyInitialLoadFinished();
          }

          // The receiver for notification actions and screen events is registered only after
          // loading, so its pause action cannot race the load.
          filter = new IntentFilter();
          filter.addAction("com.welvano.flud.PAUSE_ALL_TORRENTS");
          filter.addAction("com.welvano.flud.SHUTDOWN");
          filter.addAction("com.welvano.flud.RESUME_ALL_TORRENTS");
          filter.addAction(Intent.ACTION_SCREEN_OFF);
          filter.addAction(Intent.ACTION_SCREEN_ON);
          registerReceiver(pauseAllReceiver, filter,
              "com.welvano.flud.permission.CONTROL", null);

          PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
          // The initial screen state comes from the power manager; later changes come from the
          // receiver.
          mIsScreenOn = pm.isScreenOn();

          // The wake lock is only created here; updateNotification acquires it when torrents are
          // visible.
          if (mPrefs.getBoolean("cpu_do_not_sleep", false)) {
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
          }

          mShutdownOnDownload = mPrefs.getBoolean("shutdown_dl_complete", false);
          mKeepRunning = mPrefs.getBoolean("keep_flud_running", false);

          mAddToDownloadsApp = mPrefs.getBoolean("add_to_downloads_app", true);

          // Alerts are processed every second.
          mScheduledExecutor.scheduleWithFixedDelay(alertProcessor, 0, 1000,
              TimeUnit.MILLISECONDS);

          // Periodically updates the notification.
          mScheduledExecutor.scheduleWithFixedDelay(new Runnable() {
            // Periodic refresh keeps the notification's rates and counts current and lets it stop
            // the service when nothing remains.
            @Override
            public void run() {
              updateNotification();
            }
          }, 0, UPDATE_NOTIFICATION_DELAY, TimeUnit.MILLISECONDS);

          // Saving task executed every 7 minutes
          mScheduledExecutor.scheduleWithFixedDelay(new Runnable() {
            // Resume data is saved every seven minutes and part files flushed every two, so little
            // is lost if the process is killed.
            public void run() {
              saveAllResumeData(false, false);
            }
          }, 7, 7, TimeUnit.MINUTES);

          // Flush task executed every 2 minutes
          mScheduledExecutor.scheduleWithFixedDelay(new Runnable() {
            public void run() {
              flushAllPartFiles();
            }
          }, 2, 2, TimeUnit.MINUTES);

          // The first clean is scheduled from the last recorded one. With no record, it is
          // scheduled after a full interval and the current time is recorded.
          int cleanInterval = mPrefs.getInt("feed_clean_interval", 30);
          long lastFeedClean = mPrefs.getLong("last_feed_cleaned", -1);

          if (lastFeedClean == -1) {
            mFeedCleanSchedule = mScheduledExecutor.schedule(mFeedCleanRunnable,
                cleanInterval, TimeUnit.DAYS);
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putLong("last_feed_cleaned", System.currentTimeMillis());
            editor.apply();
          } else {
            long currentTime = System.currentTimeMillis();
            // 24L forces long arithmetic. Example: 30 days gives 30 × 86,400,000 = 2,592,000,000
            // ms, which is beyond the int maximum of about 2.147 billion.
            long scheduledCleanTime = lastFeedClean + cleanInterval * 24L * 3600L * 1000L;
            // An overdue clean runs immediately; otherwise it waits for the remaining
            // milliseconds.
            if (scheduledCleanTime <= currentTime) {
              // feeds should have been cleaned by now
              mFeedCleanSchedule = mScheduledExecutor.schedule(mFeedCleanRunnable,
                  0, TimeUnit.DAYS);
            } else {
              mFeedCleanSchedule = mScheduledExecutor.schedule(mFeedCleanRunnable,
                  scheduledCleanTime - currentTime, TimeUnit.MILLISECONDS);
            }
          }

          // The battery rules are applied once the session and the executor tasks exist.
          setBatteryLimitationSetting(mPrefs);

          // Charger plug and unplug events re-run the battery rules.
          filter = new IntentFilter();
          filter.addAction(Intent.ACTION_POWER_CONNECTED);
          filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
          registerReceiver(batteryStateChangedReceiver, filter);

          // An earlier filter thread is aborted and joined before the new one starts.
          if(mFilterThread != null && mFilterThread.isAlive()) {
            abortIPFiltering();
            try {
              mFilterThread.join();
              mFilterThread = null;
            } catch (InterruptedException e) {}
          }

          // Setting the IP filter list
          mFilterThread = new Thread(new Runnable() {
            // The filter is applied only when enabled and the path names an existing file; a
            // missing path becomes an empty name, which fails the file check.
            public void run() {
              SharedPreferences mPrefs = PreferenceManager
                  .getDefaultSharedPreferences(TorrentDownloaderService.this);
              if (mPrefs.getBoolean("enable_ip_filter", false)) {
                String filename = mPrefs.getString("ip_filter_path", "");
                File filterFile = new File(filename);
                if (!filterFile.isFile() || !filterFile.exists()) {
                  Log.d(TAG, "Invalid IP filter file.");
                } else {
                  processFilterFile(filename);
                }
              }
            }
          });
          mFilterThread.start();

          // Watching is re-enabled from preferences; the folder scan itself runs later on the
          // executor.
          if (mPrefs.getBoolean("watch_directory", false)) {
            setWatchDirectory(true, mPrefs.getString("directory_to_watch",
                DEFAULT_WATCH_DIRECTORY));
          }
        }
      } else {
        // Without writable external storage nothing is loaded; the service runs with an empty
        // session.
        runOnMainThread(new Runnable() {
          public void run() {
            Toast.makeText(TorrentDownloaderService.this,
                R.string.extern_inaccess, Toast.LENGTH_LONG).show();
          }
        });
      }
    }

  }
  
  /**
   * Called from onCreate before any other native method, with the application object.
   */
  public native void init(FludApplication application);

  /**
   * onDestroy passes true for a forced shutdown, which destroy pairs with resetting the static
   * Java state.
   */
  public native void destroyNative(boolean destroyDataToo); 
  
  /**
   * Rates arrive in bytes per second after the loader multiplies by 1024; a false return is
   * reported as a port error.
   */
  public native boolean setBandwidthSettings(int portNumber,
      int maxUploadRate, int maxDownloadRate, int maxConnect,
      int maxActiveDownloads, int maxActiveUploads, int maxActive);

  private native void addFeed(String link, int refreshRate);

  private native void loadSessionState();
  private native void saveSessionState();
  
  /**
   * Used by addTorrent(TorrentInfo, …) for new torrents and by the loader with skipChecking set
   * for finished ones.
   */
  private native boolean addTorrent(@NonNull String path, @Nullable String torrentDirectory,
      @NonNull String saveDirectory, boolean compact,
      boolean skipChecking, @Nullable BitSet selectedFiles, boolean sequentialDownload,
      @Nullable String[] trackerUrls);

  private native boolean addMagnetUriNative(@NonNull String magnetUri,
      @Nullable String torrentDirectory, @NonNull String saveDirectory,
      boolean compact, boolean skipChecking,
      boolean sequentialDownload, @Nullable String[] trackerUrls);

  private native void mergeTorrent(@NonNull String path);
  private native void mergeMagnetUri(@NonNull String magnetUri);

  /**
   * onMetadataReceived updates the database only when this returns true.
   */
  public native boolean saveTorrentFile(@NonNull String sha1, @NonNull String path);

  public native void checkAllTorrents();

  public native void uncheckAllTorrents();

  public native void toggleTorrentChecked(int position);

  public native void setTorrentChecked(int position, boolean set);

  public native boolean isTorrentChecked(int position);

  public native int getCheckedTorrentsCount();

  private native void resumeCheckedTorrentsNative();
  private native void pauseCheckedTorrentsNative();
  /**
   * Called when no pause reason remains, and once by the loader after the pause mask is set to 0.
   */
  private native boolean resumeSession();
  private native boolean pauseSessionNative();
  /**
   * The Java mask records why the session is paused; this native flag is checked to avoid pausing
   * or resuming twice.
   */
  public native boolean isSessionPaused();
  private native boolean resumeTorrentNative(int position);
  private native void pauseTorrentNative(int position);
  private native void removeCheckedTorrentsNative(boolean deleteData);
  private native void forceRecheckCheckedTorrentsNative();
  private native void pauseAllTorrentsNative();
  private native void resumeAllTorrentsNative();

  /**
   * Run by alertProcessor every second and after user actions; the private on… callbacks are
   * reached from native code.
   */
  public native void processPendingAlerts(boolean forceTrackerReannounce); 

  public native void enableProgressNotifications();

  public native void flushAllPartFiles(); // To be called every few minutes

  /**
   * onDestroy passes true for isClosing; the urgent flag is true for low memory and forced
   * shutdowns.
   */
  public native void saveAllResumeData(boolean isClosing, boolean isUrgent);
  
  @WorkerThread
  public native void forceBigTorrentRecheckNative();

  private native void setBigTorrentNameNative(@NonNull String name);

  public native void forceReannounceTorrent(@NonNull String sha1);
  private native void forceReannounceActiveTorrents();
  private native void forceReannounceAllTorrents();

  public native void forceBigTorrentReannounce();

  private native void setExternalDirectory(@NonNull String path);
  public native void addDefaultExtensions(boolean enablePex, boolean enableTrackerExchange);
  public native void setSessionOptions(boolean enableDht, boolean enableLsd,
      boolean enableUpnp, boolean enableNatpmp, boolean enableUtp);
  public native void setMaxConnections(int max);
  public native void setMaxUploadRate(int max);
  public native void setMaxDownloadRate(int max);
  public native void setDHT(boolean on);
  public native void setLSD(boolean on);
  public native void setNATPMP(boolean on);
  public native void setUTP(boolean on);
  public native void setUPNP(boolean on);
  public native void setMaxActiveTorrents(int max);
  public native void setMaxActiveDownloads(int max);
  public native void setMaxActiveUploads(int max);

  public native void setContactAllTrackers(boolean contactAllTrackers);
  public native void setProxy(int type, @NonNull String host, int port,
                                     boolean proxyPeersToo,
                                     boolean authRequired, @NonNull String username,
                                     @NonNull String password);
  public native void setPortNumber(int portNumber);
  public native void setBigTorrentDownloadLimit(int downloadLimit);

  public native void setBigTorrentUploadLimit(int uploadLimit);

  public native void setBigTorrentDownloadSequentially(boolean downloadSequentially);

  public native void cleanFeed(int feedPosition);

  private native void removeFeedNative(int feedPosition);
  public native void updateFeed(int feedPosition);
  public native void updateAllFeeds();
  private native void cleanAllFeeds();
  private native void queueUpNative(int position);
  private native void queueDownNative(int position);

  private native void setFeedRefreshIntervalNative(int minutes);

  public native void stopAllServicesNative();
  private native void processFilterFile(String filename);
  private native void abortIPFiltering();

  /**
   * addTorrentByFile treats a null result as an invalid file.
   */
  public native TorrentInfo getTorrentInfo(String torrentFilePath, boolean isFile);

  public native String[] getTorrentFilePaths(String hash);

  public native void setEncryption(byte policy, byte prefer, byte level);

  public native String getNameFromMagnetUri(String uri);
  public native String getSha1FromMagnetUri(String uri);

  /**
   * onTorrentFinished counts a move only when this returns true.
   */
  private native boolean moveStorage(String hash, String path);

  @Nullable
  public native TorrentDetails getBigTorrentDetails();
  
  @Nullable
  public native boolean[] getBigTorrentPieceProgresses();
  
  @Nullable
  public native float[] getBigTorrentFileProgress(float[] progress);
  
  @Nullable
  public native String[] getBigTrackerNames();

  @Nullable
  public native TrackerInfo[] getBigTrackerInfo();

  @Nullable
  public native PeerInfo[] getBigPeerInfo();

  @Nullable
  public native String getBigTorrentName();

  @Nullable
  public native String getBigTorrentOriginalName();

  public native byte getBigTorrentState();

  public native int getBigTorrentUploadLimit();

  public native int getBigTorrentDownloadLimit();

  public native boolean getBigTorrentDownloadSequentially();

  public native boolean getBigTorrentHasMetadata(); // Checks if it has info

  public native boolean isBigTorrentPaused();

  /**
   * Chooses which torrent the other Big… methods act on; several callers check getBigSha1 for null
   * before using them.
   */
  public native void setBigTorrent(@Nullable String sha1);
  
  public native boolean isBigTorrentValid();
  
  @Nullable
  public native String getBigTorrentFullPathAtIndex(int index);

  private native boolean resumeBigTorrentNative();

  private native boolean pauseBigTorrentNative();
  
  /** Removes the big torrent, with its data files if asked */
  private native void removeBigTorrentNative(boolean destroyData);

  public native long getBigTorrentRemainingSize();
  
  /** Returns the hex encoded sha1 of the big torrent */
  @Nullable
  public native String getBigSha1();
  
  @Nullable
  public native String getBigTorrentStoragePath();

  public native boolean moveBigTorrentStorageNative(String path);

  public native int getSessionDownloadRate();

  public native int getSessionUploadRate();
  
  private native void setBigFilePrioritiesNative(byte[] priorities);
  
  @Nullable
  public native BigTorrentStatus getBigTorrentStatus();
  
  @Nullable
  public native String getBigTorrentMagnetUri();

  /**
   * getSessionStatus and onDestroy handle a null result by skipping the stats.
   */
  @Nullable
  private native SessionStatus getSessionStatusNative();
  
  /**
   * This method fetches the info about the torrent at given position required
   * for populating a small view.
   * 
   * @param position the position of the torrent whose status is needed.
   * @return object having info about the state and details of selected torrent
   */
  @Override
  public native SmallTorrentStatus getSmallTorrentStatus(int position);
  
  /**
   * updateNotification skips hashes for which this returns null.
   */
  public native SmallTorrentStatus getSmallTorrentStatusSha1(String sha1);
  
  @Override
  public native int getTorrentCount();

  @Override
  public native int getQueuedTorrentCount();

  @Override
  public native int getFinishedTorrentCount();

  @Override
  public native byte getTorrentState(int position);

  @Override
  public native boolean isTorrentPaused(int position);

  @Nullable
  public native String getSha1(int position);

  @Override
  public native String getTorrentName(int position);

  public native void setBigTrackerNamesNative(String[] trackerNames);

  private native void addTrackersToAllTorrentsNative(String[] trackerNames);
  
  public static native int getNativeFileDescriptor(String path, int mode);
  
  public native int getFeedCount();

  @Nullable
  public native SmallFeedStatus getSmallFeedStatus(int feedPosition);
  
  @Nullable
  public native BigFeedStatus getBigFeedStatus(int feedPosition);

  @Override
  public native void lockTorrentList();

  @Override
  public native void unlockTorrentList();
  
  /**
   * Implemented by the torrent list UI. onInitialLoadFinished and onTorrentListChanged are posted
   * to the main thread, while onTorrentRemoved is called on the thread that delivered the native
   * callback.
   */
  public interface OnTorrentListChangedListener {
    /**
     * Called when the initial load of the service has finished.
     */
    @UiThread
    void onInitialLoadFinished();

    /**
     * Called when a torrent has been removed.
     * 
     * @param infoHash The info hash of the torrent which got removed.
     */
    void onTorrentRemoved(String infoHash);

    /**
     * Called to alert client when any properties of the torrent (including
     * removal) have changed.
     */
    @UiThread
    void onTorrentListChanged();

    /** To be called before torrent list change */
    void beforeTorrentListChanged();
  }
  
  /**
   * Called on the main thread through onTorrentAdded, and only after the initial load has
   * finished.
   */
  public interface OnTorrentAddedListener {
    /**
     * Called when a torrent has been added.
     * 
     * @param infoHash The info hash of the torrent which got added.
     */
    void onTorrentAdded(String infoHash);
  }

  /**
   * onStorageMoved comes from the native callback thread; onStorageMoveFailed may also come
   * directly from moveBigTorrentStorage on the caller's thread.
   */
  public interface OnStorageMovedListener {
    void onStorageMoved(String hash);

    void onStorageMoveFailed(String hash);
  }


  /**
   * Receives the index of each completed piece, forwarded from onPieceFinished without filtering.
   */
  public interface OnBigTorrentPieceCompletedListener {
    void onBigTorrentPieceCompleted(final int pieceIndex);
  }
}
