/*
 * Stand-in of Google Mobile Ads (com.google.android.gms.ads.AdRequest, Play services 6.x), which is
 * not rebuilt here: an ad request carrying nothing. No ad is ever served.
 */
package com.google.android.gms.ads;

/** A request for an ad. */
public final class AdRequest {

    /** The SDK's ERROR_CODE_NO_FILL: the error every load reports. */
    static final int NO_FILL = 3;

    private AdRequest() {
    }

    /** Builds an AdRequest. */
    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
