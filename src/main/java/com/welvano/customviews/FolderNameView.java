/*
 * Shows a folder path above the free space of its filesystem, and colours the free-space text when
 * a required size would not fit. setPath shows the path at once and builds the free-space label
 * off the UI thread with PathSetterTask. setRequiredSpace runs FreeSpaceSetterTask, which reads
 * the stored mPath, so it checks the path set most recently. If AsyncTask cannot be loaded, either
 * step runs on the calling thread instead. Clicks and long clicks on the edit button reach the
 * caller's listeners with this view as the source.
 */
package com.welvano.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvano.flud.R;

import com.welvano.libtorrent.TorrentInfo;
import com.welvano.utils.Log;

import java.io.File;

public class FolderNameView extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener {
	private TextView mPathView;
	private TextView mFreeSpaceView;
	private ImageButton mEditPathButton;
	
	// Store the original text color in case we need to change between two colors
	private int originalTextColor;
	/**
	 * Colour for the free-space text when the required size does not fit. It is read from the
	 * theme's text_red attribute in initViews, with Color.RED as the fallback.
	 */
	private int mLowSpaceColor;
	
	private View.OnClickListener mOnClickListener;
	private View.OnLongClickListener mOnLongClickListener;
	
	/**
	 * Last path given to setPath. It stays null until then, and isEnoughSpaceFree reports enough
	 * space for a null path.
	 */
	private String mPath;

	public FolderNameView(Context context) {
		super(context);
		
		initViews(context);
	}

	public FolderNameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initViews(context);

		// The size is resolved as a dimension, so "14sp", "14dp" and @dimen references all give
		// their pixel size.
		String textSize = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textSize");
		if (textSize != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.textSize });
			mPathView.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(0, mPathView.getTextSize()));
			a.recycle();
		}
	}

	public FolderNameView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews(context);

		String textSize = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textSize");
		if (textSize != null) {
			Log.d("flud", textSize);
			// Index 0 is the only attribute requested. If it cannot be resolved, the path text
			// keeps its current size.
			TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.textSize });
			mPathView.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(0, mPathView.getTextSize()));
			a.recycle();
		}
	}

	void initViews(Context context) {
		View view = inflate(context, R.layout.folder_name_view, this);
		mPathView = view.findViewById(R.id.name);
		mFreeSpaceView = view.findViewById(R.id.free_space);
		mEditPathButton = view.findViewById(R.id.editPathButton);
		
		// Make the view focusable
		setFocusable(true);
		
		TypedArray attr = context.obtainStyledAttributes(new int[] { R.attr.text_red});
		mLowSpaceColor = attr.getColor(0, Color.RED); // Use red as the default
		attr.recycle();
		
		// Taken right after inflation, before any low-space colour is applied, so setRequiredSpace
		// restores the layout's own colour.
		originalTextColor = mFreeSpaceView.getCurrentTextColor();
		
		// Sample text for the layout editor, where setPath is never called.
		if (this.isInEditMode()) {
			mPathView.setText("/storage/emulated/0/Download");
			mFreeSpaceView.setText("6.1 GB free");
		}
	}
	
	public String getPath() {
		return mPath;
	}
	
	@SuppressLint("DefaultLocale")
	@UiThread
	public void setPath(@NonNull String path) {
		mPath = path;
		mPathView.setText(mPath);
		
		// use AsyncTask if we can
		try {
			// execute has to be called on the UI thread, which is why the method is marked
			// @UiThread. The free-space label appears later, in onPostExecute.
			new PathSetterTask().execute(path);			
		} catch (NoClassDefFoundError e) {
			// Fallback when AsyncTask cannot be loaded: the same label is built synchronously on
			// the calling thread.
			File file = new File(path);
			long freeSpace = file.getFreeSpace();
			String freeSpaceString = getResources().getString(R.string.free,
					TorrentInfo.getSizeString(getContext(), freeSpace));
			mFreeSpaceView.setText(freeSpaceString);
		}
	}
	
	public void setTypeface(Typeface typeface) {
		setTypeface(typeface, Typeface.NORMAL);
	}
	
	public void setTypeface(Typeface typeface, int style) {
		mPathView.setTypeface(typeface, style);
	}
	
	public void setRequiredSpace(long requiredSpace) {
		try {
			// The colour is decided against mPath as it is when the task runs, so setPath should
			// come first. With no path set, the text keeps or returns to the original colour.
			new FreeSpaceSetterTask().execute(requiredSpace);			
		} catch (NoClassDefFoundError e) {
			if (isEnoughSpaceFree(mPath, requiredSpace)) {
				mFreeSpaceView.setTextColor(originalTextColor);
			} else {
				mFreeSpaceView.setTextColor(mLowSpaceColor);
			}
		}
	}
	
	/**
	 * A null path or a missing file counts as having room, so only an existing location with less
	 * free space than requested fails. For example, 5,000,000,000 required against 4,000,000,000
	 * free gives false, and equal amounts give true.
	 */
	public static boolean isEnoughSpaceFree(String path, long requiredSpace) {
    	boolean isEnoughSpaceFree = true;
		if (path != null) {
    		File file = new File(path); 
    		if (file.exists()) {
    			if (requiredSpace > file.getFreeSpace()) {
    				isEnoughSpaceFree = false;
    			}
    		}
    	}
		return isEnoughSpaceFree;
	}
	
	class PathSetterTask extends AsyncTask<String, Void, String> {
	    private Context mContext;
	    
		@Override
	    protected void onPreExecute() {
			// The context is read on the UI thread before doInBackground needs it to format the
			// label.
			mContext = getContext();
		}
		
	    @Override
	    protected String doInBackground(String... path) {
			File file = new File(path[0]);
			long freeSpace = file.getFreeSpace();
			String freeSpaceString = mContext.getString(R.string.free,
					TorrentInfo.getSizeString(mContext, freeSpace));
			return freeSpaceString;
	    }

	    @Override
	    protected void onPostExecute(String freeSpaceString) {
			mFreeSpaceView.setText(freeSpaceString);
	    }
	}
	
	class FreeSpaceSetterTask extends AsyncTask<Long, Void, Boolean> {
	    @Override
	    protected Boolean doInBackground(Long... requiredSpace) {
			return FolderNameView.isEnoughSpaceFree(mPath, requiredSpace[0]);
	    }

	    @Override
	    protected void onPostExecute(Boolean isEnoughSpaceFree) {
	    	if (isEnoughSpaceFree) {
				mFreeSpaceView.setTextColor(originalTextColor);
			} else {
				mFreeSpaceView.setTextColor(mLowSpaceColor);
			}
	    }
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		// The listener is not registered on this view itself. Only the edit button's clicks reach
		// it, through onClick.
		mOnClickListener = listener;
		mEditPathButton.setOnClickListener(this);
	}
	
	@Override
	public void setOnLongClickListener(View.OnLongClickListener listener) {
		mOnLongClickListener = listener;
		mEditPathButton.setOnLongClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (mOnClickListener != null) {
			mOnClickListener.onClick(this);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Reports the long click as not handled when no long-click listener is set.
		return mOnLongClickListener != null && mOnLongClickListener.onLongClick(this);
	}
}
