package com.welvano.flud;

import android.support.annotation.Nullable;

import com.welvano.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP(S) one after another on a background thread, and reports each finished
 * download once to the listener, on that thread.
 */
public class DownloadManager {
    private static final String TAG = DownloadManager.class.getName();

    /**
     * Status code for a download that failed without a usable HTTP response (bad URL, network or
     * file error). A response other than 200 is reported with its HTTP code.
     */
    private static final int ERROR = -1;
    private static final int MAX_REDIRECTS = 5;

    public interface DownloadManagerListener {
        /**
         * @param statusCode 0 on success, otherwise the HTTP response code, or -1 when no response
         *                   came. On failure the file at savedPath may be partial or missing.
         */
        void onDownloadCompleted(int statusCode, String url, String savedPath, @Nullable Object tag);
    }

    private DownloadManagerListener mListener;
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public void setListener(DownloadManagerListener listener) {
        mListener = listener;
    }

    /**
     * Queues a GET of url into destFilePath. The tag is handed back unchanged with the result.
     */
    public void addDownload(final String url, final String destFilePath, @Nullable final Object tag) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int statusCode = download(url, destFilePath);
                // A cancelled download is not reported.
                if (!Thread.currentThread().isInterrupted() && mListener != null) {
                    mListener.onDownloadCompleted(statusCode, url, destFilePath, tag);
                }
            }
        });
    }

    /**
     * Drops the queued downloads and stops the running one, whose partial file is deleted. None of
     * them is reported. Later downloads can still be added.
     */
    public void cancelAllDownloads() {
        mExecutor.shutdownNow();
        mExecutor = Executors.newSingleThreadExecutor();
    }

    private int download(String url, String destFilePath) {
        HttpURLConnection connection = null;
        File file = new File(destFilePath);
        try {
            URL downloadUrl = new URL(url);
            int responseCode;
            // Redirects are followed by hand, since HttpURLConnection does not follow one that
            // switches between http and https.
            for (int redirects = 0; ; redirects++) {
                connection = (HttpURLConnection) downloadUrl.openConnection();
                connection.setRequestMethod("GET");
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000 /* milliseconds */);
                connection.setReadTimeout(10000 /* milliseconds */);
                responseCode = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (responseCode < 300 || responseCode > 308 || location == null
                        || redirects == MAX_REDIRECTS) {
                    break;
                }
                connection.disconnect();
                downloadUrl = new URL(downloadUrl, location);
            }
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "HTTP response " + responseCode + " for " + url);
                return responseCode;
            }

            InputStream inputStream = connection.getInputStream();
            OutputStream outputStream = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[4096];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    outputStream.write(buffer, 0, length);
                }
            } finally {
                outputStream.close();
                inputStream.close();
            }
            if (Thread.currentThread().isInterrupted()) {
                if (!file.delete()) {
                    Log.d(TAG, "Cancelled download could not be deleted");
                }
                return ERROR;
            }
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "Download failed for " + url + ": " + e.getMessage());
            return ERROR;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
