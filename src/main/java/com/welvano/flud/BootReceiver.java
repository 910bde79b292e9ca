package com.welvano.flud;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.welvano.flud.preferences.MainPreferenceActivity;
import com.welvano.flud.preferences.TimePreference;

/**
 * Alarms do not survive a reboot, so after boot this sets the enabled scheduler alarms again. It is
 * enabled only while a schedule is on (see MainPreferenceActivity.enableDisableBootReceiverAsRequired).
 */
public class BootReceiver extends BroadcastReceiver {

    public static void enableBootReceiver(Context context, boolean enabled) {
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, BootReceiver.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.getBoolean(MainPreferenceActivity.KEY_SCHEDULED_START_TIME_ENABLED, false)) {
                String time = prefs.getString(MainPreferenceActivity.KEY_SCHEDULED_START_TIME, "00:00");
                TorrentDownloaderService.setScheduledStartupAlarm(context,
                        TimePreference.getHour(time), TimePreference.getMinute(time));
            }
            if (prefs.getBoolean(MainPreferenceActivity.KEY_SCHEDULED_SHUTDOWN_TIME_ENABLED, false)) {
                String time = prefs.getString(MainPreferenceActivity.KEY_SCHEDULED_SHUTDOWN_TIME, "00:00");
                TorrentDownloaderService.setScheduledShutdownAlarm(context,
                        TimePreference.getHour(time), TimePreference.getMinute(time));
            }
        }
    }
}
