/*
 * Drives the torrent status screen and its tabs against a real engine service and checks each
 * effect in the engine, the torrents database, the file system or the Robolectric shadows. Each
 * test builds its data under a per-test storage root, adds the torrent through the service, opens
 * the screen with open() and reaches a tab through page() or filesTab(). The waitFor() helper
 * turns the main looper between polls, so the screen's posted callbacks and service updates can
 * land while the test waits. A local Python peer and an in-process HTTP tracker give the swarm and
 * announce cases something real to talk to, and tearDown stops the screen before the peer, tracker
 * and service.
 */
package com.welvano.flud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvano.flud.customviews.PiecesView;
import com.welvano.libtorrent.BigTorrentStatus;
import com.welvano.libtorrent.PeerInfo;
import com.welvano.libtorrent.SmallTorrentStatus;
import com.welvano.libtorrent.TorrentDataFile;
import com.welvano.libtorrent.TorrentInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The torrent status screen (ActivityTorrentStatus), opened as a row tap opens it, on torrents the
 * engine really holds: each tab and each menu action, checked against the engine, the database
 * and the disk.
 */
@RunWith(RobolectricTestRunner.class)
public class TorrentStatusScreenTest {
	/**
	 * Piece length, in bytes, of every torrent these tests build; sizes are given as multiples of
	 * it so piece counts are easy to trace.
	 */
	private static final int PIECE = 16384;

	/**
	 * The Robolectric application, used as the context for intents, strings, preferences and the
	 * clipboard.
	 */
	private Application mApp;
	/**
	 * The engine service started fresh for each test; every engine-side assertion reads from it.
	 */
	private TorrentDownloaderService mService;
	/**
	 * Controller of the screen now open, or null when none is; closeScreen() and open() keep it in
	 * step with mActivity.
	 */
	private ActivityController<ActivityTorrentStatus> mController;
	private ActivityTorrentStatus mActivity;
	/**
	 * Root folder under the emulated external storage that holds all data files, torrents and the
	 * peer log of one test.
	 */
	private File mRoot;
	/**
	 * The external Python peer process, if a test started one; it is killed in tearDown.
	 */
	private Process mPeer;
	/**
	 * Server socket of the fake tracker, if a test started one; closing it ends the tracker
	 * thread.
	 */
	private ServerSocket mTracker;
	/**
	 * Count of requests starting with "GET /announce", written by the tracker thread and read by
	 * the test thread, hence atomic.
	 */
	private final AtomicInteger mAnnounces = new AtomicInteger();

	@Before
	public void setUp() {
		// The shared application is looked up each time because Robolectric gives each test a new
		// one.
		mApp = RuntimeEnvironment.getApplication();
		mService = AppTestSupport.startService();
		// not SD_CARD_ROOT: that is fixed when the class loads, and each test has new storage
		mRoot = new File(Environment.getExternalStorageDirectory(), "status-screen");
	}

	@After
	public void tearDown() throws Exception {
		// The screen goes first, so its tabs stop polling before the service they poll is stopped
		// below.
		closeScreen();
		if (mPeer != null) {
			// Forcible, since the peer script may still be running within its own time limit.
			mPeer.destroyForcibly();
		}
		if (mTracker != null) {
			mTracker.close();
		}
		AppTestSupport.stopService();
	}

	// ------------------------------------------------------------------ helpers

	/** Adds the .torrent as AddTorrentActivity does, its data already in dataDir. */
	private TorrentInfo add(File torrent, File dataDir) {
		// Reads the .torrent from its file path (flag true), which yields the hash and metadata
		// without adding anything yet.
		TorrentInfo info = mService.getTorrentInfo(torrent.getAbsolutePath(), true);
		info.savePath = dataDir.getAbsolutePath();
		info.torrentFilePath = torrent.getAbsolutePath();
		// The service is expected to report 0 for an accepted add; a duplicate or unreadable
		// torrent would fail here.
		assertEquals(0, mService.addTorrent(info, null, false));
		return info;
	}

	/** A single-file torrent whose data is on disk; waits until the engine seeds it. */
	private TorrentInfo seeding(String name, int size, String tracker) throws Exception {
		// The data file sits in a folder named after the torrent, e.g. mRoot/status/status.bin, so
		// that folder is the save path.
		File data = new File(mRoot, name + "/" + name + ".bin");
		TorrentInfo info = add(AppTestSupport.makeTorrent(data, size, tracker), data.getParentFile());
		final String sha1 = info.sha1;
		// The torrent is selected again before every read because getBigTorrentStatus takes no
		// hash; the loop ends once the engine both holds the torrent and reports full progress.
		waitFor(() -> {
			TorrentInfo held = mService.getTorrentInfo(sha1, false);
			mService.setBigTorrent(sha1);
			BigTorrentStatus s = mService.getBigTorrentStatus();
			return held != null && s != null && s.progress == 1f;
		});
		return info;
	}

	/** Opens the screen as MainActivity's row tap does and waits for the menu the bind builds. */
	private ActivityTorrentStatus open(String sha1) {
		// Only one screen is kept alive at a time; menuRemovesTheTorrent opens two in a row.
		closeScreen();
		mService.setBigTorrent(sha1);
		Intent intent = new Intent(mApp, ActivityTorrentStatus.class).putExtra("p_sha1", sha1);
		// setup() runs create, start, postCreate, resume and visible, so the activity binds its
		// service here.
		mController = Robolectric.buildActivity(ActivityTorrentStatus.class, intent).setup();
		mActivity = mController.get();
		// The pause/resume item appears only after the service connects, so its presence marks a
		// screen ready for menu actions.
		waitFor(() -> menuItem(ActivityTorrentStatus.MENU_PAUSE_RESUME) != null);
		return mActivity;
	}

	/** Stops the screen (and its tabs' polling) before the next one or the engine's shutdown. */
	private void closeScreen() {
		if (mController != null) {
			// Walks the lifecycle down in order so tabs unbind and stop polling, as they would on
			// a real exit.
			mController.pause().stop().destroy();
			mController = null;
		}
	}

	private MenuItem menuItem(int id) {
		// The menu lives on the toolbar, not the activity's options menu, so items are looked up
		// there.
		Toolbar toolbar = mActivity.findViewById(R.id.toolbar);
		return toolbar.getMenu().findItem(id);
	}

	private void select(int id) {
		// Calls the handler directly and requires it to report the item as handled; an item
		// missing from the menu would fail here.
		assertTrue(mActivity.onOptionsItemSelected(menuItem(id)));
		idle();
	}

