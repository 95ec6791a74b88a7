/*
 * Draws a rounded channel tile. Depending on the current mode, it either fills the inner rounded
 * rectangle with a solid color or masks a pattern bitmap to that shape, then optionally strokes a
 * white border and centers a text label over it. onSizeChanged computes every drawing rectangle
 * from the view size, so onDraw relies on it having run first. Each setter stores its value and
 * calls invalidate() to schedule a redraw. A single Paint is reused for every step, so each step
 * resets the style, color or Xfermode it needs.
 */
package com.vellenia.ledcontrol.view.channel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.utils.ScreenUtils;

/**
 * 通道视图：按模式绘制纯色或图案圆角区域，可显示边框，中心绘制文字
 */
public class ChannelView extends View {


    /**
     * Corner radius of the outer border; the inner shape uses this minus half the stroke so its
     * corners follow the stroke's inner edge.
     */
    public static final float BORDER_RADIUS = ScreenUtils.dp2px(10);
    public static final float STROKE_WIDTH = ScreenUtils.dp2px(3);
    /**
     * Mode values set through changeMode; onDraw draws inner content only for these four, and any
     * other value leaves the inner area empty while the border and text still draw.
     */
    public static final int MODE_PURE_COLOR = 0;
    public static final int MODE_GROOVY_GRADIENT = 1;
    public static final int MODE_GROOVY_FLASH = 2;
    public static final int MODE_GROOVY_MUSIC = 3;


    /**
     * One shared Paint; its style, color and Xfermode carry over between steps and between draws
     * unless reset.
     */
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int innerColor = Color.RED;
    private String text = "0";

    private boolean borderShow = true;
    private int currentMode = MODE_PURE_COLOR;

    RectF borderReact = new RectF();
    RectF innerReact = new RectF();
    Rect bmSrcReact = new Rect();
    RectF bmDstReact = new RectF();
    Rect textBounds = new Rect();
    Bitmap bitmap;

    //用于保存画布，
    //避免Xfermode模式造成的bug
    RectF savedArea = new RectF();
    /**
     * SRC_IN keeps the bitmap's pixels only where the layer already holds the rounded-rect mask,
     * clipping the pattern to the inner shape.
     */
    Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

    public ChannelView(Context context) {
        super(context);
    }


