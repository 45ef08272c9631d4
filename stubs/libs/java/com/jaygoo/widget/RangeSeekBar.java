package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * Stand-in for the Jay-Goo RangeSeekBar library (not served by any registry): a one-thumb seek
 * bar over setRange, snapping to setSteps. setProgress and the end of a touch call
 * onRangeChanged(view, left, right, false); moving the thumb calls it with true.
 */
public class RangeSeekBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float min = 0, max = 100, value = 0;
    private int steps = 0;
    private OnRangeChangedListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight(48);
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    /**
     * An empty body in this stub; the library draws these bitmaps at the step marks.
     */
    public void setStepsBitmaps(List<Bitmap> bitmaps) {
    }

    public void setRange(float min, float max) {
        this.min = min;
        this.max = max;
        value = Math.max(min, Math.min(max, value));
        invalidate();
    }

    public void setProgress(float value) {
        this.value = snap(value);
        invalidate();
        // Left and right are always the one thumb's value here, because this stub has no two-thumb
        // range mode as the library does.
        if (listener != null) listener.onRangeChanged(this, this.value, this.value, false);
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    private float snap(float v) {
        v = Math.max(min, Math.min(max, v));
        if (steps > 0) {
            float step = (max - min) / steps;
            v = min + Math.round((v - min) / step) * step;
        }
        return v;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int width = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
        value = snap(min + (event.getX() - getPaddingLeft()) / width * (max - min));
        invalidate();
        if (listener == null) return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.onStartTrackingTouch(this, true);
                listener.onRangeChanged(this, value, value, true);
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onRangeChanged(this, value, value, true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.onStopTrackingTouch(this, true);
                listener.onRangeChanged(this, value, value, false);
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f, left = getPaddingLeft() + 12, right = getWidth() - getPaddingRight() - 12;
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(6);
        canvas.drawLine(left, y, right, y, paint);
        paint.setColor(Color.rgb(0x33, 0x55, 0x88));
        float x = max > min ? left + (value - min) / (max - min) * (right - left) : left;
        canvas.drawCircle(x, y, 12, paint);
    }
}
