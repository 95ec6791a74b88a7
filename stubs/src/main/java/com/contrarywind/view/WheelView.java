// Stands in for the wheel of the Android-PickerView / wheelview library (com.contrarywind),
// which no registry serves: only the members the app calls, written from its callers.
package com.contrarywind.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.bigkoo.pickerview.adapter.NumericWheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;

/**
 * A vertical wheel of the adapter's items; the item in the middle is the current one and shows
 * the label beside it. A drag or fling settles on a whole item, which is then reported.
 */
public class WheelView extends View {

    /**
     * Fixed at five in this stub. The library's wheel lets callers change how many items are
     * visible.
     */
    private static final int VISIBLE_ITEMS = 5;

    private NumericWheelAdapter adapter;
    private String label;
    private int currentItem;
    /** Scroll position: item i is in the middle when offset is i * itemHeight. */
    private float offset;
    private int textColorCenter = Color.BLACK;
    private int textColorOut = Color.GRAY;
    private OnItemSelectedListener onItemSelectedListener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int itemHeight;
    private final Scroller scroller;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float lastY;

    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                offset = scroller.getCurrY();
                invalidate();
                postOnAnimation(this);
                return;
            }
            currentItem = Math.max(0, Math.min(count() - 1, Math.round(offset / itemHeight)));
            offset = currentItem * itemHeight;
            invalidate();
            if (onItemSelectedListener != null) {
                onItemSelectedListener.onItemSelected(currentItem);
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                context.getResources().getDisplayMetrics()));
        itemHeight = Math.round(paint.getTextSize() * 2);
        scroller = new Scroller(context);
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    /**
     * Takes only NumericWheelAdapter here. The library's setAdapter accepts its general wheel
     * adapter interface.
     */
    public void setAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        setCurrentItem(currentItem);
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    /** Works before layout: the position is kept in items, not pixels. */
    public void setCurrentItem(int currentItem) {
        scroller.forceFinished(true);
        removeCallbacks(scrollStep);
        this.currentItem = currentItem;
        offset = currentItem * itemHeight;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    public void setTextColorCenter(int textColorCenter) {
        this.textColorCenter = textColorCenter;
        invalidate();
    }

    public void setTextColorOut(int textColorOut) {
        this.textColorOut = textColorOut;
        invalidate();
    }

    private int count() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(itemHeight * 3, widthMeasureSpec),
                resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        paint.setColor(textColorOut);
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, paint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, paint);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float baseline = -(metrics.ascent + metrics.descent) / 2;
        int first = Math.max(0, (int) Math.floor((offset - centerY) / itemHeight));
        int last = Math.min(count() - 1, (int) Math.ceil((offset + centerY) / itemHeight));
        for (int i = first; i <= last; i++) {
            float y = centerY + i * itemHeight - offset + baseline;
            boolean center = Math.abs(i * itemHeight - offset) < itemHeight / 2f;
            String text = String.valueOf(adapter.getItem(i));
            paint.setColor(center ? textColorCenter : textColorOut);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, centerX, y, paint);
            if (center && label != null) {
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(label, centerX + paint.measureText(text) / 2 + itemHeight / 4f, y, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (count() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        int maxOffset = (count() - 1) * itemHeight;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                removeCallbacks(scrollStep);
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                offset = Math.max(0, Math.min(maxOffset, offset + lastY - event.getY()));
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (Math.abs(velocity) > minFlingVelocity) {
                    scroller.fling(0, (int) offset, 0, -velocity, 0, 0, 0, maxOffset);
                    scroller.setFinalY(Math.round(scroller.getFinalY() / (float) itemHeight) * itemHeight);
                } else {
                    int target = Math.round(offset / itemHeight) * itemHeight;
                    scroller.startScroll(0, (int) offset, 0, target - (int) offset, 200);
                }
                postOnAnimation(scrollStep);
                return true;
            default:
                return true;
        }
    }
}
