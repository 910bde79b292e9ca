// Stand-in for the ads SDK's AdRequest, so the app builds without the ads SDK. It fetches no ad.
package com.google.android.gms.ads;

/**
 * An ad request that carries nothing.
 */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        /**
         * The device id is ignored.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
