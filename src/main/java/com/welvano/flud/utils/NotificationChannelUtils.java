/*
 * Creates the app's notification channels on Android 8.0 (API 26) and later, skipping any channel
 * whose ID already exists. Each method returns true only when it created a channel on that call,
 * and false before API 26 or when nothing was created. The finished-torrent channel's importance
 * is chosen from play_notif_sound at creation time, and an existing channel is left unchanged, so
 * later changes to that preference do not alter it here.
 */
package com.welvano.flud.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.welvano.flud.R;

import junit.framework.Assert;

public class NotificationChannelUtils {

    public static boolean createOnTorrentFinishedNotifChannelIfNeeded(Context context) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        boolean showNotifOnFinish = pref.getBoolean("show_notif_on_finish", true);

        boolean notificationChannelCreated = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Assert.assertNotNull(notificationManager);
            NotificationChannel channel;

            // Turning off the finish notification does not delete an existing channel; it only
            // stops a missing one from being created.
            if (showNotifOnFinish &&
                    notificationManager.getNotificationChannel(Constants.NOTIFICATION_CHANNEL_TORRENT_COMPLETED) == null) {
                CharSequence name = context.getString(R.string.notif_channel_torrent_finish_name);

                boolean shouldPlaySound = pref.getBoolean("play_notif_sound", false);
                // DEFAULT importance lets the notification make sound, while LOW keeps it silent;
                // play_notif_sound defaults to false, so the channel is silent unless the user
                // enabled sound.
                int importance = shouldPlaySound ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW;

                channel = new NotificationChannel(
                        Constants.NOTIFICATION_CHANNEL_TORRENT_COMPLETED,
                        name,
                        importance);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                notificationManager.createNotificationChannel(channel);
                notificationChannelCreated = true;
            }
        }
        return notificationChannelCreated;
    }

    public static boolean createFludWasShutdownNotifChannelIfNeeded(Context context) {

        boolean notificationChannelCreated = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // A Java assert is checked only when assertions are enabled, unlike the Assert call in
            // the method above.
            assert notificationManager != null;
            NotificationChannel channel;

            if (notificationManager.getNotificationChannel(Constants.NOTIFICATION_CHANNEL_SCHEDULED_SHUTDOWN) == null) {
                CharSequence name = context.getString(R.string.notif_channel_scheduled_shutdown_name);

                channel = new NotificationChannel(
                        Constants.NOTIFICATION_CHANNEL_SCHEDULED_SHUTDOWN,
                        name,
                        NotificationManager.IMPORTANCE_LOW);
                // Shutdown notices show their full content on the lock screen, while
                // finished-torrent notices use private visibility.
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                notificationManager.createNotificationChannel(channel);
                notificationChannelCreated = true;
            }
        }
        return notificationChannelCreated;
    }

}
