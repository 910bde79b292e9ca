package com.welvano.flud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Starts the real TorrentDownloaderService as Android would (created, started and bound), with
 * every service that talks beyond this machine switched off, and waits on the main looper.
 */
public final class AppTestSupport {
	private static ServiceController<TorrentDownloaderService> sController;

	private AppTestSupport() {
	}

	public static TorrentDownloaderService startService() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("enable_dht", false).putBoolean("enable_lsd", false)
				.putBoolean("enable_upnp", false).putBoolean("enable_natpmp", false)
				.putBoolean("firstTimeWifiOnly", false).putBoolean("wifi_only", false)
				.commit();
		Intent intent = new Intent(app, TorrentDownloaderService.class);
		sController = Robolectric.buildService(TorrentDownloaderService.class, intent)
				.create().startCommand(0, 1);
		final TorrentDownloaderService service = sController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, TorrentDownloaderService.class), service.onBind(intent));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service.isInitialLoadFinished();
			}
		});
		return service;
	}

	/** Shuts the service down for good, so that the next test starts a new engine session. */
	public static void stopService() {
		if (sController != null) {
			sController.get().mForceShutdown = true;
			sController.destroy();
			sController = null;
		}
	}

	/**
	 * Writes a data file of the given size with random bytes and a single-file .torrent for it
	 * (16 KiB pieces, announcing to the given tracker, or none when null); returns the .torrent.
	 */
	public static File makeTorrent(File data, int size, String tracker) throws Exception {
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		data.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(data)) {
			out.write(bytes);
		}
		int pieceLength = 16384;
		ByteArrayOutputStream pieces = new ByteArrayOutputStream();
		for (int i = 0; i < size; i += pieceLength) {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(bytes, i, Math.min(pieceLength, size - i));
			pieces.write(sha1.digest());
		}
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		t.write('d');
		if (tracker != null) {
			bencode(t, "announce");
			bencode(t, tracker);
		}
		bencode(t, "comment");
		bencode(t, "made by a test");
		bencode(t, "info");
		t.write('d');
		bencode(t, "length");
		t.write(("i" + size + "e").getBytes(StandardCharsets.US_ASCII));
		bencode(t, "name");
		bencode(t, data.getName());
		bencode(t, "piece length");
		t.write(("i" + pieceLength + "e").getBytes(StandardCharsets.US_ASCII));
		bencode(t, "pieces");
		byte[] p = pieces.toByteArray();
		t.write((p.length + ":").getBytes(StandardCharsets.US_ASCII));
		t.write(p);
		t.write('e');
		t.write('e');
		File torrent = new File(data.getParentFile().getParentFile(), data.getName() + ".torrent");
		try (OutputStream out = new FileOutputStream(torrent)) {
			out.write(t.toByteArray());
		}
		return torrent;
	}

	private static void bencode(ByteArrayOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.write((b.length + ":").getBytes(StandardCharsets.US_ASCII));
		out.write(b);
	}

	/** Runs the main looper until the condition holds; fails after 30 s. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 30000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (AssertionError | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Destroys the service as Android does when it is no longer needed (no forced shutdown): the
	 * engine session and its torrents stay in the process for the next start.
	 */
	public static void stopServiceKeepingSession() {
		if (sController != null) {
			sController.destroy();
			sController = null;
		}
	}
}
