/*
 * Lets torrent status fragments ask their host about layout and visibility, and open the trackers
 * dialog.
 */
package com.welvano.flud;

public interface TorrentStatusFragmentsContainer {

    void showEditTrackersDialogFragment();
    
    boolean isTwoPane();

    boolean isFragmentVisible(int position);
}
