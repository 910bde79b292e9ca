package com.welvano.flud;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.welvano.libtorrent.SessionStatus;
import com.welvano.libtorrent.TorrentInfo;

/**
 * Shows the session-wide status of TorrentDownloaderService: incoming connections, listen port,
 * rates, and the payload of this session and of all time. It refreshes every 1.5 s while bound.
 */
public class SessionStatusActivity extends AppCompatActivity {
    private static final long REFRESH_INTERVAL_MS = 1500L;

    private TorrentDownloaderService mService;
    /**
     * Guards every use of mService. It is set on connect and cleared on disconnect and in onStop.
     */
    private boolean mBound = false;

    private TextView mIncomingConnectionsTextView;
    private TextView mPortTextView;
    private TextView mDownloadRateTextView;
    private TextView mUploadRateTextView;
    private TextView mDownloadedThisSessionTextView;
    private TextView mUploadedThisSessionTextView;
    private TextView mDownloadedAllTimeTextView;
    private TextView mUploadedAllTimeTextView;

    private Handler mHandler = new Handler();

    /**
     * Shows the current status and reschedules itself. It is posted in onServiceConnected and
     * removed in onStop, onServiceDisconnected and onDestroy, since each run calls mService.
     */
    private Runnable mStatusUpdater = new Runnable() {
        @Override
        public void run() {
            if (mBound) {
                // A null status (no native session yet) leaves the previous values shown.
                SessionStatus status = mService.getSessionStatus();
                if (status != null) {
                    showStatus(status);
                }
            }
            mHandler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            TorrentDownloaderService.LocalBinder binder = (TorrentDownloaderService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            mHandler.removeCallbacks(mStatusUpdater);
            mHandler.post(mStatusUpdater);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mHandler.removeCallbacks(mStatusUpdater);
            mBound = false;
        }
    };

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
        setContentView(R.layout.activity_session_status);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.session_status);

        mIncomingConnectionsTextView = (TextView) findViewById(R.id.incoming_connections);
        mPortTextView = (TextView) findViewById(R.id.port_number);
        mDownloadRateTextView = (TextView) findViewById(R.id.download_rate);
        mUploadRateTextView = (TextView) findViewById(R.id.upload_rate);
        mDownloadedThisSessionTextView = (TextView) findViewById(R.id.downloaded_this_session);
        mUploadedThisSessionTextView = (TextView) findViewById(R.id.uploaded_this_session);
        mDownloadedAllTimeTextView = (TextView) findViewById(R.id.downloaded_all_time);
        mUploadedAllTimeTextView = (TextView) findViewById(R.id.uploaded_all_time);

        IntentFilter filter = new IntentFilter("com.welvano.flud.SHUTDOWN");
        filter.addAction("com.welvano.flud.APPLY_THEME");
        // Paired with the unregister call in onDestroy.
        registerReceiver(shutDownReceiver, filter, "com.welvano.flud.permission.CONTROL", null);
    }

    private void showStatus(SessionStatus status) {
        mIncomingConnectionsTextView.setText(status.hasIncomingConnections() ? R.string.yes : R.string.no);
        mPortTextView.setText(String.valueOf(status.getPortNumber()));
        mDownloadRateTextView.setText(TorrentInfo.getTransferRateString(
                this, status.getDownloadRate(), TorrentInfo.DOWNLOAD));
        mUploadRateTextView.setText(TorrentInfo.getTransferRateString(
                this, status.getUploadRate(), TorrentInfo.UPLOAD));
        mDownloadedThisSessionTextView.setText(TorrentInfo.getSizeString(
                this, status.getDownloadedPayloadThisSession()));
        mUploadedThisSessionTextView.setText(TorrentInfo.getSizeString(
                this, status.getUploadedPayloadThisSession()));
        mDownloadedAllTimeTextView.setText(TorrentInfo.getSizeString(
                this, status.getDownloadedPayloadAllTime()));
        mUploadedAllTimeTextView.setText(TorrentInfo.getSizeString(
                this, status.getUploadedPayloadAllTime()));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Started as well as bound, so the service keeps running after unbindService in onStop.
        Intent intent = new Intent(this, TorrentDownloaderService.class);
        startService(intent);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // The updater is removed before unbinding because it dereferences mService.
        mHandler.removeCallbacks(mStatusUpdater);
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mStatusUpdater);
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
