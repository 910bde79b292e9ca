/*
 * Lets the user review one torrent and add it to the download service, starting from either a
 * local .torrent path or a link that must first be fetched. onStart starts and binds
 * TorrentDownloaderService, and only the connection callback begins work, because parsing needs
 * mService: a known path goes straight to loadFromTorrentFile, while a link runs
 * DownloadTorrentFileTask, whose success sets mTorrentFile and then calls the same loader. Loading
 * sets mPageCount to 2 so the pager shows an info page and a file-selection page. Pressing OK
 * reads name, save path, sequential flag and checked files from those fragments and passes them to
 * the service. Instance state carries mTorrentFile and the permission-dialog flag across
 * recreation.
 */
package com.welvano.flud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvano.flud.fragments.AddTorrentFileSelectFragment;
import com.welvano.flud.fragments.AddTorrentInfoFragment;
import com.welvano.flud.preferences.MainPreferenceActivity;
import com.welvano.flud.utils.FludPermissionUtils;
import com.welvano.libtorrent.TorrentInfo;
import com.welvano.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Through the FludActivity methods at the end, another screen can raise mGoingOutForOtherActivity
 * so that onStop keeps the service binding while it is away.
 */
public class AddTorrentActivity extends AppCompatActivity implements FludActivity {

	private static final String TAG = AddTorrentActivity.class.getName();
	/**
	 * Intent extra with a local torrent path; the same key stores mTorrentFile in the saved-state
	 * bundle.
	 */
	public static final String PARCEL_TORRENT_FILENAME = "t_file";
	/**
	 * Extra for the link to fetch when no file path is given; read first as a Uri parcelable, then
	 * as a String.
	 */
	public static final String PARCEL_DOWNLOAD_LINK = "t_link";
	public static final String PARCEL_SELECTED_FILES = "t_select";
    /**
     * Request code that onRequestPermissionsResult matches before clearing
     * mPermissionDialogOutstanding.
     */
    public static final int REQUEST_CODE_PERMISSION_REQUEST = 1;
	
	private AddTorrentFragmentPageAdapter mAdapter;
    /**
     * Tab titles indexed by pager position, 0 for info and 1 for files; getPageTitle indexes this
     * array directly.
     */
    private static final int[] titles = new int[] {
        R.string.info,
        R.string.files
    };
    private View mDownloadingView;
    private ViewPager mPager;
    private TabLayout mTabLayout;
    /**
     * Set only once a torrent has parsed; onCreateOptionsMenu adds the OK item only while it is
     * true.
     */
    boolean mDoneLoading = false;
    /**
     * Returned by the adapter's getCount, so the pager shows no pages until loadFromTorrentFile
     * raises it to 2.
     */
    private int mPageCount = 0;

	private TorrentInfo mTorrentInfo = null;
	private boolean mBound = false;
	private String mTorrentFile;
	private TorrentDownloaderService mService;
    private String mLastSelectedFolderPath = null;
    /**
     * While true, onStop keeps the binding; onStart resets it to false.
     */
    private boolean mGoingOutForOtherActivity = false;
    /**
     * Keeps permissions from being requested again after recreation; saved in the bundle and
     * cleared when the permission result arrives.
     */
    private boolean mPermissionDialogOutstanding = false;

