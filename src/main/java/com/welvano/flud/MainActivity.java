/*
 * Runs the main torrent-list screen and binds it to TorrentDownloaderService from onStart until
 * onStop, so every call into mService is guarded by mBound. A three-page pager shows the all,
 * queued and finished lists. notifyDataSetChangedToAll pushes the current mMode (normal, queue
 * editing or multi-select) to each list fragment, and a periodic refresh keeps the visible page up
 * to date. When the layout contains pager_torrent_status, the activity runs two-pane. A status
 * pager and a row of action buttons then act on the service's "big torrent", and refresh is driven
 * by a single-thread scheduled executor instead of a self-reposting Handler runnable. Incoming
 * VIEW intents (content, file, http, https, magnet) are only turned into add-torrent screens after
 * the service reports onInitialLoadFinished. A permission-guarded broadcast receiver lets other
 * components close or re-theme the activity.
 */
package com.welvano.flud;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvano.flud.fragments.EditTrackerDialogFragment;
import com.welvano.flud.fragments.FileChooserDialogFragment;
import com.welvano.flud.fragments.FileStatusFragment;
import com.welvano.flud.fragments.FolderChooserDialogWrapper;
import com.welvano.flud.fragments.FragmentForceRefreshInterface;
import com.welvano.flud.fragments.TorrentListAllFragment;
import com.welvano.flud.fragments.TorrentListFinishedFragment;
import com.welvano.flud.fragments.TorrentListFragmentInterface;
import com.welvano.flud.fragments.TorrentListQueuedFragment;
import com.welvano.flud.fragments.TorrentStatusFragment;
import com.welvano.flud.fragments.WifiOnlyPreferenceDialogFragment;
import com.welvano.flud.preferences.MainPreferenceActivity;
import com.welvano.flud.utils.Constants;
import com.welvano.flud.utils.FludPermissionUtils;
import com.welvano.flud.utils.FludUtils;
import com.welvano.utils.Assert;
import com.welvano.utils.Log;
import com.welvano.utils.RateThisAppDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The service calls back through the two listener interfaces, and the fragments and dialogs call
 * back through the other interfaces. Those calls can arrive while the service is not bound, so
 * most public entry points check mBound before using mService.
 */
