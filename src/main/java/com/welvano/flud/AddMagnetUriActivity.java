/*
 * Shows a magnet link passed in the launching intent and lets the user set a name, a save folder
 * and sequential download before handing the link to TorrentDownloaderService. onStart starts and
 * binds the service, and on connection the name and info hash are read from the URI. A missing or
 * invalid hash closes the screen with result WRONG_SHA1; otherwise the add item appears in the
 * menu. Folder choices go through checkOrShowDocumentTreeDialog, which on Lollipop and later may
 * send the user to the Storage Access Framework picker. onActivityResult then completes the
 * pending folder choice or folder creation, and mGoingOutForOtherActivity keeps the service bound
 * while the picker is on screen.
 */
package com.welvano.flud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvano.customviews.FolderNameView;
import com.welvano.customviews.OneSidedSectionView;
import com.welvano.flud.fragments.FolderChooserDialogWrapper;
import com.welvano.flud.preferences.MainPreferenceActivity;
import com.welvano.flud.utils.Constants;
import com.welvano.flud.utils.FludPermissionUtils;
import com.welvano.flud.utils.FludUtils;
import com.welvano.utils.Log;

import java.io.File;
import java.lang.reflect.Field;

public class AddMagnetUriActivity extends AppCompatActivity implements View.OnClickListener, FludActivity, FolderChooserDialogWrapper.OnFolderChosenListener  {
    /**
     * Set in onServiceConnected; only meaningful while mBound is true.
     */
    TorrentDownloaderService mService;
    public final static String PARCEL_MAGNET_URI = "magnet";
    /**
     * Result code 3, distinct from OK (1) and CANCEL (2), set just before finishing when the link
     * yields no usable hash.
     */
    private final static int WRONG_SHA1 = 3;
    private final static String PARCEL_SHA1 = "sha1";
    private final static String PARCEL_NAME = "name";
    private final static String PARCEL_SAVE_PATH = "save_path";
    /**
     * OK and CANCEL serve as menu item ids, and CANCEL is also passed to setResult.
     */
    private final static int OK = 1;
    private final static int CANCEL = 2;
    /**
     * Both request codes go to the document tree dialog and come back in onActivityResult, where
     * they decide whether to apply a save folder or create a new folder.
     */
    private static final int REQUEST_CODE_CHOOSE_FOLDER = 11;
    private static final int REQUEST_CODE_CREATE_NEW_FOLDER = 12;
    private CheckBox mSequentialDownloadCheckBox;
    private FolderNameView mSavePathFolderNameView;
    private OneSidedSectionView mSha1View;
    private TextView mNameTextView;
    private String mMagnetUri;
    private String mSavePath;
    private String mSha1;
    private String mName;
    private boolean mBound;
    private static final int REQUEST_CODE_PERMISSION_REQUEST = 1;
    /**
     * Kept across recreation so that a rotation while the permission prompt is showing does not
     * ask a second time.
     */
    private boolean mPermissionDialogOutstanding = false;
    /**
     * Path waiting for document tree access, read back in onActivityResult.
     */
    private String mLastSelectedFolderPath = null;
    /**
     * A folder creation deferred until SD card access is granted; the callback runs once after the
     * attempt and is then cleared.
     */
    private Runnable mLastCreateNewFolderCallback = null;
    private String mLastCreateNewFolderPath = null;
    /**
     * While true, onStop keeps the service bound; it is set before going to the picker and cleared
     * in onStart, onActivityResult and when the help dialog is cancelled.
     */
    private boolean mGoingOutForOtherActivity = false;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // Bound to the service; cast the IBinder and get the service instance
            TorrentDownloaderService.LocalBinder binder = (TorrentDownloaderService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // A name restored from saved state or edited by the user takes priority over the one
            // parsed from the URI.
            if (mName == null) {
                mName = mService.getNameFromMagnetUri(mMagnetUri);
            }
            if (mName != null) {
                mNameTextView.setText(mName);
            }
            else {
                mNameTextView.setText(R.string.magnet_no_name);
            }
            // Both null and Constants.INVALID_SHA1 mean the link is unusable; the latter is reset
            // to null so onCreateOptionsMenu never offers the add item.
            mSha1 = mService.getSha1FromMagnetUri(mMagnetUri);
            if (mSha1 == null) { // invalid
                invalidUriClose();
            }
            else if (mSha1.equals(Constants.INVALID_SHA1)) {
                mSha1 = null;
                invalidUriClose();
            }
            else {
                mSha1View.setText(mSha1);
                // Rebuilds the menu so the add item appears now that mSha1 is set.
                supportInvalidateOptionsMenu();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
        }
    };

