/*
 * Keeps recent torrent search queries in the platform's recent-suggestions store and offers a
 * yes/no dialog that wipes them. The constructor registers AUTHORITY and MODE with the base
 * provider, and TorrentSearchActivity builds SearchRecentSuggestions with the same two constants
 * to save queries. The dialog here uses them again to clear, so all three places have to agree.
 */
package com.welvano.flud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SearchRecentSuggestionsProvider;
import android.provider.SearchRecentSuggestions;
import android.support.annotation.NonNull;

public class TorrentSearchRecentSuggestionsProvider extends SearchRecentSuggestionsProvider {

    public final static String AUTHORITY = "com.welvano.flud.TorrentSearchRecentSuggestionsProvider";

    /**
     * DATABASE_MODE_QUERIES stores only the query text, which fits the null second line passed to
     * saveRecentQuery.
     */
    public final static int MODE = SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES;

    public TorrentSearchRecentSuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
    
    public static void showClearSearchHistoryDialog(@NonNull final Context context) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
                                context, TorrentSearchRecentSuggestionsProvider.AUTHORITY,
                                TorrentSearchRecentSuggestionsProvider.MODE);
                        // Deletes every saved query under this authority; the negative button
                        // changes nothing.
                        suggestions.clearHistory();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // do nothing
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.clear_search_history);
        builder.setMessage(R.string.are_you_sure);
        builder.setPositiveButton(R.string.yes, onClickListener);
        builder.setNegativeButton(R.string.no, onClickListener);
        AlertDialog alert = builder.create();
        alert.show();
    }
}
