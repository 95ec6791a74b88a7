/*
 * Draws a hue and saturation wheel with a blurred glow around it and a round marker, and lets the
 * user drag the marker to pick a color. onSizeChanged sizes the wheel, paints it once into a
 * bitmap and resets the pick to the white center, so it must run before onDraw. The angle around
 * the center sets the hue and the distance from it sets saturation, matching how the bitmap was
 * painted, and the glow takes the picked color. Each accepted move is reported, and release
 * reports a confirmed color when it differs from the one at the press.
 */
package com.vellenia.ledcontrol.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.utils.DisplayUtils;

public class HaloColorPicker extends View implements IOriginalColor {
    /**
     * Color saved at the press; static, so one value is shared by every instance.
     */
    private static int colorTmp;

    public interface OnColorPickerChangerListener {
        public void onColorPickerChanger(int color, int red, int green, int blue);

        public void onColorMove(int color, int red, int green, int blue);
    }


    private static final String TAG = "HaloColorPicker";
    private OnColorPickerChangerListener onColorPickerChangerListener;
    private PointF currentPoint = new PointF();
    private PointF markerPoint = new PointF();
    private float mWidth;
    private float mHeight;
    private float centerWheelX;
    private float centerWheelY;
    private int mHaloColor;
    private Context mContext;
    private Paint mHaloPaint, mPointPaint, mPaint;
    private float mHaloWidth;
    private int[] mColors = new int[]{
            RED,
            PURPLE,
            BLUE,
            CYAN,
            GREEN,
            YELLOW,
            RED,
    };
    private PointF downPointF = new PointF();
    Bitmap colorWheelBitmap;
    private int currentColor;
    private BlurMaskFilter blurMaskFilter;
    private float mRadius;
    private int pointRadius;

    public HaloColorPicker(Context context) {
        this(context, null);
    }

