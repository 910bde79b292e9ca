/*
 * Checks the scheduler through MainPreferenceActivity: preferences are clicked by reflection and
 * time dialogs are filled in. The results are then read from Robolectric's shadow AlarmManager,
 * the list of started services and BootReceiver's enabled state in the package manager. Alarms are
 * found by the action of the Intent saved in their PendingIntent, and next() recomputes the
 * expected trigger time, so each armed alarm is compared to an exact millisecond value. On the
 * start path the recorded service Intent is passed to onStartCommand by the test, because
 * Robolectric records a service start without delivering it.
 */
package com.welvano.flud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.CheckBox;
import android.widget.TimePicker;

import com.welvano.flud.preferences.MainPreferenceActivity;
import com.welvano.flud.preferences.TimePreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Calendar;

/**
 * The scheduler: start and shutdown times set in the settings screen arm AlarmManager; the alarms
 * reach AlarmReceiver, which starts or shuts down the service and re-arms or clears the schedule;
 * BootReceiver is enabled while a schedule is on and re-arms the alarms after a reboot.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
	/**
	 * The actions of the two alarm intents, which alarm() matches on.
	 */
	private static final String START = "com.welvano.flud.START_SERVICE_ACTION";
	private static final String SHUTDOWN = "com.welvano.flud.SHUTDOWN_SERVICE_ACTION";

	private Application mApp;
	private TorrentDownloaderService mService;
	private SharedPreferences mPrefs;
	private ShadowAlarmManager mAlarms;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mService = AppTestSupport.startService();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		// Shadow of the app's AlarmManager, which lists scheduled alarms and can fire them.
		mAlarms = shadowOf((AlarmManager) mApp.getSystemService(Application.ALARM_SERVICE));
	}

	@After
	public void tearDown() {
		AppTestSupport.stopService();
	}

	private static void click(MainPreferenceActivity activity, String key) throws Exception {
		Preference preference = activity.findPreference(key);
		// performClick(PreferenceScreen) is not reachable from here, so it is invoked by
		// reflection with setAccessible.
		Method performClick = Preference.class.getDeclaredMethod("performClick", PreferenceScreen.class);
		performClick.setAccessible(true);
		performClick.invoke(preference, activity.getPreferenceScreen());
		AppTestSupport.waitFor(() -> true);
	}

	/** Opens the time dialog, ticks or unticks "enabled", sets the time and presses OK. */
	private static void setTime(MainPreferenceActivity activity, String key, boolean enabled,
			int hour, int minute) throws Exception {
		click(activity, key);
		// The dialog is the one the click above opened. The box and the picker are set before OK
		// is pressed.
		AlertDialog dialog = (AlertDialog) ((TimePreference) activity.findPreference(key)).getDialog();
		((CheckBox) dialog.findViewById(R.id.enabled)).setChecked(enabled);
		TimePicker picker = dialog.findViewById(R.id.timepicker);
		picker.setHour(hour);
		picker.setMinute(minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> true);
	}

	private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		for (ShadowAlarmManager.ScheduledAlarm a : mAlarms.getScheduledAlarms()) {
			// Returns the first scheduled alarm whose saved Intent has the given action, or null
			// when none is armed.
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				return a;
			}
		}
		return null;
	}

	/** When the code arms an alarm for hour:minute: the next such time at least 2 s from now. */
	private static long next(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Example: at 10:00:59 a target of 10:01 is only 1 s ahead, under the 2 s margin, so the
		// next day's 10:01 is used. At 09:00 the same target stays today.
		if (c.getTimeInMillis() < now + 2000) {
			c.add(Calendar.DATE, 1);
		}
		return c.getTimeInMillis();
	}

	private int bootReceiverState() {
		// The tests expect ENABLED while a schedule is on and DISABLED once it is off.
		return mApp.getPackageManager().getComponentEnabledSetting(
				new ComponentName(mApp, BootReceiver.class));
	}

	@Test
	public void scheduledStartArmsTheAlarmStartsTheServiceResumingAllAndReArms() throws Exception {
		File dir = new File(mApp.getCacheDir(), "scheduler");
		File torrent = AppTestSupport.makeTorrent(new File(dir, "data/sched.bin"), 20000, null);
		// A torrent with its data is added and paused, so resume-all on the alarm has something to
		// change.
		assertEquals(0, mService.addTorrentByFile(torrent, dir.getAbsolutePath()));
		mService.pauseAllTorrents();
		AppTestSupport.waitFor(() -> mService.isTorrentPaused(0));
		// Three hours ahead, wrapping at 24 (at 22 h this gives (22+3)%24 = 1), keeps the target
		// clear of now and of the 2 s margin in next().
		int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 3) % 24;
		MainPreferenceActivity activity = openSettings();
		assertNull(alarm(START));

		setTime(activity, "scheduled_start_time", true, hour, 30);
		ShadowAlarmManager.ScheduledAlarm armed = alarm(START);
		assertNotNull(armed);
		assertEquals(next(hour, 30), armed.triggerAtTime);
		assertEquals(AlarmManager.RTC_WAKEUP, armed.type);
		assertTrue(mPrefs.getBoolean("scheduled_start_time_enabled", false));
		// The hour is stored without zero padding, for example "1:30", as this string
		// concatenation builds it.
		assertEquals(hour + ":30", mPrefs.getString("scheduled_start_time", null));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
		assertTrue(activity.findPreference("schedule_resume_all_torrents").isEnabled());
		click(activity, "schedule_resume_all_torrents");
		assertTrue(mPrefs.getBoolean("schedule_resume_all_torrents", false));

		// The alarm goes off: AlarmReceiver starts the service, asking it to resume everything.
		shadowOf(mApp).clearStartedServices();
		mAlarms.fireAlarm(armed);
		AppTestSupport.waitFor(() -> true);
		Intent started = shadowOf(mApp).getNextStartedService();
		assertNotNull(started);
		assertEquals(TorrentDownloaderService.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra(TorrentDownloaderService.EXTRA_START_ALL_TORRENTS, false));
		// The recorded intent goes to the running service by hand, with flags 0 and start id 2.
		mService.onStartCommand(started, 0, 2);
		AppTestSupport.waitFor(() -> !mService.isTorrentPaused(0));
		// Not "run only once": armed again for the next time, and still on.
		assertNotNull(alarm(START));
		assertTrue(mPrefs.getBoolean("scheduled_start_time_enabled", false));

		// After a reboot the alarms are gone; BootReceiver arms the one that is on.
		TorrentDownloaderService.cancelScheduledStartupAlarm(mApp);
		assertNull(alarm(START));
		new BootReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(next(hour, 30), alarm(START).triggerAtTime);
		// Only the start schedule is on, so BootReceiver arms no shutdown alarm.
		assertNull(alarm(SHUTDOWN));

		// Unticking the schedule cancels the alarm and disables BootReceiver.
		setTime(activity, "scheduled_start_time", false, hour, 30);
		assertNull(alarm(START));
		assertFalse(mPrefs.getBoolean("scheduled_start_time_enabled", true));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
		// Once the schedule is off, the preference summary shows the disabled string.
		assertEquals(activity.getString(R.string.disabled),
				activity.findPreference("scheduled_start_time").getSummary());
	}

	@Test
	public void scheduledShutdownRunOnlyOnceShutsTheServiceDownAndClearsTheSchedule() throws Exception {
		MainPreferenceActivity activity = openSettings();
		// Shutdown at 4:05; run only once is ticked afterwards, and the alarm is still armed for
		// next(4, 5).
		setTime(activity, "scheduled_shutdown_time", true, 4, 5);
		click(activity, "schedule_run_only_once");
		assertTrue(mPrefs.getBoolean("schedule_run_only_once", false));
		ShadowAlarmManager.ScheduledAlarm armed = alarm(SHUTDOWN);
		assertNotNull(armed);
		assertEquals(next(4, 5), armed.triggerAtTime);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());

		mAlarms.fireAlarm(armed);
		// Firing the alarm sets mForceShutdown on the service, and the open settings screen is
		// finishing by then.
		AppTestSupport.waitFor(() -> mService.mForceShutdown);
		assertTrue(activity.isFinishing());
		boolean notified = false;
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Application.NOTIFICATION_SERVICE);
		// Searches all posted notifications for one whose text is the according-to-scheduler
		// string.
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			notified |= mApp.getString(R.string.according_to_scheduler).equals(
					String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
		assertTrue(notified);
		// Run only once: the schedule is switched off and nothing is armed again.
		assertFalse(mPrefs.getBoolean("scheduled_shutdown_time_enabled", true));
		assertNull(alarm(SHUTDOWN));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
	}

	@Test
	public void aShutdownBroadcastFromAnotherAppDoesNotReachTheService() throws Exception {
		// Installs a second package in the shadow package manager, so a broadcast can be sent from
		// that package's context.
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		shadowOf(mApp.getPackageManager()).installPackage(other);
		Context otherApp = mApp.createPackageContext(other.packageName, 0);
		otherApp.sendBroadcast(new Intent("com.welvano.flud.SHUTDOWN"));
		AppTestSupport.waitFor(() -> true);
		// The shutdown broadcast sent from the other package's context must leave mForceShutdown
		// false.
		assertFalse(mService.mForceShutdown);

		// The app's own broadcast, as the main screen's shutdown sends it, still shuts it down.
		mApp.sendBroadcast(new Intent("com.welvano.flud.SHUTDOWN"));
		AppTestSupport.waitFor(() -> mService.mForceShutdown);
	}

	private static MainPreferenceActivity openSettings() {
		// Builds the settings screen through its full setup and returns it after one waitFor pass.
		MainPreferenceActivity activity =
				Robolectric.buildActivity(MainPreferenceActivity.class).setup().get();
		AppTestSupport.waitFor(() -> true);
		return activity;
	}
}
