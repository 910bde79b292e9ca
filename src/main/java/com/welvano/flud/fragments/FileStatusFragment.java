/*
 * Shows a torrent's files as a folder tree with per-file download progress, and lets the user
 * choose which files download and at what priority. Once the downloader service is bound,
 * progressUpdater runs on a shared executor every FILE_PROGRESS_CHECKER_DELAY ms. On the first
 * tick for a torrent it builds a TorrentFolderWithProgress tree from the service's TorrentInfo; on
 * later ticks it reloads per-file progress, rolls it up into folder progress and redraws through
 * FileSelectAdapter. The adapter shows one folder at a time, with a header row first and a ".."
 * row inside subfolders, and writes priority edits into the tree. The apply button sends those
 * edits to the service in libtorrent file order. Polling starts in onServiceConnected,
 * setIsVisible and forceRefreshViews, and stops in onStop, when the page is hidden and before a
 * rebuild.
 */
package com.welvano.flud.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvano.flud.ActivityTorrentStatus.TorrentStatusFragmentPageAdapter;
import com.welvano.flud.FludApplication;
import com.welvano.flud.R;
import com.welvano.flud.TorrentDownloaderService;
import com.welvano.flud.TorrentStatusFragmentsContainer;
import com.welvano.flud.datastructures.TorrentFile;
import com.welvano.libtorrent.SmallTorrentStatus;
import com.welvano.libtorrent.TorrentDataFile;
import com.welvano.libtorrent.TorrentInfo;
import com.welvano.utils.Assert;
import com.welvano.utils.Log;
import com.welvano.utils.MimeTypeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class FileStatusFragment extends Fragment implements ServiceConnection,
    View.OnClickListener, FragmentForceRefreshInterface {

  /**
   * Number of extra refreshes allowed while the torrent is paused or queued. With 3, a paused
   * torrent gets three more progress reloads and then none until it runs again, which resets the
   * counter.
   */
  private static final int PAUSED_PROGRESS_COUNTER = 3;
  /**
   * Milliseconds between the end of one progressUpdater run and the start of the next, because the
   * task is scheduled with scheduleWithFixedDelay.
   */
  public static final int FILE_PROGRESS_CHECKER_DELAY = 2000;
  public static final String TAG = FileStatusFragment.class.getName();

  /**
   * Tree node that adds a download fraction to TorrentFile. Folders are built by addChild, and
   * every file leaf is a TorrentFileWithProgress.
   */
  public static class TorrentFolderWithProgress extends TorrentFile {
    /**
     * Fraction of this node's bytes downloaded, from 0 to 1, set only by innerCalculateProgresses.
     */
    private float progress;

    public TorrentFolderWithProgress(String name, TorrentFolderWithProgress parent) {
      super(name, parent);
      children = new ArrayList<TorrentFile>();
      totalLeafCount = 0;
    }

    public TorrentFolderWithProgress getParent() {
      return (TorrentFolderWithProgress) parent;
    }

    /**
     * Copies the children into a typed array. The casts hold because addChild only ever adds
     * TorrentFolderWithProgress instances.
     */
    public TorrentFolderWithProgress[] getChildren() {
      TorrentFolderWithProgress[] c = new TorrentFolderWithProgress[children.size()];
      for (int i = 0; i < children.size(); i++) {
        c[i] = (TorrentFolderWithProgress) children.get(i);
      }
      return c;
    }

    /**
     * Uses exact float equality, so a node counts as finished only when its progress is exactly
     * 1.0f.
     */
    public boolean isFinished() {
      return progress == 1.0f;
    }

    /**
     * fileProgress must list one entry per leaf, in the depth-first order the leaves were added.
     * The updater supplies that as mMappedFileProgresses.
     */
    public void calculateProgresses(float[] fileProgress) {
      innerCalculateProgresses(fileProgress, 0);
    }

    // returns the number of leaves consumed from fileProgress
    private int innerCalculateProgresses(float[] fileProgress, int startIndex) {
      // Works depth-first. A leaf takes the next entry; a folder weights each child by its size
      // and divides by its own size. Example: children of 100 bytes at 0.5 and 300 bytes at 1.0
      // give (50 + 300) / 400 = 0.875.
      if (isLeaf()) {
        this.progress = fileProgress[startIndex];
        return 1;
      } else {
        double sum = 0;
        // index walks through fileProgress. Each child returns how many leaves it consumed, so the
        // next child starts right after them.
        int index = startIndex;
        for (TorrentFile file : children) {
          TorrentFolderWithProgress child = (TorrentFolderWithProgress) file;
          index += child.innerCalculateProgresses(fileProgress, index);
          sum += child.size * child.progress;
        }
        this.progress = (float) (sum / this.size);
        return index - startIndex;
      }
    }

    /**
     * Inserts the file at relativePath, reading from character pathStart, and recurses one path
     * segment per level. Only the last child is compared, so files in the same folder must arrive
     * one after another. For example, "a/x", "b/y", "a/z" produce two separate "a" folders.
     */
    public void addChild(String relativePath, int pathStart, long size, int index) {
      StringBuilder path = new StringBuilder();
      int i = pathStart;
      int relativePathLength = relativePath.length();
      // Added before recursing, so every folder on the file's path accumulates the file's size.
      this.size += size;

      if (children.size() > 0) {
        // see if this path matches the last child
        TorrentFolderWithProgress leaf = (TorrentFolderWithProgress) children.get(children.size()
            - 1);
        String leafName = leaf.getName();
        int leafNameLength = leafName.length();
        boolean newChild = false;
        int leafI = 0;

        // Reads the first segment up to '/' and compares it character by character with the last
        // child's name. i stops just past the slash, so the recursive call starts at the next
        // segment.
        for (; i < relativePathLength; i++, leafI++) {
          char c = relativePath.charAt(i);
          if (leafI < leafNameLength) {
            if (c != leafName.charAt(leafI)) {
              newChild = true;
            }
          }
          if (c == '/') {
            i++;
            break;
          }
          path.append(c);
        }

        // The length test tells "abc" from "abc.txt", as in TorrentFile.addChild.
        if (newChild || path.length() != leafNameLength) {
          TorrentFolderWithProgress newLeaf = null;
          // Text left after the slash means the segment is a folder. For "a/b.txt", the segment
          // "a" leaves i=2, which is less than 7, so a folder is made; then "b.txt" ends with i
          // equal to the length, so a file is made.
          if (i < relativePathLength) { // directory
            newLeaf = new TorrentFolderWithProgress(path.toString(), this);
            newLeaf.addChild(relativePath, i, size, index);
          } else { // normal file
            newLeaf = new TorrentFileWithProgress(path.toString(), this, index);
            newLeaf.setSize(size);
          }
          children.add(newLeaf);
        } else {
          // The segment names the same node as the last child, so the rest of the path goes into
          // that node.
          leaf.addChild(relativePath, i, size, index);
        }
      } else { // create first child
        for (; i < relativePathLength; i++) {
          char c = relativePath.charAt(i);
          if (c == '/') {
            i++;
            break;
          }
          path.append(c);
        }

        TorrentFolderWithProgress leaf = null;
        if (i < relativePathLength) { // directory
          leaf = new TorrentFolderWithProgress(path.toString(), this);
          leaf.addChild(relativePath, i, size, index);
        } else { // normal file
          leaf = new TorrentFileWithProgress(path.toString(), this, index);
          leaf.setSize(size);
        }
        children.add(leaf);
      }
      // Incremented at every level the recursion passes through, so each node counts all files
      // below it.
      totalLeafCount += 1;
    }
  }

  /**
   * Leaf node. index is the file's position in mTorrentDataFiles, taken from the updater's loop,
   * and onItemClick uses it to find the data file.
   */
  public static class TorrentFileWithProgress extends TorrentFolderWithProgress {
    private int index;

    public TorrentFileWithProgress(String name, TorrentFolderWithProgress parent, int index) {
      super(name, parent);
      this.index = index;
    }
  }

  public static FileStatusFragment newInstance() {
    return new FileStatusFragment();
  }

  /**
   * The host activity must implement this. onCreate asserts it, and onStart takes the executor
   * from it.
   */
  public interface ScheduledExecutorServiceProvider {
    public ScheduledExecutorService getScheduledExecutorService();
  }

  private Activity mActivity;
  /**
   * True while the user has priority edits not yet applied. onCreateView reads it to decide
   * whether the apply/reset bar is shown.
   */
  private boolean mIsUserSelectingFiles;
  private RecyclerView mRecyclerView;
  private LinearLayoutManager mLayoutManager;
  private TextView mSelectFilesHeader;
  private View mListHeader, mButtonBar, mSelectAllSelectNoneHeader;

  private int mFolderDrawableResource;
  private int mFileDrawableResource;
  private int mAudioDrawableResource;
  private int mVideoDrawableResource;
  private int mImageDrawableResource;

  private ScheduledExecutorService mScheduledExecutorService;
  private FileSelectAdapter mAdapter;
  private TorrentFolderWithProgress mFileTreeRoot;
  /**
   * Set by the scroll listener only while a fling settles; refreshes are skipped while it is true.
   */
  private boolean mIsScrolling;
  private TextView mEmptyView;
  // header title at the root, otherwise the shown folder path with trailing slash, like my/, my/folder/
  private String mCurrentPath;
  /**
   * Hash of the torrent the tree was built for. When the service reports a different hash, the
   * views are refreshed and the tree rebuilt.
   */
  private String mSha1;
  private ScheduledFuture<?> scheduledCheckerTask;
  /**
   * Progress per file in libtorrent order. The array is passed back to the service on each call so
   * it can be reused.
   */
  float[] mFileProgresses;
  /**
   * The same progress values reordered to mTorrentDataFiles order, which is the tree's leaf order.
   */
  float[] mMappedFileProgresses;

  /**
   * File list in leaf order. originalIndex gives each file's libtorrent index, and priority holds
   * the last applied priority. Paths are cleared once the tree is built.
   */
  private TorrentDataFile[] mTorrentDataFiles;
  private Typeface mRobotoRegular;
  
  /**
   * Runs on the executor thread and posts all view work to the UI thread. If no torrent is
   * reported, it clears an existing tree. If the torrent changed, it forces a refresh. Otherwise
   * it builds the tree on the first tick, or refreshes progress while the files page is visible.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (mService == null || mActivity.isFinishing()) {
        return;
      }

      // mSha1 starts as null, so the first tick with a torrent goes through the changed-hash
      // branch. forceRefreshViews then clears state and reschedules, and a later tick builds the
      // tree.
      final String theSha1 = mService.getBigSha1();
      if (theSha1 == null) {
        if (mFileTreeRoot != null) {
          mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              forceRefreshViews();
            }
          });
        }
      } else if (!theSha1.equals(mSha1)) {
        mActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            forceRefreshViews();
          }
        });
        mSha1 = theSha1;
      } else {
        if (mFileTreeRoot == null) {
          byte state = mService.getBigTorrentState();
          byte rawState = SmallTorrentStatus.removeStatusFlags(state);
          // SEEDING means the torrent is complete. The adapter then disables checkboxes and
          // priority changes and shows every row as finished.
          mIsCompletelyFinished = (rawState == SmallTorrentStatus.SEEDING);
          mPausedProgressCounter = PAUSED_PROGRESS_COUNTER;
          TorrentInfo info = mService.getTorrentInfo(theSha1, false);
          if (info == null || info.files == null) {
            return;
          }
          mTorrentDataFiles = info.files;
          mFileTreeRoot = new TorrentFolderWithProgress("/", null);
          for (int i = 0; i < mTorrentDataFiles.length; i++) {
            // The loop index i becomes the leaf's index, which keeps leaf order and
            // mTorrentDataFiles order aligned.
            mFileTreeRoot.addChild(mTorrentDataFiles[i].path, 0, mTorrentDataFiles[i].size, i);
            // Paths are cleared once they are in the tree, so later code must read names from the
            // tree, not from mTorrentDataFiles.
            mTorrentDataFiles[i].path = null;
          }

          mFileTreeRoot.calculateInitialChecked(mTorrentDataFiles);
          mFileProgresses = mService.getBigTorrentFileProgress(mFileProgresses);
          if (mFileProgresses == null) {
            // No adapter was made for this tree, so the next tick builds it again.
            mFileTreeRoot = null;
            return;
          }

          if (mMappedFileProgresses == null) {
            mMappedFileProgresses = new float[mFileProgresses.length];
          }

          for (int i = 0; i < mTorrentDataFiles.length; i++) {
            // Reorders progress from libtorrent order into leaf order. Example: if
            // mTorrentDataFiles[0].originalIndex is 2, mapped[0] becomes mFileProgresses[2].
            mMappedFileProgresses[i] = mFileProgresses[mTorrentDataFiles[i].originalIndex];
          }

          mFileTreeRoot.calculateProgresses(mMappedFileProgresses);

          mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // forceRefreshViews may have cleared the tree between posting this and running it.
              if (mFileTreeRoot == null) {
                return;
              }
              mAdapter = new FileSelectAdapter(mActivity, mFileTreeRoot);

              // The view may not exist yet. In that case onCreateView builds the adapter from
              // mFileTreeRoot itself.
              if (mRecyclerView != null) {
                mRecyclerView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
                mRecyclerView.setAdapter(mAdapter);
              }
            }
          });
        } else if (((TorrentStatusFragmentsContainer) mActivity)
            .isFragmentVisible(TorrentStatusFragmentPageAdapter.TORRENT_FILES_POSITION)) {
          Log.d(TAG, "Refreshing");
          if (mIsScrolling) {
            Log.d(TAG, "Not refreshed. mRecyclerView was scrolling.");
            return;
          }
          byte state = mService.getBigTorrentState();
          byte rawState = SmallTorrentStatus.removeStatusFlags(state);
          mIsCompletelyFinished = (rawState == SmallTorrentStatus.SEEDING);
          // PAUSED and QUEUED are tested on the state with its flags still set. A paused torrent's
          // progress gets at most PAUSED_PROGRESS_COUNTER more reloads.
          boolean isTorrentPaused =
              (state & (SmallTorrentStatus.PAUSED | SmallTorrentStatus.QUEUED)) != 0;
          if (isTorrentPaused) {
            if (mPausedProgressCounter == 0) {
              return;
            }
            mPausedProgressCounter--;
          } else {
            mPausedProgressCounter = PAUSED_PROGRESS_COUNTER;
          }

          mFileProgresses = mService.getBigTorrentFileProgress(mFileProgresses);
          if (mFileProgresses == null) {
            return;
          }

          if (mMappedFileProgresses == null) {
            mMappedFileProgresses = new float[mFileProgresses.length];
          }

          for (int i = 0; i < mTorrentDataFiles.length; i++) {
            mMappedFileProgresses[i] = mFileProgresses[mTorrentDataFiles[i].originalIndex];
          }

          mFileTreeRoot.calculateProgresses(mMappedFileProgresses);

          // Posting to the list runs the redraw on the UI thread. Scrolling is checked again
          // because a fling may have started after the first check.
          mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
              if (!mIsScrolling) {
                if (mAdapter != null) {
                  mAdapter.notifyDataSetChanged();
                }
              } else {
                Log.d(TAG, "Not refreshed. mRecyclerView was scrolling.");
              }
            }
          });
        }
      }
    }
  };

  private TorrentDownloaderService mService;
  private boolean mIsCompletelyFinished;
  private int mPausedProgressCounter = PAUSED_PROGRESS_COUNTER;

  private AlertDialog mMoveStorageDialog;

  /**
   * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon
   * screen orientation changes).
   */
  public FileStatusFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retained so the tree, adapter, current path and editing state survive configuration changes;
    // only the views are recreated in onCreateView.
    setRetainInstance(true);
    Assert.assertTrue(mActivity instanceof ScheduledExecutorServiceProvider);
  }

  @SuppressLint("DefaultLocale")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.d(TAG, "onCreateView() called");
    mRobotoRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
    TypedArray attrs = getActivity().obtainStyledAttributes(
        new int[] { R.attr.folder_icon, R.attr.file_icon, R.attr.audio_file_icon,
            R.attr.video_file_icon, R.attr.image_file_icon });
    mFileDrawableResource = attrs.getResourceId(1, R.drawable.ic_file);
    mFolderDrawableResource = attrs.getResourceId(0, R.drawable.ic_folder);
    mAudioDrawableResource = attrs.getResourceId(2, R.drawable.ic_music_file);
    mVideoDrawableResource = attrs.getResourceId(3, R.drawable.ic_video_file);
    mImageDrawableResource = attrs.getResourceId(4, R.drawable.ic_image_file);
    attrs.recycle(); // Return the TypedArray for reuse

    View v = inflater.inflate(R.layout.file_status_fragment, container, false);
    mListHeader = View.inflate(getActivity(), R.layout.file_status_list_header, null);
    mSelectAllSelectNoneHeader = mListHeader.findViewById(R.id.select_all_bar);
    mSelectFilesHeader = (TextView) mListHeader.findViewById(R.id.header_list);
    // On first creation the header shows the layout's title in upper case. After recreation it
    // keeps the folder path the user was viewing.
    if (mCurrentPath == null) {
      mCurrentPath = mSelectFilesHeader.getText().toString().toUpperCase();
    }
    mSelectFilesHeader.setText(mCurrentPath);

    mRecyclerView = (RecyclerView) v.findViewById(R.id.file_list);
    mEmptyView = (TextView) v.findViewById(R.id.files_list_empty_view);
    mEmptyView.setTypeface(mRobotoRegular);
    if (mFileTreeRoot == null) {
      mRecyclerView.setVisibility(View.GONE);
      mEmptyView.setVisibility(View.VISIBLE);
    } else {
      mRecyclerView.setVisibility(View.VISIBLE);
      mEmptyView.setVisibility(View.GONE);
    }

    // Covers a retained tree that has no adapter yet. Otherwise the updater sets the adapter
    // later, and setAdapter below may receive null.
    if (mFileTreeRoot != null && mAdapter == null) {
      mAdapter = new FileSelectAdapter(mActivity, mFileTreeRoot);
    }
    mLayoutManager = new LinearLayoutManager(getActivity());
    mRecyclerView.setLayoutManager(mLayoutManager);
    mRecyclerView.setAdapter(mAdapter);
    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        // Only settling, that is a fling, counts as scrolling; idle and finger dragging let
        // refreshes through.
        switch (newState) {
        case RecyclerView.SCROLL_STATE_IDLE:
        case RecyclerView.SCROLL_STATE_DRAGGING:
          mIsScrolling = false;
          break;
        case RecyclerView.SCROLL_STATE_SETTLING:
          mIsScrolling = true;
          break;
        }
      }
    });
    mButtonBar = v.findViewById(R.id.apply_button_bar);
    mButtonBar.findViewById(R.id.reset_button).setOnClickListener(this);
    mButtonBar.findViewById(R.id.apply_button).setOnClickListener(this);

    if (!mIsUserSelectingFiles) {
      mButtonBar.setVisibility(View.GONE);
    }
    mSelectAllSelectNoneHeader.findViewById(R.id.select_all_button).setOnClickListener(this);
    mSelectAllSelectNoneHeader.findViewById(R.id.select_none_button).setOnClickListener(this);

    return v;
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();

    if (id == R.id.reset_button) {
      if (mFileTreeRoot != null) {
        // Priorities in mTorrentDataFiles change only on apply, so rebuilding the checked state
        // from them discards unapplied edits.
        mFileTreeRoot.calculateInitialChecked(mTorrentDataFiles);
      }
      if (mAdapter != null) {
        mAdapter.notifyDataSetChanged();
      }
      endSelectingFiles();
    } else if (id == R.id.apply_button) {
      if (mFileTreeRoot != null) {
        // The result is indexed like mTorrentDataFiles, because leaves were added in that order.
        byte newPriorities[] = mFileTreeRoot.getPriorities();
        // originalIndex counts the padding files too, which the tree leaves out.
        int fileCount = 0;
        for (TorrentDataFile file : mTorrentDataFiles) {
          // Sizes the array to the largest libtorrent index plus one. Example: originalIndex
          // values 0, 1 and 3 give fileCount 4, and entry 2 stays 0.
          fileCount = Math.max(fileCount, file.originalIndex + 1);
        }
        byte newLibtorrentPriorities[] = new byte[fileCount];
        for (int i = 0; i < mTorrentDataFiles.length; i++) {
          // Stored locally as well, so reset and onItemClick see the newly applied priorities.
          mTorrentDataFiles[i].priority = newPriorities[i];
          newLibtorrentPriorities[mTorrentDataFiles[i].originalIndex] = newPriorities[i];
        }
        if (mService != null) {
          mService.setBigFilePriorities(newLibtorrentPriorities);
        }
      }
      endSelectingFiles();
    } else if (id == R.id.select_all_button) {
      if (mFileTreeRoot != null) {
        // The button bar appears only when the call reports that something changed.
        if (mFileTreeRoot.setPriorityNonReduce(TorrentFile.NORMAL_PRIORITY)) {
          mAdapter.notifyDataSetChanged();
          startSelectingFiles();
        }
      }
    } else if (id == R.id.select_none_button) {
      if (mFileTreeRoot != null) {
        if (mFileTreeRoot.setPriority(TorrentFile.DONT_DOWNLOAD_PRIORITY)) {
          mAdapter.notifyDataSetChanged();
          startSelectingFiles();
        }
      }
    }
  }

  @Override
  public void onServiceConnected(ComponentName className, IBinder service) {
    TorrentDownloaderService.LocalBinder binder = (TorrentDownloaderService.LocalBinder) service;
    mService = binder.getService();
    // Polling starts only if no task exists, because a second task would poll twice. A shut-down
    // executor would reject the new task.
    if (scheduledCheckerTask == null && !mScheduledExecutorService.isShutdown()) {
      scheduledCheckerTask = mScheduledExecutorService.scheduleWithFixedDelay(progressUpdater, 0,
          FILE_PROGRESS_CHECKER_DELAY, TimeUnit.MILLISECONDS);
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName className) {
    mService = null;
  }

  @Override
  public void onStart() {
    Log.d(this.getClass().getName(), "onStart called");
    // Taken on every start from the activity the fragment is currently attached to.
    mScheduledExecutorService = ((ScheduledExecutorServiceProvider) mActivity)
        .getScheduledExecutorService();
    Intent intent = new Intent(mActivity, TorrentDownloaderService.class);
    // Starting the service as well as binding keeps it running after this fragment unbinds.
    mActivity.startService(intent);
    mActivity.bindService(intent, this, Context.BIND_AUTO_CREATE);
    super.onStart();
  }

  @Override
  public void onStop() {
    if (scheduledCheckerTask != null) {
      // cancel(true) also interrupts a tick that is running.
      scheduledCheckerTask.cancel(true);
      scheduledCheckerTask = null;
    }
    // Unbinds even before the connection arrives or after it was lost, as onStart bound it.
    mActivity.unbindService(this);
    mService = null;
    super.onStop();
  }

  /*
   * (non-Javadoc)
   * @see android.support.v4.app.Fragment#onAttach(android.content.Context)
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    Log.d(TAG, "onAttach called");
    mActivity = (Activity) context;
  }

  /**
   * Goes up one folder. Returns false at the root or when there is no adapter, so the caller
   * handles the back press itself.
   */
  public boolean onBackPressed() {
    if (mAdapter != null) {
      return mAdapter.decreaseDepth();
    } else {
      return false;
    }
  }

  private void endSelectingFiles() {
    mButtonBar.setVisibility(View.GONE);
    mIsUserSelectingFiles = false;
  }

  private void startSelectingFiles() {
    mButtonBar.setVisibility(View.VISIBLE);
    mIsUserSelectingFiles = true;
  }

  @Override
  @SuppressLint("DefaultLocale")
  public void forceRefreshViews() {
    // Polling is cancelled and then rescheduled with zero delay, so the next tick sees a null tree
    // and rebuilds it from the service.
    if (scheduledCheckerTask != null) {
      scheduledCheckerTask.cancel(true);
      scheduledCheckerTask = null;
    }
    Log.d(TAG, "Force refreshed views");
    mTorrentDataFiles = null;
    mFileTreeRoot = null;
    mFileProgresses = null;
    mMappedFileProgresses = null;
    // Data is cleared even when the fragment is detached, but getString and view updates need it
    // attached.
    if (!isAdded()) {
      return;
    }
    mCurrentPath = getString(R.string.select_files_to_dl).toUpperCase();
    if (mSelectFilesHeader != null) {
      mSelectFilesHeader.setText(mCurrentPath);
    }
    if (mAdapter != null) {
      // A null currentFolder makes getItemCount return 1, so only the header shows until a new
      // adapter replaces this one.
      mAdapter.currentFolder = null;
      mAdapter.notifyDataSetChanged();
    }

    if (mService != null && scheduledCheckerTask == null && !mScheduledExecutorService.isShutdown()) {
      mPausedProgressCounter = PAUSED_PROGRESS_COUNTER;
      scheduledCheckerTask = mScheduledExecutorService.scheduleWithFixedDelay(progressUpdater, 0,
          FILE_PROGRESS_CHECKER_DELAY, TimeUnit.MILLISECONDS);
    }
  }

  @Override
  public void setIsVisible(boolean isVisible) {
    if (!isVisible) {
      if (scheduledCheckerTask != null) {
        Log.d(this.getClass().getName(), "Stopping scehdule");
        scheduledCheckerTask.cancel(true);
        scheduledCheckerTask = null;
      }
    } else if (scheduledCheckerTask == null && mService != null
        && !mScheduledExecutorService.isShutdown()) {
      Log.d(this.getClass().getName(), "starting scehdule");
      scheduledCheckerTask = mScheduledExecutorService.scheduleWithFixedDelay(progressUpdater, 0,
          FILE_PROGRESS_CHECKER_DELAY, TimeUnit.MILLISECONDS);
    }
  }

  /**
   * Adapter positions: 0 is the header; inside a subfolder 1 is the ".." row and children start at
   * 2, while at the root children start at 1. Example: in a subfolder, position 3 shows files[1].
   */
  public class FileSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
      View.OnClickListener {

    /**
     * Each checked type is even and its unchecked variant is the next odd number, so onCreateViewHolder
     * chooses the layout by the UNCHECKED bit alone; new types must keep that pairing.
     * PARENT_FOLDER is odd and so uses the unchecked layout.
     */
    private static final int HEADER = 0, UNCHECKED = 1, FOLDER = 2, FOLDER_UNCHECKED = 3, FILE = 4,
        FILE_UNCHECKED = 5, AUDIO_FILE = 6, AUDIO_FILE_UNCHECKED = 7, VIDEO_FILE = 10,
        VIDEO_FILE_UNCHECKED = 11, IMAGE_FILE = 12, IMAGE_FILE_UNCHECKED = 13, PARENT_FOLDER = 9;
    /**
     * Children of currentFolder, replaced whenever currentFolder changes.
     */
    private TorrentFolderWithProgress[] files;
    private TorrentFolderWithProgress currentFolder;
    /**
     * First visible position saved each time a folder is entered. Its size is the folder depth,
     * and decreaseDepth pops it to restore scrolling.
     */
    private Stack<Integer> mLastPositionStack;
    private LayoutInflater mInflater;

    private Context mContext;

    public FileSelectAdapter(Context context, TorrentFolderWithProgress fileStructure) {
      this.mContext = context;
      mInflater = LayoutInflater.from(context);
      this.currentFolder = fileStructure;
      this.files = fileStructure.getChildren();
      mLastPositionStack = new Stack<Integer>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      if (viewType == HEADER) {
        return new HeaderViewHolder(mListHeader);
      } else {
        final View view;
        // Checked types are even and unchecked ones odd, so the low bit alone picks the row
        // layout.
        if ((viewType & UNCHECKED) == 0) {
          view = mInflater.inflate(R.layout.file_status_row, parent, false);
        } else {
          view = mInflater.inflate(R.layout.file_status_row_unchecked, parent, false);
        }

        ItemViewHolder viewHolder = new ItemViewHolder(view);

        // attach listeners here
        viewHolder.checkBox.setOnClickListener(this);

        if (viewType == PARENT_FOLDER) {
          // The ".." row is filled in once here, because onBindViewHolder returns early for it.
          viewHolder.fileName.setText("..");
          viewHolder.fileStatus.setText("");
          viewHolder.icon.setImageResource(mFolderDrawableResource);
          viewHolder.checkBox.setVisibility(View.GONE);
        } else if (viewType == FOLDER || viewType == FOLDER_UNCHECKED) {
          viewHolder.icon.setImageResource(mFolderDrawableResource);
        } else {
          switch (viewType) {
          case FILE:
          case FILE_UNCHECKED:
            viewHolder.icon.setImageResource(mFileDrawableResource);
            break;
          case AUDIO_FILE:
          case AUDIO_FILE_UNCHECKED:
            viewHolder.icon.setImageResource(mAudioDrawableResource);
            break;
          case VIDEO_FILE:
          case VIDEO_FILE_UNCHECKED:
            viewHolder.icon.setImageResource(mVideoDrawableResource);
            break;
          case IMAGE_FILE:
          case IMAGE_FILE_UNCHECKED:
            viewHolder.icon.setImageResource(mImageDrawableResource);
            break;
          default:
            viewHolder.icon.setImageResource(mFileDrawableResource);
          }
        }
        return viewHolder;
      }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
      if (position != HEADER) {
        // Removes the header from the position; the ".." row is handled next.
        position = position - 1;
        TorrentFolderWithProgress file;
        int index;
        Assert.assertTrue(viewHolder instanceof ItemViewHolder);
        ItemViewHolder holder = (ItemViewHolder) viewHolder;

        if (currentFolder.parent != null) { // not at the root
          if (position == 0) { // the ".." row is set up on creation
            return;
          }
          // shift index;
          index = position - 1;
          file = files[index];
        } else {
          index = position;
          file = files[index];
        }

        boolean selected = (file.getPriority() != 0);

        if (selected) {
          // Progress is given in thousandths, for example 0.4567 becomes 456.
          holder.progress.setProgress((int) (file.progress * 1000));
        }

        if (mIsCompletelyFinished) {
          holder.checkBox.setEnabled(false);
        }
        holder.checkBox.setChecked(selected);
        // Index into files, read back by onClick(View) when the checkbox is toggled.
        holder.checkBox.setTag(Integer.valueOf(index));

        holder.fileName.setText(file.getName());
        final String fileSizeString = TorrentInfo.getSizeString(mActivity, file.size);
        // Bytes done are computed as progress times size, for example 0.5 of a 200 MB file is
        // shown as 100 MB out of 200 MB.
        final String progressString = TorrentInfo.getSizeString(mActivity,
            (long) ((double) file.progress * file.size))
            + "/" + fileSizeString;
        String status = null;
        if (mIsCompletelyFinished) {
          status = progressString + "  " + '\u2022' + "  "
              + getString(R.string.finished);
          // While seeding, every row is shown checked and finished, whatever its priority.
          holder.checkBox.setChecked(true);
        } else if (selected) {
          if (file.isFinished()) {
            status = progressString + "  " + '\u2022' + "  " + getString(R.string.finished);
          } else {
            status = progressString + "  " + '\u2022' + "  "
                + getString(file.getPriorityStringResourceId());
          }
        } else { // not selected
          status = fileSizeString;
        }
        holder.fileStatus.setText(status);
      }
    }

    @Override
    public int getItemViewType(int position) {
      if (position == HEADER) {
        return HEADER;
      }
      position--;

      int index;
      if (currentFolder.parent != null) { // not at the root
        if (position == 0) {
          return PARENT_FOLDER;
        }

        // shift index;
        index = position - 1;
      } else {
        index = position;
      }

      TorrentFolderWithProgress file = files[index];
      boolean selected = file.getPriority() != 0;

      if (selected) {
        if (!file.isLeaf()) {
          return FOLDER;
        } else {
          MimeTypeHelper.MimeTypeCategory category = MimeTypeHelper.getCategoryFromExt(mContext,
              MimeTypeHelper.getExtension(file.name));
          switch (category) {
          case AUDIO:
            return AUDIO_FILE;
          case VIDEO:
            return VIDEO_FILE;
          case IMAGE:
            return IMAGE_FILE;
          default:
            return FILE;
          }
        }
      } else {
        if (!file.isLeaf()) {
          return FOLDER_UNCHECKED;
        } else {
          MimeTypeHelper.MimeTypeCategory category = MimeTypeHelper.getCategoryFromExt(mContext,
              MimeTypeHelper.getExtension(file.name));
          switch (category) {
          case AUDIO:
            return AUDIO_FILE_UNCHECKED;
          case VIDEO:
            return VIDEO_FILE_UNCHECKED;
          case IMAGE:
            return IMAGE_FILE_UNCHECKED;
          default:
            return FILE_UNCHECKED;
          }
        }
      }
    }

    @SuppressLint("DefaultLocale")
    public boolean decreaseDepth() {
      if (currentFolder == null || currentFolder.getParent() == null) { // back out
        return false;
      }
      currentFolder = currentFolder.getParent();
      files = currentFolder.getChildren();
      // At the root the stack is empty, but the check above returns before this pop.
      int lastPosition = mLastPositionStack.pop();

      if (mLastPositionStack.size() == 0) {
        mCurrentPath = getString(R.string.select_files_to_dl).toUpperCase();
      } else {
        // Drops the last segment. Example: "my/folder/" has length 10, lastIndexOf('/', 8) is 2,
        // and substring(0, 3) gives "my/".
        int i = mCurrentPath.lastIndexOf('/', mCurrentPath.length() - 2);
        mCurrentPath = mCurrentPath.substring(0, i + 1);
      }
      mSelectFilesHeader.setText(mCurrentPath);
      notifyDataSetChanged();
      // Restores the scroll position saved when the folder was entered.
      mRecyclerView.scrollToPosition(lastPosition);
      return true;
    }

    /**
     * pos is an adapter position. Inside a subfolder, 1 is the ".." row and children are at pos-2;
     * at the root, children are at pos-1.
     */
    public void onItemClick(View v, int pos) {
      TorrentFolderWithProgress file;
      if (currentFolder.parent != null) { // not at the root
        if (pos == 1) {
          decreaseDepth();
          return;
        }
        // shift index;
        file = files[pos - 2];
      } else {
        file = files[pos - 1];
      }
      if (file == null) {
        return;
      }
      if (!file.isLeaf()) {
        currentFolder = file;
        files = currentFolder.getChildren();
        if (mLastPositionStack.size() == 0) {
          // The path grows one segment per level. Example: the root title, then "my/", then
          // "my/folder/".
          mCurrentPath = currentFolder.name + '/';
        } else {
          mCurrentPath = mSelectFilesHeader.getText() + currentFolder.name + '/';
        }
        mSelectFilesHeader.setText(mCurrentPath);
        // Saved before notifyDataSetChanged, while the position still refers to the parent
        // folder's list.
        mLastPositionStack.push(mLayoutManager.findFirstVisibleItemPosition());
        notifyDataSetChanged();
      } else {
        int index = ((TorrentFileWithProgress) file).index;
        TorrentDataFile torrentDataFile = mTorrentDataFiles[index];

        // Uses the applied priority, so a file that is not downloading is not opened.
        if (torrentDataFile.priority == 0) {
          return;
        }

        String mimeType = MimeTypeHelper.getMimeType(mActivity, file.name);
        if (mimeType == null) {
          mimeType = "*/*";
        }

        Assert.assertTrue(mService != null);
        int originalIndex = torrentDataFile.originalIndex;
        // Looked up by libtorrent index; a null path means nothing is opened.
        String pathForUri = mService.getBigTorrentFullPathAtIndex(originalIndex);
        Log.d(TAG, pathForUri);

        if (pathForUri == null) {
          return;
        }

        File theFile = new File(pathForUri);
        if (!theFile.exists()) {
          Toast.makeText(mActivity, R.string.file_not_created, Toast.LENGTH_LONG).show();
          return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          intent.setDataAndType(
              ((FludApplication) mActivity.getApplication()).getReadableUri(pathForUri), mimeType);
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
          intent.setDataAndType(Uri.fromFile(theFile), mimeType);
        }

        try {
          mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
          Toast.makeText(mActivity, R.string.no_app_can_open, Toast.LENGTH_LONG).show();
        }
      }
    }

    @Override
    public int getItemCount() {
      if (currentFolder != null) {
        // Besides counting rows, this shows the select-all bar only at the root of a torrent that
        // is not seeding. Count: header plus files, plus ".." inside a subfolder; with no folder,
        // only the header.
        if (mIsCompletelyFinished) {
          mSelectAllSelectNoneHeader.setVisibility(View.GONE);
        }
        if (currentFolder.parent != null) { // not at the root
          if (!mIsCompletelyFinished) {
            mSelectAllSelectNoneHeader.setVisibility(View.GONE);
          }
          return 1 + files.length + 1;
        } else {
          if (!mIsCompletelyFinished) {
            mSelectAllSelectNoneHeader.setVisibility(View.VISIBLE);
          }
          return 1 + files.length;
        }
      }
      return 1;
    }

    /**
     * position counts the files from 1. Example: getItem(1) returns files[0].
     */
    private TorrentFolderWithProgress getItem(int position) {
      return files[position - 1];
    }

    @Override
    public void onClick(View v) {
      final CheckBox c = (CheckBox) v;
      // While seeding, the click is undone so the checkbox keeps its state.
      if (mIsCompletelyFinished) {
        c.toggle();
        return;
      }
      int index = (Integer) v.getTag();
      TorrentFolderWithProgress file = files[index];
      boolean unchecked = !c.isChecked();

      if (unchecked) {
        // Only the tree changes here; the service receives the new priorities when the apply
        // button is pressed.
        file.setPriority(TorrentFile.DONT_DOWNLOAD_PRIORITY);
      } else {
        file.setPriority(TorrentFile.NORMAL_PRIORITY);
      }
      notifyDataSetChanged();
      startSelectingFiles();
    }

    public boolean onItemLongClick(View v, int pos) {
      if (mIsCompletelyFinished) {
        return false;
      }

      TorrentFolderWithProgress file;

      if (currentFolder.parent != null) { // not at the root
        if (pos == 1) {
          return false;
        }
        // shift index;
        file = getItem(pos - 1);
      } else {
        file = getItem(pos);
      }

      final TorrentFolderWithProgress selectedItem = file;
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          byte priority = selectedItem.getPriority();

          // libtorrent priority values are: skip -> 0, normal -> 1, high ->
          // 5, maximum-> 7.
          int newPriority = TorrentFile.DONT_DOWNLOAD_PRIORITY;
          // which is the chosen row of R.array.priorities. Row 0 and any unlisted row mean don't
          // download.
          switch (which) {
          case 1:
            newPriority = TorrentFile.NORMAL_PRIORITY;
            break;
          case 2:
            newPriority = TorrentFile.HIGH_PRIORITY;
            break;
          case 3:
            newPriority = TorrentFile.MAX_PRIORITY;
            break;
          }

          // Picking the current priority again changes nothing and does not show the button bar.
          if (priority != newPriority) {
            selectedItem.setPriority((byte) newPriority);
            notifyDataSetChanged();
            startSelectingFiles();
          }
        }
      };

      AlertDialog priorityDialog = new AlertDialog.Builder(mActivity)
          .setTitle(R.string.select_priority).setItems(R.array.priorities, listener).create();

      priorityDialog.show();

      return true;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
      ImageView icon;
      TextView fileName;
      TextView fileStatus;
      ProgressBar progress;
      CheckBox checkBox;

      public ItemViewHolder(final View view) {
        super(view);
        icon = (ImageView) view.findViewById(R.id.folder_icon);
        checkBox = (CheckBox) view.findViewById(R.id.check_box);
        fileName = (TextView) view.findViewById(R.id.name);
        fileName.setTypeface(mRobotoRegular);
        fileStatus = (TextView) view.findViewById(R.id.status);
        fileStatus.setTypeface(mRobotoRegular);
        progress = (ProgressBar) view.findViewById(R.id.file_progress);

        // Field initializers run before the rest of the constructor, so both listeners are already
        // set here.
        view.setOnClickListener(mOnClickListener);
        view.setOnLongClickListener(mOnLongClickListener);
      }

      private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
          final int pos = getAdapterPosition();
          onItemClick(v, pos);
        }
      };

      private View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          final int pos = getAdapterPosition();
          return onItemLongClick(v, pos);
        }
      };
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
      public HeaderViewHolder(View header) {
        super(header);
        // The fragment's one mListHeader view is reused as the header row and set to full width.
        header.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
      }
    }
  }
}
