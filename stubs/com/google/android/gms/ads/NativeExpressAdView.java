/*
 * Stand-in for Google Mobile Ads' NativeExpressAdView (an ad service, not served). The loaded ad is
 * a plain placeholder: the view shows the word "Ad" at the requested size. loadAd reports to the
 * listener on the main thread, as the real one does; without an ad size it fails with
 * ERROR_CODE_INVALID_REQUEST (1). The ad unit id is taken but not kept.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NativeExpressAdView extends FrameLayout {
    private AdSize adSize;
    private AdListener adListener;

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adSize == null) {
                    if (adListener != null)
                        adListener.onAdFailedToLoad(1);
                    return;
                }
                removeAllViews();
                float dp = getResources().getDisplayMetrics().density;
                TextView placeholder = new TextView(getContext());
                placeholder.setText("Ad");
                placeholder.setGravity(Gravity.CENTER);
                placeholder.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
                int width = adSize.getWidth() == AdSize.FULL_WIDTH ? LayoutParams.MATCH_PARENT
                        : (int) (adSize.getWidth() * dp);
                addView(placeholder, new LayoutParams(width, (int) (adSize.getHeight() * dp)));
                if (adListener != null)
                    adListener.onAdLoaded();
            }
        });
    }
}