    /**
     * Broadcast receiver that closes this activity on shutdown or when the
     * theme is changed.
     */
    private BroadcastReceiver shutDownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                // Both actions end this screen in the same way.
                if (action.equals("com.welvano.flud.APPLY_THEME")) {
                    finish();
                }
                else if (action.equals("com.welvano.flud.SHUTDOWN")) {
                    finish();
                }
            }
        }
    };

    void invalidUriClose() {
        if (mMagnetUri != null) {
            Log.e(AddMagnetUriActivity.class.getName(), mMagnetUri);
        }
        Toast toast = Toast.makeText(this, R.string.magnet_sha1_nonexistent, Toast.LENGTH_LONG);
        toast.show();
        setResult(WRONG_SHA1);
        finish();
    }

    @Override
    @SuppressLint("DefaultLocale")
    protected void onCreate(Bundle savedInstanceState) {
        // The overflow workaround and setTheme run before super.onCreate and setContentView, so
        // the theme is applied to the views when they are inflated.
        if (MainActivity.isMenuWorkaroundRequired()) {
            forceOverflowMenu();
        }
        // Any other THEME value keeps the theme declared for the activity.
        switch (MainActivity.THEME) {
            case MainPreferenceActivity.THEME_DARK:
                setTheme(R.style.AppThemeDark);
                break;
            case MainPreferenceActivity.THEME_LIGHT:
                setTheme(R.style.AppTheme);
                break;
        }
        TypedArray a = getTheme().obtainStyledAttributes(
                new int[]{R.attr.torrent_status_window_background_color});
        // A missing attribute yields the default 0, which leaves the window background unchanged.
        int backgroundColor = a.getColor(0, 0);
        if (backgroundColor != 0) {
            getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor));
        }
        a.recycle();

        // Restore whether a permission request is still pending
        if (savedInstanceState != null) {
            // The key matches the one written in onSaveInstanceState.
            mPermissionDialogOutstanding = savedInstanceState.getBoolean("p_perm_dialog_outstanding");
        }
        else {
            mPermissionDialogOutstanding = false;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_magnet_uri_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // setSupportActionBar has just installed the toolbar, so the action bar is present here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        Typeface boldTf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");

        mNameTextView = (TextView) findViewById(R.id.name);
        mNameTextView.setTypeface(tf);

        mSha1View = (OneSidedSectionView) findViewById(R.id.sha1);
        mSha1View.setHeaderTypeface(boldTf);
        mSha1View.setTextTypeface(tf);

        mSequentialDownloadCheckBox = (CheckBox) findViewById(R.id.sequential_download_checkbox);

        TextView sequentialDownloadTextView = (TextView) findViewById(R.id.sequential_download_text);
        sequentialDownloadTextView.setTypeface(tf);
        sequentialDownloadTextView.setOnClickListener(this);

        mSavePathFolderNameView = (FolderNameView) findViewById(R.id.save_path);
        mSavePathFolderNameView.setTypeface(tf);

        View editNameButton = findViewById(R.id.editNameButton);
        editNameButton.setOnClickListener(this);

        mMagnetUri = getIntent().getStringExtra(PARCEL_MAGNET_URI);
        Log.d(AddMagnetUriActivity.class.getName(), mMagnetUri);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Default from the "save_path" preference, falling back to SD_CARD_ROOT; it can later be
        // replaced by restored state, a permission grant or a folder choice.
        mSavePath = sharedPref.getString("save_path", TorrentDownloaderService.SD_CARD_ROOT);
        mSavePathFolderNameView.setPath(mSavePath);
        mSavePathFolderNameView.setOnClickListener(this);

        IntentFilter filter = new IntentFilter("com.welvano.flud.SHUTDOWN");
        filter.addAction("com.welvano.flud.APPLY_THEME");
        // Only senders holding the permission can deliver these broadcasts; the receiver is
        // unregistered in onDestroy.
        registerReceiver(shutDownReceiver, filter, "com.welvano.flud.permission.CONTROL", null);

        // Asks only if no earlier request is still pending, since the flag is cleared only in
        // onRequestPermissionsResult.
        if (! mPermissionDialogOutstanding) {
            mPermissionDialogOutstanding = true;
            FludPermissionUtils.askForPermissionsIfApplicable(AddMagnetUriActivity.this, REQUEST_CODE_PERMISSION_REQUEST);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cancel is always shown, while Add is shown only once a valid hash has been stored.
        MenuItem cancel = menu.add(Menu.NONE, CANCEL, Menu.NONE, android.R.string.cancel);
        MenuItemCompat.setShowAsAction(cancel, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        if (mSha1 != null) {
            MenuItem add = menu.add(Menu.NONE, OK, Menu.NONE, R.string.add_magnet_uri);
            add.setIcon(R.drawable.ic_add_white_24dp);
            MenuItemCompat.setShowAsAction(add, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.save_path) {
            // The chooser opens at the current save path and reports back through onFolderChosen
            // or onCreateNewFolder.
            FolderChooserDialogWrapper dialog = new FolderChooserDialogWrapper(this, getResources().getString(R.string.save_path), mSavePath);
            dialog.setOnFolderChosenListener(this);
            dialog.show();
        }
        else if (v.getId() == R.id.editNameButton) {

            View rootView = LayoutInflater.from(this).inflate(R.layout.torrent_name_edittext, null);
            final EditText torrentNameEditText = (EditText) rootView.findViewById(R.id.torrent_name_edittext);
            if (mName != null) {
                torrentNameEditText.setText(mName);
            }
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                    .setView(rootView)
                    .setTitle(R.string.edit_torrent_name)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setNeutralButton(R.string.reset, null);
            final AlertDialog dialog = alertDialogBuilder.create();
            // The button listeners are attached in onShow because getButton returns the buttons
            // only after the dialog is shown; replacing the builder's handlers also stops Reset
            // from closing the dialog.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {

                    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Editable editable = torrentNameEditText.getText();
                            if (editable != null) {
                                // Blank or whitespace-only input keeps the previous name but still
                                // dismisses the dialog.
                                String newName = editable.toString().trim();
                                if (newName.length() != 0) {
                                    mName = newName;
                                    mNameTextView.setText(mName);
                                }
                            }
                            dialog.dismiss();
                        }
                    });

                    button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Reset restores the last accepted name rather than the one in the
                            // URI: after accepting "Foo", typing "Bar" and pressing Reset shows
                            // "Foo" again.
                            if (mName != null) {
                                torrentNameEditText.setText(mName);
                            }
                            else {
                                torrentNameEditText.setText("");
                            }

                        }
                    });
                }
            });
            dialog.show();
        }
        else if (v.getId() == R.id.sequential_download_text) {
            // Tapping the label toggles the checkbox as well.
            mSequentialDownloadCheckBox.setChecked(! mSequentialDownloadCheckBox.isChecked());
        }

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CANCEL:
            // The Up arrow is treated the same as Cancel.
            case android.R.id.home:
                setResult(CANCEL);
                finish();
                return true;
            case OK:
                // If the service is not bound, OK finishes without adding the link and without
                // setting a result code.
                if (mBound) {
                    int status = mService.addMagnetUri(mMagnetUri, mName, mSha1, mSavePath, mSequentialDownloadCheckBox.isChecked());
                    // 0: added, 1: already exists, 2: invalid
                    if (status == 0) {
                        Toast.makeText(this, R.string.torrent_add_success, Toast.LENGTH_SHORT).show();
                    }
                    else if (status == 1) {
                        Toast.makeText(this, R.string.torrent_exists, Toast.LENGTH_LONG).show();
                    }
                    else if (status == 2) {
                        Toast.makeText(this, R.string.invalid_magnet_uri, Toast.LENGTH_SHORT).show();
                    }
                }
                // Finishes whatever the status, including values the toasts don't cover.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    protected void onStart() {
        // Starting the service before binding keeps it running after this screen unbinds.
        if (!mBound) {
            Intent intent = new Intent(this, TorrentDownloaderService.class);
            startService(intent);
            // Bind to the service
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
        // Returning to the foreground means any trip to another activity has ended.
        mGoingOutForOtherActivity = false;
        super.onStart();
    }
    @Override
    protected void onStop() {
        // The binding is kept while the document tree picker is in front, so that mService stays
        // usable when the picker returns.
        if (mBound && !mGoingOutForOtherActivity) {
            unbindService(mConnection);
            mBound = false;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that case is ignored here.
            unregisterReceiver(shutDownReceiver);
        }
        catch (IllegalArgumentException e) {
            // ignore
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed on key down so that onKeyUp alone opens the menu.
        if (keyCode == KeyEvent.KEYCODE_MENU &&
                MainActivity.isMenuWorkaroundRequired()) {
            // Swallow the menu key here; onKeyUp opens the options menu.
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
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false, so the
     * action bar shows an overflow button; if the field is missing or inaccessible, it only logs a
     * warning.
     */
    private void forceOverflowMenu() {
        try {
            final ViewConfiguration config = ViewConfiguration.get(this);
            final Field key = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (key != null) {
                key.setAccessible(true);
                key.setBoolean(config, false);
            }
        } catch (IllegalAccessException | NoSuchFieldException e) {
            Log.w(AddMagnetUriActivity.class.getName(), "Failed to force overflow menu.");
        }
    }

    @Override
    public void onCreateNewFolder(String selectedPath,
            int callerId, Runnable refreshCallback) {
        // create the new folder, asking for SD card access first if needed
        // if on primary storage and unwritable, tough luck
        String parentPath = selectedPath.substring(0, selectedPath.lastIndexOf("/"));

        // A top-level path such as "/New" yields an empty parent, which is reported as an error.
        if (parentPath.length() == 0) {
            Toast.makeText(AddMagnetUriActivity.this, R.string.error_create_dir, Toast.LENGTH_LONG).show();
        }
        else {
            // Stored before the check because the check may defer creation to onActivityResult.
            mLastCreateNewFolderCallback = refreshCallback;
            mLastCreateNewFolderPath = selectedPath;
            // True means the parent is writable now; false means an error was shown or the picker
            // was opened, and creation then continues in onActivityResult.
            if (checkOrShowDocumentTreeDialog(parentPath, REQUEST_CODE_CREATE_NEW_FOLDER)) {
                // Any nonzero return from createDirectory counts as failure.
                if (((FludApplication)getApplication()).createDirectory(mLastCreateNewFolderPath) != 0) {
                    Toast.makeText(AddMagnetUriActivity.this, R.string.error_create_dir, Toast.LENGTH_LONG).show();
                }
                // refreshCallback runs once after every attempt, whether or not creation succeeded,
                // and is then cleared so it cannot run twice.
                if (mLastCreateNewFolderCallback != null) {
                    mLastCreateNewFolderCallback.run();
                    mLastCreateNewFolderCallback = null;
                }
            }
        }
    }

    @Override
    public void onFolderChosen(FolderChooserDialogWrapper dialog,
            String selectedPath, int callerId) {
        // The choice is applied only when the folder is writable now; otherwise onActivityResult
        // may apply it later from mLastSelectedFolderPath.
        if (checkOrShowDocumentTreeDialog(selectedPath, REQUEST_CODE_CHOOSE_FOLDER)) {
            mSavePathFolderNameView.setPath(selectedPath);
            mSavePath = selectedPath;
        }
    }

    /**
     * Returns true only when selectedPath can be written at once. It returns false after an error
     * toast, or after opening the document tree dialog with callerId, in which case the caller's
     * action resumes in onActivityResult.
     */
    boolean checkOrShowDocumentTreeDialog(String selectedPath, int callerId) {
        boolean result = true;
        File path = new File(selectedPath);
        // Before Lollipop only a plain write check is made, with no picker fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On primary storage an unwritable folder simply fails; there is no picker fallback.
            if (FludUtils.isOnPrimaryExternalStorage(AddMagnetUriActivity.this, selectedPath)) {
                if (!FludUtils.canWriteToDirectory(path)) {
                    Toast.makeText(AddMagnetUriActivity.this, R.string.dir_unwritable, Toast.LENGTH_SHORT).show();
                    result = false;
                }
            } else {
                if (!FludUtils.canWriteToDirectory(path)) {
                    // not directly writable; look for the SD card folder
                    String sdCardFolder = FludUtils.getExtSdCardFolder(AddMagnetUriActivity.this, selectedPath);
                    if (sdCardFolder == null) {
                        // sd card path not found
                        Toast.makeText(AddMagnetUriActivity.this, R.string.dir_unwritable, Toast.LENGTH_SHORT).show();
                        result = false;
                    } else {
                        // A grant saved earlier is reused; only a missing or stale grant opens the
                        // picker.
                        Uri uri = FludUtils.getSavedTreeUri(AddMagnetUriActivity.this, selectedPath);
                        if (uri == null) {
                            // request permissions
                            showDocumentTreeDialog(callerId, selectedPath);
                            result = false;
                        } else {
                            // The saved grant no longer matches this card, so access is asked for
                            // again.
                            if (! FludUtils.isTreeUriValid(AddMagnetUriActivity.this, uri, sdCardFolder)) {
                                // try again
                                showDocumentTreeDialog(callerId, selectedPath);
                                result = false;
                            }
                        }
                    }
                }
            }
        } else {
            if (!FludUtils.canWriteToDirectory(path)) {
                Toast.makeText(AddMagnetUriActivity.this, R.string.dir_unwritable, Toast.LENGTH_SHORT).show();
                result = false;
            }
        }
        return result;
    }

    private void showDocumentTreeDialog(int callerId, String selectedPath) {
        // Remembered for onActivityResult, and the flag is set so that onStop keeps the service
        // bound during the picker.
        mLastSelectedFolderPath = selectedPath;
        leavingForOutsideActivity();
        FolderChooserDialogWrapper.showDocumentTreeIntentDialog(
                AddMagnetUriActivity.this,
                selectedPath,
                new FolderChooserDialogWrapper.OnDocumentTreeHelpCancelledListener() {

                    @Override
                    public void onDocumentTreeHelpCancelled() {
                        // The user dismissed the help without leaving, so the binding goes back to
                        // normal handling.
                        cancelLeavingForOutsideActivity();
                    }

                },
                callerId,
                null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Cleared for every result, because the outside activity has returned.
        mGoingOutForOtherActivity = false;
        if ((requestCode == REQUEST_CODE_CHOOSE_FOLDER || requestCode == REQUEST_CODE_CREATE_NEW_FOLDER)) {

            // Results other than RESULT_OK, or on older platforms, are ignored, so a pending
            // folder choice or creation is dropped and its callback does not run.
            if (resultCode == Activity.RESULT_OK && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Get Uri from Storage Access Framework.
                if (mLastSelectedFolderPath == null) {
                    Toast.makeText(AddMagnetUriActivity.this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
                } else {
                    Uri treeUri = resultData.getData();
                    // Check path
                    String path = FludUtils.getExtSdCardFolder(AddMagnetUriActivity.this, mLastSelectedFolderPath);
                    // The card folder cannot be found for the path, so the picker is shown again.
                    if (path == null) {
                        // redo
                        showDocumentTreeDialog(requestCode, mLastSelectedFolderPath);
                    } else {
                        if (FludUtils.isTreeUriValid(this, treeUri, path)) {
                            // Grant permission for URI permanently.
                            final int takeFlags = resultData.getFlags()
                                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                            // save
                            FludUtils.saveTreeUri(AddMagnetUriActivity.this, path, treeUri);
                            if (requestCode == REQUEST_CODE_CREATE_NEW_FOLDER) {
                                // mLastSelectedFolderPath holds the parent that needed access,
                                // while mLastCreateNewFolderPath is the folder actually created.
                                if (((FludApplication)getApplication()).createDirectory(mLastCreateNewFolderPath) != 0) {
                                    Toast.makeText(AddMagnetUriActivity.this, R.string.error_create_dir, Toast.LENGTH_LONG).show();
                                }
                                if (mLastCreateNewFolderCallback != null) {
                                    mLastCreateNewFolderCallback.run();
                                    mLastCreateNewFolderCallback = null;
                                }
                            } else {
                                mSavePathFolderNameView.setPath(mLastSelectedFolderPath);
                                mSavePath = mLastSelectedFolderPath;
                            }
                        } else {
                            // A tree from the wrong card shows a toast and reopens the picker,
                            // which repeats until a valid tree is picked or the user cancels.
                            Toast.makeText(AddMagnetUriActivity.this, R.string.wrong_sd_card_selected, Toast.LENGTH_LONG).show();
                            // redo
                            showDocumentTreeDialog(requestCode, mLastSelectedFolderPath);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys mirror those read in onCreate and onRestoreInstanceState.
        outState.putString(PARCEL_MAGNET_URI, mMagnetUri);
        outState.putString(PARCEL_SAVE_PATH, mSavePath);
        outState.putString(PARCEL_SHA1, mSha1);
        outState.putString(PARCEL_NAME, mName);
        outState.putBoolean("p_perm_dialog_outstanding", mPermissionDialogOutstanding);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // A URI already taken from the intent in onCreate is kept.
        if (mMagnetUri == null) {
            mMagnetUri = savedInstanceState.getString(PARCEL_MAGNET_URI);
        }

        // Runs after onCreate, so the saved folder replaces the preference default, in the view too.
        mSavePath = savedInstanceState.getString(PARCEL_SAVE_PATH);
        mSavePathFolderNameView.setPath(mSavePath);
        // Restoring the hash and rebuilding the menu brings back the add item before the service
        // reconnects.
        mSha1 = savedInstanceState.getString(PARCEL_SHA1);
        // The restored name survives reconnection, because onServiceConnected reads the URI's name
        // only when mName is null.
        mName = savedInstanceState.getString(PARCEL_NAME);
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults)
    {
        if (requestCode == REQUEST_CODE_PERMISSION_REQUEST) {
            // Cleared first so that a later onCreate may ask again.
            mPermissionDialogOutstanding = false;

            // On a true result the save path is read from preferences again, replacing any folder
            // chosen before the grant.
            if ( MainActivity.onRequestPermissionsResult(AddMagnetUriActivity.this, permissions, grantResults) ) {
                // set the default download path here when the user decides to grant permission
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                mSavePath = sharedPref.getString("save_path", TorrentDownloaderService.SD_CARD_ROOT);
                mSavePathFolderNameView.setPath(mSavePath);
            }
        }
    }

    @Override
    public void leavingForOutsideActivity() {
        // Called before an outside activity is launched, so that onStop leaves the service bound.
        mGoingOutForOtherActivity = true;
    }

    @Override
    public void cancelLeavingForOutsideActivity() {
        mGoingOutForOtherActivity = false;
    }
}
