package com.vellenia.ledcontrol.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.vellenia.ledcontrol.utils.ScreenUtils;

/**
 * Swatch cell of the custom colour lists: empty (a grey outline with a plus) until a colour is
 * set, then a rounded square of that colour.
 */
public class ColorTableItemView extends View {

    private static final float RADIUS = ScreenUtils.dp2px(8);
    private static final float STROKE_WIDTH = ScreenUtils.dp2px(2);

    /** Read by the colour screens: false opens the picker, true sends the colour. */
    public boolean isFillColor = false;
    private int currentColor;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rect = new RectF();

    public ColorTableItemView(Context context) {
        super(context);
    }

    public ColorTableItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Any int counts as a colour, also 0xFFFFFF (alpha 0), which is drawn opaque. */
    public void setColor(int color) {
        currentColor = color;
        isFillColor = true;
        invalidate();
    }

    public int getCurrentColor() {
        return currentColor;
    }

    /** Back to the empty look; the position belongs to the caller's list. */
    public void deleteColor(int position) {
        isFillColor = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        rect.set(STROKE_WIDTH, STROKE_WIDTH, getWidth() - STROKE_WIDTH, getHeight() - STROKE_WIDTH);
        if (isFillColor) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(currentColor | 0xFF000000);
            canvas.drawRoundRect(rect, RADIUS, RADIUS, paint);
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(STROKE_WIDTH);
        paint.setColor(Color.GRAY);
        canvas.drawRoundRect(rect, RADIUS, RADIUS, paint);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float arm = Math.min(getWidth(), getHeight()) / 5f;
        canvas.drawLine(cx - arm, cy, cx + arm, cy, paint);
        canvas.drawLine(cx, cy - arm, cx, cy + arm, paint);
    }
}
