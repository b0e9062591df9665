/*
 * Collects ads for one placement into a list that load() empties and refills. adSize picks the
 * network: Audience Network ads arrive in one batch, while each Google ad reports by itself and
 * onGoogleAdAnswered counts answers until all of them are in. getNativeAd then rotates through the
 * list, and getAdView puts a chosen ad into a row's frame, rendering Audience Network ads anew and
 * moving a Google ad's single view between frames.
 */
package eu.pelnemex.conversations.ui.threebytes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads a number of native ads for one placement, from Google (when an ad size is given) or from
 * the Audience Network, and hands them out in turn. The callback is told once every requested ad
 * has answered: loaded when at least one ad came in, failed when none did.
 */
public class NativeAdManager {

    public enum AdPlacement {
        FIREBASE_LIST, LIVETALK
    }

    public interface NativeAdCallback {
        void onAdLoaded();

        void onAdFailed(String message);
    }

    /** A Google native express ad; its view is the ad itself. */
    public static class GoogleAd {
        private final NativeExpressAdView adView;
        /**
         * Set by the ad's listener when it loads; read by NativeAd.isReady.
         */
        private boolean loaded;

        GoogleAd(NativeExpressAdView adView) {
            this.adView = adView;
        }

        public View getAdView() {
            return adView;
        }
    }

    /** One ad of either network. */
    public static class NativeAd {
        private final com.facebook.ads.NativeAd facebookAd;
        private final GoogleAd googleAd;

        NativeAd(com.facebook.ads.NativeAd facebookAd, GoogleAd googleAd) {
            this.facebookAd = facebookAd;
            this.googleAd = googleAd;
        }

        public boolean isReady() {
            return facebookAd != null ? facebookAd.isAdLoaded() : googleAd.loaded;
        }

        public boolean isFacebook() {
            return facebookAd != null;
        }

        public com.facebook.ads.NativeAd getFacebookAd() {
            return facebookAd;
        }

        public GoogleAd getGoogleAd() {
            return googleAd;
        }
    }

    private final Context context;
    private final int count;
    private final AdSize adSize;
    private final AdPlacement placement;
    private final List<NativeAd> ads = new ArrayList<>();
    private NativeAdCallback callback;
    /**
     * How many Google requests have finished, with or without an ad; compared with count to find
     * the last one.
     */
    private int answered;
    /**
     * Rotation position of getNativeAd; only its remainder by the list size is used.
     */
    private int next;

    public NativeAdManager(Context context, int count, AdSize adSize, AdPlacement placement) {
        this.context = context;
        this.count = count;
        this.adSize = adSize;
        this.placement = placement;
    }

    public void setCallback(NativeAdCallback callback) {
        this.callback = callback;
    }

    public void load() {
        ads.clear();
        // The counters start over so that answers and rotation refer to this load only.
        answered = 0;
        next = 0;
        if (adSize != null)
            loadGoogleAds();
        else
            loadFacebookAds();
    }

    private void loadFacebookAds() {
        // The placement's name serves as the placement id here and as the ad unit id for Google
        // ads.
        final NativeAdsManager manager = new NativeAdsManager(context, placement.name(), count);
        manager.setListener(new NativeAdsManager.Listener() {
            @Override
            public void onAdsLoaded() {
                // Takes count ads from the batch, each wrapped without a Google part.
                for (int i = 0; i < count; i++)
                    ads.add(new NativeAd(manager.nextNativeAd(), null));
                if (callback != null)
                    callback.onAdLoaded();
            }

            @Override
            public void onAdError(AdError adError) {
                if (callback != null)
                    callback.onAdFailed(adError.getErrorMessage());
            }
        });
        manager.loadAds();
    }

    private void loadGoogleAds() {
        for (int i = 0; i < count; i++) {
            final GoogleAd ad = new GoogleAd(new NativeExpressAdView(context));
            ad.adView.setAdUnitId(placement.name());
            ad.adView.setAdSize(adSize);
            ad.adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    ad.loaded = true;
                    ads.add(new NativeAd(null, ad));
                    // A successful answer passes an empty message, which is only used when no ad
                    // has loaded, so it is never reported.
                    onGoogleAdAnswered("");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    onGoogleAdAnswered("Ad failed to load: " + errorCode);
                }
            });
            ad.adView.loadAd(new AdRequest.Builder().build());
        }
    }

    private void onGoogleAdAnswered(String error) {
        answered++;
        // Waits for the last answer: with count 3, one ad loaded and two failures, the third
        // answer reports onAdLoaded; with three failures onAdFailed gets the last error.
        if (answered < count || callback == null)
            return;
        if (ads.isEmpty())
            callback.onAdFailed(error);
        else
            callback.onAdLoaded();
    }

    public boolean isLoaded() {
        return !ads.isEmpty();
    }

    /** The loaded ads in turn, or null before any has loaded. */
    public NativeAd getNativeAd() {
        if (ads.isEmpty())
            return null;
        // Round robin: with three ads, successive calls give the first, second and third ad, then
        // the first again.
        NativeAd ad = ads.get(next % ads.size());
        next++;
        return ad;
    }

    /**
     * Puts the ad into the placeholder and returns the placeholder. An Audience Network ad gets the
     * tallest template that fits the parent's height.
     */
    public View getAdView(NativeAd ad, FrameLayout placeholder, ViewGroup parent, Context context) {
        View adView;
        if (ad.isFacebook()) {
            // Parent height in pixels over density gives dp; for example 900 px at density 2.5 is
            // 360 dp, which picks HEIGHT_300.
            float heightDp = parent.getHeight() / context.getResources().getDisplayMetrics().density;
            NativeAdView.Type type = NativeAdView.Type.HEIGHT_120;
            if (heightDp >= 400)
                type = NativeAdView.Type.HEIGHT_400;
            else if (heightDp >= 300)
                type = NativeAdView.Type.HEIGHT_300;
            adView = NativeAdView.render(context, ad.getFacebookAd(), type);
        } else {
            adView = ad.getGoogleAd().getAdView();
            // A view can have only one parent, and the same Google ad comes back on each rotation,
            // so it is taken out of the frame it was last added to.
            if (adView.getParent() != null)
                ((ViewGroup) adView.getParent()).removeView(adView);
        }
        placeholder.removeAllViews();
        placeholder.addView(adView);
        return placeholder;
    }
}
