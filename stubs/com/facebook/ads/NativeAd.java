/*
 * Stand-in for Facebook Audience Network's NativeAd (an ad service, not served): an ad of one
 * placement; NativeAdsManager loads it, NativeAdView.render shows it as a placeholder.
 */
package com.facebook.ads;

import android.content.Context;

public class NativeAd {
    private final String placementId;
    private boolean loaded;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    void setLoaded() {
        loaded = true;
    }
}