	/** Selects the tab as the user does and returns the page's view. */
	private View page(int position) {
		TabLayout tabs = mActivity.findViewById(R.id.indicator_torrent_status);
		// Selecting the tab also moves the pager, so the page's fragment is created and attached
		// before the lookup.
		tabs.getTabAt(position).select();
		idle();
		// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", which is
		// how the fragment is found without a reference to the adapter.
		Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager_torrent_status + ":" + position);
		return f.getView();
	}

	private static String left(View section) {
		// Sections put their two values in leftItem and rightItem; these helpers read them as
		// plain strings.
		return ((TextView) section.findViewById(R.id.leftItem)).getText().toString();
	}

	private static String right(View section) {
		return ((TextView) section.findViewById(R.id.rightItem)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Wraps the shared poller so each check first runs 20 ms of main-looper work; without it
	 * posted UI updates would never run while the test waits.
	 */
	private static void waitFor(Callable<Boolean> condition) {
		AppTestSupport.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			return condition.call();
		});
	}

	private static void idle() {
		// A fixed 20 ms slice of main-looper time, enough for clicks and tab changes to post and
		// run their callbacks.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
	}

	private static AlertDialog latestDialog() {
		// Idles first so a dialog shown by a posted callback is already registered when the shadow
		// is asked.
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void click(AlertDialog dialog, int which) {
		// Clicks the real button view, so the dialog's own listener runs and, where it dismisses,
		// the dialog closes.
		dialog.getButton(which).performClick();
		idle();
	}

	private String string(int id, Object... args) {
		return mApp.getString(id, args);
	}

	private TorrentJustEnoughInfo dbRow(String sha1) {
		// A fresh read-only connection, closed even if the lookup throws; a null result means the
		// row is gone.
		TorrentsDataSource ds = new TorrentsDataSource(mApp);
		ds.openReadOnly();
		try {
			return ds.getTorrent(sha1);
		} finally {
			ds.close();
		}
	}

	/** Starts status_screen_peer.py, connected to the engine; it stops in @After. */
	private void startPeer(String torrentPath, File saveDir) throws Exception {
		// The peer connects to the engine's listen port, read from the live session, so no fixed
		// port is assumed.
		int port = mService.getSessionStatus().getPortNumber();
		// The script is a test resource resolved from the classpath.
		File script = new File(getClass().getResource("/status_screen_peer.py").toURI());
		mPeer = new ProcessBuilder("/usr/bin/python3", script.getAbsolutePath(),
				torrentPath, saveDir.getAbsolutePath(), Integer.toString(port), "30")
				.redirectErrorStream(true).redirectOutput(new File(mRoot, "peer.log")).start();
	}

	/** A tracker on 127.0.0.1 that counts announces and answers with no peers; stops in @After. */
	private String startTracker() throws Exception {
		mTracker = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		// After 60 s with no connection accept() throws, which ends the thread's loop.
		mTracker.setSoTimeout(60000);
		Thread t = new Thread(() -> {
			try {
				while (true) {
					try (Socket s = mTracker.accept()) {
						// A client that connects and sends nothing is dropped after 5 s instead of
						// blocking the single thread.
						s.setSoTimeout(5000);
						InputStream in = s.getInputStream();
						byte[] buf = new byte[4096];
						// One read is enough here: only the request line's start is inspected, not
						// the whole request.
						int n = in.read(buf);
						// ISO-8859-1 maps every byte to one char, so any request decodes and only
						// the prefix test decides the count.
						if (n > 0 && new String(buf, 0, n, StandardCharsets.ISO_8859_1)
								.startsWith("GET /announce")) {
							mAnnounces.incrementAndGet();
						}
						// Bencoded reply: a dictionary with a re-announce interval of 1800 seconds
						// and an empty compact peer string; every connection gets it, announce or
						// not.
						byte[] body = "d8:intervali1800e5:peers0:e".getBytes(StandardCharsets.US_ASCII);
						OutputStream out = s.getOutputStream();
						// HTTP/1.0 with Content-Length lets the client read the body exactly and
						// close, since the socket is closed right after.
						out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n")
								.getBytes(StandardCharsets.US_ASCII));
						out.write(body);
					}
				}
			} catch (Exception stopped) {
				// closed in @After, or 60 s without a request
			}
		});
		// Daemon, so a thread still waiting in accept() never holds the test JVM open.
		t.setDaemon(true);
		t.start();
		// The URL the torrent embeds; its port is the one chosen above.
		return "http://127.0.0.1:" + mTracker.getLocalPort() + "/announce";
	}

	// ------------------------------------------------------------------ tabs

	@Test
	public void statusTabShowsWhatTheEngineReports() throws Exception {
		// 5 * 16384 + 100 bytes makes six pieces, the last only 100 bytes long, which gives the
		// "6/6" below.
		TorrentInfo info = seeding("status", 5 * PIECE + 100, null);
		open(info.sha1);
		assertEquals("status.bin", mActivity.getSupportActionBar().getTitle().toString());
		View v = page(ActivityTorrentStatus.TorrentStatusFragmentPageAdapter.TORRENT_STATUS_POSITION);
		waitFor(() -> text(v, R.id.torrentName).length() > 0);
		BigTorrentStatus s = mService.getBigTorrentStatus();
		assertEquals("status.bin", text(v, R.id.torrentName));
		// State and percent labels end in a no-break space, so the expected texts add U+00A0.
		assertEquals(string(SmallTorrentStatus.stateToString(s.state)) + "\u00A0", text(v, R.id.state));
		assertEquals("100%\u00A0", text(v, R.id.progressPercent));
		assertEquals(TorrentInfo.getSizeString(mApp, s.totalSize) + "/"
				+ TorrentInfo.getSizeString(mApp, s.totalSize), left(v.findViewById(R.id.downloadStatus)));
		// A seeding torrent shows 1.00 here whatever its swarm, as the next test's comment notes.
		assertEquals("1.00", left(v.findViewById(R.id.pieceStatus)));
		// Six of six pieces, with the piece size (16384 bytes) in parentheses.
		assertEquals("6/6 (" + TorrentInfo.getSizeString(mApp, PIECE) + ")",
				right(v.findViewById(R.id.pieceStatus)));
		// Nothing is downloading, so the rate shown is the zero rate string.
		assertEquals(TorrentInfo.getTransferRateString(mApp, 0, true), text(v, R.id.downloadRate));
	}

	@Test
	public void statusTabShowsTheAvailabilityOfAConnectedSeed() throws Exception {
		File data = new File(mRoot, "swarm/swarm.bin");
		// The torrent is added with an empty save folder, so all 40 pieces must come from the
		// peer.
		File empty = new File(mRoot, "empty");
		empty.mkdirs();
		TorrentInfo info = add(AppTestSupport.makeTorrent(data, 40 * PIECE, null), empty);
		// The peer is given the folder that holds the data, so it seeds to the engine.
		startPeer(info.torrentFilePath, data.getParentFile());
		open(info.sha1);
		View v = page(ActivityTorrentStatus.TorrentStatusFragmentPageAdapter.TORRENT_STATUS_POSITION);
		// while it downloads, not the fixed 1.00 shown for a seeding torrent
		waitFor(() -> !left(v.findViewById(R.id.pieceStatus)).isEmpty()
				&& Float.parseFloat(left(v.findViewById(R.id.pieceStatus))) > 0);
		// Checked after the wait, so a positive availability was seen while the download was still
		// running.
		assertTrue(mService.getBigTorrentStatus().progress < 1f);
	}

	@Test
	public void detailsTabShowsTheTorrentAndRenamesIt() throws Exception {
		TorrentInfo info = seeding("details", 3 * PIECE, null);
		open(info.sha1);
		View v = page(ActivityTorrentStatus.TorrentStatusFragmentPageAdapter.TORRENT_DETAIL_POSITION);
		// The details view is hidden until the tab has data to fill it, so visibility marks it as
		// ready.
		waitFor(() -> v.findViewById(R.id.torrent_details_view).getVisibility() == View.VISIBLE);
		assertEquals("details.bin", text(v, R.id.name));
		assertEquals(info.sha1, text(v.findViewById(R.id.hash), R.id.leftItem));
		assertEquals(TorrentInfo.getSizeString(mApp, 3 * PIECE), left(v.findViewById(R.id.size)));
		// The file count of this single-file torrent.
		assertEquals("1", right(v.findViewById(R.id.size)));
		// The comment text comes from AppTestSupport.makeTorrent, which writes it into the
		// torrent.
		assertEquals("made by a test", text(v.findViewById(R.id.comment), R.id.leftItem));
		assertTrue(text(v.findViewById(R.id.date_added), R.id.leftItem).length() > 0);
		TorrentsDataSource ds = new TorrentsDataSource(mApp);
		ds.openReadOnly();
		String[] dates = ds.getTorrentDates(info.sha1);
		ds.close();
		// The finished date is shown only when the database holds one, so the expectation follows
		// the stored value either way.
		assertEquals(dates[1] == null ? View.GONE : View.VISIBLE,
				v.findViewById(R.id.date_finished).getVisibility());

		// the hash is copied on a tap
		v.findViewById(R.id.hash).findViewById(R.id.leftItem).performClick();
		ClipboardManager clip = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(info.sha1, clip.getText().toString());
		assertEquals(string(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());

		// rename, then reset to the original name
		v.findViewById(R.id.editNameButton).performClick();
		AlertDialog dialog = latestDialog();
		EditText name = dialog.findViewById(R.id.torrent_name_edittext);
		assertEquals("details.bin", name.getText().toString());
		// Surrounding spaces test that the name is trimmed before it reaches the engine, the
		// database, the title and the view.
		name.setText("  renamed  ");
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("renamed", mService.getBigTorrentName());
		assertEquals("renamed", dbRow(info.sha1).name);
		assertEquals("renamed", mActivity.getSupportActionBar().getTitle().toString());
		assertEquals("renamed", text(v, R.id.name));
		v.findViewById(R.id.editNameButton).performClick();
		dialog = latestDialog();
		// The neutral button refills the field with the torrent's original name and keeps the
		// dialog open, which the next asserts check.
		click(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(dialog.isShowing());
		name = dialog.findViewById(R.id.torrent_name_edittext);
		assertEquals("details.bin", name.getText().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("details.bin", mService.getBigTorrentName());

		// sequential download, through its label
		assertFalse(mService.getBigTorrentDownloadSequentially());
		// The label toggles its checkbox, and the change goes straight to the engine with no apply
		// step.
		v.findViewById(R.id.sequential_download_text).performClick();
		assertTrue(((CheckBox) v.findViewById(R.id.sequential_download_checkbox)).isChecked());
		assertTrue(mService.getBigTorrentDownloadSequentially());
	}

	@Test
	public void detailsTabMovesTheStorage() throws Exception {
		TorrentInfo info = seeding("move", 2 * PIECE, null);
		File from = new File(mRoot, "move/move.bin");
		open(info.sha1);
		View v = page(ActivityTorrentStatus.TorrentStatusFragmentPageAdapter.TORRENT_DETAIL_POSITION);
		waitFor(() -> v.findViewById(R.id.torrent_details_view).getVisibility() == View.VISIBLE);
		v.findViewById(R.id.save_path).findViewById(R.id.editPathButton).performClick();
		// The folder chooser opens at the torrent's current save folder, mRoot/move.
		AlertDialog chooser = latestDialog();
		// one folder up, from .../move to the root of these tests, then OK
		chooser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(chooser, DialogInterface.BUTTON_POSITIVE);
		// The move runs in the background; its end is shown as a dialog whose message is the
		// success string.
		waitFor(() -> string(R.string.move_success).equals(
				String.valueOf(shadowOf(latestDialog()).getMessage())));
		// Only the data file moves: mRoot/move/move.bin becomes mRoot/move.bin, and both engine
		// and database take the new root as save path.
		File to = new File(mRoot, "move.bin");
		assertTrue(to.exists());
		assertFalse(from.exists());
		assertEquals(mRoot.getAbsolutePath(), mService.getBigTorrentStoragePath());
		assertEquals(mRoot.getAbsolutePath(), dbRow(info.sha1).savePath);
	}

	@Test
	public void filesTabShowsTheTreeAndSendsPrioritiesToTheEngine() throws Exception {
		// Four one-piece files under "show", two of them on disk; see multiFileTorrent.
		String sha1 = multiFileTorrent();
		View v = filesTab(sha1, "show");
		RecyclerView list = v.findViewById(R.id.file_list);
		// "Season 1" and "Season 10", "abc" and "abc.txt" are four siblings, not two merged nodes
		assertEquals(Arrays.asList("..", "Season 1", "Season 10", "abc", "abc.txt"), names(list));
		// abc.txt is on disk, so its piece verified and its status ends with the finished label.
		assertTrue(text(rowNamed(list, "abc.txt"), R.id.status).endsWith(string(R.string.finished)));
		assertTrue(text(rowNamed(list, "abc"), R.id.status).endsWith(string(R.string.normal_prio)));

		// skip "Season 10", "abc" at maximum, then apply
		rowNamed(list, "Season 10").findViewById(R.id.check_box).performClick();
		idle();
		assertEquals(View.VISIBLE, v.findViewById(R.id.apply_button_bar).getVisibility());
		rowNamed(list, "abc").performLongClick();
		// Item 3 of the long-press priority list; the expected engine value 7 below is what it
		// yields.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		idle();
		v.findViewById(R.id.apply_button).performClick();
		assertEquals(View.GONE, v.findViewById(R.id.apply_button_bar).getVisibility());
		// Array order is the torrent's file order: Season 1, Season 10, abc, abc.txt, so {1, 0, 7,
		// 1} means Season 10 skipped and abc raised.
		waitFor(() -> Arrays.equals(new byte[] {1, 0, 7, 1}, enginePriorities(sha1)));

		// at the root: select none, then reset restores the applied priorities
		mActivity.onBackPressed();
		idle();
		assertEquals(Arrays.asList("show"), names(list));
		v.findViewById(R.id.select_none_button).performClick();
		idle();
		assertFalse(((CheckBox) rowNamed(list, "show").findViewById(R.id.check_box)).isChecked());
		// Reset returns to the last applied priorities, in which "show" had files that were not
		// skipped, so its box is checked again.
		v.findViewById(R.id.reset_button).performClick();
		idle();
		assertTrue(((CheckBox) rowNamed(list, "show").findViewById(R.id.check_box)).isChecked());
		// select all only raises: "Season 10" back to normal, "abc" stays at maximum
		v.findViewById(R.id.select_all_button).performClick();
		v.findViewById(R.id.apply_button).performClick();
		// Only Season 10 changes, from 0 to 1; abc keeps 7 because select all does not lower a
		// priority.
		waitFor(() -> Arrays.equals(new byte[] {1, 1, 7, 1}, enginePriorities(sha1)));
	}

	@Test
	public void paddingFilesShowNeitherWhenAddingNorOnTheFilesTab() throws Exception {
		// python3-libtorrent makes a hybrid (v1+v2) torrent: each file starts a piece, after padding
		File dir = new File(mRoot, "padded/album");
		String[] paths = {"a/one.bin", "a/two.bin", "b/three.bin", "four.bin"};
		// A fixed seed gives the same file bytes each run; sizes are 1000 + 9000 * i, i.e. 1000,
		// 10000, 19000 and 28000.
		Random random = new Random(3);
		for (int i = 0; i < paths.length; i++) {
			byte[] bytes = new byte[1000 + 9000 * i];
			random.nextBytes(bytes);
			new File(dir, paths[i]).getParentFile().mkdirs();
			Files.write(new File(dir, paths[i]).toPath(), bytes);
		}
		File torrent = new File(mRoot, "album.torrent");
		// Builds the torrent with the Python libtorrent bindings at 16384-byte pieces; hashing
		// reads from the parent folder since the torrent's name is "album".
		Process make = new ProcessBuilder("/usr/bin/python3", "-c", "import libtorrent as lt, sys\n"
				+ "fs = lt.file_storage(); lt.add_files(fs, sys.argv[1]); t = lt.create_torrent(fs, 16384)\n"
				+ "lt.set_piece_hashes(t, sys.argv[2]); open(sys.argv[3], 'wb').write(lt.bencode(t.generate()))",
				dir.getAbsolutePath(), dir.getParent(), torrent.getAbsolutePath()).inheritIO().start();
		assertEquals(0, make.waitFor());
		File saved = new File(mRoot, "saved");
		saved.mkdirs();
		// The add screen saves to this folder, so the torrent is added with no data on disk.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putString("save_path", saved.getAbsolutePath()).commit();

		// the add screen: INFO and FILES tabs; "four.bin" unchecked
		AddTorrentActivity adding = Robolectric.buildActivity(AddTorrentActivity.class,
				new Intent(mApp, AddTorrentActivity.class).putExtra("t_file", torrent.getAbsolutePath()))
				.setup().get();
		waitFor(() -> adding.findViewById(R.id.indicator_add_torrent).getVisibility() == View.VISIBLE);
		// Real size without padding: 4 * 1000 + 9000 * (0 + 1 + 2 + 3) = 58000 bytes, and four
		// files, not the padded count.
		String realSize = TorrentInfo.getSizeString(mApp, 4 * 1000 + 9000 * 6);
		assertEquals(realSize, left(adding.findViewById(R.id.size)));
		assertEquals("4", right(adding.findViewById(R.id.size)));
		((ViewPager) adding.findViewById(R.id.add_torrent_pager)).setCurrentItem(1, false);
		idle();
		RecyclerView added = adding.findViewById(R.id.file_list);
		List<String> albumRows = Arrays.asList("..", "a", "b", "four.bin");
		assertEquals(Arrays.asList("album"), names(added));
		rowNamed(added, "album").performClick();
		assertEquals(albumRows, names(added));
		// Unchecking four.bin must reach the engine as priority 0, as the next assert shows.
		rowNamed(added, "four.bin").findViewById(R.id.check_box).performClick();
		shadowOf(adding).clickMenuItem(AddTorrentActivity.OK);
		// The hash is read back from the .torrent file, since the add screen owns the added
		// TorrentInfo.
		String sha1 = mService.getTorrentInfo(torrent.getAbsolutePath(), true).sha1;
		waitFor(() -> mService.getTorrentInfo(sha1, false) != null);
		// Engine paths include the torrent's top folder "album", and list no padding entries.
		assertEquals(Arrays.asList("album/a/one.bin=1", "album/a/two.bin=1", "album/b/three.bin=1",
				"album/four.bin=0"), enginePrioritiesByPath(sha1));

		// the status screen's FILES tab: the same files; "a" skipped, "four.bin" back, then applied
		View v = filesTab(sha1, "album");
		RecyclerView list = v.findViewById(R.id.file_list);
		assertEquals(albumRows, names(list));
		// Unchecking folder "a" skips both of its files; rechecking four.bin restores it to 1.
		rowNamed(list, "a").findViewById(R.id.check_box).performClick();
		rowNamed(list, "four.bin").findViewById(R.id.check_box).performClick();
		v.findViewById(R.id.apply_button).performClick();
		waitFor(() -> Arrays.asList("album/a/one.bin=0", "album/a/two.bin=0", "album/b/three.bin=1",
				"album/four.bin=1").equals(enginePrioritiesByPath(sha1)));
		View details = page(ActivityTorrentStatus.TorrentStatusFragmentPageAdapter.TORRENT_DETAIL_POSITION);
		waitFor(() -> details.findViewById(R.id.torrent_details_view).getVisibility() == View.VISIBLE);
		// The details tab reports the same unpadded size and file count as the add screen.
		assertEquals(realSize, left(details.findViewById(R.id.size)));
		assertEquals("4", right(details.findViewById(R.id.size)));
	}

	@Test
	public void filesTabOpensAFinishedFile() throws Exception {
		String sha1 = multiFileTorrent();
		View v = filesTab(sha1, "show");
		RecyclerView list = v.findViewById(R.id.file_list);
		// Cleared so the next started activity read below is the one this click starts.
		shadowOf(mApp).clearNextStartedActivities();
		rowNamed(list, "abc.txt").performClick();
		Intent view = shadowOf(mApp).getNextStartedActivity();
		assertNotNull(view);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		// The file is handed out as a content URI whose path ends with the file's place under the
		// save folder.
		assertEquals("content", view.getData().getScheme());
		assertTrue(view.getData().getPath().endsWith("/status-screen/files/show/abc.txt"));
		// a file with no data on disk yet is not opened
		rowNamed(list, "abc").performClick();
		// abc was never written to disk, so no viewer is started and a toast explains why.
		assertNull(shadowOf(mApp).getNextStartedActivity());
		assertEquals(string(R.string.file_not_created), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackersTabShowsDhtLsdAndTheTrackerStatus() throws Exception {
		// The tracker must be up before the torrent is added, since the torrent embeds its URL.
		String tracker = startTracker();
		TorrentInfo info = seeding("trackers", 2 * PIECE, tracker);
		open(info.sha1);
		View v = page(ActivityTorrentStatus.TorrentStatusFragmentPageAdapter.TORRENT_TRACKER_INFO_POSITION);
		ListView list = v.findViewById(R.id.tracker_list_view);
		// Waits for four rows, at least one announce, and the OK status on the tracker's row,
		// since each arrives on its own schedule.
		waitFor(() -> list.getAdapter().getCount() == 4 && mAnnounces.get() > 0
				&& string(android.R.string.ok).equals(rowText(list, 2, R.id.tracker_status)));
		// The first two rows are the DHT and LSD pseudo-entries, both shown disabled.
		assertEquals("**DHT**", rowText(list, 0, R.id.tracker_url));
		assertEquals(string(R.string.disabled), rowText(list, 0, R.id.tracker_status));
		assertEquals("**LSD**", rowText(list, 1, R.id.tracker_url));
		assertEquals(string(R.string.disabled), rowText(list, 1, R.id.tracker_status));
		assertEquals(tracker, rowText(list, 2, R.id.tracker_url));
		// Only that some next-announce text is shown; its value depends on timing.
		assertTrue(rowText(list, 2, R.id.tracker_announce_in).length() > 0);
	}

	@Test
	public void peersTabShowsAConnectedPeer() throws Exception {
		// The engine seeds here and the Python peer downloads into the empty leech folder.
		TorrentInfo info = seeding("peers", 40 * PIECE, null);
		File leech = new File(mRoot, "leech");
		leech.mkdirs();
		startPeer(info.torrentFilePath, leech);
		open(info.sha1);
		View v = page(ActivityTorrentStatus.TorrentStatusFragmentPageAdapter.TORRENT_PEER_INFO_POSITION);
		ListView list = v.findViewById(R.id.peer_list_view);
		// the client name is complete after the extended handshake
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1
				&& rowText(list, 0, R.id.peer_client).startsWith("libtorrent/"));
		PeerInfo[] peers = mService.getBigPeerInfo();
		assertEquals(1, peers.length);
		assertTrue(rowText(list, 0, R.id.peer_ip).startsWith("127.0.0.1:"));
		// The row shows the same address and client the engine reports for its one peer.
		assertEquals(peers[0].ipAddress, rowText(list, 0, R.id.peer_ip));
		assertEquals(peers[0].client, rowText(list, 0, R.id.peer_client));
		// The status text includes a percentage.
		assertTrue(rowText(list, 0, R.id.peer_status).contains("%"));
	}

	@Test
	public void piecesTabDrawsTheMapAndItsCounts() throws Exception {
		// Style "1" selects the LINE style, as the assert on getPieceStyle confirms.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putString("piece_map_style", "1").commit();
		File data = new File(mRoot, "pieces/pieces.bin");
		File torrent = AppTestSupport.makeTorrent(data, 4 * PIECE, null);
		// the third piece is lost on disk
		try (RandomAccessFile f = new RandomAccessFile(data, "rw")) {
			// Writes 16 zero bytes at the start of index 2 (the third piece), so its hash no
			// longer matches after the engine's check.
			f.seek(2 * PIECE);
			f.write(new byte[16]);
		}
		TorrentInfo info = add(torrent, data.getParentFile());
		open(info.sha1);
		View v = page(ActivityTorrentStatus.TorrentStatusFragmentPageAdapter.TORRENT_PIECES_INFO_POSITION);
		PiecesView map = v.findViewById(R.id.pieces);
		// "3/4" appears once the check finds three of four pieces good.
		waitFor(() -> "3/4".equals(left(v.findViewById(R.id.piece_details))));
		assertEquals(PiecesView.LINE, map.getPieceStyle());
		assertTrue(Arrays.equals(new boolean[] {true, true, false, true}, map.getPieceArray()));
		// The map's array is the engine's piece progress, not a copy built by the tab.
		assertTrue(Arrays.equals(mService.getBigTorrentPieceProgresses(), map.getPieceArray()));
		assertEquals(TorrentInfo.getSizeString(mApp, PIECE), right(v.findViewById(R.id.piece_details)));
	}

	/**
	 * No screen builds these views in code yet; the case builds them as code could, with the
	 * status screen as their context: a square piece map and a section with its header.
	 */
	@Test
	public void piecesViewAndSectionBuiltInCodeDrawAndShowTheirHeader() throws Exception {
		File data = new File(mRoot, "code/code.bin");
		// The screen is opened only to serve as a themed context for the views built below.
		open(add(AppTestSupport.makeTorrent(data, 2 * PIECE, null), data.getParentFile()).sha1);
		PiecesView map = new PiecesView(mActivity);
		map.setPieceArray(new boolean[] {true, true, false, true});
		// Exact 300 px width with unspecified height lets the view choose its own height from its
		// rows.
		map.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		map.layout(0, 0, 300, map.getMeasuredHeight());
		// Bitmap.createBitmap rejects a zero height, hence at least 1; drawing must not throw for
		// the given array.
		map.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(300,
				Math.max(1, map.getMeasuredHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
		// four pieces of the default size fill one row
		assertTrue(map.getMeasuredHeight() >= 20);

		com.welvano.customviews.OneSidedSectionLinearLayout section =
				new com.welvano.customviews.OneSidedSectionLinearLayout(mActivity);
		section.setLeftTitle("Save path");
		// Right alignment must reach the header, checked through the horizontal part of its
		// gravity.
		section.setAlignment(com.welvano.customviews.OneSidedSectionLinearLayout.RIGHT);
		TextView header = (TextView) section.getChildAt(0);
		assertEquals("Save path", header.getText().toString());
		assertEquals(android.view.Gravity.RIGHT,
				header.getGravity() & android.view.Gravity.HORIZONTAL_GRAVITY_MASK);
	}

	/**
	 * Attributes and calls that no shipped layout or screen gives yet: a dimension resource as the
	 * folder view's text size, a link flag on the right side of a section, a raise on one file of a
	 * folder, and a known MIME type with a plus sign.
	 */
	@Test
	public void viewsTreeAndMimeTypesFollowTheirRulesForInputNoScreenGivesYet() throws Exception {
		File data = new File(mRoot, "rules/rules.bin");
		open(add(AppTestSupport.makeTorrent(data, 2 * PIECE, null), data.getParentFile()).sha1);
		// The text size attribute is given as a framework dimension resource, not a literal size,
		// and must resolve to that dimension's value.
		com.welvano.customviews.FolderNameView folder = new com.welvano.customviews.FolderNameView(mActivity,
				Robolectric.buildAttributeSet()
						.addAttribute(android.R.attr.textSize, "@android:dimen/app_icon_size").build());
		assertEquals(mActivity.getResources().getDimension(android.R.dimen.app_icon_size),
				((TextView) folder.findViewById(R.id.name)).getTextSize(), 0.01f);

		com.welvano.customviews.TwoSidedSectionView section = new com.welvano.customviews.TwoSidedSectionView(
				mActivity, Robolectric.buildAttributeSet().addAttribute(R.attr.sideRightHeader, "Site")
						.addAttribute(R.attr.sideRightLinkify, "true").build());
		// The right header text is shown in upper case.
		assertEquals("SITE", ((TextView) section.findViewById(R.id.rightHeader)).getText().toString());
		// Linkify applies only to the side it names: the right item gets an auto-link mask, the
		// left keeps 0.
		assertTrue(((TextView) section.findViewById(R.id.rightItem)).getAutoLinkMask() != 0);
		assertEquals(0, ((TextView) section.findViewById(R.id.leftItem)).getAutoLinkMask());

		com.welvano.flud.datastructures.TorrentFile root =
				new com.welvano.flud.datastructures.TorrentFile("/", null);
		// Two files under "dir", each added at index 0 with length 1; root priority 1 reaches both
		// children.
		root.addChild("dir/a.txt", 0, 1);
		root.addChild("dir/b.txt", 0, 1);
		root.setPriority((byte) 1);
		com.welvano.flud.datastructures.TorrentFile dir = root.getChildren()[0];
		// Raising one file to 7 leaves its sibling at 1, so both "dir" and the root report -1
		// rather than one priority.
		assertTrue(dir.getChildren()[0].setPriorityNonReduce((byte) 7));
		assertEquals(-1, dir.getPriority());
		assertEquals(-1, root.getPriority());

		// A subtype with a plus sign and a wildcard subtype are known, while a type containing "["
		// is not.
		assertTrue(com.welvano.utils.MimeTypeHelper.isMimeTypeKnown(mActivity, "image/svg+xml"));
		assertTrue(com.welvano.utils.MimeTypeHelper.isMimeTypeKnown(mActivity, "image/*"));
		assertFalse(com.welvano.utils.MimeTypeHelper.isMimeTypeKnown(mActivity, "image/[x"));
	}

	@Test
	public void rotatingKeepsTheFilesTabFolderAndTheOpenTrackerEditor() throws Exception {
		String sha1 = multiFileTorrent();
		mService.setBigTorrent(sha1);
		// One tracker, so the editor opens with a single row.
		mService.setBigTrackerNames(new String[] {"http://127.0.0.1:9/announce"});
		filesTab(sha1, "show");
		select(ActivityTorrentStatus.MENU_TORRENT_SETTINGS);
		// Item 0 of the torrent settings list opens the tracker editor.
		shadowOf(latestDialog()).clickOnItem(0);
		// recreate() rebuilds the activity as a rotation does; the controller keeps its intent, so
		// mActivity must be read again.
		mController.recreate();
		mActivity = mController.get();
		waitFor(() -> menuItem(ActivityTorrentStatus.MENU_PAUSE_RESUME) != null);
		// Waits until the rebuilt files tab has rows, which shows it reopened the folder it had
		// before.
		waitFor(() -> !rows(filesList()).isEmpty());
		RecyclerView list = filesList();
		assertEquals(Arrays.asList("..", "Season 1", "Season 10", "abc", "abc.txt"), names(list));
		// the editor is back, and its Apply still reaches the engine
		AlertDialog edit = latestDialog();
		assertTrue(edit.isShowing());
		ListView rows = edit.findViewById(R.id.tracker_list_view);
		assertEquals(1, rows.getAdapter().getCount());
		// A fresh row view from the adapter is clicked so the removal goes through the adapter's
		// own listener.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.remove_tracker).performClick();
		click(edit, DialogInterface.BUTTON_POSITIVE);
		// Apply in the restored dialog still reaches the engine, which ends with no trackers.
		waitFor(() -> mService.getBigTrackerNames().length == 0);
	}

	@Test
	public void statusTabRefillsItsNewViewsWhenTheScreenRotates() throws Exception {
		TorrentInfo info = seeding("rotate", 2 * PIECE, null);
		open(info.sha1);
		View before = page(ActivityTorrentStatus.TorrentStatusFragmentPageAdapter.TORRENT_STATUS_POSITION);
		waitFor(() -> text(before, R.id.torrentName).length() > 0);
		Configuration landscape = new Configuration(mActivity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// A configuration change recreates the activity while retained fragments keep their state.
		mController.configurationChange(landscape);
		mActivity = mController.get();
		// the retained tab draws the status it kept in its new views, before a new poll arrives
		View v = mActivity.getSupportFragmentManager().findFragmentByTag("android:switcher:"
				+ R.id.pager_torrent_status + ":1").getView();
		assertEquals("rotate.bin", text(v, R.id.torrentName));
		assertEquals("100%\u00A0", text(v, R.id.progressPercent));
	}

	@Test
	public void tabsStoppedBeforeTheirConnectionArrivesUnbindIt() throws Exception {
		TorrentInfo info = seeding("unbind", 2 * PIECE, null);
		open(info.sha1);
		// the jump to PEERS starts the last three tabs and keeps the first three; with no main
		// looper turn no connection arrives, while the screen stops, starts and stops again
		TabLayout tabs = mActivity.findViewById(R.id.indicator_torrent_status);
		// Only the tab is selected, with no idle, so no service connection can be delivered before
		// the lifecycle calls below.
		tabs.getTabAt(ActivityTorrentStatus.TorrentStatusFragmentPageAdapter.TORRENT_PEER_INFO_POSITION).select();
		// Stop, restart, stop again: each start could bind once more, and each stop must undo
		// every bind, delivered or not.
		mController.pause().stop().restart().stop();
		List<String> stillBound = new ArrayList<>();
		for (int position = 1; position <= 5; position++) {
			Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag(
					"android:switcher:" + R.id.pager_torrent_status + ":" + position);
			// The tab fragments act as the ServiceConnection, so the shadow's bound list is
			// checked for the fragment itself.
			if (shadowOf(mApp).getBoundServiceConnections().contains(f)) {
				stillBound.add(f.getClass().getSimpleName());
			}
		}
		assertEquals(new ArrayList<String>(), stillBound);
		// Destroyed here, and the controller cleared, so tearDown does not pause a stopped
		// activity again.
		mController.destroy();
		mController = null;
	}

	@Test
	public void aForcedRefreshOfTheTrackerListTellsTheListView() throws Exception {
		TorrentInfo info = seeding("refresh", 2 * PIECE, "http://127.0.0.1:9/announce");
		open(info.sha1);
		View v = page(ActivityTorrentStatus.TorrentStatusFragmentPageAdapter.TORRENT_TRACKER_INFO_POSITION);
		ListView list = v.findViewById(R.id.tracker_list_view);
		waitFor(() -> list.getCount() == 4 && list.getChildCount() > 0);
		// two rows high, as on a small screen
		int rows = 2 * list.getChildAt(0).getHeight();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(rows, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, rows);
		// trackers applied as the edit dialog applies them; the user scrolls before the next poll
		mActivity.onApplyTrackers(new String[] {"http://127.0.0.1:10/announce"});
		list.scrollListBy(rows);
		// The count must come back to four rows, matching the adapter, once the list has been told
		// of the change.
		waitFor(() -> list.getCount() == 4);
	}

	// ------------------------------------------------------------------ menu

	@Test
	public void menuIsBuiltWhenTheServiceConnectsAfterTheFirstMenuPass() throws Exception {
		TorrentInfo info = seeding("late", 2 * PIECE, null);
		mService.setBigTorrent(info.sha1);
		Intent intent = new Intent(mApp, ActivityTorrentStatus.class).putExtra("p_sha1", info.sha1);
		// the window shows, and the menu is first asked for, before onStart binds the service
		mController = Robolectric.buildActivity(ActivityTorrentStatus.class, intent).create().visible();
		mActivity = mController.get();
		idle();
		// No menu items before the bind.
		assertNull(menuItem(ActivityTorrentStatus.MENU_PAUSE_RESUME));
		mController.start().postCreate(null).resume();
		waitFor(() -> menuItem(ActivityTorrentStatus.MENU_TORRENT_SETTINGS) != null);
		// Once the service connects the menu is rebuilt with all seven items.
		assertEquals(7, ((Toolbar) mActivity.findViewById(R.id.toolbar)).getMenu().size());
	}

	@Test
	public void menuPausesAndResumesTheTorrent() throws Exception {
		TorrentInfo info = seeding("pause", 2 * PIECE, null);
		open(info.sha1);
		MenuItem item = menuItem(ActivityTorrentStatus.MENU_PAUSE_RESUME);
		assertEquals(string(R.string.pause), item.getTitle().toString());
		select(ActivityTorrentStatus.MENU_PAUSE_RESUME);
		// Pausing runs in the engine, so the test waits for it, then checks the title now offers
		// resume.
		waitFor(() -> mService.isBigTorrentPaused());
		assertEquals(string(R.string.resume), menuItem(ActivityTorrentStatus.MENU_PAUSE_RESUME).getTitle().toString());
		select(ActivityTorrentStatus.MENU_PAUSE_RESUME);
		waitFor(() -> !mService.isBigTorrentPaused());
		assertEquals(string(R.string.pause), menuItem(ActivityTorrentStatus.MENU_PAUSE_RESUME).getTitle().toString());
	}

	@Test
	public void menuForceRecheckFindsDataLostOnDisk() throws Exception {
		TorrentInfo info = seeding("recheck", 4 * PIECE, null);
		open(info.sha1);
		try (RandomAccessFile f = new RandomAccessFile(new File(mRoot, "recheck/recheck.bin"), "rw")) {
			// Writes zeros at the start of index 1 (the second piece) after the torrent has
			// finished, which only a recheck can find.
			f.seek(PIECE);
			f.write(new byte[16]);
		}
		select(ActivityTorrentStatus.MENU_FORCE_RECHECK);
		AlertDialog confirm = latestDialog();
		// The confirmation warns about partial piece loss before the check starts.
		assertEquals(string(R.string.partial_piece_loss), String.valueOf(shadowOf(confirm).getMessage()));
		click(confirm, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> {
			BigTorrentStatus s = mService.getBigTorrentStatus();
			// Completed pieces drop from four to three and progress below 1 once the recheck has
			// run.
			return s.numberOfCompletedPieces == 3 && s.progress < 1f;
		});
		assertTrue(Arrays.equals(new boolean[] {true, false, true, true},
				mService.getBigTorrentPieceProgresses()));
	}

	@Test
	public void menuRemovesTheTorrentWithOrWithoutItsData() throws Exception {
		TorrentInfo keep = seeding("keep", 2 * PIECE, null);
		TorrentInfo gone = seeding("gone", 2 * PIECE, null);
		// The same steps run twice: "keep" with the delete-data box unchecked, "gone" with it
		// checked.
		for (TorrentInfo info : new TorrentInfo[] {keep, gone}) {
			open(info.sha1);
			select(ActivityTorrentStatus.MENU_REMOVE_TORRENT);
			AlertDialog dialog = latestDialog();
			// The confirmation names the torrent being removed.
			assertEquals(info.name,
					((TextView) dialog.findViewById(R.id.delete_message)).getText().toString());
			((CheckBox) dialog.findViewById(R.id.delete_data)).setChecked(info == gone);
			click(dialog, DialogInterface.BUTTON_POSITIVE);
			// Removal closes the screen at once, while the engine and database catch up, hence the
			// wait below.
			assertTrue(mActivity.isFinishing());
			assertEquals(string(R.string.torrent_remove_success), ShadowToast.getTextOfLatestToast());
			final String sha1 = info.sha1;
			waitFor(() -> mService.getTorrentInfo(sha1, false) == null && dbRow(sha1) == null);
		}
		assertTrue(new File(mRoot, "keep/keep.bin").exists());
		// Deletion of the data runs after removal, so the file's absence is awaited rather than
		// asserted.
		waitFor(() -> !new File(mRoot, "gone/gone.bin").exists());
	}

	@Test
	public void menuSharesTheMagnetLink() throws Exception {
		TorrentInfo info = seeding("share", 2 * PIECE, null);
		open(info.sha1);
		shadowOf(mApp).clearNextStartedActivities();
		select(ActivityTorrentStatus.MENU_SHARE_MAGNET_URI);
		Intent send = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		String magnet = send.getStringExtra(Intent.EXTRA_TEXT);
		// The shared text is the engine's own magnet URI, which starts with the v1 info-hash.
		assertEquals(mService.getBigTorrentMagnetUri(), magnet);
		assertTrue(magnet, magnet.startsWith("magnet:?xt=urn:btih:" + info.sha1));
	}

	@Test
	public void menuSavesTheTorrentFileToAChosenFolder() throws Exception {
		TorrentInfo info = seeding("save", 2 * PIECE, null);
		open(info.sha1);
		select(ActivityTorrentStatus.MENU_SAVE_TORRENT_FILE);
		AlertDialog chooser = latestDialog();
		// Choosing OK without moving saves into the chooser's starting folder, SD_CARD_ROOT, as
		// the path below expects.
		click(chooser, DialogInterface.BUTTON_POSITIVE);
		// Saved name: the torrent name, "_", the first 10 characters of the hash, then ".torrent".
		String name = "save.bin_" + info.sha1.substring(0, 10) + ".torrent";
		File saved = new File(TorrentDownloaderService.SD_CARD_ROOT, name);
		assertTrue(saved.exists());
		// Reading the saved file back yields the same hash, so the whole torrent was written.
		assertEquals(info.sha1, mService.getTorrentInfo(saved.getAbsolutePath(), true).sha1);
		assertEquals(string(R.string.torrent_file_save_success, name), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void torrentSettingsEditTheTrackers() throws Exception {
		TorrentInfo info = seeding("edit", 2 * PIECE, "http://127.0.0.1:9/announce");
		open(info.sha1);
		ClipboardManager clip = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
		// Clipboard text with a blank line and padded spaces, to be split into two trimmed tracker
		// URLs.
		clip.setText("http://127.0.0.1:10/announce\n\n  http://127.0.0.1:11/announce  \n");
		select(ActivityTorrentStatus.MENU_TORRENT_SETTINGS);
		shadowOf(latestDialog()).clickOnItem(0);
		AlertDialog edit = latestDialog();
		ListView rows = edit.findViewById(R.id.tracker_list_view);
		assertEquals(1, rows.getAdapter().getCount());
		// add from the clipboard: the second dialog is filled with it
		click(edit, DialogInterface.BUTTON_NEUTRAL);
		AlertDialog add = latestDialog();
		EditText text = add.findViewById(R.id.add_tracker_edittext);
		assertEquals(clip.getText().toString(), text.getText().toString());
		click(add, DialogInterface.BUTTON_POSITIVE);
		edit = latestDialog();
		rows = edit.findViewById(R.id.tracker_list_view);
		// One old tracker plus the two from the clipboard gives three rows.
		assertEquals(3, rows.getAdapter().getCount());
		// remove the first one, then apply
		View first = rows.getAdapter().getView(0, null, rows);
		first.findViewById(R.id.remove_tracker).performClick();
		click(edit, DialogInterface.BUTTON_POSITIVE);
		// Applying leaves the two clipboard trackers, in their order, once the engine has them.
		waitFor(() -> Arrays.equals(new String[] {"http://127.0.0.1:10/announce",
				"http://127.0.0.1:11/announce"}, mService.getBigTrackerNames()));
	}

	@Test
	public void torrentSettingsSetTheDownloadAndUploadLimits() throws Exception {
		TorrentInfo info = seeding("limits", 2 * PIECE, null);
		open(info.sha1);
		// Opened first so the test can watch the details tab pick up the new limits.
		View details = page(ActivityTorrentStatus.TorrentStatusFragmentPageAdapter.TORRENT_DETAIL_POSITION);
		setLimit(1, "300");
		setLimit(2, "40");
		// Limits are entered in KiB/s and stored in B/s: 300 * 1024 = 307200.
		assertEquals(300 * 1024, mService.getBigTorrentDownloadLimit());
		assertEquals(40 * 1024, mService.getBigTorrentUploadLimit());
		waitFor(() -> TorrentInfo.getSpeedLimitString(mApp, 300 * 1024, true)
				.equals(left(details.findViewById(R.id.speed_limits))));
		assertEquals(TorrentInfo.getSpeedLimitString(mApp, 40 * 1024, false),
				right(details.findViewById(R.id.speed_limits)));
	}

	@Test
	public void aLimitPastItsMaximumIsLoweredToTheMaximum() throws Exception {
		TorrentInfo info = seeding("maximum", 2 * PIECE, null);
		open(info.sha1);
		setLimit(1, "9999999");
		// 9999999 KiB/s is above the allowed maximum, so the engine gets 2097151 * 1024 =
		// 2147482624, still within int range.
		assertEquals(2097151 * 1024, mService.getBigTorrentDownloadLimit());
		setLimit(2, "-5");
		// A negative value is stored as 0.
		assertEquals(0, mService.getBigTorrentUploadLimit());
	}

	private void setLimit(int settingsItem, String kibPerSecond) {
		select(ActivityTorrentStatus.MENU_TORRENT_SETTINGS);
		// Item 1 of the settings list is the download limit and item 2 the upload limit, as the
		// two callers use them.
		shadowOf(latestDialog()).clickOnItem(settingsItem);
		AlertDialog dialog = latestDialog();
		// The dialog's content view is the bare EditText for the value.
		EditText value = (EditText) shadowOf(dialog).getView();
		value.setText(kibPerSecond);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void menuForceReannounceAnnouncesAgain() throws Exception {
		String tracker = startTracker();
		TorrentInfo info = seeding("reannounce", 2 * PIECE, tracker);
		// The first announce is awaited before the baseline is read, so only a later announce can
		// pass the check.
		waitFor(() -> mAnnounces.get() > 0);
		open(info.sha1);
		int before = mAnnounces.get();
		select(ActivityTorrentStatus.MENU_FORCE_REANNOUNCE);
		waitFor(() -> mAnnounces.get() > before);
	}

	// ------------------------------------------------------------------ a multi-file torrent

	/**
	 * "show/" with "Season 1/e1.bin", "Season 10/e1.bin", "abc" and "abc.txt", one piece each;
	 * only "Season 1/e1.bin" and "abc.txt" are on disk, so the engine downloads (no peers).
	 */
	private String multiFileTorrent() throws Exception {
		// Each file is one piece long; "Season 1" and "Season 10", "abc" and "abc.txt" share
		// prefixes to test that the tree keeps them apart.
		String[] paths = {"Season 1/e1.bin", "Season 10/e1.bin", "abc", "abc.txt"};
		boolean[] onDisk = {true, false, false, true};
		File dir = new File(mRoot, "files");
		ByteArrayOutputStream pieces = new ByteArrayOutputStream();
		StringBuilder files = new StringBuilder();
		// Fixed seed, so the data and its hashes are the same each run.
		Random random = new Random(7);
		for (int i = 0; i < paths.length; i++) {
			byte[] bytes = new byte[PIECE];
			random.nextBytes(bytes);
			// Piece hashes are SHA-1 of each file's bytes, since every file fills exactly one
			// piece; four files give 80 bytes.
			pieces.write(MessageDigest.getInstance("SHA-1").digest(bytes));
			if (onDisk[i]) {
				File f = new File(dir, "show/" + paths[i]);
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), bytes);
			}
			// Bencodes each file as d6:length…e4:pathl…ee, one byte string per path part.
			files.append("d6:lengthi").append(PIECE).append("e4:pathl");
			for (String part : paths[i].split("/")) {
				files.append(part.length()).append(':').append(part);
			}
			files.append("ee");
		}
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		// Info dictionary with the file list, name "show", the piece length and the hashes; their
		// length prefix counts raw bytes.
		t.write(("d4:infod5:filesl" + files + "e4:name4:show12:piece lengthi" + PIECE
				+ "e6:pieces" + pieces.size() + ":").getBytes(StandardCharsets.ISO_8859_1));
		t.write(pieces.toByteArray());
		t.write("ee".getBytes(StandardCharsets.US_ASCII));
		File torrent = new File(mRoot, "show.torrent");
		try (OutputStream out = new FileOutputStream(torrent)) {
			out.write(t.toByteArray());
		}
		// Saved to mRoot/files, so the on-disk files sit under files/show.
		TorrentInfo info = add(torrent, dir);
		// The loop ends once the engine holds the torrent and its state, without flag bits, is
		// neither 1 nor 2.
		waitFor(() -> {
			mService.setBigTorrent(info.sha1);
			byte state = SmallTorrentStatus.removeStatusFlags(mService.getBigTorrentState());
			return mService.getTorrentInfo(info.sha1, false) != null && state != 2 && state != 1;
		});
		return info.sha1;
	}

	private byte[] enginePriorities(String sha1) {
		TorrentDataFile[] files = mService.getTorrentInfo(sha1, false).files;
		byte[] p = new byte[files.length];
		for (TorrentDataFile f : files) {
			// Indexed by originalIndex so the array follows the torrent's file order whatever
			// order the engine lists files in.
			p[f.originalIndex] = f.priority;
		}
		return p;
	}

	/** Opens the screen on its FILES tab, which lists the one top folder, and opens that folder. */
	private View filesTab(String sha1, String folder) {
		open(sha1);
		// The files tab starts out at the root, where only the top folder is a row.
		waitFor(() -> rows(filesList()).size() == 1);
		View v = page(ActivityTorrentStatus.TorrentStatusFragmentPageAdapter.TORRENT_FILES_POSITION);
		RecyclerView list = v.findViewById(R.id.file_list);
		assertEquals(Arrays.asList(folder), names(list));
		rowNamed(list, folder).performClick();
		idle();
		return v;
	}

	/** The files tab's list, looked up afresh, in case the pager has given the tab a new view. */
	private RecyclerView filesList() {
		// A fresh lookup each call, since a rotation or recreation gives the tab a new view.
		return page(ActivityTorrentStatus.TorrentStatusFragmentPageAdapter.TORRENT_FILES_POSITION)
				.findViewById(R.id.file_list);
	}

	/** "path=priority" for each file the engine lists, in its order. */
	private List<String> enginePrioritiesByPath(String sha1) {
		List<String> p = new ArrayList<>();
		for (TorrentDataFile f : mService.getTorrentInfo(sha1, false).files) {
			p.add(f.path + "=" + f.priority);
		}
		return p;
	}

	private static List<View> rows(RecyclerView list) {
		// A fixed 480 by 2000 px layout makes the RecyclerView create child views for its rows
		// even though no window lays it out.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Only children with a name view are file or folder rows; others are skipped.
			if (row.findViewById(R.id.name) != null) {
				rows.add(row);
			}
		}
		return rows;
	}

	private static List<String> names(RecyclerView list) {
		List<String> names = new ArrayList<>();
		for (View row : rows(list)) {
			names.add(text(row, R.id.name));
		}
		return names;
	}

	private static View rowNamed(RecyclerView list, String name) {
		for (View row : rows(list)) {
			if (name.equals(text(row, R.id.name))) {
				return row;
			}
		}
		// Fails with the names that were found, so a missing row is easy to trace.
		throw new AssertionError("no row " + name + " in " + names(list));
	}

	private static String rowText(ListView list, int position, int id) {
		// A fresh row from the adapter, not a laid-out child, so rows outside the visible area can
		// be read too.
		View row = list.getAdapter().getView(position, null, list);
		return text(row, id);
	}
}
