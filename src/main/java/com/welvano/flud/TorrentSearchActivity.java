/*
 * Searches torrent sites through an external content provider and lists the results, with a site
 * spinner in the toolbar and a tap on a row opening the matching add screen. Each search runs in a
 * TorrentSearchAsyncTask. Its background step queries the provider and builds TorrentSearchResult
 * rows. Its UI-thread steps switch among the progress bar, results list and empty view, and hand
 * the rows to TorrentSearchResultsAdapter. A search starts from an ACTION_SEARCH intent once the
 * downloader service connects, from a submit in the toolbar SearchView, or from a site change in
 * the spinner, and all three share mQuery and mSelectedSiteCode. The reserved site code
 * flud_google_search skips the provider and opens a web search instead, and shutdown or theme
 * broadcasts close the activity.
 */
package com.welvano.flud;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welvano.flud.preferences.MainPreferenceActivity;
import com.welvano.utils.Log;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.NumberFormat;

public class TorrentSearchActivity extends AppCompatActivity implements
        FludActivity {

    private static final String TAG = TorrentSearchActivity.class.getName();

    /**
     * Loaded from assets in onCreate and applied to both text views of every inflated result row.
     */
    protected Typeface mRobotoRegular;

    private View mNoResultsView;

    /**
     * Shown only when a finished search returned at least one row, and hidden while a search runs.
     */
    ListView mSearchResultsListView;

    private ProgressBar mSearchProgressBar;

    /**
     * The task whose outcome currently owns the views. A new search from the spinner or the search
     * box cancels it before replacing it, and onCancelled compares against it.
     */
    private TorrentSearchAsyncTask mCurrentTorrentSearchAsyncTask;

    private TorrentSearchResultsAdapter mAdapter;

    /**
     * Either a CODE value from the sites provider or the reserved flud_google_search. It is null
     * until showDropDown reads the saved default, and a search run while it is null returns no
     * results.
     */
    private String mSelectedSiteCode;

    /**
     * Last query text, kept so that changing the site reruns the same query. It is null before any
     * search, in which case doInBackground returns no results.
     */
    private String mQuery;

    /**
     * Formats seeder and leecher counts with the locale's digit grouping, e.g. 1500 becomes 1,500
     * in an English locale.
     */
    private NumberFormat mIntegerFormat = NumberFormat.getIntegerInstance();

    /**
     * Both ids are used when adding items in onCreateOptionsMenu and when dispatching in
     * onOptionsItemSelected.
     */
    public static final int MENU_SEARCH = Menu.FIRST;

    public static final int MENU_CLEAR_SEARCH_HISTORY = Menu.FIRST + 1;

    private TorrentDownloaderService mService;

    private boolean mBound = false;

    /**
     * Set once the current intent's search has been started, so the rebind that follows each
     * onStart does not run the same search again.
     */
    private boolean isSearchIntentHandled = false;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to TorrentDownloaderService, cast the IBinder and get
            // TorrentDownloaderService instance
            TorrentDownloaderService.LocalBinder binder = (TorrentDownloaderService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;

            // Reads whichever intent is current, which onNewIntent may have replaced through
            // setIntent.
            Intent intent = getIntent();
            if (intent == null) {
                finish();
            } else {

                // If handling search intent
                if (intent.getAction().equals(Intent.ACTION_SEARCH)
                        && !isSearchIntentHandled) {
                    String query = intent.getStringExtra(SearchManager.QUERY);
                    mQuery = query;
                    // This task is not stored in mCurrentTorrentSearchAsyncTask, so a later
                    // spinner change or submit starts a new task without cancelling this one.
                    TorrentSearchAsyncTask task = new TorrentSearchAsyncTask();
                    task.execute(query);
                    isSearchIntentHandled = true;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The platform calls this when the service connection is lost, not on unbindService,
            // so onStop resets mBound itself.
            mBound = false;
            mService = null;
        }
    };

    /**
     * One result row copied out of the provider cursor. Seeders and leechers hold 0 when the
     * provider's text is null or not a whole number.
     */
    public class TorrentSearchResult {

        public String name;

        public String size;

        public int seeders;

        public int leechers;

        public String url;
    }

    /**
     * Runs one search for one query. A null result and an empty array both end in the empty view,
     * and a cancelled task goes to onCancelled instead of onPostExecute.
     */
    private class TorrentSearchAsyncTask extends
            AsyncTask<String, Void, TorrentSearchResult[]> {

        // Can use UI thread here
        @Override
        protected void onPreExecute() {
            // Hides both content views so only the progress bar shows until onPostExecute or
            // onCancelled runs.
            mNoResultsView.setVisibility(View.GONE);
            mSearchResultsListView.setVisibility(View.GONE);
            mSearchProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected TorrentSearchResult[] doInBackground(String... queries) {
            TorrentSearchResult[] torrentSearchResults = null;
            mQuery = queries[0];
            // With no query or no site chosen there is nothing to search, and returning null makes
            // onPostExecute show the empty view.
            if (queries[0] == null || mSelectedSiteCode == null) {
                return null;
            }

            // Save recent query
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
                    TorrentSearchActivity.this,
                    TorrentSearchRecentSuggestionsProvider.AUTHORITY,
                    TorrentSearchRecentSuggestionsProvider.MODE);
            // The query is saved before the Google check, so it becomes a suggestion whichever
            // site is chosen.
            suggestions.saveRecentQuery(mQuery, null);

            // No provider query is made for the Google code; onPostExecute sees the same code and
            // opens a web search.
            if (mSelectedSiteCode.equals("flud_google_search")) {
                return null;
            }

            // cancel(true) from a newer search only flags this task, so it stops at these
            // checkpoints; this one skips the provider call if the flag is already set.
            if (isCancelled()) {
                return null;
            }

            // The query text is percent-encoded into the last path segment. The site goes in as a
            // selection argument, and the provider is asked to sort by seeders.
            Uri searchUri = Uri.parse("content://org.transdroid.search.torrentsearchprovider/search/" + Uri.encode(queries[0]));

            // Query with arguments
            String[] projection = null;
            String selection = "SITE = ?";
            String[] selectionArgs = {mSelectedSiteCode};
            String sortOrderSearch = "BySeeders";
            // The provider may return a null cursor, in which case torrentSearchResults stays null
            // and the empty view shows.
            Cursor cursor = getContentResolver().query(searchUri, projection, selection, selectionArgs,
                        sortOrderSearch);
            
            Log.d(TAG, "Site code : " + mSelectedSiteCode);
            

            // Closes the cursor before leaving on cancellation so it is not left open.
            if (isCancelled()) {
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }

            if (cursor != null) {
                Log.d(TAG, "Got " + cursor.getCount() + " results.");
                // The array is sized from the count up front and filled one row per pass. An empty
                // cursor makes isAfterLast true at once, so a zero-length array is returned and
                // the empty view shows.
                torrentSearchResults = new TorrentSearchResult[cursor.getCount()];
                cursor.moveToFirst();
                // Columns are looked up by name once and reused for every row.
                int nameColumnIndex = cursor.getColumnIndex("NAME");
                int sizeColumnIndex = cursor.getColumnIndex("SIZE");
                int seedersColumnIndex = cursor.getColumnIndex("SEEDERS");
                int leechersColumnIndex = cursor.getColumnIndex("LEECHERS");
                int torrentUrlColumnIndex = cursor.getColumnIndex("TORRENTURL");
                int index = 0;
                while (!cursor.isAfterLast()) {

                    // Checked on every row so a long result set stops promptly once a newer search
                    // takes over.
                    if (isCancelled()) {
                        cursor.close();
                        return null;
                    }

                    TorrentSearchResult torrentSearchResult = new TorrentSearchResult();
                    torrentSearchResult.name = cursor.getString(nameColumnIndex);

                    try {
                        // Integer.parseInt throws NumberFormatException for null as well as for
                        // text such as "n/a", so both become 0 instead of failing the whole
                        // search.
                        torrentSearchResult.seeders = Integer.parseInt(cursor
                                .getString(seedersColumnIndex));
                    } catch (NumberFormatException e) {
                        torrentSearchResult.seeders = 0;
                    }

                    try {
                        torrentSearchResult.leechers = Integer.parseInt(cursor
                                .getString(leechersColumnIndex));
                    } catch (NumberFormatException e) {
                        torrentSearchResult.leechers = 0;
                    }

                    // Size stays as the provider's text and is shown as is.
                    torrentSearchResult.size = cursor.getString(sizeColumnIndex);
                    torrentSearchResult.url = cursor.getString(torrentUrlColumnIndex);

                    torrentSearchResults[index] = torrentSearchResult;
                    cursor.moveToNext();
                    index++;
                }

                cursor.close();
            }

            return torrentSearchResults;
        }

        /**
         * A cancelled search clears the list and shows the empty view, unless a newer search has
         * already taken over the views.
         */
        @Override
        protected void onCancelled(final TorrentSearchResult[] results) {
            if (mCurrentTorrentSearchAsyncTask != this) {
                return;
            }

            mNoResultsView.setVisibility(View.VISIBLE);
            mSearchResultsListView.setVisibility(View.GONE);
            mSearchProgressBar.setVisibility(View.GONE);
            // Passing null makes getCount return 0, which empties the list.
            mAdapter.setResults(null);
        }

        @Override
        protected void onPostExecute(final TorrentSearchResult[] results) {

            // Null covers three cases: no query or site, the Google code, and a null cursor. Null
            // and an empty array both lead to the empty view.
            if (results != null && results.length != 0) {
                mNoResultsView.setVisibility(View.GONE);
                mSearchResultsListView.setVisibility(View.VISIBLE);
            } else {
                mNoResultsView.setVisibility(View.VISIBLE);
                mSearchResultsListView.setVisibility(View.GONE);
            }
            mSearchProgressBar.setVisibility(View.GONE);
            mAdapter.setResults(results);

            // The web search starts after the views update, e.g. query ubuntu opens a web search
            // for "ubuntu torrent".
            if (mSelectedSiteCode != null
                    && mSelectedSiteCode.equals("flud_google_search")) {
                // if Google search option was selected, do a Google web search
                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                intent.putExtra(SearchManager.QUERY, mQuery + " torrent");
                startActivity(intent);
            }
        }
    }

    /**
     * Backs the result list with the array last passed to setResults; the whole array is swapped,
     * never edited in place.
     */
    private class TorrentSearchResultsAdapter extends BaseAdapter {

        private Context mContext;

        private TorrentSearchResult[] mTorrentSearchResults;

        public TorrentSearchResultsAdapter(Context context,
                TorrentSearchResult[] torrentSearchResults) {
            mContext = context;
            mTorrentSearchResults = torrentSearchResults;
        }

        @Override
        public int getCount() {
            // A null array, as before the first search or after a cancel, counts as an empty list.
            return mTorrentSearchResults == null ? 0 : mTorrentSearchResults.length;
        }

        @Override
        public TorrentSearchResult getItem(int position) {
            return mTorrentSearchResults[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {

            ViewHolder viewHolder;
            // Rows are inflated only when the list offers no recycled view. The holder stored as
            // the tag saves the findViewById calls on reuse.
            if (itemView == null) {
                itemView = LayoutInflater.from(mContext).inflate(
                        R.layout.search_result_row, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) itemView.findViewById(R.id.title);
                viewHolder.title.setTypeface(mRobotoRegular);
                viewHolder.detail = (TextView) itemView.findViewById(R.id.detail);
                viewHolder.detail.setTypeface(mRobotoRegular);
                itemView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) itemView.getTag();
            }

            TorrentSearchResult result = getItem(position);
            viewHolder.title.setText(result.name);
            // Joins size, seeders and leechers with bullet separators, e.g. size 700 MB, 1500
            // seeders and 12 leechers give "700 MB  •  1,500 seeders  •  12 leechers", with the
            // labels taken from string resources.
            String detailString = result.size + "  \u2022  "
                    + mIntegerFormat.format(result.seeders) + " "
                    + getString(R.string.seeders) + "  \u2022  "
                    + mIntegerFormat.format(result.leechers) + " " + getString(R.string.leechers);
            viewHolder.detail.setText(detailString);

            return itemView;
        }

        @UiThread
        public void setResults(TorrentSearchResult[] results) {
            // Swaps the whole array and makes the list redraw. It runs on the UI thread, as
            // onPostExecute and onCancelled do.
            mTorrentSearchResults = results;
            this.notifyDataSetChanged();
        }

        private class ViewHolder {

            TextView title;

            TextView detail;
        }
    }

    /**
     * Defines callbacks for shut down action.
     */
    private BroadcastReceiver shutDownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions close this activity. Only broadcasts from senders holding the
            // permission given at registration reach this receiver.
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.welvano.flud.APPLY_THEME")) {
                    finish();
                } else if (action.equals("com.welvano.flud.SHUTDOWN")) {
                    // finish if shut down broadcasted
                    finish();
                }
            }
        }
    };

    @Override
    public void leavingForOutsideActivity() {

    }

    @Override
    public void cancelLeavingForOutsideActivity() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Works with the menu-key handling in onKeyDown and onKeyUp.
        if (MainActivity.isMenuWorkaroundRequired()) {
            forceOverflowMenu();
        }

        // The theme has to be set before super.onCreate and setContentView, because views take
        // their styles when inflated. Any other THEME value keeps the manifest theme.
        if (MainActivity.THEME == MainPreferenceActivity.THEME_LIGHT) {
            setTheme(R.style.AppTheme);
        } else if (MainActivity.THEME == MainPreferenceActivity.THEME_DARK) {
            setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_activity_layout);

        // Set custom fonts
        mRobotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

        // Starting state: no search is running, so the empty view shows and the progress bar stays
        // hidden until a task's onPreExecute.
        mSearchProgressBar = (ProgressBar) findViewById(R.id.search_progress);
        mSearchProgressBar.setVisibility(View.GONE);

        mNoResultsView = findViewById(R.id.no_results_view);
        mNoResultsView.setVisibility(View.VISIBLE);

        mSearchResultsListView = (ListView) findViewById(R.id.listView);
        // Starts with no results, and each finished task replaces the array through setResults.
        mAdapter = new TorrentSearchResultsAdapter(TorrentSearchActivity.this, null);
        mSearchResultsListView.setAdapter(mAdapter);
        mSearchResultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Routing depends on the URL. A magnet scheme opens AddMagnetUriActivity with the
                // text under "magnet"; anything else opens AddTorrentActivity with a Uri under
                // "t_link".
                TorrentSearchResult item = mAdapter.getItem(position);
                if (item != null) {
                    String url = item.url;
                    if (url == null) {
                        Toast.makeText(TorrentSearchActivity.this, "null URL", Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "Null URL at index " + position);
                    } else {

                        Log.d(TAG, "Selected URL : " + url);
                        
                        try {
                            URI uri = new URI(url);
                            if (uri.getScheme().equals("magnet")) {
                                Intent intent = new Intent(TorrentSearchActivity.this, AddMagnetUriActivity.class);
                                intent.putExtra("magnet", url);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(TorrentSearchActivity.this, AddTorrentActivity.class);
                                intent.putExtra("t_link", Uri.parse(uri.toString()));
                                startActivity(intent);
                            }
                        } catch (URISyntaxException e) {
                            // Text that is not a valid URI is routed by its prefix instead, and
                            // "t_link" then carries the raw String rather than a Uri.
                            if (url.startsWith("magnet")) {
                                Intent intent = new Intent(TorrentSearchActivity.this, AddMagnetUriActivity.class);
                                intent.putExtra("magnet", url);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(TorrentSearchActivity.this, AddTorrentActivity.class);
                                intent.putExtra("t_link", url);
                                startActivity(intent);
                            }
                        }
                    }
                }
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // showDropDown uses the support action bar, so it has to follow setSupportActionBar.
        showDropDown();

        // Register shut down broadcast receiver
        IntentFilter shutDownIntentFilter = new IntentFilter("com.welvano.flud.SHUTDOWN");
        shutDownIntentFilter.addAction("com.welvano.flud.APPLY_THEME");
        // Registered here and unregistered only in onDestroy, so these broadcasts close the
        // activity even while it is stopped.
        registerReceiver(shutDownReceiver, shutDownIntentFilter, "com.welvano.flud.permission.CONTROL", null);
    }

    @Override
    protected void onStart() {
        // Start service and bind to it
        Intent intent = new Intent(this, TorrentDownloaderService.class);
        // Starting the service as well as binding keeps it running after onStop unbinds. The
        // binder arrives later in mConnection, which then runs any pending search intent.
        startService(intent);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        super.onStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Lets the next service connection run the new intent's search.
        isSearchIntentHandled = false;
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, MENU_SEARCH, Menu.FIRST, R.string.search_torrent);
        item.setIcon(R.drawable.ic_search_white_24dp);
        // Both items show in the toolbar when there is room and otherwise go to the overflow menu.
        MenuItemCompat.setShowAsAction(item,
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        item = menu.add(Menu.NONE, MENU_CLEAR_SEARCH_HISTORY, Menu.FIRST,
                R.string.clear_search_history);
        item.setIcon(R.drawable.ic_delete_white_24dp);
        MenuItemCompat.setShowAsAction(item,
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retVal = true;
        switch (item.getItemId()) {
        case MENU_SEARCH:
            showSearchBox();
            break;
        case MENU_CLEAR_SEARCH_HISTORY:
            // Asks for confirmation before wiping saved queries.
            TorrentSearchRecentSuggestionsProvider.showClearSearchHistoryDialog(this);
            break;
        default:
            // Other ids fall through to the default handling, and its return value is passed on.
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    /**
     * Rebuilds the site spinner from the sites provider and shows it in the action bar; onCreate
     * calls it, and so does closing or submitting the search box. Entry 0 is always the Google
     * entry, with provider rows after it, so names and codes share indexes: with three provider
     * sites both arrays have length 4, and the second site sits at index 2.
     */
    private void showDropDown() {

        final ActionBar actionBar = getSupportActionBar();

        Spinner spinner = new Spinner(this);
        String[] searchEngineNames;
        final String[] searchEngineCodes;
        int selectedIndex = 0;

        Uri uri = Uri.parse("content://org.transdroid.search.torrentsitesprovider/sites");
        // Query with arguments
        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;
        // Runs on the calling UI thread. A null cursor leaves only the Google entry.
        Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs,
                sortOrder);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The saved default is read only when no site is chosen yet, so rebuilding the spinner
        // keeps the user's current choice.
        if (mSelectedSiteCode == null) {
            mSelectedSiteCode = prefs.getString("def_search_provider", "flud_google_search");
        }

        if (cursor != null) {
            searchEngineNames = new String[cursor.getCount() + 1];
            searchEngineNames[0] = getString(R.string.google_search);

            boolean isGoogleSearchSelected = false;
            if (mSelectedSiteCode.equals("flud_google_search")) {
                isGoogleSearchSelected = true;
            }

            cursor.moveToFirst();
            searchEngineCodes = new String[cursor.getCount() + 1];
            searchEngineCodes[0] = "flud_google_search";
            int nameColumnIndex = cursor.getColumnIndexOrThrow("NAME");
            int codeColumnIndex = cursor.getColumnIndexOrThrow("CODE");
            int index = 0;
            while (!cursor.isAfterLast()) {
                searchEngineNames[index + 1] = cursor.getString(nameColumnIndex);
                searchEngineCodes[index + 1] = cursor.getString(codeColumnIndex);

                // If the chosen code matches no provider row, selectedIndex stays 0 and the
                // spinner shows the Google entry.
                if (searchEngineCodes[index + 1].equals(mSelectedSiteCode)) {
                    selectedIndex = index + 1;
                }
                cursor.moveToNext();
                index++;
            }

            cursor.close();

        } else {
            searchEngineNames = new String[1];
            searchEngineCodes = new String[1];

            searchEngineNames[0] = getString(R.string.google_search);
            searchEngineCodes[0] = "flud_google_search";

        }
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                R.layout.toolbar_spinner_text_view, searchEngineNames);
        spinnerAdapter.setDropDownViewResource(R.layout.toolbar_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);

        // A selection whose code already equals mSelectedSiteCode starts nothing, so a report of
        // the current site does not rerun the search.
        spinner.setSelection(selectedIndex);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // A different site cancels any running search and reruns the last query, which may
                // be null, against the new site.
                if (mSelectedSiteCode == null
                        || !mSelectedSiteCode.equals(searchEngineCodes[position])) {

                    mSelectedSiteCode = searchEngineCodes[position];
                    Log.d(TAG, "Selected site code = " + mSelectedSiteCode);
                    if (mCurrentTorrentSearchAsyncTask != null) {
                        mCurrentTorrentSearchAsyncTask.cancel(true);
                    }
                    mCurrentTorrentSearchAsyncTask = new TorrentSearchAsyncTask();
                    mCurrentTorrentSearchAsyncTask.execute(mQuery);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Replaces whatever custom view was shown before, such as the search box.
        actionBar.setCustomView(spinner);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Swaps the spinner for an expanded SearchView in the action bar. Submitting starts a search
     * and brings the spinner back, and so does closing the view.
     */
    private void showSearchBox() {

        final ActionBar actionBar = getSupportActionBar();
        final SearchView searchView = new SearchView(actionBar.getThemedContext());
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            // Gives the view this activity's searchable configuration, from which its suggestion
            // list comes.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
        // Expanded at once, so the text field shows without a tap on the icon.
        searchView.setIconified(false);

        actionBar.setCustomView(searchView);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        searchView.setQueryHint(getString(R.string.search_for_torrent));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Toggles the keyboard away after a submit.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                if (mCurrentTorrentSearchAsyncTask != null) {
                    mCurrentTorrentSearchAsyncTask.cancel(true);
                }
                mCurrentTorrentSearchAsyncTask = new TorrentSearchAsyncTask();
                mCurrentTorrentSearchAsyncTask.execute(query);

                // Save recent query
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
                        TorrentSearchActivity.this,
                        TorrentSearchRecentSuggestionsProvider.AUTHORITY,
                        TorrentSearchRecentSuggestionsProvider.MODE);
                suggestions.saveRecentQuery(query,
                        null);

                // Brings back the site spinner once the query is submitted.
                showDropDown();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView's own handling.
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                showDropDown();
                // Returning true tells the SearchView the close is handled here.
                return true;
            }
        });

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

            @Override
            public boolean onSuggestionSelect(int position) {

                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {

                // Clicking a suggestion only fills the box with its first text column. Returning
                // true stops the default suggestion action, so the user still has to submit.
                Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
                String text = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
                searchView.setQuery(text, false);
                return true;
            }
        });

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Opens the keyboard for the new search field.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    protected void onStop() {
        // Unbind from the service, even when the connection has not arrived yet, since onStart
        // always binds
        unbindService(mConnection);
        mBound = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(shutDownReceiver);
        } catch (IllegalArgumentException e) {
            // ignore exception: may occur if registerReceiver wasn't
            // successful
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // When the workaround applies, the menu key press is swallowed here, and onKeyUp opens the
        // options menu on release.
        if (keyCode == KeyEvent.KEYCODE_MENU && MainActivity.isMenuWorkaroundRequired()) {
            // consume menu key
            return true;

        } else {
            // handle all other keys the normal way
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_MENU && MainActivity.isMenuWorkaroundRequired()) {
            openOptionsMenu();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Sets ViewConfiguration's private sHasPermanentMenuKey to false through reflection so the
     * toolbar shows an overflow button. If the field is missing or cannot be accessed, it only
     * logs a warning.
     */
    private void forceOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (IllegalAccessException | NoSuchFieldException e) {
            // ignore
            Log.w(TAG, "Failed to force overflow menu.");
        }
    }
}
