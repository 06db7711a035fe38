/*
 * Stand-in of Google Mobile Ads (com.google.android.gms.ads.AdSize, Play services 6.x), which is not
 * rebuilt here: only the size the app asks for.
 */
package com.google.android.gms.ads;

/** Size of a banner. */
public final class AdSize {

    /** Full width, height by screen size. */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
