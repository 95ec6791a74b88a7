/*
 * Draws a round color picker: a disc filled with a hue sweep, covered by a black ring and a center
 * circle in the picked color, so only an outer band of hues shows, with a small dot (the comet) on
 * a gradient ring just outside that band. onSizeChanged derives every radius and the shader from
 * the view size and must run before onDraw. A gesture that starts in the band moves the comet to
 * the finger's angle, reads the hue at that angle and reports each move; on release it reports a
 * confirmed color if the color changed since the press.
 */
package com.vellenia.ledcontrol.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.vellenia.ledcontrol.R;

public class CometColorRingView extends View implements IOriginalColor {
    /**
     * Color saved at the press and compared on release; being static, it is one value shared by
     * every instance of this view.
     */
    private static int colorTmp;

    public interface OnCometColorChange {
        void onCometConfirm(int color, int red, int green, int blue);

        void onCometMove(int color, int red, int green, int blue); //参数color是颜色值，red ，green ，blue
    }


    private static final String TAG = "CometColorRingView";
    private Context context;
    Shader dishShader;
    /**
     * Stops are spread evenly clockwise from 3 o'clock; RED is repeated at the end so there is no
     * jump where 360 degrees meets 0.
     */
    private final int[] mColors = new int[]{
            RED,
            PURPLE,
            BLUE,
            CYAN,
            GREEN,
            YELLOW,
            RED,
    };
    private PointF mDownPointF = new PointF();
    private PointF mCurrentPoint = new PointF();
    private PointF mCometPoint = new PointF();
    private float mCenterX;
    private float mCenterY;
    private float mWidth;
    private float mHeight;
    private float mCoreRadius;//核心地幔圆的半径
    private float mMantleRadius;//地幔的半径
    private float mDishRadius;
    private float mCometDistanceFromCenter;
    private float mCurrentAngle;
    private float tailArc;  //彗星轨迹  弧度
    private int cometColor; //彗星 颜色
    private float cometDistanceFromSurface; //彗星轨迹到色盘表面的距离
    private float cometMargin; //视图到边缘的距离
    private float dishRingWidth; //环的宽度
    private float mantleRingWidth; //地幔宽度
    private float cometRadius; //彗星半径
    private int mCurrentColor;  //当前颜色
    private OnCometColorChange onCometColorChange;
    private final Paint mCometPaint;
    private final Paint mCometTailPaint;
    private final Paint mColorDishPaint;  //环的画板
    private RectF mTailRectF;
    private final Paint mMantlePaint;    //地幔的画板
    private final Paint mCorePaint;

    public CometColorRingView(Context context) {
        this(context, null, 0);
    }

