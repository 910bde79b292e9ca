/*
 * Drives the RSS feed screens and the download service under Robolectric, against a local HTTP
 * server that the test starts. setUp starts the server before the service, so the service's first
 * feed fetches can reach it. The server answers /feed.xml from mFeedBody and every other path from
 * mFiles, and counts each request per path in mHits. Tests change mFeedBody between fetches and
 * then check three things: the requests that reached the server, the rows in the database read
 * through TorrentsDataSource, and what the service and screens report. waitUntil moves the main
 * looper's clock forward so that posted work and the screens' polling get to run.
 */
package com.welvano.flud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welvano.customviews.OneSidedSectionView;
import com.welvano.flud.fragments.FeedStatusFragment;
import com.welvano.libtorrent.BigFeedStatus;
import com.welvano.libtorrent.FeedDatabaseInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * RSS feeds through the feed screens and the service, against a feed and .torrent files served by
 * the test on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
	/**
	 * Forty hex characters, the length of a hex SHA-1 info-hash. These hashes appear only in
	 * magnet links and never as served files.
	 */
	private static final String HASH_A = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
	private static final String HASH_B = "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb";

	/**
	 * Replaced by a fresh service when a test restarts it.
	 */
	private TorrentDownloaderService mService;
	private HttpServer mServer;
	private String mBase;
	/**
	 * Written on the test thread and read on the server's handler thread, so each fetch sees the
	 * body set most recently.
	 */
	private volatile String mFeedBody = "";
	/**
	 * Keyed by request path, such as "/t/linked.bin.torrent"; a path with no entry gets a 404.
	 */
	private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
	/**
	 * Counts every request per path, 404s included, so a test can prove that a link was never
	 * fetched.
	 */
	private final Map<String, AtomicInteger> mHits = new ConcurrentHashMap<>();
	/**
	 * Holds both the data files behind the served torrents and the feeds' save folders.
	 */
	private final File mDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "feeds");

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 asks for the system default.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A single context on "/" receives every path.
		mServer.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			hits(path).incrementAndGet();
			// The feed body is read at each request rather than cached, so a change takes effect
			// on the next fetch.
			byte[] body = path.equals("/feed.xml")
					? mFeedBody.getBytes(StandardCharsets.UTF_8) : mFiles.get(path);
			if (body == null) {
				// A length of -1 sends the headers with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
		mService = AppTestSupport.startService();
	}

	@After
	public void tearDown() {
		// The service stops first, so nothing it does on stopping can hit a closed server.
		AppTestSupport.stopService();
		mServer.stop(0);
	}

	/**
	 * putIfAbsent followed by get gives every caller the same counter, even when the handler
	 * thread races the test. Reading the count does not increment it, so a path never requested
	 * reads 0.
	 */
	private AtomicInteger hits(String path) {
		mHits.putIfAbsent(path, new AtomicInteger());
		return mHits.get(path);
	}

	/** Serves a .torrent made for a data file of that name under /t/; returns its info-hash. */
	private String serveTorrent(String name) throws Exception {
		File torrent = AppTestSupport.makeTorrent(new File(mDir, "data/" + name), 20000, null);
		mFiles.put("/t/" + name + ".torrent", Files.readAllBytes(torrent.toPath()));
		// The expected hash comes from the service's own parse of the file, so comparisons match
		// what the engine computes.
		return mService.getTorrentInfo(torrent.getAbsolutePath(), true).sha1;
	}

	/** Adds an auto-download feed of /feed.xml that saves into a folder of that name; returns it. */
	private File addAutoDownloadFeed(String name, String folderName, String regex) {
		File folder = new File(mDir, folderName);
		// mkdirs returns false when the folder already exists, which is why isDirectory is checked
		// as well.
		assertTrue(folder.mkdirs() || folder.isDirectory());
		// The true argument turns on auto-download, as a later test confirms by reading
		// autoDownload back from the database.
		assertTrue(mService.addUpdateFeed(name, mBase + "/feed.xml", true, folder.getAbsolutePath(), regex));
		return folder;
	}

	private static String magnet(String hash, String name) {
		// For example, magnet(HASH_A, "Show.A") gives "magnet:?xt=urn:btih:aaaa…a&dn=Show.A".
		return "magnet:?xt=urn:btih:" + hash + "&dn=" + name;
	}

	/** An RSS 2.0 document; items are title/link pairs, a link ending in .torrent goes in an enclosure. */
	private static String rss(String... titleLink) {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?>\n<rss version=\"2.0\"><channel>"
				+ "<title>Test feed</title>\n");
		// Arguments are read in pairs, so an odd count fails at titleLink[i + 1]. With no
		// arguments the result is a channel with no items.
		for (int i = 0; i < titleLink.length; i += 2) {
			// Escaping "&" keeps a magnet link's query valid XML. Titles are inserted unescaped.
			String link = titleLink[i + 1].replace("&", "&amp;");
			s.append("<item><title>").append(titleLink[i]).append("</title>");
			// Any link that does not start with "magnet:" goes into an enclosure, including links
			// without a scheme.
			if (link.startsWith("magnet:")) {
				s.append("<link>").append(link).append("</link>");
			} else {
				s.append("<enclosure url=\"").append(link)
						.append("\" type=\"application/x-bittorrent\"/>");
			}
			s.append("</item>\n");
		}
		return s.append("</channel></rss>\n").toString();
	}

	/** Runs the main looper, its clock moving on (so the screens' 1.5 s polls run), until true. */
	private static void waitUntil(Callable<Boolean> condition) {
		// Each poll first advances the main looper by 100 ms and runs whatever falls due, then
		// tests the condition. Passing () -> true therefore just lets pending main-thread work
		// run.
		AppTestSupport.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.call();
		});
	}

	private static Intent intent(Class<?> type) {
		return new Intent(RuntimeEnvironment.getApplication(), type);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String string(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	private static List<FeedDatabaseInfo> databaseFeeds() {
		// Each helper opens its own read-only connection and closes it in finally, so every check
		// reads what the service has stored by then.
		TorrentsDataSource data = new TorrentsDataSource(RuntimeEnvironment.getApplication());
		data.openReadOnly();
		try {
			return data.getAllFeeds();
		} finally {
			data.close();
		}
	}

	private static FeedDatabaseInfo databaseFeed(String link) {
		TorrentsDataSource data = new TorrentsDataSource(RuntimeEnvironment.getApplication());
		data.openReadOnly();
		try {
			return data.getFeed(link);
		} finally {
			data.close();
		}
	}

	private static boolean torrentInDatabase(String sha1) {
		TorrentsDataSource data = new TorrentsDataSource(RuntimeEnvironment.getApplication());
		data.openReadOnly();
		try {
			return data.queryIsAlreadyPresent(sha1);
		} finally {
			data.close();
		}
	}

	private static FeedsMainActivity openFeeds() {
		// setup() runs the activity through create, start and resume.
		FeedsMainActivity activity =
				Robolectric.buildActivity(FeedsMainActivity.class, intent(FeedsMainActivity.class))
						.setup().get();
		// Lets the service binding and the first filling of the list happen before the caller
		// looks at the screen.
		waitUntil(() -> true);
		return activity;
	}

	private static ListView list(android.app.Activity activity) {
		// The feed list screen and the feed status screen both use this id for their list.
		return activity.findViewById(R.id.feedList);
	}

	/** The row the list shows at that position, once laid out. */
	private static View row(ListView list, int position) {
		// A ListView creates child views only after layout. getChildAt counts visible children, so
		// a position matches an adapter position only while the list is unscrolled.
		waitUntil(() -> list.getChildCount() > position);
		return list.getChildAt(position);
	}

	/** Opens the add dialog from the menu, fills it in and presses OK. */
	private static void addFromDialog(FeedsMainActivity activity, String link, String name) {
		// The title check below shows that this menu entry opens the add dialog.
		shadowOf(activity).clickMenuItem(Menu.FIRST);
		waitUntil(() -> true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(string(R.string.add_feed), shadowOf(dialog).getTitle().toString());
		((EditText) dialog.findViewById(R.id.feedLink)).setText(link);
		((EditText) dialog.findViewById(R.id.feedName)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> true);
		// The dialog closes on OK even when the input is refused, as the blank-link test relies
		// on.
		assertFalse(dialog.isShowing());
	}

	/** Long-presses the feed row and picks an entry of R.array.feed_options. */
	private static void feedOption(ListView list, int position, int option) {
		// The long-click listener is called directly, with the row that is on screen and an id of
		// 0.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, 0);
		// The tests use option 1 to edit, option 2 to clean and option 3 to remove.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
		waitUntil(() -> true);
	}

	@Test
	public void feedAddedFromTheDialogShowsItsStatusAndItemsWhichOpenTheAddScreens()
			throws Exception {
		String linkedHash = serveTorrent("linked.bin");
		// java.net.URI rejects the "|"; the part after "#" is not sent to the server.
		String rejectedLink = mBase + "/t/linked.bin.torrent#part|1";
		try {
			new URI(rejectedLink);
			fail("java.net.URI should reject " + rejectedLink);
		} catch (URISyntaxException expected) {
		}
		// The feed holds one magnet item, carried in <link>, and one torrent item, carried in an
		// enclosure.
		mFeedBody = rss("Magnet item", magnet(HASH_A, "Magnet.Name"), "Link item", rejectedLink);
		String feedLink = mBase + "/feed.xml";

		FeedsMainActivity feeds = openFeeds();
		addFromDialog(feeds, feedLink, "My feed");

		assertEquals("My feed", databaseFeed(feedLink).name);
		assertEquals(1, mService.getFeedCount());
		assertEquals(feedLink, mService.getSmallFeedStatus(0).getUrl());
		ListView feedList = list(feeds);
		View row = row(feedList, 0);
		assertEquals("My feed", text(row, R.id.feed_title));
		assertEquals(feedLink, text(row, R.id.feed_link));
		// Formatting with an empty argument yields the status prefix, which appears once the first
		// fetch has finished.
		String lastUpdated = string(R.string.last_updated_on, "");
		waitUntil(() -> text(row(feedList, 0), R.id.feed_status).startsWith(lastUpdated));

		feedList.performItemClick(row(feedList, 0), 0, 0);
		// Robolectric records started activities without launching them, so each screen is built
		// here from the recorded intent.
		Intent started = shadowOf(feeds).getNextStartedActivity();
		assertEquals(FeedStatusActivity.class.getName(), started.getComponent().getClassName());
		FeedStatusActivity status =
				Robolectric.buildActivity(FeedStatusActivity.class, started).setup().get();
		assertEquals("My feed", status.getSupportActionBar().getTitle().toString());
		ListView items = list(status);
		assertEquals("Magnet item", text(row(items, 0), R.id.title));
		assertEquals(magnet(HASH_A, "Magnet.Name"), text(row(items, 0), R.id.hash));
		assertEquals("Link item", text(row(items, 1), R.id.title));
		assertEquals(2, items.getCount());

		items.performItemClick(row(items, 0), 0, 0);
		started = shadowOf(status).getNextStartedActivity();
		assertEquals(AddMagnetUriActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(magnet(HASH_A, "Magnet.Name"), started.getStringExtra("magnet"));
		AddMagnetUriActivity addMagnet =
				Robolectric.buildActivity(AddMagnetUriActivity.class, started).setup().get();
		waitUntil(() -> true);
		assertFalse(addMagnet.isFinishing());
		assertEquals("Magnet.Name", ((TextView) addMagnet.findViewById(R.id.name)).getText().toString());

		items.performItemClick(row(items, 1), 1, 0);
		started = shadowOf(status).getNextStartedActivity();
		assertEquals(AddTorrentActivity.class.getName(), started.getComponent().getClassName());
		// The link reaches the add screen unchanged, even though java.net.URI would reject it.
		assertEquals(rejectedLink, started.getStringExtra("t_link"));
		AddTorrentActivity addTorrent =
				Robolectric.buildActivity(AddTorrentActivity.class, started).setup().get();
		// The indicator and the sha1 view together show that the torrent was downloaded and
		// parsed.
		waitUntil(() -> addTorrent.findViewById(R.id.indicator_add_torrent).getVisibility()
				== View.VISIBLE && addTorrent.findViewById(R.id.sha1) != null);
		assertFalse(addTorrent.isFinishing());
		// Exactly one request arrived, counted under the path without its fragment, which is how
		// the served file was found.
		assertEquals(1, hits("/t/linked.bin.torrent").get());
		assertEquals("linked.bin", ((TextView) addTorrent.findViewById(R.id.name)).getText().toString());
		assertEquals(linkedHash,
				((OneSidedSectionView) addTorrent.findViewById(R.id.sha1)).getText());
	}

	@Test
	public void autoDownloadAddsExactlyTheItemsMatchingTheRegex() throws Exception {
		// Only this torrent file matches the regex.
		String matchingHash = serveTorrent("show.d.bin");
		// Served only so that the test can prove it is never requested.
		serveTorrent("show.c.bin");
		// The non-matching link comes first, so it would have been fetched before the matching one.
		mFeedBody = rss("Show A 720p", magnet(HASH_A, "Show.A"),
				"Show B 1080p", magnet(HASH_B, "Show.B"),
				"Show C 1080p", mBase + "/t/show.c.bin.torrent",
				"Show D 720P", mBase + "/t/show.d.bin.torrent");
		// "Show D 720P" differs in case from the regex "720p" yet is expected to be added, so the
		// match ignores case. The 1080p items must be skipped.
		File folder = addAutoDownloadFeed("Shows", "auto", "720p");

		waitUntil(() -> torrentInDatabase(HASH_A) && torrentInDatabase(matchingHash));
		assertEquals(string(R.string.success_from_feed), ShadowToast.getTextOfLatestToast());
		// Exactly two torrents: the matching magnet item and the matching file item.
		assertEquals(2, mService.getTorrentCount());
		assertNotNull(mService.getSmallTorrentStatusSha1(HASH_A));
		assertNotNull(mService.getSmallTorrentStatusSha1(matchingHash));
		assertFalse(torrentInDatabase(HASH_B));
		// The non-matching enclosure was filtered out before any download.
		assertEquals(0, hits("/t/show.c.bin.torrent").get());
		TorrentsDataSource data = new TorrentsDataSource(RuntimeEnvironment.getApplication());
		data.openReadOnly();
		try {
			// Both the magnet item and the file item save into the feed's folder.
			assertEquals(folder.getAbsolutePath(), data.getTorrent(matchingHash).savePath);
			assertEquals(folder.getAbsolutePath(), data.getTorrent(HASH_A).savePath);
		} finally {
			data.close();
		}
	}

	@Test
	public void autoDownloadGoesOnPastAnItemWhoseLinkHasNoScheme() throws Exception {
		// The first link has no scheme and nothing is served for it. The test passes only if the
		// magnet item after it is still added.
		mFeedBody = rss("Relative", "t/relative.bin.torrent", "After it", magnet(HASH_A, "After.It"));
		addAutoDownloadFeed("Mixed", "auto4", null);
		waitUntil(() -> torrentInDatabase(HASH_A));
	}

	@Test
	public void aSecondFetchReportsOnlyTheNewItem() throws Exception {
		String first = serveTorrent("first.bin");
		String second = serveTorrent("second.bin");
		mFeedBody = rss("First", mBase + "/t/first.bin.torrent");
		addAutoDownloadFeed("Series", "auto2", null);
		waitUntil(() -> torrentInDatabase(first));

		// The old item comes first, so downloading it again would come before the new one.
		mFeedBody = rss("First", mBase + "/t/first.bin.torrent",
				"Second", mBase + "/t/second.bin.torrent");
		FeedsMainActivity feeds = openFeeds();
		// The row's refresh button starts a second fetch of the feed.
		row(list(feeds), 0).findViewById(R.id.refresh_button).performClick();
		waitUntil(() -> torrentInDatabase(second));

		// One fetch when the feed was added and one from the refresh.
		assertEquals(2, hits("/feed.xml").get());
		// The item already seen is not downloaded a second time.
		assertEquals(1, hits("/t/first.bin.torrent").get());
		assertEquals(1, hits("/t/second.bin.torrent").get());
		assertEquals(2, mService.getTorrentCount());
		// The feed now keeps both items.
		assertEquals(2, mService.getBigFeedStatus(0).items.length);
	}

	@Test
	public void afterARestartAFeedDownloadsOnlyTheItemsItHasNotSeen() throws Exception {
		String removed = serveTorrent("harbor.1.1080p.bin");
		String later = serveTorrent("harbor.2.1080p.bin");
		mFeedBody = rss("Harbor 1 1080p", mBase + "/t/harbor.1.1080p.bin.torrent");
		addAutoDownloadFeed("Harbor", "auto3", "harbor.*1080p");
		waitUntil(() -> torrentInDatabase(removed));
		// Selects the torrent that removeBigTorrent then acts on.
		mService.setBigTorrent(removed);
		mService.removeBigTorrent(false);
		waitUntil(() -> !torrentInDatabase(removed) && mService.getTorrentCount() == 0);

		AppTestSupport.stopService();
		mService = AppTestSupport.startService();
		// the start fetches the feed: nothing in it is new
		waitUntil(() -> hits("/feed.xml").get() == 2 && !mService.getSmallFeedStatus(0).isUpdating());
		// The restarted service still reports only the one item it has seen.
		assertEquals(1, mService.getBigFeedStatus(0).items.length);
		// The new item comes first, and the old item is still listed after it.
		mFeedBody = rss("Harbor 2 1080p", mBase + "/t/harbor.2.1080p.bin.torrent",
				"Harbor 1 1080p", mBase + "/t/harbor.1.1080p.bin.torrent");
		mService.updateFeed(0);
		waitUntil(() -> torrentInDatabase(later));
		// The only request for the old torrent is the one from before the restart, so its removal
		// did not make it new again.
		assertEquals(1, hits("/t/harbor.1.1080p.bin.torrent").get());
		assertFalse(torrentInDatabase(removed));
		assertEquals(1, mService.getTorrentCount());
	}

	@Test
	public void editingCleaningAndRemovingAFeedChangeTheListTheDatabaseAndTheEngine() {
		String feedLink = mBase + "/feed.xml";
		mFeedBody = rss("Old", magnet(HASH_A, "Old"), "Kept", magnet(HASH_B, "Kept"));
		// Added without auto-download, folder or regex.
		assertTrue(mService.addUpdateFeed("Before", feedLink, false, null, null));
		FeedsMainActivity feeds = openFeeds();
		ListView feedList = list(feeds);
		// Both items are listed once the first fetch completes.
		waitUntil(() -> mService.getBigFeedStatus(0).items.length == 2);

		// Edit: the link is locked, the rest changes.
		feedOption(feedList, 0, 1);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.edit_feed), shadowOf(edit).getTitle().toString());
		EditText link = edit.findViewById(R.id.feedLink);
		assertEquals(feedLink, link.getText().toString());
		// The link field is shown but disabled, so the feed keeps its link.
		assertFalse(link.isEnabled());
		((EditText) edit.findViewById(R.id.feedName)).setText("After");
		((CheckBox) edit.findViewById(R.id.autoDownload)).setChecked(true);
		((CheckBox) edit.findViewById(R.id.matchRegex)).setChecked(true);
		((EditText) edit.findViewById(R.id.regex)).setText("Kept");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "After".equals(text(row(feedList, 0), R.id.feed_title)));
		FeedDatabaseInfo info = databaseFeed(feedLink);
		assertEquals("After", info.name);
		assertTrue(info.autoDownload);
		assertEquals("Kept", info.regex);
		// Editing updated the single feed row rather than adding a second one.
		assertEquals(1, databaseFeeds().size());
		assertEquals(1, mService.getFeedCount());
		assertEquals(feedLink, mService.getSmallFeedStatus(0).getUrl());

		// Clean: the item that the latest fetch no longer has goes.
		mFeedBody = rss("Kept", magnet(HASH_B, "Kept"));
		row(feedList, 0).findViewById(R.id.refresh_button).performClick();
		waitUntil(() -> hits("/feed.xml").get() == 2 && !mService.getSmallFeedStatus(0).isUpdating());
		// Fetching alone keeps the item that dropped out of the feed; only cleaning removes it.
		assertEquals(2, mService.getBigFeedStatus(0).items.length);
		feedOption(feedList, 0, 2);
		BigFeedStatus cleaned = mService.getBigFeedStatus(0);
		assertEquals(1, cleaned.items.length);
		assertEquals("Kept", cleaned.items[0].title);
		feedList.performItemClick(row(feedList, 0), 0, 0);
		FeedStatusActivity status = Robolectric.buildActivity(FeedStatusActivity.class,
				shadowOf(feeds).getNextStartedActivity()).setup().get();
		ListView items = list(status);
		assertEquals("Kept", text(row(items, 0), R.id.title));
		assertEquals(1, items.getCount());
		// Cleaning changes the feed's items but leaves its database row in place.
		assertEquals(1, databaseFeeds().size());

		// Remove, after confirming.
		feedOption(feedList, 0, 3);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.remove_this_feed_sure), shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> feedList.getCount() == 0);
		// With no feeds left, the list's empty view is shown.
		assertEquals(View.VISIBLE, feeds.findViewById(R.id.feedListEmptyView).getVisibility());
		assertEquals(0, mService.getFeedCount());
		assertTrue(databaseFeeds().isEmpty());
	}

	@Test
	public void feedCleaningThatIsNotYetDueRunsWhenItFallsDue() {
		// Stopped so that the preferences below are in place before the service starts again.
		AppTestSupport.stopService();
		// 24 × 3600 × 1000 = 86,400,000 ms, one day.
		long dayMs = 24L * 3600L * 1000L;
		// Cleaned 1.5 s less than a day ago, so with an interval of 1 the cleaning is not yet due
		// at start and falls due about 1.5 s later.
		long lastCleaned = System.currentTimeMillis() - dayMs + 1500;
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("feed_clean_interval", 1).putLong("last_feed_cleaned", lastCleaned).commit();
		AppTestSupport.startService();
		// The stored time moves past lastCleaned only once the delayed cleaning has run.
		waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(
				RuntimeEnvironment.getApplication()).getLong("last_feed_cleaned", 0) > lastCleaned);
	}

	@Test
	public void anEmptyFeedLinkIsRefused() {
		FeedsMainActivity feeds = openFeeds();
		// A link made only of spaces is entered.
		addFromDialog(feeds, "  ", "No link");
		// The refusal shows the feed_exists message, and nothing is stored or listed.
		assertEquals(string(R.string.feed_exists), ShadowToast.getTextOfLatestToast());
		assertTrue(databaseFeeds().isEmpty());
		assertEquals(0, mService.getFeedCount());
		assertEquals(0, list(feeds).getCount());
	}

	@Test
	public void editingAFeedWithMatchRegexUncheckedDropsItsRegex() {
		String feedLink = mBase + "/feed.xml";
		// An empty feed, so nothing gets downloaded while the feed is edited.
		mFeedBody = rss();
		addAutoDownloadFeed("Filtered", "auto4", "720p");
		FeedsMainActivity feeds = openFeeds();
		feedOption(list(feeds), 0, 1);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		CheckBox matchRegex = edit.findViewById(R.id.matchRegex);
		// The dialog opens with the box checked because the feed has a regex.
		assertTrue(matchRegex.isChecked());
		matchRegex.setChecked(false);
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> !edit.isShowing());
		FeedDatabaseInfo info = databaseFeed(feedLink);
		assertTrue(info.autoDownload);
		// Auto-download stays on while the regex is cleared.
		assertNull(info.regex);
	}

	/** How many of the app's live bindings belong to that connection. */
	private static int bindings(ServiceConnection connection) {
		int count = 0;
		// Matches by identity; the tests pass the fragment itself, which acts as the connection.
		for (ServiceConnection bound : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
			if (bound == connection) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void feedStatusStoppedBeforeTheServiceConnectsUnbindsAndBindsOnceOnItsNextStart() {
		// Created and started without running the main looper, so the bind has been requested but
		// not yet connected.
		ActivityController<FeedStatusActivity> controller = Robolectric.buildActivity(
				FeedStatusActivity.class, intent(FeedStatusActivity.class)).create().start();
		FeedStatusFragment fragment = (FeedStatusFragment) controller.get()
				.getSupportFragmentManager().findFragmentById(R.id.feed_status_container);
		assertEquals(1, bindings(fragment));
		// the main looper has not run, so the connection has not arrived
		controller.stop();
		// Stopping unbinds even though the connection never arrived.
		assertEquals(0, bindings(fragment));
		controller.start();
		waitUntil(() -> true);
		// Starting again makes exactly one binding, not two.
		assertEquals(1, bindings(fragment));
	}

	@Test
	public void feedStatusListKeepsItsRowsUntilItIsToldTheItemsChanged() {
		mFeedBody = rss("Old", magnet(HASH_A, "Old"), "Kept", magnet(HASH_B, "Kept"));
		assertTrue(mService.addUpdateFeed("Status", mBase + "/feed.xml", false, null, null));
		waitUntil(() -> mService.getBigFeedStatus(0).items.length == 2);
		mFeedBody = rss("Kept", magnet(HASH_B, "Kept"));
		mService.updateFeed(0);
		// After the second fetch, the feed no longer contains "Old" but the service still keeps it
		// as an item.
		waitUntil(() -> hits("/feed.xml").get() == 2 && !mService.getSmallFeedStatus(0).isUpdating());
		FeedStatusActivity status = Robolectric.buildActivity(FeedStatusActivity.class,
				intent(FeedStatusActivity.class)).setup().get();
		ListView items = list(status);
		// Row 1 being "Kept" shows that the list starts with both items, "Old" first.
		assertEquals("Kept", text(row(items, 1), R.id.title));

		// the feed loses an item while the list lays out anew, as when a view beside it resizes
		mService.cleanFeed(0);
		// Shrinks the list by one pixel, which forces a new layout while the adapter has not been
		// told that the items changed.
		items.layout(items.getLeft(), items.getTop(), items.getRight(), items.getBottom() - 1);
		// The list drops to one row only after its own poll reports the change.
		waitUntil(() -> items.getCount() == 1);
		assertEquals("Kept", text(row(items, 0), R.id.title));
	}
}
