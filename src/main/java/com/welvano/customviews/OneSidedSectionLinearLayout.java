package com.welvano.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvano.flud.R;
import com.welvano.utils.Assert;

/**
 * LinearLayout with a header that is put in front of the children from XML.
 */
public class OneSidedSectionLinearLayout extends LinearLayout {
	/** Int used to define this view as left-aligned */
	public static final int LEFT = 0;
	/** Int used to define this view as right-aligned */
	public static final int RIGHT = 1;

	private TextView mLeftHeader;

	/** Alignment for the view: {@link OneSidedSectionLinearLayout#LEFT} or {@link OneSidedSectionLinearLayout#RIGHT} */
	private byte mGravity = 0;

	public OneSidedSectionLinearLayout(Context context) {
		super(context);
		initAttrs(null);
		// Built in code, so onFinishInflate never runs to add the header.
		addView(mLeftHeader, 0);
	}
	 
	public OneSidedSectionLinearLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initAttrs(attributeSet);
	}

	/**
	 * defStyle is not passed on to the superclass.
	 */
	public OneSidedSectionLinearLayout(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet);
		initAttrs(attributeSet);
	}

	@SuppressLint("DefaultLocale")
	private void initAttrs(AttributeSet attrs) {
		Context context = getContext();
		if (context != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OneSidedSectionLinearLayout);

			try {
				// Index 1 holds the title and index 0 the alignment, following the styleable's
				// order.
				String leftTitle = a.getString(1);
				int alignment = a.getInt(0, 0);

				// Inflated without attaching; it is added later in onFinishInflate, or by the
				// one-argument constructor.
				mLeftHeader = (TextView) LayoutInflater.from(context).inflate(com.welvano.flud.R.layout.one_sided_section_header, this, false);
				Assert.assertNotNull(mLeftHeader);
				
				// Any value other than 0 means right-aligned.
				if (alignment != 0) {
					mLeftHeader.setGravity(Gravity.RIGHT);
					mGravity = RIGHT;
				}

				if (leftTitle != null) {
					// Titles from XML are upper-cased with the default locale, but setLeftTitle
					// keeps its text as given.
					mLeftHeader.setText(leftTitle.toUpperCase());
				}
			} finally {
				a.recycle();
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Index 0 puts the header before every child inflated from XML.
		addView(mLeftHeader, 0);
	}
	
	public void setLeftTitle(String title) {
		mLeftHeader.setText(title);
	}

	public int getAlignment() {
		return mGravity;
	}

	public void setAlignment(int alignment) {
		if (alignment == LEFT) {
			mLeftHeader.setGravity(Gravity.LEFT);
			mGravity = LEFT;
		} else {
			mLeftHeader.setGravity(Gravity.RIGHT);
			mGravity = RIGHT;
		}
	}
}
