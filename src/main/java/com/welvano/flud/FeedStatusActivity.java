package com.welvano.flud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.welvano.flud.fragments.FeedStatusFragment;

/**
 * Single-pane screen with the items of one feed. FeedsMainActivity starts it with the feed index
 * under FeedStatusFragment.PARCEL_FEED_INDEX and the feed name, shown as the title, under
 * PARCEL_FEED_NAME.
 */
public class FeedStatusActivity extends AppCompatActivity {
    public static final String PARCEL_FEED_NAME = "p_feed_name";

    /**
     * Broadcast receiver that closes this activity on shutdown or when the
     * theme is changed.
     */
    private BroadcastReceiver shutDownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.welvano.flud.APPLY_THEME")) {
                    finish();
                } else if (action.equals("com.welvano.flud.SHUTDOWN")) {
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so that views inflate
        // with it. Values other than 0 and 1 keep the manifest theme.
        switch (MainActivity.THEME) {
            case 0:
                setTheme(R.style.AppTheme);
                break;
            case 1:
                setTheme(R.style.AppThemeDark);
                break;
        }
        TypedArray array = getTheme().obtainStyledAttributes(
                new int[]{R.attr.torrent_status_window_background_color});
        // 0 means the attribute is unset; the theme's own window background is then kept.
        int background = array.getColor(0, 0);
        if (background != 0) {
            getWindow().setBackgroundDrawable(new ColorDrawable(background));
        }
        array.recycle();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_status);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String feedName = getIntent().getStringExtra(PARCEL_FEED_NAME);
        if (feedName != null) {
            setTitle(feedName);
        } else {
            setTitle(R.string.feeds);
        }

        // After recreation the FragmentManager restores the fragment with its arguments.
        if (savedInstanceState == null) {
            int feedIndex = getIntent().getIntExtra(FeedStatusFragment.PARCEL_FEED_INDEX, 0);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.feed_status_container, FeedStatusFragment.newInstance(feedIndex))
                    .commit();
        }

        IntentFilter filter = new IntentFilter("com.welvano.flud.SHUTDOWN");
        filter.addAction("com.welvano.flud.APPLY_THEME");
        // Paired with the unregister call in onDestroy.
        registerReceiver(shutDownReceiver, filter, "com.welvano.flud.permission.CONTROL", null);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(shutDownReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
