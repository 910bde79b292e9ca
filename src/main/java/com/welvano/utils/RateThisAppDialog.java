/*
 * Decides when to prompt the user to rate the app, counting significant events in a private
 * SharedPreferences file and showing an AlertDialog once thresholds are passed. Thresholds and the
 * listener are static, so callers set them before calling reachedSignificantEvent, which reads the
 * persisted flags, increments the count and may show the dialog. The dialog's buttons write back
 * "do not show" or, when a listener is set, "already rated", and either flag stops all later
 * prompts. The static mCurrentShowingDialog keeps a second dialog from opening while one is up.
 */
package com.welvano.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.welvano.flud.R;

public class RateThisAppDialog {

	private static final String TAG = RateThisAppDialog.class.getName();
	private static final String PREF_FILE_NAME = "rate_this_app_prefs";
	private static final String KEY_DO_NOT_SHOW = "do_not_show";
	private static final String KEY_SIGNIFICANT_EVENT_COUNT = "significant_event_count";
	private static final String KEY_ALREADY_RATED = "already_rated";
	private static final String KEY_IS_FIRST_TIME = "is_first_time";

	/**
	 * Both default to 0, so without the setters the very first event (count 1 > 0) shows the
	 * dialog.
	 */
	private static int mSignificantEventThreshold = 0;
	private static int mRemindLaterThreshold = 0;
	private static OnClickListener mListener = null;
	private static AlertDialog mCurrentShowingDialog = null;

	public static RateThisAppDialog newInstance() {
		return new RateThisAppDialog();
	}

	public static void setSignificantEventThreshold(int threshold) {
		Assert.assertTrue(threshold >= 0);
		mSignificantEventThreshold = threshold;
		Log.d(TAG, "setSignificantEventThreshold = " + threshold);
	}

	public static void setRemindLaterThreshold(int threshold) {
		Assert.assertTrue(threshold >= 0);
		mRemindLaterThreshold = threshold;
		Log.d(TAG, "setRemindLaterThreshold = " + threshold);
	}

	public static void setListener(OnClickListener listener) {
		mListener = listener;
	}

	public static void reachedSignificantEvent(@NonNull final Context context) {
		// Does nothing while a dialog is referenced; cancelling the dialog or pressing one of its
		// buttons clears that reference.
		if (mCurrentShowingDialog == null) {
			SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
			boolean doNotShow = prefs.getBoolean(KEY_DO_NOT_SHOW, false);
			boolean alreadyRated = prefs.getBoolean(KEY_ALREADY_RATED, false);
			if (doNotShow || alreadyRated) {
				Log.d(TAG, "reachedSignificantEvent, already rated, or clicked do not show. Returning. ");
				return;
			}
			int significantEventCount = prefs.getInt(KEY_SIGNIFICANT_EVENT_COUNT, 0);
			int newSignificantEventCount = significantEventCount + 1;
			Log.d(TAG, "reachedSignificantEvent, current significantEventCount = " + newSignificantEventCount);
			boolean isFirstTime = prefs.getBoolean(KEY_IS_FIRST_TIME, true);
			Log.d(TAG, "reachedSignificantEvent, isFirstTime = " + isFirstTime);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(KEY_SIGNIFICANT_EVENT_COUNT, newSignificantEventCount);

			// With threshold 5 and remind 3: events 1 to 5 do nothing and event 6 shows the first
			// prompt. Later counts 7 and 8 do nothing, 9 exceeds 8 and prompts again, and the
			// count is reset to 5, so each reminder then needs four more events.
			if (newSignificantEventCount > mSignificantEventThreshold) {
				if (isFirstTime) {
					showDialog(context);
					Log.d(TAG, "reachedSignificantEvent, significantEventCount > mSignificantEventThreshold, showing dialog.");
					// Saved whether or not the user presses a button, so dismissing the first
					// prompt still switches to the reminder rule.
					editor.putBoolean(KEY_IS_FIRST_TIME, false);
				} else if (newSignificantEventCount > mSignificantEventThreshold + mRemindLaterThreshold) {
					Log.d(TAG, "reachedSignificantEvent, significantEventCount > mSignificantEventThreshold + mRemindLaterThreshold, showing dialog.");
					showDialog(context);
					// Replaces the incremented count put above; the last put for a key wins when
					// the editor is applied.
					editor.putInt(KEY_SIGNIFICANT_EVENT_COUNT, mSignificantEventThreshold);
				}
			}
			// Count and flags are written asynchronously in one batch.
			editor.apply();
		}
	}

	private static void showDialog(@NonNull final Context context) {
		// Also replaces a referenced dialog that is no longer showing.
		if (mCurrentShowingDialog == null || !mCurrentShowingDialog.isShowing()) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A button dismisses the dialog without cancelling it.
					mCurrentShowingDialog = null;
					switch (which) {
						// Permanently suppresses prompts.
						case DialogInterface.BUTTON_NEGATIVE:
							SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean(KEY_DO_NOT_SHOW, true);
							editor.apply();
							break;
						case DialogInterface.BUTTON_POSITIVE: // Rate now
							// Without a listener the positive button only closes the dialog and
							// the already-rated flag is not set, so reminders continue.
							if (mListener != null) {
								mListener.onRateNowClick();
								SharedPreferences prefs2 = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
								SharedPreferences.Editor editor2 = prefs2.edit();
								editor2.putBoolean(KEY_ALREADY_RATED, true);
								editor2.apply();
							}
							break;
						default:
							break;
					}
				}
			};
			AlertDialog alertDialog = new AlertDialog.Builder(context)
					.setMessage(R.string.rate_this_app_message)
					.setPositiveButton(R.string.rate_this_app_yes, listener)
					.setNegativeButton(R.string.rate_this_app_no, listener)
					.setTitle(R.string.rate_this_app)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Back or an outside touch clears the reference without setting any
							// flag, leaving the reminder count to decide the next prompt.
							mCurrentShowingDialog = null;
						}
					})
					.create();
			alertDialog.show();
			// Set after show so the guards in both methods block a second dialog until this one is
			// cleared.
			mCurrentShowingDialog = alertDialog;
		}
	}

	/**
	 * Registered through setListener; its method runs on the positive button before the
	 * already-rated flag is saved.
	 */
	public interface OnClickListener {

		/**
		 * Called when rate now is clicked.
		 */
		public void onRateNowClick();
	}
}
