/*
 * Stand-in of Google Mobile Ads (com.google.android.gms.ads.AdView, Play services 6.x), which is not
 * rebuilt here: a banner view that never gets an ad. It stays empty (an empty FrameLayout, so it
 * takes no room), and each load reports onAdFailedToLoad (no fill) later on the main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/** A banner ad view. */
public class AdView extends FrameLayout {

    private AdListener listener = null;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Reports no ad to the listener set at that time. */
    public void loadAd(AdRequest request) {
        // Unit ID and size go unchecked; the SDK throws when unset.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdFailedToLoad(AdRequest.NO_FILL);
            }
        });
    }
}
