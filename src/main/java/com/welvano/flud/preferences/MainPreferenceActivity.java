/*
 * Runs the app's main settings screen. It inflates the preference tree from XML, writes each
 * preference's current value into its summary, and opens custom dialogs for number, folder, file,
 * tracker and search-provider choices. While it is bound to the torrent service, each change is
 * also pushed to that service, either from the shared-preference change listener or from the
 * dialog handlers; while unbound, changes are only stored. A folder choice first passes a
 * writability check that may launch the document-tree picker. The picked path and any pending
 * new-folder callback are kept in fields until onActivityResult finishes the job.
 */
package com.welvano.flud.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welvano.customviews.OneSidedSectionView;
import com.welvano.flud.BootReceiver;
import com.welvano.flud.FludActivity;
import com.welvano.flud.FludApplication;
import com.welvano.flud.MainActivity;
import com.welvano.flud.R;
import com.welvano.flud.TorrentDownloaderService;
import com.welvano.flud.TorrentSearchRecentSuggestionsProvider;
import com.welvano.flud.fragments.FileChooserDialogFragment;
import com.welvano.flud.fragments.FolderChooserDialogWrapper;
import com.welvano.flud.utils.Constants;
import com.welvano.flud.utils.FludUtils;
import com.welvano.flud.utils.NotificationChannelUtils;
import com.welvano.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;

import junit.framework.Assert;

import static junit.framework.Assert.assertNotNull;

/**
 * One instance serves as service connection, preference click and change listener,
 * shared-preference listener and chooser callback. Each callback works out what to do by switching
 * on the preference key or request code, so a new preference only needs its key added to the right
 * switch.
 */
