/*
 * Lets a fragment be forced to rebuild its views and told whether it is visible.
 */
package com.welvano.flud.fragments;

public interface FragmentForceRefreshInterface {
    public void forceRefreshViews();
    public void setIsVisible(boolean b);
}
