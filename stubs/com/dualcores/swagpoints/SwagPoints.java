// Stand-in for the points dial widget library (not served by any registry): a horizontal slider view holding points in 0..max.
package com.dualcores.swagpoints;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A slider: a grey track with a filled part up to the current points and a round thumb. Dragging
 * maps the touch x across the width to 0..max and tells the listener (fromUser = true).
 * setPoints() only moves the slider; it does not call the listener.
 */
public class SwagPoints extends View {

    public interface OnSwagPointsChangeListener {
        void onPointsChanged(SwagPoints swagPoints, int points, boolean fromUser);

        void onStartTrackingTouch(SwagPoints swagPoints);

        void onStopTrackingTouch(SwagPoints swagPoints);
    }

    private int points = 0;
    private int max = 100;
    private OnSwagPointsChangeListener listener;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SwagPoints(Context context) {
        this(context, null);
    }

    public SwagPoints(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(4 * density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        fillPaint.setStrokeWidth(4 * density);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
        setClickable(true);
    }

    public int getPoints() {
        return points;
    }

    /** Moves the slider to the value, kept within 0..max. */
    public void setPoints(int points) {
        int clamped = clamp(points);
        if (clamped != this.points) {
            this.points = clamped;
            invalidate();
        }
    }

    public int getMax() {
        return max;
    }

    /** Sets the upper end (at least 0); the points are pulled inside the new range. */
    public void setMax(int max) {
        this.max = Math.max(0, max);
        this.points = clamp(this.points);
        invalidate();
    }

    public OnSwagPointsChangeListener getOnSwagPointsChangeListener() {
        return listener;
    }

    public void setOnSwagPointsChangeListener(OnSwagPointsChangeListener listener) {
        this.listener = listener;
    }

    private int clamp(int value) {
        return Math.max(0, Math.min(max, value));
    }

    private float thumbRadius() {
        return 8 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = (int) (4 * thumbRadius()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(
                getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = thumbRadius();
        float left = getPaddingLeft() + r;
        float right = getWidth() - getPaddingRight() - r;
        if (right < left) {
            return;
        }
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float x = left + (right - left) * fraction();
        canvas.drawLine(left, cy, right, cy, trackPaint);
        canvas.drawLine(left, cy, x, cy, fillPaint);
        canvas.drawCircle(x, cy, r, fillPaint);
    }

    private float fraction() {
        return max == 0 ? 0f : (float) points / max;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                // fall through
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Maps a touch x across the track to 0..max and reports it as a user change. */
    private void moveTo(float x) {
        float r = thumbRadius();
        float left = getPaddingLeft() + r;
        float span = getWidth() - getPaddingRight() - r - left;
        float f = span <= 0 ? 0f : (x - left) / span;
        f = Math.max(0f, Math.min(1f, f));
        int value = clamp(Math.round(f * max));
        if (value != points) {
            points = value;
            invalidate();
        }
        if (listener != null) {
            listener.onPointsChanged(this, points, true);
        }
    }
}