public class MainPreferenceActivity extends PreferenceActivity implements ServiceConnection,
        SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, FludActivity, FileChooserDialogFragment.OnFileChosenListener, FolderChooserDialogWrapper.OnFolderChosenListener {
    private static final String TAG = MainPreferenceActivity.class.getName();

    /**
     * Lives in the app's private internal storage, opened with openFileInput and openFileOutput.
     * It holds one tracker URL per line. The trackers dialog reads and rewrites it, and
     * getDefaultTrackerPreference reads it for other callers.
     */
    private static final String DEFAULT_TRACKERS_PRIVATE_FILENAME = "default_trackers.txt";

    /**
     * Stored under KEY_DEFAULT_SEARCH_PROVIDER when the built-in provider is selected. It is
     * always the first entry of the selection dialog, and any value other than this one is looked
     * up in the external sites content provider to get a display name.
     */
    public static final String GOOGLE_DEFAULT_SEARCH_PROVIDER = "flud_google_search";

    //----------------------------- preference keys
    public static final String KEY_ABOUT = "about";
    /**
     * Each key must match an android:key in the preference XML. findPreference results for most of
     * these are used without a null check, so a mismatch fails at the first call on the missing
     * preference.
     */
    public static final String KEY_ADD_TO_DOWNLOADS_APP = "add_to_downloads_app";
    public static final String KEY_APPLY_PROXY = "apply_proxy";
    public static final String KEY_BATTERY_LEVEL_LIMIT = "battery_level_limit";
    public static final String KEY_CATEGORY_SEARCH_SETTINGS = "category_search_settings";
    public static final String KEY_CLEAR_SEARCH_HISTORY = "clear_search_history";
    public static final String KEY_CONTACT_ALL_TRACKERS = "contact_all_trackers";
    public static final String KEY_COPY_TORRENT_FILES = "copy_torrent_files";
    public static final String KEY_COPY_TORRENT_FILES_LOCATION = "copy_torrent_location";
    public static final String KEY_CPU_DO_NOT_SLEEP = "cpu_do_not_sleep";
    public static final String KEY_DEFAULT_CHOOSE_TORRENT_PATH = "choose_torrent_path";
    public static final String KEY_DEFAULT_SEARCH_PROVIDER = "def_search_provider";
    public static final String KEY_DEFAULT_TRACKERS = "default_trackers";
    public static final String KEY_DHT = "enable_dht";
    public static final String KEY_DIRECTORY_TO_WATCH = "directory_to_watch";
    public static final String KEY_ENABLE_BATTERY_LIMIT = "enable_battery_limit";
    public static final String KEY_ENCRYPTION_LEVEL = "enc_level";
    public static final String KEY_ENCRYPT_INCOMING = "enc_incoming";
    public static final String KEY_ENCRYPT_OUTGOING = "enc_outgoing";
    public static final String KEY_FEED_CLEAN_INTERVAL = "feed_clean_interval";
    public static final String KEY_FEED_REFRESH_INTERVAL = "feed_refresh_interval";
    public static final String KEY_FIRST_LAUNCH = "firstTime";
    public static final String KEY_INTERFACE_SETTINGS_SCREEN = "interface_settings";
    public static final String KEY_IP_FILTERING = "enable_ip_filter";
    public static final String KEY_IP_FILTERING_PATH = "ip_filter_path";
    public static final String KEY_KEEP_FLUD_RUNNING = "keep_flud_running";
    public static final String KEY_LAST_FEED_CLEANED_TIME = "last_feed_cleaned";
    public static final String KEY_LAST_VERSION = "key_last_version";
    public static final String KEY_LSD = "enable_lsd";
    public static final String KEY_MAX_ACTIVE_DOWNLOADS = "max_active_downloads";
    public static final String KEY_MAX_ACTIVE_TORRENTS = "max_active";
    public static final String KEY_MAX_ACTIVE_UPLOADS = "max_active_uploads";
    public static final String KEY_MAX_CONNECTIONS = "max_connect";
    public static final String KEY_MAX_DOWNLOAD_RATE = "max_download_rate";
    public static final String KEY_MAX_UPLOAD_RATE = "max_upload_rate";
    public static final String KEY_MOVE_AFTER_DOWNLOAD = "move_after_download";
    public static final String KEY_MOVE_LOCATION = "move_location";
    public static final String KEY_NATPMP = "enable_natpmp";
    public static final String KEY_ONLY_WHEN_CHARGING = "only_when_charging";
    public static final String KEY_PEX = "enable_pex";
    public static final String KEY_PIECE_MAP_STYLE = "piece_map_style";
    public static final String KEY_PLAY_NOTIFICATION_SOUND = "play_notif_sound";
    public static final String KEY_PORT_NUMBER = "port_number";
    public static final String KEY_PROXY_CONNECT_PEERS = "proxy_peers_too";
    public static final String KEY_PROXY_HOST = "proxy_host";
    public static final String KEY_PROXY_PASSWORD = "proxy_password";
    public static final String KEY_PROXY_PORT = "proxy_port";
    public static final String KEY_PROXY_REQUIRES_AUTH = "proxy_requires_auth";
    public static final String KEY_PROXY_TYPE = "proxy_type";
    public static final String KEY_PROXY_USERNAME = "proxy_username";
    public static final String KEY_RANDOM_PORT_ENABLED = "enable_random_port";
    public static final String KEY_SAVE_PATH = "save_path";
    public static final String KEY_SCHEDULED_SHUTDOWN_TIME = "scheduled_shutdown_time";
    public static final String KEY_SCHEDULED_SHUTDOWN_TIME_ENABLED = "scheduled_shutdown_time_enabled";
    public static final String KEY_SCHEDULED_START_TIME = "scheduled_start_time";
    public static final String KEY_SCHEDULED_START_TIME_ENABLED = "scheduled_start_time_enabled";
    public static final String KEY_SCHEDULE_RESUME_ALL_TORRENTS = "schedule_resume_all_torrents";
    public static final String KEY_SCHEDULE_RUN_ONLY_ONCE = "schedule_run_only_once";
    public static final String KEY_SCHEDULE_TURN_ON_OFF_WIFI = "turn_on_off_wifi";
    public static final String KEY_SHOW_HIDDEN_FILES = "show_hidden_files";
    public static final String KEY_SHOW_NOTIFICATION_ON_FINISH = "show_notif_on_finish";
    public static final String KEY_SHUTDOWN_DL_COMPLETE = "shutdown_dl_complete";
    public static final String KEY_THEME = "theme";
    public static final String KEY_TRACKER_EXCHANGE = "enable_tracker_exchange";
    public static final String KEY_UPNP = "enable_upnp";
    public static final String KEY_UTP = "enable_utp";
    /**
     * Cleared to false in saveFolderPathPreference whenever the user picks a new save path.
     */
    public static final String KEY_WAS_SAVE_PATH_RESET = "was_save_path_reset";
    public static final String KEY_WATCH_DIRECTORY = "watch_directory";
    public static final String KEY_WIFI_ONLY = "wifi_only";
    // -------------------------- preference keys end

    private static final int REQUEST_CODE_FOLDER_CHOOSER_SAVE_PATH_ID = 10;
    /**
     * Codes 10 to 13 tie a folder chooser, and any document-tree request it starts, to one folder
     * preference. saveFolderPathPreference maps these codes back to a key.
     */
    private static final int REQUEST_CODE_FOLDER_CHOOSER_MOVE_LOCATION_ID = 11;
    private static final int REQUEST_CODE_FOLDER_CHOOSER_COPY_TORRENT_FILES_ID = 12;
    private static final int REQUEST_CODE_FOLDER_CHOOSER_WATCH_DIRECTORY_ID = 13;

    /**
     * Codes 14 to 17 mark document-tree requests started while creating a new folder.
     * onCreateNewFolder maps each chooser code to its partner here, and onActivityResult then
     * creates the directory instead of saving a path.
     */
    private static final int REQUEST_CODE_NEW_FOLDER_SAVE_PATH_ID = 14;
    private static final int REQUEST_CODE_NEW_FOLDER_MOVE_LOCATION_ID = 15;
    private static final int REQUEST_CODE_NEW_FOLDER_COPY_TORRENT_FILES_ID = 16;
    private static final int REQUEST_CODE_NEW_FOLDER_WATCH_DIRECTORY_ID = 17;

    /**
     * Request code for the system notification-channel settings screen. When that screen returns,
     * the sound checkbox is re-read from the channel.
     */
    private static final int REQUEST_CODE_TORRENT_FINISH_NOTIFICATION_SETTING = 18;

    /**
     * Compared against MainActivity.THEME in onCreate. The theme preference stores the value as a
     * string, and the confirmation dialog parses it with Byte.parseByte.
     */
    public static final byte THEME_LIGHT = 0;
    public static final byte THEME_DARK = 1;

    /**
     * Locale percent formatter. Values are stored as whole percents and divided by 100f before
     * formatting, so a stored 25 becomes 0.25 and is shown as 25%.
     */
    private NumberFormat mPercentFormat = NumberFormat.getPercentInstance();

    /**
     * Kept as strings because list preferences store their values as strings.
     * setEncryptionSettings parses them to bytes 0, 1 and 2 before sending them to the service.
     */
    public static final String VALUE_ENCRYPTION_ENABLED = "0";
    public static final String VALUE_ENCRYPTION_DISABLED = "1";
    public static final String VALUE_ENCRYPTION_FORCED = "2";

    /**
     * The level summary switch in onSharedPreferenceChanged matches only "0", "1" and "2". "3",
     * and any other stored text, falls to its default branch, which shows the
     * both-prefer-full-stream label.
     */
    public static final String VALUE_ENCRYPTION_LEVEL_HANDSHAKE = "0";
    public static final String VALUE_ENCRYPTION_LEVEL_FULL_STREAM = "1";
    public static final String VALUE_ENCRYPTION_LEVEL_BOTH = "2";
    public static final String VALUE_ENCRYPTION_LEVEL_BOTH_PREFER_FULL_STREAM = "3";

    // piece map styles
    public static final int PIECE_MAP_STYLE_SQUARES = 0;
    /**
     * refreshPieceSummary compares the stored string against PIECE_MAP_STYLE_SQUARES only, so any
     * other number shows the lines label.
     */
    public static final int PIECE_MAP_STYLE_LINES = 1;

    // Port number in effect, restored when an invalid port is entered
    private int mPortNumberBefore;

    /**
     * Default shared preferences, assigned in onCreate. Every handler below reads and writes
     * through this field, so none of them may run before onCreate.
     */
    private SharedPreferences mSharedPreferences;

    /**
     * Set by showDocumentTreeDialog just before the picker opens, and read back in
     * onActivityResult. Null there means no picker was started by this instance, and the user sees
     * an error toast.
     */
    private String mLastSelectedFolderPath = null;
    /**
     * Pending new-folder path and callback, kept across the document-tree round trip. The callback
     * is nulled right after it runs, so it runs at most once.
     */
    private String mLastCreateNewFolderPath = null;
    private Runnable mLastCreateNewFolderCallback = null;

    /**
     * mBound is true only between onServiceConnected and an unbind or disconnect. Every call on
     * mService is guarded by it, so a setting changed while unbound is stored but not applied
     * until the service next reads it.
     */
    private boolean mBound;
    private TorrentDownloaderService mService;

    // this is used to minimize service un-binding while launching the file/folder chooser activity
    private boolean mGoingOutForOtherActivity = false;

    //----------------------------- default values
    public static final int DEFAULT_MAX_ACTIVE_DOWNLOADS = 3;
    /**
     * These defaults are the fallback for getInt when a key is unset, and the initial value shown
     * in showNumberPreferenceAndSet.
     */
    public static final int DEFAULT_MAX_ACTIVE_UPLOADS = 3;
    public static final int DEFAULT_MAX_ACTIVE_TORRENTS = 5;

    /**
     * The battery limit is a whole percent. The click handlers clamp these values to 1..100 for
     * the battery limit, 5..2880 (60 * 24 * 2) for refresh and 1..365 for cleaning.
     */
    public static final int DEFAULT_BATTERY_LEVEL_LIMIT = 25;
    public static final int DEFAULT_FEED_REFRESH_INTERVAL = 60;
    public static final int DEFAULT_FEED_CLEAN_INTERVAL = 30;

    public static final boolean DEFAULT_ADD_TO_DOWNLOADS_APP = true;

    /**
     * A string because the port is edited through an EditTextPreference. onCreate and the change
     * listener parse it with Integer.parseInt.
     */
    public static final String DEFAULT_PORT = "55623";
    /**
     * Level "2" equals VALUE_ENCRYPTION_LEVEL_BOTH, and connection "0" equals
     * VALUE_ENCRYPTION_ENABLED.
     */
    public static final String DEFAULT_ENCRYPTION_LEVEL = "2";
    public static final String DEFAULT_ENCRYPTION_CONNECTION = "0";

    /**
     * Equals PIECE_MAP_STYLE_SQUARES.
     */
    public static final int DEFAULT_PIECE_MAP_STYLE = 0;

    public static final boolean DEFAULT_CONTACT_ALL_TRACKERS = false;
    public static final boolean DEFAULT_SHOW_HIDDEN_FILES = false;
    public static final boolean DEFAULT_PLAY_NOTIFICATION_SOUND = false;
    public static final boolean DEFAULT_SHOW_NOTIFICATION_ON_FINISH=true;

    public static final boolean DEFAULT_WAS_SAVE_PATH_RESET = false;

    public static final boolean DEFAULT_TRACKER_EXCHANGE = false;

    // -------------------------- default values end

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before any menu is built, because forceOverflowMenu changes the shared
        // ViewConfiguration that later decides whether an overflow button is drawn.
        if (MainActivity.isMenuWorkaroundRequired())
            forceOverflowMenu();

        // setTheme has to come before super.onCreate and before the preferences inflate views, or
        // the manifest theme would be used. A THEME value other than 0 or 1 leaves the manifest
        // theme in place.
        switch(MainActivity.THEME){
            case THEME_LIGHT:
                setTheme(R.style.AppTheme);
                break;
            case THEME_DARK:
                setTheme(R.style.AppThemeDark);
                break;
        }
        super.onCreate(savedInstanceState);
        // Both actions only finish this screen. The permission argument means only senders holding
        // that permission are delivered. The receiver is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter("com.welvano.flud.SHUTDOWN");
        filter.addAction("com.welvano.flud.APPLY_THEME");
        registerReceiver(shutDownReceiver, filter, "com.welvano.flud.permission.CONTROL", null);
        // Must precede every findPreference call below, which would otherwise return null.
        addPreferencesFromResource(R.xml.preferences_main);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Parses the stored port once. A non-numeric value is overwritten with the default, so
        // "abc" becomes "55623" and mPortNumberBefore becomes 55623. This field is what the change
        // listener restores after an invalid entry.
        try {
            mPortNumberBefore = Integer.parseInt(mSharedPreferences.getString("port_number", DEFAULT_PORT));
        } catch (NumberFormatException e) {
            // In case, the string is not a number, set it to default
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString("port_number", DEFAULT_PORT);
            editor.apply();
            mPortNumberBefore = Integer.parseInt(DEFAULT_PORT);
        }

        Preference port = findPreference(KEY_PORT_NUMBER);
        setValueSummary(port, mPortNumberBefore);

        // The string overload shows the stored text as it is, so an unparsable value still appears
        // here until the change listener replaces it.
        final Preference max = findPreference("max_connect");
        setValueSummary(max, mSharedPreferences.getString("max_connect", "200"));

        // Folder preferences show the raw path as their summary. Clicks go to onPreferenceClick,
        // which opens a folder chooser instead of the default editor.
        final Preference savePath = findPreference(KEY_SAVE_PATH);
        savePath.setSummary(mSharedPreferences.getString("save_path", TorrentDownloaderService.SD_CARD_ROOT));
        savePath.setOnPreferenceClickListener(this);

        final Preference moveLocation = findPreference(KEY_MOVE_LOCATION);
        moveLocation.setSummary(mSharedPreferences.getString(KEY_MOVE_LOCATION, TorrentDownloaderService.SD_CARD_ROOT));
        moveLocation.setOnPreferenceClickListener(this);

        // The numeric limits are stored as ints with putInt, not as strings. Each click opens
        // showNumberPreferenceAndSet, which validates and clamps the value.
        final Preference maxActiveDownloads = findPreference(KEY_MAX_ACTIVE_DOWNLOADS);
        setValueSummary(maxActiveDownloads, mSharedPreferences.getInt(KEY_MAX_ACTIVE_DOWNLOADS, DEFAULT_MAX_ACTIVE_DOWNLOADS));
        maxActiveDownloads.setOnPreferenceClickListener(this);

        final Preference maxActiveUploads = findPreference(KEY_MAX_ACTIVE_UPLOADS);
        setValueSummary(maxActiveUploads, mSharedPreferences.getInt(KEY_MAX_ACTIVE_UPLOADS, DEFAULT_MAX_ACTIVE_UPLOADS));
        maxActiveUploads.setOnPreferenceClickListener(this);

        final Preference maxActiveTorrents = findPreference(KEY_MAX_ACTIVE_TORRENTS);
        setValueSummary(maxActiveTorrents, mSharedPreferences.getInt(KEY_MAX_ACTIVE_TORRENTS, DEFAULT_MAX_ACTIVE_TORRENTS));
        maxActiveTorrents.setOnPreferenceClickListener(this);

        // Rate default 0 is shown as the current value when nothing has been set.
        final Preference maxDownloadRate = findPreference(KEY_MAX_DOWNLOAD_RATE);
        setValueSummary(maxDownloadRate, mSharedPreferences.getInt(KEY_MAX_DOWNLOAD_RATE, 0));
        maxDownloadRate.setOnPreferenceClickListener(this);

        final Preference maxUploadRate = findPreference(KEY_MAX_UPLOAD_RATE);
        setValueSummary(maxUploadRate, mSharedPreferences.getInt(KEY_MAX_UPLOAD_RATE, 0));
        maxUploadRate.setOnPreferenceClickListener(this);

        final Preference encIncoming = findPreference(KEY_ENCRYPT_INCOMING);
        refreshEncryptionSummary(encIncoming);

        final Preference encOutgoing = findPreference(KEY_ENCRYPT_OUTGOING);
        refreshEncryptionSummary(encOutgoing);

        final Preference encLevel = findPreference(KEY_ENCRYPTION_LEVEL);
        // An unrecognised level string matches no case, so the summary keeps whatever the XML gave
        // it.
        switch (mSharedPreferences.getString(KEY_ENCRYPTION_LEVEL, DEFAULT_ENCRYPTION_LEVEL)) {
            case VALUE_ENCRYPTION_LEVEL_HANDSHAKE:
                encLevel.setSummary(R.string.handshake_only);
                break;
            case VALUE_ENCRYPTION_LEVEL_FULL_STREAM:
                encLevel.setSummary(R.string.full_stream_only);
                break;
            case VALUE_ENCRYPTION_LEVEL_BOTH:
                encLevel.setSummary(R.string.both);
                break;
            case VALUE_ENCRYPTION_LEVEL_BOTH_PREFER_FULL_STREAM:
                encLevel.setSummary(R.string.both_prefer_full_stream);
                break;
        }

        final Preference applyProxy = findPreference(KEY_APPLY_PROXY);
        applyProxy.setOnPreferenceClickListener(this);
        Preference proxyTypeP = findPreference(KEY_PROXY_TYPE);
        // Proxy type 0 means none, and every dependent proxy field is then disabled. Only
        // disabling happens here; the KEY_PROXY_TYPE branch of the change listener enables them
        // again.
        int proxyType = Integer.parseInt(mSharedPreferences.getString(KEY_PROXY_TYPE, "0"));
        proxyTypeP.setSummary(proxyTypeToString(proxyType));
        Preference proxyHostP = findPreference(KEY_PROXY_HOST);
        Preference proxyPortP = findPreference(KEY_PROXY_PORT);
        Preference proxyPeersP = findPreference(KEY_PROXY_CONNECT_PEERS);
        Preference requiresAuthP = findPreference(KEY_PROXY_REQUIRES_AUTH);
        Preference proxyUsernameP = findPreference(KEY_PROXY_USERNAME);
        Preference proxyPassP = findPreference(KEY_PROXY_PASSWORD);
        if (proxyType == 0) {
            proxyHostP.setEnabled(false);
            proxyPortP.setEnabled(false);
            proxyPeersP.setEnabled(false);
            requiresAuthP.setEnabled(false);
            proxyUsernameP.setEnabled(false);
            proxyPassP.setEnabled(false);
        }
        // The password is never written into a summary; only host, port and username are.
        proxyHostP.setSummary(mSharedPreferences.getString(KEY_PROXY_HOST, ""));
        proxyPortP.setSummary(mSharedPreferences.getString(KEY_PROXY_PORT, "8080"));
        proxyUsernameP.setSummary(mSharedPreferences.getString(KEY_PROXY_USERNAME, ""));

        final Preference copyTorrentFilesLocation = findPreference(KEY_COPY_TORRENT_FILES_LOCATION);
        copyTorrentFilesLocation.setSummary(mSharedPreferences.getString(KEY_COPY_TORRENT_FILES_LOCATION, TorrentDownloaderService.SD_CARD_ROOT));
        copyTorrentFilesLocation.setOnPreferenceClickListener(this);

        final Preference ipFilterPath = findPreference(KEY_IP_FILTERING_PATH);
        ipFilterPath.setSummary(mSharedPreferences.getString(KEY_IP_FILTERING_PATH, ""));
        ipFilterPath.setOnPreferenceClickListener(this);

        final Preference directoryToWatch = findPreference(KEY_DIRECTORY_TO_WATCH);
        directoryToWatch.setOnPreferenceClickListener(this);
        directoryToWatch.setSummary(mSharedPreferences.getString(KEY_DIRECTORY_TO_WATCH, TorrentDownloaderService.DEFAULT_WATCH_DIRECTORY));

        // Example: a stored 40 gives 40 / 100f = 0.4, shown as 40%.
        final Preference batteryLevelLimit = findPreference(KEY_BATTERY_LEVEL_LIMIT);
        batteryLevelLimit.setOnPreferenceClickListener(this);
        batteryLevelLimit.setSummary(mPercentFormat.format(mSharedPreferences.getInt(KEY_BATTERY_LEVEL_LIMIT, DEFAULT_BATTERY_LEVEL_LIMIT) / 100f));

        final Preference feedRefreshInterval = findPreference(KEY_FEED_REFRESH_INTERVAL);
        setValueSummary(feedRefreshInterval, mSharedPreferences.getInt(KEY_FEED_REFRESH_INTERVAL, DEFAULT_FEED_REFRESH_INTERVAL));
        feedRefreshInterval.setOnPreferenceClickListener(this);

        final Preference feedCleanInterval = findPreference(KEY_FEED_CLEAN_INTERVAL);
        // The clean interval uses its own format string with the number as its argument, not the
        // generic current-value text.
        feedCleanInterval.setSummary(getString(R.string.pref_feed_clean_summary, mSharedPreferences.getInt(KEY_FEED_CLEAN_INTERVAL, DEFAULT_FEED_CLEAN_INTERVAL)));
        feedCleanInterval.setOnPreferenceClickListener(this);

        final Preference about = findPreference(KEY_ABOUT);
        about.setOnPreferenceClickListener(this);

        refreshPieceSummary();

        Preference defaultSearchProviderPref = findPreference(KEY_DEFAULT_SEARCH_PROVIDER);
        defaultSearchProviderPref.setOnPreferenceClickListener(this);
        String defaultSearchProvider = mSharedPreferences.getString(KEY_DEFAULT_SEARCH_PROVIDER, GOOGLE_DEFAULT_SEARCH_PROVIDER);
        // When the external sites app is absent, the provider choice is removed from its category
        // and the stored code is reset to the built-in provider. Otherwise the summary shows
        // either the built-in label or the name found in that app's content provider.
        if (!FludUtils.isAppInstalled(getPackageManager(), "org.transdroid.search")) {
            // transdroid search provider not installed, remove the preference and reset our default search provider
            PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference(KEY_CATEGORY_SEARCH_SETTINGS);
            preferenceCategory.removePreference(defaultSearchProviderPref);
            // reset our default search provider
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(KEY_DEFAULT_SEARCH_PROVIDER, GOOGLE_DEFAULT_SEARCH_PROVIDER);
            editor.apply();
        } else if (defaultSearchProvider.equals(GOOGLE_DEFAULT_SEARCH_PROVIDER)) {
            defaultSearchProviderPref.setSummary(R.string.google_search);
        } else {
            defaultSearchProviderPref.setSummary(getSearchEngineNameFromCode(defaultSearchProvider));
        }

        Preference clearSearchHistoryPref = findPreference(KEY_CLEAR_SEARCH_HISTORY);
        clearSearchHistoryPref.setOnPreferenceClickListener(this);

        // Whether a schedule is on is kept in a separate boolean key, not derived from the time
        // string. When it is off, the picker is disabled and the summary says disabled. Otherwise
        // the stored time, default "00:00", is formatted by getDisplayableString.
        TimePreference scheduledStartTimePref = (TimePreference) findPreference(KEY_SCHEDULED_START_TIME);
        if (!mSharedPreferences.getBoolean(KEY_SCHEDULED_START_TIME_ENABLED, false)) {
            scheduledStartTimePref.setTimePickerEnabled(false);
            scheduledStartTimePref.setSummary(R.string.disabled);
        } else {
            scheduledStartTimePref.setTimePickerEnabled(true);
            scheduledStartTimePref.setSummary(getString(R.string.scheduled_start_time_summary,
                    TimePreference.getDisplayableString(mSharedPreferences.getString(KEY_SCHEDULED_START_TIME, "00:00"))));
        }
        // onPreferenceChange keeps the enabled flag and the system alarm in step with each new
        // time.
        scheduledStartTimePref.setOnPreferenceChangeListener(this);

        TimePreference scheduledShutdownTimePref = (TimePreference) findPreference(KEY_SCHEDULED_SHUTDOWN_TIME);
        if (!mSharedPreferences.getBoolean(KEY_SCHEDULED_SHUTDOWN_TIME_ENABLED, false)) {
            scheduledShutdownTimePref.setTimePickerEnabled(false);
            scheduledShutdownTimePref.setSummary(R.string.disabled);
        } else {
            scheduledShutdownTimePref.setTimePickerEnabled(true);
            scheduledShutdownTimePref.setSummary(getString(R.string.scheduled_shutdown_time_summary,
                    TimePreference.getDisplayableString(mSharedPreferences.getString(KEY_SCHEDULED_SHUTDOWN_TIME, "00:00"))));
        }
        scheduledShutdownTimePref.setOnPreferenceChangeListener(this);

        Preference defaultTrackersPref = findPreference(KEY_DEFAULT_TRACKERS);
        defaultTrackersPref.setOnPreferenceClickListener(this);

        // From Android O on, sound depends on the notification channel's importance. The checkbox
        // is therefore synced from the channel here, and a click opens the channel settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Preference playSoundPreference = findPreference(KEY_PLAY_NOTIFICATION_SOUND);
            playSoundPreference.setOnPreferenceClickListener(this);
            refreshPlaySoundPreference();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is cast to the service's LocalBinder to get the service object directly. The
        // service methods are called on it as plain method calls.
        TorrentDownloaderService.LocalBinder binder = (TorrentDownloaderService.LocalBinder) service;
        mService = binder.getService();
        mBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // mBound is cleared before finish so onStop and onDestroy do not try to unbind a
        // connection that is already gone.
        mService = null;
        mBound = false;

        // this activity automatically finishes if the service is disconnected
        finish();
    }

    @Override
    protected void onStart() {
        // startService before bindService means the service keeps running after this screen
        // unbinds. The check skips rebinding when the binding was kept through a trip to another
        // activity.
        if (!mBound) {
            // Bind to LocalService
            Intent intent = new Intent(this, TorrentDownloaderService.class);
            startService(intent);
            bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // While a picker or settings screen is in front, the binding is kept so onActivityResult
        // can still push settings to the service. onDestroy unbinds later if it is still held.
        if (mBound && !mGoingOutForOtherActivity) {
            unbindService(this);
            mBound = false;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and that exception is ignored here.
        try {
            unregisterReceiver(shutDownReceiver);
        } catch (IllegalArgumentException e){}
        if (mBound) {
            unbindService(this);
            mBound = false;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallowing the menu key-down lets onKeyUp open the options menu itself when the
        // workaround is active.
        if ((keyCode == KeyEvent.KEYCODE_MENU) && MainActivity.isMenuWorkaroundRequired())
            return true; // pretend we consumed it
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        // On the workaround path the menu key opens the options menu and reports the key as
        // handled. Every other key takes the default handling.
        boolean handled = false;
        if ((keyCode == KeyEvent.KEYCODE_MENU) && MainActivity.isMenuWorkaroundRequired()) {
            openOptionsMenu();
            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, event);
        }

        return handled;
    }

    /**
     * Sets the private static sHasPermanentMenuKey field of ViewConfiguration to false through
     * reflection, so the framework behaves as if there were no hardware menu key. The config
     * argument is ignored because the field is static. A missing or inaccessible field is only
     * logged.
     */
    private void forceOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (IllegalAccessException | NoSuchFieldException e) {
            Log.w(TAG, "Failed to force overflow menu.");
        }
    }

    /**
     * The theme and shutdown broadcasts both just close this screen. An intent without an action
     * is ignored.
     */
    private BroadcastReceiver shutDownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.welvano.flud.APPLY_THEME"))
                    finish();
                else if (action.equals("com.welvano.flud.SHUTDOWN"))
                    finish();
            }
        }
    };

    /**
     * Handles only the two schedule-time preferences. A null newValue means the user turned the
     * schedule off. Returning true lets the preference persist the new time, and returning false
     * for any other key makes the framework drop the change.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean returnValue = true;
        String key = preference.getKey();
        switch (key) {
            case KEY_SCHEDULED_START_TIME:
                // The enabled flag and the alarm change together. A null value cancels the start
                // alarm; a time string is split into hour and minute by TimePreference and re-arms
                // the alarm.
                String startTimeString = (String) newValue;
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                if (startTimeString == null) {
                    editor.putBoolean(KEY_SCHEDULED_START_TIME_ENABLED, false);
                    preference.setSummary(R.string.disabled);
                    TorrentDownloaderService.cancelScheduledStartupAlarm(this);
                } else {
                    editor.putBoolean(KEY_SCHEDULED_START_TIME_ENABLED, true);
                    preference.setSummary(getString(R.string.scheduled_start_time_summary,
                            TimePreference.getDisplayableString(startTimeString)));
                    // enable the alarm as well
                    int hour = TimePreference.getHour(startTimeString);
                    int minute = TimePreference.getMinute(startTimeString);
                    TorrentDownloaderService.setScheduledStartupAlarm(this, hour, minute);
                }
                // apply updates the in-memory values at once, so enableDisableScheduler below
                // already reads the new flag.
                editor.apply();
                break;
            case KEY_SCHEDULED_SHUTDOWN_TIME:
                String stopTimeString = (String) newValue;
                editor = mSharedPreferences.edit();
                if (stopTimeString == null) {
                    editor.putBoolean(KEY_SCHEDULED_SHUTDOWN_TIME_ENABLED, false);
                    preference.setSummary(R.string.disabled);
                    TorrentDownloaderService.cancelScheduledShutdownAlarm(this);
                } else {
                    editor.putBoolean(KEY_SCHEDULED_SHUTDOWN_TIME_ENABLED, true);
                    preference.setSummary(getString(R.string.scheduled_shutdown_time_summary,
                            TimePreference.getDisplayableString(stopTimeString)));
                    // enable the alarm as well
                    int hour = TimePreference.getHour(stopTimeString);
                    int minute = TimePreference.getMinute(stopTimeString);
                    TorrentDownloaderService.setScheduledShutdownAlarm(this, hour, minute);
                }
                editor.apply();
                break;
            default:
                returnValue = false;
        }
        // Runs only for the two schedule keys.
        if (returnValue)
            enableDisableScheduler();//boot receiver related stuff
        return returnValue;
    }

    /**
     * Static so it can be called with any Context. The boot receiver is enabled when at least one
     * of the start and shutdown schedules is on, and disabled when both are off.
     */
    public static void enableDisableBootReceiverAsRequired(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean enabled = sharedPreferences.getBoolean(KEY_SCHEDULED_START_TIME_ENABLED, false) ||
                sharedPreferences.getBoolean(KEY_SCHEDULED_SHUTDOWN_TIME_ENABLED, false);
        BootReceiver.enableBootReceiver(context, enabled);
    }

    /**
     * The three schedule options only make sense while a schedule exists, so they are enabled
     * exactly when either flag is true. The boot receiver is updated in the same step.
     */
    private void enableDisableScheduler() {
        boolean enabled = mSharedPreferences.getBoolean(KEY_SCHEDULED_START_TIME_ENABLED, false)
                || mSharedPreferences.getBoolean(KEY_SCHEDULED_SHUTDOWN_TIME_ENABLED, false);
        Preference schedulePref = findPreference(KEY_SCHEDULE_TURN_ON_OFF_WIFI);
        schedulePref.setEnabled(enabled);
        schedulePref = findPreference(KEY_SCHEDULE_RUN_ONLY_ONCE);
        schedulePref.setEnabled(enabled);
        schedulePref = findPreference(KEY_SCHEDULE_RESUME_ALL_TORRENTS);
        schedulePref.setEnabled(enabled);

        enableDisableBootReceiverAsRequired(this);
    }

    private void onShowNotificationOnFinishChanged() {
    }

    /**
     * Registered only between onResume and onPause, so writes made while another activity is in
     * front are not seen here. Keys with no preference on this screen are skipped by the null
     * check. Writes made inside this method call it again with the corrected value.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = findPreference(key);
        if (preference != null) {
            switch (key) {
                case KEY_PORT_NUMBER:
                    // port number change
                    int newPort=0;
                    try{
                        newPort = Integer.parseInt(sharedPreferences.getString(KEY_PORT_NUMBER, DEFAULT_PORT));
                    }catch (NumberFormatException e){}
                    if(newPort>0&&newPort<=65535) {
                        if(newPort<1024)
                            Toast.makeText(this, R.string.port_warning, Toast.LENGTH_SHORT).show();
                        setValueSummary(preference, newPort);
                        if (mBound)
                            mService.setPortNumber(newPort);
                    }else {
                        Toast.makeText(this, R.string.port_cannot_exceed, Toast.LENGTH_SHORT).show();
                        // reset to old value
                        Editor editor = sharedPreferences.edit();
                        editor.putString(KEY_PORT_NUMBER, Integer.toString(mPortNumberBefore));
                        editor.apply();
                        ((EditTextPreference) preference).setText(Integer.toString(mPortNumberBefore));

                        if (mBound)
                            mService.setPortNumber(mPortNumberBefore);

                        setValueSummary(preference, mPortNumberBefore);
                        break;
                    }
                    break;
                // max starts at 1, so unparsable text counts as too small. "1" or "x" are reset to
                // "2", and the service gets the value clamped to at least 2. "150" passes through
                // unchanged.
                case "max_connect":
                    int max = 1;
                    // max number of connections change
                    try {
                        max = Integer.parseInt(sharedPreferences.getString("max_connect", "200"));

                    } catch (NumberFormatException e) {
                    }
                    if (max < 2) {
                        Toast.makeText(this, R.string.max_connect_atleast,
                                Toast.LENGTH_SHORT).show();
                        // reset to the minimum
                        Editor editor = sharedPreferences.edit();
                        editor.putString("max_connect", "2");
                        editor.apply();
                        ((EditTextPreference) preference).setText("2");
                        setValueSummary(preference, 2);
                    } else {
                        setValueSummary(preference, max);
                    }
                    if (mBound)
                        mService.setMaxConnections(max<2?2:max);
                    break;
                // Keeps the summary current when the save path is written by code other than
                // saveFolderPathPreference.
                case KEY_SAVE_PATH:
                    final Preference savePath = findPreference(KEY_SAVE_PATH);
                    savePath.setSummary(mSharedPreferences.getString(KEY_SAVE_PATH, TorrentDownloaderService.SD_CARD_ROOT));
                    break;
                // The boolean toggles below only forward the new value to the service when bound.
                // Otherwise the stored value waits for the service to read it.
                case KEY_SHUTDOWN_DL_COMPLETE:
                    if (mBound) {
                        boolean shutdownOnDownload = sharedPreferences.getBoolean(KEY_SHUTDOWN_DL_COMPLETE, false);
                        mService.setShutdownOnDownload(shutdownOnDownload);
                    }
                    break;
                case KEY_WIFI_ONLY:
                    if (mBound) {
                        boolean setting = sharedPreferences.getBoolean(KEY_WIFI_ONLY, true);
                        mService.setWifiOnly(setting);
                    }
                    break;
                case KEY_DHT:
                    if (mBound) {
                        boolean setting = sharedPreferences.getBoolean(KEY_DHT, true);
                        mService.setDHT(setting);
                    }
                    break;
                case KEY_LSD:
                    if (mBound) {
                        boolean setting = sharedPreferences.getBoolean(KEY_LSD, true);
                        mService.setLSD(setting);
                    }
                    break;
                case KEY_UPNP:
                    if (mBound) {
                        boolean setting = sharedPreferences.getBoolean(KEY_UPNP, true);
                        mService.setUPNP(setting);
                    }
                    break;
                case KEY_NATPMP:
                    if (mBound) {
                        boolean setting = sharedPreferences.getBoolean(KEY_NATPMP, true);
                        mService.setNATPMP(setting);
                    }
                    break;
                case KEY_UTP:
                    if (mBound) {
                        boolean setting = sharedPreferences.getBoolean(KEY_UTP, true);
                        mService.setUTP(setting);
                    }
                    break;
                // The new theme is already stored whatever the user answers. Only "yes" updates
                // the static MainActivity.THEME and broadcasts APPLY_THEME, which this screen's
                // own receiver also catches, so it finishes.
                case KEY_THEME:
                    new AlertDialog.Builder(this).setTitle(R.string.theme).setMessage(R.string.theme_restart_message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.THEME = Byte.parseByte(mSharedPreferences.getString(KEY_THEME, Byte.toString(THEME_LIGHT)));
                            Intent intent = new Intent("com.welvano.flud.APPLY_THEME");
                            sendBroadcast(intent);
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.no, null).create().show();
                    break;
                // setEncryptionSettings always sends incoming, outgoing and level together, so
                // changing any one of them re-sends all three.
                case KEY_ENCRYPT_INCOMING:
                case KEY_ENCRYPT_OUTGOING:
                    refreshEncryptionSummary(preference);
                    setEncryptionSettings();
                    break;
                case KEY_ENCRYPTION_LEVEL:
                    // Maps "0", "1" and "2" to index 0, 1 and 2. Everything else, "3" included,
                    // leaves index at -1 and hits the default summary.
                    int index = -1;
                    String level = mSharedPreferences.getString(KEY_ENCRYPTION_LEVEL, DEFAULT_ENCRYPTION_LEVEL);
                    switch (level) {
                        case VALUE_ENCRYPTION_LEVEL_HANDSHAKE:
                            index = 0;
                            break;
                        case VALUE_ENCRYPTION_LEVEL_FULL_STREAM:
                            index = 1;
                            break;
                        case VALUE_ENCRYPTION_LEVEL_BOTH:
                            index = 2;
                            break;
                    }
                    switch (index) {
                        case 0:
                            preference.setSummary(R.string.handshake_only);
                            break;
                        case 1:
                            preference.setSummary(R.string.full_stream_only);
                            break;
                        case 2:
                            preference.setSummary(R.string.both);
                            break;
                        default:
                            preference.setSummary(R.string.both_prefer_full_stream);
                            break;
                    }
                    setEncryptionSettings();
                    break;
                // Only turning filtering on pushes the filter path to the service; turning it off
                // sends nothing from here.
                case KEY_IP_FILTERING:
                    if (mSharedPreferences.getBoolean(KEY_IP_FILTERING, false)) {
                        String filterPath = mSharedPreferences.getString(KEY_IP_FILTERING_PATH, "");
                        if (mBound)
                            mService.setFilterFile(filterPath);
                    }
                    break;
                case KEY_PROXY_TYPE:
                    Preference proxyTypeP = findPreference(KEY_PROXY_TYPE);
                    // assertNotNull throws AssertionFailedError when the preference is missing
                    // from the inflated tree.
                    assertNotNull(proxyTypeP);
                    int proxyType = Integer.parseInt(mSharedPreferences.getString(KEY_PROXY_TYPE, "0"));

                    Preference proxyHostP = findPreference(KEY_PROXY_HOST);
                    assertNotNull(proxyHostP);
                    Preference proxyPortP = findPreference(KEY_PROXY_PORT);
                    assertNotNull(proxyPortP);
                    Preference proxyPeersP = findPreference(KEY_PROXY_CONNECT_PEERS);
                    assertNotNull(proxyPeersP);
                    Preference requiresAuthP = findPreference(KEY_PROXY_REQUIRES_AUTH);
                    assertNotNull(requiresAuthP);
                    Preference proxyUsernameP = findPreference(KEY_PROXY_USERNAME);
                    assertNotNull(proxyUsernameP);
                    Preference proxyPassP = findPreference(KEY_PROXY_PASSWORD);
                    assertNotNull(proxyPassP);

                    // Type 0 disables all six dependent fields, and any other type enables them
                    // all.
                    if (proxyType == 0) {
                        proxyHostP.setEnabled(false);
                        proxyPortP.setEnabled(false);
                        proxyPeersP.setEnabled(false);
                        requiresAuthP.setEnabled(false);
                        proxyUsernameP.setEnabled(false);
                        proxyPassP.setEnabled(false);
                    } else {
                        proxyHostP.setEnabled(true);
                        proxyPortP.setEnabled(true);
                        proxyPeersP.setEnabled(true);
                        requiresAuthP.setEnabled(true);
                        proxyUsernameP.setEnabled(true);
                        proxyPassP.setEnabled(true);
                    }

                    proxyTypeP.setSummary(proxyTypeToString(proxyType));
                    break;
                // Port 0, a negative number, anything above 65535 or unparsable text is reset to
                // "8080". The port is not sent to the service here; a proxy is applied only from
                // the apply-proxy click.
                case KEY_PROXY_PORT:
                    String proxyPortString = sharedPreferences.getString(key, "8080");
                    int proxyPort = 0;
                    try {
                        proxyPort = Integer.parseInt(proxyPortString);
                    } catch (NumberFormatException ignored) {
                    }
                    if (proxyPort <= 0 || proxyPort > 65535) {
                        Toast.makeText(this, R.string.port_cannot_exceed, Toast.LENGTH_SHORT).show();
                        // reset to default value
                        Editor editor = sharedPreferences.edit();
                        editor.putString(key, "8080");
                        editor.apply();
                        ((EditTextPreference) preference).setText("8080");
                        proxyPortString = "8080";
                    }
                    preference.setSummary(proxyPortString);
                    break;
                case KEY_PROXY_HOST:
                case KEY_PROXY_USERNAME:
                    preference.setSummary(mSharedPreferences.getString(key, ""));
                    break;
                // The watch flag and the directory are sent as a pair, so changing either one
                // re-sends both.
                case KEY_WATCH_DIRECTORY:
                case KEY_DIRECTORY_TO_WATCH:
                    if (mBound) {
                        boolean watchDirectory = mSharedPreferences.getBoolean(KEY_WATCH_DIRECTORY, false);
                        String directory = mSharedPreferences.getString(KEY_DIRECTORY_TO_WATCH, TorrentDownloaderService.DEFAULT_WATCH_DIRECTORY);
                        mService.setWatchDirectory(watchDirectory, directory);
                    }
                    break;
                // The battery switches and the level dialog all make the same call with a null
                // argument.
                case KEY_ENABLE_BATTERY_LIMIT:
                    if (mBound)
                        mService.setBatteryLimitationSetting(null);
                    break;
                case KEY_KEEP_FLUD_RUNNING:
                    if (mBound) {
                        boolean setting = mSharedPreferences.getBoolean(KEY_KEEP_FLUD_RUNNING, false);
                        mService.setKeepRunning(setting);
                    }
                    break;
                case KEY_ONLY_WHEN_CHARGING:
                    if (mBound)
                        mService.setBatteryLimitationSetting(null);
                    break;
                case KEY_CPU_DO_NOT_SLEEP:
                    if (mBound) {
                        boolean setting = mSharedPreferences.getBoolean(KEY_CPU_DO_NOT_SLEEP, false);
                        mService.setKeepCpuAwake(setting);
                    }
                    break;
                case KEY_ADD_TO_DOWNLOADS_APP:
                    if (mBound) {
                        boolean add = mSharedPreferences.getBoolean(KEY_ADD_TO_DOWNLOADS_APP, true);
                        mService.setAddToDownloadsApp(add);
                    }
                    break;
                case KEY_PIECE_MAP_STYLE:
                    refreshPieceSummary();
                    break;
                case KEY_CONTACT_ALL_TRACKERS:
                    if (mBound) {
                        boolean contactAllTrackers = mSharedPreferences.getBoolean(KEY_CONTACT_ALL_TRACKERS, false);
                        mService.setContactAllTrackers(contactAllTrackers);
                    }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker or settings screen has returned, so onStop may unbind normally again.
        super.onActivityResult(requestCode, resultCode, data);
        mGoingOutForOtherActivity = false;
        switch (requestCode) {
            case REQUEST_CODE_FOLDER_CHOOSER_SAVE_PATH_ID:
            case REQUEST_CODE_FOLDER_CHOOSER_MOVE_LOCATION_ID:
            case REQUEST_CODE_FOLDER_CHOOSER_COPY_TORRENT_FILES_ID:
            case REQUEST_CODE_FOLDER_CHOOSER_WATCH_DIRECTORY_ID:
            case REQUEST_CODE_NEW_FOLDER_SAVE_PATH_ID:
            case REQUEST_CODE_NEW_FOLDER_MOVE_LOCATION_ID:
            case REQUEST_CODE_NEW_FOLDER_COPY_TORRENT_FILES_ID:
            case REQUEST_CODE_NEW_FOLDER_WATCH_DIRECTORY_ID:
                // Document-tree results are handled only when the user confirmed, and only on
                // Lollipop or later, where the picker exists. A cancelled picker changes nothing.
                if (resultCode == Activity.RESULT_OK && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (mLastSelectedFolderPath == null) {
                        Toast.makeText(this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
                    } else {
                        // The tree must belong to the removable volume that holds the selected
                        // path. A null base directory reopens the picker dialog.
                        Uri treeUri = data.getData();
                        String baseDirectory = FludUtils.getExtSdCardFolder(this, mLastSelectedFolderPath);
                        if (baseDirectory == null) {
                            Log.d(TAG, "baseDir is null");
                            showDocumentTreeDialog(requestCode, mLastSelectedFolderPath);
                        } else {
                            // Only the read and write grant bits from the returned intent are made
                            // persistent. The tree URI is saved per base directory, where
                            // getSavedTreeUri finds it on later checks.
                            if (FludUtils.isTreeUriValid(this, treeUri, baseDirectory)) {
                                // Persist access permissions.
                                int flags = data.getFlags()
                                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                getContentResolver().takePersistableUriPermission(treeUri, flags);
                                FludUtils.saveTreeUri(this, baseDirectory, treeUri);
                                // New-folder requests create the directory and run the pending
                                // callback once. Chooser requests store the path in the matching
                                // preference.
                                switch (requestCode) {
                                    case REQUEST_CODE_NEW_FOLDER_SAVE_PATH_ID:
                                    case REQUEST_CODE_NEW_FOLDER_MOVE_LOCATION_ID:
                                    case REQUEST_CODE_NEW_FOLDER_COPY_TORRENT_FILES_ID:
                                    case REQUEST_CODE_NEW_FOLDER_WATCH_DIRECTORY_ID:
                                        FludApplication application = (FludApplication) getApplication();
                                        // A non-zero return from createDirectory means failure.
                                        // The callback still runs after the error toast.
                                        if (application.createDirectory(mLastCreateNewFolderPath) != 0)
                                            Toast.makeText(this, R.string.error_create_dir, Toast.LENGTH_LONG).show();
                                        if (mLastCreateNewFolderCallback != null) {
                                            mLastCreateNewFolderCallback.run();
                                            mLastCreateNewFolderCallback = null;
                                        }
                                        break;
                                    default:
                                        saveFolderPathPreference(requestCode, mLastSelectedFolderPath);
                                }
                            } else {
                                Log.e(TAG, "Uri = " + treeUri.toString() + " is invalid!");
                                Toast.makeText(this, R.string.wrong_sd_card_selected, Toast.LENGTH_LONG).show();
                                showDocumentTreeDialog(requestCode, mLastSelectedFolderPath);
                            }
                        }
                    }
                }
                break;

            case REQUEST_CODE_TORRENT_FINISH_NOTIFICATION_SETTING:
                refreshPlaySoundPreference();
                break;
        }
    }

    /**
     * Importance at or above IMPORTANCE_DEFAULT counts as sound on. The result is written to both
     * the stored value and the checkbox. If the channel does not exist yet, nothing changes.
     */
    private void refreshPlaySoundPreference() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Assert.assertNotNull(notificationManager);
            NotificationChannel channel = notificationManager.getNotificationChannel(Constants.NOTIFICATION_CHANNEL_TORRENT_COMPLETED);
            if (channel != null) {
                boolean playSound = channel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT;
                Editor editor = mSharedPreferences.edit();
                editor.putBoolean(KEY_PLAY_NOTIFICATION_SOUND, playSound);
                editor.apply();
                CheckBoxPreference prefPlaySound = (CheckBoxPreference) findPreference(KEY_PLAY_NOTIFICATION_SOUND);
                prefPlaySound.setChecked(playSound);
            }
        }
    }

    @Override
    public void onCreateNewFolder(String folderPath, int chooserRequestCode, Runnable callback) {
        // Any chooser code not listed, including the save-path code 10, maps to the save-path
        // new-folder code 14.
        int requestCode = REQUEST_CODE_NEW_FOLDER_SAVE_PATH_ID;
        switch (chooserRequestCode) {
            case REQUEST_CODE_FOLDER_CHOOSER_MOVE_LOCATION_ID:
                requestCode = REQUEST_CODE_NEW_FOLDER_MOVE_LOCATION_ID;
                break;
            case REQUEST_CODE_FOLDER_CHOOSER_COPY_TORRENT_FILES_ID:
                requestCode = REQUEST_CODE_NEW_FOLDER_COPY_TORRENT_FILES_ID;
                break;
            case REQUEST_CODE_FOLDER_CHOOSER_WATCH_DIRECTORY_ID:
                requestCode = REQUEST_CODE_NEW_FOLDER_WATCH_DIRECTORY_ID;
                break;
        }
        // The parent path is what needs to be writable. For example, "/storage/card/Movies/New"
        // gives "/storage/card/Movies", while "/New" gives an empty parent and an error.
        String baseDirectory = folderPath.substring(0, folderPath.lastIndexOf("/"));
        if (baseDirectory.length() == 0) {
            Toast.makeText(this, R.string.error_create_dir, Toast.LENGTH_LONG).show();
        } else {
            // The path and callback are stored before the check, because the check may launch the
            // picker and onActivityResult needs them.
            mLastCreateNewFolderCallback = callback;
            mLastCreateNewFolderPath = folderPath;
            if (checkOrShowDocumentTreeDialog(baseDirectory, requestCode)) {
                FludApplication application = (FludApplication) getApplication();
                if (application.createDirectory(mLastCreateNewFolderPath) != 0)
                    Toast.makeText(this, R.string.error_create_dir, Toast.LENGTH_LONG).show();
                if (mLastCreateNewFolderCallback != null) {
                    mLastCreateNewFolderCallback.run();
                    mLastCreateNewFolderCallback = null;
                }
            }
        }
    }

    @Override
    public void onFolderChosen(FolderChooserDialogWrapper wrapper, String folderPath, int requestCode) {
        // Saves only when the folder is accepted right away. Otherwise the picker was launched,
        // and onActivityResult saves the path later.
        if (checkOrShowDocumentTreeDialog(folderPath, requestCode)) {
            saveFolderPathPreference(requestCode, folderPath);
        }
    }

    /**
     * @return true if folder path was accepted (in Build.VERSION < 21 folder must be writable)
     */
    boolean checkOrShowDocumentTreeDialog(String folderPath, int requestCode) {
        // On Lollipop and later, a folder on primary storage only needs to be writable. Anywhere
        // else it passes if writable, or if a saved tree URI for its volume is still valid; with
        // no saved URI, or an invalid one, the picker opens. Before Lollipop only writability
        // counts. It returns false every time a toast or the picker is shown.
        File folderToBeChecked = new File(folderPath);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // first check if folderPath is on the primary external storage
            if (FludUtils.isOnPrimaryExternalStorage(this, folderPath)) {
                if (!FludUtils.canWriteToDirectory(folderToBeChecked)) {
                    Toast.makeText(this, R.string.dir_unwritable, Toast.LENGTH_SHORT).show();
                } else {
                    return true;
                }
            } else {
                // not on the primary storage, may need SAF access to write
                if (FludUtils.canWriteToDirectory(folderToBeChecked)) {
                    return true;
                }
                String baseDirectory = FludUtils.getExtSdCardFolder(this, folderPath);
                if (baseDirectory == null) {
                    Toast.makeText(this, R.string.dir_unwritable, Toast.LENGTH_SHORT).show();
                } else {
                    // its not writable so open an intent for SAF access
                    Uri treeUri = FludUtils.getSavedTreeUri(this, folderPath);
                    if (treeUri == null) {
                        showDocumentTreeDialog(requestCode, folderPath);
                    } else {
                        if (FludUtils.isTreeUriValid(this, treeUri, baseDirectory))
                            return true;
                        showDocumentTreeDialog(requestCode, folderPath);
                    }
                }
            }
        } else {
            if (!FludUtils.canWriteToDirectory(folderToBeChecked)) {
                Toast.makeText(this, R.string.dir_unwritable, Toast.LENGTH_SHORT).show();
            } else
                return true;
        }
        return false;
    }

    /**
     * Code 10 and any code not listed fall to the save-path key.
     */
    private void saveFolderPathPreference(int requestCode, String path) {
        String key;
        switch (requestCode) {
            case REQUEST_CODE_FOLDER_CHOOSER_MOVE_LOCATION_ID:
                key = KEY_MOVE_LOCATION;
                break;
            case REQUEST_CODE_FOLDER_CHOOSER_COPY_TORRENT_FILES_ID:
                key = KEY_COPY_TORRENT_FILES_LOCATION;
                break;
            case REQUEST_CODE_FOLDER_CHOOSER_WATCH_DIRECTORY_ID:
                key = KEY_DIRECTORY_TO_WATCH;
                break;
            case REQUEST_CODE_FOLDER_CHOOSER_SAVE_PATH_ID:
            default:
                key = KEY_SAVE_PATH;
        }
        Preference usedPreference = findPreference(key);
        Assert.assertNotNull(usedPreference);
        // The editor comes from the preference's own manager. When it is null nothing is saved and
        // the summary stays as it was. Choosing a save path also clears the reset flag in the same
        // commit.
        Editor editor = usedPreference.getEditor();
        if (editor != null) {
            if (key.equals(KEY_SAVE_PATH))
                editor.putBoolean(KEY_WAS_SAVE_PATH_RESET, false);
            editor.putString(key, path);
            editor.apply();
            usedPreference.setSummary(path);
        }
    }

    /**
     * Stores the path for onActivityResult and marks the trip out, so onStop keeps the service
     * bound. Cancelling the help dialog clears that mark again.
     */
    private void showDocumentTreeDialog(int requestCode, String path) {
        mLastSelectedFolderPath = path;
        leavingForOutsideActivity();
        FolderChooserDialogWrapper.showDocumentTreeIntentDialog(this, path, new FolderChooserDialogWrapper.OnDocumentTreeHelpCancelledListener() {
            @Override
            public void onDocumentTreeHelpCancelled() {
                cancelLeavingForOutsideActivity();
            }
        }, requestCode, null);
    }

    @Override
    public void onFileChosen(FileChooserDialogFragment fragment, String path, int reserved) {
        // The extension test is case-sensitive, so "list.DAT" is rejected. An accepted path goes
        // to the service at once, whether or not filtering is on, and is then stored.
        if (path.endsWith(".dat") || path.endsWith(".p2p") || path.endsWith(".p2b")) {
            if (mBound)
                mService.setFilterFile(path);
            Preference preference = findPreference(KEY_IP_FILTERING_PATH);
            assertNotNull(preference);
            preference.setSummary(path);
            Editor editor = preference.getEditor();
            if (editor != null) {
                editor.putString(KEY_IP_FILTERING_PATH, path);
                editor.apply();
            }
        } else
            Toast.makeText(this, R.string.invalid_filter_file, Toast.LENGTH_LONG).show();
    }

    /**
     * Both overloads fill the same current-value format string; the int version converts the
     * number to text first.
     */
    private void setValueSummary(Preference pref, int val) {
        pref.setSummary(getString(R.string.current_value_is, Integer.toString(val)));
    }

    private void setValueSummary(Preference pref, String val) {
        pref.setSummary(getString(R.string.current_value_is, val));
    }

    private void refreshPieceSummary() {
        Preference pieceStylePref = findPreference(KEY_PIECE_MAP_STYLE);
        // The stored style is parsed from a string, with squares as the default. Only 0 gives
        // squares, and every other number gives lines.
        boolean isSquareStyle = Integer.parseInt(mSharedPreferences.getString(KEY_PIECE_MAP_STYLE, Integer.toString(PIECE_MAP_STYLE_SQUARES))) == PIECE_MAP_STYLE_SQUARES;
        String value = getString(isSquareStyle ? R.string.squares : R.string.lines);
        pieceStylePref.setSummary(value);
    }

    /**
     * Maps 0 to none, 1 to SOCKS4 and 2 to SOCKS5. Any other value, for example 3, gets the HTTP
     * label.
     */
    private String proxyTypeToString(int proxyType) {
        String proxyTypeS = "";
        switch (proxyType) {
            case 0:
                proxyTypeS = getString(R.string.proxy_none);
                break;
            case 1:
                proxyTypeS = getString(R.string.socks4);
                break;
            case 2:
                proxyTypeS = getString(R.string.socks5);
                break;
            default:
                proxyTypeS = getString(R.string.http);
        }
        return proxyTypeS;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is tied to the resumed state and undone in onPause, so no callbacks arrive
        // while the screen is hidden.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returns true when the click was handled here, so the framework does nothing more. A
        // preference without a key is left to default handling.
        String key =preference.getKey();
        if (key == null)
            return false;

        switch (key) {
            case KEY_SAVE_PATH: {
                String path = mSharedPreferences.getString(KEY_SAVE_PATH, TorrentDownloaderService.SD_CARD_ROOT);
                // The request code travels with the chooser and comes back in onFolderChosen,
                // which uses it to pick the preference to save.
                FolderChooserDialogWrapper dialog = new FolderChooserDialogWrapper(this, getResources().getString(R.string.save_path), path, REQUEST_CODE_FOLDER_CHOOSER_SAVE_PATH_ID);
                dialog.setOnFolderChosenListener(this);
                dialog.show();
                return true;
            }
            case KEY_MOVE_LOCATION: {
                String path = mSharedPreferences.getString(KEY_MOVE_LOCATION, TorrentDownloaderService.SD_CARD_ROOT);
                FolderChooserDialogWrapper dialog = new FolderChooserDialogWrapper(this, getResources().getString((R.string.pref_move_location)), path, REQUEST_CODE_FOLDER_CHOOSER_MOVE_LOCATION_ID);
                dialog.setOnFolderChosenListener(this);
                dialog.show();
                break;
            }
            case KEY_MAX_ACTIVE_DOWNLOADS:
                // The arguments are default, minimum, maximum, optional message, percent display
                // and maximum digits. Active downloads, for example, accept 1 to 20 with at most 2
                // typed digits.
                showNumberPreferenceAndSet(preference, KEY_MAX_ACTIVE_DOWNLOADS, R.string.pref_max_active_downloads, DEFAULT_MAX_ACTIVE_DOWNLOADS, 1, 20, null, false, 2);
                return true;
            case KEY_MAX_ACTIVE_UPLOADS:
                showNumberPreferenceAndSet(preference, KEY_MAX_ACTIVE_UPLOADS, R.string.pref_max_active_uploads, DEFAULT_MAX_ACTIVE_UPLOADS, 0, 30, null, false, 2);
                return true;
            case KEY_MAX_ACTIVE_TORRENTS:
                showNumberPreferenceAndSet(preference, KEY_MAX_ACTIVE_TORRENTS, R.string.pref_max_active_torrents, DEFAULT_MAX_ACTIVE_TORRENTS, 1, 50, null, false, 2);
                return true;
            case KEY_MAX_DOWNLOAD_RATE:
                // Rates are clamped to the Constants bounds and stored as entered.
                // setLibtorrentSetting multiplies them by 1024 before sending them to the service.
                showNumberPreferenceAndSet(preference, key, R.string.pref_max_dl_rate, 0, Constants.MIN_DOWNLOAD_SPEED, Constants.MAX_DOWNLOAD_SPEED, getResources().getString(R.string.speed_pref_message), false, 7);
                return true;
            case KEY_MAX_UPLOAD_RATE:
                showNumberPreferenceAndSet(preference, key, R.string.pref_max_ul_rate, 0, Constants.MIN_UPLOAD_SPEED, Constants.MAX_UPLOAD_SPEED, getResources().getString(R.string.speed_pref_message), false, 7);
                return true;
            case KEY_ABOUT: {
                // The about dialog's buttons share one click listener, which tells them apart by
                // view id.
                final LayoutInflater inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.about_dialog, null);
                assertNotNull(view);
                final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.about).setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.legal_button) {
                            View legalDialogsView = inflater.inflate(R.layout.legal_dialog, null);
                            assertNotNull(legalDialogsView);
                            AlertDialog legalDialogs = new AlertDialog.Builder(MainPreferenceActivity.this).setTitle(R.string.legal).setView(legalDialogsView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).create();
                            // Each licence text is read from an asset into a buffer sized by
                            // available(), in one read. A short read is logged but the partial
                            // text is still shown. After the legal dialog opens, the about dialog
                            // is dismissed.
                            OneSidedSectionView libTorrent = (OneSidedSectionView) legalDialogsView.findViewById(R.id.libtorrent_licence);
                            OneSidedSectionView openSSL = (OneSidedSectionView) legalDialogsView.findViewById(R.id.openssl_licence);
                            OneSidedSectionView fab = (OneSidedSectionView) legalDialogsView.findViewById(R.id.floating_action_button_licence);
                            AssetManager assetManager = getAssets();
                            try {
                                InputStream inputStream = assetManager.open("lic/libtorrent_lic");
                                byte[] libTorrentTextArray = new byte[inputStream.available()];
                                if(inputStream.read(libTorrentTextArray)!=libTorrentTextArray.length)
                                    Log.d(TAG,"libtorrent_lic file not read fully");
                                libTorrent.setText(new String(libTorrentTextArray));
                                inputStream.close();
                                inputStream = assetManager.open("lic/openssl_lic");
                                byte[] opensslTextArray = new byte[inputStream.available()];
                                if(inputStream.read(opensslTextArray)!=opensslTextArray.length)
                                    Log.d(TAG,"openssl_lic file not read fully");
                                openSSL.setText(new String(opensslTextArray));
                                inputStream.close();

                                inputStream = assetManager.open("lic/fab_lic");
                                byte[] fabTextArray = new byte[inputStream.available()];
                                if(inputStream.read(fabTextArray)!=fabTextArray.length)
                                    Log.d(TAG,"fab_lic file not read fully");
                                fab.setText(new String(fabTextArray));
                                inputStream.close();
                            } catch (IOException e) {
                                Log.e(TAG, e.getMessage());
                            }
                            legalDialogs.show();
                            dialog.dismiss();
                        } else if (v.getId() == R.id.button_google_plus) {
                            // Google +
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://plus.example/profile/posts"));
                            // A VIEW intent with no app to handle it throws
                            // ActivityNotFoundException, which is logged here instead of crashing.
                            // The same applies to the two buttons below.
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Log.e(TAG, "Browser is not installed");
                            }
                        } else if (v.getId() == R.id.button_facebook) {
                            // Facebook
                            Intent intent = new Intent("android.intent.action.VIEW");
                            intent.setData(Uri.parse("https://social-one.example/page"));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Log.e(TAG, "Browser is not installed");
                            }
                        } else if (v.getId() == R.id.button_twitter) {
                            // Twitter
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://social-two.example/page"));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Log.e(TAG, "Browser is not installed");
                            }
                        }
                    }
                };
                Button lic = (Button) view.findViewById(R.id.legal_button);
                lic.setOnClickListener(onClickListener);
                ImageButton fb = (ImageButton) view.findViewById(R.id.button_facebook);
                fb.setOnClickListener(onClickListener);
                ImageButton gp = (ImageButton) view.findViewById(R.id.button_google_plus);
                gp.setOnClickListener(onClickListener);
                ImageButton twi = (ImageButton) view.findViewById(R.id.button_twitter);
                twi.setOnClickListener(onClickListener);
                TextView versionTextView = (TextView) view.findViewById(R.id.version_text_view);
                versionTextView.setText(getString(R.string.version_xx, "1.4.9"));
                dialog.show();
                return true;
            }
            case KEY_COPY_TORRENT_FILES_LOCATION: {
                String path = mSharedPreferences.getString(KEY_COPY_TORRENT_FILES_LOCATION, TorrentDownloaderService.SD_CARD_ROOT);
                FolderChooserDialogWrapper dialog = new FolderChooserDialogWrapper(this, getResources().getString((R.string.pref_copy_torrent_files_to_location)), path, REQUEST_CODE_FOLDER_CHOOSER_COPY_TORRENT_FILES_ID);
                dialog.setOnFolderChosenListener(this);
                dialog.show();
                return true;
            }
            case KEY_IP_FILTERING_PATH:
                // The chosen file returns through onFileChosen, which checks the extension.
                FileChooserDialogFragment fileChooser = new FileChooserDialogFragment(this, getString(R.string.select_ip_filter_file), null, null, 0);
                fileChooser.setOnFileChosenListener(this);
                fileChooser.show();
                return true;
            case KEY_DIRECTORY_TO_WATCH:
                FolderChooserDialogWrapper folderChooserDialog = new FolderChooserDialogWrapper(this, getResources().getString(R.string.select_directory_to_watch),
                        mSharedPreferences.getString(KEY_DIRECTORY_TO_WATCH, TorrentDownloaderService.DEFAULT_WATCH_DIRECTORY), REQUEST_CODE_FOLDER_CHOOSER_WATCH_DIRECTORY_ID);
                folderChooserDialog.setOnFolderChosenListener(this);
                folderChooserDialog.show();
                return true;
            case KEY_BATTERY_LEVEL_LIMIT:
                // The battery limit is shown as a percent, and 3 digits leave room for 100.
                showNumberPreferenceAndSet(preference, key, R.string.pref_battery_level_limit, DEFAULT_BATTERY_LEVEL_LIMIT, 1, 100,
                        getResources().getString(R.string.select_battery_level_limit), true, 3);
                return true;
            case KEY_FEED_REFRESH_INTERVAL:
                // 60 * 24 * 2 = 2880 is the upper bound, and 4 digits are enough to type it.
                showNumberPreferenceAndSet(preference, key, R.string.pref_feed_refresh_title, DEFAULT_FEED_REFRESH_INTERVAL, 5, 60 * 24 * 2, getResources().getString(R.string.pref_feed_refresh_message), false, 4);
                return true;
            case KEY_FEED_CLEAN_INTERVAL:
                showNumberPreferenceAndSet(preference, key, R.string.remove_old_items, DEFAULT_FEED_CLEAN_INTERVAL, 1, 365, getResources().getString(R.string.pref_feed_clean_message), false, 3);
                return true;
            case KEY_APPLY_PROXY:
                // Reads the stored proxy fields at click time and applies them only when bound.
                setProxyFromPreferences(mSharedPreferences);
                return true;
            case KEY_DEFAULT_SEARCH_PROVIDER:
                showSearchEngineSelectionDialog();
                return true;
            case KEY_CLEAR_SEARCH_HISTORY:
                TorrentSearchRecentSuggestionsProvider.showClearSearchHistoryDialog(this);
                return true;
            case KEY_DEFAULT_TRACKERS:
                View addTrackerView = LayoutInflater.from(this).inflate(R.layout.add_tracker_editext, null);
                final EditText addTrackerEditText = (EditText) addTrackerView.findViewById(R.id.add_tracker_edittext);

                ArrayList<String> trackers = new ArrayList<>();
                try {
                    FileInputStream fileInputStream = openFileInput(DEFAULT_TRACKERS_PRIVATE_FILENAME);
                    byte[] buffer = new byte[fileInputStream.available()];
                    fileInputStream.read(buffer);
                    String trackersS = new String(buffer);
                    Log.v(TAG, "Trackers = " + trackersS);
                    // Lines are trimmed and blank ones dropped, then joined with the system line
                    // separator without a trailing one. A missing file leaves the box empty.
                    for(String tracker : trackersS.split("\\r?\\n")){
                        if (!tracker.trim().isEmpty())
                            trackers.add(tracker.trim());
                    }
                    fileInputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "defaultTrackers.txt not found");
                }

                StringBuilder stringBuilder = new StringBuilder();
                String newLine = System.getProperty("line.separator");
                for (int i=0; i<trackers.size(); i++) {
                    stringBuilder.append(trackers.get(i));
                    if (i<trackers.size()-1)
                        stringBuilder.append(newLine);
                }
                addTrackerEditText.setText(stringBuilder.toString());

                DialogInterface.OnClickListener onTrackerDialogButtonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK rewrites the file; Cancel just dismisses. MODE_PRIVATE replaces
                        // the old file content.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            try {
                                FileOutputStream fileOutputStream = openFileOutput(DEFAULT_TRACKERS_PRIVATE_FILENAME, Context.MODE_PRIVATE);
                                String trackersString = addTrackerEditText.getText().toString().trim();
                                // Example: "  a\n\n b " is stored as "a", separator, "b", and the
                                // array {a, b} goes to all torrents when bound.
                                String[] trackersS = trackersString.split("\\r?\\n");
                                ArrayList<String> trackersAl = new ArrayList<>(trackersS.length);

                                StringBuilder fileContent = new StringBuilder();
                                try {
                                    String newLine = System.getProperty("line.separator");
                                    for(String s: trackersS){
                                        s=s.trim();
                                        if(!s.isEmpty()){
                                            fileContent.append(s).append(newLine);
                                            trackersAl.add(s);
                                        }
                                    }
                                    // Drops the trailing separator. When no tracker line was kept,
                                    // the content is empty and nothing is removed.
                                    if (fileContent.length()>=newLine.length())
                                        fileContent.delete(fileContent.length()-newLine.length(), fileContent.length());
                                    fileOutputStream.write(fileContent.toString().getBytes());
                                } catch (IOException e) {
                                    Toast.makeText(MainPreferenceActivity.this, R.string.error, Toast.LENGTH_LONG).show();
                                }
                                fileOutputStream.close();

                                String[] trackersArray = trackersAl.toArray(new String[0]);
                                if (mBound) {
                                    mService.addTrackersToAllTorrents(trackersArray);
                                }
                            } catch (IOException e) {
                                Toast.makeText(MainPreferenceActivity.this, R.string.error, Toast.LENGTH_LONG).show();
                            }
                        }
                        dialog.dismiss();
                    }
                };

                new AlertDialog.Builder(this).setMessage(R.string.add_trackers_one_per_line).
                        setView(addTrackerView).setPositiveButton(android.R.string.ok, onTrackerDialogButtonClickListener).setNegativeButton(android.R.string.cancel, onTrackerDialogButtonClickListener).create().show();
                return true;
            case KEY_PLAY_NOTIFICATION_SOUND:
                // From Android O on, the channel settings screen opens whenever the channel helper
                // returns false. The trip-out flag keeps the binding, and the result refreshes the
                // checkbox. The click is consumed in every case.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !NotificationChannelUtils.createOnTorrentFinishedNotifChannelIfNeeded(this)) {
                    leavingForOutsideActivity();
                    Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, Constants.NOTIFICATION_CHANNEL_TORRENT_COMPLETED);
                    intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, this.getPackageName());
                    startActivityForResult(intent, REQUEST_CODE_TORRENT_FINISH_NOTIFICATION_SETTING);
                }
                return true;
        }
        return false;
    }

    private void setEncryptionSettings() {
        if (mBound) {
            // All three values are parsed from their stored strings to bytes and sent in one call.
            byte prefInc = Byte.parseByte(mSharedPreferences.getString(KEY_ENCRYPT_INCOMING, DEFAULT_ENCRYPTION_CONNECTION));
            byte prefOut = Byte.parseByte(mSharedPreferences.getString(KEY_ENCRYPT_OUTGOING, DEFAULT_ENCRYPTION_CONNECTION));
            byte prefL = Byte.parseByte(mSharedPreferences.getString(KEY_ENCRYPTION_LEVEL, DEFAULT_ENCRYPTION_LEVEL));
            mService.setEncryption(prefInc, prefOut, prefL);
        }
    }

    private void refreshEncryptionSummary(Preference encryptionPref) {
        // Reads the value under this preference's own key, so it serves both incoming and
        // outgoing. An unknown value leaves the summary unchanged.
        String pref = mSharedPreferences.getString(encryptionPref.getKey(), DEFAULT_ENCRYPTION_CONNECTION);
        switch (pref) {
            case VALUE_ENCRYPTION_ENABLED:
                encryptionPref.setSummary(R.string.enabled);
                break;
            case VALUE_ENCRYPTION_DISABLED:
                encryptionPref.setSummary(R.string.disabled);
                break;
            case VALUE_ENCRYPTION_FORCED:
                encryptionPref.setSummary(R.string.forced);
                break;
        }
    }

    private void showSearchEngineSelectionDialog() {
        Uri uri = Uri.parse("content://org.transdroid.search.torrentsitesprovider/sites");
        // codes and searchEngines are assigned once in each branch, which keeps them effectively
        // final for the anonymous listener below.
        String[] codes,searchEngines;
        int checkedItem = 0;
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        String engineCode = mSharedPreferences.getString(KEY_DEFAULT_SEARCH_PROVIDER, GOOGLE_DEFAULT_SEARCH_PROVIDER);
        if (cursor!=null){
            // Slot 0 is the built-in provider and the rows fill slots 1 and up, with codes in the
            // same order. Example: rows A and B with B's code stored give checkedItem 2. An
            // unknown code leaves item 0 checked.
            searchEngines = new String[cursor.getCount()+1];
            searchEngines[0] = getString(R.string.google_search);
            if (engineCode.equals(GOOGLE_DEFAULT_SEARCH_PROVIDER))
                checkedItem = 0;
            cursor.moveToFirst();
            codes = new String[cursor.getCount()+1];
            codes[0] = GOOGLE_DEFAULT_SEARCH_PROVIDER;
            int nameColumnIndex = cursor.getColumnIndexOrThrow("NAME");
            int codeColumnIndex = cursor.getColumnIndexOrThrow("CODE");
            for (int i=0; !cursor.isAfterLast(); ++i){
                searchEngines[i+1] = cursor.getString(nameColumnIndex);
                codes[i+1] = cursor.getString(codeColumnIndex);
                if (codes[i+1].equals(engineCode))
                    checkedItem = i+1;
                cursor.moveToNext();
            }
            cursor.close();
        }
        else{
            // Without a cursor the dialog offers only the built-in provider.
            searchEngines = new String[]{getString(R.string.google_search)};
            codes = new String[]{GOOGLE_DEFAULT_SEARCH_PROVIDER};
        }
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // user chose the search engine
                Editor editor = mSharedPreferences.edit();
                // which is the index of the tapped row, so the code and the label come from the
                // same slot.
                editor.putString(KEY_DEFAULT_SEARCH_PROVIDER, codes[which]);
                editor.apply();
                Preference defaultSearchProviderPreference = findPreference(KEY_DEFAULT_SEARCH_PROVIDER);
                defaultSearchProviderPreference.setSummary(searchEngines[which]);
                dialog.dismiss();
            }
        };

        new AlertDialog.Builder(this).setTitle(R.string.pref_default_search_provider).setSingleChoiceItems(searchEngines, checkedItem, onClickListener).create().show();
    }

    @Nullable
    public static String[] getDefaultTrackerPreference(@NonNull Context context){
        String[] preference = null;

        // try-with-resources closes the reader. Every line is returned, blank ones included. A
        // missing or unreadable file gives null, not an empty array.
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(context.openFileInput(DEFAULT_TRACKERS_PRIVATE_FILENAME)))) {
            ArrayList<String> trackers = new ArrayList<>();
            String tracker = bufferedReader.readLine();
            while (tracker != null) {
                trackers.add(tracker);
                tracker = bufferedReader.readLine();
            }
            preference = trackers.toArray(new String[0]);
        } catch (IOException e) {}

        return preference;
    }

    private String getSearchEngineNameFromCode(String code) {
        String name;
        if (!code.equals(GOOGLE_DEFAULT_SEARCH_PROVIDER)) {
            Uri uri = Uri.parse("content://org.transdroid.search.torrentsitesprovider/sites");
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int nameColumnIndex = cursor.getColumnIndexOrThrow("NAME");
                int codeColumnIndex = cursor.getColumnIndexOrThrow("CODE");

                // The scan stops at the first matching code. No match, or no cursor at all, falls
                // back to the built-in label. The cursor is closed on both paths.
                while (!cursor.isAfterLast()) {
                    String codeString = cursor.getString(codeColumnIndex);
                    if (codeString != null && codeString.equals(code)) {
                        name = cursor.getString(nameColumnIndex);
                        cursor.close();
                        return name;
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
            name = getString(R.string.google_search);
        } else name = getString(R.string.google_search);
        return name;
    }

    // assumes correct default preferences are set
    private void setProxyFromPreferences(SharedPreferences prefs) {
        // Username and password are read only when authentication is required, and empty strings
        // are sent otherwise. The host and username are trimmed, but the password is sent exactly
        // as stored.
        if (mBound) {
            int pType = Integer.parseInt(prefs.getString(KEY_PROXY_TYPE, "0"));
            String pHost = prefs.getString(KEY_PROXY_HOST, "").trim();
            int pPort = Integer.parseInt(prefs.getString(KEY_PROXY_PORT, "8080").trim());
            boolean pPeerC = prefs.getBoolean(KEY_PROXY_CONNECT_PEERS, false);
            boolean pRequires = prefs.getBoolean(KEY_PROXY_REQUIRES_AUTH, false);
            String pUsername = "";
            String pPassword = "";
            if (pRequires) {
                pUsername = prefs.getString(KEY_PROXY_USERNAME, "").trim();
                pPassword = prefs.getString(KEY_PROXY_PASSWORD, "");
            }

            mService.setProxy(pType, pHost, pPort, pPeerC, pRequires, pUsername, pPassword);
            Toast.makeText(this, R.string.proxy_applied, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The stored int is shown first, and LengthFilter caps how many characters can be typed. On OK
     * the text is parsed, clamped, stored, sent to the service and shown in the summary.
     */
    private void showNumberPreferenceAndSet(final Preference preference, final String key, int titleId, final int defaultInt, final int minInt, final int maxInt, String message, final boolean showPercent, int lengthLimitation) {
        final int currentInt = mSharedPreferences.getInt(key, defaultInt);
        final EditText numberEditText = (EditText) LayoutInflater.from(this).inflate(R.layout.edit_text_preference, null);
        numberEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(lengthLimitation)});
        numberEditText.setText(Integer.toString(currentInt));
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    int newInt = currentInt;
                    Editable editable = numberEditText.getText();
                    if (editable != null) {
                        try {
                            // Empty or unparsable text keeps the current value.
                            newInt = Integer.parseInt(editable.toString());
                        } catch (NumberFormatException ignored) {
                        }
                    }

                    // Example: 0 for active downloads (1..20) becomes 1, 75 for the battery limit
                    // (1..100) stays 75, and 150 becomes 100.
                    if (newInt < minInt)
                        newInt = minInt;
                    else if (newInt > maxInt)
                        newInt = maxInt;
                    Editor editor = mSharedPreferences.edit();
                    editor.putInt(key, newInt);
                    editor.apply();
                    setLibtorrentSetting(key, newInt);
                    setNumberPreferenceSummary(preference, key, showPercent, newInt);
                }
                dialog.dismiss();
            }
        };
        AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(titleId).setView(numberEditText).
                setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create();
        if (message != null)
            alertDialog.setMessage(message);

        alertDialog.show();
    }

    private void setLibtorrentSetting(String key, int value) {
        if (mBound) {
            switch (key) {
                case KEY_MAX_ACTIVE_DOWNLOADS:
                    mService.setMaxActiveDownloads(value);
                    break;
                case KEY_MAX_ACTIVE_UPLOADS:
                    mService.setMaxActiveUploads(value);
                    break;
                case KEY_MAX_ACTIVE_TORRENTS:
                    mService.setMaxActiveTorrents(value);
                    break;
                case KEY_MAX_DOWNLOAD_RATE:
                    // Stored rates are multiplied by 1024 before sending, so 500 becomes 512000. A
                    // stored 0 stays 0.
                    mService.setMaxDownloadRate(value * 1024);
                    break;
                case KEY_MAX_UPLOAD_RATE:
                    mService.setMaxUploadRate(value * 1024);
                    break;
                case KEY_BATTERY_LEVEL_LIMIT:
                    mService.setBatteryLimitationSetting(null);
                    break;
                case KEY_FEED_REFRESH_INTERVAL:
                    mService.setFeedRefreshInterval(value);
                    break;
                case KEY_FEED_CLEAN_INTERVAL:
                    mService.setFeedCleanInterval(value);
                    break;
            }
        }
    }

    private void setNumberPreferenceSummary(Preference preference, String key, boolean showPercent, int value) {
        // The clean interval has its own format string. Percent values are divided by 100 for the
        // formatter, and every other value uses the current-value text.
        if (key.equals(KEY_FEED_CLEAN_INTERVAL)) {
            preference.setSummary(getString(R.string.pref_feed_clean_summary, value));
        } else {
            if (showPercent) {
                preference.setSummary(mPercentFormat.format(value / 100f));
            } else {
                setValueSummary(preference, value);
            }
        }
    }

    /*
     * Gives the dialogs of nested preference screens the same background
     * as this activity's window.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean result = super.onPreferenceTreeClick(preferenceScreen, preference);
        // Set the background for sub-screens
        if (preference != null) {
            if (preference instanceof PreferenceScreen) {
                Dialog dialog = ((PreferenceScreen) preference).getDialog();
                if (dialog != null) {
                    Drawable drawable = getWindow().getDecorView().getBackground();
                    if (drawable != null) {
                        // newDrawable on the constant state makes a separate Drawable for the
                        // dialog's window, so the two windows do not share one Drawable object.
                        // The click is reported as handled only when the background was copied.
                        dialog.getWindow().getDecorView().setBackgroundDrawable(drawable.getConstantState().newDrawable());
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    // FludActivity interface implementation
    @Override
    public void leavingForOutsideActivity() {
        // Read by onStop to keep the service bound. It is cleared in onActivityResult, or here in
        // cancelLeavingForOutsideActivity when the help dialog is cancelled.
        mGoingOutForOtherActivity = true;
    }

    @Override
    public void cancelLeavingForOutsideActivity() {
        mGoingOutForOtherActivity = false;
    }
}
