/*
 * Drives the ways a torrent gets added, under Robolectric and against the real service that
 * AppTestSupport starts. Each test opens MainActivity or an add screen and acts on its views, menu
 * items or dialogs. It then checks the intents started, the latest toast, the service's torrent
 * list and the database row. setUp points the "save_path" preference at a cache subfolder.
 * tearDown stops the loopback HTTP server, when a test made one, and then shuts the service down
 * for good, so the next test gets a new engine session. The helpers run the main looper until a
 * screen settles, skip intents that have no component, and serve a .torrent over loopback for the
 * link paths.
 */
package com.welvano.flud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welvano.flud.fragments.AddTorrentFileSelectFragment;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** Adding torrents: the FAB's file chooser, the add-magnet dialog, links and VIEW intents. */
@RunWith(RobolectricTestRunner.class)
public class AddTorrentTest {
	/**
	 * Forty hex digits, the length of a SHA-1 info hash written in hex; the link paths expect it
	 * back unchanged as the torrent's hash.
	 */
	private static final String HASH = "0123456789abcdef0123456789abcdef01234567";
	/**
	 * The percent-encoded display name is shown decoded as "from magnet" on the magnet screen,
	 * while the database keeps the link exactly as written here.
	 */
	private static final String MAGNET = "magnet:?xt=urn:btih:" + HASH + "&dn=from%20magnet";