    public HaloColorPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HaloColorPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // BlurMaskFilter is not drawn under hardware acceleration, so the glow needs a software
        // layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        this.mContext = context;
        //自定义的属性
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.halo_color_picker);
        mHaloWidth = typedArray.getDimension(R.styleable.halo_color_picker_haloWidth, 70);
        typedArray.recycle();
        mHaloPaint = new Paint();
        mHaloPaint.setColor(WHITE);
        mHaloPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mHaloPaint.setAntiAlias(true);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        mPointPaint = new Paint();
        mPointPaint.setAntiAlias(true);
        mPointPaint.setColor(WHITE);
        mPointPaint.setStyle(Paint.Style.STROKE);
        // OUTER blurs only outside the circle's edge, mHaloWidth deep, which is why the wheel
        // radius leaves that margin.
        blurMaskFilter = new BlurMaskFilter(mHaloWidth, BlurMaskFilter.Blur.OUTER);


    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        // Example: a 400x600 view with the default 70 gives 200 - 70 = 130; the halving is integer
        // division.
        mRadius = (w > h ? h / 2 : w / 2) - mHaloWidth;
        centerWheelX = w / 2;
        centerWheelY = h / 2;
        markerPoint.x = centerWheelX;
        markerPoint.y = centerWheelY;
        currentColor = mHaloColor = WHITE;
        pointRadius = DisplayUtils.dp2px(10);
        // Must follow the center and marker setup: building the bitmap also reads the color at the
        // marker, the center, where saturation 0 gives white.
        colorWheelBitmap = createColorWheelBitmap(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawHalo(canvas);
        canvas.drawBitmap(colorWheelBitmap, 0, 0, mPaint);
        drawPoint(canvas);
    }

    private void drawPoint(Canvas canvas) {
        // The fill drawn next at the same radius covers the stroke's inner half, leaving a white
        // rim around the color.
        mPointPaint.setColor(WHITE);
        mPointPaint.setStyle(Paint.Style.STROKE);
        mPointPaint.setStrokeWidth(DisplayUtils.dp2px(3));
        canvas.drawCircle(markerPoint.x, markerPoint.y, pointRadius, mPointPaint);
        mPointPaint.setColor(currentColor);
        mPointPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(markerPoint.x, markerPoint.y, pointRadius, mPointPaint);
    }

    /**
     * 画halo
     */
    private void drawHalo(Canvas canvas) {
        mHaloPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mHaloPaint.setColor(mHaloColor);
        mHaloPaint.setMaskFilter(blurMaskFilter);
        canvas.drawCircle(mWidth / 2, mHeight / 2, mRadius, mHaloPaint);
    }
    /**
     * 得到colorWheel
     */
    private Bitmap createColorWheelBitmap(int width, int height) {
        Bitmap colorWheel = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int colorCount = 12;
        int colorAngleStep = 360 / colorCount;
        int colors[] = new int[colorCount + 1];
        float hsv[] = new float[]{0f, 1f, 1f};
        for (int i = 0; i < colors.length; i++) {
            // i * 30 % 360 is taken first, so hues run 360, 330 and on down to 30, then 360 again,
            // falling as the sweep turns clockwise from 3 o'clock; index 12 then gets index 0's
            // color to close the seam.
            hsv[0] = 360 - i * colorAngleStep % 360;
            colors[i] = Color.HSVToColor(hsv);
        }
        colors[colorCount] = colors[0];
        SweepGradient sweepGradient = new SweepGradient(width / 2, height / 2, colors, null);
        // White at the center fading to transparent at the rim, laid over the sweep, so saturation
        // rises from 0 in the middle to full at the edge.
        RadialGradient radialGradient = new RadialGradient(width / 2, height / 2, mRadius, WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);  //中心白色渐变到透明
        ComposeShader composeShader = new ComposeShader(sweepGradient, radialGradient, PorterDuff.Mode.SRC_OVER);
        mPaint.setShader(composeShader);
        Canvas canvas = new Canvas(colorWheel);
        canvas.drawCircle(width / 2, height / 2, mRadius, mPaint);
        mHaloColor = currentColor = getColorAtPoint(markerPoint.x, markerPoint.y);
        return colorWheel;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                colorTmp = currentColor;
                downPointF.x = event.getX();
                downPointF.y = event.getY();
            // With no break, a press also moves the marker; every action but UP returns true so
            // later events keep coming.
            case MotionEvent.ACTION_MOVE:

                update(event);
                break;
            case MotionEvent.ACTION_UP:
                if (colorTmp != currentColor)
                    onColorPickerChanger();
                return super.onTouchEvent(event);
        }
        return true;
    }

    private void onColorPickerChanger() {
        if (onColorPickerChangerListener != null) {
            onColorPickerChangerListener.onColorPickerChanger(currentColor, (currentColor & 0xff0000) >> 16, (currentColor & 0x00ff00) >> 8, currentColor & 0x0000ff);
        }
    }

    /**
     * 通过事件位于的点，更新选择器的位置和已选定的颜色值
     */
    private void update(MotionEvent event) {
        updateSelector(event.getX(), event.getY());
    }

    private void updateSelector(float x, float y) {
        final float dx = x - centerWheelX;
        final float dy = y - centerWheelY;

        final double r = Math.sqrt(dx * dx + dy * dy);

        // Points past the wheel are ignored, leaving the marker at its last point inside.
        if (r > mRadius)
            return;

        currentPoint.x = dx + centerWheelX;
        currentPoint.y = dy + centerWheelY;
        markerPoint.x = currentPoint.x;
        markerPoint.y = currentPoint.y;
        currentColor = getColorAtPoint(x, y);
        mHaloColor = currentColor;
        if (onColorPickerChangerListener != null) {
            onColorPickerChangerListener.onColorMove(currentColor, (currentColor & 0xff0000) >> 16, (currentColor & 0x00ff00) >> 8, currentColor & 0x0000ff);
        }
        invalidate();
    }

    private int getColorAtPoint(float x, float y) {

        final float cx = x - centerWheelX;
        final float cy = y - centerWheelY;
        final double d = Math.sqrt(cx * cx + cy * cy);

        float[] hsv = new float[]{
                0.0f, 0.0f, 1.0f
        };

        // Hue matches the bitmap's stops: left of center gives 180, stop 6 (360 - 180); saturation
        // is distance over radius clamped to 0..1, so halfway out on the left gives cyan at 0.5.
        hsv[0] = (float) (Math.atan2(cy, -cx) / Math.PI * 180) + 180;
        hsv[1] = Math.max(0f, Math.min(1f, (float) (d / mRadius)));
        return Color.HSVToColor(hsv);
    }

    /**
     * Changes only the glow; the marker and reported color keep currentColor, and the next
     * accepted touch sets the glow back.
     */
    public void setHaloColor(int color) {
        mHaloColor = color;
        invalidate();
    }

    public void setOnColorPickerChangerListener(OnColorPickerChangerListener onColorPickerChangerListener) {
        this.onColorPickerChangerListener = onColorPickerChangerListener;
    }
}
