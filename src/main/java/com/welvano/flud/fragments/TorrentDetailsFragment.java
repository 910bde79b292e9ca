/*
 * Shows details of the torrent that the bound TorrentDownloaderService exposes through its
 * getBigTorrent methods, and lets the user rename it, toggle sequential download and move its
 * storage folder. onStart binds the service, and onServiceConnected schedules mStatusUpdater every
 * 1500 ms on an executor shared by the hosting activity. The updater fetches details on the
 * executor thread and hands them to updateDetails on the UI thread. onStop, onDestroy and
 * setIsVisible(false) cancel that task, while forceRefreshViews resets the views and cached dates
 * and reschedules it. A chosen folder passes through checkOrShowDocumentTreeDialog, which may open
 * a document tree picker whose result returns in onActivityResult before moveStorageToPath starts
 * the move that onStorageMoved or onStorageMoveFailed reports.
 */
package com.welvano.flud.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.ClipboardManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welvano.customviews.FolderNameView;
import com.welvano.customviews.OneSidedSectionView;
import com.welvano.customviews.TwoSidedSectionView;
import com.welvano.flud.ActivityTorrentStatus;
import com.welvano.flud.ActivityTorrentStatus.TorrentStatusFragmentPageAdapter;
import com.welvano.flud.FludApplication;
import com.welvano.flud.R;
import com.welvano.flud.TorrentDownloaderService;
import com.welvano.flud.TorrentStatusFragmentsContainer;
import com.welvano.flud.TorrentsDataSource;
import com.welvano.flud.utils.FludUtils;
import com.welvano.libtorrent.TorrentDetails;
import com.welvano.libtorrent.TorrentInfo;
import com.welvano.utils.Assert;
import com.welvano.utils.Log;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The fragment is itself the service binding callback and the storage-move listener, so results
 * from the service come back into this instance.
 */
