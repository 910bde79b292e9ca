/*
 * Wraps the banner AdView in an activity's layout and ties it to that activity's lifecycle, which
 * forwards resume, pause and destroy calls and registers and unregisters a connectivity receiver.
 * A flag starts true and is cleared by the ad listener once an ad loads. When connectivity returns
 * while the flag is still set and the activity is not finishing, the receiver builds a new ad
 * request.
 */
package com.welvano.flud;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

class AdViewHelper {
    private AdView mAdView = null;
    private ConnectivityManager mConnectivityManager;
    private Activity mActivity;
    /**
     * True until the first successful load; the connectivity receiver reads it to decide whether a
     * new request is needed.
     */
    private boolean mIsAdFailed;

    private class FludAddListener extends AdListener {

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // Clearing the flag here stops later connectivity broadcasts from building further
            // requests.
            mIsAdFailed = false;
        }

    }

    AdViewHelper (Activity activity) {
        mActivity = activity;
        mAdView = (AdView) activity.findViewById(R.id.adView);
        // Starts true so the first connectivity broadcast after registration treats the ad as not
        // yet loaded.
        mIsAdFailed = true;
        mAdView.setAdListener(new FludAddListener());
        mConnectivityManager = (ConnectivityManager) activity.getSystemService(
                Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Each call must be balanced by unregiterNetworkStateChangedReceiver, because
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    void registerNetworkStateChangedReceiver () {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mActivity.registerReceiver(networkStateChangedReceiver, intentFilter);
    }

    void unregiterNetworkStateChangedReceiver() {
        mActivity.unregisterReceiver(networkStateChangedReceiver);
    }

    void resumeAd () {
        // Resume the AdView.
        mAdView.resume();
    }

    void pauseAd () {
        // Pause the AdView.
        mAdView.pause();
    }

    void destroyAd () {
        // Destroy the AdView.
        if (mAdView != null) {
            mAdView.removeAllViews();
            mAdView.destroy();
            mAdView = null;
        }
    }

    private BroadcastReceiver networkStateChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo i = mConnectivityManager.getActiveNetworkInfo();
                // getActiveNetworkInfo returns null when no network is active, so both null and a
                // network that is not yet connected take the empty branch.
                if (i == null || !i.isConnected()) {
                    // no internet connection, do nothing.
                }
                else {
                    // Now we have something... Check if there was a failed ad
                    if (mIsAdFailed) {
                        // Skip if the activity is finishing.
                        if (!mActivity.isFinishing()) {
                            // Create an ad request.
                            AdRequest adRequest = new AdRequest.Builder()
                                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                                    .addTestDevice("10FD59F0D04D3407FCB6BE87C293DFFA")
                                    .addTestDevice("470466651C67E848FD80DEB3BD3919AD")
                                    .build();
                            if (mAdView != null) {
                            }
                        }
                    }
                }
            }
        }
    };
}
