/*
 * Exercises the torrent engine through the real TorrentDownloaderService and its add screens, with
 * its native library. Each test starts the service through AppTestSupport and works in the app's
 * cache folder. The tests read results from the service's list by index and from the
 * TorrentsDataSource rows, and poll with waitFor while the engine works on its own threads. The
 * download test adds a loopback HTTP tracker, kept in mSwarms, and a python seeder process;
 * tearDown stops the service first, then the seeder and the tracker. The restart test stops and
 * starts the service in both ways AppTestSupport offers: once keeping the engine session, once
 * shutting it down for good.
 */
package com.welvano.flud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welvano.customviews.OneSidedSectionView;
import com.welvano.libtorrent.PeerInfo;
import com.welvano.libtorrent.SmallTorrentStatus;
import com.welvano.libtorrent.TorrentDetails;
import com.welvano.libtorrent.TorrentInfo;
import com.welvano.libtorrent.TrackerInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The torrent engine through the service's public methods and the add screens, with the real
 * service and libclient: parsing, adding, the list and its actions, magnet links, a download over
 * loopback from a seeder the test starts, the big-torrent views and a restart of the service.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	private TorrentDownloaderService mService;
	private File mDir;
	private HttpServer mTracker;
	/**
	 * The python process from startSeeder. tearDown ends it and kills it forcibly when it has not
	 * exited after 5 s.
	 */
	private Process mSeeder;
	/** info_hash (hex) to the ports of the peers on 127.0.0.1 that announced it. */
	private final Map<String, Set<Integer>> mSwarms = new ConcurrentHashMap<>();

	@Before
	public void setUp() {
		mService = AppTestSupport.startService();
		// Every file the tests make lives under the app's cache folder.
		mDir = RuntimeEnvironment.getApplication().getCacheDir();
	}

	@After
	public void tearDown() throws Exception {
		AppTestSupport.stopService();
		if (mSeeder != null) {
			mSeeder.destroy();
			// waitFor(5, SECONDS) returns false when the process is still running, and only then
			// is it killed forcibly.
			if (!mSeeder.waitFor(5, TimeUnit.SECONDS)) {
				mSeeder.destroyForcibly();
			}
		}
		if (mTracker != null) {
			mTracker.stop(0);
		}
	}

	@Test
	public void torrentFileParsedAddedListedPausedResumedQueuedAndRemovedWithItsData()
			throws Exception {
		File dataX = new File(mDir, "x/x.bin");
		File torrentX = AppTestSupport.makeTorrent(dataX, 40000, null);
		// With true the argument is read as a file path; 784 shows that a data file which is not
		// bencoded gives null.
		TorrentInfo x = mService.getTorrentInfo(torrentX.getAbsolutePath(), true);
		assertEquals("x.bin", x.name);
		assertEquals(40000, x.size);
		assertEquals(1, x.numberOfFiles);
		// The hash is computed independently from the file's bytes by infoHash.
		assertEquals(infoHash(torrentX), x.sha1);
		assertEquals("made by a test", x.comment);
		// -1 here; makeTorrent writes no creation date key.
		assertEquals(-1, x.creationDate);
		assertEquals(1, x.files.length);
		assertEquals("x.bin", x.files[0].path);
		assertEquals(40000, x.files[0].size);
		assertEquals(0, x.files[0].originalIndex);
		// Files start at priority 1.
		assertEquals(1, x.files[0].priority);
		assertNull(mService.getTorrentInfo(dataX.getAbsolutePath(), true));
		// Set just as add() does before adding.
		x.torrentFilePath = torrentX.getAbsolutePath();

		// x's data is in its save path, so it checks as finished; y and z have none yet.
		String y = add(AppTestSupport.makeTorrent(new File(mDir, "src/y.bin"), 30000, null), "dl",
				false);
		// 0 for a torrent that was added.
		assertEquals(0, addAs(x, dataX.getParent(), false));
		String z = add(AppTestSupport.makeTorrent(new File(mDir, "src/z.bin"), 20000, null), "dl",
				false);
		// The same info a second time returns 1, and the count stays at three.
		assertEquals(1, addAs(x, dataX.getParent(), false));
		assertEquals(3, mService.getTorrentCount());
		// x's data is in its save path, so its check completes, and its row moves to state 2.
		waitFor(() -> mService.getFinishedTorrentCount() == 1
				&& dbState(x.sha1) == 2);
		assertEquals(2, mService.getQueuedTorrentCount());
		// x was added between y and z but is listed last, after the two queued torrents.
		assertEquals(Arrays.asList(y, z, x.sha1), listedHashes());
		SmallTorrentStatus finished = mService.getSmallTorrentStatus(2);
		assertEquals("x.bin", finished.name);
		// base() strips the flag bits, so the plain state can be compared with either finished
		// constant.
		assertTrue(base(finished.state) == SmallTorrentStatus.FINISHED
				|| base(finished.state) == SmallTorrentStatus.SEEDING);
		assertEquals(40000, finished.doneSize);
		SmallTorrentStatus queued = mService.getSmallTorrentStatus(0);
		assertEquals("y.bin", queued.name);
		assertFalse(queued.isPaused);
		assertEquals(30000, queued.totalSize);
		// A torrent waiting to download has state 1 in its row.
		assertEquals(1, dbState(y));

		// Pauses index 0 (y); index 1 (z) is left running.
		mService.pauseTorrent(0);
		waitFor(() -> mService.getSmallTorrentStatus(0).isPaused
				&& (mService.getSmallTorrentStatus(0).state & SmallTorrentStatus.PAUSED) != 0);
		assertFalse(mService.getSmallTorrentStatus(1).isPaused);
		mService.resumeTorrent(0);
		waitFor(() -> !mService.getSmallTorrentStatus(0).isPaused);

		// The in-memory list reorders at once, but the database order is written later, hence the
		// poll.
		mService.queueDown(0);
		assertEquals(Arrays.asList(z, y, x.sha1), listedHashes());
		waitFor(() -> hashesInDatabaseOrder().indexOf(z) < hashesInDatabaseOrder().indexOf(y));
		// Moves y back up: z, y, x becomes y, z, x.
		mService.queueUp(1);
		assertEquals(Arrays.asList(y, z, x.sha1), listedHashes());

		// As the main screen's action mode does: check the row, then remove with the data.
		assertTrue(new File(extDir(), x.sha1 + ".torrent").exists());
		mService.setTorrentChecked(2, true);
		assertEquals(1, mService.getCheckedTorrentsCount());
		// Removes the checked row with its data: the data file, the database row and the .torrent
		// copy go, and the checked count returns to 0.
		mService.removeCheckedTorrents(true, null);
		assertEquals(Arrays.asList(y, z), listedHashes());
		waitFor(() -> !dataX.exists() && dbRow(x.sha1) == null);
		assertEquals(0, mService.getCheckedTorrentsCount());
		assertFalse(new File(extDir(), x.sha1 + ".torrent").exists());
		assertNotNull(dbRow(y));
		// Found complete by its check, not downloaded: no completion was announced.
		assertFalse(broadcastSent("com.welvano.flud.ACTION_TORRENT_COMPLETE"));
		// Choosing a hash that is no longer listed leaves the big torrent invalid: null hash,
		// negative state.
		mService.setBigTorrent(x.sha1);
		assertFalse(mService.isBigTorrentValid());
		assertNull(mService.getBigSha1());
		assertTrue(mService.getBigTorrentState() < 0);
	}

	@Test
	public void magnetLinkParsedOnItsScreenAndAddedWaitsForMetadata() throws Exception {
		String hex = "0123456789abcdef0123456789abcdef01234567";
		String magnet = "magnet:?xt=urn:btih:" + hex + "&dn=Some%20Name";
		AddMagnetUriActivity screen = Robolectric.buildActivity(AddMagnetUriActivity.class,
				new Intent(RuntimeEnvironment.getApplication(),
						AddMagnetUriActivity.class).putExtra("magnet", magnet)).setup().get();
		OneSidedSectionView sha1 = screen.findViewById(R.id.sha1);
		// The screen fills the hash field asynchronously.
		waitFor(() -> !sha1.getText().isEmpty());
		assertEquals(hex, sha1.getText());
		assertEquals("Some Name", ((TextView) screen.findViewById(R.id.name)).getText().toString());
		// The same hash in base32, and links that carry none.
		assertEquals(hex, mService.getSha1FromMagnetUri(
				"magnet:?xt=urn:btih:AERUKZ4JVPG66AJDIVTYTK6N54ASGRLH"));
		// No xt parameter gives a null hash; 856 shows that a link with no dn gives a null name.
		assertNull(mService.getSha1FromMagnetUri("magnet:?dn=nothing"));
		assertNull(mService.getNameFromMagnetUri("magnet:?xt=urn:btih:" + hex));

		((CheckBox) screen.findViewById(R.id.sequential_download_checkbox)).setChecked(true);
		shadowOf(screen).clickMenuItem(1); // the screen's add item (OK)
		assertTrue(screen.isFinishing());
		assertEquals(1, mService.getTorrentCount());
		// The one listed torrent carries the link's hash.
		assertEquals(hex, mService.getSha1(0));
		// Polled until the torrent waits for metadata.
		waitFor(() -> base(mService.getSmallTorrentStatus(0).state)
				== SmallTorrentStatus.DOWNLOADING_METADATA);
		SmallTorrentStatus status = mService.getSmallTorrentStatus(0);
		assertEquals("Some Name", status.name);
		assertFalse(status.isPaused);
		// Looked up by hash (false), a magnet with no metadata yet gives no TorrentInfo.
		assertNull(mService.getTorrentInfo(hex, false));
		mService.setBigTorrent(hex);
		// The checkbox ticked on the screen reaches the engine as sequential download.
		assertTrue(mService.getBigTorrentDownloadSequentially());
		assertFalse(mService.getBigTorrentHasMetadata());
		TorrentJustEnoughInfo row = dbRow(hex);
		assertEquals(magnet, row.filePath);
		assertEquals("Some Name", row.name);
		// The row keeps the link as filePath, the dn name, and state 1.
		assertEquals(1, row.state);
	}

	@Test
	public void downloadFromALoopbackSeederThroughALoopbackTrackerAndItsBigTorrentViews()
			throws Exception {
		String announce = startTracker();
		// 5 * 65536 + 1000 = 328680 bytes. At the 65536 bytes per second the seeder is given, it
		// needs about five seconds to send the whole file.
		int size = 5 * 65536 + 1000;
		File seedData = new File(mDir, "seed/big.bin");
		File torrent = AppTestSupport.makeTorrent(seedData, size, announce);
		String sha1 = infoHash(torrent);
		// The seeder reads the data from seed/, the folder the data file is in.
		int seederPort = startSeeder(torrent, seedData.getParentFile(), 65536);
		// Waits until the tracker has the seeder's port under this hash, so the service's announce
		// returns it.
		waitFor(() -> mSwarms.getOrDefault(sha1, Collections.emptySet()).contains(seederPort));

		File saveDir = new File(mDir, "dl");
		TorrentInfo info = mService.getTorrentInfo(torrent.getAbsolutePath(), true);
		info.torrentFilePath = torrent.getAbsolutePath();
		// Added with sequential download on; the save folder mDir/dl starts without the data.
		assertEquals(0, addAs(info, saveDir.getAbsolutePath(), true));
		mService.setBigTorrent(sha1);
		// A concurrent set, since the listener may run on another thread; repeated reports of a
		// piece count once.
		Set<Integer> piecesReported = ConcurrentHashMap.newKeySet();
		mService.setOnBigTorrentPieceCompletedListener(piecesReported::add);
		assertTrue(mService.getBigTorrentDownloadSequentially());
		assertFalse(mService.isBigTorrentPaused());
		assertEquals(0, mService.getBigTorrentState() & SmallTorrentStatus.PAUSED);

		// While it downloads: the seeder among the peers, the tracker working.
		waitFor(() -> seederIn(mService.getBigPeerInfo(), seederPort));
		TrackerInfo[] trackers = mService.getBigTrackerInfo();
		assertEquals(1, trackers.length);
		assertEquals(announce, trackers[0].url);
		waitFor(() -> mService.getBigTrackerInfo()[0].status == TrackerInfo.WORKING);
		// Added from a file, the torrent has its metadata, so the lookup by hash succeeds.
		assertFalse(mService.getTorrentInfo(sha1, false) == null);

		// onTorrentFinished: the database, then the notification the user sees.
		waitFor(() -> mService.getFinishedTorrentCount() == 1 && dbState(sha1) == 2
				&& finishedNotificationShown("big.bin"));
		// The downloaded file matches the seeder's data byte for byte.
		assertArrayEquals(Files.readAllBytes(seedData.toPath()),
				Files.readAllBytes(new File(saveDir, "big.bin").toPath()));
		assertEquals(0, mService.getQueuedTorrentCount());
		SmallTorrentStatus listed = mService.getSmallTorrentStatus(0);
		assertEquals(sha1, listed.hash);
		assertTrue(base(listed.state) == SmallTorrentStatus.FINISHED
				|| base(listed.state) == SmallTorrentStatus.SEEDING);
		assertEquals(size, listed.doneSize);
		// A file-complete broadcast is sent, with the saved file's path in EXTRA_FILE_PATH.
		assertTrue(broadcastSent("com.welvano.flud.ACTION_FILE_COMPLETE"));
		assertEquals(new File(saveDir, "big.bin").getAbsolutePath(),
				lastBroadcast("com.welvano.flud.ACTION_FILE_COMPLETE").getStringExtra("EXTRA_FILE_PATH"));

		TorrentDetails details = mService.getBigTorrentDetails();
		assertEquals("big.bin", details.name);
		assertEquals(sha1, details.sha1);
		assertEquals(size, details.size);
		assertEquals(1, details.numberOfFiles);
		assertEquals(saveDir.getAbsolutePath(), mService.getBigTorrentStoragePath());
		assertEquals(0, mService.getBigTorrentRemainingSize());
		boolean[] pieces = mService.getBigTorrentPieceProgresses();
		// 16 KiB pieces rounded up: (328680 + 16383) / 16384 = 21, the last one holding 1000
		// bytes.
		assertEquals((size + 16383) / 16384, pieces.length);
		for (boolean piece : pieces) {
			assertTrue(piece);
		}
		// Every one of the 21 piece indexes reached the listener.
		assertEquals(pieces.length, piecesReported.size());
		// The single file is complete; null is the argument the test passes here.
		assertArrayEquals(new float[] {1f}, mService.getBigTorrentFileProgress(null), 0f);

		// The torrent has one file, so the array holds one priority.
		mService.setBigFilePriorities(new byte[] {7});
		waitFor(() -> mService.getTorrentInfo(sha1, false).files[0].priority == 7);
		// The priority change leaves the row and the finished count as they were.
		assertEquals(2, dbState(sha1));
		assertEquals(1, mService.getFinishedTorrentCount());
	}

	@Test
	public void restartFindsTheTorrentsAgainFromTheDatabaseAndResumeData() throws Exception {
		File dataX = new File(mDir, "x/x.bin");
		// x saves to mDir/x, where its data is, so it checks as finished; y gets mDir/dl with
		// sequential on.
		String x = add(AppTestSupport.makeTorrent(dataX, 40000, null), "x", false);
		String y = add(AppTestSupport.makeTorrent(new File(mDir, "src/y.bin"), 30000, null), "dl",
				true);
		waitFor(() -> mService.getFinishedTorrentCount() == 1 && dbState(x) == 2);
		// Index 0 is y here; it is listed ahead of the finished x.
		mService.pauseTorrent(0);
		waitFor(() -> mService.getSmallTorrentStatus(0).isPaused);

		// Stopped as Android stops it (not forced): the engine session outlives the service.
		AppTestSupport.stopServiceKeepingSession();
		mService = AppTestSupport.startService();
		// With the session kept, the new service finds both torrents again, in the same order and
		// with y still paused.
		waitFor(() -> mService.getTorrentCount() == 2);
		assertEquals(Arrays.asList(y, x), listedHashes());
		assertTrue(mService.getSmallTorrentStatus(0).isPaused);

		// Shut down for good: the next start reads the database and the resume data.
		AppTestSupport.stopService();
		// The forced stop leaves resume data for y in the external files dir.
		assertTrue(new File(extDir(), y + ".fastresume").isFile());
		mService = AppTestSupport.startService();
		assertEquals(Arrays.asList(y, x), listedHashes());
		// y counts as queued while paused.
		assertEquals(1, mService.getQueuedTorrentCount());
		// x's data is checked again after the load, until it reaches finished or beyond.
		waitFor(() -> base(mService.getSmallTorrentStatus(1).state) >= SmallTorrentStatus.FINISHED);
		SmallTorrentStatus paused = mService.getSmallTorrentStatus(0);
		assertTrue(paused.isPaused);
		assertEquals("y.bin", paused.name);
		assertEquals(40000, mService.getSmallTorrentStatus(1).doneSize);

		mService.setBigTorrent(y);
		// Removes y without its data; its row and its resume file go, and x's data stays.
		mService.removeBigTorrent(false);
		waitFor(() -> dbRow(y) == null);
		assertEquals(Collections.singletonList(x), listedHashes());
		assertFalse(new File(extDir(), y + ".fastresume").exists());
		assertTrue(dataX.exists());
		// Loading a finished torrent announced no completion.
		assertFalse(broadcastSent("com.welvano.flud.ACTION_TORRENT_COMPLETE"));
	}

	// ------------------------------------------------------------------ helpers

	/** Adds a .torrent as the add screen does (parsed, then added with a save path); its hash. */
	private String add(File torrent, String saveDir, boolean sequential) {
		// true: read as a file path.
		TorrentInfo info = mService.getTorrentInfo(torrent.getAbsolutePath(), true);
		info.torrentFilePath = torrent.getAbsolutePath();
		assertEquals(0, addAs(info, new File(mDir, saveDir).getAbsolutePath(), sequential));
		return info.sha1;
	}

	private int addAs(TorrentInfo info, String savePath, boolean sequential) {
		info.savePath = savePath;
		// Returns addTorrent's code, 0 when added and 1 when already present, as the first test
		// shows.
		return mService.addTorrent(info, null, sequential);
	}

	private List<String> listedHashes() {
		List<String> hashes = new ArrayList<>();
		// Hashes in the service's list order, by index.
		for (int i = 0; i < mService.getTorrentCount(); i++) {
			hashes.add(mService.getSha1(i));
		}
		return hashes;
	}

	private static int base(byte state) {
		// Clears the 0x60 bits, the flags set alongside the plain state, such as PAUSED; the rest
		// compares with the plain constants.
		return state & ~0x60;
	}

	private static TorrentJustEnoughInfo dbRow(String sha1) {
		// A separate data source per lookup, closed in finally.
		TorrentsDataSource db = new TorrentsDataSource(RuntimeEnvironment.getApplication());
		db.open();
		try {
			return db.getTorrent(sha1);
		} finally {
			db.close();
		}
	}

	private static int dbState(String sha1) {
		TorrentJustEnoughInfo row = dbRow(sha1);
		// -1 when the hash has no row.
		return row == null ? -1 : row.state;
	}

	private static List<String> hashesInDatabaseOrder() {
		TorrentsDataSource db = new TorrentsDataSource(RuntimeEnvironment.getApplication());
		db.open();
		try {
			List<String> hashes = new ArrayList<>();
			// Hashes in the order getAllTorrents returns them, used to see a queue move reach the
			// database.
			for (TorrentJustEnoughInfo row : db.getAllTorrents()) {
				hashes.add(row.sha1);
			}
			return hashes;
		} finally {
			db.close();
		}
	}

	private static File extDir() {
		return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
	}

	private static void waitFor(Callable<Boolean> condition) {
		AppTestSupport.waitFor(condition);
	}

	/** SHA-1 of the info dictionary, the last value of the torrents makeTorrent writes. */
	private static String infoHash(File torrent) throws Exception {
		byte[] t = Files.readAllBytes(torrent.toPath());
		// ISO-8859-1 maps each byte to one char, so a string index equals the byte offset.
		String s = new String(t, StandardCharsets.ISO_8859_1);
		// "4:info" is 6 chars, so start lands on the 'd' that opens the info dictionary.
		int start = s.indexOf("4:infod") + 6;
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		// Stops one byte short of the end, leaving out the outer dictionary's closing 'e'; info is
		// the last key makeTorrent writes.
		sha1.update(t, start, t.length - 1 - start);
		return hex(sha1.digest());
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// & 0xff gives 0 to 255, so each byte becomes exactly two lowercase digits, e.g. -1
			// gives "ff".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static boolean seederIn(PeerInfo[] peers, int port) {
		// Null is read as an empty peer list.
		for (PeerInfo peer : peers == null ? new PeerInfo[0] : peers) {
			if (peer.ipAddress.equals("127.0.0.1:" + port)) {
				return true;
			}
		}
		return false;
	}

	private static Intent lastBroadcast(String action) {
		Intent last = null;
		// Scans all broadcasts recorded so far and keeps the last match, or null when none
		// matches.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				last = intent;
			}
		}
		return last;
	}

	private static boolean broadcastSent(String action) {
		return lastBroadcast(action) != null;
	}

	private static boolean finishedNotificationShown(String name) {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) app.getSystemService(
				Context.NOTIFICATION_SERVICE);
		List<Notification> shown;
		try { // the service's thread may be posting one meanwhile
			shown = new ArrayList<>(shadowOf(manager).getAllNotifications());
		} catch (ConcurrentModificationException e) {
			return false;
		}
		for (Notification n : shown) {
			// Matches on the text holding the torrent name and on the torrent_finished title.
			if (name.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
					&& app.getString(R.string.torrent_finished).equals(
							String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An HTTP tracker on 127.0.0.1: each announce records the peer's port under its info_hash and
	 * is answered with the other peers (compact form). Returns the announce URL.
	 */
	private String startTracker() throws Exception {
		// Port 0 on loopback lets the system choose a free port; the announce URL carries it.
		mTracker = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mTracker.createContext("/announce", exchange -> {
			String hash = null;
			int port = 0;
			// The raw query keeps the percent escapes, so the info_hash bytes can be decoded one
			// by one.
			for (String param : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] kv = param.split("=", 2);
				if (kv[0].equals("info_hash")) {
					// info_hash is 20 raw bytes, percent-encoded. Decoding as ISO-8859-1 turns
					// each into one char and back into the same byte, so hex yields the 40-digit
					// form infoHash gives.
					hash = hex(URLDecoder.decode(kv[1], "ISO-8859-1")
							.getBytes(StandardCharsets.ISO_8859_1));
				} else if (kv[0].equals("port")) {
					port = Integer.parseInt(kv[1]);
				}
			}
			// One concurrent set per hash, created on its first announce.
			Set<Integer> swarm = mSwarms.computeIfAbsent(hash, k -> ConcurrentHashMap.newKeySet());
			ByteArrayOutputStream peers = new ByteArrayOutputStream();
			for (int other : swarm) {
				if (other != port) {
					// Compact peer form: 4 address bytes and a 2-byte big-endian port, e.g. port
					// 6881 gives 0x1A, 0xE1.
					peers.write(new byte[] {127, 0, 0, 1, (byte) (other >> 8), (byte) other}, 0, 6);
				}
			}
			// Recorded after the reply is built, so a peer is never sent back its own port.
			swarm.add(port);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Bencoded reply with a 1800 s interval and a peers string of 6 bytes per peer, e.g.
			// two others give "5:peers12:".
			body.write(("d8:intervali1800e5:peers" + peers.size() + ":")
					.getBytes(StandardCharsets.US_ASCII));
			peers.writeTo(body);
			body.write('e');
			exchange.sendResponseHeaders(200, body.size());
			try (OutputStream out = exchange.getResponseBody()) {
				body.writeTo(out);
			}
		});
		mTracker.start();
		return "http://127.0.0.1:" + mTracker.getAddress().getPort() + "/announce";
	}

	/**
	 * Starts src/test/resources/seeder.py on the torrent's data (uploading at most the given
	 * bytes per second, for at most 90 s) and returns its port once its data is checked.
	 */
	private int startSeeder(File torrent, File dataDir, int uploadLimit) throws Exception {
		// Prefers /usr/bin/python3 when it is executable, else whatever python3 the PATH gives.
		String python = new File("/usr/bin/python3").canExecute() ? "/usr/bin/python3" : "python3";
		mSeeder = new ProcessBuilder(python, new File("src/test/resources/seeder.py")
				.getAbsolutePath(), torrent.getAbsolutePath(), dataDir.getAbsolutePath(),
				String.valueOf(uploadLimit), "90").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(mSeeder.getInputStream(),
				StandardCharsets.UTF_8));
		// Blocks until the seeder prints its port, then its "seeding" line, which it does after
		// checking its data.
		String port = out.readLine();
		String seeding = out.readLine();
		// Any other output, or an early exit, fails the test with both lines in the message.
		if (port == null || !port.matches("\\d+") || !"seeding".equals(seeding)) {
			throw new AssertionError("the seeder did not start (python3-libtorrent?): " + port
					+ " " + seeding);
		}
		return Integer.parseInt(port);
	}
}
