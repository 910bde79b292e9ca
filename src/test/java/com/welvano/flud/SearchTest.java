/*
 * Drives the main screen's search end to end under Robolectric, with the real download service
 * started before and stopped after each test. installTransdroid installs a package and registers
 * two content providers at its authorities. A query then opens TorrentSearchActivity, whose list
 * is filled from the Results provider. A tapped row opens AddTorrentActivity, which adds the
 * torrent fetched from a local HttpServer. Without that package the query becomes a web search,
 * and the recent-suggestions provider's row count shows each query being recorded or cleared.
 */
package com.welvano.flud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** Search from the main screen: through a stand-in for Transdroid Torrent Search, or the web. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * URI of the app's recent-suggestions provider; suggestionCount queries it to count recorded
	 * searches, and 0 means the history was cleared.
	 */
	private static final Uri SUGGESTIONS =
			Uri.parse("content://" + TorrentSearchRecentSuggestionsProvider.AUTHORITY + "/suggestions");
	/**
	 * URL of the .torrent served by the test's HttpServer. It is set before installTransdroid and
	 * the search, so the row Results returns points at a reachable file.
	 */
	static String sLink;
	/**
	 * What the Results provider last received: the URI path, e.g. /search/ubuntu, and the first
	 * selection argument, taken as the site code. They are static because Robolectric builds the
	 * provider instances, and tests read them through waitFor.
	 */
	static String sLastSearchPath, sLastSite;

	/** Stand-in for Transdroid's site list: one local site. */
	public static class Sites extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Returns the same single row for any URI or arguments. Its CODE "local" equals the value
		 * installTransdroid writes to def_search_provider, so the selected site exists in the
		 * list.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[]{"_ID", "NAME", "CODE"});
			c.addRow(new Object[]{1, "Local site", "local"});
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** Stand-in for Transdroid's search: one result, a .torrent served on 127.0.0.1. */
	public static class Results extends Sites {
		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Records the request before answering so tests can check which query and site reached
			// it; a selection argument is required, since a[0] is read.
			sLastSearchPath = uri.getPath();
			sLastSite = a[0];
			MatrixCursor c = new MatrixCursor(new String[]{"_ID", "NAME", "TORRENTURL", "SIZE", "SEEDERS", "LEECHERS"});
			// The size text is what the row's detail text must start with; the name is what the
			// row title and the added torrent must show.
			c.addRow(new Object[]{1, "found.bin", sLink, "39 KB", "12", "3"});
			return c;
		}
	}

	private Application mApp;
	private TorrentDownloaderService mService;
	/**
	 * Set only by the test that serves a file; otherwise it stays null, which tearDown checks
	 * before stopping it.
	 */
	private HttpServer mServer;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		// Each test gets a service from AppTestSupport, and tearDown stops it.
		mService = AppTestSupport.startService();
	}

	@After
	public void tearDown() {
		if (mServer != null) {
			// A delay of 0 closes the server without waiting for open exchanges.
			mServer.stop(0);
		}
		AppTestSupport.stopService();
	}

	private MainActivity submitSearchFromMain(String query) {
		// Opens the main screen and submits the query through the action bar's SearchView as a
		// user would; passing true to setQuery submits it, not just fills it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(mApp, MainActivity.class)).setup().get();
		AppTestSupport.waitFor(() -> true);
		shadowOf(main).clickMenuItem(MainActivity.MENU_SEARCH);
		// The search menu item is expected to put a SearchView in the action bar's custom view;
		// the cast fails otherwise.
		SearchView search = (SearchView) main.getSupportActionBar().getCustomView();
		search.setQuery(query, true);
		AppTestSupport.waitFor(() -> true);
		return main;
	}

	/** The next started activity, past the storage permission request. */
	private Intent next() {
		// Skips any number of permission-request starts and returns the first other activity, or
		// null when none was started.
		Intent started = shadowOf(mApp).getNextStartedActivity();
		while (started != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction())) {
			started = shadowOf(mApp).getNextStartedActivity();
		}
		return started;
	}

	private int suggestionCount() {
		// try-with-resources closes the cursor after the count is read.
		try (Cursor c = mApp.getContentResolver().query(SUGGESTIONS, null, null, null, null)) {
			return c.getCount();
		}
	}

	/** Installs the stand-ins for Transdroid's sites and search and picks the local site. */
	private void installTransdroid() {
		PackageInfo transdroid = new PackageInfo();
		transdroid.packageName = "org.transdroid.search";
		// With this package installed, the search opens TorrentSearchActivity rather than a web
		// search, as the first two tests show.
		shadowOf(mApp.getPackageManager()).installPackage(transdroid);
		ProviderInfo sites = new ProviderInfo();
		sites.authority = "org.transdroid.search.torrentsitesprovider";
		// create(info) registers the provider under that authority so the app's content resolver
		// reaches it.
		Robolectric.buildContentProvider(Sites.class).create(sites);
		ProviderInfo results = new ProviderInfo();
		results.authority = "org.transdroid.search.torrentsearchprovider";
		Robolectric.buildContentProvider(Results.class).create(results);
		// commit writes the site choice synchronously, before any search reads it.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putString("def_search_provider", "local").commit();
	}

	@Test
	public void transdroidResultsAreListedAndATappedResultIsAdded() throws Exception {
		// A 40000-byte data file and its .torrent. The .torrent bytes are what the server sends,
		// and its sha1 later finds the added torrent.
		File torrent = AppTestSupport.makeTorrent(
				new File(mApp.getCacheDir(), "search/data/found.bin"), 40000, null);
		final byte[] body = Files.readAllBytes(torrent.toPath());
		// Port 0 lets the system pick a free port, read back below to build sLink.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/found.torrent", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		mServer.start();
		sLink = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/found.torrent";
		installTransdroid();

		submitSearchFromMain("ubuntu");
		Intent started = next();
		assertEquals(TorrentSearchActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.ACTION_SEARCH, started.getAction());
		assertEquals("ubuntu", started.getStringExtra(SearchManager.QUERY));
		// The submitted query is stored as the one recent suggestion.
		AppTestSupport.waitFor(() -> suggestionCount() == 1);

		TorrentSearchActivity search = Robolectric.buildActivity(TorrentSearchActivity.class, started)
				.setup().get();
		ListView list = search.findViewById(R.id.listView);
		AppTestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE);
		// The query text reaches the provider as the path segment after /search, and the site code
		// as the first argument.
		assertEquals("/search/ubuntu", sLastSearchPath);
		assertEquals("local", sLastSite);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("found.bin", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.detail)).getText().toString().startsWith("39 KB"));

		// Tapping the row starts AddTorrentActivity for the result's URL.
		list.performItemClick(row, 0, 0);
		Intent add = next();
		assertEquals(AddTorrentActivity.class.getName(), add.getComponent().getClassName());
		AddTorrentActivity addActivity = Robolectric.buildActivity(AddTorrentActivity.class, add).setup().get();
		// Waits for either outcome, finishing or showing the indicator, so a failed fetch fails
		// the assertFalse below instead of only timing out.
		AppTestSupport.waitFor(() -> addActivity.isFinishing() || addActivity.findViewById(
				R.id.indicator_add_torrent).getVisibility() == View.VISIBLE);
		assertFalse(addActivity.isFinishing());
		shadowOf(addActivity).clickMenuItem(AddTorrentActivity.OK);
		// The served bytes equal this local .torrent, so its sha1 identifies the torrent added
		// from the URL.
		String sha1 = mService.getTorrentInfo(torrent.getAbsolutePath(), true).sha1;
		AppTestSupport.waitFor(() -> mService.getSmallTorrentStatusSha1(sha1) != null);
		assertEquals("found.bin", mService.getSmallTorrentStatusSha1(sha1).name);
	}

	@Test
	public void withoutTransdroidItSearchesTheWebAndTheHistoryCanBeCleared() {
		submitSearchFromMain("ubuntu");
		Intent web = next();
		assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
		// Without the package, the query becomes a web search with " torrent" appended.
		assertEquals("ubuntu torrent", web.getStringExtra(SearchManager.QUERY));
		AppTestSupport.waitFor(() -> suggestionCount() == 1);

		// A second query, started directly on the search screen, is recorded too, giving two
		// suggestions.
		TorrentSearchActivity search = Robolectric.buildActivity(TorrentSearchActivity.class,
				new Intent(mApp, TorrentSearchActivity.class).setAction(Intent.ACTION_SEARCH)
						.putExtra(SearchManager.QUERY, "debian")).setup().get();
		AppTestSupport.waitFor(() -> suggestionCount() == 2);
		// Clearing the history asks for confirmation; only the positive button clears it.
		shadowOf(search).clickMenuItem(2 /* MENU_CLEAR_SEARCH_HISTORY */);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> true);
		AppTestSupport.waitFor(() -> suggestionCount() == 0);
	}

	@Test
	public void aSearchIntentDeliveredToTheOpenScreenRunsItsOwnQuery() {
		installTransdroid();
		ActivityController<TorrentSearchActivity> controller = Robolectric.buildActivity(
				TorrentSearchActivity.class, new Intent(mApp, TorrentSearchActivity.class)
						.setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ubuntu")).setup();
		// Waits until the first query has reached the provider.
		AppTestSupport.waitFor(() -> "/search/ubuntu".equals(sLastSearchPath));
		// the screen is stopped, and a new search reaches it (singleTop) as it comes back
		controller.pause().stop();
		controller.newIntent(new Intent(mApp, TorrentSearchActivity.class)
				.setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "debian"));
		// Cleared so the wait below can only succeed on the query carried by the new intent.
		sLastSearchPath = null;
		controller.restart().resume();
		AppTestSupport.waitFor(() -> sLastSearchPath != null);
		// The delivered intent's query, not the one the screen was created with, must be searched.
		assertEquals("/search/debian", sLastSearchPath);
	}
}
