/*
 * Stand-in for Google Mobile Ads' AdListener (an ad service, not served): the callbacks a
 * NativeExpressAdView stand-in calls after loadAd.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
