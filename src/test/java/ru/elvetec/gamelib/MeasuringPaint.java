package ru.elvetec.gamelib;

import android.graphics.Paint;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPaint;

/**
 * Plays the host's text measuring, which Robolectric's legacy graphics lack: a glyph is half the
 * text size wide and the text size high.
 */
@Implements(Paint.class)
public class MeasuringPaint extends ShadowPaint {
    @RealObject
    private Paint paint;

    @Implementation
    protected float measureText(String text) {
        return text.length() * paint.getTextSize() / 2;
    }

    @Implementation
    protected void getTextBounds(String text, int start, int end, Rect bounds) {
        bounds.set(0, 0, (int) ((end - start) * paint.getTextSize() / 2), (int) paint.getTextSize());
    }
}
