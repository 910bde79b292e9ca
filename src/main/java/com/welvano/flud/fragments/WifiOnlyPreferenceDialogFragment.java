/*
 * Shows a non-cancelable dialog with a single OK button and a checkbox for the wifi_only
 * preference, whose description follows the checkbox state. While the dialog is started it binds
 * to the download service. Pressing OK stores the choice and, when the connection has arrived,
 * also applies it to the running service at once.
 */
package com.welvano.flud.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.welvano.flud.R;
import com.welvano.flud.TorrentDownloaderService;

public class WifiOnlyPreferenceDialogFragment extends DialogFragment implements ServiceConnection {
	private static final String TAG = WifiOnlyPreferenceDialogFragment.class.getName();
	private TorrentDownloaderService mService;
	private Activity mActivity;

	public static WifiOnlyPreferenceDialogFragment newInstance() {
		return new WifiOnlyPreferenceDialogFragment();
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();
		LayoutInflater inflater = LayoutInflater.from(activity);
		View wifiOnlyPreferenceDialogView = inflater.inflate(R.layout.wifi_only_preference_dialog, null);
		final CheckBox cb = (CheckBox) wifiOnlyPreferenceDialogView.findViewById(R.id.wifionly_checkbox);
		final TextView description = (TextView)wifiOnlyPreferenceDialogView.findViewById(R.id.description);
                // Only the positive button stores wifi_only, while firstTimeWifiOnly is cleared
                // whatever button is pressed. Without a service connection the choice is only
                // saved to preferences.
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
					getActivity()).edit();
				if(which == AlertDialog.BUTTON_POSITIVE) {
					boolean value = cb.isChecked();
					editor.putBoolean("wifi_only", value);
					if (mService != null) {
						mService.setWifiOnly(value);
					}
				}
				editor.putBoolean("firstTimeWifiOnly", false);
				editor.apply();
				dismiss();
			}
		};
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		// Defaults to true, so a missing preference shows the box checked with the "on" summary.
		boolean isWifiOnly = sp.getBoolean("wifi_only", true);
		cb.setChecked(isWifiOnly);
		if(isWifiOnly) {
			description.setText(R.string.pref_wifi_only_summaryOn);
		}
		else {
			description.setText(R.string.pref_wifi_only_summaryOff);
		}
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked) {
					description.setText(R.string.pref_wifi_only_summaryOn);
				}
				else {
					description.setText(R.string.pref_wifi_only_summaryOff);
				}
			}
		});	
		// Back and outside touches do not cancel the dialog, leaving the OK button to close it
		// through dialogListener.
		setCancelable(false);
		return new AlertDialog.Builder(getActivity()).setView(wifiOnlyPreferenceDialogView)
				.setTitle(R.string.pref_wifi_only)
			.setPositiveButton(android.R.string.ok, dialogListener).create();
	}

	@Override
	public void onAttach(Context context) {
		mActivity = (Activity) context;
		super.onAttach(context);
	}
	
	@Override
	public void onStart() {
		Intent serviceIntent = new Intent(mActivity, TorrentDownloaderService.class);
		// Starting before binding keeps the service running after onStop unbinds.
		mActivity.startService(serviceIntent);
		mActivity.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
		super.onStart();
	}

	@Override
	public void onStop() {
		// onStart bound the service, whether or not its connection has arrived or lasted
		mActivity.unbindService(this);
		mService = null;
		super.onStop();
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		mService = ((TorrentDownloaderService.LocalBinder) service).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// With the connection lost, OK only saves the preference until a new connection arrives.
		mService = null;
	}
}
