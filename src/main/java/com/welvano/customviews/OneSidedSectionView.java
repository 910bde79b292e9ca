/*
 * Displays a small section: an upper-cased header above one item text, both aligned left or right.
 * XML attributes set the header, the item text, the alignment, and whether web and e-mail
 * addresses in the item become links. An item with no text is hidden until setText gives it one.
 * If linkifying throws while text is set, the item falls back to plain text and keeps that for
 * later texts.
 */
package com.welvano.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvano.flud.R;

public class OneSidedSectionView extends RelativeLayout {
	/** Int used to define this view as left-aligned */
	public static final int LEFT = 0;
	/** Int used to define this view as right-aligned */
	public static final int RIGHT = 1;

	private TextView mLeftHeader;
	private TextView mItem;

	/** Alignment for the view: {@link OneSidedSectionView#LEFT} or {@link OneSidedSectionView#RIGHT} */
	private byte mGravity = 0;

	/**
	 * Built in code, the view reads no attributes, so the layout's own header and item texts stay
	 * and the alignment stays left.
	 */
	public OneSidedSectionView(Context context) {
		super(context);
		initViews(context);
	}

	public OneSidedSectionView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initAttrs(attributeSet);
	}

	public OneSidedSectionView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		initAttrs(attributeSet);
	}

	private void initViews(Context context) {
		View view = inflate(context, R.layout.one_sided_section_view, this);
		mLeftHeader = view.findViewById(R.id.leftHeader);
		mItem = view.findViewById(R.id.leftItem);
	}

	@SuppressLint("DefaultLocale")
	private void initAttrs(AttributeSet attrs) {
		Context context = getContext();
		// The views are inflated first because every step below writes to them.
		initViews(context);
		TypedArray a = context.obtainStyledAttributes(attrs, com.welvano.flud.R.styleable.OneSidedSectionView);

		// The mask must be set before setText below, since links are applied when the text is set.
		boolean enableLinks = a.getBoolean(2, false);
		if (enableLinks) {
			mItem.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		}
		String leftTitle = a.getString(1);
		String itemText = a.getString(3);
		int alignment = a.getInt(0, 0);

		// Recycle the TypedArray
		a.recycle();

		// Any non-zero alignment value means right. Zero, or an absent attribute, keeps the
		// default left.
		if (alignment != 0) {
			mLeftHeader.setGravity(Gravity.RIGHT);
			mItem.setGravity(Gravity.RIGHT);
			mGravity = RIGHT;
		}

		if (leftTitle != null) {
			// Upper-cased with the default locale, which the lint suppression above allows.
			// setLeftTitle later shows its text unchanged.
			mLeftHeader.setText(leftTitle.toUpperCase());
		}

		if (itemText != null) {
			try {
				mItem.setText(itemText);
			} catch (NullPointerException e) {
				// Linkifying failed; retry without auto links
				mItem.setAutoLinkMask(0);
				mItem.setText(itemText);
			}
		} else {
			// With no item text only the header shows. Either setText overload makes the item
			// visible again.
			mItem.setVisibility(View.GONE);
		}
	}
	
	public void setLeftTitle(String title) {
		mLeftHeader.setText(title);
	}

	public void setOnItemClickListener(View.OnClickListener listener) {
		if (mItem != null) {
			mItem.setOnClickListener(listener);
		}
	}
	
	public void setOnItemLongClickListener(View.OnLongClickListener listener) {
		if (mItem != null) {
			mItem.setOnLongClickListener(listener);
		}
	}

	@NonNull
	public String getText() {
		return mItem.getText().toString();
	}

	public void setText(@NonNull String text) {
		mItem.setVisibility(View.VISIBLE);
		try {
			mItem.setText(text);
		} catch (NullPointerException e) {
			// The mask stays cleared, so later texts on this item are not linkified either.
			mItem.setAutoLinkMask(0);
			mItem.setText(text);
		}
	}
	
	public void setText(int resId) {
		mItem.setVisibility(View.VISIBLE);
		try {
			mItem.setText(resId);
		} catch (NullPointerException e) {
			mItem.setAutoLinkMask(0);
			mItem.setText(resId);
		}
	}

	public int getAlignment() {
		return mGravity;
	}

	/**
	 * Any value other than LEFT is stored as RIGHT, so getAlignment only returns 0 or 1. START and
	 * END follow the layout direction, unlike the RIGHT gravity set from XML in initAttrs.
	 */
	public void setAlignment(int alignment) {
		if (alignment == LEFT) {
			mLeftHeader.setGravity(Gravity.START);
			mItem.setGravity(Gravity.START);
			mGravity = LEFT;
		} else {
			mLeftHeader.setGravity(Gravity.END);
			mItem.setGravity(Gravity.END);
			mGravity = RIGHT;
		}
	}

	public void setHeaderTypeface(Typeface typeface) {
		if (mLeftHeader != null) {
			mLeftHeader.setTypeface(typeface, Typeface.NORMAL);
		}
	}

	public void setHeaderTypeface(Typeface typeface, int style) {
		if (mLeftHeader != null) {
			mLeftHeader.setTypeface(typeface, style);
		}
	}

	public void setTextTypeface(Typeface typeface) {
		if (mItem != null) {
			mItem.setTypeface(typeface, Typeface.NORMAL);
		}
	}

	public void setTextTypeface(Typeface typeface, int style) {
		if (mItem != null) {
			mItem.setTypeface(typeface, style);
		}
	}
}
