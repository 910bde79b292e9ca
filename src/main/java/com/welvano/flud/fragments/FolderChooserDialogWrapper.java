/*
 * Builds a modal folder-picking dialog: a RecyclerView lists the current directory, and a spinner
 * offers the storage roots. FolderListAdapter holds the current folder and its sorted listing. Its
 * setParent is the single step that changes folder, and it also updates the path text, the spinner
 * label and the empty view. Row clicks and the Back key move down and up the tree, pushing and
 * popping the first visible row on mLastPositionStack so the scroll position comes back. OK
 * reports the current folder to OnFolderChosenListener with the caller's id, and New Folder hands
 * creation to the same listener along with a refresh Runnable; a static helper shows a help dialog
 * before starting the system document-tree picker.
 */
package com.welvano.flud.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welvano.flud.FludApplication;
import com.welvano.flud.R;
import com.welvano.flud.TorrentDownloaderService;
import com.welvano.flud.utils.FludUtils;
import com.welvano.utils.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.Stack;

import org.apache.commons.io.filefilter.HiddenFileFilter;

/**
 * Registered as the dialog's key listener, so Back walks up one folder instead of closing the
 * dialog, because setCancelable(false) stops Back from cancelling it.
 */
public class FolderChooserDialogWrapper implements DialogInterface.OnKeyListener {
    public static final String TAG = "FolderChooserDialogFrag";
    /**
     * A request code offered to callers; showDocumentTreeIntentDialog uses whatever requestCode it
     * is passed, so the result comes back under that code.
     */
    public static final int REQUEST_ACTION_OPEN_DOCUMENT_TREE = 42;
    private AlertDialog mDialog;
    private TextView mCurrentFolderTextView;
    /**
     * Pushed in onItemClick after entering a folder, popped on each step up, and cleared when the
     * spinner switches root, because the saved positions then belong to another tree.
     */
    public Stack<Integer> mLastPositionStack; // records where we were in the
    // list when we moved forward
    // into a dir, so we can return
    // to that position when we
    // go back
    private int mFolderDrawableResource;
    private int mFileDrawableResource;

    private TextView mEmptyView;
    /**
     * Null when the show_hidden_files preference is on; File.listFiles(null) accepts every entry,
     * while HiddenFileFilter.VISIBLE drops hidden ones.
     */
    private FileFilter mFileFilter;
    private Activity mActivity;
    private Typeface mRobotoRegular;
    private OnFolderChosenListener mListener;
    private final BaseFolderSpinnerAdapter mBaseFolderSpinnerAdapter;
    /**
     * Number of upcoming spinner selection callbacks to ignore, so the selection the spinner
     * reports when it first lays out does not jump the list to the first root.
     */
    private int mInitialBaseDirectorySelection = 0;
    private FolderListAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Stays -1 when the three-argument constructor is used; it is passed back unchanged in both
     * listener callbacks so one listener can tell dialogs apart.
     */
    private int mId = -1;

    public FolderChooserDialogWrapper(Activity activity, String title, String initialDirectory, int id) {
        this(activity, title, initialDirectory);
        mId = id;
    }

    public FolderChooserDialogWrapper(Activity activity, int titleRes, String initialDirectory, int id) {
        this(activity, activity.getString(titleRes), initialDirectory);
        mId = id;
    }

    /**
     * Field setup order matters: the text view, recycler view, spinner adapter and empty view must
     * all exist before FolderListAdapter is built, because its constructor calls setParent, which
     * writes to each of them.
     */
    public FolderChooserDialogWrapper(Activity activity, String title, String initialDirectory) {
        mLastPositionStack = new Stack<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs.getBoolean("show_hidden_files", false)) {
            mFileFilter = null;
        } else {
            mFileFilter = HiddenFileFilter.VISIBLE;
        }

        // Falls back to SD_CARD_ROOT when the folder is missing or cannot be listed; listFiles
        // returns null for a non-directory or an unreadable one.
        File dir = new File(initialDirectory);
        if (!dir.exists()) {
            initialDirectory = TorrentDownloaderService.SD_CARD_ROOT;
        } else {
            File[] files = dir.listFiles(mFileFilter);
            if (files == null) {
                initialDirectory = TorrentDownloaderService.SD_CARD_ROOT;
            }
        }

        mActivity = activity;

