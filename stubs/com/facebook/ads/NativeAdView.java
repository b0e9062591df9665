/*
 * Stand-in for Facebook Audience Network 4.x's NativeAdView (an ad service, not served): render
 * returns a plain placeholder view, "Sponsored" on grey, of the template's height.
 */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class NativeAdView {
    public enum Type {
        HEIGHT_120(120), HEIGHT_300(300), HEIGHT_400(400);

        private final int height;

        Type(int height) {
            this.height = height;
        }

        public int getHeight() {
            return height;
        }
    }

    public static View render(Context context, NativeAd nativeAd, Type type) {
        TextView placeholder = new TextView(context);
        placeholder.setText("Sponsored");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.rgb(0xDD, 0xDD, 0xDD));
        float dp = context.getResources().getDisplayMetrics().density;
        placeholder.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (type.getHeight() * dp)));
        return placeholder;
    }
}
