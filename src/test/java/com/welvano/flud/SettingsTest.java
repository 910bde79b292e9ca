/*
 * Opens MainPreferenceActivity against a running download service and changes each setting through
 * the screen's own widgets. It then waits until the libtorrent session, read through SessionProbe,
 * or the service's own state shows the change. Helpers click a preference through its non-public
 * click path, type into number dialogs and poll session settings until they match. setUp requires
 * a live session, and tearDown stops the seeder and the service. Pause tests drive the service
 * with network and battery broadcasts, and file tests use a scratch directory in the app cache.
 */
package com.welvano.flud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.FileObserver;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.TextView;

import com.welvano.customviews.OneSidedSectionView;
import com.welvano.flud.preferences.MainPreferenceActivity;
import com.welvano.libtorrent.TorrentInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The settings screen with the real service bound: each preference, changed as a user changes it,
 * reaches the engine (read back from the libtorrent session through SessionProbe) or the service.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Application mApp;
	private TorrentDownloaderService mService;
	private SharedPreferences mPrefs;
	/**
	 * Scratch directory under the cache dir for filter files, torrents, save and move paths;
	 * created in setUp.
	 */
	private File mDir;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mService = AppTestSupport.startService();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		mDir = new File(mApp.getCacheDir(), "settings-test");
		mDir.mkdirs();
		// Every SessionProbe read needs the session the service created, so tests fail here early
		// without one.
		assertTrue(SessionProbe.hasSession());
	}

	@After
	public void tearDown() {
		// stopSeeder is called after every test, though only the move test starts a seeder.
		SessionProbe.stopSeeder();
		AppTestSupport.stopService();
	}

	// ------------------------------------------------------------------ helpers

	private static MainPreferenceActivity openSettings() {
		// Builds the activity through setup, then gives it one waitFor pass before the test
		// touches its preferences.
		MainPreferenceActivity activity =
				Robolectric.buildActivity(MainPreferenceActivity.class).setup().get();
		AppTestSupport.waitFor(() -> true);
		return activity;
	}

	/** A tap on the preference, as the list delivers it (Preference.performClick). */
	private static void click(MainPreferenceActivity activity, String key) throws Exception {
		Preference preference = activity.findPreference(key);
		assertNotNull(key, preference);
		// performClick(PreferenceScreen) is not accessible here, so reflection calls it to take
		// the same path a list tap takes: switches toggle, dialogs open and change listeners run.
		Method performClick = Preference.class.getDeclaredMethod("performClick", PreferenceScreen.class);
		performClick.setAccessible(true);
		performClick.invoke(preference, activity.getPreferenceScreen());
		AppTestSupport.waitFor(() -> true);
	}

	/** Taps the preference, types into the number dialog it opens and presses OK. */
	private static void enterNumber(MainPreferenceActivity activity, String key, String text)
			throws Exception {
		click(activity, key);
		// The dialog just opened by the click is the latest one; its custom view is assumed to be
		// the EditText.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> true);
	}

	private static void waitForInt(String setting, int expected) {
		// Polls rather than reading once, since a preference change reaches the session some time
		// after the click.
		AppTestSupport.waitFor(() -> SessionProbe.getInt(setting) == expected);
	}

	private static void waitForBool(String setting, boolean expected) {
		AppTestSupport.waitFor(() -> SessionProbe.getBool(setting) == expected);
	}

	private File write(String name, String text) throws IOException {
		File file = new File(mDir, name);
		// US-ASCII bytes, so the file holds exactly the given text.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
		return file;
	}

	// ------------------------------------------------------------------ bandwidth and network

	@Test
	public void rateActiveAndConnectionLimitsReachTheEngine() throws Exception {
		MainPreferenceActivity activity = openSettings();

		// Rates are entered in KiB/s while the session holds bytes/s: 300 becomes 300 * 1024 =
		// 307200, and 40 becomes 40960.
		enterNumber(activity, "max_download_rate", "300");
		enterNumber(activity, "max_upload_rate", "40");
		enterNumber(activity, "max_active_downloads", "7");
		enterNumber(activity, "max_active_uploads", "4");
		enterNumber(activity, "max_active", "12");
		((EditTextPreference) activity.findPreference("max_connect")).setText("150");

		waitForInt("download_rate_limit", 300 * 1024);
		waitForInt("upload_rate_limit", 40 * 1024);
		waitForInt("active_downloads", 7);
		waitForInt("active_seeds", 4);
		waitForInt("active_limit", 12);
		waitForInt("connections_limit", 150);
		// The rate is stored as an int preference, while the text fields below, such as
		// max_connect, are stored as strings.
		assertEquals(300, mPrefs.getInt("max_download_rate", 0));
		// The summary is refreshed to show the new value.
		assertEquals(activity.getString(R.string.current_value_is, "12"),
				activity.findPreference("max_active").getSummary());
	}

	@Test
	public void outOfRangeValuesAreRefusedAsTheScreenRefusesThem() throws Exception {
		MainPreferenceActivity activity = openSettings();

		// A port above 65535 is put back to the port the screen opened with.
		String portBefore = mPrefs.getString("port_number", "55623");
		((EditTextPreference) activity.findPreference("port_number")).setText("70000");
		AppTestSupport.waitFor(() -> true);
		// The refused value is not stored: the preference keeps what it held before (55623 is only
		// the fallback for an unset key) and a toast explains.
		assertEquals(portBefore, mPrefs.getString("port_number", null));
		assertEquals(activity.getString(R.string.port_cannot_exceed), ShadowToast.getTextOfLatestToast());

		// A rate past its maximum (2097151 KiB/s) is clamped to it.
		enterNumber(activity, "max_download_rate", "9999999");
		// The clamp keeps the byte rate within int range: 2097151 * 1024 = 2147482624, just under
		// Integer.MAX_VALUE (2147483647).
		assertEquals(2097151, mPrefs.getInt("max_download_rate", 0));
		waitForInt("download_rate_limit", 2097151 * 1024);

		// Fewer than 2 connections become 2; a proxy port above 65535 becomes 8080.
		((EditTextPreference) activity.findPreference("max_connect")).setText("1");
		AppTestSupport.waitFor(() -> true);
		// max_connect is corrected and stored as "2", and the session gets the corrected value,
		// not the typed 1.
		assertEquals("2", mPrefs.getString("max_connect", null));
		waitForInt("connections_limit", 2);
		((EditTextPreference) activity.findPreference("proxy_port")).setText("70000");
		AppTestSupport.waitFor(() -> true);
		// An out-of-range proxy port is replaced by 8080 rather than kept.
		assertEquals("8080", mPrefs.getString("proxy_port", null));
	}

	@Test
	public void aNewListenPortReachesTheEngine() throws Exception {
		MainPreferenceActivity activity = openSettings();
		((EditTextPreference) activity.findPreference("port_number")).setText("45321");
		// Polls until listen_interfaces names the new port after a colon.
		AppTestSupport.waitFor(() -> SessionProbe.getString("listen_interfaces").contains(":45321"));
	}

	@Test
	public void dhtLsdUpnpNatpmpAndUtpSwitchesReachTheEngine() throws Exception {
		// Only loopback, and no DHT bootstrap nodes, while the services are on: nothing may leave.
		SessionProbe.setString("dht_bootstrap_nodes", "");
		// Set straight on the session before the screen opens; the wait below confirms the value
		// is in place.
		SessionProbe.setString("listen_interfaces", "127.0.0.1:0");
		AppTestSupport.waitFor(() -> "127.0.0.1:0".equals(SessionProbe.getString("listen_interfaces")));
		MainPreferenceActivity activity = openSettings();

		// Each switch must start off in the session, go on with one click (also stored in the
		// preferences) and go off with a second.
		for (String key : new String[] {"enable_dht", "enable_lsd", "enable_upnp", "enable_natpmp"}) {
			assertFalse(key, SessionProbe.getBool(key));
			click(activity, key); // on
			assertTrue(key, mPrefs.getBoolean(key, false));
			waitForBool(key, true);
			click(activity, key); // off again
			waitForBool(key, false);
		}
		// uTP is on by default.
		waitForBool("enable_outgoing_utp", true);
		// One preference drives both uTP directions: turning it off clears outgoing and incoming,
		// and turning it on sets them again.
		click(activity, "enable_utp");
		waitForBool("enable_outgoing_utp", false);
		waitForBool("enable_incoming_utp", false);
		click(activity, "enable_utp");
		waitForBool("enable_incoming_utp", true);
	}

	@Test
	public void encryptionAndProxyReachTheEngine() throws Exception {
		MainPreferenceActivity activity = openSettings();
		// The app's defaults: enabled both ways, both levels.
		waitForInt("in_enc_policy", 1); // pe_enabled
		assertEquals(3, SessionProbe.getInt("allowed_enc_level")); // pe_both

		((ListPreference) activity.findPreference("enc_incoming")).setValue("2"); // forced
		((ListPreference) activity.findPreference("enc_outgoing")).setValue("1"); // disabled
		((ListPreference) activity.findPreference("enc_level")).setValue("1"); // full stream
		// The list values are not libtorrent's numbers: list value 2 gives in_enc_policy 0, list
		// value 1 gives out_enc_policy 2 and level 1 gives 2.
		waitForInt("in_enc_policy", 0); // pe_forced
		waitForInt("out_enc_policy", 2); // pe_disabled
		waitForInt("allowed_enc_level", 2); // pe_rc4
		assertEquals(activity.getString(R.string.forced),
				activity.findPreference("enc_incoming").getSummary());

		((ListPreference) activity.findPreference("proxy_type")).setValue("2"); // SOCKS5
		// Choosing a proxy type enables the host field, so the text below can be set.
		assertTrue(activity.findPreference("proxy_host").isEnabled());
		((EditTextPreference) activity.findPreference("proxy_host")).setText("127.0.0.1");
		((EditTextPreference) activity.findPreference("proxy_port")).setText("1080");
		// With authentication on, SOCKS5 reaches the engine as the password variant after apply.
		click(activity, "proxy_requires_auth");
		((EditTextPreference) activity.findPreference("proxy_username")).setText("user");
		((EditTextPreference) activity.findPreference("proxy_password")).setText("secret");
		click(activity, "proxy_peers_too");
		AppTestSupport.waitFor(() -> true);
		// Nothing reaches the engine before "apply".
		assertEquals(0, SessionProbe.getInt("proxy_type"));

		// apply_proxy pushes all stored proxy fields to the session together and confirms with a
		// toast.
		click(activity, "apply_proxy");
		waitForInt("proxy_type", 3); // socks5_pw
		assertEquals("127.0.0.1", SessionProbe.getString("proxy_hostname"));
		assertEquals(1080, SessionProbe.getInt("proxy_port"));
		assertEquals("user", SessionProbe.getString("proxy_username"));
		assertEquals("secret", SessionProbe.getString("proxy_password"));
		assertTrue(SessionProbe.getBool("proxy_peer_connections"));
		assertEquals(activity.getString(R.string.proxy_applied), ShadowToast.getTextOfLatestToast());
	}

	// ------------------------------------------------------------------ IP filter

	@Test
	public void datAndP2pFilterFilesBlockTheirRanges() throws Exception {
		File dat = write("filter.dat", "# ipfilter.dat\n"
				+ "010.001.002.000 - 010.001.002.255 , 000 , blocked\n"
				+ "010.005.000.000 - 010.005.000.255 , 200 , allowed\n");
		File p2p = write("filter.p2p", "Some network:172.16.4.0-172.16.4.127\n");
		// Stored before the screen opens, so switching the filter on loads this file.
		mPrefs.edit().putString("ip_filter_path", dat.getAbsolutePath()).commit();
		MainPreferenceActivity activity = openSettings();

		click(activity, "enable_ip_filter");
		AppTestSupport.waitFor(() -> SessionProbe.isBlocked("10.1.2.77"));
		assertFalse(SessionProbe.isBlocked("10.1.3.1"));
		assertFalse(SessionProbe.isBlocked("10.5.0.9")); // access above 127 allows

		// The file chooser hands back a .p2p file: its range replaces the .dat ones.
		activity.onFileChosen(null, p2p.getAbsolutePath(), 0);
		AppTestSupport.waitFor(() -> SessionProbe.isBlocked("172.16.4.100"));
		assertFalse(SessionProbe.isBlocked("172.16.4.200"));
		assertFalse(SessionProbe.isBlocked("10.1.2.77"));
		// The chosen path is stored and shown as the preference summary.
		assertEquals(p2p.getAbsolutePath(), mPrefs.getString("ip_filter_path", null));
		assertEquals(p2p.getAbsolutePath(), activity.findPreference("ip_filter_path").getSummary());

		// Any other file is refused.
		File txt = write("filter.txt", "10.9.9.0-10.9.9.9\n");
		// Only .dat and .p2p files are taken: this one gives a toast and leaves the stored path as
		// it was.
		activity.onFileChosen(null, txt.getAbsolutePath(), 0);
		assertEquals(activity.getString(R.string.invalid_filter_file), ShadowToast.getTextOfLatestToast());
		assertEquals(p2p.getAbsolutePath(), mPrefs.getString("ip_filter_path", null));
	}

	@Test
	public void abortIPFilteringStopsALongFile() throws Exception {
		File big = new File(mDir, "long.dat");
		// 600000 identical lines through a 1 MiB buffer give a file long enough that its load can
		// be interrupted partway.
		try (BufferedWriter out = new BufferedWriter(new FileWriter(big), 1 << 20)) {
			for (int i = 0; i < 600000; i++) {
				out.write("010.009.000.000 - 010.009.255.255 , 000 , long list\n");
			}
		}
		try {
			long start = System.currentTimeMillis();
			// The load runs on the service's mFilterThread, read by reflection so the test can
			// watch and join it.
			mService.setFilterFile(big.getAbsolutePath());
			Field thread = TorrentDownloaderService.class.getDeclaredField("mFilterThread");
			thread.setAccessible(true);
			Thread filtering = (Thread) thread.get(mService);
			// Abort once the thread is reading the file (inside processFilterFile).
			AppTestSupport.waitFor(() -> Arrays.toString(filtering.getStackTrace()).contains("processFilterFile"));
			// A short pause so the thread is inside the file when the abort arrives.
			Thread.sleep(50);
			Method abort = TorrentDownloaderService.class.getDeclaredMethod("abortIPFiltering");
			abort.setAccessible(true);
			abort.invoke(mService);
			// The join is bounded at 20 s, so a thread that keeps running leads to the assertion
			// rather than a hang.
			filtering.join(20000);
			System.out.println("filter aborted after " + (System.currentTimeMillis() - start) + " ms");
			// An aborted load applies none of the range.
			assertFalse(SessionProbe.isBlocked("10.9.1.1"));

			// Without an abort the same file is applied in full.
			start = System.currentTimeMillis();
			mService.setFilterFile(big.getAbsolutePath());
			((Thread) thread.get(mService)).join(20000);
			System.out.println("filter read in " + (System.currentTimeMillis() - start) + " ms");
			assertTrue(SessionProbe.isBlocked("10.9.1.1"));
		} finally {
			// The file is large, so it is deleted whether the test passes or not.
			big.delete();
		}
	}

	// ------------------------------------------------------------------ pausing the session

	@Test
	public void wifiOnlyPausesAndResumesTheSessionOnNetworkBroadcasts() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Application.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The shadowed ConnectivityManager reports mobile data as the active network until the
		// test swaps it.
		shadowOf(cm).setActiveNetworkInfo(mobile);
		MainPreferenceActivity activity = openSettings();
		assertFalse(mService.isSessionPaused());

		// Switching wifi_only on while on mobile data pauses the session.
		click(activity, "wifi_only");
		assertTrue(mPrefs.getBoolean("wifi_only", false));
		AppTestSupport.waitFor(() -> mService.isSessionPaused());

		shadowOf(cm).setActiveNetworkInfo(wifi);
		// The service reacts to CONNECTIVITY_ACTION by reading the active network again; wifi
		// resumes the session.
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppTestSupport.waitFor(() -> !mService.isSessionPaused());

		shadowOf(cm).setActiveNetworkInfo(mobile);
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppTestSupport.waitFor(() -> mService.isSessionPaused());

		click(activity, "wifi_only"); // off: mobile data is allowed again
		AppTestSupport.waitFor(() -> !mService.isSessionPaused());
	}

	private void battery(int level, int plugged) {
		// Sticky, so a later read of ACTION_BATTERY_CHANGED returns this state. The level is out
		// of 100, and status is discharging when plugged is 0, charging otherwise.
		mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
				.putExtra(BatteryManager.EXTRA_STATUS, plugged == 0
						? BatteryManager.BATTERY_STATUS_DISCHARGING : BatteryManager.BATTERY_STATUS_CHARGING));
	}

	@Test
	public void batteryLimitPausesAndResumesTheSessionOnPowerBroadcasts() throws Exception {
		// The battery is at 10 % and unplugged before the screen opens.
		battery(10, 0);
		MainPreferenceActivity activity = openSettings();
		// The limit is stored first; the session keeps running until the limit is switched on.
		enterNumber(activity, "battery_level_limit", "20");
		assertFalse(mService.isSessionPaused());

		click(activity, "enable_battery_limit"); // 10 % < 20 %
		AppTestSupport.waitFor(() -> mService.isSessionPaused());

		// Charging resumes the session even though the level is still under the limit.
		battery(10, BatteryManager.BATTERY_PLUGGED_AC);
		mApp.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		AppTestSupport.waitFor(() -> !mService.isSessionPaused());

		battery(10, 0);
		mApp.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		AppTestSupport.waitFor(() -> mService.isSessionPaused());
	}

	@Test
	public void unpluggedWhilePausedForWifiStaysPausedWhenWifiReturns() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Application.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// Charging is met but wifi is not, so the pause below comes from wifi_only alone.
		battery(50, BatteryManager.BATTERY_PLUGGED_AC);
		MainPreferenceActivity activity = openSettings();
		click(activity, "only_when_charging");
		click(activity, "wifi_only");
		AppTestSupport.waitFor(() -> mService.isSessionPaused());

		// Unplugging adds a second reason to pause, so the wifi broadcast below clears only one of
		// the two.
		battery(50, 0);
		mApp.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppTestSupport.waitFor(() -> true);
		assertTrue(mService.isSessionPaused()); // still unplugged

		battery(50, BatteryManager.BATTERY_PLUGGED_AC);
		mApp.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		// With both conditions met again, the session resumes.
		AppTestSupport.waitFor(() -> !mService.isSessionPaused());
	}

	// ------------------------------------------------------------------ torrent files and data

	@Test
	public void watchDirectoryAddsADroppedTorrentAndCopyTorrentFilesCopiesIt() throws Exception {
		File watch = new File(mDir, "watched");
		// Copies of added .torrent files are expected in this directory.
		File copies = new File(mDir, "copies");
		copies.mkdirs();
		File torrent = AppTestSupport.makeTorrent(new File(mDir, "src/watched.bin"), 40000, null);
		String sha1 = mService.getTorrentInfo(torrent.getAbsolutePath(), true).sha1;
		MainPreferenceActivity activity = openSettings();
		click(activity, "copy_torrent_files");
		mPrefs.edit().putString("copy_torrent_location", copies.getAbsolutePath()).commit();
		// The watched directory is created after its path is stored, and a file is dropped in
		// before watching starts.
		mPrefs.edit().putString("directory_to_watch", watch.getAbsolutePath()).commit();
		watch.mkdirs();
		File dropped = new File(watch, "dropped.torrent");
		Files.copy(torrent.toPath(), dropped.toPath());
		// Nothing is added while watching is off.
		assertEquals(0, mService.getTorrentCount());

		// Switching watching on picks up the file already in the directory.
		click(activity, "watch_directory");
		AppTestSupport.waitFor(() -> mService.getTorrentCount() == 1);
		assertEquals(sha1, mService.getSha1(0));
		// Once added, the .torrent is removed from the watched directory.
		AppTestSupport.waitFor(() -> !dropped.exists());
		// The copy is named after the data file, an underscore, the first 10 characters of the
		// sha1, then .torrent.
		File copy = new File(copies, "watched.bin_" + sha1.substring(0, 10) + ".torrent");
		AppTestSupport.waitFor(copy::exists);
		assertTrue(Arrays.equals(Files.readAllBytes(torrent.toPath()), Files.readAllBytes(copy.toPath())));

		// a file dropped while watching: Robolectric's FileObserver reports no CLOSE_WRITE, so the
		// event is delivered on a thread of its own, as the system would
		File later = AppTestSupport.makeTorrent(new File(mDir, "src/later.bin"), 20000, null);
		File droppedLater = new File(watch, "later.torrent");
		Files.copy(later.toPath(), droppedLater.toPath());
		Field observer = TorrentDownloaderService.class.getDeclaredField("mDirObserver");
		observer.setAccessible(true);
		Thread event = new Thread(() -> {
			try {
				((FileObserver) observer.get(mService)).onEvent(FileObserver.CLOSE_WRITE, "later.torrent");
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		event.start();
		// Checked as soon as the event thread ends, so the add and the removal must happen within
		// onEvent.
		AppTestSupport.waitFor(() -> !event.isAlive());
		assertEquals(2, mService.getTorrentCount());
		assertFalse(droppedLater.exists());
	}

	@Test
	public void defaultTrackersAreAddedToExistingAndNewTorrents() throws Exception {
		File first = AppTestSupport.makeTorrent(new File(mDir, "a/first.bin"), 20000, null);
		File second = AppTestSupport.makeTorrent(new File(mDir, "b/second.bin"), 30000, null);
		File save = new File(mDir, "save");
		save.mkdirs();
		// Each add is expected to return 0. This one comes before the default trackers are set, to
		// show that they reach existing torrents too.
		assertEquals(0, mService.addTorrentByFile(first, save.getAbsolutePath()));
		MainPreferenceActivity activity = openSettings();

		click(activity, "default_trackers");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.add_tracker_edittext))
				.setText(" http://127.0.0.1:9/announce \n\nudp://127.0.0.1:9\n");
		// The text is trimmed per line and blank lines are dropped, leaving exactly the two
		// trackers below.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> true);
		String[] expected = {"http://127.0.0.1:9/announce", "udp://127.0.0.1:9"};
		assertEquals(Arrays.asList(expected),
				Arrays.asList(MainPreferenceActivity.getDefaultTrackerPreference(mApp)));

		// Added after the trackers are set, to show that they reach new torrents as well.
		assertEquals(0, mService.addTorrentByFile(second, save.getAbsolutePath()));
		for (File torrent : new File[] {first, second}) {
			TorrentInfo info = mService.getTorrentInfo(torrent.getAbsolutePath(), true);
			// setBigTorrent selects the torrent whose tracker names getBigTrackerNames returns;
			// each selection is polled until both defaults appear.
			mService.setBigTorrent(info.sha1);
			AppTestSupport.waitFor(() -> mService.getBigTrackerNames() != null
					&& Arrays.asList(mService.getBigTrackerNames()).containsAll(Arrays.asList(expected)));
		}
	}

	@Test
	public void moveAfterDownloadMovesFinishedData() throws Exception {
		File seed = new File(mDir, "seed");
		File torrent = AppTestSupport.makeTorrent(new File(seed, "moved.bin"), 100000, null);
		File save = new File(mDir, "downloading");
		File moveTo = new File(mDir, "finished");
		save.mkdirs();
		moveTo.mkdirs();
		assertTrue(SessionProbe.startSeeder(torrent.getAbsolutePath(), seed.getAbsolutePath()) > 0);
		MainPreferenceActivity activity = openSettings();
		click(activity, "move_after_download");
		// Moving is switched on and its target is stored before the torrent is added.
		mPrefs.edit().putString("move_location", moveTo.getAbsolutePath()).commit();

		assertEquals(0, mService.addTorrentByFile(torrent, save.getAbsolutePath()));
		String sha1 = mService.getSha1(0);
		File moved = new File(moveTo, "moved.bin");
		// Each poll without the moved file reconnects the engine's torrent to the seeder and waits
		// 200 ms. It ends once the file has all 100000 bytes.
		AppTestSupport.waitFor(() -> {
			if (!moved.isFile()) {
				SessionProbe.connectToSeeder(sha1);
				Thread.sleep(200);
			}
			return moved.isFile() && moved.length() == 100000;
		});
		assertTrue(Arrays.equals(Files.readAllBytes(new File(seed, "moved.bin").toPath()),
				Files.readAllBytes(moved.toPath())));
		// The copy in the save directory disappears after the move.
		AppTestSupport.waitFor(() -> !new File(save, "moved.bin").exists());
	}

	// ------------------------------------------------------------------ interface

	@Test
	public void themeSwitchesBothScreens() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainPreferenceActivity settings = openSettings();
		// getThemeResId is not public, so reflection reads the theme each activity was created
		// with.
		Method themeOf = android.view.ContextThemeWrapper.class.getDeclaredMethod("getThemeResId");
		themeOf.setAccessible(true);
		assertEquals(R.style.AppTheme, themeOf.invoke(settings));
		try {
			((ListPreference) settings.findPreference("theme")).setValue("1");
			AppTestSupport.waitFor(() -> true);
			// Changing the theme asks for confirmation, and OK applies it.
			AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppTestSupport.waitFor(() -> true);

			// The chosen index is held in the static MainActivity.THEME, and the settings screen
			// finishes. Activities built afterwards use the dark theme, so the finally block
			// resets both the field and the stored value.
			assertEquals(1, MainActivity.THEME);
			assertTrue(settings.isFinishing());
			MainActivity newMain = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertEquals(R.style.AppThemeDark, themeOf.invoke(newMain));
			assertEquals(R.style.AppThemeDark, themeOf.invoke(openSettings()));
		} finally {
			mPrefs.edit().putString("theme", "0").commit();
			MainActivity.THEME = 0;
		}
	}

	private String asset(String name) throws IOException {
		// The asset is decoded with the platform default charset and compared as text with what
		// the legal dialog shows.
		try (InputStream in = mApp.getAssets().open(name)) {
			return new String(in.readAllBytes());
		}
	}

	@Test
	public void aboutAndLegalDialogsShowTheirTexts() throws Exception {
		MainPreferenceActivity activity = openSettings();
		click(activity, "about");
		AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		// The version line is built from the version_xx string with "1.4.9".
		assertEquals(activity.getString(R.string.version_xx, "1.4.9"),
				((TextView) about.findViewById(R.id.version_text_view)).getText().toString());

		// The legal button closes the about dialog and opens the legal one in its place.
		about.findViewById(R.id.legal_button).performClick();
		AppTestSupport.waitFor(() -> true);
		AlertDialog legal = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(legal.isShowing());
		assertFalse(about.isShowing());
		assertEquals(asset("lic/libtorrent_lic"),
				((OneSidedSectionView) legal.findViewById(R.id.libtorrent_licence)).getText());
		assertEquals(asset("lic/openssl_lic"),
				((OneSidedSectionView) legal.findViewById(R.id.openssl_licence)).getText());
		assertEquals(asset("lic/fab_lic"),
				((OneSidedSectionView) legal.findViewById(R.id.floating_action_button_licence)).getText());
	}
}
