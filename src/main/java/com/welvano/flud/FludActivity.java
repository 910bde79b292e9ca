package com.welvano.flud;

/**
 * Implemented by activities that may open an outside activity (such as the storage access picker)
 * and want to keep the service bound while it is in front.
 */
public interface FludActivity {
    /**
     * Called just before an outside activity is started; the next onStop keeps the service bound.
     */
    void leavingForOutsideActivity();

    /**
     * Called when the outside activity will not be started after all.
     */
    void cancelLeavingForOutsideActivity();
}
