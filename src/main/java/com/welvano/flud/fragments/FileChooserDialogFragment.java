/*
 * Shows a modal dialog that browses the file system from a start folder and hands the absolute
 * path of the picked file, with a caller-supplied id, to a listener. The outer class builds the
 * views and the dialog and handles row taps and the back key. The inner adapter holds the current
 * folder's listing, sorted with folders first and then by name ignoring case, and marks the files
 * that end with the required extension. Entering a folder pushes the first visible row onto a
 * stack, and going up pops it to restore the scroll position. When the folder has a parent, row 0
 * is a ".." entry and every other row maps to files at position minus one.
 */
package com.welvano.flud.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvano.flud.FludApplication;
import com.welvano.flud.R;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.Stack;

import org.apache.commons.io.comparator.CompositeFileComparator;
import org.apache.commons.io.comparator.DirectoryFileComparator;
import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.io.filefilter.HiddenFileFilter;

/**
 * Not a Fragment subclass: it wraps an AlertDialog that the constructor fully builds, and callers
 * only need to call show() and, to receive a result, setOnFileChosenListener.
 */
public class FileChooserDialogFragment implements DialogInterface.OnKeyListener {

    private static final String TAG = "FileChooserDialogFragme";
    /**
     * Orders directories before files, then names ignoring case, so a folder "b" comes before
     * "A.txt", and "a.txt" comes before "B.txt".
     */
    public static final CompositeFileComparator comparator
            = new CompositeFileComparator(DirectoryFileComparator.DIRECTORY_COMPARATOR
            , NameFileComparator.NAME_INSENSITIVE_COMPARATOR);
    /**
     * Suffix the chosen file must end with, compared ignoring case; null accepts any file.
     */
    private String mExtension;
    /**
     * Passed back unchanged to the listener so that one listener can tell several choosers apart.
     */
    private int mId;
    private OnFileChosenListener mListener;
    private Typeface mRobotoRegular;
    private TextView mCurrentFolderTextView;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private TextView mEmptyView;
    private FileListAdapter mAdapter;
    /**
     * Holds one entry per folder entered successfully; goUpDirectory pops it to return to where
     * the user was in the parent.
     */
    public Stack<Integer> mLastPositionStack = new Stack<>();
    private int mFileDrawableResource;
    private int mFolderDrawableResource;
    /**
     * A null filter makes listFiles return every entry, hidden ones included.
     */
    private FileFilter mFileFilter;
    private AlertDialog mDialog;
    private Activity mActivity;

    public FileChooserDialogFragment(final Activity activity
            , String dialogTitle, String extension, @Nullable String startDir, int id) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        final boolean showHiddenFiles
                = preferences.getBoolean("show_hidden_files", false);
        // Hidden files are listed only when the "show_hidden_files" preference is on.
        if (showHiddenFiles)
            mFileFilter = null;
        else
            mFileFilter = HiddenFileFilter.VISIBLE;

        mActivity = activity;
        mExtension = extension;
        mId = id;

        mRobotoRegular = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Regular.ttf");

