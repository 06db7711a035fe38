/*
 * Stand-in of Google Mobile Ads (com.google.android.gms.ads.AdListener, Play services 6.x), which is
 * not rebuilt here. The stand-in ads only ever call onAdFailedToLoad.
 */
package com.google.android.gms.ads;

/** Told of an ad's events; every method does nothing unless overridden. */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
