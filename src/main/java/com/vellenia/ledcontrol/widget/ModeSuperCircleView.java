/*
 * Draws a square color picker: a hue ring painted with a sweep gradient around the view's edge, a
 * disc of fixed radius in mMidCircleColor, and a small centre disc filled with the selected color.
 * onMeasure fixes the square size and centre that every drawing step and hit test uses. A touch on
 * the ring goes through updateSelector, which turns the position into an HSV color via
 * getColorAtPoint, stores it in mColor, notifies OnColorChangedListener and redraws; lifting the
 * finger notifies OnColorUpChangedListener. setColor goes the other way, mapping a given color's
 * hue and saturation to a point and reading it back with getColorAtPoint.
 */
package com.vellenia.ledcontrol.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.utils.ScreenUtils;

/**
 *  超级彩环功能视图
 */

public class ModeSuperCircleView extends View {
    private final String TAG = "ModeSuperCircleView_mode: ";

    private int mViewWidth;   //控件宽度
    private int mViewHeight;  //控件高度
    private int mViewCenterX; //原点x坐标
    private int mViewCenterY; //原点y坐标


    private int mMinRadio = 15;  //最小圆半径
    private int mInnerRingWidth = 20; //内圈宽度
    private int mOuterRingWidth = 70; //外圈宽度
    private int mMinCircleColor; //最小圆颜色
    private int mColor; //选中颜色
    private int mMidCircleColor; //中间圆颜色
    private int mSelectCircleRadio = 10; //选择圆半径
    private float mOffCircleDistance = 10; //选择圆偏移量
    private float mLineWidth = 2; //线宽

    /**
     * Seven stops that walk the hue wheel backwards (red, magenta, blue, cyan, green, yellow,
     * red). The first and last match, so the sweep closes without a seam at 3 o'clock, and this
     * order is what lets getColorAtPoint recover the hue drawn under a touch.
     */
    private int[] mCircleColors = new int[] {
            0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000
    };

    private int size; //控件宽高
    private float markPointX = 0; //标记X
    private float markPointY = 0; //标记Y

    private float markerPointX = 0; //标记X
    private float markerPointY = 0; //标记Y

    private int[] color = new int[7];
    private boolean isMoveUp;
    private PointF downPointF = new PointF();

    private OnColorChangedListener colorChangedListener;
    private OnColorUpChangedListener colorUpChangedListener;

    private Paint mPaint; //画笔
    private Paint mPaints; //画笔

    private RectF mInnerRectF;
    private RectF mOuterRectF;
    private RectF mLineRectF;

    public ModeSuperCircleView(Context context) {
        this(context, null);
    }

    public ModeSuperCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ModeSuperCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Every attribute is read before recycle. minRadius, innerRingWidth and outerRingWidth go
        // through ScreenUtils.dp2px right after reading, while selectCircleRadius,
        // offCircleDistance and lineWidth are kept as read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ModeSuperCircleView);
        mMinRadio = a.getInteger(R.styleable.ModeSuperCircleView_minRadius, mMinRadio);
        mMinRadio = ScreenUtils.dp2px(mMinRadio);
        mInnerRingWidth = a.getInt(R.styleable.ModeSuperCircleView_innerRingWidth, mInnerRingWidth);
        mInnerRingWidth = ScreenUtils.dp2px(mInnerRingWidth);
        mOuterRingWidth = a.getInt(R.styleable.ModeSuperCircleView_outerRingWidth, mOuterRingWidth);
        mOuterRingWidth = ScreenUtils.dp2px(mOuterRingWidth);
        mMinCircleColor = a.getColor(R.styleable.ModeSuperCircleView_minCircleColor, context.getResources().getColor(R.color
                .color_white));
        mColor = a.getColor(R.styleable.ModeSuperCircleView_selectedColor, context.getResources().getColor(R.color
                .colorAccent));
        mMidCircleColor = a.getColor(R.styleable.ModeSuperCircleView_midCircleColor, context.getResources().getColor(R.color.transparent));
        mMidCircleColor = a.getColor(R.styleable.ModeSuperCircleView_midCircleColor, context.getResources().getColor(R.color.transparent));
        mSelectCircleRadio = a.getInteger(R.styleable.ModeSuperCircleView_selectCircleRadius, mSelectCircleRadio);
        mOffCircleDistance = a.getFloat(R.styleable.ModeSuperCircleView_offCircleDistance, mOffCircleDistance);
        mLineWidth = a.getFloat(R.styleable.ModeSuperCircleView_lineWidth, mLineWidth);


