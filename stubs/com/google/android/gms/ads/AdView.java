// Stand-in for the ads SDK's AdView, so the app builds without the ads SDK. It fetches no ad and
// shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * An empty FrameLayout that a layout can inflate in place of the ad banner.
 */
public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignored: no ad is ever loaded, so no listener is ever called.
     */
    public void setAdListener(AdListener adListener) {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
