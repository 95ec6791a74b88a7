/*
 * Draws a vertical slider as a wedge-shaped track, with a filled wedge that grows with progress
 * and a bitmap thumb at the matching height, and turns vertical drags into progress values.
 * Progress drives the drawing: onTouchEvent converts the touch Y into progress, and onDraw
 * converts progress back into locationY before painting both triangles and the thumb. Both
 * mappings depend on height, which onSizeChanged sets to the view height minus the thumb height.
 * Drags and setProgress both refuse values of 20 or less. An optional SlideChangeListener receives
 * onStart on press, onProgress for each accepted drag step and onStop on release.
 */
package com.vellenia.ledcontrol.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.utils.DisplayUtils;

public class LeftVerticalSeekBar extends View {

    /**
     * maxProgress must be non-zero, because onDraw and the drag mapping both divide by it.
     */
    private int maxProgress = 100;
    private int progress = 100;
    /**
     * Y of the thumb centre in view pixels; -1 means not yet placed, which onSizeChanged checks.
     */
    private int locationY = -1;
    protected Bitmap mThumb;
    private int mThumbResId = R.mipmap.color_seekbar_thum;
    private Paint paint;
    /**
     * View height minus thumb height, so the thumb centre stays between intrinsicHeight/2 and
     * height - intrinsicHeight/2.
     */
    private int height;
    private int width;
    private float downX;
    private float downY;
    private Context context;
    private RectF mDestRect;
    private boolean isInnerClick;
    private int mInnerProgressWidth = 1;
    private int mInnerProgressWidthPx;
    private int intrinsicHeight, intrinsicWidth;
    private int locationX;
    private int orientation;//进度方向（0：向上增大，1：向下增大）
    private SlideChangeListener listener;
    private int unSelectColor = 0xffffffff;
    private int selectColor = 0xaa0980ed;

    public LeftVerticalSeekBar(Context context) {
        super(context);
        init(context, null, 0);
    }

