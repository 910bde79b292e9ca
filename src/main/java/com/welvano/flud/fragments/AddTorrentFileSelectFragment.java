/*
 * Shows the files of a torrent being added as a folder tree that can be browsed one level at a
 * time, with a checkbox for each entry. setTorrentDataFiles builds a TorrentFile tree on a
 * background thread and publishes it through mFileTreeRoot. It then creates a FileSelectAdapter on
 * the UI thread, or onCreateView creates it later if the view did not exist yet. The adapter keeps
 * the current folder and a stack of scroll positions for going back up. getCheckedFilesAndSize
 * writes the tree's priorities back into the data files and reports which original file indexes
 * are selected and their total size.
 */
package com.welvano.flud.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvano.flud.R;
import com.welvano.flud.datastructures.TorrentFile;
import com.welvano.libtorrent.TorrentDataFile;
import com.welvano.libtorrent.TorrentInfo;
import com.welvano.utils.Assert;
import com.welvano.utils.Log;

import java.util.BitSet;
import java.util.Stack;

public class AddTorrentFileSelectFragment extends Fragment implements View.OnClickListener {

	public static final String TAG = AddTorrentFileSelectFragment.class.getName();
	
	/**
	 * getCheckedFilesAndSize treats entry i of this array as matching entry i of the tree root's
	 * getPriorities() array.
	 */
	private TorrentDataFile[] mTorrentDataFiles;
	private Typeface mRobotoRegular;
	private RecyclerView mRecyclerView;
	private LinearLayoutManager mLayoutManager;

	private FileSelectAdapter mAdapter = null;
	/**
	 * Written by the tree-building thread and read on the UI thread, hence volatile; it stays null
	 * until the tree is complete.
	 */
	private volatile TorrentFile mFileTreeRoot;

	/**
	 * Never added to the layout directly; the adapter returns it as its row at position 0, so the
	 * select buttons can only be clicked once an adapter exists.
	 */
	private View mListHeader;

	private Activity mActivity;

	private int mFolderDrawableResource;

	private int mFileDrawableResource;

	private View mSelectAllSelectNoneHeader;

	private TextView mSelectFilesHeader;

	private TextView mEmptyView;
	
