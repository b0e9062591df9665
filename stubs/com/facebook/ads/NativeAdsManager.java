/*
 * Stand-in for Facebook Audience Network's NativeAdsManager (an ad service, not served): loadAds
 * loads the requested number of placeholder ads and reports to the listener on the main thread,
 * as the real one does; nextNativeAd hands them out in turn. A request for no ads fails.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class NativeAdsManager {
    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }

    private final Context context;
    private final String placementId;
    private final int numAdsRequested;
    private final List<NativeAd> ads = new ArrayList<>();
    private Listener listener;
    private int next;

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
        this.context = context;
        this.placementId = placementId;
        this.numAdsRequested = numAdsRequested;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (numAdsRequested < 1) {
                    if (listener != null)
                        listener.onAdError(new AdError("No fill"));
                    return;
                }
                ads.clear();
                for (int i = 0; i < numAdsRequested; i++) {
                    NativeAd ad = new NativeAd(context, placementId);
                    ad.setLoaded();
                    ads.add(ad);
                }
                next = 0;
                if (listener != null)
                    listener.onAdsLoaded();
            }
        });
    }

    public NativeAd nextNativeAd() {
        if (ads.isEmpty())
            return null;
        NativeAd ad = ads.get(next % ads.size());
        next++;
        return ad;
    }
}
