/*
 * Shows a dialog for creating or editing a feed, with its link, name, auto-download flag, save
 * folder and an optional regex, and on OK hands these to TorrentDownloaderService.addUpdateFeed.
 * The fragment starts and binds the service in onStart and unbinds in onStop, except while it has
 * sent the user to the system document tree picker, so the connection survives that trip. The save
 * folder is picked through FolderChooserDialogWrapper, and onFolderChosen and onCreateNewFolder
 * check that it can be written. On Lollipop and later, a folder on secondary storage that lacks a
 * tree permission goes through showDocumentTreeDialog, and onActivityResult receives the picker's
 * result and finishes the pending choice or folder creation from the remembered path fields.
 */
package com.welvano.flud.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvano.customviews.FolderNameView;
import com.welvano.flud.FludApplication;
import com.welvano.flud.R;
import com.welvano.flud.TorrentDownloaderService;
import com.welvano.flud.utils.FludUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class AddEditFeedDialogFragment extends DialogFragment implements ServiceConnection, FolderChooserDialogWrapper.OnFolderChosenListener {

  /**
   * Argument keys: newInstance writes them and onCreate reads them back, so each key must match in
   * both places.
   */
  private static final String PARCEL_DIALOG_TITLE_RESOURCE = "parcel_dialog_title_res";
  private static final String PARCEL_AUTO_DOWNLOAD = "parcel_auto_download";
  private static final String PARCEL_AUTO_DOWNLOAD_DIRECTORY = "parcel_auto_download_dir";
  private static final String PARCEL_LINK = "parcel_link";
  private static final String PARCEL_NAME = "parcel_name";
  private static final String PARCEL_REGEX = "parcel_regex";

  /**
   * Passed to the document tree request and checked in onActivityResult, which uses them to tell a
   * folder choice apart from a folder creation.
   */
  private static final int REQUEST_CODE_CHOOSE_FOLDER = 11;
  private static final int REQUEST_CODE_CREATE_NEW_FOLDER = 12;

  private int mDialogTitleResource;
  private boolean mAutoDownload;
  private String mAutoDownloadDirectory;
  private String mLink;
  private String mName;
  private String mRegex;
  private boolean mBound = false;
  Activity mActivity;
  private Runnable mCallback;
  /**
   * Null until the connection arrives and again after a disconnect; the OK handler checks it
   * before use.
   */
  private TorrentDownloaderService mService;
  private FolderNameView mFolderNameView;

  /**
   * True while the document tree picker may be in front, so that onStop keeps the binding; onStart
   * and the cancel listener in showDocumentTreeDialog reset it.
   */
  private boolean mGoingOutForOutsideActivity = false;

  // both are used to keep track of last selected folder because of asynchronous callback
  private String mLastSelectedFolderPath = null;
  private String mLastCreateNewFolderPath = null;

  /**
   * Callback from the chooser's create request; it runs at most once after the directory is
   * created and is then cleared.
   */
  private Runnable mLastCreateNewFolderCallback = null;

  /**
   * A null link means a new feed, whose link field stays editable and may be filled from the
   * clipboard; a given link is locked. A null regex leaves match-regex unchecked and a null
   * directory falls back to the save_path preference.
   */
  public static AddEditFeedDialogFragment newInstance(int titleResource, String link, String name, boolean autoDownload,
      @Nullable String downloadDirectory, String regex) {
    Bundle args = new Bundle();
    args.putInt(PARCEL_DIALOG_TITLE_RESOURCE, titleResource);
    args.putString(PARCEL_LINK, link);
    args.putString(PARCEL_NAME, name);
    args.putBoolean(PARCEL_AUTO_DOWNLOAD, autoDownload);
    args.putString(PARCEL_AUTO_DOWNLOAD_DIRECTORY, downloadDirectory);
    args.putString(PARCEL_REGEX, regex);
    AddEditFeedDialogFragment fragment = new AddEditFeedDialogFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    mDialogTitleResource = bundle.getInt(PARCEL_DIALOG_TITLE_RESOURCE);
    mAutoDownload = bundle.getBoolean(PARCEL_AUTO_DOWNLOAD, false);
    mAutoDownloadDirectory = bundle.getString(PARCEL_AUTO_DOWNLOAD_DIRECTORY);
    mLink = bundle.getString(PARCEL_LINK);
    mName = bundle.getString(PARCEL_NAME);
    mRegex = bundle.getString(PARCEL_REGEX);
  }

  public void onServiceConnected(ComponentName className, IBinder service) {
    // The cast works only if the bound service returns its LocalBinder, which means it runs in the
    // same process.
    mService = ((TorrentDownloaderService.LocalBinder) service).getService();
    mBound = true;
  }

  public void onServiceDisconnected(ComponentName className) {
    // The binding stays until onStop unbinds it, and the service reconnects through it.
    mService = null;
  }

  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    // The host context must be an Activity; every service call and dialog below uses it.
    mActivity = (Activity) context;
  }

  @Override
  public void onStart() {
    mGoingOutForOutsideActivity = false;
    if (!mBound) {
      Intent downloaderServiceIntent = new Intent(mActivity, TorrentDownloaderService.class);
      // The service is started as well as bound, so it keeps running after onStop unbinds this
      // fragment.
      mActivity.startService(downloaderServiceIntent);
      mActivity.bindService(downloaderServiceIntent, this, Context.BIND_AUTO_CREATE);
      // Bound from here on, even before the connection arrives, so that onStop unbinds it.
      mBound = true;
    }
    super.onStart();
  }

  @Override
  public void onStop() {
    // Unbinding is skipped while the user is out in the document tree picker, so the bound service
    // stays available when the dialog resumes.
    if (mBound && !mGoingOutForOutsideActivity) {
      mActivity.unbindService(this);
      mBound = false;
    }
    super.onStop();
  }

  @Override
  @NonNull
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final View addFeedEntry =
        LayoutInflater.from(mActivity).inflate(R.layout.add_feed_dialog, null);

    final ClipboardManager clipboard =
        (ClipboardManager) mActivity.getSystemService(Activity.CLIPBOARD_SERVICE);

    final EditText linkView = (EditText) addFeedEntry.findViewById(R.id.feedLink);
    mFolderNameView = (FolderNameView) addFeedEntry.findViewById(R.id.save_path);

    if (mLink != null) {
      linkView.setText(mLink);
      linkView.setEnabled(false);
    } else {
      CharSequence clipText;
      try {
        // Reading the clipboard can throw IllegalStateException, which is treated the same as an
        // empty clipboard.
        clipText = clipboard.getText();
      } catch (IllegalStateException e) {
        clipText = null;
      }
      if (clipText != null) {
        String clip = clipText.toString();
        try {
          // The URL object is built only to check the text; text that doesn't parse leaves the
          // link field blank.
          new URL(clip);
          linkView.setText(clip);
        } catch (MalformedURLException e) {
          // clipboard does not hold a URL, leave the field empty
        }
      }
    }

    final EditText nameView = (EditText) addFeedEntry.findViewById(R.id.feedName);

    if (mName != null) {
      nameView.setText(mName);
    }


    final View regexLayout = addFeedEntry.findViewById(R.id.regexLayout);
    final CheckBox autoDownload = (CheckBox) addFeedEntry.findViewById(R.id.autoDownload);
    final CheckBox matchRegex = (CheckBox) addFeedEntry.findViewById(R.id.matchRegex);
    final EditText regexView = (EditText) addFeedEntry.findViewById(R.id.regex);

    autoDownload.setChecked(mAutoDownload);
    // autoDownload is checked before its listener is attached, so the regex area's first
    // visibility has to be set here by hand.
    if (mAutoDownload) {
      regexLayout.setVisibility(View.VISIBLE);
    } else {
      regexLayout.setVisibility(View.GONE);
    }

    if (mAutoDownloadDirectory != null) {
      mFolderNameView.setPath(mAutoDownloadDirectory);
    } else {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
      String defaultSavePath = prefs.getString("save_path", TorrentDownloaderService.SD_CARD_ROOT);
      mFolderNameView.setPath(defaultSavePath);
    }

    // A single listener serves both checkboxes and tells them apart by identity: auto-download
    // toggles the whole regex area and match-regex toggles only the text field.
    CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == autoDownload) {
          if (isChecked) {
            regexLayout.setVisibility(View.VISIBLE);
          } else {
            regexLayout.setVisibility(View.GONE);
          }
        } else if (buttonView == matchRegex) {
          if (isChecked) {
            regexView.setVisibility(View.VISIBLE);
          } else {
            regexView.setVisibility(View.GONE);
          }
        }
      }
    };
    // Opens the chooser at the currently shown path; its answer comes back through onFolderChosen
    // or onCreateNewFolder on this fragment.
    View.OnClickListener pathChooserClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FolderChooserDialogWrapper dialog = new FolderChooserDialogWrapper(mActivity,
            getString(R.string.save_path), mFolderNameView.getPath(), REQUEST_CODE_CHOOSE_FOLDER);
        dialog.setOnFolderChosenListener(AddEditFeedDialogFragment.this);
        dialog.show();
      }
    };
    mFolderNameView.setOnClickListener(pathChooserClickListener);
    autoDownload.setOnCheckedChangeListener(listener);
    matchRegex.setOnCheckedChangeListener(listener);
    // This call runs after the listener is attached, so it may toggle regexView; the explicit
    // visibility below keeps the result consistent either way.
    matchRegex.setChecked(mRegex != null);
    if (mRegex != null) {
      regexView.setVisibility(View.VISIBLE);
      regexView.setText(mRegex);
    } else {
      regexView.setVisibility(View.GONE);
    }

    // The four section headers are upper-cased from their layout text at runtime.
    TextView t = (TextView) addFeedEntry.findViewById(R.id.feedNameHeader);
    t.setText(t.getText().toString().toUpperCase());
    t = (TextView) addFeedEntry.findViewById(R.id.save_path_header);
    t.setText(t.getText().toString().toUpperCase());
    t = (TextView) addFeedEntry.findViewById(R.id.feedLinkHeader);
    t.setText(t.getText().toString().toUpperCase());
    t = (TextView) addFeedEntry.findViewById(R.id.regexHeader);
    t.setText(t.getText().toString().toUpperCase());

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Until the service is connected, an OK press is dropped and the dialog just closes.
        if (which == DialogInterface.BUTTON_POSITIVE && mService != null) {
          boolean checked = autoDownload.isChecked();
          String autoDownloadLocation = mFolderNameView.getPath();
          String regexVal = null;
          // The regex is only sent when auto-download and match-regex are on, and blank text becomes
          // null.
          if (checked && matchRegex.isChecked()) {
            regexVal = regexView.getText().toString().trim();
            if (regexVal.equals("")) {
              regexVal = null;
            }
          }
          // Name and link are trimmed before they are sent, and the edit callback runs only when
          // the service accepted the feed.
          boolean added = mService.addUpdateFeed(nameView.getText().toString().trim(),
              linkView.getText().toString().trim(), checked, autoDownloadLocation, regexVal);
          if (!added) { // the feed already exists
            Toast.makeText(mActivity, R.string.feed_exists, Toast.LENGTH_LONG).show();
          } else {
            if (mCallback != null) {
              mCallback.run();
            }
          }
        }
        // Both buttons share this listener, and both end by closing the dialog.
        dialog.dismiss();
      }
    };
    return new AlertDialog.Builder(mActivity).setTitle(mDialogTitleResource)
        .setView(addFeedEntry)
        .setPositiveButton(android.R.string.ok, dialogClickListener)
        .setNegativeButton(android.R.string.cancel, dialogClickListener)
        .create();
  }

  public void setOnFeedEditedCallback(Runnable callback) {
    mCallback = callback;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Other request codes, and results where the user backed out of the picker, are ignored.
    if (requestCode != REQUEST_CODE_CHOOSE_FOLDER && requestCode != REQUEST_CODE_CREATE_NEW_FOLDER) {
      return;
    }
    if (resultCode != Activity.RESULT_OK) {
      return;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // This path is recorded by showDocumentTreeDialog, the only place here that launches the
      // picker, so null means no request from this instance is pending.
      if (mLastSelectedFolderPath == null) { // something bad happened
        Toast.makeText(mActivity, R.string.something_wrong, Toast.LENGTH_SHORT).show();
        return;
      }
      Uri treeUri = data.getData();
      String sdcardRootPath = FludUtils.getExtSdCardFolder(mActivity, mLastSelectedFolderPath);
      // When no SD card root is found for the folder, the user is asked for the tree again.
      if (sdcardRootPath == null) {
        showDocumentTreeDialog(requestCode, mLastSelectedFolderPath);
      } else if (FludUtils.isTreeUriValid(mActivity, treeUri, sdcardRootPath)) {
        // Persist permission for future use
        final int takeFlags = data.getFlags()
            & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The permission is persisted and the tree URI saved for this SD card root, so later
        // checks in checkOrShowDocumentTreeDialog find it through getSavedTreeUri and skip the
        // picker.
        mActivity.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
        FludUtils.saveTreeUri(mActivity, sdcardRootPath, treeUri);
        // now proceed to do whatever we want with this folder
        if (requestCode == REQUEST_CODE_CREATE_NEW_FOLDER) {
          FludApplication application = (FludApplication) mActivity.getApplication();
          // A nonzero result from createDirectory counts as failure; the chooser's callback still
          // runs afterwards.
          if (application.createDirectory(mLastCreateNewFolderPath) != 0) {
            Toast.makeText(mActivity, R.string.error_create_dir, Toast.LENGTH_LONG).show();
          }
          if (mLastCreateNewFolderCallback != null) {
            mLastCreateNewFolderCallback.run();
            mLastCreateNewFolderCallback = null;
          }
        } else { // for choose folder -> set the view
          mFolderNameView.setPath(mLastSelectedFolderPath);
        }
      } else {
        Toast.makeText(mActivity, R.string.wrong_sd_card_selected, Toast.LENGTH_LONG).show();
        // A tree for the wrong volume re-opens the picker, so the user is prompted until the right
        // one is granted or they cancel.
        showDocumentTreeDialog(requestCode, mLastSelectedFolderPath);
      }
    }
  }

  @Override
  public void onCreateNewFolder(String path, int requestCode, Runnable callback) {
    // Permission is checked on the parent, because the new folder doesn't exist yet; e.g.
    // '/storage/x/new' gives '/storage/x', while '/new' gives an empty parent and is refused.
    String parentFolder = path.substring(0, path.lastIndexOf("/"));
    if (parentFolder.length() == 0) {
      Toast.makeText(mActivity, R.string.error_create_dir, Toast.LENGTH_LONG).show();
      return;
    }
    // Both fields are stored before the check, because the check may launch the document tree
    // picker, and onActivityResult then completes the creation from these fields.
    mLastCreateNewFolderCallback = callback;
    mLastCreateNewFolderPath = path;
    if (checkOrShowDocumentTreeDialog(parentFolder, REQUEST_CODE_CREATE_NEW_FOLDER)) {
      FludApplication application = (FludApplication) mActivity.getApplication();
      if (application.createDirectory(mLastCreateNewFolderPath) != 0) {
        Toast.makeText(mActivity, R.string.error_create_dir, Toast.LENGTH_LONG).show();
      }
      if (mLastCreateNewFolderCallback != null) {
        mLastCreateNewFolderCallback.run();
        mLastCreateNewFolderCallback = null;
      }
    }
  }

  @Override
  public void onFolderChosen(FolderChooserDialogWrapper dialogWrapper, String result,
      int requestCode) {
    // The chooser's own request code is not used; a choice is always tracked as
    // REQUEST_CODE_CHOOSE_FOLDER.
    if (checkOrShowDocumentTreeDialog(result, REQUEST_CODE_CHOOSE_FOLDER)) {
      mFolderNameView.setPath(result);
    }
  }

  /**
   * Returns true only when the folder can be written to right away. It returns false after a
   * toast, or after launching the document tree picker, in which case onActivityResult applies the
   * folder later.
   */
  boolean checkOrShowDocumentTreeDialog(String result, int requestCode) {
    File folder = new File(result);
    // From Lollipop on, a secondary storage may need the document tree permission
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // A folder on primary storage gets only the direct write check, with no tree permission
      // fallback.
      if (FludUtils.isOnPrimaryExternalStorage(mActivity, result)) {
        if (FludUtils.canWriteToDirectory(folder)) {
          return true;
        } else {
          Toast.makeText(mActivity, R.string.dir_unwritable, Toast.LENGTH_SHORT).show();
        }
        // check if we can write to a non primary external storage
      } else if (FludUtils.canWriteToDirectory(folder)) {
        return true;
      } else {
        String sdcardRootPath = FludUtils.getExtSdCardFolder(mActivity, result);
        if (sdcardRootPath == null) {
          // folder chosen is not on sdcard or sdcard ejected...
          Toast.makeText(mActivity, R.string.dir_unwritable, Toast.LENGTH_SHORT).show();
        } else {
          // A tree URI saved earlier by onActivityResult lets writes proceed without asking again,
          // but only if it still matches this card's root.
          Uri treeUri = FludUtils.getSavedTreeUri(mActivity, result);
          if (treeUri == null) {
            showDocumentTreeDialog(requestCode, result);
          } else if (FludUtils.isTreeUriValid(mActivity, treeUri, sdcardRootPath)) {
            return true;
          } else {
            showDocumentTreeDialog(requestCode, result);
          }
        }
      }
    } else {
      if (FludUtils.canWriteToDirectory(folder)) {
        return true;
      } else {
        Toast.makeText(mActivity, R.string.dir_unwritable, Toast.LENGTH_SHORT).show();
      }
    }
    return false;
  }

  private void showDocumentTreeDialog(int requestCode, String result) {
    // The path is remembered for onActivityResult, and the flag keeps onStop from unbinding while
    // the picker is open; cancelling the help dialog clears the flag because no outside activity
    // will start.
    mLastSelectedFolderPath = result;
    mGoingOutForOutsideActivity = true;
    FolderChooserDialogWrapper.OnDocumentTreeHelpCancelledListener listener = new
        FolderChooserDialogWrapper.OnDocumentTreeHelpCancelledListener() {
          @Override
          public void onDocumentTreeHelpCancelled() {
            mGoingOutForOutsideActivity = false;
          }
        };
    FolderChooserDialogWrapper.showDocumentTreeIntentDialog(mActivity, result,
        listener, requestCode, null);
  }
}
