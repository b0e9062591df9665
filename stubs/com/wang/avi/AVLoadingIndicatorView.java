/*
 * Stand-in for com.wang.avi:library's AVLoadingIndicatorView (not served): a small loading indicator,
 * three dots that pulse in turn while it is shown.
 */
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The colour is fixed and the indicatorColor and indicatorName attributes are never read,
        // unlike the library's view.
        paint.setColor(0xFF1E88E5);
    }

    public void show() {
        setVisibility(VISIBLE);
        invalidate();
    }

    public void hide() {
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = getWidth() / 3f;
        float radius = Math.min(step, getHeight()) / 2f;
        int lit = (int) (SystemClock.uptimeMillis() / 300 % 3);
        for (int i = 0; i < 3; i++) {
            paint.setAlpha(i == lit ? 255 : 90);
            canvas.drawCircle(step * i + step / 2f, getHeight() / 2f, radius * (i == lit ? 0.8f : 0.5f), paint);
        }
        if (getVisibility() == VISIBLE) {
            postInvalidateDelayed(100);
        }
    }
}