    public CometColorRingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CometColorRingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        //自定义的属性
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.comet_color_picker);
        tailArc = typedArray.getFloat(R.styleable.comet_color_picker_tailArc, 100);
        cometColor = typedArray.getColor(R.styleable.comet_color_picker_cometColor, WHITE);
        cometDistanceFromSurface = typedArray.getDimension(R.styleable.comet_color_picker_distanceFromSurface, 20);
        cometMargin = typedArray.getDimension(R.styleable.comet_color_picker_cometMargin, 10);
        dishRingWidth = typedArray.getDimension(R.styleable.comet_color_picker_dishRingWidth, 150);
        mantleRingWidth = typedArray.getDimension(R.styleable.comet_color_picker_mantleRingWidth, 80);
        cometRadius = typedArray.getDimension(R.styleable.comet_color_picker_cometRadius, 10);
        typedArray.recycle();
        // Starts on RED to match the comet's start at 3 o'clock, where the sweep begins; this
        // overrides the cometColor attribute read above.
        mCurrentColor = cometColor = RED;
        mCometPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCometPaint.setColor(RED);
        mCometPaint.setStyle(Paint.Style.FILL);
        mCometTailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCometTailPaint.setColor(RED);
        mCometTailPaint.setStrokeWidth(cometRadius/2);
        mCometTailPaint.setStyle(Paint.Style.STROKE);
        mColorDishPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColorDishPaint.setColor(RED);
        mColorDishPaint.setStyle(Paint.Style.FILL);
        mMantlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMantlePaint.setColor(Color.BLACK);
        mMantlePaint.setStyle(Paint.Style.FILL);
        mCorePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCorePaint.setColor(RED);
        mCorePaint.setStyle(Paint.Style.FILL);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        mCenterX = w >> 1;
        mCenterY = h >> 1;
        // Radii nest inward from the orbit; e.g. a 600x600 view with default sizes gives orbit
        // 290, dish 270, mantle 120 and core 40, leaving a 150-wide hue band and an 80-wide black
        // ring.
        mCometDistanceFromCenter = Math.min(w, h) / 2f - cometMargin;
        mDishRadius = mCometDistanceFromCenter - cometDistanceFromSurface;
        mMantleRadius = mDishRadius - dishRingWidth;
        mCoreRadius = mMantleRadius - mantleRingWidth;
        mTailRectF = new RectF(mCenterX - mCometDistanceFromCenter, mCenterY - mCometDistanceFromCenter, mCenterX + mCometDistanceFromCenter, mCenterY + mCometDistanceFromCenter);
        mCometPoint.x = mCenterX + mCometDistanceFromCenter;
        mCometPoint.y = mCenterY;
        mCurrentAngle = 0;
        // Built here because the gradient is centered on the view and must follow size changes;
        // onDraw needs it to be non-null.
        dishShader = new SweepGradient(mCenterX, mCenterY, mColors, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Order matters: the mantle hides the dish's middle, the core hides the mantle's middle,
        // and the ring is stroked last so it lies over the comet dot.
        drawColorDish(canvas);
        drawMantle(canvas);
        drawCore(canvas);
        drawComet(canvas);
        drawRing(canvas);
    }

    private void drawRing(Canvas canvas) {
        // The shader set next takes over from the paint color, so the ring shows the hue sweep in
        // line with the dish.
        mCometTailPaint.setColor(mCurrentColor);
        mCometTailPaint.setShader(dishShader);
        canvas.drawArc(mTailRectF, 0, 360, false, mCometTailPaint);

    }

    /**
     * 画色盘
     */
    private void drawColorDish(Canvas canvas) {
        mColorDishPaint.setShader(dishShader);
        canvas.drawCircle(mCenterX, mCenterY, mDishRadius, mColorDishPaint);
    }

    /**
     * 画地幔
     */
    private void drawMantle(Canvas canvas) {
        canvas.drawCircle(mCenterX, mCenterY, mMantleRadius, mMantlePaint);
    }

    /**
     * 画核心
     */
    private void drawCore(Canvas canvas) {
        mCorePaint.setColor(mCurrentColor);
        canvas.drawCircle(mCenterX, mCenterY, mCoreRadius, mCorePaint);
    }

    /**
     * 画彗星
     *
     * @param canvas 画布
     */
    private void drawComet(Canvas canvas) {
        mCometPaint.setColor(mCurrentColor);
        canvas.drawCircle(mCometPoint.x, mCometPoint.y, cometRadius, mCometPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                colorTmp = mCurrentColor;
                mDownPointF.x = event.getX();
                mDownPointF.y = event.getY();
            // With no break, a press also runs the move logic, so the comet jumps to the first
            // touch; returning true keeps the gesture's later events coming here.
            case MotionEvent.ACTION_MOVE:
                updateComet(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                // A gesture that ends on the same hue it began with reports no confirmation,
                // though its moves were already reported.
                if (colorTmp != mCurrentColor)
                    onColorPickerChanger();
                return super.onTouchEvent(event);
            default:
                return super.onTouchEvent(event);
        }
    }

    private void onColorPickerChanger() {
        if (onCometColorChange != null) {
            // Masking removes the alpha byte before the shift, so each channel is 0 to 255; e.g.
            // 0xFF00FF00 gives 0, 255, 0.
            onCometColorChange.onCometConfirm(mCurrentColor, (mCurrentColor & 0xff0000) >> 16, (mCurrentColor & 0x00ff00) >> 8, mCurrentColor & 0x0000ff);
        }
    }

    /**
     * 更新彗星的坐标
     */
    private void updateComet(float x, float y) {
        // The test uses the press point, not the current one, so a gesture begun in the band
        // steers the comet wherever the finger goes, and one begun elsewhere is ignored
        // throughout.
        double distance = Math.sqrt((mDownPointF.x - mCenterX) * (mDownPointF.x - mCenterX) + (mDownPointF.y - mCenterY) * (mDownPointF.y - mCenterY));

        if (distance > mCometDistanceFromCenter || distance < mMantleRadius) {
            return;
        }
        setCometParams(x, y);
        mCurrentPoint.x = x;
        mCurrentPoint.y = y;
        mCurrentColor = getColorAtPoint(x, y);
        if (onCometColorChange != null) {
            onCometColorChange.onCometMove(mCurrentColor, (mCurrentColor & 0xff0000) >> 16, (mCurrentColor & 0x00ff00) >> 8, mCurrentColor & 0x0000ff);
        }
        invalidate();
    }

    /**
     * 根据角度设置彗星坐标
     */
    private void setCometParams(float x, float y) {
        double distance = Math.sqrt((x - mCenterX) * (x - mCenterX) + (y - mCenterY) * (y - mCenterY));
        mCurrentAngle = (float) Math.toDegrees(Math.atan2((y - mCenterY), (x - mCenterX)));
        // The bearing is in whole degrees clockwise from 12 o'clock; sin for x and minus cos for y
        // place the comet on the orbit, e.g. 45 gives dx 0.707, dy -0.707, up and to the right.
        double angle = Math.PI * getRotationBetweenLines(mCenterX, mCenterY, x, y) / 180;
        double dx = Math.sin(angle);
        double dy = -Math.cos(angle);
        mCometPoint.x = (float) (dx * mCometDistanceFromCenter + mCenterX);
        mCometPoint.y = (float) (dy * mCometDistanceFromCenter + mCenterY);
        Log.d(TAG, "setCometParams: " + mCometPoint.x + "  " + mCometPoint.y + "  " + x + "  " + y);
    }

    /**
     * Turns a point into a bearing around the center: 0 straight up, 90 right, 180 below, 270
     * left, truncated to an int.
     */
    public static int getRotationBetweenLines(float centerX, float centerY, float xInView, float yInView) {
        double rotation = 180;
        // k1 is the slope of a horizontal line, so it is 0 when centerX is non-zero, and tmpDegree
        // reduces to atan(|k2|), the point's angle from horizontal, 0 to 90.
        double k1 = (double) (centerY - centerY) / (2 * centerX - centerX);
        double k2 = (double) (yInView - centerY) / (xInView - centerX);
        double tmpDegree = Math.atan((Math.abs(k1 - k2)) / (1 + k1 * k2)) / Math.PI * 180;


        // Example: a point 10 right of and 10 above the center gives k2 = -1, tmpDegree 45,
        // rotation 90 - 45 = 45; the center itself reaches the last branch with k2 NaN and gives
        // 0.
        if ((xInView > centerX) && (yInView < centerY)) {
            //第一象限
            rotation = 90 - tmpDegree;
        } else if (xInView > centerX && yInView > centerY) {
            //第二象限
            rotation = 90 + tmpDegree;
        } else if (xInView < centerX && yInView > centerY) {
            //第三象限
            rotation = 270 - tmpDegree;
        } else if (xInView < centerX && yInView < centerY) {
            //第四象限
            rotation = 270 + tmpDegree;
        } else if (xInView == centerX && yInView < centerY) {
            rotation = 0;
        } else if (xInView == centerX && yInView > centerY) {
            rotation = 180;
        } else {
            // A point level with the center: k2 is 0 for either side, so the side is told by x:
            // right gives 90 and left 270.
            if (k1 == 0 && k2 == 0) {
                rotation = xInView > centerX ? 90 : 270;
            } else
                rotation = 0;
        }
        return (int) rotation;
    }

    private int getColorAtPoint(float x, float y) {
        float cx = x - mCenterX;
        float cy = y - mCenterY;

        float[] hsv = new float[]{
                0.0f, 1.0f, 1.0f
        };

        // Hue runs 0 to 360 clockwise from 3 o'clock, matching the sweep: a point left of center
        // gives atan2 0, hue 180, cyan, the sweep's half-turn stop; a point below gives 270,
        // between purple and blue. Distance is ignored.
        hsv[0] = (float) (Math.atan2(cy, -cx) / Math.PI * 180) + 180;

        return Color.HSVToColor(hsv);
    }

    public void setOnCometColorChange(OnCometColorChange onCometColorChange) {
        this.onCometColorChange = onCometColorChange;
    }
}