    public ChannelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The border rect is inset by half the stroke so the stroke, centered on its path, stays
        // inside the view; the layer and inner rects are inset by the full stroke. Example: a 6 px
        // stroke on a 100 px wide view gives a border of 3..97 and an inner area of 6..94.
        savedArea.set(STROKE_WIDTH, STROKE_WIDTH, getWidth() - STROKE_WIDTH, getHeight() - STROKE_WIDTH);
        bmSrcReact.set(0, 0, getWidth(), getHeight());
        bmDstReact.set(STROKE_WIDTH, STROKE_WIDTH, getWidth() - STROKE_WIDTH, getHeight() - STROKE_WIDTH);
        borderReact.set(STROKE_WIDTH / 2, STROKE_WIDTH / 2, getWidth() - STROKE_WIDTH / 2, getHeight() - STROKE_WIDTH / 2);
        innerReact.set(STROKE_WIDTH, STROKE_WIDTH, getWidth() - STROKE_WIDTH, getHeight() - STROKE_WIDTH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (currentMode) {
            case MODE_PURE_COLOR:
                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(0);
                paint.setColor(innerColor);
                canvas.drawRoundRect(innerReact, BORDER_RADIUS - STROKE_WIDTH / 2, BORDER_RADIUS - STROKE_WIDTH / 2, paint);
                break;
            case MODE_GROOVY_GRADIENT:
                // The offscreen layer limited to savedArea keeps SRC_IN from blending with what is
                // already on the canvas; the rounded rect drawn first serves only as the mask, so
                // its alpha matters and its color does not.
                int save = canvas.saveLayer(savedArea, paint);
                canvas.drawRoundRect(innerReact, BORDER_RADIUS - STROKE_WIDTH / 2, BORDER_RADIUS - STROKE_WIDTH / 2, paint);
                paint.setXfermode(xfermode);
                // The pattern is decoded again on every draw, scaled toward the view width and
                // placed at the top-left corner.
                bitmap = getBitmap(getWidth(), R.drawable.mode_ic_groovy_gradient);
                canvas.drawBitmap(bitmap, 0, 0, paint);
                // The Xfermode is cleared before restoring so the border and text drawn afterwards
                // use normal blending.
                paint.setXfermode(null);
                canvas.restoreToCount(save);

                break;

            case MODE_GROOVY_FLASH:
                int saveFlash = canvas.saveLayer(savedArea, paint);
                canvas.drawRoundRect(innerReact, BORDER_RADIUS - STROKE_WIDTH / 2, BORDER_RADIUS - STROKE_WIDTH / 2, paint);
                paint.setXfermode(xfermode);
                bitmap = getBitmap(getWidth(), R.drawable.mode_ic_groovy_flash);
                canvas.drawBitmap(bitmap, 0, 0, paint);
                paint.setXfermode(null);
                canvas.restoreToCount(saveFlash);
                break;
            case MODE_GROOVY_MUSIC:
                int saveMusic = canvas.saveLayer(savedArea, paint);
                canvas.drawRoundRect(innerReact, BORDER_RADIUS - STROKE_WIDTH / 2, BORDER_RADIUS - STROKE_WIDTH / 2, paint);
                paint.setXfermode(xfermode);
                bitmap = getBitmap(getWidth(), R.drawable.mode_ic_groovy_music);
                canvas.drawBitmap(bitmap, 0, 0, paint);
                paint.setXfermode(null);
                canvas.restoreToCount(saveMusic);
                break;
        }

        //绘制边框
        if (borderShow) {
            // The stroke is drawn on borderReact, half a stroke in from the edge, with the full
            // radius, so it wraps the inner shape without a gap.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(STROKE_WIDTH);
            paint.setColor(Color.parseColor("#ffffff"));
            canvas.drawRoundRect(borderReact, BORDER_RADIUS, BORDER_RADIUS, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);

        Log.d("ChannelView", getInnerColor() + "");
        // Inner colors are compared as signed ARGB ints: values inside the open range, white (-1)
        // or one exact color get dark gray text, and any other color gets white text.
        if ((getInnerColor() < -12189469 && getInnerColor() > -14803860) || getInnerColor() == Color.WHITE || getInnerColor() == -16646145) {
            paint.setColor(Color.parseColor("#5c5c5c"));
        } else {
            paint.setColor(Color.parseColor("#ffffffff"));
        }

        paint.setTextSize(ScreenUtils.sp2px(20));
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // Align.CENTER centers the text horizontally; the baseline sits half the glyph-bounds
        // height below the view center, so a 100 px tall view with 28 px bounds puts it at 64.
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f + textBounds.height() / 2f, paint);


    }

    public int getInnerColor() {
        return innerColor;
    }

    public void setInnerColor(int innerColor) {
        this.innerColor = innerColor;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public String getText() {
        return text;
    }

    public boolean isBorderShow() {
        return borderShow;
    }

    public void setBorderShow(boolean borderShow) {
        this.borderShow = borderShow;
        invalidate();
    }

    /**
     * Flips the border flag, schedules a redraw and returns the new state.
     */
    public boolean changeBorderState() {
        this.borderShow = !borderShow;
        invalidate();
        return borderShow;
    }

    public void changeMode(int mode) {
        this.currentMode = mode;
        invalidate();
    }

    /**
     * The first pass reads only the image bounds; the second sets inDensity to that pass's width
     * and inTargetDensity to the requested width, so the decoder scales the image by their ratio.
     */
    public Bitmap getBitmap(int width, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), resId, options);
        options.inJustDecodeBounds = false;

        int defaultDensity = options.outWidth;
        int viewSize = width;
        options.inDensity = defaultDensity;
        options.inTargetDensity = viewSize;
        return BitmapFactory.decodeResource(getResources(), resId, options);

    }


}
