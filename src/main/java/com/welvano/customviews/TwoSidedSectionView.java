/*
 * Displays two side-by-side sections, each an upper-cased header over an item text, filled from
 * XML attributes or from the setters. Each item can turn web and e-mail addresses into links. If
 * setting an item's text throws a NullPointerException, that item drops its link mask and the text
 * is set again as plain text. The class never hides an item that has no text.
 */
package com.welvano.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvano.flud.R;

public class TwoSidedSectionView extends RelativeLayout {

	private TextView mLeftHeader;
	private TextView mRightHeader;
	private TextView mLeftItem;
	private TextView mRightItem;

	/**
	 * Built in code, the view reads no attributes, so the layout's default texts apply and neither
	 * item has a link mask.
	 */
	public TwoSidedSectionView(Context context) {
		super(context);
		initViews(context);
	}

	public TwoSidedSectionView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initAttrs(attributeSet);
	}

	public TwoSidedSectionView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		initAttrs(attributeSet);
	}

	private void initViews(Context context) {
		View view = inflate(context, R.layout.tow_sided_section_view, this);
		mLeftHeader = view.findViewById(R.id.leftHeader);
		mRightHeader = view.findViewById(R.id.rightHeader);
		mLeftItem = view.findViewById(R.id.leftItem);
		mRightItem = view.findViewById(R.id.rightItem);
	}

	@SuppressLint("DefaultLocale")
	private void initAttrs(AttributeSet attrs) {
		Context context = this.getContext();
		// The four TextViews must exist before attributes are applied to them.
		initViews(context);
		TypedArray a = context.obtainStyledAttributes(attrs, com.welvano.flud.R.styleable.TwoSidedSectionView);

		// Masks are set before the texts below, because links are applied when the text is set.
		// Index 1 is sideLeftLinkify and index 3 sideRightLinkify; index 2 is the right title.
		if (a.getBoolean(1, false)) {
			mLeftItem.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		}
		if (a.getBoolean(3, false)) {
			mRightItem.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		}
		// Index 0 is the left title; indexes 4 and 5 are the left and right item texts.
		String leftTitle = a.getString(0);
		String rightTitle = a.getString(2);
		String leftItemText = a.getString(4);
		String rightItemText = a.getString(5);

		// Recycle the TypedArray
		a.recycle();

		// Titles from XML are upper-cased with the default locale, while setLeftTitle and
		// setRightTitle show text unchanged.
		if (leftTitle != null) {
			mLeftHeader.setText(leftTitle.toUpperCase());
		}
		if (rightTitle != null) {
			mRightHeader.setText(rightTitle.toUpperCase());
		}
		// An absent item text leaves the layout's text in place rather than hiding the item.
		if (leftItemText != null) {
			try {
				mLeftItem.setText(leftItemText);
			} catch (NullPointerException e) {
				// Linkifying failed; retry without auto links
				mLeftItem.setAutoLinkMask(0);
				mLeftItem.setText(leftItemText);
			}
		}
		if (rightItemText != null) {
			try {
				mRightItem.setText(rightItemText);
			} catch (NullPointerException e) {
				// Clearing the mask is permanent for this item, so later setters also show plain
				// text.
				mRightItem.setAutoLinkMask(0);
				mRightItem.setText(rightItemText);
			}
		}
	}

	public void setLeftTitle(String title) {
		mLeftHeader.setText(title);
	}

	public void setRightTitle(String title) {
		mRightHeader.setText(title);
	}

	/**
	 * Uses the same plain-text fallback as initAttrs. A mask cleared here is not restored.
	 */
	public void setLeftItemText(String text) {
		try {
			mLeftItem.setText(text);
		} catch (NullPointerException e) {
			mLeftItem.setAutoLinkMask(0);
			mLeftItem.setText(text);
		}
	}

	public void setRightItemText(String text) {
		try {
			mRightItem.setText(text);
		} catch (NullPointerException e) {
			mRightItem.setAutoLinkMask(0);
			mRightItem.setText(text);
		}
	}
	
	/**
	 * Resource variant: the string is loaded from resId and linkified under the same fallback.
	 */
	public void setLeftItemText(int resId) {
		try {
			mLeftItem.setText(resId);
		} catch (NullPointerException e) {
			mLeftItem.setAutoLinkMask(0);
			mLeftItem.setText(resId);
		}
	}

	public void setRightItemText(int resId) {
		try {
			mRightItem.setText(resId);
		} catch (NullPointerException e) {
			mRightItem.setAutoLinkMask(0);
			mRightItem.setText(resId);
		}
	}

	/**
	 * Applies one typeface to both headers with Typeface.NORMAL. Each header is skipped if it was
	 * not found in the layout.
	 */
	public void setHeaderTypeface(Typeface typeface) {
		if (mLeftHeader != null) {
			mLeftHeader.setTypeface(typeface, Typeface.NORMAL);
		}
		if (mRightHeader != null) {
			mRightHeader.setTypeface(typeface, Typeface.NORMAL);
		}
	}

	public void setHeaderTypeface(Typeface typeface, int style) {
		if (mLeftHeader != null) {
			mLeftHeader.setTypeface(typeface, style);
		}
		if (mRightHeader != null) {
			mRightHeader.setTypeface(typeface, style);
		}
	}

	/**
	 * Does the same as setHeaderTypeface, but for the two item texts.
	 */
	public void setTextTypeface(Typeface typeface) {
		if (mLeftItem != null) {
			mLeftItem.setTypeface(typeface, Typeface.NORMAL);
		}
		if (mRightItem!= null) {
			mRightItem.setTypeface(typeface, Typeface.NORMAL);
		}
	}

	public void setTextTypeface(Typeface typeface, int style) {
		if (mLeftItem != null) {
			mLeftItem.setTypeface(typeface, style);
		}
		if (mRightItem!= null) {
			mRightItem.setTypeface(typeface, style);
		}
	}
}