        Log.e("TAG", "===dp2px:mMinRadio " + mMinRadio + " display:mInnerRingWidth " + mInnerRingWidth);

        a.recycle();

        init();
    }

    Matrix colorRingMatrix;

    private void init() {
        colorRingMatrix = new Matrix();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaints = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setAntiAlias(true);
        mPaints.setAntiAlias(true);
        // Keeps the framework from skipping onDraw for this view.
        setWillNotDraw(false);
    }

    /**
     * Forces a square whose side is the smaller requested size, whatever the spec mode; e.g. 1080
     * by 600 gives size 600 and centre (300, 300), in the same view-local coordinates as
     * MotionEvent.getX/getY.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 宽，高以最小值为准
        mViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        mViewHeight = MeasureSpec.getSize(heightMeasureSpec);
        size = Math.min(mViewWidth, mViewHeight);
        mViewCenterX = size / 2;
        mViewCenterY = size / 2;
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // 控件布局位置改变时调用
        // 范围矩形赋值
        Log.w("mMinRadio", "" + mMinRadio);
        Log.w("mMinRadio", "" + mInnerRingWidth);
        Log.w("mMinRadio", "" + (mOuterRingWidth ));
        // Sum uses integer division for mOuterRingWidth / 2; e.g. 15 + 20 + 70 + 35 + 10 + 10 =
        // 160, and mLineRectF then adds half the line width on each side.
        float radius = mMinRadio + mInnerRingWidth + mOuterRingWidth + mOuterRingWidth / 2 + mOffCircleDistance + mSelectCircleRadio;
        Log.w("mMinRadio", "" + radius);
        // Bounds the centre line of an mInnerRingWidth stroke just outside the min circle,
        // half-size mMinRadio + mInnerRingWidth / 2, e.g. 15 + 10 = 25.
        mInnerRectF = new RectF(mViewCenterX - mMinRadio - mInnerRingWidth / 2, mViewCenterY - mMinRadio - mInnerRingWidth / 2,
                mViewCenterX + mMinRadio + mInnerRingWidth / 2, mViewCenterY + mMinRadio + mInnerRingWidth / 2);

        // Likewise centres an mOuterRingWidth stroke outside that inner ring, e.g. 15 + 20 + 35 =
        // 70.
        mOuterRectF = new RectF(mViewCenterX - mMinRadio - mInnerRingWidth - mOuterRingWidth / 2, mViewCenterY - mMinRadio - mInnerRingWidth -
                mOuterRingWidth / 2, mViewCenterX + mMinRadio + mInnerRingWidth + mOuterRingWidth / 2, mViewCenterY + mMinRadio + mInnerRingWidth +
                mOuterRingWidth / 2);

        mLineRectF = new RectF(mViewCenterX - radius - mLineWidth / 2, mViewCenterY - radius - mLineWidth / 2,
                mViewCenterX + radius + mLineWidth / 2, mViewCenterY + radius + mLineWidth / 2);

    }

    /**
     * Drawn back to front: ring, then a disc of fixed radius 100 in mMidCircleColor, then the
     * mMinRadio disc in mColor, so later fills cover earlier ones. mPaint keeps its fill style
     * because drawColorRing styles a copy.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //绘制外圈彩环
        drawColorRing(canvas);
        //圆心 用于色彩文字
        mPaint.setColor(mMidCircleColor);
        canvas.drawCircle(mViewCenterX, mViewCenterY, 100, mPaint);
        //选择圆
        mPaint.setColor(mColor);
        canvas.drawCircle(mViewCenterX, mViewCenterY, mMinRadio, mPaint);

    }


    int angleStart = 0;

    private void drawLine(Canvas canvas) {
        Paint line = new Paint(mPaints);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(mLineWidth);
        line.setShader(new SweepGradient(mViewCenterX, mViewCenterY, mCircleColors, null));
        canvas.drawArc(mLineRectF, angleStart, 360, false, line);
    }

    private void drawColorRing(Canvas canvas) {
        // Styling a copy keeps the stroke width and shader off mPaint, which onDraw then uses for
        // filled discs.
        Paint paint = new Paint(mPaint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mOuterRingWidth);
        paint.setShader(new SweepGradient(mViewCenterX, mViewCenterY, mCircleColors, null));
        // Centring the stroke at size / 2 - mOuterRingWidth / 2 makes the band span radii size / 2
        // - mOuterRingWidth to size / 2, the band updateSelector accepts; e.g. size 600 and width
        // 70 give 230 to 300.
        canvas.drawCircle(mViewCenterX, mViewCenterY, size / 2 - mOuterRingWidth / 2, paint);

    }

    private void drawNormalRing(Canvas canvas) {
        Paint paint = new Paint(mPaint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mInnerRingWidth);
        paint.setColor(mMidCircleColor);
        canvas.drawArc(mInnerRectF, 270, 360, false, paint);
    }

    private void setColors(int colors) {
        float[] colors1 = new float[3];
        Color.colorToHSV(colors, colors1);
        float angle = (float) Math.toRadians(-colors1[0]);
        float radius = mOuterRingWidth + mInnerRingWidth + mMinRadio + mOuterRingWidth / 2;
        radius = colors1[1] * radius;
        float x = (float) (mViewCenterX + radius * Math.cos(angle));
        float y = (float) (mViewCenterY + radius * Math.sin(angle));
        markPointX = x;
        markPointY = y;
        angleStart = getRotationBetweenLiness(mViewCenterX, mViewCenterY, x, y);
        Log.w("angle", "" + angleStart);
        mColor = getColorAtPoint(markPointX, markPointY);
    }

    /**
     * Places the mark for a given color without calling any listener: hue h becomes angle -h, and
     * saturation scales the radius mOuterRingWidth + mInnerRingWidth + mMinRadio + mOuterRingWidth
     * / 2. E.g. pure blue (hue 240, saturation 1) with radius 140 lands at (-70, +121) from the
     * centre, which reads back as hue 240. The HSV value always comes back as 1, so a dark color
     * returns at full brightness.
     */
    public void setColor(int colors) {
        float[] colors1 = new float[3];
        Color.colorToHSV(colors, colors1);
        float angle = (float) Math.toRadians(-colors1[0]);
        float radius = mOuterRingWidth + mInnerRingWidth + mMinRadio + mOuterRingWidth / 2;
        radius = colors1[1] * radius;
        float x = (float) (mViewCenterX + radius * Math.cos(angle));
        float y = (float) (mViewCenterY + radius * Math.sin(angle));
        markPointX = x;
        markPointY = y;
        mColor = getColorAtPoint(markPointX, markPointY);
        Log.w("mColor", "mColor" + mColor);
        this.invalidate();
    }

    /**
     * Hue is atan2(dy, -dx) in degrees plus 180, which runs against the clockwise sweep so it
     * matches the drawn ring: right of centre gives 360 (red), below 270, left 180 (cyan), above
     * 90. Saturation is distance over mOuterRingWidth + mInnerRingWidth + mMinRadio +
     * mOuterRingWidth / 2, clamped to 0..1; e.g. 105 over 140 gives 0.75.
     */
    private int getColorAtPoint(float x, float y) {
        float centerX = mViewCenterX;
        float centerY = mViewCenterY;
        float dx = x - centerX;
        float dy = y - centerY;
        double distance = Math.sqrt(dx * dx + dy * dy);

        float[] hsv = new float[] {
                0, 0, 1
        };
        hsv[0] = (float) (Math.atan2(dy, -dx) / Math.PI * 180) + 180;
        hsv[1] = Math.max(0f, Math.min(1f, (float) (distance / (mOuterRingWidth + mInnerRingWidth + mMinRadio + mOuterRingWidth / 2))));

        return Color.HSVToColor(hsv);
    }

    /**
     * Returning true on ACTION_DOWN keeps the later MOVE and UP events coming to this view. DOWN
     * and MOVE both pick a color, UP only reports the lift, and other actions such as
     * ACTION_CANCEL are consumed with no callback.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isMoveUp = false;
                downPointF.x = event.getX();
                downPointF.y = event.getY();
                update(event);

                return true;


            case MotionEvent.ACTION_MOVE:
                update(event);

                return true;
            case MotionEvent.ACTION_UP:
                // The up listener gets true on every ACTION_UP, including lifts whose touches
                // never hit the ring and changed no color.
                isMoveUp = true;

                if (isMoveUp && null != colorUpChangedListener) {
                    colorUpChangedListener.onUpColorChange(true);
                }

                return super.onTouchEvent(event);
            default:
                return true;
        }
    }

    private void update(MotionEvent event) {
        updateSelector(event.getX(), event.getY());
    }

    private void updateSelector(float x, float y) {
        float dx = x - mViewCenterX;
        float dy = y - mViewCenterY;
        double distance = Math.sqrt(dx * dx + dy * dy);
        // Touches are accepted only on the color ring as drawColorRing draws it, mOuterRingWidth
        // wide inside the view's edge; anything else leaves the color and mark unchanged and sends
        // no callback.
        if (distance > size / 2) {
            return;
        }
        if (distance < size / 2 - mOuterRingWidth) {
            return;
        }
        colorRingMatrix.preRotate(getRotationBetweenLines(mViewCenterY, mViewCenterY, x, y), mViewCenterX, mViewCenterY);
        markPointX = dx + mViewCenterX;
        markPointY = dy + mViewCenterY;
        markerPointX = markPointX;
        markerPointY = markPointY;
        // The listener gets the same value getColor returns afterwards, and it fires on each
        // accepted DOWN and MOVE, so a drag reports a stream of colors.
        mColor = getColorAtPoint(x, y);
        if (null != colorChangedListener) {
            colorChangedListener.onColorChange(mColor);
        }
        this.invalidate();

    }

    /**
     * Returns the clockwise angle in whole degrees from straight up, with screen y growing
     * downward. k1 is the slope of a horizontal line, so tmpDegree is the touch line's angle from
     * horizontal, and each quadrant offsets it. E.g. a touch 10 right and 10 above gives slope -1,
     * tmpDegree 45 and result 45. A touch exactly left or right reaches the last branch as 270 or
     * 90, and one on the centre gives 0.
     */
    public static int getRotationBetweenLines(float centerX, float centerY, float touchX, float touchY) {
        double k1 = (double) (centerY - centerY) / (2 * centerX - centerX);
        double k2 = ((double) (touchY - centerY)) / (touchX - centerX);
        double tmpDegree = Math.atan((Math.abs(k1 - k2)) / (1 + k1 * k2)) / Math.PI * 180;
        double result = 0;
        if (touchX > centerX && touchY < centerY) {//第一象限
            result = 90 - tmpDegree;
        } else if (touchX > centerX && touchY > centerY) { //第二象限
            result = 90 + tmpDegree;
        } else if (touchX < centerX && touchY > centerY) { //第三象限
            result = 270 - tmpDegree;
        } else if (touchX < centerX && touchY < centerY) { //第四象限
            result = 270 + tmpDegree;
        } else if (touchX == centerX && touchY < centerY) {
            result = 0;
        } else if (touchX == centerX && touchY > centerY) {
            result = 180;
        } else {
            if (k1 == 0 && k2 == 0) //在同一直线上，表示相交于中心
                result = touchX > centerX ? 90 : 270;
            else
                result = 0;
        }
        return (int) result;
    }

    private int getRotationBetweenLiness(float centerX, float centerY, float touchX, float touchY) {
        double k1 = (double) (centerY - centerY) / (2 * centerX - centerX);
        double k2 = ((double) (touchY - centerY)) / (touchX - centerX);
        double tmpDegree = Math.atan((Math.abs(k1 - k2)) / (1 + k1 * k2)) / Math.PI * 180;
        double result = 0;
        if (touchX > centerX && touchY < centerY) {//第一象限
            result = 180 + (90 - tmpDegree);
        } else if (touchX > centerX && touchY > centerY) { //第二象限
            result = 270 + tmpDegree;
        } else if (touchX < centerX && touchY > centerY) { //第三象限
            result = 90 - tmpDegree;
        } else if (touchX < centerX && touchY < centerY) { //第四象限
            result = 90 + tmpDegree;
        } else if (touchX == centerX && touchY < centerY) {
            result = 0;
        } else if (touchX == centerX && touchY > centerY) {
            result = 180;
        } else {
            if (k1 == 0 && k2 == 0) { //在同一直线上，表示相交于中心
                result = touchX > centerX ? 270 : 90;
            } else {
                result = 0;
            }

        }
        return (int) result;
    }

    /**
     * The last color picked by touch or setColor; before either, the selectedColor attribute or
     * colorAccent.
     */
    public int getColor() {
        return mColor;
    }

    public void setColorChangedListener(OnColorChangedListener listener) {
        this.colorChangedListener = listener;
    }

    /**
     * Receives the new ARGB color for each touch that lands on the ring.
     */
    public interface OnColorChangedListener {

        void onColorChange(int color);
    }


    public void setColorUpChangedListener(OnColorUpChangedListener listener) {
        this.colorUpChangedListener = listener;
    }

    /**
     * Called on each ACTION_UP, always with true.
     */
    public interface OnColorUpChangedListener {

        void onUpColorChange(boolean isUp);
    }

}
