/*
 * Draws two fixed squares in opposite corners and never animates, unlike SpinKit's WanderingCubes,
 * whose cubes move.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Stand-in for the Android-SpinKit library (not served by any registry): a plain drawable of two cubes. */
public class WanderingCubes extends Drawable {
    private final Paint paint = new Paint();

    public WanderingCubes() {
        paint.setColor(0xFFE08A1E);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        int side = Math.min(b.width(), b.height()) / 4;
        canvas.drawRect(b.left, b.top, b.left + side, b.top + side, paint);
        canvas.drawRect(b.right - side, b.bottom - side, b.right, b.bottom, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