public class TorrentDetailsFragment extends Fragment implements
    ServiceConnection, View.OnClickListener,
    TorrentDownloaderService.OnStorageMovedListener,
    FolderChooserDialogWrapper.OnFolderChosenListener, FragmentForceRefreshInterface
{
  private static final String TAG = TorrentDetailsFragment.class.getName();
  /**
   * Request codes passed to the document tree picker; onActivityResult uses them to decide between
   * creating a new folder and moving storage.
   */
  private static final int REQUEST_CODE_CHOOSE_FOLDER = 11;
  private static final int REQUEST_CODE_CREATE_NEW_FOLDER = 12;
  /**
   * Cached pair read from TorrentsDataSource for the torrent's hash: index 0 is the added date and
   * index 1 the finished date, both stored as "yyyy-MM-dd HH:mm:ss". It is loaded once and cleared
   * only by forceRefreshViews.
   */
  private String[] mDates = null;

  private TorrentDownloaderService mService;
  /**
   * True from onServiceConnected until unbinding or disconnection; service calls in updateDetails
   * and the rename dialog are guarded by it.
   */
  private boolean mBound = false;
  /**
   * Lets the updater fetch once even when the detail page is not visible; after the first non-null
   * result it only fetches while that page is visible.
   */
  private boolean mDisplayedOnce = false;

  private NumberFormat mNumberFormat;

  private ScheduledExecutorService mScheduledExecutorService;
  /**
   * Handle of the periodic updater, where null means nothing is scheduled. Every start path checks
   * for null first, so this fragment schedules at most one task at a time.
   */
  private ScheduledFuture<?> mScheduledCheckerTask;

  private TextView mTorrentName;
  private TwoSidedSectionView mSizeView;
  private OneSidedSectionView mHashView;
  private OneSidedSectionView mCommentView;

  private OneSidedSectionView mDateAddedView;
  private OneSidedSectionView mDateFinishedView;
  private OneSidedSectionView mCreationDateView;
  private OneSidedSectionView mCreatedWithView;
  private TwoSidedSectionView mSpeedLimits;
  private FolderNameView mSavePathFolderNameView;
  private CheckBox mSequentialDownloadCheckBox;

  private TextView mEmptyView;
  View mView;

  /**
   * Remembers the layout's original alignment of mCreatedWithView, so forceRefreshViews can
   * restore it after updateDetails sets it to 0.
   */
  boolean mIsRightAligned;

  private Activity mActivity;

  /**
   * Folder the document tree picker was opened for; onActivityResult reads it back after the
   * picker returns.
   */
  private String mLastSelectedFolderPath = null;

  /**
   * Callback and full path of a folder creation that waits for the picker round trip before it can
   * run.
   */
  private Runnable mLastCreateNewFolderCallback = null;
  private String mLastCreateNewFolderPath = null;

  // true while another activity (document tree picker) is shown for this fragment
  private boolean mGoingOutForOutsideActivity = false;

  public static TorrentDetailsFragment newInstance()
  {
    return new TorrentDetailsFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The instance is kept across configuration changes, so cached fields survive;
    // onActivityCreated clears the task handle for the new activity.
    setRetainInstance(true);
    mScheduledCheckerTask = null;
    // Formats the file count shown on the right side of the size section.
    mNumberFormat = NumberFormat.getIntegerInstance();
  }

  @Override
  @SuppressLint("DefaultLocale")
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    // Inflate the layout for this fragment

    Typeface robotoRegularTypeface = Typeface.createFromAsset(
        getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
    Typeface robotoBoldTypeface = Typeface.createFromAsset(getActivity()
        .getAssets(), "fonts/Roboto-Bold.ttf");

    // The views are looked up and styled once here; updateDetails only fills them in.
    View rootView = inflater.inflate(R.layout.fragment_torrent_details, container,
        false);

    Assert.assertNotNull(rootView);

    mTorrentName = (TextView) rootView.findViewById(R.id.name);
    mTorrentName.setTypeface(robotoRegularTypeface);

    mSizeView = (TwoSidedSectionView) rootView.findViewById(R.id.size);
    mSizeView.setHeaderTypeface(robotoBoldTypeface);
    mSizeView.setTextTypeface(robotoRegularTypeface);

    mHashView = (OneSidedSectionView) rootView.findViewById(R.id.hash);
    mHashView.setHeaderTypeface(robotoBoldTypeface);
    mHashView.setTextTypeface(robotoRegularTypeface);

    mCommentView = (OneSidedSectionView) rootView.findViewById(R.id.comment);
    mCommentView.setHeaderTypeface(robotoBoldTypeface);
    mCommentView.setTextTypeface(robotoRegularTypeface);

    mDateAddedView = (OneSidedSectionView) rootView.findViewById(R.id.date_added);
    mDateAddedView.setHeaderTypeface(robotoBoldTypeface);
    mDateAddedView.setTextTypeface(robotoRegularTypeface);

    mDateFinishedView = (OneSidedSectionView) rootView.findViewById(R.id.date_finished);
    mDateFinishedView.setHeaderTypeface(robotoBoldTypeface);
    mDateFinishedView.setTextTypeface(robotoRegularTypeface);

    mCreationDateView = (OneSidedSectionView) rootView
        .findViewById(R.id.creation_date);
    mCreationDateView.setHeaderTypeface(robotoBoldTypeface);
    mCreationDateView.setTextTypeface(robotoRegularTypeface);

    mCreatedWithView = (OneSidedSectionView) rootView
        .findViewById(R.id.created_with);
    mCreatedWithView.setHeaderTypeface(robotoBoldTypeface);
    mCreatedWithView.setTextTypeface(robotoRegularTypeface);

    mSpeedLimits = (TwoSidedSectionView) rootView.findViewById(R.id.speed_limits);
    mSpeedLimits.setHeaderTypeface(robotoBoldTypeface);
    mSpeedLimits.setTextTypeface(robotoRegularTypeface);

    ImageButton editNameButton = (ImageButton) rootView.findViewById(R.id.editNameButton);
    editNameButton.setOnClickListener(this);

    // Reads the alignment before any update can change it; alignment 1 marks the right-aligned
    // layout.
    if (mCreatedWithView.getAlignment() == 1)
      mIsRightAligned = true;

    // The detail view and the empty view both stay hidden until the first update decides which one
    // to show.
    mView = rootView.findViewById(R.id.torrent_details_view);
    mView.setVisibility(View.GONE);

    mEmptyView = (TextView) rootView.findViewById(R.id.empty_view);
    mEmptyView.setVisibility(View.GONE);

    mSequentialDownloadCheckBox = (CheckBox) rootView.findViewById(R.id.sequential_download_checkbox);
    mSequentialDownloadCheckBox.setOnClickListener(this);

    TextView sequentialDownload = (TextView) rootView.findViewById(R.id.sequential_download_text);
    sequentialDownload.setTypeface(robotoRegularTypeface);
    sequentialDownload.setOnClickListener(this);

    mSavePathFolderNameView = (FolderNameView) rootView.findViewById(R.id.save_path);
    mSavePathFolderNameView.setTypeface(robotoRegularTypeface);
    mSavePathFolderNameView.setOnClickListener(this);

    // A short click and a long click on the hash section both copy the hash.
    View.OnClickListener shortClick = new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        copyHashToClipBoard();
      }
    };

    mHashView.setOnItemClickListener(shortClick);
    mHashView.setOnItemLongClickListener(new View.OnLongClickListener()
    {
      @Override
      public boolean onLongClick(View v)
      {
        copyHashToClipBoard();
        // Returning true consumes the long press, so the short click does not fire as well.
        return true;
      }
    });

    return rootView;
  }

  @Override
  public void onServiceConnected(ComponentName className, IBinder service)
  {

    // We've bound to the service, cast the IBinder and get
    // the service instance
    TorrentDownloaderService.LocalBinder binder = (TorrentDownloaderService.LocalBinder) service;
    // The cast to LocalBinder only works because the service runs in the same process and returns
    // its local binder.
    mService = binder.getService();
    mBound = true;

    // The first run uses delay 0, so details appear as soon as the binding completes.
    if (mScheduledCheckerTask == null)
    {
      // start the periodic updater only if it isn't already running
      if (!mScheduledExecutorService.isShutdown())
        mScheduledCheckerTask = mScheduledExecutorService
            .scheduleWithFixedDelay(mStatusUpdater, 0, 1500,
                TimeUnit.MILLISECONDS);
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName className)
  {
    // Once the connection is lost, mService is null and the updater skips its work.
    mBound = false;
    mService = null;
    if (mScheduledCheckerTask != null)
      mScheduledCheckerTask.cancel(true);
  }

  @Override
  public void onStart()
  {
    Log.d(getClass().getName(), "onStart called");
    // The hosting activity must implement ScheduledExecutorServiceProvider, or this cast throws
    // ClassCastException; the executor belongs to the activity, not to this fragment.
    FileStatusFragment.ScheduledExecutorServiceProvider provider = (FileStatusFragment.ScheduledExecutorServiceProvider) mActivity;
    mScheduledExecutorService = provider.getScheduledExecutorService();

    // startService keeps the service running beyond this binding, and bindService then delivers
    // onServiceConnected.
    if (!mBound)
    {
      Intent intent = new Intent(mActivity, TorrentDownloaderService.class);
      mActivity.startService(intent);
      mActivity.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }
    // Coming back to the foreground ends any picker round trip.
    mGoingOutForOutsideActivity = false;
    super.onStart();
  }

  @Override
  public void onStop()
  {
    Log.d(TAG, "onstop called");
    // While the document tree picker is shown, the binding and the updater are kept so that
    // onActivityResult still has the service.
    if (!mGoingOutForOutsideActivity)
    {
      if (mScheduledCheckerTask != null)
      {
        // stop updating while the user isn't viewing this fragment,
        // and nullify the task so that it can be rescheduled in
        // onServiceConnected when the service is bound again
        mScheduledCheckerTask.cancel(true);
        mScheduledCheckerTask = null;
      }

      if (mBound)
      {
        Log.d(TAG, "unbinding service");
        mActivity.unbindService(this);
        mBound = false;
        mService = null;
      }
      // Cleared so the next start forces one update regardless of page visibility.
      mDisplayedOnce = false;
    }
    super.onStop();
  }

  @Override
  public void onDestroy()
  {
    Log.d(TAG, "onDestroy called");
    // Repeats the onStop cleanup, because onStop skips it while a picker round trip is pending.
    if (mScheduledCheckerTask != null)
    {
      mScheduledCheckerTask.cancel(true);
      mScheduledCheckerTask = null;
    }

    if (mBound)
    {
      Log.d(TAG, "unbinding service");
      mActivity.unbindService(this);
      mBound = false;
      mService = null;
    }
    mDisplayedOnce = false;
    super.onDestroy();
  }

  @Override
  public void onAttach(Context activity)
  {
    // The context is cast to Activity here, so attaching to a non-Activity context throws.
    mActivity = (Activity) activity;
    super.onAttach(activity);
  }

  /**
   * Runs on the executor thread. It fetches only if the service is set, the activity is not
   * finishing, and either nothing has been shown yet or the detail page is visible. For example,
   * once details have shown and the user swipes to another page, each tick does nothing.
   */
  private Runnable mStatusUpdater = new Runnable()
  {

    @Override
    public void run()
    {
      if ((mService != null)
          && (!mActivity.isFinishing()
          && (!mDisplayedOnce || ((TorrentStatusFragmentsContainer) mActivity)
          .isFragmentVisible(TorrentStatusFragmentPageAdapter.TORRENT_DETAIL_POSITION))))
      {
        final TorrentDetails details = mService.getBigTorrentDetails();

        mActivity.runOnUiThread(new Runnable()
        {

          @Override
          public void run()
          {
            updateDetails(details);
            // Only non-null details mark the view as shown, so while the service returns null the
            // updater keeps fetching regardless of visibility.
            if (details != null)
              mDisplayedOnce = true;
          }
        });
      }
    }
  };

  /**
   * Must run on the UI thread. Null details show the empty view only in two-pane mode and
   * otherwise leave the views as they are; non-null details reveal the detail view and fill it
   * from both the details object and the service.
   */
  public void updateDetails(@Nullable TorrentDetails details)
  {
    if (details == null)
    {
      if (((TorrentStatusFragmentsContainer) mActivity).isTwoPane())
      {
        mEmptyView.setVisibility(View.VISIBLE);
        mView.setVisibility(View.GONE);
      }
    }
    else
    {
      mEmptyView.setVisibility(View.GONE);
      mView.setVisibility(View.VISIBLE);

      // Without a binding only the visibility changes; every field below comes from the service or
      // needs it.
      if (mBound)
      {
        boolean sequential = mService.getBigTorrentDownloadSequentially();
        mSequentialDownloadCheckBox.setChecked(sequential);

        String name = mService.getBigTorrentName();
        if (name != null)
          mTorrentName.setText(name);

        String folderName = mService.getBigTorrentStoragePath();
        // The torrent's remaining size is given to the folder view as its required space.
        long requiredSpace = mService.getBigTorrentRemainingSize();
        mSavePathFolderNameView.setRequiredSpace(requiredSpace);

        if (folderName != null)
          mSavePathFolderNameView.setPath(folderName);

        mHashView.setText(details.sha1);
        mSizeView.setLeftItemText(TorrentInfo.getSizeString(mActivity,
            details.size));
        mSizeView.setRightItemText(mNumberFormat
            .format(details.numberOfFiles));
        // A null or empty comment hides the whole comment section.
        if ((details.comment == null) || (details.comment.isEmpty()))
        {
          mCommentView.setVisibility(View.GONE);
        }
        else
        {
          mCommentView.setVisibility(View.VISIBLE);
          mCommentView.setText(details.comment);
        }
        int downloadLimit = mService.getBigTorrentDownloadLimit();
        int uploadLimit = mService.getBigTorrentUploadLimit();

        mSpeedLimits.setLeftItemText(TorrentInfo.getSpeedLimitString(
            mActivity, downloadLimit, true));
        mSpeedLimits.setRightItemText(TorrentInfo.getSpeedLimitString(
            mActivity, uploadLimit, false));

        // The English locale fixes parsing of the database strings regardless of device locale,
        // while display uses the device's own date-time format.
        SimpleDateFormat storedDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
            Locale.ENGLISH);
        // locale formatter for displaying the dates
        DateFormat displayDateFormat = SimpleDateFormat
            .getDateTimeInstance();

        // The database is opened read-only and closed right away, once per refresh, rather than on
        // every 1500 ms tick.
        if (mDates == null)
        {
          TorrentsDataSource dataSource = new TorrentsDataSource(mActivity);
          dataSource.openReadOnly();
          mDates = dataSource.getTorrentDates(details.sha1);
          dataSource.close();
        }

        if (mDates != null)
        {
          mDateAddedView.setVisibility(View.VISIBLE);
          try
          {
            Date dateAdded = storedDateFormat.parse(mDates[0]);
            mDateAddedView.setText(displayDateFormat.format(dateAdded));
            // An empty or null finished date hides the finished section.
            if (mDates[1] == null || mDates[1].isEmpty())
              mDateFinishedView.setVisibility(View.GONE);
            else
            {
              Date dateFinished = storedDateFormat.parse(mDates[1]);
              mDateFinishedView.setVisibility(View.VISIBLE);
              mDateFinishedView.setText(displayDateFormat.format(dateFinished));
            }
          }
           catch (ParseException e)
          {
            Log.d(getClass().getName(), "Date parsing error");
            mDateAddedView.setText(R.string.error);
          }
        }
        else
        {
          Log.d(getClass().getName(), "Dates null from table");
          mDateAddedView.setVisibility(View.GONE);
          mDateFinishedView.setVisibility(View.GONE);
        }

        // -1 means the torrent has no creation date. Otherwise the value is in seconds and becomes
        // milliseconds for Date, so 1500 becomes 1500000 ms. When one of the two sections is
        // hidden, the other is set to alignment 0.
        if (details.creationDate == -1)
        {
          mCreationDateView.setVisibility(View.GONE);
          mCreatedWithView.setAlignment(0);
        }
        else
        {
          Date date = new Date(details.creationDate * 1000L);
          mCreationDateView.setText(displayDateFormat.format(date));
        }

        // A null or empty creator string hides its section and switches the creation date to
        // alignment 0.
        if ((details.createdWith == null) || (details.createdWith.isEmpty()))
        {
          mCreatedWithView.setVisibility(View.GONE);
          mCreationDateView.setAlignment(0);
        }
        else
          mCreatedWithView.setText(details.createdWith);
      }
    }
  }

  /**
   * Uses the text-only android.text.ClipboardManager and copies whatever text the hash section
   * currently shows.
   */
  @UiThread
  private void copyHashToClipBoard()
  {
    ClipboardManager clipboardManager = (ClipboardManager) getActivity()
        .getSystemService(Context.CLIPBOARD_SERVICE);
    clipboardManager.setText(mHashView.getText());
    Toast.makeText(mActivity, R.string.copied_to_clipboard,
        Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // For a retained instance in a new activity, the handle is cleared so onServiceConnected
    // schedules a fresh task.
    mScheduledCheckerTask = null;
  }

  @Override
  public void forceRefreshViews()
  {
    // Cancels the updater, drops the cached dates and restores the visibility and alignment that
    // updateDetails may have changed. If a service is present, the updater restarts immediately;
    // without one, onServiceConnected restarts it later.
    if (mScheduledCheckerTask != null)
    {
      mScheduledCheckerTask.cancel(true);
      mScheduledCheckerTask = null;
    }

    mDates = null;

    mView.setVisibility(View.GONE);

    if (mEmptyView != null)
      mEmptyView.setVisibility(View.GONE);

    if (mCreatedWithView != null)
    {
      mCreatedWithView.setVisibility(View.VISIBLE);
      mCreatedWithView
          .setAlignment((mIsRightAligned) ? 1
              : 0);
    }
    if (mCreationDateView != null)
    {
      mCreationDateView.setVisibility(View.VISIBLE);
      mCreationDateView.setAlignment(0);
    }
    if (mDateFinishedView != null)
    {
      mDateFinishedView.setVisibility(View.VISIBLE);
    }

    if (mService != null && mScheduledCheckerTask == null)
    {
      if (!mScheduledExecutorService.isShutdown())
        mScheduledCheckerTask = mScheduledExecutorService
            .scheduleWithFixedDelay(mStatusUpdater, 0, 1500,
                TimeUnit.MILLISECONDS);
    }
  }

  @Override
  public void setIsVisible(boolean isVisible)
  {
    // Polling runs only while the page is visible: hiding cancels the task, and showing restarts
    // it if the service is connected.
    if (!isVisible)
    {
      if (mScheduledCheckerTask != null)
      {
        Log.d(getClass().getName(), "Stopping scehdule");
        mScheduledCheckerTask.cancel(true);
        mScheduledCheckerTask = null;
      }
    }
    else
    {
      if (mScheduledCheckerTask == null && mService != null)
      {
        if (!mScheduledExecutorService.isShutdown())
        {
          Log.d(getClass().getName(), "starting scehdule");
          mScheduledCheckerTask = mScheduledExecutorService
              .scheduleWithFixedDelay(mStatusUpdater, 0, 1500,
                  TimeUnit.MILLISECONDS);
        }
      }
    }
  }

  /**
   * Holds the non-cancelable progress dialog during a move, then the result dialog; it is set to
   * null when the result is acknowledged.
   */
  AlertDialog mMoveStorageDialog;

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.save_path:
      {
        // The chooser opens at the current save path and reports back through onFolderChosen or
        // onCreateNewFolder.
        FragmentActivity activity = getActivity();
        FolderChooserDialogWrapper folderChooserDialogWrapper =
                new FolderChooserDialogWrapper(
                        activity,
                        getString(R.string.move_storage),
                        mSavePathFolderNameView.getPath());

        folderChooserDialogWrapper.setOnFolderChosenListener(this);

        folderChooserDialogWrapper.show();

        break;
      }
      // With no break, the text toggles the checkbox and falls through, so the new state reaches
      // the service just as a direct checkbox click does.
      case R.id.sequential_download_text:
        mSequentialDownloadCheckBox.setChecked(!mSequentialDownloadCheckBox.isChecked());

      case R.id.sequential_download_checkbox:
        if (mService != null)
        {
          Log.d(TorrentDetailsFragment.class.getName(), "value is "
              + mSequentialDownloadCheckBox.isChecked());
          mService
              .setBigTorrentDownloadSequentially(mSequentialDownloadCheckBox
                  .isChecked());
        }
        break;
      case R.id.editNameButton:
        // The buttons get null listeners and are rewired in onShow, because getButton only returns
        // them once the dialog is shown; this also keeps Reset from closing the dialog.
        final View dialogView = LayoutInflater.from(mActivity).inflate(R.layout.torrent_name_edittext, null);
        final EditText torrentNameEditText = (EditText) dialogView.findViewById(R.id.torrent_name_edittext);

        if (mBound)
        {
          String name = mService.getBigTorrentName();
          torrentNameEditText.setText(name);
        }

        final AlertDialog dialog = new AlertDialog.Builder(mActivity)
            .setView(dialogView)
            .setTitle(R.string.edit_torrent_name)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .setNeutralButton(R.string.reset, null).create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {

          @Override
          public void onShow(DialogInterface dialogInterface)
          {
            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            okButton.setOnClickListener(new View.OnClickListener()
            {

              @Override
              public void onClick(View view)
              {
                if (mBound)
                {
                  // The trimmed name is stored, the activity title refreshed, and the details
                  // reloaded at once instead of waiting for the next tick.
                  Editable text = torrentNameEditText.getText();
                  if (text != null)
                  {
                    mService.setBigTorrentName(text.toString().trim());

                    if (mActivity instanceof ActivityTorrentStatus)
                      ((ActivityTorrentStatus) mActivity).refreshTitleFromTorrentName();

                    final TorrentDetails details = mService.getBigTorrentDetails();

                    updateDetails(details);
                  }
                }

                // The dialog closes even when not bound, in which case the name is left unchanged.
                dialog.dismiss();
              }
            });

            Button resetButton = dialog
                .getButton(AlertDialog.BUTTON_NEUTRAL);
            resetButton.setOnClickListener(new View.OnClickListener()
            {

              @Override
              public void onClick(View view)
              {
                // Reset only puts the original name into the field; it is saved only if the user
                // then presses OK.
                if (mBound)
                {
                  String originalName = mService
                      .getBigTorrentOriginalName();
                  if (originalName != null)
                  {
                    torrentNameEditText.setText(originalName);
                  }
                }
              }
            });
          }
        });

        dialog.show();
        break;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Any returning result ends the picker round trip, so onStop may unbind again.
    mGoingOutForOutsideActivity = false;

    //noinspection ConstantConditions
    if (requestCode == REQUEST_CODE_CHOOSE_FOLDER
            ||
        requestCode == REQUEST_CODE_CREATE_NEW_FOLDER)
    {
      int flags;
      // Only a successful result on Lollipop or later is handled; a cancelled picker leaves any
      // pending folder callback unrun.
      if (resultCode == Activity.RESULT_OK && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
        if (mLastSelectedFolderPath == null)
        {
          Toast.makeText(mActivity, R.string.something_wrong, Toast.LENGTH_SHORT).show();
        }
        else
        {
          Uri treeUri = data.getData();
          String sdCardFolderPath = FludUtils.getExtSdCardFolder(mActivity, mLastSelectedFolderPath);
          // If no SD card folder is found for the path, the picker is shown again.
          if (sdCardFolderPath == null)
          {
            showDocumentTreeDialog(requestCode, mLastSelectedFolderPath);
          }
          else
          {
            // Only the read and write grant bits are kept, made persistable and saved for this
            // card. The pending step then runs: either folder creation, where a non-zero result
            // means failure, or the storage move.
            if (FludUtils.isTreeUriValid(mActivity, treeUri, sdCardFolderPath))
            {
              // keep only the read/write grant flags
              flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                  | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
              // take persistable permissions
              //noinspection WrongConstant
              mActivity.getContentResolver().takePersistableUriPermission(treeUri, flags);
              // save the tree Uri for the SD card
              FludUtils.saveTreeUri(mActivity, sdCardFolderPath, treeUri);

              if (requestCode == REQUEST_CODE_CREATE_NEW_FOLDER)
              {
                if (((FludApplication) mActivity.getApplication()).createDirectory(mLastCreateNewFolderPath) != 0)
                {
                  Toast.makeText(mActivity, R.string.error_create_dir, Toast.LENGTH_LONG).show();
                }

                // The callback runs even if creation failed, and is cleared so it runs only once.
                if (mLastCreateNewFolderCallback != null)
                {
                  mLastCreateNewFolderCallback.run();
                  mLastCreateNewFolderCallback = null;
                }
              }
              else
                moveStorageToPath(mLastSelectedFolderPath);
            }
            else
            {
              // A tree for the wrong card shows a message and reopens the picker, which repeats
              // until a matching tree is chosen or the user cancels.
              Toast.makeText(mActivity, R.string.wrong_sd_card_selected, Toast.LENGTH_LONG).show();
              showDocumentTreeDialog(requestCode, mLastSelectedFolderPath);
            }
          }
        }
      }
    }
  }

  @Override
  public void onCreateNewFolder(String path, int id,
      Runnable callback)
  {
    // Takes the parent of the new folder, e.g. "/storage/x/new" gives "/storage/x"; a folder
    // directly under root such as "/new" gives "", which is rejected.
    String filePath = path.substring(0, path.lastIndexOf("/"));

    if (filePath.length() == 0)
    {
      Toast.makeText(mActivity, R.string.error_create_dir, Toast.LENGTH_LONG).show();
    }
    else
    {
      mLastCreateNewFolderCallback = callback;
      mLastCreateNewFolderPath = path;
      // If the parent is writable now, the folder is created immediately; otherwise creation waits
      // for onActivityResult with REQUEST_CODE_CREATE_NEW_FOLDER.
      if (checkOrShowDocumentTreeDialog(filePath, REQUEST_CODE_CREATE_NEW_FOLDER))
      {
        if (((FludApplication) mActivity.getApplication()).createDirectory(mLastCreateNewFolderPath) != 0)
        {
          Toast.makeText(mActivity, R.string.error_create_dir, Toast.LENGTH_LONG).show();
        }

        if (mLastCreateNewFolderCallback != null)
        {
          mLastCreateNewFolderCallback.run();
          mLastCreateNewFolderCallback = null;
        }
      }
    }
  }

  @Override
  public void onFolderChosen(FolderChooserDialogWrapper folderChooserDialogWrapper, String folderPath, int id)
  {
    // A move starts only when the folder is writable now; otherwise it resumes from
    // onActivityResult after the picker.
    if (checkOrShowDocumentTreeDialog(folderPath, REQUEST_CODE_CHOOSE_FOLDER))
      moveStorageToPath(folderPath);
  }

  /**
   * Returns true when writing is possible now. It returns false either after a toast or after
   * launching the picker, and in the second case the caller's work resumes in onActivityResult
   * with the same request code.
   */
  boolean checkOrShowDocumentTreeDialog(String newPath, final int requestCode)
  {
    File file = new File(newPath);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      // check if the path is on the primary external storage
      if (FludUtils.isOnPrimaryExternalStorage(mActivity, newPath))
      {
        // On primary storage only direct write access counts; the picker is never offered there.
        boolean result = FludUtils.canWriteToDirectory(file);
        // no document Uris are needed on the primary external storage
        if (!result)
        {
          Toast.makeText(mActivity, R.string.dir_unwritable, Toast.LENGTH_SHORT).show();
          return false;
        }
      }
      else
      {
        // check if we can write to the file path
        boolean result = FludUtils.canWriteToDirectory(file);
        // we can write directly if this is true
        if (result) return true;
        // we can't write directly, so a document tree Uri might be needed
        String baseDirectory = FludUtils.getExtSdCardFolder(mActivity, newPath);
        if (baseDirectory == null) // something went wrong
        {
          Toast.makeText(mActivity, R.string.dir_unwritable, Toast.LENGTH_SHORT).show();
          return false;
        }
        else
        {
          // A tree Uri saved earlier for this card is reused if it still matches the card's
          // folder.
          Uri treeUri = FludUtils.getSavedTreeUri(mActivity, newPath);

          if (treeUri == null)
          {
            // no document tree uri access granted previously,
            // show dialog
            showDocumentTreeDialog(requestCode, newPath);
            return false;
          }
          else
          {
            // check that the saved tree Uri matches the SD card
            boolean isValid = FludUtils.isTreeUriValid(mActivity, treeUri, baseDirectory);
            if (!isValid)
            {
              showDocumentTreeDialog(requestCode, newPath);
              return false;
            }
          }
        }

      }
    }
    else
    {
      boolean result = FludUtils.canWriteToDirectory(file);
      if (!result)
      {
        Toast.makeText(mActivity, R.string.dir_unwritable, Toast.LENGTH_SHORT).show();
        return false;
      }
    }
    return true;
  }

  /**
   * Records the path and marks the round trip, so onStop keeps the binding while the picker is
   * shown; cancelling the help dialog clears the mark.
   */
  private void showDocumentTreeDialog(int requestCode, String newPath)
  {
    mLastSelectedFolderPath = newPath;
    mGoingOutForOutsideActivity = true;
    FolderChooserDialogWrapper.OnDocumentTreeHelpCancelledListener listener = new FolderChooserDialogWrapper.OnDocumentTreeHelpCancelledListener()
    {

      @Override
      public void onDocumentTreeHelpCancelled()
      {
        mGoingOutForOutsideActivity = false;
      }
    };
    FolderChooserDialogWrapper.showDocumentTreeIntentDialog(mActivity, newPath, listener, requestCode, this);
  }

  private void moveStorageToPath(String folderPath)
  {
    // The path view changes even when there is no service, in which case nothing is moved.
    mSavePathFolderNameView.setPath(folderPath);
    if (mService != null)
    {
      // This fragment registers as the listener before the move, and the non-cancelable dialog
      // stays up until a result callback replaces it.
      mService.setOnStorageMovedListener(this);

      View view = LayoutInflater.from(mActivity).inflate(R.layout.move_storage_dialog_view, null);

      mMoveStorageDialog = new AlertDialog.Builder(mActivity)
          .setCancelable(false)
          .setTitle(R.string.moving_storage)
          .setView(view).create();
      mMoveStorageDialog.show();
      mService.moveBigTorrentStorage(folderPath);
    }
  }

  @Override
  public void onStorageMoved(final String sha1)
  {
    // Results for any torrent other than the one shown are ignored; the dialog swap is posted to
    // the UI thread.
    if (mBound)
    {
      String bigTorrentSha1 = mService.getBigSha1();
      if (bigTorrentSha1 != null && bigTorrentSha1.equals(sha1))
      {
        mActivity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            if (mMoveStorageDialog != null && mMoveStorageDialog.isShowing())
              mMoveStorageDialog.dismiss();
            if (mActivity != null)
            {
              mMoveStorageDialog = new AlertDialog.Builder(mActivity)
                  .setTitle(R.string.moving_storage)
                  .setMessage(R.string.move_success)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                      dialogInterface.dismiss();
                      mMoveStorageDialog = null;
                    }
                  }).create();
              mMoveStorageDialog.show();
            }
          }
        });
      }
    }
  }

  @Override
  public void onStorageMoveFailed(final String sha1)
  {
    // Mirrors onStorageMoved but shows the failure message; the path view keeps the new folder set
    // by moveStorageToPath.
    if (mBound)
    {
      String bigTorrentSha1 = mService.getBigSha1();
      if (bigTorrentSha1 != null && bigTorrentSha1.equals(sha1))
      {
        mActivity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            if (mMoveStorageDialog != null && mMoveStorageDialog.isShowing())
              mMoveStorageDialog.dismiss();
            if (mActivity != null)
            {
              mMoveStorageDialog = new AlertDialog.Builder(mActivity)
                  .setTitle(R.string.moving_storage)
                  .setMessage(R.string.move_failed)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                      dialogInterface.dismiss();
                      mMoveStorageDialog = null;
                    }
                  }).create();
              mMoveStorageDialog.show();
            }
          }
        });
      }
    }
  }

}
