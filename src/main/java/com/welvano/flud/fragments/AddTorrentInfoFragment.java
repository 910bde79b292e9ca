/*
 * Shows the metadata of a torrent about to be added and collects the user's choices for its name,
 * save path and sequential download, which the host activity reads through the getters. Tapping
 * the save path opens a folder chooser, whose callbacks run checkOrShowDocumentTreeDialog before a
 * path is accepted. On Lollipop and later, a folder on a removable SD card without a valid saved
 * tree URI starts a document tree request instead. The pending path, new-folder path and callback
 * are held in fields until onActivityResult stores the granted tree URI and finishes the folder
 * choice or folder creation.
 */
package com.welvano.flud.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvano.customviews.FolderNameView;
import com.welvano.customviews.OneSidedSectionView;
import com.welvano.customviews.TwoSidedSectionView;
import com.welvano.flud.AddTorrentActivity;
import com.welvano.flud.FludApplication;
import com.welvano.flud.R;
import com.welvano.flud.TorrentDownloaderService;
import com.welvano.flud.utils.FludUtils;
import com.welvano.libtorrent.TorrentInfo;
import com.welvano.utils.Assert;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AddTorrentInfoFragment extends Fragment implements View.OnClickListener,
  FolderChooserDialogWrapper.OnFolderChosenListener {

  public static final String PARCEL_TORRENT_INFO = "t_i_fragment";
  private static final String TAG = AddTorrentInfoFragment.class.getName();

  private static final int REQUEST_CODE_CHOOSE_FOLDER = 11;
  private static final int REQUEST_CODE_CREATE_NEW_FOLDER = 12;

  private TextView mTorrentName;
  private TorrentInfo mTorrentInfo;
  private AddTorrentActivity mActivity;
  private String savePath;
  private FolderNameView mSavePathFolderNameView;
  private CheckBox mSequentialDownloadCheckBox;
  /**
   * Locale-aware integer format, so a file count of 12345 is shown with the locale's grouping
   * separator, for example 12,345.
   */
  NumberFormat mIntegerFormat = NumberFormat.getIntegerInstance();

  /**
   * The next three fields carry state across a document tree round trip, from
   * showDocumentTreeDialog or onCreateNewFolder to onActivityResult.
   */
  private String mLastSelectedFolderPath = null;
  private String mLastCreateNewFolderPath = null;
  private Runnable mLastCreateNewFolderCallback = null;
  private boolean mGoingOutForOutsideActivity = false;

  public static AddTorrentInfoFragment newInstance(TorrentInfo torrentInfo) {
    AddTorrentInfoFragment fragment = new AddTorrentInfoFragment();
    Bundle args = new Bundle();
    args.putParcelable(PARCEL_TORRENT_INFO, torrentInfo);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mTorrentInfo = getArguments().getParcelable(PARCEL_TORRENT_INFO);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host must be an AddTorrentActivity; any other context makes this cast throw
    // ClassCastException.
    mActivity = (AddTorrentActivity) context;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    Typeface RobotoRegular = Typeface.createFromAsset(getActivity().getAssets(),
      "fonts/Roboto-Regular.ttf");
    Typeface RobotoBold = Typeface.createFromAsset(getActivity().getAssets(),
      "fonts/Roboto-Bold.ttf");
    View view = inflater.inflate(R.layout.add_torrent_activity_info, container, false);
    Assert.assertNotNull(view);
    // Without torrent info only the save path row below is filled in, and the metadata views keep
    // their layout defaults.
    if (mTorrentInfo != null) {
      mTorrentName = (TextView) view.findViewById(R.id.name);
      mTorrentName.setText(mTorrentInfo.name);
      mTorrentName.setTypeface(RobotoRegular);

      (view.findViewById(R.id.editNameButton)).setOnClickListener(this);

      TwoSidedSectionView tSize = (TwoSidedSectionView) view.findViewById(R.id.size);
      String sizeStr = TorrentInfo.getSizeString(getActivity(), mTorrentInfo.size);
      tSize.setHeaderTypeface(RobotoBold);
      tSize.setTextTypeface(RobotoRegular);
      tSize.setLeftItemText(sizeStr);
      tSize.setRightItemText(mIntegerFormat.format(mTorrentInfo.numberOfFiles));

      mSequentialDownloadCheckBox = (CheckBox) view.findViewById(R.id.sequential_download_checkbox);
      TextView sequentialDownloadText = (TextView) view.findViewById(R.id.sequential_download_text);
      sequentialDownloadText.setTypeface(RobotoRegular);
      sequentialDownloadText.setOnClickListener(this);

      OneSidedSectionView sha1 =
        (OneSidedSectionView) view.findViewById(R.id.sha1);
      sha1.setHeaderTypeface(RobotoBold);
      sha1.setTextTypeface(RobotoRegular);
      sha1.setText(mTorrentInfo.sha1);

      OneSidedSectionView comment = (OneSidedSectionView) view.findViewById(R.id.comment);
      comment.setHeaderTypeface(RobotoBold);
      comment.setTextTypeface(RobotoRegular);
      if (mTorrentInfo.comment != null && !mTorrentInfo.comment.isEmpty()) {
        comment.setText(mTorrentInfo.comment);
      } else {
        comment.setVisibility(View.GONE);
      }

      OneSidedSectionView creationDate = (OneSidedSectionView)
        view.findViewById(R.id.creation_date);
      creationDate.setHeaderTypeface(RobotoBold);
      creationDate.setTextTypeface(RobotoRegular);

      OneSidedSectionView createdWith = (OneSidedSectionView)
        view.findViewById(R.id.created_with);
      createdWith.setHeaderTypeface(RobotoBold);
      createdWith.setTextTypeface(RobotoRegular);

      DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
      // A creation date of -1 means none; the row is hidden and the remaining "created with" row
      // is given alignment 0, and the same is done the other way round below.
      if (mTorrentInfo.creationDate == -1) {
        creationDate.setVisibility(View.GONE);
        createdWith.setAlignment(0);
      } else {
        // The value is in seconds, while Date takes milliseconds, so 1500 becomes 1,500,000 ms;
        // the long literal keeps the product in long arithmetic.
        Date date = new Date(mTorrentInfo.creationDate * 1000L);
        creationDate.setText(dateFormat.format(date));
      }

      if (mTorrentInfo.createdWith == null || mTorrentInfo.createdWith.isEmpty()) {
        createdWith.setVisibility(View.GONE);
        creationDate.setAlignment(0);
      } else {
        createdWith.setText(mTorrentInfo.createdWith);
      }
    }
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // A path given to setSavePath before the view exists is kept; only when none was set is the
    // preference read, falling back to the SD card root.
    if (savePath == null) {
      savePath = prefs.getString("save_path", TorrentDownloaderService.SD_CARD_ROOT);
    }
    mSavePathFolderNameView = (FolderNameView) view.findViewById(R.id.save_path);
    mSavePathFolderNameView.setTypeface(RobotoRegular);
    mSavePathFolderNameView.setPath(savePath);
    mSavePathFolderNameView.setOnClickListener(this);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  public String getTorrentName() {
    return mTorrentInfo.name;
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.editNameButton) {
      final FragmentActivity activity = getActivity();
      View torrentNameEditText = LayoutInflater.from(activity).inflate(
        R.layout.torrent_name_edittext, null);
      final EditText et = (EditText) torrentNameEditText.findViewById(
        R.id.torrent_name_edittext);
      et.setText(mTorrentInfo.name);
      // The buttons get null listeners here and real ones in onShow, because onShow handlers
      // replace the builder's auto-dismiss handling, so Reset refills the field without closing
      // the dialog.
      final AlertDialog dialog = new AlertDialog.Builder(activity)
        .setView(torrentNameEditText)
        .setTitle(R.string.edit_torrent_name)
        .setPositiveButton(android.R.string.ok, null)
        .setNegativeButton(android.R.string.cancel, null)
        .setNeutralButton(R.string.reset, null)
        .create();

      dialog.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface d) {
          dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                Editable etText = et.getText();
                if (etText != null) {
                  // Input is trimmed, so a name of only spaces becomes empty and leaves the
                  // current name unchanged.
                  String s = et.getText().toString().trim();
                  if (s.length() != 0) {
                    mTorrentInfo.name = s;
                    mTorrentName.setText(s);
                  }
                }
                dialog.dismiss();
              }
            });
          dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // Reset restores the current name, which after an earlier accepted edit is that
              // edited name rather than the torrent's first name.
              et.setText(mTorrentInfo.name);
            }
          });
        }
      });

      dialog.show();
    } else if (view.getId() == R.id.save_path) {
      FragmentActivity activity = getActivity();
      // The chooser opens at the folder now shown; its result comes back through onFolderChosen or
      // onCreateNewFolder on this fragment.
      FolderChooserDialogWrapper folderChooserDialogWrapper
        = new FolderChooserDialogWrapper(activity, getString(R.string.select_save_path),
        mSavePathFolderNameView.getPath(), REQUEST_CODE_CHOOSE_FOLDER);
      folderChooserDialogWrapper.setOnFolderChosenListener(this);
      folderChooserDialogWrapper.show();
    } else if (view.getId() == R.id.sequential_download_text){
      if (mSequentialDownloadCheckBox != null) {
        // The label toggles the checkbox, so a tap on either the box or its text changes the
        // setting.
        mSequentialDownloadCheckBox.setChecked(!mSequentialDownloadCheckBox.isChecked());
      }
    }
  }

  public String getSavePath() {
    return savePath;
  }

  public boolean getSequentialDownload() {
    // Reports false until the view, and with it the checkbox, has been created.
    return mSequentialDownloadCheckBox != null && mSequentialDownloadCheckBox.isChecked();
  }

  @UiThread
  public void setSavePath(String path) {
    // The path is stored even before the view exists, and onCreateView then shows it instead of
    // the preference value.
    savePath = path;
    if (mSavePathFolderNameView != null) {
      mSavePathFolderNameView.setPath(path);
    }
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only the two document tree request codes from this fragment are handled; any other result is
    // ignored.
    if (requestCode != REQUEST_CODE_CHOOSE_FOLDER &&
      requestCode != REQUEST_CODE_CREATE_NEW_FOLDER) {
      return;
    }
    // A cancelled picker, or an API level below Lollipop where the tree picker is never started,
    // ends the flow with no change.
    if (resultCode != Activity.RESULT_OK || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return;
    }
    // No pending path means the fields that tie this result to a request are gone, so the user is
    // told and nothing is saved.
    if (mLastSelectedFolderPath == null) {
      Toast.makeText(mActivity, R.string.something_wrong, Toast.LENGTH_SHORT).show();
      return;
    }
    Uri treeUri = data.getData();
    String sdCardRoot = FludUtils.getExtSdCardFolder(mActivity, mLastSelectedFolderPath);
    if (sdCardRoot == null) {
      // not on extSdCard
      showDocumentTreeDialog(requestCode, mLastSelectedFolderPath);
      return;
    }

    // The user picked a tree that does not match this SD card's root, so the request is shown
    // again for the same path and code.
    if (!FludUtils.isTreeUriValid(mActivity, treeUri, sdCardRoot)) {
      Toast.makeText(mActivity, R.string.wrong_sd_card_selected,
        Toast.LENGTH_LONG).show();
      showDocumentTreeDialog(requestCode, mLastSelectedFolderPath);
      return;
    }

    // Only the read and write grant bits present on the returned intent are kept, and those are
    // the ones made persistent.
    int takeFlags = data.getFlags()
      & (Intent.FLAG_GRANT_READ_URI_PERMISSION
           | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    mActivity.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
    // Stored under the SD card root so that later checks find it through getSavedTreeUri and skip
    // the picker.
    FludUtils.saveTreeUri(mActivity, sdCardRoot, treeUri);

    // For a new folder, a nonzero status from createDirectory means failure; the callback runs
    // either way and is cleared so it runs once.
    if (requestCode == REQUEST_CODE_CREATE_NEW_FOLDER) {
      int status = ((FludApplication)mActivity.getApplication())
        .createDirectory(mLastCreateNewFolderPath);
      if (status != 0) {
        Toast.makeText(mActivity, R.string.error_create_dir,
          Toast.LENGTH_LONG).show();
      }
      if (mLastCreateNewFolderCallback != null) {
        mLastCreateNewFolderCallback.run();
        mLastCreateNewFolderCallback = null;
      }
    } else {
      setSavePath(mLastSelectedFolderPath);
    }
  }

  @Override
  public void onCreateNewFolder(String path, int requestCode, Runnable callback) {
    // The parent is everything before the last slash, so "/storage/x/new" checks "/storage/x",
    // while "/new" gives an empty parent and is refused.
    int lastSlashIndex = path.lastIndexOf("/");
    String parentPath = path.substring(0, lastSlashIndex);
    if (parentPath.length() == 0) {
      Toast.makeText(mActivity, R.string.error_create_dir, Toast.LENGTH_LONG).show();
      return;
    }
    // Stored before the check because, if the document tree request is shown, onActivityResult
    // creates the folder and runs the callback later.
    mLastCreateNewFolderCallback = callback;
    mLastCreateNewFolderPath = path;
    if (checkOrShowDocumentTreeDialog(parentPath, REQUEST_CODE_CREATE_NEW_FOLDER)) {
      // normal folder
      int status = ((FludApplication)mActivity.getApplication())
        .createDirectory(mLastCreateNewFolderPath);
      if (status != 0) {
        Toast.makeText(mActivity, R.string.error_create_dir,
          Toast.LENGTH_LONG).show();
      }
      if (mLastCreateNewFolderCallback != null) {
        mLastCreateNewFolderCallback.run();
        mLastCreateNewFolderCallback = null;
      }
    }
  }

  @Override
  public void onFolderChosen(FolderChooserDialogWrapper folderChooserDialogWrapper,
                                    String path, int requestCode) {
    // False means a toast was shown or the tree picker was started; in the latter case
    // onActivityResult sets the path once access is granted.
    if (checkOrShowDocumentTreeDialog(path, REQUEST_CODE_CHOOSE_FOLDER)) {
      // normal folder
      setSavePath(path);
    }
  }

  /**
   * Returns true only when the path can be used now; from Lollipop on, primary storage needs plain
   * write access, other writable folders pass, a non-SD folder fails with a toast, and an SD
   * folder passes only with a valid saved tree URI, otherwise the picker is shown.
   */
  boolean checkOrShowDocumentTreeDialog(String path, int requestCode) {
    File file = new File(path);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      if (FludUtils.isOnPrimaryExternalStorage(mActivity, path)) {
        if (FludUtils.canWriteToDirectory(file)) {
          return true;
        } else {
          Toast.makeText(mActivity, R.string.dir_unwritable, Toast.LENGTH_SHORT).show();
          return false;
        }
      }
      if (FludUtils.canWriteToDirectory(file)) {
        return true;
      }
      String sdCardRoot = FludUtils.getExtSdCardFolder(mActivity, path);
      if (sdCardRoot == null) {
        // not on extSdCard
        Toast.makeText(mActivity, R.string.dir_unwritable, Toast.LENGTH_SHORT).show();
        return false;
      }
      Uri existingTreeUri = FludUtils.getSavedTreeUri(mActivity, path);
      if (existingTreeUri == null) {
        showDocumentTreeDialog(requestCode, path);
      } else {
        if (FludUtils.isTreeUriValid(mActivity, existingTreeUri, sdCardRoot)) {
          return true;
        } else {
          showDocumentTreeDialog(requestCode, path);
        }
      }
      return false;
    } else {
      if (FludUtils.canWriteToDirectory(file)) {
        return true;
      } else {
        Toast.makeText(mActivity, R.string.dir_unwritable, Toast.LENGTH_SHORT).show();
        return false;
      }
    }
  }

  /**
   * Records the path so onActivityResult can finish the request, and forwards the request code so
   * the result takes the choose or create branch.
   */
  private void showDocumentTreeDialog(int requestCode, String path) {
    mLastSelectedFolderPath = path;
    mGoingOutForOutsideActivity = true;
    FolderChooserDialogWrapper.OnDocumentTreeHelpCancelledListener listener =
      new FolderChooserDialogWrapper.OnDocumentTreeHelpCancelledListener() {
        @Override
        public void onDocumentTreeHelpCancelled() {
          mGoingOutForOutsideActivity = false;
        }
      };
    FolderChooserDialogWrapper.showDocumentTreeIntentDialog(mActivity, path, listener,
      requestCode, this);
  }
}
