package eu.pelnemex.conversations.ui.threebytes;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BadgeDrawableTest {

    @Test
    public void drawsItsCountAndNothingAtZero() {
        final List<String> texts = new ArrayList<>();
        Canvas canvas = new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        };
        BadgeDrawable badge = new BadgeDrawable(RuntimeEnvironment.getApplication());
        badge.setBounds(0, 0, 48, 48);
        badge.setCount(3);
        badge.draw(canvas);
        badge.setCount(0);
        badge.draw(canvas);
        assertEquals(List.of("3"), texts);
    }
}
