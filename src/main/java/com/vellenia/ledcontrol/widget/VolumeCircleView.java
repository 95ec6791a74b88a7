/*
 * Draws a ring of short radial ticks around the view centre. A full ring is drawn in the
 * background paint, then a run of ticks from the top, clockwise, whose length follows a 0–100
 * progress value and is coloured by a sweep gradient. onSizeChanged must run before drawing
 * because it builds the arc bounds and gradient that both passes use.
 */
package com.vellenia.ledcontrol.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.vellenia.ledcontrol.R;

public class VolumeCircleView extends View implements IOriginalColor{
    private float maxColorNumber = 360f;

    private int[] colors = {GREEN, YELLOW, ORANGE, RED};
    int backgroundColor;
    float centerX, centerY;
    private float mMinEdge;
    private int  mWidth, mHeight;
    private Paint mBackgroundPaint, mScalePaint;
    private float mProgress;
    private RectF circleRectF;
    private Shader mShader;
    private float mCircleRadius,scaleLength,scaleSpace,scaleWidth;

    public VolumeCircleView(Context context) {
        this(context, null);
    }

    public VolumeCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VolumeCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes left unset fall back to these defaults, which getDimension returns as raw
        // pixels.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.volume_circle);
        mCircleRadius = a.getDimension(R.styleable.volume_circle_circleRadius, 100);
        backgroundColor = a.getColor(R.styleable.volume_circle_volumeBackground, 0x77ffffff);
        scaleLength = a.getDimension(R.styleable.volume_circle_scaleLength, 20);
        scaleSpace = a.getDimension(R.styleable.volume_circle_scaleSpace, 5);
        scaleWidth = a.getDimension(R.styleable.volume_circle_scaleWidth, 1);
        a.recycle();
        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setColor(backgroundColor);
        mBackgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The wide stroke turns each narrow arc into a radial tick scaleLength thick, centred on
        // the circle of radius mCircleRadius.
        mBackgroundPaint.setStrokeWidth(scaleLength);
        mScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mScalePaint.setColor(Color.WHITE);
        mScalePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mScalePaint.setStrokeWidth(scaleLength);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        mMinEdge = Math.min(w, h);
        // Integer division happens before widening, so an odd width of 301 gives 150.
        centerX = w / 2;
        centerY = h / 2;
        // A null positions array spreads the colors evenly around the full circle.
        mShader = new SweepGradient(centerX, centerY, colors, null);
        circleRectF = new RectF(centerX - mCircleRadius, centerY - mCircleRadius, centerX + mCircleRadius, centerY + mCircleRadius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Arc angle zero is at three o'clock, so turning by -90 starts the ticks at twelve.
        canvas.rotate(-90, centerX, centerY);
        drawBackground(canvas);
        drawScale(canvas);
    }

    private void drawScale(Canvas canvas) {
        canvas.save();

        int count;
        float angle = 0;
        // With scaleSpace 5 there are 72 slots; progress 50 gives 0.5 * 72 = 36, and the inclusive
        // loop draws 37 ticks.
        count = (int) (mProgress / 100 * (360 / scaleSpace));
        for (int i = 0; i <= count; i++) {
            mScalePaint.setShader(mShader);
            // Each tick sweeps scaleWidth degrees ending at its slot's far edge, e.g. 4 to 5
            // degrees for the first slot with defaults.
            canvas.drawArc(circleRectF, angle + scaleSpace - scaleWidth, scaleWidth, false, mScalePaint);
            angle += scaleSpace;
        }
        canvas.restore();
    }


    /**
     * 绘制背景
     */
    private void drawBackground(Canvas canvas) {
        float angle = 0;
        // Every slot is drawn here, so unlit ticks show the background colour.
        for (int i = 0; i < 360 / scaleSpace;i++) {
            canvas.drawArc(circleRectF,angle+scaleSpace-scaleWidth,scaleWidth,false, mBackgroundPaint);
            angle += scaleSpace;
        }
    }


    /**
     * 设置进度
     */
    public void setProgress(int progress) {
        mProgress = progress;
        // Nothing is clamped, so values above 100 draw more than one turn of ticks.
        invalidate();
    }

}
