/*
 * Spinner whose two setSelection overloads also call the item-selected listener when the given
 * position is already the selected one.
 */
package com.welvano.flud.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

/**
 * Spinner that notifies its listener even when the already selected item is selected again.
 */
public class SameSelectSpinner extends AppCompatSpinner {
    public SameSelectSpinner(Context context) {
        super(context);
    }

    public SameSelectSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SameSelectSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // Compared before the super call, because after it the position always matches the current
        // selection.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        // The listener receives the view and id as they are after the super call.
        if (sameSelected && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
