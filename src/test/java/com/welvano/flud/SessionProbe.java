package com.welvano.flud;

/**
 * Test-only window on the engine (libprobe.so, src/test/cpp/probe.cpp): reads settings and the IP
 * filter back from the libtorrent session. Load it after TorrentDownloaderService loaded libclient.
 */
final class SessionProbe {
	static {
		System.loadLibrary("probe");
	}

	private SessionProbe() {
	}

	static native boolean hasSession();

	/** A settings_pack value by libtorrent's name, e.g. "download_rate_limit". */
	static native int getInt(String name);

	static native boolean getBool(String name);

	static native String getString(String name);

	/** Sets a string setting directly on the session (used only to keep a test on this machine). */
	static native void setString(String name, String value);

	/** Whether the session's ip_filter blocks this IPv4 address. */
	static native boolean isBlocked(String ipv4);

	/** Starts a second session on 127.0.0.1 seeding the torrent from dataDir; returns its port. */
	static native int startSeeder(String torrentPath, String dataDir);

	/** Connects the engine's torrent with this info-hash to the seeder. */
	static native boolean connectToSeeder(String sha1);

	static native void stopSeeder();
}
