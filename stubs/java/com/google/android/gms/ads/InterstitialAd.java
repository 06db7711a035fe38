/*
 * Stand-in of Google Mobile Ads (com.google.android.gms.ads.InterstitialAd, Play services 6.x),
 * which is not rebuilt here: a full-screen ad that never loads. Each load reports
 * onAdFailedToLoad (no fill) later on the main thread, isLoaded is false and show does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** A full-screen ad. */
public final class InterstitialAd {

    private AdListener listener = null;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Reports no ad to the listener set by then (the app may set it just after loadAd, as the
     * real load finished later too).
     */
    public void loadAd(AdRequest request) {
        // Unit ID goes unchecked; the SDK throws if it is unset.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdFailedToLoad(AdRequest.NO_FILL);
            }
        });
    }

    /** Never loaded. */
    public boolean isLoaded() {
        return false;
    }

    /** No ad to show. */
    public void show() {
    }
}