public class MainActivity extends AppCompatActivity implements
        View.OnClickListener,
        TorrentDownloaderService.OnTorrentAddedListener,
        TorrentDownloaderService.OnTorrentListChangedListener,
        TorrentStatusFragmentsContainer,
        EditTrackerDialogFragment.EditTrackerListener,
        FileChooserDialogFragment.OnFileChosenListener,
        FileStatusFragment.ScheduledExecutorServiceProvider,
        RateThisAppDialog.OnClickListener {

    /**
     * Key in the default SharedPreferences that holds the selected list page. onPause writes it
     * and onCreate reads it back with default 0, the "all" page.
     */
    private static final String KEY_LAST_SAVED_PAGE = "last_saved_page";
    /**
     * Read in onCreate with default true. While it is true and no fragment tagged "wifiOnly"
     * exists, the Wi-Fi-only dialog is shown. This class only reads the flag.
     */
    public static final String PREF_FIRST_TIME_WIFI_ONLY = "firstTimeWifiOnly";
    /**
     * Constants for persistence.
     */
    public static final String PARCEL_MODE = "p_mode";
    /**
     * Bundle key for mPermissionDialogOutstanding. onCreate reads it before super.onCreate, so the
     * restored value is in place before onStart decides whether to ask for permissions again.
     */
    public static final String PARCEL_PERMISSION_DIALOG_OUTSTANDING = "p_perm_dialog_outstanding";

    /**
     * Log tag built from the fully qualified class name.
     */
    private static final String TAG = MainActivity.class.getName();

    /**
     * Menu items
     */
    public static final int MENU_SETTINGS = Menu.FIRST;
    /**
     * Every id in this block has a distinct value. The options menu and the multi-select action
     * mode both switch on these ids, in onOptionsItemSelected and onActionItemClicked.
     */
    public static final int MENU_REMOVE_TORRENT = Menu.FIRST + 1;
    public static final int MENU_ADD_MAGNET_URI = Menu.FIRST + 2;
    public static final int MENU_FORCE_RECHECK = Menu.FIRST + 3;
    public static final int MENU_SHUTDOWN = Menu.FIRST + 4;
    public static final int MENU_RESUME_ALL = Menu.FIRST + 5;
    public static final int MENU_PAUSE_ALL = Menu.FIRST + 6;
    public static final int MENU_MODIFY_QUEUE = Menu.FIRST + 7;
    public static final int MENU_PAUSE = Menu.FIRST + 8;
    public static final int MENU_RESUME = Menu.FIRST + 9;
    public static final int MENU_SELECT_ALL = Menu.FIRST + 10;
    public static final int MENU_RATE_THIS_APP = Menu.FIRST + 11;
    public static final int MENU_SEARCH = Menu.FIRST + 12;
    public static final int MENU_FEEDS = Menu.FIRST + 13;
    public static final int MENU_SESSION_STATUS = Menu.FIRST + 14;

    /**
     * Modes
     */
    public static final int MODE_NORMAL = 0;
    /**
     * MODE_MODIFYING_QUEUE is entered from the menu only when at least two torrents are queued.
     * MODE_MULTI_SELECT is set when the action mode is created. Both fall back to MODE_NORMAL on
     * back press, when the action mode is destroyed, or when the queue shrinks below two.
     */
    public static final int MODE_MODIFYING_QUEUE = 1;
    public static final int MODE_MULTI_SELECT = 2;

    /**
     * Passed to FludPermissionUtils when asking. onRequestPermissionsResult only handles results
     * that carry this code.
     */
    public static final int REQUEST_CODE_PERMISSION_REQUEST = 1;


    /**
     * Current list mode. notifyDataSetChangedToAll and instantiateItem hand it to each list
     * fragment. It is saved in onSaveInstanceState and restored in onRestoreInstanceState.
     */
    protected int mMode;
    /**
     * Guards startPeriodicRefresh and stopPeriodicRefresh, so that at most one refresh loop or
     * scheduled task is started per start/stop pair.
     */
    private boolean mIsPeriodicallyRefreshing;
    /**
     * True from the moment a permission request is made (or deferred because of a pending intent)
     * until a result arrives. It is persisted across recreation so a rotation during the system
     * dialog does not trigger a second request.
     */
    private boolean mPermissionDialogOutstanding = false;
    /**
     * Only meaningful while mBound is true. It is set in onServiceConnected and left as is on
     * unbind, so the bound flag, not a null check, decides whether it may be used.
     */
    private TorrentDownloaderService mService;
    /**
     * Set in onServiceConnected, cleared in onServiceDisconnected and onStop.
     */
    private boolean mBound;
    /**
     * Tab titles indexed by page position 0 to 2. The length matches
     * TorrentListFragmentPageAdapter.getCount, which returns 3.
     */
    private static final int[] titles = new int[]{
            R.string.all, R.string.queued, R.string.finished
    };


    /**
     * Delay in MS for updating list
     */
    public static final int STATUS_CHECKER_DELAY = 1500;

    /**
     * Torrent status fragment container related
     */
    public boolean mIsTwoPane;
    /**
     * Hash of the torrent shown in the status pane, or passed to ActivityTorrentStatus on phones.
     * When the current one becomes invalid or is removed, it is reset to the service's entry at
     * index 0.
     */
    public String mBigTorrentHash;


    /**
     * Torrent status fragment related
     */
    private LinearLayout mActionButtonsTablet;
    /**
     * Its icon shows play while the big torrent is paused and pause otherwise. Both clicks and
     * mStatusChecker update it.
     */
    private ImageButton mPauseResumeButtonTablet;

    /**
     * MainActivity view items
     */
    private ViewPager mPager;
    /**
     * Also reached through mPager.getAdapter() in updateStatus and the select-all action. Both
     * refer to this same instance.
     */
    private TorrentListFragmentPageAdapter mAdapter;
    private AdViewHelper mAdViewHelper;
    /**
     * Created when the activity is constructed on the main thread, so it posts to the main looper.
     * Both refresh paths end in mStatusChecker running here, which keeps list updates on the UI
     * thread.
     */
    Handler mHandler = new Handler();
    /**
     * False until the first onInitialLoadFinished. While it is false, handleIntent does nothing
     * and onCreateOptionsMenu only adds the settings, rate and shutdown items.
     */
    private boolean isInitialLoadFinished = false;
    /**
     * Set when the search view is placed in the action bar and cleared by removeSearchBar.
     * onBackPressed checks it before any mode handling.
     */
    private boolean mIsSearchViewDisplayed = false;
    /**
     * Exposed through getFloatingActionButton. A click on it opens the .torrent file chooser.
     */
    private FloatingActionButton mFloatingActionButton;
    private ViewPager mTorrentStatusPager;
    /**
     * Index of the status page selected before the current one. onTorrentStatusPageSelected uses
     * it to mark the old fragment invisible. It starts at 1, matching the page opened in onCreate.
     */
    private int mLastPage;
    private ActivityTorrentStatus.TorrentStatusFragmentPageAdapter mTorrentStatusFragmentPagerAdapter;
    /**
     * Non-null while the multi-select action mode is running. onDestroyActionMode sets it back to
     * null.
     */
    private ActionMode mActionMode;
    /**
     * Parsed from the theme preference in onCreate before setTheme. Being static, the value is
     * shared by all instances and stays set after this one is gone.
     */
    public static byte THEME;
    /**
     * Registration of both service listeners happens here rather than in onStart, because the
     * service reference only exists once binding completes. onStop removes the same two listeners.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            TorrentDownloaderService.LocalBinder binder = (TorrentDownloaderService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            mService.setOnTorrentListChangedListener(MainActivity.this);
            mService.setOnTorrentAddedListener(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Losing the connection closes the activity rather than leaving it with a stale
            // service reference. mBound is cleared first so pending callbacks bail out.
            mBound = false;
            finish();
        }
    };


    /**
     * Registered in onCreate with a broadcast permission and unregistered in onDestroy. SHUTDOWN
     * finishes the activity. APPLY_THEME recreates it, so onCreate reads the theme preference
     * again.
     */
    private BroadcastReceiver shutDownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Switching on a null String would throw a NullPointerException, so a broadcast
            // without an action is dropped here.
            if (action == null) {
                return;
            }
            switch (action) {
                case "com.welvano.flud.SHUTDOWN":
                    MainActivity.this.finish();
                    break;
                case "com.welvano.flud.APPLY_THEME":
                    recreate();
                    break;
            }
        }
    };

    /**
     * Runs on the main thread and refreshes only the visible list page. On phones it re-posts
     * itself every STATUS_CHECKER_DELAY ms and so forms the refresh loop. On tablets the executor
     * drives it instead, and each run also syncs the tablet button bar with the big torrent's
     * state.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            if (!mBound) {
                return;
            }
            if (!isFinishing()) {
                MainActivity.this.updateStatus();
                // Dropping any queued copy before re-posting keeps at most one pending instance.
                // This matters because both the executor task and this runnable post it.
                mHandler.removeCallbacks(mStatusChecker);
                if (!mIsTwoPane) {
                    mHandler.postDelayed(mStatusChecker, STATUS_CHECKER_DELAY);
                } else {
                    // The bar is hidden when the service has no valid big torrent. It is only made
                    // visible again outside multi-select, because startActionMode hides it while
                    // an action mode is active.
                    if (!mService.isBigTorrentValid()) {
                        mActionButtonsTablet.setVisibility(View.GONE);
                    } else if (mActionMode == null) {
                        mActionButtonsTablet.setVisibility(View.VISIBLE);
                    }
                    if (mService.isBigTorrentPaused()) {
                        mPauseResumeButtonTablet.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                    } else {
                        mPauseResumeButtonTablet.setImageResource(R.drawable.ic_pause_white_24dp);
                    }
                }
            }
        }
    };
    /**
     * Only used in two-pane mode. It is created in onCreate, and again in startPeriodicRefresh or
     * getScheduledExecutorService when it is null or shut down. onStop shuts it down and sets it
     * to null. Fragments also schedule work on it through the provider interface.
     */
    private ScheduledExecutorService mScheduledExecutorService;
    /**
     * Handle of the fixed-delay task started by startPeriodicRefresh. stopPeriodicRefresh cancels
     * it and sets it to null.
     */
    private ScheduledFuture<?> scheduledCheckerTask;
    /**
     * Runs on the executor thread. It posts mStatusChecker to the main thread for the list and the
     * buttons. When the status pager shows page 1, it also passes the service's big-torrent status
     * to that TorrentStatusFragment directly from this thread.
     */
    protected Runnable scheduledCheckerTablet = new Runnable() {
        @Override
        public void run() {
            if (!mBound) {
                return;
            }
            if (!isFinishing()) {
                MainActivity.this.mHandler.post(mStatusChecker);
                int currentItem = mTorrentStatusPager.getCurrentItem();
                if (currentItem == 1) {
                    TorrentStatusFragment fragment = (TorrentStatusFragment) mTorrentStatusFragmentPagerAdapter.getRegisteredFragment(1);
                    if (fragment != null) {
                        fragment.updateUsingStatus(mService.getBigTorrentStatus());
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The overflow-menu workaround runs before super.onCreate, so the ViewConfiguration flag
        // is already cleared when the action bar is set up.
        if (isMenuWorkaroundRequired()) {
            forceOverflowMenu();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme preference is stored as a string holding a byte value. Byte.parseByte throws
        // NumberFormatException for anything non-numeric. The theme is applied before
        // super.onCreate and setContentView so that inflated views pick it up.
        THEME = Byte.parseByte(prefs.getString(MainPreferenceActivity.KEY_THEME, Byte.toString(MainPreferenceActivity.THEME_LIGHT)));

        switch (THEME) {
            case MainPreferenceActivity.THEME_LIGHT:
                setTheme(R.style.AppTheme);
                break;
            case MainPreferenceActivity.THEME_DARK:
                setTheme(R.style.AppThemeDark);
                break;
            default:
                break;
        }

        // Restored here rather than in onRestoreInstanceState because onStart reads the flag, and
        // onStart runs before onRestoreInstanceState.
        if (savedInstanceState != null) {
            mPermissionDialogOutstanding = savedInstanceState.getBoolean(PARCEL_PERMISSION_DIALOG_OUTSTANDING);
        } else {
            mPermissionDialogOutstanding = false;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Configures the rate dialog's counters. onTorrentAdded reports significant events and
        // onRateNowClick receives the dialog's button.
        RateThisAppDialog.setSignificantEventThreshold(4);
        RateThisAppDialog.setRemindLaterThreshold(4);
        RateThisAppDialog.setListener(this);

        // wifi only dialog for first time; after recreation the FragmentManager restores it
        mPager = (ViewPager) findViewById(R.id.pager_torrent_list);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Showing the dialog only when no "wifiOnly" fragment exists prevents a second copy after
        // recreation, when the FragmentManager has already restored the first.
        if (sharedPreferences.getBoolean(PREF_FIRST_TIME_WIFI_ONLY, true)
                && getSupportFragmentManager().findFragmentByTag("wifiOnly") == null) {
            Log.d(TAG, "showing wifi only dialog");
            WifiOnlyPreferenceDialogFragment wifiOnlyPreferenceDialogFragment = WifiOnlyPreferenceDialogFragment.newInstance();
            wifiOnlyPreferenceDialogFragment.show(getSupportFragmentManager(), "wifiOnly");
        }

        Log.d(MainActivity.class.getCanonicalName(), "IS_PAID = false");
        mAdViewHelper = new AdViewHelper(this);

        // With three pages, a limit of 2 keeps all of them instantiated from any position. Every
        // list fragment therefore stays in registeredFragments and receives mode changes from
        // notifyDataSetChangedToAll.
        mPager.setOffscreenPageLimit(2);
        mFloatingActionButton = (FloatingActionButton) findViewById(R.id.fab);
        mFloatingActionButton.setOnClickListener(this);
        mAdapter = new TorrentListFragmentPageAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(0);

        TabLayout torrentListTabLayout = (TabLayout) findViewById(R.id.indicator_torrent_list);
        torrentListTabLayout.setTabsFromPagerAdapter(mAdapter);
        // The custom listener subclasses call the normal TabLayout/ViewPager syncing and then
        // onPageSelected. A newly shown list is therefore refreshed immediately instead of waiting
        // for the next tick.
        torrentListTabLayout.setOnTabSelectedListener(new FludViewPagerOnTabSelectedListener(mPager));
        mPager.addOnPageChangeListener(new FludTabLayoutOnPageChangeListener(torrentListTabLayout));
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // restore the last saved page
        int restoredPage = pref.getInt(KEY_LAST_SAVED_PAGE, 0);
        // Restores the saved page without animation. An unset key gives page 0.
        mPager.setCurrentItem(restoredPage, false);
        mTorrentStatusPager = (ViewPager) findViewById(R.id.pager_torrent_status);

        // The status pager only exists in the two-pane layout. Its presence alone decides
        // mIsTwoPane, and with it which refresh mechanism startPeriodicRefresh uses.
        if (mTorrentStatusPager != null) {
            mIsTwoPane = true;
            mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

            mTorrentStatusFragmentPagerAdapter = new ActivityTorrentStatus.TorrentStatusFragmentPageAdapter(getSupportFragmentManager(), getResources());
            mTorrentStatusPager.setAdapter(mTorrentStatusFragmentPagerAdapter);
            mTorrentStatusPager.setOffscreenPageLimit(2);
            // The status pane opens on page 1. That is the page scheduledCheckerTablet feeds with
            // status updates and that onTorrentStatusPageSelected triggers an immediate update
            // for.
            mLastPage = 1;
            TabLayout torrentStatusTabLayout = (TabLayout) findViewById(R.id.indicator_torrent_status);
            torrentStatusTabLayout.setTabsFromPagerAdapter(mTorrentStatusFragmentPagerAdapter);
            torrentStatusTabLayout.setOnTabSelectedListener(new FludTorrentStatusViewPagerOnTabSelectedListener(mTorrentStatusPager));
            mTorrentStatusPager.addOnPageChangeListener(new FludTorrentStatusTabLayoutOnPageChangeListener(torrentStatusTabLayout));
            mTorrentStatusPager.setCurrentItem(mLastPage);
            // One listener is shared by every child of the tablet button bar and dispatches on
            // view id. Every action targets the service's big torrent and is skipped while
            // unbound.
            final View.OnClickListener itemClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!mBound) {
                        return;
                    }
                    int id = view.getId();

                    if (id == R.id.pause_resume_button_tablet) {
                        // The icon is switched right away for feedback. The checker is then
                        // scheduled 150 ms later so that the list and the icon resync from the
                        // service's actual state.
                        if (!mService.isBigTorrentPaused()) {
                            // pause
                            mService.pauseBigTorrent();
                            mPauseResumeButtonTablet.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                        } else {
                            // resume
                            mService.resumeBigTorrent();
                            mPauseResumeButtonTablet.setImageResource(R.drawable.ic_pause_white_24dp);
                        }
                        mScheduledExecutorService.schedule(scheduledCheckerTablet, 150, TimeUnit.MILLISECONDS);
                    } else if (id == R.id.force_recheck_button_tablet) {
                        // Recheck needs confirmation. The checker is scheduled after either
                        // button, and the recheck itself only runs on OK.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case AlertDialog.BUTTON_POSITIVE:
                                        mService.forceBigTorrentRecheck();
                                        break;
                                    default:
                                        break;
                                }
                                mScheduledExecutorService.schedule(scheduledCheckerTablet, 150, TimeUnit.MILLISECONDS);
                                dialog.dismiss();
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setPositiveButton(android.R.string.ok, listener);
                        builder.setNegativeButton(android.R.string.cancel, listener);
                        builder.setTitle(getResources().getString(R.string.force_recheck_this));
                        builder.setMessage(R.string.partial_piece_loss);
                        builder.show();
                    } else if (id == R.id.force_reannounce_button_tablet) {
                        mService.forceBigTorrentReannounce();
                    } else if (id == R.id.save_torrent_file_button_tablet) {
                        // Saving the .torrent file is refused with a toast until the service
                        // reports metadata for the big torrent.
                        if (!mService.getBigTorrentHasMetadata()) {
                            Toast.makeText(MainActivity.this, R.string.metadata_not_downloaded, Toast.LENGTH_LONG).show();
                        } else {
                            // The folder chooser starts at the service's SD card root with request
                            // code 0. The chosen folder must be writable before anything is saved.
                            FolderChooserDialogWrapper folderChooserDialogWrapper = new FolderChooserDialogWrapper(
                                    MainActivity.this,
                                    R.string.save_torrent_to_folder,
                                    TorrentDownloaderService.SD_CARD_ROOT,
                                    0);
                            folderChooserDialogWrapper.setOnFolderChosenListener(new FolderChooserDialogWrapper.OnFolderChosenListener() {
                                @Override
                                public void onFolderChosen(FolderChooserDialogWrapper wrapper, String chosenFolder, int requestCode) {
                                    if (!FludUtils.canWriteToDirectory(new File(chosenFolder))) {
                                        Toast.makeText(MainActivity.this, R.string.dir_unwritable, Toast.LENGTH_SHORT).show();
                                    } else {
                                        String sha1 = mService.getBigSha1();
                                        if (sha1 != null) {
                                            String torrentName = mService.getBigTorrentOriginalName();
                                            Assert.assertNotNull(torrentName);
                                            // Characters outside letters, digits, dot and dash
                                            // become underscores, then the first 10 characters of
                                            // the hash are appended. For example, "My Show (S1)"
                                            // with hash "abcdef0123…" becomes
                                            // "My_Show__S1__abcdef0123.torrent".
                                            torrentName = torrentName.replaceAll("[^a-zA-Z0-9.-]", "_") + "_" + sha1.substring(0, 10) + ".torrent";
                                            String filePath = chosenFolder + "/" + torrentName;
                                            // The result of the service's save decides between the
                                            // success toast, which names the file, and the error
                                            // toast.
                                            boolean success = mService.saveTorrentFile(sha1, filePath);
                                            if (success) {
                                                Toast.makeText(MainActivity.this, getString(R.string.torrent_file_save_success, torrentName), Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(MainActivity.this, R.string.torrent_file_save_error, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onCreateNewFolder(String currentFolderPath, int requestCode, Runnable dialogShower) {

                                }
                            });
                            folderChooserDialogWrapper.show();
                        }
                    } else if (id == R.id.remove_torrent_button_tablet) {
                        // The delete_data checkbox in the dialog view decides whether
                        // removeBigTorrent also deletes downloaded data. Its message text is the
                        // big torrent's name.
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                        View dialogView = inflater.inflate(R.layout.delete_data_checkbox, null);
                        Assert.assertNotNull(dialogView);
                        final CheckBox cb = (CheckBox) dialogView.findViewById(R.id.delete_data);
                        TextView tv = (TextView) dialogView.findViewById(R.id.delete_message);
                        tv.setText(mService.getBigTorrentName());
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case AlertDialog.BUTTON_POSITIVE:
                                        mService.removeBigTorrent(cb.isChecked());
                                        Toast.makeText(MainActivity.this, R.string.torrent_remove_success, Toast.LENGTH_LONG).show();
                                        break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        };
                        builder.setPositiveButton(android.R.string.ok, listener);
                        builder.setNegativeButton(android.R.string.cancel, listener);
                        builder.setTitle(getResources().getString(R.string.remove_this)
                                + " " + getResources().getString(R.string.torrents_will_begone));
                        builder.setView(dialogView);
                        builder.show();
                    } else if (id == R.id.share_magnet_link_button_tablet) {
                        // No share sheet appears when the service has no magnet URI. A missing
                        // handler for ACTION_SEND is swallowed.
                        String shareBody = mService.getBigTorrentMagnetUri();
                        if (shareBody != null) {
                            Intent sharingIntent = new Intent();
                            sharingIntent.setAction(Intent.ACTION_SEND);
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                            sharingIntent.setType("text/plain");
                            try {
                                startActivity(sharingIntent);
                            } catch (ActivityNotFoundException ignored) {
                                // do nothing
                            }
                        }
                    } else if (id == R.id.torrent_settings_button_tablet) {
                        // Item indexes follow the order of R.array.torrent_settings_array: 0 opens
                        // the tracker editor, 1 sets the download limit, 2 sets the upload limit.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0: // trackers option
                                        showEditTrackersDialogFragment();
                                        break;
                                    case 1: // max dl
                                        showSpeedPreferenceAndSet(true);
                                        break;
                                    case 2: // max ul
                                        showSpeedPreferenceAndSet(false);
                                        break;
                                    default:
                                        break;

                                }
                            }
                        };
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(R.string.torrent_settings)
                                .setItems(R.array.torrent_settings_array, listener)
                                .create()
                                .show();
                    }
                }
            };
            // A long press shows the button's label as a toast. The pause/resume label follows the
            // current state and shows "resume" while unbound. Unknown ids fall back to the remove
            // label.
            final View.OnLongClickListener longItemClickListener = new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    int stringId = R.string.resume;
                    int id = view.getId();
                    if (id == R.id.pause_resume_button_tablet) {
                        stringId = mBound && !mService.isBigTorrentPaused() ? R.string.pause : R.string.resume;

                    } else if (id == R.id.force_recheck_button_tablet) {
                        stringId = R.string.force_recheck;

                    } else if (id == R.id.force_reannounce_button_tablet) {
                        stringId = R.string.force_reannounce;

                    } else if (id == R.id.share_magnet_link_button_tablet) {
                        stringId = R.string.share_magnet_uri;

                    } else if (id == R.id.torrent_settings_button_tablet) {
                        stringId = R.string.torrent_settings;

                    } else if (id == R.id.save_torrent_file_button_tablet) {
                        stringId = R.string.save_torrent_file;

                    } else if (id == R.id.remove_torrent_button_tablet) {
                        stringId = R.string.remove_torrent;
                    } else {
                        stringId = R.string.remove_torrent;
                    }
                    Toast.makeText(MainActivity.this, stringId, Toast.LENGTH_SHORT).show();
                    return true;
                }
            };
            mActionButtonsTablet = (LinearLayout) findViewById(R.id.action_buttons_tablet);
            mPauseResumeButtonTablet = (ImageButton) findViewById(R.id.pause_resume_button_tablet);
            // Every child of the button bar gets both listeners, so a new button only needs an id
            // branch in each listener.
            int count = mActionButtonsTablet.getChildCount();
            for (int i = 0; i < count; i++) {
                View button = mActionButtonsTablet.getChildAt(i);
                if (button != null) {
                    button.setOnClickListener(itemClickListener);
                    button.setOnLongClickListener(longItemClickListener);
                }
            }
        } else {
            mIsTwoPane = false;
        }

        // Passing the permission to registerReceiver means only senders holding
        // com.welvano.flud.permission.CONTROL can deliver these two actions to this receiver.
        IntentFilter filter = new IntentFilter("com.welvano.flud.SHUTDOWN");
        filter.addAction("com.welvano.flud.APPLY_THEME");
        registerReceiver(shutDownReceiver, filter, "com.welvano.flud.permission.CONTROL", null);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState called");
        // Only the mode and the permission flag survive recreation. Selection state lives in the
        // service.
        outState.putInt(PARCEL_MODE, mMode);
        outState.putBoolean(PARCEL_PERMISSION_DIALOG_OUTSTANDING, mPermissionDialogOutstanding);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored after onCreate. If the saved mode was multi-select, onInitialLoadFinished
        // reopens the action mode without clearing the service's checked torrents.
        mMode = savedInstanceState.getInt(PARCEL_MODE, MODE_NORMAL);
    }


    @Override
    protected void onStart() {
        Log.d(TAG, "onStart called");
        Intent intent = new Intent(this, TorrentDownloaderService.class);
        // Starting the service before binding keeps it running after onStop unbinds.
        // BIND_AUTO_CREATE also covers the bind on its own.
        startService(intent);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        mAdViewHelper.registerNetworkStateChangedReceiver();
        // With a pending VIEW intent no permission request is made, but the flag is still set.
        // Later onStart calls also skip asking until a permission result clears it.
        if (isIntentPending()) {
            mPermissionDialogOutstanding = true;
        } else if (!mPermissionDialogOutstanding) {
            FludPermissionUtils.askForPermissionsIfApplicable(this, REQUEST_CODE_PERMISSION_REQUEST);
            mPermissionDialogOutstanding = true;
        }
        super.onStart();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent called");
        // The new intent replaces the stored one so handleIntent reads it. If the initial load has
        // not finished, handleIntent returns early and onInitialLoadFinished processes it later.
        setIntent(intent);
        handleIntent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;

        // Items that need service data are only added after the initial load.
        // onInitialLoadFinished calls supportInvalidateOptionsMenu to rebuild the menu with them.
        // Before that, only the settings, rate and shutdown items exist.
        if (isInitialLoadFinished) {
            item = menu.add(0, MENU_SEARCH, 1, R.string.search_torrent);
            item.setIcon(R.drawable.ic_search_white_24dp);
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item = menu.add(0, MENU_ADD_MAGNET_URI, 1, R.string.add_magnet_uri);
            item.setIcon(R.drawable.menu_add_magnet);
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item = menu.add(0, MENU_FEEDS, 1, R.string.feeds);
            item.setIcon(R.drawable.menu_rss_dark);
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item = menu.add(0, MENU_RESUME_ALL, 1, R.string.resume_all);
            item.setIcon(R.drawable.ic_play_arrow_white_24dp);
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item = menu.add(0, MENU_PAUSE_ALL, 1, R.string.pause_all);
            item.setIcon(R.drawable.ic_pause_white_24dp);
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item = menu.add(0, MENU_MODIFY_QUEUE, 2, R.string.modify_queue);
            item.setIcon(R.drawable.ic_edit_white_24dp);
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item = menu.add(0, MENU_SESSION_STATUS, 2, R.string.session_status);
            item.setIcon(R.drawable.ic_error_outline_white_24dp);
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        item = menu.add(0, MENU_SETTINGS, 3, R.string.settings);
        item.setIcon(R.drawable.ic_settings_white_24dp);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);
        item = menu.add(0, MENU_RATE_THIS_APP, 3, R.string.rate_this_app);
        item.setIcon(R.drawable.ic_thumb_up_white_24dp);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);
        item = menu.add(0, MENU_SHUTDOWN, 3, R.string.shutdown);
        item.setIcon(R.drawable.ic_power_settings_new_white_24dp);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow is only enabled while the search bar is shown, so it acts as the bar's
            // close button.
            case android.R.id.home: {
                // remove overlay search bar
                removeSearchBar();
                return true;
            }
            case MENU_SESSION_STATUS: {
                startActivity(new Intent(this, SessionStatusActivity.class));
                return true;
            }
            case MENU_FEEDS: {
                startActivity(new Intent(this, FeedsMainActivity.class));
                return true;
            }
            // A SearchView built in the action bar's themed context replaces the title. Its
            // searchable info comes from TorrentSearchActivity's component, which supplies
            // recent-query suggestions.
            case MENU_SEARCH: {
                ActionBar actionBar = getSupportActionBar();
                final SearchView searchView = new SearchView(actionBar.getThemedContext());
                SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
                if (searchManager != null) {
                    SearchableInfo searchableInfo = searchManager.getSearchableInfo(
                            new ComponentName(getComponentName().getPackageName(),
                                    TorrentSearchActivity.class.getName()));
                    searchView.setSearchableInfo(searchableInfo);
                }
                // we will provide our custom search view instead of icon
                searchView.setIconified(false);
                actionBar.setCustomView(searchView);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                searchView.setQueryHint(getString(com.welvano.flud.R.string.search_for_torrent));
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        // The query goes to a generic web search with " torrent" appended, so
                        // "ubuntu" becomes "ubuntu torrent". This happens unless the external
                        // search app is installed and the provider preference is not the default,
                        // in which case TorrentSearchActivity gets the bare query.
                        String searchEngine = preferences.getString("def_search_provider", "flud_google_search");
                        if (!FludUtils.isAppInstalled(getPackageManager(), "org.transdroid.search")
                                || searchEngine.equals("flud_google_search")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                                intent.putExtra(SearchManager.QUERY, query + " torrent");
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                Log.e(TAG, "Web browser is not installed.");
                            }
                        } else {
                            Intent intent = new Intent(MainActivity.this, TorrentSearchActivity.class);
                            intent.setAction(Intent.ACTION_SEARCH);
                            intent.putExtra(SearchManager.QUERY, query);
                            startActivity(intent);
                        }
                        // update search query suggestion
                        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(MainActivity.this,
                                TorrentSearchRecentSuggestionsProvider.AUTHORITY, TorrentSearchRecentSuggestionsProvider.MODE);
                        suggestions.saveRecentQuery(query, null);
                        // stop floating search
                        removeSearchBar();
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }
                });

                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        removeSearchBar();
                        return true;
                    }
                });

                // put the clicked suggestion into the query field without submitting it
                searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                    @Override
                    public boolean onSuggestionSelect(int i) {
                        return false;
                    }

                    @Override
                    public boolean onSuggestionClick(int i) {
                        // The suggestion's first text column is copied into the field with
                        // submit=false, so the user can still edit it before searching.
                        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(i);
                        String query = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
                        searchView.setQuery(query, false);
                        return true;
                    }
                });

                // The flag is set here, after the view is installed, so that onBackPressed and the
                // home item remove this search bar first.
                mIsSearchViewDisplayed = true;
                // show keyboard and give focus to text view
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                return true;
            }
            case MENU_SETTINGS:
                startActivity(new Intent(this, MainPreferenceActivity.class));
                return true;
            case MENU_RESUME_ALL:
                // Resume-all and pause-all are sent as broadcasts rather than service calls, so
                // these items do not depend on mBound.
                sendBroadcast(new Intent("com.welvano.flud.RESUME_ALL_TORRENTS"));
                return true;
            case MENU_PAUSE_ALL:
                sendBroadcast(new Intent("com.welvano.flud.PAUSE_ALL_TORRENTS"));
                return true;
            case MENU_MODIFY_QUEUE: {
                // Reordering needs at least two queued torrents. With 0 or 1, a toast explains why
                // and the mode stays unchanged.
                int size = mService.getQueuedTorrentCount();
                if (size == 0) {
                    Toast.makeText(this,
                            R.string.no_queued_torrents,
                            Toast.LENGTH_LONG)
                            .show();
                } else if (size == 1) {
                    Toast.makeText(this,
                            R.string.one_queued_torrent,
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    // Queue editing switches to page 1, the queued list, and pushes the new mode
                    // to all list fragments.
                    mMode = MODE_MODIFYING_QUEUE;
                    mPager.setCurrentItem(1, true);
                    notifyDataSetChangedToAll();
                }
                return true;
            }
            case MENU_ADD_MAGNET_URI: {
                final View view = LayoutInflater.from(this).inflate(R.layout.magnet_uri_editext, null);
                Assert.assertNotNull(view);
                final EditText editText = (EditText) view.findViewById(R.id.magnet_uri_edittext);
                Assert.assertNotNull(editText);
                // The field is prefilled from the clipboard only when the text parses as a URI
                // with a magnet, http or https scheme. A clipboard read that throws
                // IllegalStateException leaves the field empty.
                ClipboardManager cm = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
                CharSequence text = null;
                try {
                    text = cm.getText();
                } catch (IllegalStateException ignored) {
                }
                if (text != null) {
                    String clipText = text.toString();
                    try {
                        URI uri = new URI(clipText);
                        String scheme = uri.getScheme();
                        if (scheme != null
                                && (scheme.equals("magnet") || scheme.equals("http") || scheme.equals("https"))) {
                            editText.setText(clipText);
                        }
                    } catch (URISyntaxException ignored) {
                    }
                }
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                Editable editable = editText.getText();
                                // Input is trimmed before parsing. An empty field parses as a URI
                                // with no scheme and produces the invalid_url toast, as does text
                                // that fails to parse.
                                String text = editable != null
                                        ? editable.toString().trim()
                                        : "";
                                try {
                                    URI uri = new URI(text);
                                    String scheme = uri.getScheme();
                                    if (scheme != null) {
                                        // A magnet scheme goes to AddMagnetUriActivity as a
                                        // string. Any other scheme, for example ftp, is passed to
                                        // AddTorrentActivity as a Uri link.
                                        if (scheme.equals("magnet")) {
                                            Intent startMagnetActivity = new Intent(MainActivity.this,
                                                    AddMagnetUriActivity.class);
                                            startMagnetActivity.putExtra("magnet", text);
                                            startActivity(startMagnetActivity);
                                        } else { // any other scheme is treated as a torrent link
                                            Intent startTorrentActivity = new Intent(MainActivity.this,
                                                    AddTorrentActivity.class);
                                            startTorrentActivity.putExtra("t_link", Uri.parse(uri.toString()));
                                            startActivity(startTorrentActivity);
                                        }
                                    } else {
                                        Toast.makeText(MainActivity.this,
                                                R.string.invalid_url,
                                                Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                } catch (URISyntaxException e) {
                                    Toast.makeText(MainActivity.this,
                                            R.string.invalid_url,
                                            Toast.LENGTH_SHORT)
                                            .show();
                                }
                                break;
                            default:
                                break;
                        }
                        dialog.dismiss();
                    }
                };
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.paste_magnet_uri)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .create();
                // set focus to edit text
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
                dialog.show();
                return true;
            }
            case MENU_SHUTDOWN:
                // This activity's own shutDownReceiver also receives the broadcast and finishes
                // it.
                sendBroadcast(new Intent("com.welvano.flud.SHUTDOWN"));
                return true;
            case MENU_RATE_THIS_APP:
                // Same path as the rate dialog's "rate now" button.
                MainActivity.openMarketLink(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult called");
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_REQUEST: {
                // Clearing the flag on the result lets a later onStart ask again if permissions
                // are still missing.
                mPermissionDialogOutstanding = false;
                onRequestPermissionsResult(this, permissions, grantResults);
            }
        }
    }

    /**
     * Scans the results for a granted WRITE_EXTERNAL_STORAGE and stops at the first one. If the
     * "was_save_path_reset" preference is set, it rebuilds the save_path preference, clears the
     * flag and returns true; otherwise it returns false. If the app's external files directory is
     * then not writable, it relaunches the launcher activity in a fresh task.
     */
    public static boolean onRequestPermissionsResult(@NonNull Context context,
                                                     @NonNull String[] permissions,
                                                     @NonNull int[] grantResults) {
        boolean needRestart = false;
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, Manifest.permission.WRITE_EXTERNAL_STORAGE + " is granted");
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                needRestart = preferences.getBoolean("was_save_path_reset", false);
                if (needRestart) {
                    Log.d(TAG, "Save path was reset. Setting up again.");
                    TorrentDownloaderService.setUpDefaultPathPreference(context, preferences, "save_path");
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("was_save_path_reset", false);
                    editor.apply();
                }
                File dir = context.getExternalFilesDir(null);
                if (!FludUtils.canWriteToDirectory(dir)) {
                    Intent intent = context.getPackageManager()
                            .getLaunchIntentForPackage(context.getPackageName());
                    // restart the app's main task
                    ComponentName mainActivity = intent.getComponent();
                    // makeRestartActivityTask clears the existing task and starts the launch
                    // activity at its root, so the whole app restarts with the new permission.
                    Intent mainIntent = Intent.makeRestartActivityTask(mainActivity);
                    context.startActivity(mainIntent);
                }
                break;
            }
        }
        return needRestart;
    }

    @Override
    public void onApplyTrackers(String[] trackers) {
        // Trackers from the editor dialog apply to the big torrent. While unbound they are
        // dropped.
        if (mBound) {
            mService.setBigTrackerNames(trackers);
        }
    }

    /**
     * Reverses the setup done for MENU_SEARCH: it hides the custom view, restores the title and
     * removes the up arrow.
     */
    void removeSearchBar() {
        ActionBar actionBar = getSupportActionBar();
        View customView = actionBar.getCustomView();
        if (customView != null) {
            customView.setVisibility(View.GONE);
        }
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        mIsSearchViewDisplayed = false;
    }

    // called after init services
    @Override
    public void onInitialLoadFinished() {
        // set the torrent status tab
        if (mIsTwoPane) {
            // In two-pane mode the status pane keeps the service's existing big torrent. Otherwise
            // it takes the torrent at index 0, and with an empty list it leaves both the hash and
            // the buttons unchanged.
            String sha1 = mService.getBigSha1();
            if (sha1 == null) {
                // set the 0th torrent as big torrent
                sha1 = mService.getSha1(0);
                if (sha1 != null) {
                    mService.setBigTorrent(sha1);
                    mActionButtonsTablet.setVisibility(View.VISIBLE);
                    mBigTorrentHash = sha1;
                }
            } else {
                mBigTorrentHash = sha1;
            }
        }

        // The first call alone turns on the full menu and reopens a restored multi-select action
        // mode. Every call still handles the intent and refreshes.
        if (!isInitialLoadFinished) {
            isInitialLoadFinished = true;
            if (mMode == MODE_MULTI_SELECT) {
                startActionMode(false);
            }
            supportInvalidateOptionsMenu();
        }

        // The intent is handled here because handleIntent ignores intents until the flag above is
        // set. The lists are then refreshed and periodic refresh is started.
        handleIntent();
        notifyDataSetChangedToAll();
        startPeriodicRefresh();
    }

    /**
     * Applies the same test as handleIntent without consuming the intent. Intents flagged as
     * launched from history are ignored so that reopening from recents does not add the same
     * torrent again.
     */
    private boolean isIntentPending() {
        boolean fileHandlerIntent;
        Intent intent = getIntent();

        int flags = intent != null ? intent.getFlags() : 0;
        boolean launchedFromHistory = (flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
        fileHandlerIntent = !launchedFromHistory && intent != null && intent.getData() != null;
        if (fileHandlerIntent) {
            String scheme = intent.getScheme();
            if (scheme != null) {
                switch (scheme) {
                    case "content":
                    case "http":
                    case "https":
                    case "magnet":
                    case "file":
                        return true;
                    default:
                        break;
                }
            }
        }
        return false;
    }

    private void handleIntent() {
        // Returning early leaves the intent in place, so onInitialLoadFinished processes it later.
        if (!isInitialLoadFinished) {
            return;
        }
        Intent intent = getIntent();
        boolean fileHandlerIntent;
        int flags = intent != null ? intent.getFlags() : 0;
        boolean launchedFromHistory = (flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
        fileHandlerIntent = !launchedFromHistory && intent != null && intent.getData() != null;
        if (!fileHandlerIntent) {
            return;
        }
        String scheme = intent.getScheme();
        if (scheme != null) {
            // cases for different scheme
            switch (scheme) {
                case "content": {
                    // The content stream is copied into "flud.torrent" in the download cache
                    // directory. The app cache is used instead when that directory is missing or
                    // unwritable, or when its free space is below in.available(), the count the
                    // stream reports as readable without blocking. The fixed name means each
                    // import overwrites the previous copy.
                    try (BufferedInputStream in = new BufferedInputStream(
                                getContentResolver().openInputStream(intent.getData()))) {
                        File downloadDir = Environment.getDownloadCacheDirectory();
                        if (!downloadDir.exists()
                                || downloadDir.getFreeSpace() < in.available()
                                || !downloadDir.canWrite()) {
                            downloadDir = getCacheDir();
                        }
                        File tempTorrentFile = new File(downloadDir, "flud.torrent");
                        try (FileOutputStream out = new FileOutputStream(tempTorrentFile)) {
                            int len;
                            byte[] temp = new byte[4096];
                            // Copies in 4096-byte chunks until read returns -1. The output stream
                            // is closed by its try block before AddTorrentActivity is started with
                            // the path.
                            while ((len = in.read(temp)) != -1) {
                                out.write(temp, 0, len);
                            }
                        }

                        Intent startAddTorrentActivity = new Intent(this, AddTorrentActivity.class);
                        startAddTorrentActivity.putExtra("t_file", tempTorrentFile.getAbsolutePath());
                        startActivity(startAddTorrentActivity);
                    } catch (FileNotFoundException e) {
                        Toast.makeText(this,
                                R.string.torrent_invalid,
                                Toast.LENGTH_LONG)
                                .show();
                    } catch (IOException e) {
                        Toast.makeText(this,
                                R.string.torrent_file_save_error,
                                Toast.LENGTH_LONG)
                                .show();
                    } catch (SecurityException e) {
                        // access to the content is no longer granted; ignore it
                        Log.e(TAG, "Intent was reopened for some reason");
                    }
                    break;
                }
                case "file": {
                    String uri = intent.getData().getPath();
                    Intent startTorrentActivity = new Intent(this, AddTorrentActivity.class);
                    startTorrentActivity.putExtra("t_file", uri);
                    startActivity(startTorrentActivity);
                    break;
                }

                case "http":
                case "https":
                    Uri uri = intent.getData();
                    if (uri != null) {
                        // The decoded form is only logged. AddTorrentActivity receives the
                        // original Uri.
                        String link = Uri.decode(uri.toString());
                        Log.d(MainActivity.class.getName(), "Link is = " + link);
                        Intent startTorrentActivity = new Intent(this, AddTorrentActivity.class);
                        startTorrentActivity.putExtra("t_link", uri);
                        startActivity(startTorrentActivity);
                    }
                    break;
                case "magnet":
                    // Magnet links are percent-decoded before being passed on as a plain string.
                    String link = Uri.decode(intent.getDataString());
                    Intent startMagnetActivity = new Intent(this, AddMagnetUriActivity.class);
                    startMagnetActivity.putExtra("magnet", link);
                    startActivity(startMagnetActivity);
                    break;
                default:
                    break;
            }
        }
        // Clearing the data and the stored intent prevents the same link or file from being
        // processed again on a later onInitialLoadFinished. The null checks above cover the null
        // intent that getIntent then returns.
        intent.setData(null); // avoid reopening torrent
        setIntent(null);  // avoid repeatedly reopening activity
    }


    /**
     * Refreshes only the visible list page. The other pages are updated by
     * notifyDataSetChangedToAll or when they are selected.
     */
    private void updateStatus() {
        int currentItem = mPager.getCurrentItem();
        TorrentListFragmentInterface tlfi = (TorrentListFragmentInterface) ((TorrentListFragmentPageAdapter) mPager.getAdapter())
                .getRegisteredFragment(currentItem);

        if (tlfi != null) {
            tlfi.notifyDataSetChanged(mService);
        }
    }


    /**
     * Initialize variables and start periodic refresh of torrents.
     */
    public void startPeriodicRefresh() {
        // Two-pane uses the executor task with no initial delay. Single-pane posts mStatusChecker
        // once, and it then re-posts itself. The flag prevents a second loop.
        if (!mIsPeriodicallyRefreshing) {
            if (mIsTwoPane) {
                if (mScheduledExecutorService == null || mScheduledExecutorService.isShutdown()) {
                    mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
                }
                // cancel previous task if it is running
                if (scheduledCheckerTask != null && !scheduledCheckerTask.isCancelled()) {
                    // Any earlier task is cancelled with interruption before a new one is
                    // scheduled, so only one fixed-delay checker runs.
                    scheduledCheckerTask.cancel(true);
                }
                scheduledCheckerTask =
                        mScheduledExecutorService
                                .scheduleWithFixedDelay(
                                        scheduledCheckerTablet,
                                        0,  // no initial delay
                                        STATUS_CHECKER_DELAY, TimeUnit.MILLISECONDS);
            } else {
                mHandler.post(mStatusChecker);
            }
            mIsPeriodicallyRefreshing = true;
        }
    }

    /**
     * Stop all updates related to refresh.
     */
    public void stopPeriodicRefresh() {

        // Cancels with false so a check already running on the executor finishes. Removing the
        // Handler callback stops the single-pane loop.
        if (mIsPeriodicallyRefreshing) {
            mHandler.removeCallbacks(mStatusChecker);
            if (scheduledCheckerTask != null) {
                // cancel without interrupting a running check
                scheduledCheckerTask.cancel(false);
                scheduledCheckerTask = null;
            }
            mIsPeriodicallyRefreshing = false;
        }
    }

    /**
     * Leaves queue-editing mode when fewer than two torrents remain queued. For example, with 2
     * queued and one finishing, the count is 1 and the mode becomes normal. Refresh is stopped
     * while every registered list fragment gets the mode and a full reload, then restarted.
     */
    private void notifyDataSetChangedToAll() {
        if (!mBound || isFinishing()) {
            return;
        }
        if (mMode == MODE_MODIFYING_QUEUE && mService.getQueuedTorrentCount() < 2) {
            mMode = MODE_NORMAL;
        }
        stopPeriodicRefresh();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            TorrentListFragmentInterface tlfi = (TorrentListFragmentInterface) mAdapter.getRegisteredFragment(i);
            if (tlfi != null) {
                tlfi.setModeAndRefreshAll(mMode, mService);
            }
        }
        startPeriodicRefresh();
    }

    /**
     * Called from the list fragments; forwards the request to the service.
     */
    public void resumeTorrent(int position) {
        // Called from the list fragments with a list position. The service resolves the position,
        // and calls while unbound are dropped.
        if (!mBound) {
            return;
        }
        mService.resumeTorrent(position);
    }


    /**
     * Like resumeTorrent(), forwards the request to the service.
     */
    public void pauseTorrent(int position) {
        // Same contract as resumeTorrent: the service resolves the position, and calls while
        // unbound are dropped.
        if (!mBound) {
            return;
        }
        mService.pauseTorrent(position);
    }


    public void queueUp(int position) {
        if (!mBound) {
            return;
        }
        // Moves the torrent at this position up in the service's queue. Calls while unbound are
        // dropped.
        mService.queueUp(position);
    }


    public void queueDown(int position) {
        if (!mBound) {
            return;
        }
        // Moves the torrent at this position down in the service's queue. Calls while unbound are
        // dropped.
        mService.queueDown(position);
    }


    @Override
    public void beforeTorrentListChanged() {
        // Refresh is paused while the service changes its list. onTorrentListChanged restarts it
        // through notifyDataSetChangedToAll.
        stopPeriodicRefresh();
    }


    @Override
    public void onTorrentListChanged() {
        if (isFinishing()) {
            return;
        }
        // If the big torrent became invalid, the pane switches to index 0 and the status fragments
        // are redrawn before the lists reload.
        if (mIsTwoPane && mBound && !mService.isBigTorrentValid()) {
            mBigTorrentHash = mService.getSha1(0);
            mService.setBigTorrent(mBigTorrentHash);
            mActionButtonsTablet.setVisibility(View.VISIBLE);
            forceRefreshStatusFragments();
        }
        notifyDataSetChangedToAll();
    }

    @MainThread
    @Override
    public void onTorrentAdded(@NonNull String hash) {
        Log.d(TAG, "onTorrentAdded called");
        if (isFinishing()) {
            return;
        }

        // adding a torrent counts as a significant event for the rate dialog
        RateThisAppDialog.reachedSignificantEvent(this);
    }

    /**
     * Redraws every registered status fragment. Page 1 additionally gets fresh big-torrent status
     * when a service reference exists. It does nothing in single-pane mode.
     */
    void forceRefreshStatusFragments() {
        if (mIsTwoPane) {
            for (int i = 0; i < mTorrentStatusFragmentPagerAdapter.getCount(); i++) {
                FragmentForceRefreshInterface fragment = (FragmentForceRefreshInterface) mTorrentStatusFragmentPagerAdapter.getRegisteredFragment(i);
                if (fragment != null) {
                    fragment.forceRefreshViews();
                }
            }
            TorrentStatusFragment fragment = (TorrentStatusFragment) mTorrentStatusFragmentPagerAdapter.getRegisteredFragment(1);
            if (fragment != null && mService != null) {
                fragment.updateUsingStatus(mService.getBigTorrentStatus());
            }
        }
    }


    @Override
    public void onTorrentRemoved(String sha1hash) {
        Log.d(MainActivity.class.getName(), "onTorrentRemoved called");
        // Only removal of the torrent shown in the status pane needs handling here. runOnUiThread
        // runs the body immediately when already on the main thread and posts it otherwise.
        if (mIsTwoPane && mBigTorrentHash != null && mBigTorrentHash.equals(sha1hash)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mBound) {
                        mBigTorrentHash = mService.getSha1(0);
                        mService.setBigTorrent(mBigTorrentHash);
                        mActionButtonsTablet.setVisibility(View.VISIBLE);
                    }
                    forceRefreshStatusFragments();
                    notifyDataSetChangedToAll();
                }
            });
        }
    }


    @Override
    public void onFileChosen(FileChooserDialogFragment fileChooserDialogFragment, String chosenFile, int requestCode) {
        // The parent folder of the chosen file is remembered, so the next chooser opens there,
        // provided it still is a directory.
        File file = new File(chosenFile);
        File parentDir = file.getParentFile();
        if (parentDir != null && parentDir.isDirectory()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("choose_torrent_path", parentDir.getAbsolutePath());
            editor.apply();
        }
        Intent intent = new Intent(this, AddTorrentActivity.class);
        intent.putExtra("t_file", chosenFile);
        startActivity(intent);
    }


    @Override
    protected void onResume() {
        super.onResume();
        mAdViewHelper.resumeAd();
    }


    @Override
    protected void onPause() {
        // The selected list page is saved in onPause, which runs before the activity can be
        // stopped or killed, so onCreate can restore it.
        mAdViewHelper.pauseAd();
        if (mPager != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(KEY_LAST_SAVED_PAGE, mPager.getCurrentItem());
            editor.apply();
        }
        super.onPause();
    }


    @Override
    protected void onStop() {
        Log.d(TAG, "onStop called");
        // Periodic refresh stops first. In two-pane mode the executor is then shut down, waiting
        // up to 5 seconds for a running check. The reference is set to null, and
        // startPeriodicRefresh or getScheduledExecutorService recreate it.
        stopPeriodicRefresh();
        if (mIsTwoPane) {
            mScheduledExecutorService.shutdown();
            try {
                mScheduledExecutorService.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }
        mAdViewHelper.unregiterNetworkStateChangedReceiver();
        mScheduledExecutorService = null;

        if (mBound) {
            // Both listeners set on connect are removed; onStart binds again and the connection
            // sets them again.
            mService.unsetOnTorrentListChangedListener(this);
            mService.unsetOnTorrentAddedListener(this);
            mBound = false;
        }
        // Released even when the connection has not arrived yet, since onStart always binds.
        unbindService(mConnection);
        super.onStop();
    }

    /**
     * The receiver registered in onCreate is removed here. IllegalArgumentException, thrown when
     * it is not registered, is ignored.
     */
    @Override
    protected void onDestroy() {
        // destroy ad and unregister broadcast receiver
        mAdViewHelper.destroyAd();
        try {
            unregisterReceiver(shutDownReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On devices that need the workaround, the menu key's down event is consumed and onKeyUp
        // opens the options menu instead.
        if (keyCode == KeyEvent.KEYCODE_MENU && isMenuWorkaroundRequired()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && isMenuWorkaroundRequired()) {
            openOptionsMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }


    /**
     * Clears the permanent menu key flag so that the overflow menu is shown.
     */
    @SuppressWarnings("JavaReflectionMemberAccess")
    private void forceOverflowMenu() {
        // Sets ViewConfiguration's private sHasPermanentMenuKey to false by reflection, so the
        // action bar shows an overflow button. If the field is absent or inaccessible, only a
        // warning is logged.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field mMenuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (mMenuKeyField != null) {
                mMenuKeyField.setAccessible(true);
                mMenuKeyField.setBoolean(config, false);
            }
        } catch (IllegalAccessException | NoSuchFieldException e) {
            Log.w(TAG, "Failed to force overflow menu.");
        }
    }

    /**
     * Whether the device needs the menu key workaround.
     */
    public static boolean isMenuWorkaroundRequired() {
        // True only below KitKat, and only for devices matched by one manufacturer string or one
        // device string.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                && ("LGE".equalsIgnoreCase(Build.MANUFACTURER) || "E6710".equalsIgnoreCase(Build.DEVICE));
    }


    /**
     * Makes the tapped row the big torrent. Phones open ActivityTorrentStatus with its hash, while
     * two-pane shows the button bar and redraws the status pane.
     */
    public void onItemClick(int position) {
        mBigTorrentHash = mService.getSha1(position);
        mService.setBigTorrent(mBigTorrentHash);
        if (!mIsTwoPane) {
            Intent intent = new Intent(this, ActivityTorrentStatus.class);
            intent.putExtra("p_sha1", mBigTorrentHash);
            startActivity(intent);
        } else {
            mActionButtonsTablet.setVisibility(View.VISIBLE);
            forceRefreshStatusFragments();
        }
    }


    @Override
    public void onBackPressed() {
        // Back closes the search bar first, then leaves queue editing, then clears the selection
        // and ends multi-select while bound. Only when none of these apply does the activity go
        // back.
        if (mIsSearchViewDisplayed) {
            removeSearchBar();
        } else if (mMode == MODE_MODIFYING_QUEUE) {
            mMode = MODE_NORMAL;
            notifyDataSetChangedToAll();
        } else if (mMode == MODE_MULTI_SELECT && mBound) {
            mService.uncheckAllTorrents();
            if (mActionMode != null) {
                mActionMode.finish();
            }
            mMode = MODE_NORMAL;
            notifyDataSetChangedToAll();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRateNowClick() {
        openMarketLink(this);
    }

    /**
     * Only valid in two-pane mode. An executor shut down by onStop is replaced here, so fragments
     * asking after a restart get a working one.
     */
    @Override
    public ScheduledExecutorService getScheduledExecutorService() {
        Assert.assertTrue(mIsTwoPane);
        if (mScheduledExecutorService == null || mScheduledExecutorService.isShutdown()) {
            mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }
        return mScheduledExecutorService;
    }


    /**
     * Creating this callback's mode switches the lists to multi-select. Destroying it, by any
     * route, switches back to normal and clears the service's checked set.
     */
    public final class TorrentLongClickActionMode implements ActionMode.Callback {

        private Resources mResources;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuItem item = menu.add(0, MENU_SELECT_ALL, 2, R.string.select_all);
            item.setIcon(R.drawable.ic_select_all_white_24dp);
            item = menu.add(0, MENU_REMOVE_TORRENT, 2, R.string.remove_torrent);
            item.setIcon(R.drawable.ic_delete_white_24dp);
            item = menu.add(0, MENU_FORCE_RECHECK, 2, R.string.force_recheck);
            item.setIcon(R.drawable.ic_repeat_white_24dp);
            item = menu.add(0, MENU_RESUME, 1, R.string.resume);
            item.setIcon(R.drawable.ic_play_arrow_white_24dp);
            item = menu.add(0, MENU_PAUSE, 1, R.string.pause);
            item.setIcon(R.drawable.ic_pause_white_24dp);
            // Resources are cached for the plural titles and messages built later in this
            // callback.
            mResources = getResources();
            mMode = MODE_MULTI_SELECT;
            notifyDataSetChangedToAll();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The title shows the number of checked torrents. With 3 checked, the plural string
            // gets quantity 3 and argument 3. Unbound counts as 0.
            int checkedTorrentsCount = mBound ? mService.getCheckedTorrentsCount() : 0;
            String title = mResources.getQuantityString(R.plurals.x_torrents_selected,
                    checkedTorrentsCount,
                    checkedTorrentsCount);
            mode.setTitle(title);
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case MENU_REMOVE_TORRENT:
                    // With nothing checked, or unbound, remove simply closes the action mode.
                    if (!mBound || mService.getCheckedTorrentsCount() == 0) {
                        mode.finish();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        int checkedTorrentsCount = mService.getCheckedTorrentsCount();
                        String warningMessage = mResources.getQuantityString(R.plurals.will_be_removed,
                                checkedTorrentsCount,
                                checkedTorrentsCount);
                        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                        View view = inflater.inflate(R.layout.delete_data_checkbox, null);
                        Assert.assertNotNull(view);
                        final CheckBox cb = (CheckBox) view.findViewById(R.id.delete_data);
                        TextView tv = (TextView) view.findViewById(R.id.delete_message);
                        // The plural warning text is rendered as HTML in the dialog message view.
                        tv.setText(Html.fromHtml(warningMessage));
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case AlertDialog.BUTTON_POSITIVE:
                                        if (mBound) {
                                            // The service receives a runnable that finishes this
                                            // action mode, and that in turn triggers
                                            // onDestroyActionMode.
                                            mService.removeCheckedTorrents(cb.isChecked(),
                                                    new ActionModeFinisherRunnable(mode));
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        };
                        builder.setPositiveButton(android.R.string.ok, listener);
                        builder.setNegativeButton(android.R.string.cancel, listener);
                        builder.setTitle(getResources().getString(R.string.remove_sure)
                                + " " + getResources().getString(R.string.torrents_will_begone));
                        builder.setView(view);
                        builder.show();
                    }
                    return true;
                case MENU_RESUME:
                    if (mBound) {
                        // Resume and pause hand the service the same finisher, so the action mode
                        // closes after the operation.
                        mService.resumeCheckedTorrents(new ActionModeFinisherRunnable(
                                mode));
                    }
                    return true;
                case MENU_PAUSE:
                    if (mBound) {
                        mService.pauseCheckedTorrents(new ActionModeFinisherRunnable(mode));
                    }
                    return true;
                case MENU_SELECT_ALL:
                    if (mBound) {
                        int tabPosition = mPager.getCurrentItem();
                        TorrentListFragmentPageAdapter pageAdapter =
                                (TorrentListFragmentPageAdapter) mPager.getAdapter();
                        TorrentListFragmentInterface tlfi =
                                (TorrentListFragmentInterface) pageAdapter.getRegisteredFragment(tabPosition);
                        // Checks every torrent on the visible list page only. Which ones that is
                        // depends on the fragment.
                        tlfi.checkAllTorrents();
                    }
                    return true;
                case MENU_FORCE_RECHECK: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case AlertDialog.BUTTON_POSITIVE:
                                    if (mBound) {
                                        // After confirmation, forced recheck of the checked
                                        // torrents also closes the action mode when the service
                                        // runs the finisher.
                                        mService.forceRecheckCheckedTorrents(new ActionModeFinisherRunnable(
                                                mode));
                                    }
                                    break;
                                default:
                                    break;
                            }
                            dialog.dismiss();
                        }
                    };
                    builder.setPositiveButton(android.R.string.ok, listener);
                    builder.setNegativeButton(android.R.string.cancel, listener);
                    builder.setTitle(getResources().getString(R.string.force_recheck_sure));
                    builder.setMessage(R.string.partial_piece_loss);
                    builder.show();
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The mode is reset even while unbound. The refresh and unchecking need the service,
            // and the tablet button bar hidden by startActionMode is shown again.
            mMode = MODE_NORMAL;
            if (mBound) {
                mService.uncheckAllTorrents();
                notifyDataSetChangedToAll();
            }
            if (mIsTwoPane) {
                mActionButtonsTablet.setVisibility(View.VISIBLE);
            }
            mActionMode = null;
        }


        /**
         * Inside this class, mMode is the ActionMode field, not the activity's int mode, because
         * the field shadows the outer one.
         */
        private class ActionModeFinisherRunnable implements Runnable {

            private ActionMode mMode;

            ActionModeFinisherRunnable(ActionMode mode) {
                this.mMode = mode;
            }

            @Override
            public void run() {
                mMode.finish();
            }

        }

    }


    /**
     * @param position The position of item that is supposed to be checked.
     * @return whether the item is currently checked.
     */
    public boolean getChecked(int position) {
        // An unbound activity reports every position as unchecked.
        return mBound && mService.isTorrentChecked(position);
    }


    /**
     * Check the torrent view.
     *
     * @param position The position of item that is supposed to be checked.
     */
    public void setChecked(int position) {
        if (!mBound) {
            return;
        }
        // Invalidating makes onPrepareActionMode run again and update the selected-count title.
        mService.setTorrentChecked(position, true);
        mActionMode.invalidate();
    }


    /**
     * Toggle checking of an item. Also, remove action mode if number of items
     * selected is zero. Else invalidate the action mode.
     *
     * @param position The position of item that is supposed to be toggled.
     */
    public void toggleChecked(int position) {
        if (!mBound) {
            return;
        }
        // When the toggle brings the count to 0, the action mode finishes, which returns to normal
        // mode. Otherwise the title is refreshed with the new count.
        mService.toggleTorrentChecked(position);
        if (mService.getCheckedTorrentsCount() == 0) {
            mActionMode.finish();
        } else {
            mActionMode.invalidate();
        }
    }


    /**
     * Passing true clears any previous selection first. onInitialLoadFinished passes false so a
     * restored selection survives. The tablet button bar is hidden for the whole time multi-select
     * is active.
     */
    public void startActionMode(boolean initialSelectionRequired) {
        if (mIsTwoPane) {
            mActionButtonsTablet.setVisibility(View.GONE);
        }
        if (mBound) {
            if (initialSelectionRequired) {
                mService.uncheckAllTorrents();
            }
            mActionMode = startSupportActionMode(new TorrentLongClickActionMode());
        }
    }


    @Override
    public boolean isTwoPane() {
        return mIsTwoPane;
    }


    @Override
    public boolean isFragmentVisible(int position) {
        // Single-pane never reports a status fragment as visible. In two-pane mode only the
        // current status page counts.
        return mIsTwoPane && mTorrentStatusPager.getCurrentItem() == position;
    }


    @Override
    public void showEditTrackersDialogFragment() {
        if (!mBound) {
            return;
        }
        // No editor is shown when the service returns null trackers for the big torrent.
        String[] currentTrackers = mService.getBigTrackerNames();
        if (currentTrackers != null) {
            EditTrackerDialogFragment fragment = EditTrackerDialogFragment.newInstance(currentTrackers);
            fragment.setOnApplyTrackerListener(MainActivity.this);
            fragment.show(getSupportFragmentManager(), "EditTracker");
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // A tracker editor restored after recreation gets this activity back as its apply
        // listener.
        super.onAttachFragment(fragment);
        // A tracker editor restored after recreation has lost its listener; it gets this activity back.
        if (fragment instanceof EditTrackerDialogFragment) {
            ((EditTrackerDialogFragment) fragment).setOnApplyTrackerListener(this);
        }
    }


    /**
     * registeredFragments maps each position to its live fragment, filled by instantiateItem and
     * emptied by destroyItem. The activity uses it to reach fragments without going through the
     * FragmentManager.
     */
    public class TorrentListFragmentPageAdapter extends FragmentPagerAdapter {

        public static final int TORRENT_ALL_POSITION = 0;
        public static final int TORRENT_QUEUED_POSITION = 1;
        public static final int TORRENT_FINISHED_POSITION = 2;
        private SparseArray<Fragment> registeredFragments = new SparseArray<>();


        public TorrentListFragmentPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return MainActivity.this.getResources().getString(titles[position])
                    .toUpperCase(Locale.ENGLISH)
                    .replace(" ", "\u00A0");
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            // Null observers are skipped before reaching the superclass.
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass reuses a fragment already held by the FragmentManager, for example
            // after recreation, and only calls getItem otherwise. Registering here therefore
            // covers restored fragments too.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            Log.d(MainActivity.class.getName(), "instance stored ofr position " + position);

            // call this in case current tab is self
            if (mBound) {
                try {
                    ((TorrentListFragmentInterface) fragment)
                            .setModeAndRefreshAll(mMode, mService);
                } catch (NullPointerException ignored) {
                    // unexpected null pointer for some reason
                }
            }
            return fragment;
        }


        @Override
        public Fragment getItem(int position) {
            TorrentListFragmentInterface f;
            // Positions outside 0 to 2 fall back to the "all" list.
            switch (position) {
                case TORRENT_ALL_POSITION:
                    f = TorrentListAllFragment.newInstance();
                    break;
                case TORRENT_QUEUED_POSITION:
                    f = TorrentListQueuedFragment.newInstance();
                    break;
                case TORRENT_FINISHED_POSITION:
                    f = TorrentListFinishedFragment.newInstance();
                    break;
                default:
                    f = TorrentListAllFragment.newInstance();
            }
            return f;
        }

        @Override
        public int getCount() {
            // Fixed at three pages, which must match the length of titles.
            return 3;
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The floating action button is the only view that uses this listener.
        if (id == R.id.fab) {
            showAddTorrentDialog();
        }
    }

    private void showAddTorrentDialog() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String torrentPath = preferences.getString("choose_torrent_path", null);
        // A remembered folder that no longer exists is replaced by null, so the chooser uses its
        // own default start folder.
        torrentPath = torrentPath != null && new File(torrentPath).isDirectory() ? torrentPath : null;
        FileChooserDialogFragment fileChooserDialogFragment = new FileChooserDialogFragment(this,
                getResources().getString(R.string.select_torrent_file), ".torrent", torrentPath, 0);
        fileChooserDialogFragment.setOnFileChosenListener(this);
        fileChooserDialogFragment.show();
    }

    public static void openMarketLink(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.welvano.flud"));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.welvano.flud"));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
                // let it be
            }
        }
    }

    /**
     * @param downloadOrUpload when set to true, management is about download else upload.
     */
    private void showSpeedPreferenceAndSet(final boolean downloadOrUpload) {
        // The service reports limits in bytes and the dialog works in KiB using integer division.
        // For example, 51200 bytes shows as 50, and 1500 bytes shows as 1.
        if (!mBound) {
            return;
        }
        int currentLimit;
        if (downloadOrUpload) {
            currentLimit = mService.getBigTorrentDownloadLimit();
        } else {
            currentLimit = mService.getBigTorrentUploadLimit();
        }
        currentLimit /= 1024;
        final int lastValueInKiloBytes = currentLimit;

        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflate default edittext preferences
        View view = inflater.inflate(R.layout.edit_text_preference, null);
        final EditText numberInput = (EditText) view;
        // A 7-character length filter caps the input, as its inline note says.
        numberInput.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(7 /* up to 2097151 */)
        });
        numberInput.setText(Integer.toString(lastValueInKiloBytes));
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        Editable editable = numberInput.getText();
                        int currentLimit;
                        if (editable == null) {
                            currentLimit = lastValueInKiloBytes;
                        } else {
                            try {
                                // Empty or unparsable text falls back to the value shown when the
                                // dialog opened.
                                currentLimit = Integer.parseInt(editable.toString());

                            } catch (NumberFormatException ignored) {
                                currentLimit = lastValueInKiloBytes;
                            }
                        }
                        // The value is clamped to the Constants minimum and maximum for the chosen
                        // direction, then converted back to bytes. For example, 300 KiB becomes
                        // 307200.
                        if (downloadOrUpload) {
                            if (currentLimit < Constants.MIN_DOWNLOAD_SPEED) {
                                currentLimit = Constants.MIN_DOWNLOAD_SPEED;
                            } else if (currentLimit > Constants.MAX_DOWNLOAD_SPEED) {
                                currentLimit = Constants.MAX_DOWNLOAD_SPEED;
                            }
                        } else {
                            if (currentLimit < Constants.MIN_UPLOAD_SPEED) {
                                currentLimit = Constants.MIN_UPLOAD_SPEED;
                            } else if (currentLimit > Constants.MAX_UPLOAD_SPEED) {
                                currentLimit = Constants.MAX_UPLOAD_SPEED;
                            }
                        }
                        if (downloadOrUpload) {
                            mService.setBigTorrentDownloadLimit(currentLimit * 1024);
                        } else {
                            mService.setBigTorrentUploadLimit(currentLimit * 1024);
                        }
                        // Status page 0 is redrawn so it shows the new limit. The adapter only
                        // exists in two-pane mode.
                        if (mTorrentStatusFragmentPagerAdapter != null) {
                            FragmentForceRefreshInterface tl = (FragmentForceRefreshInterface) mTorrentStatusFragmentPagerAdapter.getRegisteredFragment(0);
                            if (tl != null) {
                                tl.forceRefreshViews();
                            }
                        }
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        };
        int title = downloadOrUpload ? R.string.pref_max_dl_rate : R.string.pref_max_ul_rate;
        AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create();
        // The message is set on the created dialog rather than on the builder, next to the custom
        // number view.
        dialog.setMessage(getString(R.string.speed_pref_message));
        dialog.show();
    }

    public FloatingActionButton getFloatingActionButton() {
        return mFloatingActionButton;
    }

    /**
     * Refreshes the newly selected list page right away when bound. Both the tab listener and the
     * page listener call this.
     */
    private void onPageSelected(int position) {
        TorrentListFragmentInterface fragment =
                (TorrentListFragmentInterface) mAdapter.getRegisteredFragment(position);
        if (fragment != null && mBound) {
            fragment.notifyDataSetChanged(mService);
        }
    }

    /**
     * Marks the previous status fragment invisible and the new one visible. Selecting page 1 runs
     * the tablet checker on the executor at once. mLastPage is updated last, so the next call
     * knows which page to hide.
     */
    private void onTorrentStatusPageSelected(int position) {
        FragmentForceRefreshInterface oldFragment = (FragmentForceRefreshInterface) mTorrentStatusFragmentPagerAdapter.getRegisteredFragment(mLastPage);
        FragmentForceRefreshInterface newFragment = (FragmentForceRefreshInterface) mTorrentStatusFragmentPagerAdapter.getRegisteredFragment(position);
        if (oldFragment != null) {
            oldFragment.setIsVisible(false);
        }
        if (newFragment != null) {
            newFragment.setIsVisible(true);
        }
        if (position == 1) {
            mScheduledExecutorService.execute(scheduledCheckerTablet);
        }
        mLastPage = position;
    }

    /**
     * Keeps the standard tab-to-pager syncing and adds the list refresh hook.
     */
    private class FludViewPagerOnTabSelectedListener extends TabLayout.ViewPagerOnTabSelectedListener {
        public FludViewPagerOnTabSelectedListener(ViewPager viewPager) {
            super(viewPager);
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            super.onTabSelected(tab);
            MainActivity.this.onPageSelected(tab.getPosition());
        }
    }

    /**
     * Swipes reach the same list refresh hook that tab clicks do.
     */
    private class FludTabLayoutOnPageChangeListener extends TabLayout.TabLayoutOnPageChangeListener {
        public FludTabLayoutOnPageChangeListener(TabLayout tabLayout) {
            super(tabLayout);
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            MainActivity.this.onPageSelected(position);
        }
    }

    /**
     * Tab clicks in the status pane go through the status page hook.
     */
    private class FludTorrentStatusViewPagerOnTabSelectedListener extends TabLayout.ViewPagerOnTabSelectedListener {
        public FludTorrentStatusViewPagerOnTabSelectedListener(ViewPager viewPager) {
            super(viewPager);
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            super.onTabSelected(tab);
            MainActivity.this.onTorrentStatusPageSelected(tab.getPosition());
        }
    }

    /**
     * Swipes in the status pane go through the same status page hook as tab clicks.
     */
    private class FludTorrentStatusTabLayoutOnPageChangeListener extends TabLayout.TabLayoutOnPageChangeListener {
        public FludTorrentStatusTabLayoutOnPageChangeListener(TabLayout tabLayout) {
            super(tabLayout);
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            MainActivity.this.onTorrentStatusPageSelected(position);
        }
    }

}
