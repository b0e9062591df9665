/*
 * Stand-in for Facebook Audience Network's NativeAd (an ad service, not served): an ad of one
 * placement; NativeAdsManager loads it, NativeAdView.render shows it as a placeholder. The
 * placement id is not kept.
 */
package com.facebook.ads;

import android.content.Context;

public class NativeAd {
    private boolean loaded;

    public NativeAd(Context context, String placementId) {
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    void setLoaded() {
        loaded = true;
    }
}