	private Application mApp;
	private TorrentDownloaderService mService;
	/**
	 * Created only by serve, so it stays null in the tests that use no link.
	 */
	private HttpServer mServer;
	/**
	 * Cache subfolder "add". makeTorrent writes data under mDir/data and the .torrent one level
	 * up, into mDir itself.
	 */
	private File mDir;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mService = AppTestSupport.startService();
		mDir = new File(mApp.getCacheDir(), "add");
		// The data files of the test torrents are written to mDir/data too, so an added torrent
		// finds its data already in its save path; the savePath assertions compare against this
		// folder.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putString("save_path", new File(mDir, "data").getAbsolutePath()).commit();
	}

	@After
	public void tearDown() {
		// Only tests that called serve have a server to stop.
		if (mServer != null) {
			mServer.stop(0);
		}
		// Forced shutdown, so the next test's startService begins with an empty engine session.
		AppTestSupport.stopService();
	}

	private MainActivity openMain(Intent intent) {
		// setup() takes the activity through create, start and resume before the test touches it.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// An always-true condition skips the wait loop, and waitFor then idles the main looper
		// once, running the tasks that startup posted.
		AppTestSupport.waitFor(() -> true);
		return activity;
	}

	private Intent nextStarted(Class<?> type) {
		// Robolectric records every startActivity call, and this takes them in order.
		Intent started = shadowOf(mApp).getNextStartedActivity();
		// the storage permission request is recorded as a started activity too
		while (started != null && started.getComponent() == null) {
			started = shadowOf(mApp).getNextStartedActivity();
		}
		// Fails the test when no recorded intent with a component remains.
		assertNotNull(started);
		assertEquals(type.getName(), started.getComponent().getClassName());
		return started;
	}

	/** Opens AddTorrentActivity on the intent and waits until it shows the torrent (or closes). */
	private AddTorrentActivity openAdd(Intent intent) {
		// The screen parses its torrent off the main thread, so the views are not filled when
		// setup() returns.
		AddTorrentActivity add = Robolectric.buildActivity(AddTorrentActivity.class, intent).setup().get();
		// Ends either when the screen shows the torrent or when it closes itself, as it does for
		// an invalid file.
		AppTestSupport.waitFor(() -> add.isFinishing()
				|| add.findViewById(R.id.indicator_add_torrent).getVisibility() == View.VISIBLE);
		// One more idle, so that tasks posted by the step that ended the wait also run.
		AppTestSupport.waitFor(() -> true);
		return add;
	}

	private String serve(File torrent) throws Exception {
		// The whole file is held in memory, so the handler can send an exact Content-Length.
		final byte[] body = Files.readAllBytes(torrent.toPath());
		// Port 0 lets the system pick a free port; the returned URL carries whichever port was
		// chosen.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/t.torrent", exchange -> {
			// Gives the body's exact length, and the handler writes all of it before closing the
			// stream.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		mServer.start();
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/t.torrent";
	}

	private static String text(Activity activity, int id) {
		// Throws ClassCastException when the view with that id is not a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first walk that appends the text of every TextView under the view, each followed by
	 * '|'. Views that are neither TextViews nor groups add nothing, so a check can find a string
	 * anywhere inside a compound view.
	 */
	private static StringBuilder allText(View view, StringBuilder out) {
		if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append('|');
		} else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				allText(((android.view.ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}

	private TorrentJustEnoughInfo fromDatabase(String sha1) {
		// A data source opened for this one lookup and closed in finally, even when getTorrent
		// throws.
		TorrentsDataSource db = new TorrentsDataSource(mApp);
		db.open();
		try {
			return db.getTorrent(sha1);
		} finally {
			db.close();
		}
	}

	@Test
	public void fabChoosesATorrentFileThatIsAddedAndThenReportedAsExisting() throws Exception {
		// Writes 40000 random bytes to mDir/data/picked.bin and the .torrent to
		// mDir/picked.bin.torrent.
		File torrent = AppTestSupport.makeTorrent(new File(mDir, "data/picked.bin"), 40000, null);
		// Starts the chooser in mDir, the folder that holds the .torrent.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putString("choose_torrent_path", mDir.getAbsolutePath()).commit();
		MainActivity main = openMain(new Intent(mApp, MainActivity.class));

		main.findViewById(R.id.fab).performClick();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(chooser.isShowing());
		RecyclerView files = chooser.findViewById(R.id.file_chooser_dialog_recyclerview);
		// The RecyclerView has no child rows until it is measured and laid out, and rowNamed only
		// scans attached children.
		layout(files);
		View picked = rowNamed(files, torrent.getName());
		assertNotNull(picked);
		// Picking the file closes the chooser and starts AddTorrentActivity with the path in
		// "t_file".
		picked.performClick();
		assertFalse(chooser.isShowing());
		Intent started = nextStarted(AddTorrentActivity.class);
		assertEquals(torrent.getAbsolutePath(), started.getStringExtra("t_file"));

		// the info tab shows the torrent; Add puts it in the engine and the database
		AddTorrentActivity add = openAdd(started);
		assertFalse(add.isFinishing());
		// Parses the same file through the service to get the hash the add screen should show.
		TorrentInfo info = mService.getTorrentInfo(torrent.getAbsolutePath(), true);
		assertEquals("picked.bin", text(add, R.id.name));
		assertTrue(allText(add.findViewById(R.id.sha1), new StringBuilder()).toString()
				.contains(info.sha1));
		// Sends the screen's OK item, which adds the torrent and closes the screen with the
		// success toast.
		shadowOf(add).clickMenuItem(AddTorrentActivity.OK);
		assertEquals(add.getString(R.string.torrent_add_success), ShadowToast.getTextOfLatestToast());
		assertTrue(add.isFinishing());
		// The torrent reaches the service's list only after the add completes, so its status is
		// polled.
		AppTestSupport.waitFor(() -> mService.getSmallTorrentStatusSha1(info.sha1) != null);
		assertEquals("picked.bin", mService.getSmallTorrentStatusSha1(info.sha1).name);
		TorrentJustEnoughInfo row = fromDatabase(info.sha1);
		// With no other choice made, the database row keeps the save path from the preference.
		assertEquals(new File(mDir, "data").getAbsolutePath(), row.savePath);

		// the same file again: the code answers that it already exists
		AddTorrentActivity again = openAdd(new Intent(mApp, AddTorrentActivity.class)
				.putExtra("t_file", torrent.getAbsolutePath()));
		// Adding the same file a second time gives the "exists" toast, and the count stays at one.
		shadowOf(again).clickMenuItem(AddTorrentActivity.OK);
		assertEquals(again.getString(R.string.torrent_exists), ShadowToast.getTextOfLatestToast());
		assertEquals(1, mService.getTorrentCount());
	}

	@Test
	public void notEnoughSpaceWarnsBeforeAdding() throws Exception {
		// mDir/data/big.bin with its .torrent in mDir; save_path is then moved to /proc.
		File torrent = AppTestSupport.makeTorrent(new File(mDir, "data/big.bin"), 40000, null);
		// /proc reports no free space
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("save_path", "/proc").commit();
		AddTorrentActivity add = openAdd(new Intent(mApp, AddTorrentActivity.class)
				.putExtra("t_file", torrent.getAbsolutePath()));
		// the user looks at the files tab, whose selection the size check reads
		((ViewPager) add.findViewById(R.id.add_torrent_pager)).setCurrentItem(1, false);
		// the file tree is built on its own thread; the list gets its adapter when it is done
		AppTestSupport.waitFor(() -> ((RecyclerView) add.findViewById(R.id.file_list)).getAdapter() != null);
		// With no free space the OK item opens a warning dialog titled not_enough_free instead of
		// adding.
		shadowOf(add).clickMenuItem(AddTorrentActivity.OK);
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(add.getString(R.string.not_enough_free), shadowOf(warning).getTitle().toString());
		// Declining keeps the screen open, and no torrent reaches the engine.
		warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppTestSupport.waitFor(() -> true);
		assertFalse(add.isFinishing());
		assertEquals(0, mService.getTorrentCount());
	}

	@Test
	public void addMagnetDialogTakesTheClipboardLinkAndAddsTheMagnet() {
		MainActivity main = openMain(new Intent(mApp, MainActivity.class));
		((ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE)).setText(MAGNET);
		shadowOf(main).clickMenuItem(MainActivity.MENU_ADD_MAGNET_URI);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(MAGNET, ((EditText) dialog.findViewById(R.id.magnet_uri_edittext)).getText().toString());
		// The positive button hands the link unchanged to AddMagnetUriActivity under "magnet".
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> true);
		Intent started = nextStarted(AddMagnetUriActivity.class);
		assertEquals(MAGNET, started.getStringExtra("magnet"));

		// Building the recorded intent stands in for the system launching the activity.
		AddMagnetUriActivity add = Robolectric.buildActivity(AddMagnetUriActivity.class, started).setup().get();
		AppTestSupport.waitFor(() -> true);
		// dn is decoded from "from%20magnet" into the name shown on the screen.
		assertEquals("from magnet", text(add, R.id.name));
		shadowOf(add).clickMenuItem(AddTorrentActivity.OK);
		assertEquals(add.getString(R.string.torrent_add_success), ShadowToast.getTextOfLatestToast());
		AppTestSupport.waitFor(() -> mService.getSmallTorrentStatusSha1(HASH) != null);
		TorrentJustEnoughInfo row = fromDatabase(HASH);
		// The row stores the magnet link itself as filePath, since there is no .torrent file.
		assertEquals(MAGNET, row.filePath);
		assertEquals(new File(mDir, "data").getAbsolutePath(), row.savePath);
	}

	@Test
	public void addMagnetDialogRejectsTextWithoutAScheme() {
		MainActivity main = openMain(new Intent(mApp, MainActivity.class));
		((ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE)).setText("just words");
		shadowOf(main).clickMenuItem(MainActivity.MENU_ADD_MAGNET_URI);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText field = dialog.findViewById(R.id.magnet_uri_edittext);
		assertEquals("", field.getText().toString());
		// A bare hash is typed in by hand; it has no scheme, so it is refused with the invalid_url
		// toast.
		field.setText(HASH);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> true);
		assertEquals(main.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast());
		Intent started = shadowOf(mApp).getNextStartedActivity();
		// Either nothing was started, or only the component-less permission request that
		// nextStarted skips.
		assertTrue(started == null || started.getComponent() == null);
	}

	@Test
	public void anHttpLinkIsDownloadedFromTheDialogAndAdded() throws Exception {
		// mDir/data/linked.bin plus mDir/linked.bin.torrent, which serve then publishes on
		// loopback.
		File torrent = AppTestSupport.makeTorrent(new File(mDir, "data/linked.bin"), 40000, null);
		String link = serve(torrent);
		MainActivity main = openMain(new Intent(mApp, MainActivity.class));
		shadowOf(main).clickMenuItem(MainActivity.MENU_ADD_MAGNET_URI);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.magnet_uri_edittext)).setText(link);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> true);
		Intent started = nextStarted(AddTorrentActivity.class);
		// An http link goes to AddTorrentActivity as a Uri under "t_link", not as a file path.
		assertEquals(Uri.parse(link), started.getParcelableExtra("t_link"));

		// openAdd returns once the screen shows the torrent, so the served file has been fetched
		// and parsed by then.
		AddTorrentActivity add = openAdd(started);
		assertFalse(add.isFinishing());
		// The name comes from the served torrent's info dictionary, "linked.bin".
		assertEquals("linked.bin", text(add, R.id.name));
		shadowOf(add).clickMenuItem(AddTorrentActivity.OK);
		assertEquals(add.getString(R.string.torrent_add_success), ShadowToast.getTextOfLatestToast());
		// The same file parsed locally gives the hash to look for in the service and the database.
		String sha1 = mService.getTorrentInfo(torrent.getAbsolutePath(), true).sha1;
		AppTestSupport.waitFor(() -> mService.getSmallTorrentStatusSha1(sha1) != null);
		assertNotNull(fromDatabase(sha1));
	}

	@Test
	public void viewIntentsFromOtherAppsTakeTheAddPaths() throws Exception {
		File torrent = AppTestSupport.makeTorrent(new File(mDir, "data/viewed.bin"), 40000, null);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(torrent))).setup();
		AppTestSupport.waitFor(() -> true);
		assertEquals(torrent.getAbsolutePath(), nextStarted(AddTorrentActivity.class).getStringExtra("t_file"));

		Uri content = Uri.parse("content://some.files/viewed.torrent");
		// Registers TorrentFileProvider under the content URI's authority so the VIEW intent below
		// can be resolved.
		ProviderInfo info = new ProviderInfo();
		info.authority = content.getAuthority();
		// The provider object holds the file it will serve.
		Robolectric.buildContentProvider(TorrentFileProvider.class).create(info).get().file = torrent;
		// newIntent feeds a second intent to the running MainActivity, as a launch from another
		// app would.
		main.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(content, "application/x-bittorrent"));
		// For a content URI the activity gets a path to a copy rather than the provider's file.
		String copy = nextStarted(AddTorrentActivity.class).getStringExtra("t_file");
		// The copy parses to the same info hash as the source, so its bytes carry the same info
		// dictionary.
		assertEquals(mService.getTorrentInfo(torrent.getAbsolutePath(), true).sha1,
				mService.getTorrentInfo(copy, true).sha1);

		// Only the intent MainActivity starts is checked here; no download is awaited.
		Uri link = Uri.parse("http://127.0.0.1:1/viewed.torrent");
		main.newIntent(new Intent(Intent.ACTION_VIEW, link));
		assertEquals(link, nextStarted(AddTorrentActivity.class).getParcelableExtra("t_link"));

		main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(MAGNET)));
		// Uri.decode turns %20 into a space, so the forwarded extra holds the decoded link.
		assertEquals(Uri.decode(MAGNET), nextStarted(AddMagnetUriActivity.class).getStringExtra("magnet"));
	}

	@Test
	public void aFileThatIsNotATorrentIsRefused() throws Exception {
		// The name ends in .torrent, but the content is not bencoded.
		File notTorrent = new File(mDir, "notes.torrent");
		mDir.mkdirs();
		Files.write(notTorrent.toPath(), "this is not bencoded".getBytes("UTF-8"));
		AddTorrentActivity add = openAdd(new Intent(mApp, AddTorrentActivity.class)
				.putExtra("t_file", notTorrent.getAbsolutePath()));
		// Here openAdd's wait ends because the screen is finishing, not because it shows a
		// torrent.
		assertTrue(add.isFinishing());
		assertEquals(add.getString(R.string.torrent_invalid), ShadowToast.getTextOfLatestToast());
		assertEquals(0, mService.getTorrentCount());
	}

	@Test
	public void rotatingTheAddScreenKeepsTheEditedNameAndTheSequentialChoice() throws Exception {
		File torrent = AppTestSupport.makeTorrent(new File(mDir, "data/turned.bin"), 40000, null);
		// Built through a controller so recreate() can replace the activity as a configuration
		// change would.
		ActivityController<AddTorrentActivity> controller = Robolectric.buildActivity(AddTorrentActivity.class,
				new Intent(mApp, AddTorrentActivity.class).putExtra("t_file", torrent.getAbsolutePath())).setup();
		AppTestSupport.waitFor(() -> controller.get().findViewById(R.id.indicator_add_torrent).getVisibility() == View.VISIBLE);
		AddTorrentActivity add = controller.get();
		// The edit button opens a rename dialog; its positive button applies the new name.
		add.findViewById(R.id.editNameButton).performClick();
		AppTestSupport.waitFor(() -> true);
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.torrent_name_edittext)).setText("renamed.bin");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A tap on the label toggles the sequential checkbox, as the later isChecked assertion
		// shows.
		add.findViewById(R.id.sequential_download_text).performClick();

		// Destroys the activity and builds a new one from its saved state.
		controller.recreate();
		AddTorrentActivity again = controller.get();
		AppTestSupport.waitFor(() -> again.findViewById(R.id.indicator_add_torrent).getVisibility() == View.VISIBLE);
		AppTestSupport.waitFor(() -> true);
		// The edited name and the checkbox outlive the recreation and are used by the new
		// instance.
		assertEquals("renamed.bin", text(again, R.id.name));
		assertTrue(((CheckBox) again.findViewById(R.id.sequential_download_checkbox)).isChecked());
		shadowOf(again).clickMenuItem(AddTorrentActivity.OK);
		String sha1 = mService.getTorrentInfo(torrent.getAbsolutePath(), true).sha1;
		AppTestSupport.waitFor(() -> mService.getSmallTorrentStatusSha1(sha1) != null);
		// The engine lists the torrent under the edited name, not the name from the file.
		assertEquals("renamed.bin", mService.getSmallTorrentStatusSha1(sha1).name);
	}

	/** Lays a dialog's list out as a frame would, so that it shows rows. */
	private static void layout(View view) {
		// Exact 800 by 1600 specs give the list a fixed size, so layout attaches the rows that fit
		// into it.
		view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 800, 1600);
	}

	private static View rowNamed(RecyclerView list, String name) {
		// Scans only the attached children, so a row outside the laid-out area is not found; null
		// when nothing matches.
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each row is expected to contain file_chooser_textview; a row without it would throw
			// here.
			TextView text = list.getChildAt(i).findViewById(R.id.file_chooser_textview);
			if (text.getText().toString().equals(name)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void aQuickSecondTapAfterEnteringAFolderInTheFileChooserIsIgnored() throws Exception {
		File sub = new File(mDir, "sub");
		// Creates mDir/sub/data/inner.bin and puts inner.bin.torrent into mDir/sub.
		AppTestSupport.makeTorrent(new File(sub, "data/inner.bin"), 20000, null);
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putString("choose_torrent_path", mDir.getAbsolutePath()).commit();
		MainActivity main = openMain(new Intent(mApp, MainActivity.class));
		main.findViewById(R.id.fab).performClick();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		RecyclerView files = chooser.findViewById(R.id.file_chooser_dialog_recyclerview);
		layout(files);
		View row = rowNamed(files, "sub");
		// The first tap enters sub.
		row.performClick();
		// the list has not been laid out again since it changed
		row.performClick();
		// Lays the list out again so its rows show the sub folder's listing.
		layout(files);
		assertTrue(chooser.isShowing());
		// The header still names sub, and sub's torrent is listed, so the second tap neither moved
		// on nor closed the chooser.
		assertEquals(sub.getAbsolutePath(), ((TextView) chooser.findViewById(
				R.id.file_chooser_dialog_textview)).getText().toString());
		assertNotNull(rowNamed(files, "inner.bin.torrent"));
	}

	@Test
	public void theFileListHandsOverOnlyAWholeTreeAndWaitsForItsView() throws Exception {
		// 100000 files of 10 bytes each, all under one folder "many", with priority 1.
		int count = 100000;
		TorrentDataFile[] dataFiles = new TorrentDataFile[count];
		for (int i = 0; i < count; i++) {
			// Zero-padded names, e.g. index 42 becomes "many/f000042".
			dataFiles[i] = new TorrentDataFile(String.format("many/f%06d", i), 10, i, (byte) 1);
		}
		// attached to a screen that is created but not started, so it has no view yet
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).create();
		AddTorrentFileSelectFragment fragment = AddTorrentFileSelectFragment.newInstance();
		host.get().getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, fragment).commitNow();
		// Created but not started, so the fragment has no view yet.
		assertNull(fragment.getView());
		fragment.setTorrentDataFiles(dataFiles);
		// what the add button reads while the tree is being built: nothing, or every file
		AddTorrentFileSelectFragment.CheckedFilesAndSize checked;
		// A 30-second busy poll; null means the tree is not yet whole.
		long end = System.currentTimeMillis() + 30000;
		while ((checked = fragment.getCheckedFilesAndSize()) == null) {
			assertTrue(System.currentTimeMillis() < end);
		}
		// Once a result is shown, it covers every file: 100000 checked and 10 * 100000 = 1000000
		// bytes.
		assertEquals(count, checked.checkedFiles.cardinality());
		assertEquals(10L * count, checked.checkedTotalSize);
		AppTestSupport.waitFor(() -> true);

		// The view is created only now, and the finished tree must reach it.
		host.start().resume().visible();
		RecyclerView list = host.get().findViewById(R.id.file_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		// the header and the one folder
		assertEquals(2, list.getAdapter().getItemCount());
	}

	/** Another app's provider that serves a file the usual way, through a ParcelFileDescriptor. */
	public static class TorrentFileProvider extends ContentProvider {
		/**
		 * Set by the test after the provider is built; it is read only in openFile.
		 */
		File file;

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opened read-only.
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public boolean onCreate() {
			// Returning true reports that the provider loaded.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
				String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			// One fixed type for every URI, matching the type set on the VIEW intent.
			return "application/x-bittorrent";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