        TypedArray themeResources
                = activity.obtainStyledAttributes(new int[]{R.attr.folder_icon, R.attr.file_icon});
        // Index 1 is file_icon and index 0 is folder_icon, matching their order in the attribute
        // array; the bundled drawables are used when the theme defines neither.
        mFileDrawableResource = themeResources.getResourceId(1, R.drawable.ic_file);
        mFolderDrawableResource = themeResources.getResourceId(0, R.drawable.ic_folder);
        // A TypedArray must be recycled once it has been read.
        themeResources.recycle();

        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(activity).inflate(R.layout.file_chooser_dialog, null);
        mCurrentFolderTextView = (TextView) view.findViewById(R.id.file_chooser_dialog_textview);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.file_chooser_dialog_recyclerview);
        mLayoutManager = new LinearLayoutManager(activity);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // With no start folder given, browsing begins at the external storage root.
        if (startDir == null)
            startDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        mEmptyView = (TextView) view.findViewById(R.id.file_chooser_dialog_empty);
        // The adapter's constructor calls setParent, which writes to the path text, the list and
        // the empty view, so those fields must be assigned before this line.
        mAdapter = new FileListAdapter(activity, startDir);
        mRecyclerView.setAdapter(mAdapter);
        // Shows the start path even when the adapter could not list it, since setParent only sets
        // the text when it succeeds.
        mCurrentFolderTextView.setText(startDir);

        // setCancelable(false) stops the back key from closing the dialog by itself, so onKey can
        // use it to go up a folder instead.
        mDialog = new AlertDialog.Builder(activity)
                .setView(view).setOnKeyListener(this).setTitle(dialogTitle)
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.new_folder, null)
                .setCancelable(false).create();
        // Buttons exist only once the dialog is shown. Replacing the neutral button's click
        // listener here keeps the dialog open while the new-folder prompt is used.
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showNewFolderDialog();
                            }
                        });
            }
        });
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public void show() {
        mDialog.show();
    }

    /**
     * Asks for a folder name in a second dialog, using the text field from the magnet_uri_editext
     * layout, and creates the folder inside the current one.
     */
    void showNewFolderDialog() {
        final Context context = mDialog.getContext();
        View editTextView = LayoutInflater.from(context).inflate(R.layout.magnet_uri_editext, null, false);

        final EditText editText = (EditText) editTextView.findViewById(R.id.magnet_uri_edittext);

        DialogInterface.OnClickListener clickListener
                = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons share this listener, and only the positive one acts; an empty name
                // is silently ignored.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    String folderName = editText.getText().toString();
                    if (folderName.length() > 0) {
                        //create folder
                        boolean created = mAdapter.createFolder(folderName);
                        // createFolder relists the folder whether or not creation worked, so only
                        // the toast reports failure.
                        if (!created)
                            Toast.makeText(context
                                    , R.string.error_create_dir, Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.new_folder).setView(editTextView)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).create();
        alertDialog.show();
    }

    /**
     * Maps the adapter position to the files array. For example, with a ".." row, tapping row 3
     * opens files[2], while row 0 goes up.
     */
    public void onItemClick(View view, int position) {
        if (mAdapter.hasParent) {
            if (position == 0) {
                goUpDirectory();
                return;
            } else {
                position--;
            }
        }
        File file = mAdapter.files[position].getAbsoluteFile();
        if (file.isDirectory()) {
            // The position is pushed only when the folder could be listed, so the stack stays in
            // step with the folders actually entered.
            if (mAdapter.setParent(file)) {
                mLastPositionStack.push(mLayoutManager.findFirstVisibleItemPosition());
                mAdapter.notifyDataSetChanged();
                mRecyclerView.scrollToPosition(0);
            }
        } else {
            Log.d(TAG, "onItemClick: here");
            // A file that does not match the extension is ignored and the dialog stays open. For
            // example, with ".torrent", "A.TORRENT" is accepted and "a.txt" is not.
            if (mExtension != null) {
                String fileName = file.getName();
                Log.d(TAG, "onItemClick: " + mExtension);
                Log.d(TAG, "onItemClick: " + fileName);

                // only accept files ending with the extension, ignoring case
                if (fileName.length() >= mExtension.length()
                        && fileName.regionMatches(true, fileName.length() - mExtension.length()
                        , mExtension, 0, mExtension.length())) {
                    if (mListener != null) {
                        mListener.onFileChosen(this
                                , file.getAbsolutePath(), mId);
                    }
                    // The listener runs before the dialog is dismissed, and the dialog is
                    // dismissed even when no listener is set.
                    mDialog.dismiss();
                }
            } else {
                Log.d(TAG, "onItemClick: extension is null");
                if (mListener != null) {
                    mListener.onFileChosen(this
                            , file.getAbsolutePath(), mId);
                }
                mDialog.dismiss();
            }

        }
    }

    public void setOnFileChosenListener(OnFileChosenListener listener) {
        mListener = listener;
    }

    /**
     * Callers only reach this when the current folder has a parent: row 0 exists only then, and
     * onKey checks first.
     */
    private void goUpDirectory() {
        File parent = mAdapter.currentFolder.getParentFile();
        if (mAdapter.setParent(parent)) {
            mAdapter.notifyDataSetChanged();
            try {
                // An empty stack occurs after going above the start folder, which was never
                // pushed; the list then starts at the top.
                mLayoutManager.scrollToPositionWithOffset(mLastPositionStack.pop(), 0);
            } catch (EmptyStackException e) {
                mRecyclerView.scrollToPosition(0);
            }
        } //if setting parent failed, we just stay in the current folder
    }

    /**
     * Handles only the key-down of back and consumes it. At the root the dialog closes without
     * calling the listener; otherwise it goes up one folder.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (mAdapter.currentFolder.getParentFile() == null) {
                        //if we're already at root directory, close the dialog
                        mDialog.dismiss();
                    } else {
                        //else we go up the directory
                        goUpDirectory();
                    }
                    return true;
            }
        }
        return false;
    }

    /**
     * Receives the chooser itself, the absolute path and the id given to the constructor.
     */
    public interface OnFileChosenListener {
        void onFileChosen(FileChooserDialogFragment fileChooser, String path, int id);
    }

    /**
     * Inner class that reads and writes the outer dialog's views and settings, so it is only built
     * by the outer constructor.
     */
    public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ViewHolder> {
        public static final int FOLDER = 1;
        public static final int TORRENT_FILE = 2;
        public static final int FILE = 0;
        Context mContext;
        LayoutInflater mInflater;
        public File currentFolder;
        public File[] files;
        public boolean hasParent;
        /**
         * Field initializers run before the constructor body, so mActivity must already be set,
         * which the outer constructor does before creating the adapter.
         */
        public final int torrentColor
                = ContextCompat.getColor(mActivity, R.color.emphasis);
        /**
         * Runs parallel to files after sorting; it stays null when no extension is required.
         */
        private boolean[] isTorrentFile;

        public FileListAdapter(Context context, String startDir) {
            this.mContext = context;
            // currentFolder is set before listing so that it is never null, even when the start
            // folder cannot be read.
            currentFolder = new File(startDir);
            if (!setParent(currentFolder)) {
                //failed to set parent
                mEmptyView.setText(R.string.folder_inaccess);
                mRecyclerView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
            }
            mInflater = LayoutInflater.from(context);
        }

        /**
         * The ".." row reports FOLDER so that it gets the folder icon.
         */
        @Override
        public int getItemViewType(int position) {
            if (hasParent) {
                if (position == 0)
                    return FOLDER;
                else
                    position--;
            }

            if (files[position].isFile()) {
                if (isTorrentFile != null && isTorrentFile[position])
                    return TORRENT_FILE;
                else
                    return FILE;
            } else
                return FOLDER;
        }

        /**
         * Replaces the listing with parent's entries. listFiles returns null for an unreadable
         * path or one that is not a folder, and then the state is left unchanged. Callers must
         * call notifyDataSetChanged afterwards.
         */
        @UiThread
        public boolean setParent(@NonNull File parent) {
            File[] files = parent.listFiles(mFileFilter);
            if (files == null) {
                Toast.makeText(mContext, R.string.folder_inaccess, Toast.LENGTH_SHORT).show();
                return false;
            } else {
                currentFolder = parent;
                this.files = files;
                hasParent = currentFolder.getParent() != null;
                mCurrentFolderTextView.setText(parent.getPath());
                // getItemCount reads the new files and hasParent, so this check must come after
                // they are assigned. Because the ".." row is counted, the empty message appears
                // only for a folder without a parent.
                if (getItemCount() == 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    mEmptyView.setText(R.string.empty_folder);
                    mEmptyView.setVisibility(View.VISIBLE);
                } else {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mEmptyView.setVisibility(View.GONE);
                }
                Arrays.sort(this.files, comparator);
                // Runs after the sort so that each mark lines up with its sorted file.
                if (mExtension != null) {
                    // mark the files ending with the extension so they get highlighted
                    isTorrentFile = new boolean[this.files.length];
                    for (int i = 0; i < this.files.length; i++) {
                        if (this.files[i].isFile()) {
                            String fileName = this.files[i].getName();
                            if (fileName.length() >= mExtension.length()
                                    && fileName.regionMatches(true, fileName.length() - mExtension.length()
                                    , mExtension, 0, mExtension.length())) {
                                isTorrentFile[i] = true;
                            }
                        } else {
                            isTorrentFile[i] = false;
                        }
                    }
                }

                return true;
            }
        }

        /**
         * Creation is delegated to FludApplication.createDirectory, with 0 taken as success. The
         * listing is refreshed either way so that it shows what is actually on disk.
         */
        @UiThread
        public boolean createFolder(String folderName) {
            if (currentFolder != null) {
                File child = new File(currentFolder, folderName);
                int res = ((FludApplication) mActivity.getApplication()).createDirectory(child.getAbsolutePath());
                setParent(currentFolder);
                notifyDataSetChanged();
                if (res == 0)
                    return true;
            }
            return false;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = mInflater.inflate(R.layout.file_chooser_row, parent, false);
            ViewHolder viewHolder = new ViewHolder(v);

            // TORRENT_FILE falls through to FILE, so highlighted rows get the file icon too.
            // RecyclerView reuses a holder only for rows of its own view type, so a colored holder
            // never shows a plain file.
            switch (viewType) {
                case TORRENT_FILE:
                    //change text color
                    viewHolder.fileName.setTextColor(torrentColor);
                case FILE:
                    viewHolder.icon.setImageResource(mFileDrawableResource);
                    break;
                case FOLDER:
                    viewHolder.icon.setImageResource(mFolderDrawableResource);
                    break;
            }

            return viewHolder;
        }

        /**
         * Only the name changes on binding, because the icon and color were fixed when the holder
         * was created for its view type.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (hasParent) {
                if (position == 0) {
                    holder.fileName.setText("..");
                    return;
                } else {
                    position--;
                }
            }
            File file = files[position];
            holder.fileName.setText(file.getName());
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * files is null until a listing succeeds, for instance when the start folder was
         * unreadable.
         */
        @Override
        public int getItemCount() {
            if (files == null)
                return 0;
            else return hasParent ? files.length + 1 : files.length;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView icon;
            private TextView fileName;

            public ViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.file_chooser_row_imageview);
                fileName = (TextView) itemView.findViewById(R.id.file_chooser_textview);
                // Every row uses the Roboto typeface that the outer constructor loaded from the
                // app's assets.
                fileName.setTypeface(mRobotoRegular);
                itemView.setOnClickListener(mListener);
            }

            /**
             * Field initializers run before the rest of the constructor body, so this listener
             * already exists when the constructor attaches it to the row.
             */
            private View.OnClickListener mListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //get the position of the item clicked here
                    int position = getAdapterPosition();
                    // No position while the list is rebuilt after a change, e.g. a quick second
                    // tap after entering a folder
                    if (position != RecyclerView.NO_POSITION) {
                        onItemClick(view, position);
                    }
                }
            };
        }
    }
}
