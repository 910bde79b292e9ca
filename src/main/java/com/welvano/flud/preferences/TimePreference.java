/*
 * Lets the user pick a time of day in a dialog and stores it as an "hour:minute" string, or turns
 * the setting off. onSetInitialValue parses the stored or default string into lastHour and
 * lastMinute. onBindDialogView copies those into the picker each time the dialog opens, and
 * onDialogClosed reads the picker back when OK is pressed. A checkbox in the dialog drives
 * mEnabled and hides the picker when unchecked; if it is unchecked on OK, listeners get null and
 * nothing is persisted.
 */
package com.welvano.flud.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.DialogPreference;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import com.welvano.flud.R;
import com.welvano.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimePreference extends DialogPreference {
    private int lastHour = 0;
    private int lastMinute = 0;
    private TimePicker mTimePicker;
    private CheckBox mCheckBox;
    private boolean mEnabled = true;

    public TimePreference(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);

        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }


    /**
     * Splits on ':' and parses the first piece, so "7:05" gives 7; leading zeros are accepted.
     */
    public static int getHour(@NonNull String time) {
        String[] pieces=time.split(":");

        return(Integer.parseInt(pieces[0]));
    }

    public static int getMinute(@NonNull String time) {
        String[] pieces=time.split(":");

        return(Integer.parseInt(pieces[1]));
    }

    /**
     * Puts the hour and minute on a calendar set to the current date, then formats it in the
     * default locale's short time style, so "13:5" can show as 1:05 PM.
     */
    public static String getDisplayableString(String time) {
        int hour = getHour(time);
        int minute = getMinute(time);
        
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        return SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(cal.getTime());
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View dialogView = inflater.inflate(R.layout.scheduler_pref_dialog, null);

        mTimePicker = dialogView.findViewById(R.id.timepicker);

        mCheckBox = dialogView.findViewById(R.id.enabled);

        // Applies the remembered flag before the listener is attached, so restoring the checkbox
        // state does not go through the listener.
        setTimePickerEnabled(mEnabled);

        mCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Log.v(TimePreference.class.getName(), "onCheckedChanged called");
                mEnabled = isChecked;
                setTimePickerEnabled(mEnabled);
            }
        });

        return dialogView;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // setHour and setMinute exist only from API 23; older releases use the deprecated
        // setCurrentHour and setCurrentMinute.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            mTimePicker.setHour(lastHour);
            mTimePicker.setMinute(lastMinute);
        } else {
            mTimePicker.setCurrentHour(lastHour);
            mTimePicker.setCurrentMinute(lastMinute);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                lastHour = mTimePicker.getHour();
                lastMinute = mTimePicker.getMinute();
            } else {
                lastHour = mTimePicker.getCurrentHour();
                lastMinute = mTimePicker.getCurrentMinute();
            }

            // Unchecked means disabled: listeners are told with null, and the previously persisted
            // string is left as it is.
            if (!mCheckBox.isChecked()) {
                callChangeListener(null);
            } else {
                // No zero padding, so 9:05 is stored as "9:5"; getMinute still parses it back to
                // 5.
                String time = String.valueOf(lastHour) + ":" + String.valueOf(lastMinute);

                if (callChangeListener(time)) {
                    persistString(time);
                }
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return(a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        String time = null;

        if (restoreValue) {
            if (defaultValue == null) {
                // With no default given in XML, the fallback is midnight, "00:00".
                time = getPersistedString("00:00");
            } else {
                time = getPersistedString(defaultValue.toString());
            }
        } else {
            time = defaultValue.toString();
        }

        lastHour = getHour(time);
        lastMinute = getMinute(time);
    }

    public void setTimePickerEnabled(boolean enabled) {
        mEnabled  = enabled;
        // Before the dialog view exists, only the flag is stored; onCreateDialogView applies it
        // later.
        if (mCheckBox != null) {
            mCheckBox.setChecked(enabled);
            if (!enabled) {
                mTimePicker.setVisibility(View.GONE);
            } else {
                mTimePicker.setVisibility(View.VISIBLE);
            }
        }
    }
}
