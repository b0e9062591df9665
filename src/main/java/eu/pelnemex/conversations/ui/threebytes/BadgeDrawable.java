/*
 * Draws a notification badge: a red filled circle with a white bold number near the top-right
 * corner of its bounds. setCount stores the number as text and turns drawing on only for counts
 * above zero. It then asks the host to redraw, and draw paints nothing while the badge is hidden.
 * The text size is a padding dimension read from resources.
 */
package eu.pelnemex.conversations.ui.threebytes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.colntok.voicecall.R;

public class BadgeDrawable extends Drawable {
    private Paint circlePaint;
    private Paint textPaint;
    private Rect textBounds = new Rect();
    /**
     * Resource dimension in pixels, used only as the text size of the count.
     */
    private float padding;
    private String badgeText = "";
    private boolean visible = false;
    public BadgeDrawable(Context context) {
        padding = context.getResources().getDimension(R.dimen.image_button_padding);

        circlePaint = new Paint();
        circlePaint.setColor(Color.RED);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(padding);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        // Hidden after construction and after setCount with zero or a negative count.
        if (visible) {
            Rect bounds = getBounds();
            float width = bounds.right - bounds.left;
            float height = bounds.bottom - bounds.top;
            // Radius is a quarter of the shorter side plus one: a 48x48 bounds gives min 48,
            // 48/2=24, +2=26, /2=13, so centerX=48-13+8=43 and centerY=13-8=5, pushing the circle
            // past the top-right corner.
            float radius = ((Math.min(width, height) / 2) + 2) / 2;
            float centerX = width - radius + 8;
            float centerY = radius - 8;
            canvas.drawCircle(centerX, centerY, radius , circlePaint);


            textPaint.getTextBounds(badgeText, 0, badgeText.length(), textBounds);
            float textHeight = textBounds.bottom - textBounds.top;
            // textBounds runs from a negative top above the baseline, so putting the baseline half
            // the text height below centerY roughly centres the digits vertically.
            float textY = centerY + (textHeight / 2f);
            canvas.drawText(badgeText, centerX, textY, textPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {}
    @Override
    public void setColorFilter(ColorFilter cf) {}
    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    public void setCount(int count) {
        badgeText = Integer.toString(count);
        // Any non-positive count hides the badge.
        visible = count > 0;
        invalidateSelf();
    }

}