    public LeftVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public LeftVerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }
    /**
     * Neither colour setter calls invalidate, so a new colour shows at the next redraw.
     */
    public void setUnSelectColor(int unSelectColor) {
        this.unSelectColor = unSelectColor;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        invalidate();
    }

    public void setSelectColor(int selectColor) {
        this.selectColor = selectColor;
    }

    /**
     * Raw pixel width that feeds the track geometry in onDraw; unlike setmInnerProgressWidth, no
     * dp conversion is done.
     */
    public void setmInnerProgressWidthPx(int mInnerProgressWidthPx) {
        this.mInnerProgressWidthPx = mInnerProgressWidthPx;
    }

    public void setmInnerProgressWidth(int mInnerProgressWidth) {
        this.mInnerProgressWidth = mInnerProgressWidth;
        mInnerProgressWidthPx = DisplayUtils.dip2px(context, mInnerProgressWidth);
    }

    public void setThumb(int resId) {
        mThumbResId = resId;
        // The bitmap's own size replaces any size set earlier by setThumbSizePx; height is only
        // recomputed at the next onSizeChanged.
        mThumb = BitmapFactory.decodeResource(getResources(), resId);
        intrinsicHeight = mThumb.getHeight();
        intrinsicWidth = mThumb.getWidth();
        mDestRect.set(0, 0, intrinsicWidth, intrinsicHeight);
        invalidate();
    }

    public void setThumbSize(int dpWidth, int dpHeight) {
        setThumbSizePx(DisplayUtils.dip2px(context, dpWidth), DisplayUtils.dip2px(context, dpHeight));
    }

    /**
     * mDestRect ends up pxWidth wide and pxHeight tall, and the track and hit test use the same
     * sizes.
     */
    public void setThumbSizePx(int pxWidth, int pxHeight) {
        // The bitmap is not rescaled here; drawBitmap stretches it into mDestRect's size at draw
        // time.
        intrinsicWidth = pxWidth;
        intrinsicHeight = pxHeight;
        mDestRect.set(0, 0, intrinsicWidth, intrinsicHeight);
        invalidate();
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        paint = new Paint();
        mThumb = BitmapFactory.decodeResource(getResources(), mThumbResId);
        intrinsicHeight = mThumb.getHeight();
        intrinsicWidth = mThumb.getWidth();
        mDestRect = new RectF(0, 0, intrinsicWidth, intrinsicHeight);
        mInnerProgressWidthPx = DisplayUtils.dip2px(context, mInnerProgressWidth);
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
        // Removing one thumb height leaves room for half a thumb at each end of the travel.
        height = getMeasuredHeight() - intrinsicHeight;
        width = getMeasuredWidth();
        if (locationY == -1) {
            locationX = width / 2;
            locationY = height / 2;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                locationY = (int) event.getY();
                fixLocationY();
                // Example with maxProgress 100, view height 300 and thumb 40: height is 260,
                // locationY is clamped to 20..240, and Y 130 gives 100 - (110 / 220 * 100) = 50,
                // while Y 20 gives 100 and Y 240 gives 0.
                int newProgress = (int) (maxProgress - ((locationY - intrinsicHeight * 0.5) / (height - intrinsicHeight) * maxProgress));
                // With orientation 1 the value is mirrored, so 30 becomes 70.
                if (orientation == 1)
                    newProgress=maxProgress-newProgress;
                // Drags into the 0..20 range are consumed without updating progress, the listener
                // or the drawing, so progress keeps the last accepted value.
                if (newProgress <= 20) {
                    return true;
                }
                progress = newProgress;
                downY = event.getY();
                downX = event.getX();
                if (null != listener)
                    listener.onProgress(this, progress);
                invalidate();
                break;
            case MotionEvent.ACTION_DOWN:
                isInnerClick = isInnerMthum(event);
                if (null != listener) {
                    // While progress is 20 or less, a press skips onStart and does not record the
                    // down coordinates.
                    if (progress <= 20)
                        return true;
                    listener.onStart(this, progress);
                }
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // onStop fires on every release, even when the press skipped onStart.
                if (null != listener)
                    listener.onStop(this, progress);
                break;
        }
        return true;
    }
    private void fixLocationY() {

        // Clamps the thumb centre so that the whole thumb stays inside the travel.
        if (locationY <= intrinsicHeight/ 2)
            locationY = intrinsicHeight/ 2;
        else if (locationY >= height - intrinsicHeight/2) {
            locationY =height - intrinsicHeight/2;
        }


    }
    private boolean isInnerMthum(MotionEvent event) {
        // Hit box is one thumb size centred on (width / 2, locationY).
        if (event.getX() >= width / 2 - intrinsicWidth / 2 && event.getX() <= width / 2 + intrinsicWidth / 2
                && event.getY() >= locationY - intrinsicHeight / 2 && event.getY() <= locationY + intrinsicHeight / 2) {
            return true;
        }
        return false;
    }


    @Override
    protected void onDraw(Canvas canvas) {

        if (orientation == 0) {//进度向上增大
            // Recomputed from progress on every draw, so drags and setProgress both move the thumb
            // only through progress; with height 260, thumb 40 and progress 50 this gives 20 + 50
            // * 220 / 100 = 130.
            locationY = (int) (intrinsicHeight * 0.5f + ((maxProgress - progress) * (height - intrinsicHeight)) / maxProgress);
        } else {//进度向下增大
            locationY = (int) (intrinsicHeight * 0.5f + progress * (height - intrinsicHeight) / maxProgress);
        }

        paint.setColor(orientation == 0 ? unSelectColor : selectColor);
        Path path = new Path();
        // Background triangle: a vertical left edge at x = (width/2 + px/2)/2 and a top edge twice
        // that long; with width 100 and px 4 its corners are (26, 20), (78, 20) and (26, 280).
        path.moveTo((width / 2 + mInnerProgressWidthPx / 2) / 2, 0 + intrinsicHeight / 2);
        path.lineTo(width / 2 + mInnerProgressWidthPx / 2 + (width / 2 + mInnerProgressWidthPx / 2) / 2, 0 + intrinsicHeight / 2);
        path.lineTo((width / 2 + mInnerProgressWidthPx / 2) / 2, height + intrinsicHeight / 2);
        path.close();
        canvas.drawPath(path, paint);

        paint.setColor(orientation == 0 ? selectColor : unSelectColor);
        Path path2 = new Path();
        path2.moveTo((width / 2 + mInnerProgressWidthPx / 2) / 2, height + intrinsicHeight / 2);//左下角
        path2.lineTo((width / 2 + mInnerProgressWidthPx / 2) / 2, locationY - (mDestRect.height() / 2) + intrinsicHeight / 2);//左上角
        // The triangle's shape is worked out on a 0..100 scale, so progress is first scaled from
        // 0..maxProgress to that.
        int percent = progress * 100 / maxProgress;
        int intProgress = (int) (((double) percent / 100) * ((double) width / 2 + (double) mInnerProgressWidthPx / 2));

        int offwidth = (width / 2 + mInnerProgressWidthPx / 2) / 2 + intProgress;

        // With progress 50 in that example, intProgress is 26, offwidth is 52 and backX is 52 +
        // (int)(52 * 0.5 / 4.2) = 58.
        int backX = offwidth + (int) (offwidth * (1 - (double) percent / 100) / 4.2);

        float backY = locationY - (mDestRect.height() / 2f);//右上角
        // The corner is pulled left by a step that is largest at 50 percent; at 50 percent it
        // lands at x 58 - 8 = 50, and at 100 percent it ends at 78, the background triangle's
        // top-right corner.
        if (percent<=50)
        path2.lineTo(backX - (int) ((percent) * 0.17), backY + intrinsicHeight / 2);
        else
        path2.lineTo(backX - (int) ((50 - (percent - 50)) * 0.205), backY + intrinsicHeight / 2);
        path2.close();
        canvas.drawPath(path2, paint);

        canvas.save();
        // After this translation, the thumb rectangle is shifted left by the track's left-edge X,
        // which puts the thumb centre at width/2 - (width/2 + px/2)/2, that is x 24 in the
        // example.
        canvas.translate(width / 2 - mDestRect.width() / 2f, locationY - (mDestRect.height() / 2f));

        RectF mDestRectLeft = new RectF(mDestRect.left - (width / 2 + mInnerProgressWidthPx / 2) / 2, mDestRect.top - intrinsicHeight / 2 + intrinsicHeight / 2,
                mDestRect.right - (width / 2 + mInnerProgressWidthPx / 2) / 2, mDestRect.bottom - intrinsicHeight / 2 + intrinsicHeight / 2);
        canvas.drawBitmap(mThumb, null, mDestRectLeft, new Paint());

        super.onDraw(canvas);
    }


    public void setProgress(int index) {
        // Uses the full measured height when onSizeChanged has not run yet.
        if (height == 0)
            height = getMeasuredHeight();
        // A refused value leaves progress unchanged and does not redraw.
        if (index <= 20) {
            return;
        }
        progress = index;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A thumb recycled at an earlier detach is decoded again before the view draws.
        if (mThumb.isRecycled()) {
            mThumb = BitmapFactory.decodeResource(getResources(), mThumbResId);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mThumb != null) {
            // The thumb bitmap is recycled on detach; onAttachedToWindow decodes it again.
            mThumb.recycle();
        }
        super.onDetachedFromWindow();
    }

    public void setMaxProgress(int maxProgress) {
        // Does not redraw; the new range applies at the next drag or draw.
        this.maxProgress = maxProgress;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    /**
     * onStart gets the progress from before the drag, onProgress gets each accepted value, and
     * onStop gets the last accepted value.
     */
    public interface SlideChangeListener {
        void onProgress(LeftVerticalSeekBar leftVerticalSeekBar, int progress);

        void onStart(LeftVerticalSeekBar leftVerticalSeekBar, int progress);

        void onStop(LeftVerticalSeekBar leftVerticalSeekBar, int progress);

    }

    public void setOnSlideChangeListener(SlideChangeListener listener) {
        this.listener = listener;
    }
}
