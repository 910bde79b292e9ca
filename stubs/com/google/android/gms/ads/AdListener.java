// Stand-in for the ads SDK's AdListener, so the app builds without the ads SDK. It fetches no ad.
package com.google.android.gms.ads;

/**
 * Callbacks for ad events. The stand-in AdView never calls them.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }
}
