/*
 * Touches are turned into progress from the finger's angle around the centre (progressAt) and
 * passed to setProgress with fromUser true. setProgress clamps the value, ignores a repeat,
 * redraws and notifies, so code and touch share one path. isTracking carries state from an
 * accepted ACTION_DOWN to its ACTION_UP or ACTION_CANCEL, and onStartTrackingTouch is called
 * before the first change of that gesture. onDraw and the ring hit test both use radius(), so the
 * drawn ring and the touchable ring stay the same size.
 */
package com.vellenia.ledcontrol.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vellenia.ledcontrol.utils.ScreenUtils;

/**
 * Ring slider of the plant light, progress 0..255. The arc fills clockwise from the top for
 * 255 - progress, the brightness its caller sets as 255 - brightness. Progress set in code is
 * reported with fromUser false; touch does nothing while disabled.
 */
public class CircularSeekBar extends View {

    private static final int MAX = 255;
    private static final float STROKE_WIDTH = ScreenUtils.dp2px(12);
    private static final float POINTER_RADIUS = ScreenUtils.dp2px(10);

    // Brightness 0 until the caller sets one: an empty arc.
    private int progress = MAX;
    /**
     * Also picks the arc colour in onDraw: blue while enabled, grey while disabled.
     */
    private boolean isTouchEnabled = true;
    /**
     * Set only when ACTION_DOWN lands on the ring. Moves change progress, and release reports
     * onStopTrackingTouch, only while it is set.
     */
    private boolean isTracking;
    private OnCircularSeekBarChangeListener listener;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF circleRect = new RectF();

    public CircularSeekBar(Context context) {
        super(context);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setIsTouchEnabled(boolean isTouchEnabled) {
        this.isTouchEnabled = isTouchEnabled;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    /**
     * Out-of-range values are clamped, so 300 is stored as 255. Setting the current value returns
     * early, with no redraw and no callback.
     */
    private void setProgress(int value, boolean fromUser) {
        value = Math.max(0, Math.min(MAX, value));
        if (value == progress) {
            return;
        }
        progress = value;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
    }

    private float radius() {
        // Insets the ring by the larger of half the stroke and the pointer radius, so neither the
        // stroke nor the pointer dot is clipped at the view edge.
        return Math.min(getWidth(), getHeight()) / 2f - Math.max(STROKE_WIDTH / 2, POINTER_RADIUS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = radius();
        circleRect.set(cx - r, cy - r, cx + r, cy + r);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(STROKE_WIDTH);
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, r, paint);
        // A progress of 255 gives an empty arc (0°) and 0 gives a full circle (360°). A progress
        // of 127 gives 360·128/255 ≈ 180.7°.
        float sweep = 360f * (MAX - progress) / MAX;
        paint.setColor(isTouchEnabled ? Color.rgb(0x15, 0x92, 0xF0) : Color.GRAY);
        // Canvas angles run clockwise from three o'clock, so a start of -90 is the top of the
        // ring.
        canvas.drawArc(circleRect, -90, sweep, false, paint);
        // The pointer sits at the end of the arc. Subtracting 90 moves the zero angle from three
        // o'clock to the top, matching the arc.
        double angle = Math.toRadians(sweep - 90);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx + r * (float) Math.cos(angle), cy + r * (float) Math.sin(angle), POINTER_RADIUS, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isTouchEnabled) {
            // Returning false leaves the gesture unconsumed, so the rest of it is not delivered to
            // this view.
            return false;
        }
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the ring starts a drag.
                double distance = Math.sqrt(dx * dx + dy * dy);
                // The touch counts if it lands within two pointer radii of the ring's centre line,
                // measured inward or outward.
                if (Math.abs(distance - radius()) > POINTER_RADIUS * 2) {
                    return false;
                }
                isTracking = true;
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // dragging is false here, so a press may jump to any point on the ring without the
                // top-crossing guard.
                setProgress(progressAt(dx, dy, false), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (isTracking) {
                    setProgress(progressAt(dx, dy, true), true);
                }
                // Moves of an untracked gesture are still consumed but change nothing.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isTracking && listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                isTracking = false;
                return true;
            default:
                return true;
        }
    }

    /**
     * Progress under the finger: the arc filled clockwise from the top to it is MAX - progress.
     * While dragging, crossing the top stops at the nearer end instead of jumping from full to
     * empty.
     */
    private int progressAt(float dx, float dy, boolean dragging) {
        // atan2 measures clockwise from three o'clock because screen y grows downward, and adding
        // 90 puts zero at the top. A finger straight up (dy < 0, dx = 0) gives -90 + 90 = 0. A
        // finger up-left gives -135 + 90 = -45, which becomes 315.
        double degrees = Math.toDegrees(Math.atan2(dy, dx)) + 90;
        if (degrees < 0) {
            degrees += 360;
        }
        // For a finger straight left, degrees is 270: round(270/360·255) = 191, so the progress is
        // 255 - 191 = 64. Straight up gives 255, an empty arc.
        int value = MAX - (int) Math.round(degrees / 360 * MAX);
        // A change of more than half the range during a drag means the finger crossed the top.
        // From progress 250, a finger just counterclockwise of the top gives about 4, and the
        // value snaps to 255 instead.
        if (dragging && Math.abs(value - progress) > MAX / 2) {
            value = progress > MAX / 2 ? MAX : 0;
        }
        return value;
    }

    /**
     * onProgressChanged comes from setProgress. Start is sent on an accepted press, and stop on
     * release or cancel of a tracked gesture.
     */
    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

        void onStopTrackingTouch(CircularSeekBar seekBar);

        void onStartTrackingTouch(CircularSeekBar seekBar);
    }
}