	public static AddTorrentFileSelectFragment newInstance() {
		return new AddTorrentFileSelectFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRobotoRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        // getResourceId(0) reads folder_icon and getResourceId(1) reads file_icon, following the
        // order of this array; the bundled drawables are used when the theme lacks the attribute.
        TypedArray ta = getActivity().obtainStyledAttributes(new int[] { R.attr.folder_icon, R.attr.file_icon });
        mFileDrawableResource = ta.getResourceId(1, R.drawable.ic_file);
        mFolderDrawableResource = ta.getResourceId(0, R.drawable.ic_folder);
        ta.recycle();
        View v = inflater.inflate(R.layout.add_torrent_activity_files, container, false);
        Assert.assertNotNull(v);
        
        mListHeader = View.inflate(getActivity(), R.layout.file_status_list_header, null);
        mSelectAllSelectNoneHeader = mListHeader.findViewById(R.id.select_all_bar);
        mSelectFilesHeader = (TextView) mListHeader.findViewById(R.id.header_list);
        mSelectFilesHeader.setText(mSelectFilesHeader.getText().toString().toUpperCase());
        mRecyclerView = (RecyclerView) v.findViewById(R.id.file_list);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mEmptyView = (TextView) v.findViewById(R.id.files_list_empty_view);
        
        //files were set before the view was created, e.g. after the view was recreated
        if (mFileTreeRoot != null) {
        	// An adapter that already exists is kept, so the folder the user had opened and its
        	// back stack carry over when the view is recreated.
        	if (mAdapter == null)
        		mAdapter = new FileSelectAdapter(mActivity, mFileTreeRoot);
        }
        
        mRecyclerView.setAdapter(mAdapter); //will be null if files are not set yet; set later in setTorrentDataFiles
        // Shows the empty view instead of the list while the tree is still being built.
        hideOrShowEmptyView();
        
        mSelectAllSelectNoneHeader.findViewById(R.id.select_all_button).setOnClickListener(this);
        mSelectAllSelectNoneHeader.findViewById(R.id.select_none_button).setOnClickListener(this);
		return v;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_all_button:
			// Both buttons act on the whole tree through the root, and the list is redrawn only
			// when the call returns true.
			if (mFileTreeRoot.setPriorityNonReduce(TorrentFile.NORMAL_PRIORITY)) {
				mAdapter.notifyDataSetChanged();
			}
			break;
		case R.id.select_none_button:
			if (mFileTreeRoot.setPriority(TorrentFile.DONT_DOWNLOAD_PRIORITY)) {
				mAdapter.notifyDataSetChanged();
			}
			break;
		}
	}

	@Nullable
	public CheckedFilesAndSize getCheckedFilesAndSize() {
		// Stays null, and the method returns null, until the background thread has published the
		// tree.
		CheckedFilesAndSize checkedFilesAndSize = null;
		
		if (mFileTreeRoot != null) {
			byte[] priorities = mFileTreeRoot.getPriorities(); 
			// Bits are set at each file's originalIndex rather than at i; BitSet grows if an index
			// is past the initial size.
			BitSet checkedFiles = new BitSet(priorities.length);
			long checkedTotalSize = 0;
			
			for (int i = 0; i < mTorrentDataFiles.length; i++) {
				mTorrentDataFiles[i].priority = priorities[i];
				
				// For example, if files 1 and 2 have nonzero priority, originalIndex 5 and 2 and
				// sizes 100 and 50, the result has bits 2 and 5 set and a total of 150.
				if (priorities[i] != 0) {
					final int fileIndex = mTorrentDataFiles[i].originalIndex;
					checkedTotalSize += mTorrentDataFiles[i].size;
					checkedFiles.set(fileIndex);
				}
			}
			
			checkedFilesAndSize = new CheckedFilesAndSize(checkedTotalSize, checkedFiles);
		}
		
		return checkedFilesAndSize;
	}
	
	public boolean isTorrentDataFilesSet() {
		// Becomes true as soon as a non-null array is passed in, before the tree built from it is
		// ready.
		return mTorrentDataFiles != null;
	}
	
	/**
	 * The files we show to user when adding a torrent.
	 * They should be used to add back later
	 * @param torrentDataFiles
	 */
	public void setTorrentDataFiles(TorrentDataFile[] torrentDataFiles ) {
		// A null argument is ignored and leaves any earlier files and tree in place.
		if (torrentDataFiles != null) {
			mTorrentDataFiles = torrentDataFiles;
			Log.d(TAG, "Set torrent data file called");
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Built apart and published only when complete, so the UI thread never sees a
					// partly built root.
					TorrentFile root = new TorrentFile("/", null);
					for (TorrentDataFile torrentDataFile : mTorrentDataFiles) {
						root.addChild(torrentDataFile.path, 0, torrentDataFile.size);
						torrentDataFile.path = null; //set to null to save memory as it is stored in the tree now
					}
					root.calculateInitialChecked(mTorrentDataFiles);
					mFileTreeRoot = root;
					
					// If the fragment is not attached yet, no adapter is made here; onCreateView
					// later builds it from mFileTreeRoot.
					if (mActivity != null) {
						mActivity.runOnUiThread(new Runnable() { //post runnable on main thread
							@Override
							public void run() {
								mAdapter = new FileSelectAdapter(mActivity, mFileTreeRoot);
								// Without a view yet, onCreateView shows the list later.
								if (mRecyclerView != null) {
									hideOrShowEmptyView();
									mRecyclerView.setAdapter(mAdapter);
								}
							}
						});
					}		
				}
			}).start();
		}
	}
	
	/**
	 * Can only be called on UI thread because uses view references
	 */
	public void hideOrShowEmptyView() {
		// Dereferences mRecyclerView and mEmptyView, so onCreateView must have run first.
		if (mFileTreeRoot == null) {
			mRecyclerView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			mRecyclerView.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
		}
	}

    @Override
    public void onAttach(Context context) {
    	Log.d(TAG, "onAttach called");
        // Kept so the tree-building thread can post back to the UI thread and the adapter has a
        // context.
        mActivity = (Activity) context;
        super.onAttach(context);
    }
    
	public boolean onBackPressed() {
		// Returns true when the adapter moved up one folder, and false at the root or before files
		// are set, so the caller handles back itself.
		return mAdapter != null ? mAdapter.decreaseDepth() : false;
	}
	
	public class FileSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

		private LayoutInflater mInflater;
		private TorrentFile currentFolder;
		/**
		 * Children of currentFolder, in the order they are shown.
		 */
		private TorrentFile[] files;
		/**
		 * Holds the first visible position of each parent folder, pushed when a folder is entered
		 * and popped on the way back; its size equals the depth below the root.
		 */
		private Stack<Integer> mLastPositionStack;

		class HeaderViewHolder extends RecyclerView.ViewHolder {
			public HeaderViewHolder(View itemView) {
				super(itemView);
				// The header was inflated without a parent, so it gets full-width layout params
				// here.
				itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
			}
		}

		class ItemViewHolder extends RecyclerView.ViewHolder {

			ImageView icon;
			CheckBox checkBox;
			TextView fileName;
			TextView fileSize;

			public ItemViewHolder(View row) {

				super(row);

				icon = (ImageView) row.findViewById(R.id.folder_icon);
				checkBox = (CheckBox) row.findViewById(R.id.check_box);
				fileName = (TextView) row.findViewById(R.id.name);
				fileName.setTypeface(mRobotoRegular);
				fileSize = (TextView) row.findViewById(R.id.size);
				fileSize.setTypeface(mRobotoRegular);
				// Checkbox taps go to the adapter's onClick, while taps elsewhere on the row go to
				// onItemClick.
				checkBox.setOnClickListener(FileSelectAdapter.this);
				row.setOnClickListener(mOnClickListener);
			}

			View.OnClickListener mOnClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// No position while the list is rebuilt after a change, e.g. a quick second tap
					if (getAdapterPosition() != RecyclerView.NO_POSITION) {
						onItemClick(v, getAdapterPosition());
					}
				}
			};
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder;

			if (viewType == TYPE_HEADER) {
				holder = new HeaderViewHolder(mListHeader);
			} else {
				View row = mInflater.inflate(R.layout.check_list_row, parent, false);
				holder = new ItemViewHolder(row);
			}

			return holder;
		}

		private static final int TYPE_ITEM = 1;
		private static final int TYPE_HEADER = 0;

		@Override
		public int getItemViewType(int position) {
			// Position 0 is always the shared header view.
			return  position == 0 ? TYPE_HEADER : TYPE_ITEM;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (position == 0) {
				//header
				return;
			}
			ItemViewHolder item = (ItemViewHolder) holder;
			// At the root, position p shows files[p-1]; inside a folder, position 1 is the ".."
			// row and position p shows files[p-2], e.g. position 3 gives files[1].
			int actualPosition = position - 1;
			
			if (currentFolder.parent != null) { 		//checks whether you are not in root dir
				if (actualPosition == 0) {
					item.fileName.setText("..");
					item.icon.setImageResource(mFolderDrawableResource);
					item.fileSize.setText("");
					item.checkBox.setVisibility(View.GONE);
					return;
				} else {
					actualPosition--;
				}
			}


			TorrentFile file = files[actualPosition];

			if (!file.isLeaf()) {
				item.icon.setImageResource(mFolderDrawableResource);
			} else {
				item.icon.setImageResource(mFileDrawableResource);
			}

			boolean isSelected = file.getPriority() != 0;
			item.checkBox.setVisibility(View.VISIBLE);
			item.checkBox.setChecked(isSelected);
			// The index into files, so the adapter's onClick can find the entry for this checkbox.
			item.checkBox.setTag(actualPosition);
			item.fileName.setText(file.getName());
			String size = TorrentInfo.getSizeString(mActivity, file.size);
			item.fileSize.setText(size);
		}

		/**
		 * Takes the adapter position including the header and maps it to files the same way as
		 * onBindViewHolder.
		 */
		public void onItemClick(View v, int position) {
			TorrentFile file;

			if (currentFolder.parent != null) {
				if (position == 1) {
					decreaseDepth();
					return;
				} else {
					file = files[position - 2];
				}
			} else {
				file = files[position - 1];
			}

			if (file != null) {
				if (!file.isLeaf()) {
					currentFolder = file;
					files = currentFolder.getChildren();
					
					if (mLastPositionStack.size() == 0) {
						// The stack is checked before the push below, so an empty stack means the
						// first level is being entered; the title becomes "a/", then "a/b/" one
						// level deeper.
						mSelectFilesHeader.setText(currentFolder.name + "/");
					} else {
						mSelectFilesHeader.setText(mSelectFilesHeader.getText() + currentFolder.name + "/");
					}
					
					// Saves the parent's scroll position so decreaseDepth can return to it.
					mLastPositionStack.push(mLayoutManager.findFirstVisibleItemPosition());
					notifyDataSetChanged();
					mRecyclerView.scrollToPosition(0);
				} else {
					// Tapping a file row switches it between DONT_DOWNLOAD_PRIORITY and
					// NORMAL_PRIORITY.
					if (file.priority != 0) {
						file.setPriority(TorrentFile.DONT_DOWNLOAD_PRIORITY);
					} else {
						file.setPriority(TorrentFile.NORMAL_PRIORITY);
					}
					notifyDataSetChanged(); 
				}
			}
		}

		public boolean decreaseDepth() {
			// At the root it returns false and changes nothing.
			if (currentFolder.getParent() == null) {
				return false;
			}

			currentFolder = currentFolder.getParent();
			files = currentFolder.getChildren();
			int lastPosition = mLastPositionStack.pop();
			// After the pop, an empty stack means the root is shown again, so the title is
			// restored from the string resource.
			if (mLastPositionStack.size() != 0) {
				String folder = mSelectFilesHeader.getText().toString();
				// Searching from length-2 skips the trailing slash, so "a/b/" gives lastIndexOf 1
				// and becomes "a/".
				folder = folder.substring(0, folder.lastIndexOf('/', folder.length() - 2) + 1);
				mSelectFilesHeader.setText(folder);
			} else {
				mSelectFilesHeader.setText(getResources().getString(R.string.select_files_to_dl).toUpperCase());
			}
			notifyDataSetChanged();
			mRecyclerView.scrollToPosition(lastPosition);
			return true;
		}

		@Override
		public int getItemCount() {
			int additionalItem;
			if (currentFolder.parent != null) {
				additionalItem = 1;
				// Select all and select none are offered only at the root; this runs on every
				// count query.
				mSelectAllSelectNoneHeader.setVisibility(View.GONE);
			} else {
				additionalItem = 0;
				mSelectAllSelectNoneHeader.setVisibility(View.VISIBLE);
			}
			// Files plus the header plus the ".." row in subfolders, e.g. 3 files give 4 rows at
			// the root and 5 in a folder.
			return files.length + 1 + additionalItem;
		}

		public FileSelectAdapter(Context context, TorrentFile currentFolder) {
			mInflater = LayoutInflater.from(context);
			this.currentFolder = currentFolder;
			files = currentFolder.getChildren();
			mLastPositionStack = new Stack<Integer>();
		}

		public TorrentFile getItem(int i) {
			return files[i];
		}

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			TorrentFile file = files[position];

			// The CheckBox has already toggled when this runs, so check is true when it has just
			// been unchecked, and that case sets DONT_DOWNLOAD_PRIORITY.
			boolean check = !((CheckBox) v).isChecked();

			if (check) {
				file.setPriority(TorrentFile.DONT_DOWNLOAD_PRIORITY);
			} else {
				file.setPriority(TorrentFile.NORMAL_PRIORITY);
			}
		}
	}
	
	/**
	 * Result of getCheckedFilesAndSize; the no-argument constructor leaves size 0 and a null set.
	 */
	public static class CheckedFilesAndSize {
		public long checkedTotalSize = 0;
		public BitSet checkedFiles = null;
		
		public CheckedFilesAndSize() { }
		
		public CheckedFilesAndSize(long checkedTotalSize, BitSet checkedFiles) {
			this.checkedTotalSize = checkedTotalSize;
			this.checkedFiles = checkedFiles;
		}
	}

}
