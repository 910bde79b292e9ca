/*
 * Drives MainActivity against a service started fresh in setUp and stopped in tearDown. Torrents
 * go into the engine through addToEngine, and a screen is built with openMain. The helpers then
 * act as a user and read the rows: they reach into the support fragment manager, build rows from
 * the list adapters and read the activity's mActionMode by reflection. Results of pause, resume,
 * recheck and removal are polled through waitState, waitFor or waitAnimated instead of being read
 * right after the click.
 */
package com.welvano.flud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvano.flud.fragments.TorrentListAllFragment;
import com.welvano.flud.fragments.TorrentListFinishedFragment;
import com.welvano.flud.fragments.TorrentListFragmentInterface;
import com.welvano.flud.fragments.TorrentListQueuedFragment;
import com.welvano.flud.fragments.WifiOnlyPreferenceDialogFragment;
import com.welvano.libtorrent.SmallTorrentStatus;
import com.welvano.libtorrent.TorrentInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

/** The main screen's jobs, driven from MainActivity with the real service and engine. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private Application mApp;
	private TorrentDownloaderService mService;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		// The returned service is kept so tests can add torrents and read engine state directly,
		// next to what the screen shows.
		mService = AppTestSupport.startService();
	}

	@After
	public void tearDown() {
		AppTestSupport.stopService();
	}

	private MainActivity openMain() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				new Intent(mApp, MainActivity.class)).setup().get();
		AppTestSupport.waitFor(() -> true);
		return activity;
	}

	/** Adds a torrent to the engine; with its data it finishes after the check, else it waits. */
	private TorrentInfo addToEngine(String name, boolean withData) throws Exception {
		// Each name gets its own file under the cache dir's data folder, and makeTorrent builds a
		// torrent of 40000 bytes over it.
		File data = new File(mApp.getCacheDir(), "data/" + name);
		File torrent = AppTestSupport.makeTorrent(data, 40000, null);
		// With the file deleted, the engine's check finds none of the 40000 bytes, so the torrent
		// stays queued.
		if (!withData) {
			assertTrue(data.delete());
		}
		TorrentInfo info = mService.getTorrentInfo(torrent.getAbsolutePath(), true);
		// The save path is the folder that holds the data file, so the engine looks for the file
		// by its name there.
		info.savePath = data.getParent();
		info.torrentFilePath = torrent.getAbsolutePath();
		// The test requires a result of 0; any other value fails here before a screen is opened.
		assertEquals(0, mService.addTorrent(info, null, false));
		return info;
	}

	/**
	 * Returns the first fragment of the requested type that the activity's support manager holds.
	 * It throws AssertionError so that a missing tab reads as a test failure.
	 */
	private static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
		FragmentManager fm = activity.getSupportFragmentManager();
		for (Fragment f : fm.getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	private static ListView list(TorrentListFragmentInterface f) {
		// getView is only non-null once the fragment's view exists, so this is called only after
		// the screen is set up.
		return f.getView().findViewById(R.id.torrent_listview);
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private ActionMode actionMode(MainActivity activity) throws Exception {
		// The tests treat a null value as no action mode open, and waitAnimated polls for that
		// through actionModeOrNull.
		Field field = MainActivity.class.getDeclaredField("mActionMode");
		field.setAccessible(true);
		return (ActionMode) field.get(activity);
	}

	private void waitState(final String sha1, final boolean paused) {
		// A torrent the engine doesn't report yet (null status) counts as not in the wanted state,
		// so polling goes on.
		AppTestSupport.waitFor(() -> {
			SmallTorrentStatus s = mService.getSmallTorrentStatusSha1(sha1);
			return s != null && s.isPaused == paused;
		});
	}

	@Test
	public void listShowsRowsInTheirTabsAndTheRowToggleAndTapWork() throws Exception {
		TorrentInfo done = addToEngine("done.bin", true);
		TorrentInfo waiting = addToEngine("waiting.bin", false);
		// Waits until done.bin, whose data is on disk, has passed its check and finished, so the
		// tabs below read a settled state.
		AppTestSupport.waitFor(() -> mService.getFinishedTorrentCount() == 1);
		MainActivity activity = openMain();

		// Pages are shown in the order 0, 2, 1. The counts put done.bin in the all and finished
		// tabs and waiting.bin in the all and queued tabs.
		ListView all = tab(activity, 0, TorrentListAllFragment.class);
		assertEquals(2, all.getAdapter().getCount());
		ListView finished = tab(activity, 2, TorrentListFinishedFragment.class);
		assertEquals(1, finished.getAdapter().getCount());
		ListView queued = tab(activity, 1, TorrentListQueuedFragment.class);
		assertEquals(1, queued.getAdapter().getCount());
		assertEquals("waiting.bin", text(row(queued, 0), R.id.torrent_name));
		View doneRow = row(finished, 0);
		assertEquals("done.bin", text(doneRow, R.id.torrent_name));
		// The progress text must start with done over total, both 40000 bytes formatted by
		// getSizeString, because the data was complete. The text itself is the failure message.
		assertTrue(text(doneRow, R.id.textView2), text(doneRow, R.id.textView2).startsWith(
				TorrentInfo.getSizeString(activity, 40000) + "/" + TorrentInfo.getSizeString(activity, 40000)));
		assertTrue(text(doneRow, R.id.torrent_status).startsWith(activity.getString(R.string.seeding)));

		// the row's toggle pauses the torrent in the engine, and the row then reads "paused"
		View waitingRow = row(queued, 0);
		assertFalse(((ToggleButton) waitingRow.findViewById(R.id.toggleButton1)).isChecked());
		waitingRow.findViewById(R.id.toggleButton1).performClick();
		waitState(waiting.sha1, true);
		// The row is built again from the adapter because the view taken before the click still
		// shows the old state.
		waitingRow = row(queued, 0);
		assertTrue(((ToggleButton) waitingRow.findViewById(R.id.toggleButton1)).isChecked());
		assertTrue(text(waitingRow, R.id.torrent_status).startsWith(activity.getString(R.string.paused)));
		// A second click resumes the torrent, so waiting.bin ends the test unpaused.
		row(queued, 0).findViewById(R.id.toggleButton1).performClick();
		waitState(waiting.sha1, false);

		// tapping a finished row opens its status screen (single pane)
		assertFalse(activity.mIsTwoPane);
		// Position 0 and id 0 fit doneRow, the only row of the finished tab.
		finished.performItemClick(doneRow, 0, 0);
		Intent started = shadowOf(mApp).getNextStartedActivity();
		assertEquals(ActivityTorrentStatus.class.getName(), started.getComponent().getClassName());
		assertEquals(done.sha1, started.getStringExtra("p_sha1"));
		// The tap also sets the service's big torrent to the tapped one.
		assertEquals(done.sha1, mService.getBigSha1());
	}

	@Test
	public void multiSelectPausesResumesRechecksAndRemovesTheCheckedTorrents() throws Exception {
		TorrentInfo one = addToEngine("one.bin", true);
		TorrentInfo two = addToEngine("two.bin", false);
		// one.bin is checked and finished before the screen opens, so the rows keep their order
		AppTestSupport.waitFor(() -> mService.getFinishedTorrentCount() == 1 && mService.getQueuedTorrentCount() == 1);
		MainActivity activity = openMain();
		ListView all = list(fragment(activity, TorrentListAllFragment.class));

		// A long click on row 0 opens an action mode with one torrent checked, so the title is the
		// plural string for 1.
		all.getOnItemLongClickListener().onItemLongClick(all, row(all, 0), 0, 0);
		ActionMode mode = actionMode(activity);
		assertNotNull(mode);
		assertEquals(activity.getResources().getQuantityString(R.plurals.x_torrents_selected, 1, 1),
				mode.getTitle().toString());
		assertTrue(((CheckBox) row(all, 0).findViewById(R.id.check_box)).isChecked());
		// Select all checks both torrents in the service, which getCheckedTorrentsCount reports as
		// 2.
		mode.getMenu().performIdentifierAction(MainActivity.MENU_SELECT_ALL, 0);
		assertEquals(2, mService.getCheckedTorrentsCount());
		// select all starts a fresh action mode; its bar is the one now shown
		mode = actionMode(activity);
		assertEquals(activity.getResources().getQuantityString(R.plurals.x_torrents_selected, 2, 2),
				mode.getTitle().toString());
		// Pause acts on both checked torrents, and then the action mode must close before a new
		// one is opened.
		mode.getMenu().performIdentifierAction(MainActivity.MENU_PAUSE, 0);
		waitState(one.sha1, true);
		waitState(two.sha1, true);
		waitAnimated(() -> actionModeOrNull(activity) == null);

		// Rows may have moved, so two.bin's position is taken from row 0's name: 0 if it is there,
		// otherwise 1.
		int twoAt = "two.bin".equals(text(row(all, 0), R.id.torrent_name)) ? 0 : 1;
		all.getOnItemLongClickListener().onItemLongClick(all, row(all, twoAt), twoAt, 0);
		actionMode(activity).getMenu().performIdentifierAction(MainActivity.MENU_RESUME, 0);
		waitState(two.sha1, false);
		// Resume acted only on the checked row, so one.bin is still paused.
		assertTrue(mService.getSmallTorrentStatusSha1(one.sha1).isPaused);

		// force recheck asks first, then the engine checks the torrent again
		all.getOnItemLongClickListener().onItemLongClick(all, row(all, twoAt), twoAt, 0);
		actionMode(activity).getMenu().performIdentifierAction(MainActivity.MENU_FORCE_RECHECK, 0);
		// Force recheck first shows a confirmation dialog; pressing its OK starts the check.
		AlertDialog recheck = (AlertDialog) ShadowDialog.getLatestDialog();
		recheck.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> true);
		waitAnimated(() -> actionModeOrNull(activity) == null);
		// the recheck moves the rows while it runs: wait until it is done and the list shows the
		// engine's order
		waitAnimated(() -> SmallTorrentStatus.removeStatusFlags(mService.getSmallTorrentStatusSha1(two.sha1).state)
				> SmallTorrentStatus.CHECKING_FILES
				&& text(row(all, 0), R.id.torrent_name).equals(mService.getSmallTorrentStatus(0).name));

		// remove with "delete data": gone from the list, the engine, the database and the disk
		File data = new File(one.savePath, "one.bin");
		// Checked before removal so that the later !data.exists() proves the delete_data option
		// took effect.
		assertTrue(data.exists());
		// find "one.bin" again, as the recheck may have moved the rows
		int oneAt = "one.bin".equals(text(row(all, 0), R.id.torrent_name)) ? 0 : 1;
		all.getOnItemLongClickListener().onItemLongClick(all, row(all, oneAt), oneAt, 0);
		actionMode(activity).getMenu().performIdentifierAction(MainActivity.MENU_REMOVE_TORRENT, 0);
		AlertDialog remove = (AlertDialog) ShadowDialog.getLatestDialog();
		((CheckBox) remove.findViewById(R.id.delete_data)).setChecked(true);
		// With delete_data ticked, OK removes the torrent together with its file.
		remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> true);
		// Both the engine's count and the file's absence are polled in one condition, so neither
		// is read before it settles.
		AppTestSupport.waitFor(() -> mService.getTorrentCount() == 1 && !data.exists());
		// The list now shows only the remaining torrent.
		assertEquals(1, all.getAdapter().getCount());
		assertEquals("two.bin", text(row(all, 0), R.id.torrent_name));
		TorrentsDataSource db = new TorrentsDataSource(mApp);
		db.open();
		// the database row goes when the engine reports the removal
		AppTestSupport.waitFor(() -> db.getTorrent(one.sha1) == null);
		// two.bin's stored row remains, so the removal touched only the chosen torrent. The data
		// source is closed once both rows are checked.
		assertNotNull(db.getTorrent(two.sha1));
		db.close();
	}

	@Test
	public void aTorrentThatFinishesBetweenRefreshesKeepsTheQueuedListLaidOut() throws Exception {
		// late.bin has no data on disk, so it opens in the queued tab.
		TorrentInfo late = addToEngine("late.bin", false);
		MainActivity activity = openMain();
		ListView queued = tab(activity, 1, TorrentListQueuedFragment.class);
		assertEquals(1, queued.getAdapter().getCount());
		// no file wanted: the engine finishes the torrent while the UI thread runs nothing
		mService.setBigTorrent(late.sha1);
		mService.setBigFilePriorities(new byte[] {0});
		// Thread.sleep is used instead of waitFor so the main looper runs nothing while the engine
		// finishes the torrent. The loop gives up after 600 × 50 ms, which is 30 s.
		for (int i = 0; i < 600 && mService.getQueuedTorrentCount() != 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(0, mService.getQueuedTorrentCount());
		// a layout before the next refresh, as when a row's text changes its size
		queued.layout(queued.getLeft(), queued.getTop(), queued.getRight(), queued.getBottom() - 1);
		// Only after that layout is the looper advanced, and the queued list must empty out.
		waitAnimated(() -> queued.getAdapter().getCount() == 0);
	}

	/** Like AppTestSupport.waitFor, but lets the clock run so animations (the action mode's) end. */
	private static void waitAnimated(java.util.concurrent.Callable<Boolean> condition) {
		AppTestSupport.waitFor(() -> {
			// Each poll first advances the main looper's clock by 200 ms, so posted delays and
			// animations run before the condition is read.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			return condition.call();
		});
	}

	/** Shows the tab, as the user does, and lets its periodic refresh run once. */
	private static ListView tab(MainActivity activity, int page, Class<? extends TorrentListFragmentInterface> type) {
		((ViewPager) activity.findViewById(R.id.pager_torrent_list)).setCurrentItem(page, false);
		// Idling the main looper for 1600 ms of clock lets posted and delayed work on the UI
		// thread run before the list is read.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1600));
		return list(fragment(activity, type));
	}

	/**
	 * Turns the reflection exceptions into an unchecked one, so a caller needs no throws clause.
	 */
	private ActionMode actionModeOrNull(MainActivity activity) {
		try {
			return actionMode(activity);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void queueModeMovesATorrentDownTheQueue() throws Exception {
		MainActivity activity = openMain();
		// With no torrents, modify-queue only shows a toast saying none are queued.
		shadowOf(activity).clickMenuItem(MainActivity.MENU_MODIFY_QUEUE);
		assertEquals(activity.getString(R.string.no_queued_torrents), ShadowToast.getTextOfLatestToast());

		addToEngine("first.bin", false);
		addToEngine("second.bin", false);
		// Neither torrent has data, so both stay queued, with first.bin ahead of second.bin in the
		// order they were added.
		AppTestSupport.waitFor(() -> mService.getQueuedTorrentCount() == 2);
		shadowOf(activity).clickMenuItem(MainActivity.MENU_MODIFY_QUEUE);
		AppTestSupport.waitFor(() -> true);
		// Entering queue mode switches the pager to page 1, the queued tab.
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager_torrent_list)).getCurrentItem());
		ListView queued = tab(activity, 1, TorrentListQueuedFragment.class);
		View first = row(queued, 0);
		assertEquals("first.bin", text(first, R.id.torrent_name));
		// The top row's up button is GONE, so only its down button can move it.
		assertEquals(View.GONE, first.findViewById(R.id.queue_up_button).getVisibility());
		first.findViewById(R.id.queue_down_button).performClick();
		// The test waits for the engine's order to change (status 0 is second.bin) and then checks
		// that the list shows the same order.
		AppTestSupport.waitFor(() -> "second.bin".equals(mService.getSmallTorrentStatus(0).name));
		assertEquals("second.bin", text(row(queued, 0), R.id.torrent_name));
		assertEquals("first.bin", text(row(queued, 1), R.id.torrent_name));

		activity.onBackPressed();
		// Back leaves queue mode, and the row shows its pause toggle again.
		assertEquals(View.VISIBLE, row(queued, 0).findViewById(R.id.toggleButton1).getVisibility());
	}

	@Test
	public void menuAndNotificationPauseResumeAllAndShutDown() throws Exception {
		TorrentInfo info = addToEngine("active.bin", false);
		MainActivity activity = openMain();

		// the running notification shows the active torrent with "pause all" and "shutdown"
		AppTestSupport.waitFor(() -> shadowOf(mService).getLastForegroundNotification() != null);
		Notification running = shadowOf(mService).getLastForegroundNotification();
		assertEquals(2, running.actions.length);
		assertEquals(activity.getString(R.string.pause_all), running.actions[0].title.toString());
		assertEquals(activity.getString(R.string.shutdown), running.actions[1].title.toString());

		shadowOf(activity).clickMenuItem(MainActivity.MENU_PAUSE_ALL);
		waitState(info.sha1, true);
		shadowOf(activity).clickMenuItem(MainActivity.MENU_RESUME_ALL);
		waitState(info.sha1, false);

		// the notification's own "pause all" action reaches the service the same way
		running.actions[0].actionIntent.send();
		waitState(info.sha1, true);

		// shut down from the notification: the service stops and the main screen closes
		running.actions[1].actionIntent.send();
		// Shutdown finishes the main screen as well, so the test waits until isFinishing turns
		// true.
		AppTestSupport.waitFor(() -> activity.isFinishing());
	}

	@Test
	public void sessionStatusOpensFromTheMenu() {
		MainActivity activity = openMain();
		shadowOf(activity).clickMenuItem(MainActivity.MENU_SESSION_STATUS);
		// Robolectric records the started activity without launching it, so the screen is built
		// below from the recorded intent.
		Intent started = shadowOf(mApp).getNextStartedActivity();
		assertEquals(SessionStatusActivity.class.getName(), started.getComponent().getClassName());
		SessionStatusActivity status = Robolectric.buildActivity(SessionStatusActivity.class, started)
				.setup().get();
		AppTestSupport.waitFor(() -> true);
		// The port field must show the service's session port as text.
		assertEquals(String.valueOf(mService.getSessionStatus().getPortNumber()),
				((TextView) status.findViewById(R.id.port_number)).getText().toString());
	}

	@Test
	public void firstRunAsksWifiOnlyAndStoragePermissionAndThemeRecreates() {
		// These preferences are written before the activity starts: the first-run Wi-Fi dialog is
		// due, Wi-Fi-only is on, and the save path is marked as reset, with a made-up path.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putBoolean("firstTimeWifiOnly", true).putBoolean("wifi_only", true)
				.putBoolean("was_save_path_reset", true).putString("save_path", "/nowhere").commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(mApp, MainActivity.class)).setup();
		MainActivity activity = controller.get();
		AppTestSupport.waitFor(() -> true);

		// the Wi-Fi-only dialog: unticked and OK stores the choice and tells the service
		WifiOnlyPreferenceDialogFragment wifi = (WifiOnlyPreferenceDialogFragment)
				activity.getSupportFragmentManager().findFragmentByTag("wifiOnly");
		assertNotNull(wifi);
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) wifi.getDialog();
		((CheckBox) dialog.findViewById(R.id.wifionly_checkbox)).setChecked(false);
		// OK with the box cleared must store wifi_only as false and clear firstTimeWifiOnly.
		// Reading with a default of true makes a missing key fail as well.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> true);
		AppTestSupport.waitFor(() -> true);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("wifi_only", true));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("firstTimeWifiOnly", true));

		// storage permission: asked on start; once granted, the reset save path is set up again
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
		shadowOf(mApp).grantPermissions(asked);
		// The result is delivered by hand with the activity's request code. Two grants are passed,
		// while only asked[0] is checked above.
		activity.onRequestPermissionsResult(MainActivity.REQUEST_CODE_PERMISSION_REQUEST, asked,
				new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("was_save_path_reset", true));
		// The reset flag must be cleared and the save path must also be replaced.
		assertFalse("/nowhere".equals(PreferenceManager.getDefaultSharedPreferences(mApp).getString("save_path", null)));

		// the theme switch broadcast recreates the screen with the dark theme
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("theme", "1").commit();
		// The broadcast is sent after the theme preference is written, and the controller then
		// holds a new activity instance.
		mApp.sendBroadcast(new Intent("com.welvano.flud.APPLY_THEME"));
		AppTestSupport.waitFor(() -> controller.get() != activity);
		// THEME is a static field of MainActivity, so it is read without the new instance.
		assertEquals(1, MainActivity.THEME);
	}

	@Test
	public void rotatingKeepsTheFirstRunWifiOnlyDialogAsTheUserLeftIt() {
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putBoolean("firstTimeWifiOnly", true).putBoolean("wifi_only", true).commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(mApp, MainActivity.class)).setup();
		AppTestSupport.waitFor(() -> true);
		WifiOnlyPreferenceDialogFragment wifi = (WifiOnlyPreferenceDialogFragment)
				controller.get().getSupportFragmentManager().findFragmentByTag("wifiOnly");
		((CheckBox) wifi.getDialog().findViewById(R.id.wifionly_checkbox)).setChecked(false);

		// recreate runs the destroy and create cycle of a rotation; the dialog fragment comes back
		// through the fragment manager.
		controller.recreate();
		AppTestSupport.waitFor(() -> true);
		// Counting instances checks that the new activity did not add a second Wi-Fi dialog on top
		// of the restored one.
		int shown = 0;
		for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
			shown += f instanceof WifiOnlyPreferenceDialogFragment ? 1 : 0;
		}
		assertEquals(1, shown);
		wifi = (WifiOnlyPreferenceDialogFragment)
				controller.get().getSupportFragmentManager().findFragmentByTag("wifiOnly");
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) wifi.getDialog();
		// The cleared checkbox kept its state through recreation.
		assertFalse(((CheckBox) dialog.findViewById(R.id.wifionly_checkbox)).isChecked());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> true);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("wifi_only", true));
	}
}
