package com.welvano.flud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.welvano.flud.preferences.MainPreferenceActivity;
import com.welvano.flud.preferences.TimePreference;
import com.welvano.utils.Log;

/**
 * Receives the scheduler's one-shot alarms set by TorrentDownloaderService. A start alarm starts the
 * service (turning Wi-Fi on first if asked), a shutdown alarm broadcasts a scheduled shutdown. The
 * alarm is then set again for the next day, or switched off when the schedule runs only once.
 */
public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = AlarmReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive " + action);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean runOnlyOnce = prefs.getBoolean(MainPreferenceActivity.KEY_SCHEDULE_RUN_ONLY_ONCE, false);

        if ("com.welvano.flud.START_SERVICE_ACTION".equals(action)) {
            if (prefs.getBoolean(MainPreferenceActivity.KEY_SCHEDULE_TURN_ON_OFF_WIFI, false)) {
                WifiManager wifi = (WifiManager) context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                if (wifi != null) {
                    wifi.setWifiEnabled(true);
                }
            }
            Intent serviceIntent = new Intent(context, TorrentDownloaderService.class);
            serviceIntent.putExtra(TorrentDownloaderService.EXTRA_START_ALL_TORRENTS,
                    prefs.getBoolean(MainPreferenceActivity.KEY_SCHEDULE_RESUME_ALL_TORRENTS, false));
            context.startService(serviceIntent);

            if (runOnlyOnce) {
                prefs.edit().putBoolean(MainPreferenceActivity.KEY_SCHEDULED_START_TIME_ENABLED, false).apply();
                MainPreferenceActivity.enableDisableBootReceiverAsRequired(context);
            } else {
                String time = prefs.getString(MainPreferenceActivity.KEY_SCHEDULED_START_TIME, "00:00");
                TorrentDownloaderService.setScheduledStartupAlarm(context,
                        TimePreference.getHour(time), TimePreference.getMinute(time));
            }
        } else if ("com.welvano.flud.SHUTDOWN_SERVICE_ACTION".equals(action)) {
            // The service turns Wi-Fi off and shows the notification itself.
            context.sendBroadcast(new Intent("com.welvano.flud.SHUTDOWN")
                    .putExtra(TorrentDownloaderService.EXTRA_IS_SCHEDULED_SHUTDOWN, true));

            if (runOnlyOnce) {
                prefs.edit().putBoolean(MainPreferenceActivity.KEY_SCHEDULED_SHUTDOWN_TIME_ENABLED, false).apply();
                MainPreferenceActivity.enableDisableBootReceiverAsRequired(context);
            } else {
                String time = prefs.getString(MainPreferenceActivity.KEY_SCHEDULED_SHUTDOWN_TIME, "00:00");
                TorrentDownloaderService.setScheduledShutdownAlarm(context,
                        TimePreference.getHour(time), TimePreference.getMinute(time));
            }
        }
    }
}
