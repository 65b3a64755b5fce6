// Stand-in for jaygoo's RangeSeekBar (com.jaygoo.widget, not served): a bar with two draggable thumbs.
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float min = 0f, max = 100f, left = 0f, right = 100f;
    private boolean thumbOverlap;
    private boolean draggingLeft;
    private boolean dragging;
    private OnRangeChangedListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableThumbOverlap(boolean enable) {
        thumbOverlap = enable;
    }

    public void setRange(float min, float max) {
        this.min = min;
        this.max = max > min ? max : min + 1f;
        setProgress(left, right);
    }

    public void setProgress(float leftValue, float rightValue) {
        left = clamp(leftValue);
        right = Math.max(left, clamp(rightValue));
        invalidate();
        if (listener != null) listener.onRangeChanged(this, left, right, false);
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    private float clamp(float value) {
        return Math.max(min, Math.min(max, value));
    }

    private float radius() {
        return Math.min(getHeight() / 2f, 7f * getResources().getDisplayMetrics().density);
    }

    private float xOf(float value) {
        float r = radius();
        return r + (getWidth() - 2 * r) * (value - min) / (max - min);
    }

    private float valueAt(float x) {
        float r = radius();
        float width = getWidth() - 2 * r;
        return clamp(min + (x - r) / (width <= 0 ? 1 : width) * (max - min));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        paint.setStrokeWidth(cy / 3f + 1f);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(xOf(min), cy, xOf(max), cy, paint);
        paint.setColor(Color.rgb(0xFF, 0x57, 0x22));
        canvas.drawLine(xOf(left), cy, xOf(right), cy, paint);
        canvas.drawCircle(xOf(left), cy, radius(), paint);
        canvas.drawCircle(xOf(right), cy, radius(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float value = valueAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingLeft = Math.abs(value - left) < Math.abs(value - right)
                        || (left == right && value < left);
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this, draggingLeft);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) return false;
                if (draggingLeft) left = thumbOverlap ? Math.min(value, right) : Math.min(value, right - (max - min) / 100f);
                else right = thumbOverlap ? Math.max(value, left) : Math.max(value, left + (max - min) / 100f);
                left = clamp(left);
                right = clamp(right);
                invalidate();
                if (listener != null) listener.onRangeChanged(this, left, right, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return false;
                dragging = false;
                if (listener != null) listener.onStopTrackingTouch(this, draggingLeft);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