        // Create custom Roboto Regular font
        mRobotoRegular = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Regular.ttf");

        int[] attribs = new int[]{R.attr.folder_icon, R.attr.file_icon};
        // Attribute indexes follow the attribs array order: 0 is the folder icon and 1 is the file
        // icon.
        TypedArray a = activity.obtainStyledAttributes(attribs);
        mFileDrawableResource = a.getResourceId(1, R.drawable.ic_file);
        mFolderDrawableResource = a.getResourceId(0, R.drawable.ic_folder);
        // A TypedArray must be recycled once read.
        a.recycle();

        LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.folder_chooser_dialog, null);

        mCurrentFolderTextView = (TextView) view.findViewById(R.id.file_chooser_dialog_textview);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.file_chooser_dialog_recyclerview);
        mLayoutManager = new LinearLayoutManager(activity);
        mRecyclerView.setLayoutManager(mLayoutManager);

        Spinner spinner = (Spinner) view.findViewById(R.id.base_directory_spinner);
        // Before KitKat the spinner is hidden and the text view shows the path; from KitKat on,
        // the spinner's collapsed view shows the path, so the text view is hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            spinner.setVisibility(View.GONE);
            mCurrentFolderTextView.setText(initialDirectory);
        } else {
            mCurrentFolderTextView.setVisibility(View.GONE);
        }
        // getStorageList can return null when storage is not mounted read-write; the spinner
        // adapter then reports zero items and getPath returns null.
        mBaseFolderSpinnerAdapter = new BaseFolderSpinnerAdapter(activity, R.layout.folder_chooser_spinner, getStorageList(activity));
        spinner.setAdapter(mBaseFolderSpinnerAdapter);
        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemSelected called for base directory spinner");

                // skip the selection triggered by the initial setup
                if (mInitialBaseDirectorySelection > 0) {
                    --mInitialBaseDirectorySelection;
                    return;
                }

                String newCurrentPath = mBaseFolderSpinnerAdapter.getPath(position);
                // When setParent fails, it leaves the current folder as it was and the spinner
                // label is not moved.
                if (newCurrentPath != null && mAdapter.setParent(new File(newCurrentPath))) {
                    mBaseFolderSpinnerAdapter.setCurrentPath(newCurrentPath);
                    mAdapter.notifyDataSetChanged();
                    mRecyclerView.scrollToPosition(0);
                    mLastPositionStack.clear();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mEmptyView = (TextView) view.findViewById(R.id.file_chooser_dialog_empty);

        // The adapter is built after the spinner listener is attached and before the skip counter
        // is set. Setting the counter to 1 only here means just the first real selection callback
        // is swallowed.
        mAdapter = new FolderListAdapter(activity, initialDirectory);
        mRecyclerView.setAdapter(mAdapter);
        mInitialBaseDirectorySelection = 1;
        mBaseFolderSpinnerAdapter.setCurrentPath(initialDirectory);

        // The OK and New Folder buttons get null listeners here and real ones in onShow. A
        // View.OnClickListener set on the button replaces AlertDialog's automatic dismiss, so New
        // Folder keeps the chooser open and OK dismisses explicitly.
        mDialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .setView(view)
                .setNeutralButton(R.string.new_folder, null)
                .setCancelable(false)
                .setOnKeyListener(this)
                .create();

        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton returns the buttons only once the dialog is shown, so the listeners
                // are set in onShow.
                mDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mListener != null) {
                                    // Reports the adapter's current folder, which is the last
                                    // folder setParent accepted, not the row the user last
                                    // touched.
                                    mListener.onFolderChosen(FolderChooserDialogWrapper.this, mAdapter.currentFolder.getAbsolutePath(), mId);
                                }
                                mDialog.dismiss();
                            }
                        });

                mDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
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

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only key-down events are handled, so each Back press moves up exactly one level;
        // returning false for key-up leaves that event to default handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                File parent = mAdapter.currentFolder.getParentFile();

                // Only a filesystem root has a null parent; Back there closes the dialog without
                // calling the listener.
                if (parent == null)
                    mDialog.dismiss();
                else {
                    mAdapter.setParent(parent);
                    mAdapter.notifyDataSetChanged();

                    try {
                        // Restores the row that was first visible before this folder was entered.
                        // The stack is empty after a spinner switch or when the dialog opened deep
                        // in a tree, and then the list goes to the top.
                        mLayoutManager.scrollToPositionWithOffset(mLastPositionStack.pop(), 0);
                    } catch (EmptyStackException ese) {
                        // if there is nothing place on the stack, then that means
                        // we can only be at position zero.
                        mRecyclerView.scrollToPosition(0);
                    }
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
                return true;
            default:
                return false;
        }
    }

    public void show() {
        mDialog.show();
    }

    @Nullable
    public ArrayList<TitleAndPath> getStorageList(Context context) {
        ArrayList<TitleAndPath> directoryList = null;
        boolean extDirAvailable = false, extDirWriteable = false;

        // check to see if external storage is available
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            extDirAvailable = true;
            extDirWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            extDirAvailable = true;
        }

        if (!extDirAvailable || !extDirWriteable) {
            return null;
        } else {
            directoryList = new ArrayList<>();
        }

        // add external storage first
        String externalStorageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        directoryList.add(new TitleAndPath(context.getString(R.string.external_storage), externalStorageDirectory, externalStorageDirectory));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return directoryList;
        }

        //collect removable/secondary device paths if any to a list
        File[] externalDirs = context.getExternalFilesDirs(null);
        if (externalDirs != null) {
            int externalStorageCount = 1; // to track the number of external storage directories starting at 1. 0 is internal storage (not an sdcard)
            // Null slots are skipped without using up a number: for dirs {primary, A, null, B}, A
            // becomes SD card 1 and B becomes SD card 2.
            for (int i = 1; i < externalDirs.length; i++) {
                if (externalDirs[i] != null) {
                    String storageRoot = externalDirs[i].getAbsolutePath();
                    // The card root becomes basePath, which setCurrentPath matches against. The
                    // app-specific directory becomes path, where the spinner navigates.
                    storageRoot = FludUtils.getExtSdCardFolder(context, storageRoot);
                    directoryList.add(new TitleAndPath(context.getString(R.string.sd_card_x,
                            externalStorageCount), storageRoot, externalDirs[i].getAbsolutePath()));
                    externalStorageCount++;
                }
            }
        }

        return directoryList;
    }

    /**
     * Row positions are shifted when the folder has a parent: row 0 is "..", and row n maps to
     * files[n-1]. For example, a tap on row 3 opens files[2]. Rows that are plain files do
     * nothing.
     */
    public void onItemClick(View view, int position) {
        if (mAdapter == null) {
            return;
        }

        if (mAdapter.hasParent) {
            if (position == 0) {
                // Never null here, because hasParent was set from getParent() != null on this same
                // folder.
                File parent = mAdapter.currentFolder.getParentFile();

                mAdapter.setParent(parent);
                mAdapter.notifyDataSetChanged();
                try {
                    mLayoutManager.scrollToPositionWithOffset(mLastPositionStack.pop(), 0);
                } catch (EmptyStackException ese) {
                    // if there is nothing place on the stack, then that means
                    // we can only be at position zero.
                    mRecyclerView.scrollToPosition(0);
                }
                return;
            } else {
                // The existing comment means the first entry is drawn at row 1 because ".." takes
                // row 0.
                position -= 1; // because the firstElement looks like 0 but is
                // actually 1
            }
        }
        File f = mAdapter.files[position].getAbsoluteFile();

        if (f.isDirectory()) {
            // setParent makes f current only when it can be listed.
            if (mAdapter.setParent(f)) {
                // The first visible row is recorded only after setParent succeeds. The layout
                // manager still reports the old list until the next layout pass triggered by
                // notifyDataSetChanged.
                mLastPositionStack.push(mLayoutManager.findFirstVisibleItemPosition());
                mAdapter.notifyDataSetChanged();
                mRecyclerView.scrollToPosition(0);
            }
        }
    }

    /**
     * Asks for a name in a small dialog that reuses the magnet_uri_editext layout for its
     * EditText, themed through the chooser's context. Creation itself is left to
     * OnFolderChosenListener.onCreateNewFolder.
     */
    public void showNewFolderDialog() {
        // views for new folder dialog
        Context contextThemeWrapper = mDialog.getContext();
        LayoutInflater inflater = LayoutInflater.from(contextThemeWrapper);

        View v = inflater.inflate(R.layout.magnet_uri_editext, null, false); // send a 'null'
        // root for a
        // dialog view
        final EditText editText = (EditText) v.findViewById(R.id.magnet_uri_edittext);
        final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    final String name = editText.getText().toString();
                    // An empty name closes the prompt silently. Without a listener, an error toast
                    // is shown instead, because nothing else can create the folder.
                    if (name.length() > 0) {
                        if (mListener != null) {
                            final File currentFolder = mAdapter.getCurrentFolder();
                            if (currentFolder == null) {
                                Toast.makeText(mActivity, R.string.error_create_dir,
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                            // Built from the folder that is current when OK is pressed. The
                            // Runnable captures that same folder, so a refresh re-lists it even if
                            // the user has navigated away since.
                            File newDir = new File(currentFolder, name);
                            final Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    //reset our file path and then refresh the UI
                                    mAdapter.setParent(currentFolder);
                                    mAdapter.notifyDataSetChanged();
                                }
                            };
                            mListener.onCreateNewFolder(newDir.getAbsolutePath(), mId, runnable);
                        } else {
                            Toast.makeText(mActivity, R.string.error_create_dir,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        };

        AlertDialog dialog = new AlertDialog.Builder(contextThemeWrapper)
                .setTitle(R.string.new_folder)
                .setView(v)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .create();
        dialog.show();
    }

    /**
     * Explains which storage root to pick, then starts ACTION_OPEN_DOCUMENT_TREE with persistable,
     * read and write URI grant flags. The result goes to callActivityOnFragment when one is given,
     * otherwise to the activity, under requestCode.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void showDocumentTreeIntentDialog(@NonNull final Activity activity, @NonNull String deviceRootDir,
                                                    @Nullable final OnDocumentTreeHelpCancelledListener listener,
                                                    final int requestCode, @Nullable final Fragment callActivityOnFragment) {
        View docTreeHelpView = LayoutInflater.from(activity).inflate(R.layout.pre_document_tree_select_dialog, null, false);
        String rootPath = FludUtils.getExtSdCardFolder(activity, deviceRootDir);
        // When getExtSdCardFolder finds no card root, the literal text "null" is put into the help
        // message rather than a null argument.
        if (rootPath == null) {
            rootPath = "null";
        }

        String helpTxt = activity.getString(R.string.select_document_tree_help, rootPath);

        TextView txt = (TextView) docTreeHelpView.findViewById(R.id.help_text);
        txt.setText(helpTxt);

        final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {

                    // get permission on the appropriate storage device

                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        // Starting from the fragment routes the result to that fragment's
                        // onActivityResult instead of the activity's.
                        if (callActivityOnFragment == null) {
                            activity.startActivityForResult(intent, requestCode);
                        } else {
                            callActivityOnFragment.startActivityForResult(intent, requestCode);
                        }
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(activity, "Your device does not support this.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        // Runs only when the dialog is cancelled, for example by Back; the listener ignores
        // BUTTON_NEGATIVE, so Cancel only dismisses the dialog.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDocumentTreeHelpCancelled();
                }
            }
        };

        new AlertDialog.Builder(activity)
                .setView(docTreeHelpView)
                .setTitle(R.string.select_sd_card)
                .setPositiveButton(R.string.continu, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Inner adapter that reads the outer class's filter, views, fonts and icons. Its list is an
     * optional ".." row followed by the current folder's entries in sorted order.
     */
    public class FolderListAdapter extends RecyclerView.Adapter<FolderListAdapter.ViewHolder> {
        public static final int FILE = 0;
        public static final int FOLDER = 1;
        Context mContext;
        LayoutInflater mInflater;

        public File currentFolder;
        public File[] files;
        public boolean hasParent;


        public FolderListAdapter(Context context, String initialDirectory) {
            mContext = context;
            // currentFolder is set before setParent so that it is non-null even when the first
            // listing fails; files then stays null and the list shows zero rows.
            currentFolder = new File(initialDirectory);
            if (!setParent(currentFolder)) {
                mEmptyView.setText(R.string.folder_inaccess);
                mRecyclerView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
            }
            mInflater = LayoutInflater.from(mContext);
        }


        /**
         * Returns false and shows a toast when the folder cannot be listed, leaving currentFolder,
         * files and hasParent unchanged. Otherwise it replaces all three and refreshes the path
         * text, spinner label and empty view. Callers must still call notifyDataSetChanged.
         */
        public boolean setParent(@NonNull File parentDir) {
            File[] files = parentDir.listFiles(mFileFilter);
            if (files == null) {
                Toast.makeText(mContext, R.string.folder_inaccess, Toast.LENGTH_SHORT).show();
                return false;
            }
            currentFolder = parentDir;
            this.files = files;
            this.hasParent = currentFolder.getParent() != null;
            mCurrentFolderTextView.setText(parentDir.getPath());
            mBaseFolderSpinnerAdapter.setCurrentPath(parentDir.getPath());
            // The count includes the ".." row, so the empty view appears only for a root with no
            // entries; an empty subfolder shows just "..".
            if (getItemCount() == 0) {
                mRecyclerView.setVisibility(View.GONE);
                mEmptyView.setText(R.string.empty_folder);
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
            }

            // Sorting after the visibility check is harmless because the count does not depend on
            // order. It still happens before any rebind, since callers notify afterwards.
            Arrays.sort(files, FileChooserDialogFragment.comparator);

            return true;
        }

        @UiThread
        public boolean createFolder(String name) {
            boolean success = false;
            if (currentFolder != null) {
                File newDir = new File(currentFolder, name);
                int retCode = ((FludApplication) mActivity.getApplication()).createDirectory(newDir.getAbsolutePath());

                // update file list
                setParent(currentFolder);
                notifyDataSetChanged();

                if (retCode == 0) {
                    success = true;
                }
            }
            return success;
        }

        public File getCurrentFolder() {
            return currentFolder;
        }

        /**
         * Returns FOLDER for "..". RecyclerView only reuses a holder for rows of the same type, so
         * the icon set once in onCreateViewHolder stays correct.
         */
        @Override
        public int getItemViewType(int position) {
            if (hasParent) {
                if (position == 0) {
                    return FOLDER;
                } else {
                    position -= 1;
                }
            }

            if (files[position].isDirectory()) {
                return FOLDER;
            } else {
                return FILE;
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemLayoutView = mInflater.inflate(R.layout.file_chooser_row, parent, false);

            final ViewHolder holder = new ViewHolder(itemLayoutView);

            if (viewType == FOLDER) {
                holder.icon.setImageResource(mFolderDrawableResource);
            } else {
                holder.icon.setImageResource(mFileDrawableResource);
            }
            return holder;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView icon;
            private TextView fileName;

            public ViewHolder(View v) {
                super(v);
                icon = (ImageView) v.findViewById(R.id.file_chooser_row_imageview);
                fileName = (TextView) v.findViewById(R.id.file_chooser_textview);
                fileName.setTypeface(mRobotoRegular);
                v.setOnClickListener(mListener);
            }

            /**
             * Each holder has its own listener so that it can read its current adapter position
             * when tapped.
             */
            private View.OnClickListener mListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    // No position while the list is rebuilt after a change, e.g. a quick second
                    // tap after entering a folder
                    if (pos != RecyclerView.NO_POSITION) {
                        FolderChooserDialogWrapper.this.onItemClick(v, pos);
                    }
                }
            };
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Only the name is set here; the icon was chosen by view type when the holder was
            // created.
            if (hasParent) {
                if (position == 0) {
                    holder.fileName.setText("..");
                    return;
                } else {
                    position -= 1; // because the firstElement looks like 0 but is
                    // actually 1
                }
            }
            File file = files[position];
            holder.fileName.setText(file.getName());
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemCount() {
            // Zero while files is null, which happens when the initial folder could not be listed.
            return files == null ? 0 : ((hasParent) ? files.length + 1 : files.length);
        }
    }

    /**
     * The collapsed spinner shows mCurrentTitleAndPath, which is the current folder's full path
     * under the title of its storage root. The dropdown shows each root's own title and path.
     */
    public class BaseFolderSpinnerAdapter extends ArrayAdapter<TitleAndPath> {
        private Context mContext;
        ArrayList<TitleAndPath> directoryList;
        private TitleAndPath mCurrentTitleAndPath;
        private int mCurrentIndex;

        class ViewHolder {
            TextView title;
            TextView path;
        }

        public BaseFolderSpinnerAdapter(Context context, int resource, @Nullable ArrayList<TitleAndPath> directoryList) {
            // directoryList may be null, so getCount returns 0 instead of delegating to
            // ArrayAdapter with no list.
            super(context, resource, directoryList);
            mContext = context;
            this.directoryList = directoryList;
            mCurrentTitleAndPath = new TitleAndPath();
            if (directoryList != null && directoryList.size() > 0) {
                mCurrentTitleAndPath.title = directoryList.get(0).title;
                mCurrentTitleAndPath.path = directoryList.get(0).path;
            }
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            return getCustomView(position, convertView, parent, true);
        }

        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            return getCustomView(position, convertView, parent, false);
        }

        @Override
        public int getCount() {
            return directoryList == null ? 0 : super.getCount();
        }

        /**
         * The path is updated even when the list is null. The first entry whose basePath is a
         * string prefix of the path supplies the title. For example,
         * "/storage/emulated/0/Download" matches a root "/storage/emulated/0". When nothing
         * matches, entry 0's title is used.
         */
        public int setCurrentPath(@NonNull String path) {
            mCurrentTitleAndPath.path = path;
            notifyDataSetChanged();
            if (directoryList != null) {
                String basePath;
                for(int i = 0; i < directoryList.size(); i++) {
                    basePath = directoryList.get(i).basePath;
                    if (basePath != null && path.startsWith(basePath)) {
                        mCurrentTitleAndPath.title = directoryList.get(i).title;
                        mCurrentIndex = i;
                        return i;
                    }
                }

                mCurrentTitleAndPath.title = directoryList.get(0).title;
                mCurrentIndex = 0;
                return 0;
            }

            return 0;
        }

        /**
         * Returns false at the root itself, and otherwise returns true only when currentPath
         * begins with that root's path string.
         */
        public boolean isAllowedToGoUp(int position, String currentPath) {
            File pulledFile = new File(this.getItem(position).path);
            File currentFile = new File(currentPath);

            if (currentFile.equals(pulledFile))
                return false;
            else {
                return currentPath.startsWith(this.getItem(position).path);
            }
        }

        @Nullable
        public String getPath(int index) {
            // index must be within the list; a null list gives null.
            return directoryList == null ? null : directoryList.get(index).path;
        }

        public int getCurrentIndex() {
            return mCurrentIndex;
        }

        public View getCustomView(int position, View convertView, ViewGroup parent,
                                  boolean isDropDown) {

            ViewHolder holder;

            // Rows are reused by keeping a ViewHolder in the view's tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                final LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.folder_chooser_spinner, parent, false);

                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.path = (TextView) convertView.findViewById(R.id.path);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            TitleAndPath item = this.getItem(position);

            if (isDropDown) {
                holder.path.setText(item.path);
                holder.title.setText(item.title);
            } else {
                holder.path.setText(mCurrentTitleAndPath.path);
                holder.title.setText(mCurrentTitleAndPath.title);
            }

            return convertView;
        }


    }

    /**
     * basePath is used to match the current path to a root, and path is where choosing the root in
     * the spinner navigates. They are the same for primary storage and differ for SD cards.
     */
    public class TitleAndPath {
        String title;
        String basePath;
        String path;

        public TitleAndPath(String title, String basePath, String path) {
            this.title = title;
            this.basePath = basePath;
            this.path = path;
        }

        /**
         * Placeholder that setCurrentPath and the spinner adapter constructor fill in later.
         */
        public TitleAndPath() {
            title = "";
            basePath = "";
            path = "";
        }
    }

    /***
     * Handles the event upon choosing a folder.
     */
    public interface OnFolderChosenListener {
        /**
         * Invoked when a folder is chosen.
         *
         * @param fileChooser The generating file chooser.
         * @param directory   The full path to the directory on the local filesystem.
         */
        @UiThread
        void onFolderChosen(FolderChooserDialogWrapper fileChooser, String directory, int id);

        /**
         * refresh re-lists the folder that was current when the name was confirmed and calls
         * notifyDataSetChanged on the adapter.
         */
        @UiThread
        void onCreateNewFolder(String path, int id, Runnable refresh);
    }

    /***
     * Used to inform the calling code that the doc tree help dialog was cancelled.
     */
    public interface OnDocumentTreeHelpCancelledListener {
        void onDocumentTreeHelpCancelled();
    }

    /**
     * Without a listener, OK only dismisses the dialog and New Folder shows an error toast.
     */
    public void setOnFolderChosenListener(OnFolderChosenListener listener) {
        mListener = listener;
    }

}
