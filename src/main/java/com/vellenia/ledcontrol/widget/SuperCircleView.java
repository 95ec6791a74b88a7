package com.vellenia.ledcontrol.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vellenia.ledcontrol.utils.ScreenUtils;

/**
 * Colour ring of the car and home colour tabs: a touch on the ring reports the colour under the
 * finger while it moves and a release afterwards. Twin of ModeSuperCircleView with fixed sizes
 * (no XML attributes are read).
 */
public class SuperCircleView extends View {
    private int mViewCenterX; //原点x坐标
    private int mViewCenterY; //原点y坐标
    private int size; //控件宽高

    private int mMinRadio = ScreenUtils.dp2px(15); //中心选中色圆半径
    private int mOuterRingWidth = ScreenUtils.dp2px(40); //彩环宽度
    private int mSelectCircleRadio = ScreenUtils.dp2px(8); //选择圆半径
    private int mColor = Color.WHITE; //选中颜色

    private int[] mCircleColors = new int[] {
            0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000
    };

    private float markPointX = -1; //标记X
    private float markPointY = -1; //标记Y
    // Set once a touch of the current gesture has landed on the ring; only then is the release
    // reported.
    private boolean isPicked;

    private OnColorChangedListener colorChangedListener;
    private OnColorUpChangedListener colorUpChangedListener;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SuperCircleView(Context context) {
        this(context, null);
    }

    public SuperCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuperCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Square at the smaller of the two spec sizes, as in ModeSuperCircleView.
        size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        mViewCenterX = size / 2;
        mViewCenterY = size / 2;
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //彩环: its outer edge is flush with the view edge
        Paint ring = new Paint(mPaint);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(mOuterRingWidth);
        ring.setShader(new SweepGradient(mViewCenterX, mViewCenterY, mCircleColors, null));
        canvas.drawCircle(mViewCenterX, mViewCenterY, size / 2f - mOuterRingWidth / 2f, ring);
        //中心选中色
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColor);
        canvas.drawCircle(mViewCenterX, mViewCenterY, mMinRadio, mPaint);
        //选择圆
        if (markPointX >= 0) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(ScreenUtils.dp2px(2));
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(markPointX, markPointY, mSelectCircleRadio, mPaint);
        }
    }

    /**
     * Hue 0 lies right of the centre and rises counterclockwise on screen, as the sweep gradient
     * is painted; saturation and brightness are full, as the ring is painted.
     */
    private int getColorAtPoint(float x, float y) {
        float dx = x - mViewCenterX;
        float dy = y - mViewCenterY;
        float[] hsv = new float[] {
                0, 1, 1
        };
        hsv[0] = (float) (Math.atan2(dy, -dx) / Math.PI * 180) + 180;
        return Color.HSVToColor(hsv);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isPicked = false;
                updateSelector(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                updateSelector(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                if (isPicked && null != colorUpChangedListener) {
                    colorUpChangedListener.onColorUpChange(true);
                }
                isPicked = false;
                return super.onTouchEvent(event);
            default:
                return true;
        }
    }

    private void updateSelector(float x, float y) {
        float dx = x - mViewCenterX;
        float dy = y - mViewCenterY;
        double distance = Math.sqrt(dx * dx + dy * dy);
        // Only touches on the painted ring pick a colour.
        if (distance > size / 2f || distance < size / 2f - mOuterRingWidth) {
            return;
        }
        isPicked = true;
        markPointX = x;
        markPointY = y;
        mColor = getColorAtPoint(x, y);
        if (null != colorChangedListener) {
            colorChangedListener.onColorChange(mColor);
        }
        this.invalidate();
    }

    public void setColorChangedListener(OnColorChangedListener listener) {
        this.colorChangedListener = listener;
    }

    public interface OnColorChangedListener {

        void onColorChange(int color);
    }

    public void setColorUpChangedListener(OnColorUpChangedListener listener) {
        this.colorUpChangedListener = listener;
    }

    public interface OnColorUpChangedListener {

        void onColorUpChange(boolean isUp);
    }

}
