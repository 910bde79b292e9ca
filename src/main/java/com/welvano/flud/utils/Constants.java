/*
 * Shared constants: notification channel IDs, bullet separators for plain text and HTML, arrow and
 * infinity symbols for display, minimum and maximum upload and download speed values, and
 * identifiers for an external torrent search app.
 */
package com.welvano.flud.utils;

public class Constants {
    /**
     * These IDs must stay stable, because NotificationChannelUtils looks channels up by these
     * strings; renaming one would create a new channel instead of reusing the existing one.
     */
    public static final String NOTIFICATION_CHANNEL_TORRENT_COMPLETED = "nc_torrent_completed";
    public static final String NOTIFICATION_CHANNEL_TORRENT_DOWNLOADER_SERVICE = "nc_torrent_downloader_service";
    public static final String NOTIFICATION_CHANNEL_SCHEDULED_SHUTDOWN = "nc_scheduled_shutdown";

    public static final String TRANDROID_DOWNLOAD_LINK = "http://transdroid.org/latest-search";

    public static final String BULLET_SEPARATOR = "  " + '\u2022' + "  ";

    /**
     * Uses &nbsp; so that HTML rendering keeps the two spaces on each side of the bullet.
     */
    public static final String BULLET_SEPARATOR_HTML = "&nbsp;&nbsp;" + '\u2022' + "&nbsp;&nbsp;";

    public static final String INFINITY_SYMBOL = "\u221e";

    public static final String DOWN_ARRAW = "\u2193";

    public static final String UP_ARROW = "\u2191";

    public static final int MAX_UPLOAD_SPEED = 2097151;

    public static final int MIN_UPLOAD_SPEED = 0;

    public static final int MIN_DOWNLOAD_SPEED = 0;

    public static final int MAX_DOWNLOAD_SPEED = 2097151;

    public static final String INVALID_SHA1 = "0000000000000000000000000000000000000000";

    public static final String TRANSDROID_TORRENT_SEARCH_URI = "org.transdroid.search";

    public static final String TRANSDROID_TORRENT_SEARCH_DOWNLOAD_TITLE = "Transdroid Torrent Search";
}