    private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			TorrentDownloaderService.LocalBinder binder = (TorrentDownloaderService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
            // A non-null path comes from the intent, from saved state, or from an earlier
            // successful download, so the link is fetched only when no file exists yet.
            if (mTorrentFile != null) {
                loadFromTorrentFile(mTorrentFile);
            } else {
                // The pager stays hidden while the downloading view shows progress.
                mPager.setVisibility(View.GONE);
                mDownloadTorrentFileTask = new DownloadTorrentFileTask();
                mDownloadTorrentFileTask.execute(mDownloadUri.toString());
            }
        }

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing mBound makes the OK handlers skip addTorrent instead of calling a null
			// service.
			mBound = false;
			mService = null;
		}
    };
	private Uri mDownloadUri;
    DownloadTorrentFileTask mDownloadTorrentFileTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

		/* Force the overflow menu where the menu workaround is required */
		if (MainActivity.isMenuWorkaroundRequired())
			forceOverflowMenu();

		/* Apply the selected theme */
		switch (MainActivity.THEME) {
			case MainPreferenceActivity.THEME_LIGHT:
				setTheme(R.style.AppTheme);
                break;
			case MainPreferenceActivity.THEME_DARK:
				setTheme(R.style.AppThemeDark);
                break;
        }
		
		/* Set the window background color from the theme */
	    TypedArray a = getTheme().obtainStyledAttributes(new int[] { R.attr.torrent_status_window_background_color });
		// A result of 0 means the attribute gave no colour, and the window keeps its default
		// background.
		int backgroundColor = a.getColor(0, 0);
		if (backgroundColor != 0) {
			getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor));
		}
		// TypedArray instances must be recycled once read.
		a.recycle();

        // The flag is restored here, before any load can run, so a dialog still open from the
        // previous instance is not requested twice.
        if (savedInstanceState != null) {
            mPermissionDialogOutstanding = savedInstanceState.getBoolean("p_perm_dialog_outstanding");
        } else {
            mPermissionDialogOutstanding = false;
        }
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_torrent_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		final Intent intent = getIntent();

		// A file path takes precedence; the link is consulted only when it is absent.
		mTorrentFile =  intent.getStringExtra(PARCEL_TORRENT_FILENAME);
		if (mTorrentFile == null) {
            mDownloadUri = intent.getParcelableExtra(PARCEL_DOWNLOAD_LINK);
            // A link that java.net.URI rejects comes as a String (FeedStatusFragment, TorrentSearchActivity).
            if (mDownloadUri == null && intent.getStringExtra(PARCEL_DOWNLOAD_LINK) != null) {
                mDownloadUri = Uri.parse(intent.getStringExtra(PARCEL_DOWNLOAD_LINK));
            }
            // With neither extra there is nothing to load. The early return skips receiver
            // registration, which is why onDestroy tolerates an unregistered receiver.
            if (mDownloadUri == null) {
                Toast.makeText(this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
                setResult(CANCEL);
                finish();
                return;
            }
        }

        // Zero pages keeps the adapter from creating fragments before mTorrentInfo exists.
        mPageCount = 0;
        mPager = (ViewPager) findViewById(R.id.add_torrent_pager);
        mAdapter = new AddTorrentFragmentPageAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        mTabLayout = (TabLayout) findViewById(R.id.indicator_add_torrent);
        mTabLayout.setVisibility(View.GONE);
        mDownloadingView = findViewById(R.id.downloading_view);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final IntentFilter shutDownFilter = new IntentFilter("com.welvano.flud.SHUTDOWN");
        shutDownFilter.addAction("com.welvano.flud.APPLY_THEME");
        // Only senders holding the CONTROL permission can deliver these broadcasts, and both
        // actions close this screen.
        this.registerReceiver(shutDownReceiver, shutDownFilter, "com.welvano.flud.permission.CONTROL", null);
	}

    /**
     * Requires mService to be set; it is called only from onServiceConnected and from the task's
     * onPostExecute on success. A null parse result ends the activity with CANCEL.
     */
    private void loadFromTorrentFile(String torrentFile) {
        mDownloadingView.setVisibility(View.GONE);
        mTorrentInfo = mService.getTorrentInfo(torrentFile, true);
        if (mTorrentInfo == null) {
            Toast.makeText(this, R.string.torrent_invalid, Toast.LENGTH_SHORT).show();
            setResult(CANCEL);
            finish();
            return;
        }
        mDoneLoading = true;
        mPager.setVisibility(View.VISIBLE);
        // Rebuilds the menu so the OK item appears now that mDoneLoading is true.
        supportInvalidateOptionsMenu();
        // mPageCount must be raised before notifyDataSetChanged, because the adapter reads it
        // through getCount to create both pages.
        mPageCount = 2;
        mAdapter.notifyDataSetChanged();
        mTabLayout.setVisibility(View.VISIBLE);
        mTabLayout.setupWithViewPager(mPager);
        // Permissions are requested once per load unless a request is still pending.
        if (!mPermissionDialogOutstanding) {
            mPermissionDialogOutstanding = true;
            FludPermissionUtils.askForPermissionsIfApplicable(this, REQUEST_CODE_PERMISSION_REQUEST);
        }

        // Deferred to a later UI-thread message so the pager can first instantiate the files page.
        // The null and isTorrentDataFilesSet checks skip the fragment if it is not registered yet
        // or already holds its files.
        mPager.post(new Runnable() {
            @Override
            public void run() {
                AddTorrentFileSelectFragment fragment = (AddTorrentFileSelectFragment)
                        mAdapter.getRegisteredFragment(AddTorrentFragmentPageAdapter.TORRENT_FILES_POSITION);
                if (fragment != null && !fragment.isTorrentDataFilesSet()) {
                    fragment.setTorrentDataFiles(mTorrentInfo.files);
                }
            }
        });


    }

	/**
	 * OK and CANCEL serve both as menu item ids and as result codes passed to setResult.
	 */
	public static final int OK = 1;
	public static final int CANCEL = 2;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Cancel is always shown; the add item is added only after loading.
		MenuItemCompat.setShowAsAction(
				menu.add(0, CANCEL, 0, android.R.string.cancel),
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        if (mDoneLoading) {
			MenuItemCompat.setShowAsAction(
					menu.add(0, OK, 0, R.string.add_torrent).setIcon(R.drawable.ic_add_white_24dp),
					MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        }
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        // Up navigation is treated exactly like Cancel.
        case android.R.id.home:
        // Fall-through
		case CANCEL:
			setResult(CANCEL);
            // Stops a link download that is still running before the activity closes.
            if (mDownloadTorrentFileTask != null) {
                mDownloadTorrentFileTask.cancel(true);
            }
			finish();
			return true;
		case OK:
		{
			/* Add torrent */
            final AddTorrentFileSelectFragment fragment = (AddTorrentFileSelectFragment) mAdapter.getRegisteredFragment(AddTorrentFragmentPageAdapter.TORRENT_FILES_POSITION);
            final AddTorrentInfoFragment infoFragment = (AddTorrentInfoFragment) mAdapter.getRegisteredFragment(AddTorrentFragmentPageAdapter.TORRENT_INFO_POSITION);
            mTorrentInfo.name = infoFragment.getTorrentName();
            mTorrentInfo.savePath = infoFragment.getSavePath();
            final boolean sequentialDownload = infoFragment.getSequentialDownload();
            // Points the service at the local or downloaded torrent file.
            mTorrentInfo.torrentFilePath = mTorrentFile;
            final AddTorrentFileSelectFragment.CheckedFilesAndSize checkedFilesAndSize =
                    fragment.getCheckedFilesAndSize();
            // A null selection becomes size 0 with a null file list, so the free-space check
            // passes whenever free space is at least 0.
            final AddTorrentFileSelectFragment.CheckedFilesAndSize selection =
                    (checkedFilesAndSize == null) ?
                        (new AddTorrentFileSelectFragment.CheckedFilesAndSize(0L, null)) :
                        checkedFilesAndSize;
            // File.getFreeSpace returns 0 when the path names no partition. For example, with 500
            // MB free and 700 MB checked, the warning dialog is shown.
            long freeSpace = new File(mTorrentInfo.savePath).getFreeSpace();
            if (freeSpace < selection.checkedTotalSize) {
                // Not enough free space in the save path: let the user add the torrent anyway
                // or cancel.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only dismisses the dialog, leaving the activity open so the
                        // selection can be changed.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // When unbound, nothing is added, yet the activity still finishes;
                            // codes 0, 1 and 2 pick the success, already-exists and error toasts.
                            if (mBound) {
                                int addAnswer = mService.addTorrent(mTorrentInfo, selection.checkedFiles, sequentialDownload);
                                if (addAnswer == 0)
                                    Toast.makeText(AddTorrentActivity.this, R.string.torrent_add_success, Toast.LENGTH_SHORT).show();
                                else if (addAnswer == 1)
                                    Toast.makeText(AddTorrentActivity.this, R.string.torrent_exists, Toast.LENGTH_LONG).show();
                                else if (addAnswer == 2)
                                    Toast.makeText(AddTorrentActivity.this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
                            }
                            finish();
                        }
                        dialog.dismiss();
                    }
                };
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.not_enough_free)
                        .setMessage(R.string.free_space_warning)
                        .setPositiveButton(R.string.add_anyway, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .create();
                dialog.show();
            } else {
                if (mBound) {
                    // Same handling of the service's result codes as in the dialog path.
                    int addAnswer = mService.addTorrent(mTorrentInfo, selection.checkedFiles, sequentialDownload);
                    if (addAnswer == 0)
                        Toast.makeText(this, R.string.torrent_add_success, Toast.LENGTH_SHORT).show();
                    else if (addAnswer == 1)
                        Toast.makeText(this, R.string.torrent_exists, Toast.LENGTH_LONG).show();
                    else if (addAnswer == 2)
                        Toast.makeText(this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
                }
				/* Leave immediately */
                finish();
            }
            return true;
        }
		default:
			return super.onOptionsItemSelected(item);
		}
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the path lets a recreated activity load the already downloaded file instead of
        // fetching the link again.
        outState.putString(PARCEL_TORRENT_FILENAME, mTorrentFile);
        outState.putBoolean("p_perm_dialog_outstanding", mPermissionDialogOutstanding);
    }

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
        mTorrentFile = savedInstanceState.getString(PARCEL_TORRENT_FILENAME);
	}

    @Override
	protected void onStop() {
		// The binding is kept while another activity of the app is in front, and released
		// otherwise.
		if (mBound && !mGoingOutForOtherActivity) {
			unbindService(mConnection);
			mBound = false;
		}
        // A running download is cancelled on every stop; if mTorrentFile is still null afterwards,
        // a later connection callback starts a fresh one.
        if (mDownloadTorrentFileTask != null) {
            mDownloadTorrentFileTask.cancel(true);
            mDownloadTorrentFileTask = null;
        }
		super.onStop();
	}

    @Override
    protected void onDestroy() {
        try {
            // Throws IllegalArgumentException when onCreate returned before registering the
            // receiver.
            this.unregisterReceiver(shutDownReceiver);
        } catch (IllegalArgumentException e) {
            // Receiver was not registered. Ignore.
        }
        super.onDestroy();
    }

	@Override
	protected void onStart() {
		// Starting as well as binding keeps the service running after this activity unbinds.
		if (!mBound) {
			/* Start the service and bind to it */
			Intent intent = new Intent(this, TorrentDownloaderService.class);
			startService(intent);
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
        // Coming back to the foreground ends any excursion to another activity.
        mGoingOutForOtherActivity = false;
		super.onStart();
	}

	/**
	 * Runs with the link as its single parameter, publishes byte counts as progress, and returns
	 * one of the codes below.
	 */
	private class DownloadTorrentFileTask extends AsyncTask<String, Integer, Integer>
    {
        private static final int SUCCESS = 0;
        private static final int MALFORMED_URL = 1;
        private static final int IO_ERROR = 2;
        private static final int CANCELLED = 3;
        private static final int TIMEOUT = 4;

        /**
         * Held so onCancelled on the UI thread can close the stream the background thread opened.
         */
        FileOutputStream mFileOutput;
        HttpURLConnection mUrlConnection;
        private TextView mDownloadSizeTextView;
        private ProgressBar mDownloadProgressBar;
        /**
         * getContentLength gives -1 when the server sends no length, which switches the progress
         * bar to indeterminate.
         */
        private int mTotalDownloadSize;
        // Progress is published once every 4 buffer writes
        int mProgressPublishCounter = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Views are looked up here, on the UI thread, for later use in onProgressUpdate.
            mDownloadSizeTextView = (TextView) findViewById(R.id.download_progress_text);
            mDownloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }

        @Override
        protected Integer doInBackground(String... url) {
            // Falls back to the app's private cache directory when the download cache is missing
            // or read-only.
            File outputDir = Environment.getDownloadCacheDirectory();
            if (!outputDir.exists() || !outputDir.canWrite()) {
                // The download cache dir is not usable.
                // Let us get the cache dir.
                outputDir = getCacheDir();
            }
            // A fixed name, so each download overwrites the file left by the previous one.
            final File file = new File(outputDir, "flud.torrent");
            FileOutputStream outputStream = null;
            try {
                URL downloadUrl = new URL(url[0]);
                // cancel(true) may arrive at any point, so cancellation is checked between the
                // blocking steps.
                if (isCancelled()) {
                    return CANCELLED;
                }
                // A JVM-wide system property, so it also applies to other connections opened in
                // this process.
                System.setProperty("http.keepAlive", "false");
                mUrlConnection = (HttpURLConnection) downloadUrl.openConnection();
                mUrlConnection.setRequestMethod("GET");
                mUrlConnection.setInstanceFollowRedirects(true);
                // Exceeding 10 s on a read or 15 s on connect raises SocketTimeoutException, which
                // is reported as TIMEOUT.
                mUrlConnection.setReadTimeout(10000  /* milliseconds */);
                mUrlConnection.setConnectTimeout(15000 /* milliseconds */);
                mUrlConnection.connect();
                if (isCancelled()) {
                    mUrlConnection.disconnect();
                    return CANCELLED;
                }
                // Any status other than 200 also returns the TIMEOUT code, so the user sees the
                // timeout toast.
                if (mUrlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "HTTP connection is not ok.");
                    mUrlConnection.disconnect();
                    return TIMEOUT;
                }
                outputStream = new FileOutputStream(file);
                mFileOutput = outputStream;
                InputStream inputStream = mUrlConnection.getInputStream();
                if (isCancelled()) {
                    // Cleanup
                    outputStream.close();
                    if (!file.delete())
                        Log.d(TAG, "DownloadManager file could not be deleted");
                    mUrlConnection.disconnect();
                    return CANCELLED;
                }
                // May be -1, as onProgressUpdate expects.
                mTotalDownloadSize = mUrlConnection.getContentLength();
                int downloadSize = 0;
                mProgressPublishCounter = 0;
                Log.d(TAG, "Total download size = " + mTotalDownloadSize);

                byte[] buffer = new byte[2048];
                int bufferLength = 0;
                // read returns -1 at end of stream, which ends the loop.
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bufferLength);
                    if (isCancelled()) {
                        outputStream.close();
                        if (!file.delete())
                            Log.d(TAG, "DownloadManager file could not be deleted");
                        mFileOutput = null;
                        mUrlConnection.disconnect();
                        return CANCELLED;
                    }
                    downloadSize += bufferLength;
                    // Progress is published on writes 1, 5, 9 and so on; with full 2048-byte reads
                    // the first two updates report 2048 and 10240 bytes.
                    mProgressPublishCounter %= 4;
                    if (mProgressPublishCounter == 0) {
                        Log.d(TAG, "Done size = " + downloadSize);
                        publishProgress(downloadSize);
                    }
                    mProgressPublishCounter++;
                }
                // Success path: the file is complete and the connection is released before the
                // path is published.
                outputStream.close();
                mUrlConnection.disconnect();
            } catch (SocketTimeoutException e) {
                // SocketTimeoutException is an IOException, so this catch must come first to be
                // reached.
                discardPartialFile(outputStream, file);
                mUrlConnection.disconnect();
                return TIMEOUT;
            } catch (MalformedURLException e) {
                return MALFORMED_URL;
            } catch (IOException e) {
                Log.e(TAG, "IOException in downloading.");
                discardPartialFile(outputStream, file);
                if (mUrlConnection != null) {
                    mUrlConnection.disconnect();
                }
                return IO_ERROR;
            }
            // Written on the background thread and read by onPostExecute on the UI thread once the
            // task completes.
            mTorrentFile = file.getAbsolutePath();
            return SUCCESS;
        }

        /** As on cancel: a partly written file is closed and deleted. */
        private void discardPartialFile(FileOutputStream outputStream, File file) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
                file.delete();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (mFileOutput != null)
                    mFileOutput.close();

            } catch (IOException e) {
                // Nothing to do
            }
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            int progress = values[0];

            // With an unknown length only the bytes received so far are shown. Otherwise, for
            // example, 10240 of 40960 bytes sets the bar to 25 and shows both sizes.
            if (mTotalDownloadSize == -1) {
                mDownloadProgressBar.setIndeterminate(true);
                mDownloadSizeTextView.setText(TorrentInfo.getSizeString(AddTorrentActivity.this, progress));
            } else {
                mDownloadProgressBar.setProgress((int) ((float) progress / mTotalDownloadSize*100));
                mDownloadSizeTextView.setText(TorrentInfo.getSizeString(AddTorrentActivity.this, progress) + "/"
                        + TorrentInfo.getSizeString(AddTorrentActivity.this, mTotalDownloadSize));
            }
        }

        @Override
        protected void onPostExecute(Integer downloadResult) {
            // Clears the reference so later cancel calls in onStop or the menu skip a finished
            // task.
            mDownloadTorrentFileTask = null;
            switch (downloadResult) {
                case SUCCESS:
                    // mTorrentFile now holds the downloaded path, and parsing continues exactly as
                    // for a local file.
                    loadFromTorrentFile(mTorrentFile);
                    break;
                case MALFORMED_URL:
                    Toast.makeText(AddTorrentActivity.this, R.string.invalid_url, Toast.LENGTH_SHORT).show();
                    setResult(CANCEL);
                    finish();
                    break;
                case IO_ERROR:
                    Toast.makeText(AddTorrentActivity.this, R.string.error_downloading_torrent, Toast.LENGTH_SHORT).show();
                    setResult(CANCEL);
                    finish();
                    break;
                case TIMEOUT:
                    Toast.makeText(AddTorrentActivity.this, R.string.download_timeout, Toast.LENGTH_SHORT).show();
                    setResult(CANCEL);
                    finish();
                    break;
                // A cancelled task needs no message or result code.
                case CANCELLED:
                    break;
            }
        }
    }

    /**
     * Both actions finish this activity so it does not outlive an app shutdown or a theme change.
     */
    private BroadcastReceiver shutDownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.welvano.flud.APPLY_THEME")) {
                    finish();
                } else if (action.equals("com.welvano.flud.SHUTDOWN")) {
                    finish();
                }
            }
        }
    };

	/**
	 * Forces the overflow icon to show up on devices with a permanent menu key.
	 */
	private void forceOverflowMenu() {
		 try {
			 ViewConfiguration config = ViewConfiguration.get(this);
			 // Clears a private framework field by reflection; when the field is absent or
			 // inaccessible, a warning is logged and the menu behaves as usual.
			 Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			 if(menuKeyField != null) {
				 menuKeyField.setAccessible(true);
				 menuKeyField.setBoolean(config, false);
			 }
		 } catch (IllegalAccessException e) {
            Log.w(TAG, "Failed to force overflow menu.");
        } catch (NoSuchFieldException e) {
            Log.w(TAG, "Failed to force overflow menu.");
        }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key press is consumed here so that onKeyUp alone opens the options menu.
		if (keyCode == KeyEvent.KEYCODE_MENU && 
				MainActivity.isMenuWorkaroundRequired()) {
            return true;
        }
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU &&
				MainActivity.isMenuWorkaroundRequired()) {
            openOptionsMenu();
            return true;
        }
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Tracks live fragments: instantiateItem records each one and destroyItem drops it, so
	 * getRegisteredFragment returns null for pages the pager does not currently hold.
	 */
	public class AddTorrentFragmentPageAdapter extends FragmentPagerAdapter {
        public static final int TORRENT_INFO_POSITION = 0;
        public static final int TORRENT_FILES_POSITION = 1;
        private SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public AddTorrentFragmentPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @SuppressLint("DefaultLocale")
        @Override
        public CharSequence getPageTitle(int position) {
            Resources res = getResources();
            final int resource = titles[position];
            // Titles are upper-cased in the default locale, which the suppressed lint warning
            // flags.
            return res.getString(resource).toUpperCase();
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            // Null observers are ignored instead of being passed to the superclass.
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
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            Log.d("AddTorrentFragmentPageAdapter", "Called item = " + position);
            // getItem runs only once getCount reports pages, which happens after mTorrentInfo is
            // parsed; any position other than 0 gets the file selector.
            if (position == 0) {
                return AddTorrentInfoFragment.newInstance(mTorrentInfo);
            } else {
                return AddTorrentFileSelectFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            return mPageCount;
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        // On the files page the fragment sees Back first and may consume it; otherwise the default
        // behaviour closes the activity.
        if (mPager.getCurrentItem() == AddTorrentFragmentPageAdapter.TORRENT_FILES_POSITION) {
            AddTorrentFileSelectFragment fragment = (AddTorrentFileSelectFragment)
                    mAdapter.getRegisteredFragment(AddTorrentFragmentPageAdapter.TORRENT_FILES_POSITION);
            handled = fragment.onBackPressed();
        }
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult called");
        if (requestCode == REQUEST_CODE_PERMISSION_REQUEST) {
            // Cleared so that a later load may request permissions again.
            mPermissionDialogOutstanding = false;
            boolean savePathReset = MainActivity.onRequestPermissionsResult(this, permissions, grantResults);
            // When MainActivity reports a reset save path, the info page is refilled from the
            // save_path preference, defaulting to SD_CARD_ROOT.
            if (savePathReset) {
                AddTorrentInfoFragment fragment = (AddTorrentInfoFragment)
                        mAdapter.getRegisteredFragment(AddTorrentFragmentPageAdapter.TORRENT_INFO_POSITION);
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                fragment.setSavePath(pref.getString("save_path", TorrentDownloaderService.SD_CARD_ROOT));
            }
        }
    }

    @Override
    public void leavingForOutsideActivity() {
        // Called before another of the app's activities is opened, so the binding survives the
        // resulting onStop.
        mGoingOutForOtherActivity = true;
    }

    @Override
    public void cancelLeavingForOutsideActivity() {
        // Reverses leavingForOutsideActivity when no other activity is opened after all, so onStop
        // unbinds again.
        mGoingOutForOtherActivity = false;
    }
}
