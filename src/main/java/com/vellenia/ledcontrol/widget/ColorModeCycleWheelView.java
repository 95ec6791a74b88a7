package com.vellenia.ledcontrol.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellenia.ledcontrol.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Label wheel of the car mode tab: wheelSize rows are visible and the middle one is selected.
 * Scrolling settles on a whole row and reports its label; so does setSelection, posted. With
 * cycling on, the labels repeat endlessly in both directions.
 */
public class ColorModeCycleWheelView extends ListView {

    /** Middle of the virtual list in cycle mode, so the wheel can turn far either way. */
    private static final int CYCLE_COUNT = Integer.MAX_VALUE;

    private List<String> labels = new ArrayList<>();
    private int wheelSize = 5;
    private int itemHeight = ScreenUtils.dp2px(40);
    private boolean cycleEnable;
    private int selection;
    private int labelColor = Color.GRAY;
    private int labelSelectColor = Color.BLACK;
    private float alphaGradual = 0.7f;
    private int dividerColor = Color.TRANSPARENT;
    private int dividerHeight;
    private int solidColor = Color.TRANSPARENT;
    private int selectSolidColor = Color.TRANSPARENT;

    private WheelItemSelectedListener wheelItemSelectedListener;
    private WheelAdapter adapter = new WheelAdapter();
    private Paint paint = new Paint();

    public ColorModeCycleWheelView(Context context) {
        this(context, null);
    }

    public ColorModeCycleWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setDivider(null);
        setSelector(new ColorDrawable(Color.TRANSPARENT));
        setAdapter(adapter);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    settle();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                refreshItems();
            }
        });
    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
        adapter.notifyDataSetChanged();
        applySelection();
    }

    public List<String> getLabels() {
        return labels;
    }

    /**
     * Odd and at least 3, so one row sits in the middle.
     */
    public void setWheelSize(int wheelSize) throws CycleWheelViewException {
        if (wheelSize < 3 || wheelSize % 2 == 0) {
            throw new CycleWheelViewException("Wheel's size must be an odd number >= 3");
        }
        this.wheelSize = wheelSize;
        adapter.notifyDataSetChanged();
        applySelection();
        requestLayout();
    }

    public void setCycleEnable(boolean cycleEnable) {
        this.cycleEnable = cycleEnable;
        adapter.notifyDataSetChanged();
        applySelection();
    }

    /** Puts label index selection in the middle and reports it once the call has returned. */
    @Override
    public void setSelection(final int selection) {
        this.selection = selection;
        applySelection();
        post(new Runnable() {
            @Override
            public void run() {
                notifySelected(selection);
            }
        });
    }

    public void setLabelSelectColor(int labelSelectColor) {
        this.labelSelectColor = labelSelectColor;
        refreshItems();
    }

    /** Alpha factor per row away from the middle: 1 keeps every row opaque. */
    public void setAlphaGradual(float alphaGradual) {
        this.alphaGradual = alphaGradual;
        refreshItems();
    }

    /** Lines of the given colour and height above and below the middle row. */
    public void setDivider(int color, int height) {
        dividerColor = color;
        dividerHeight = height;
        invalidate();
    }

    /** Background of the wheel and of its middle row. */
    public void setSolid(int unselectedColor, int selectedColor) {
        solidColor = unselectedColor;
        selectSolidColor = selectedColor;
        invalidate();
    }

    public void setOnWheelItemSelectedListener(WheelItemSelectedListener listener) {
        this.wheelItemSelectedListener = listener;
    }

    /** Scrolls without reporting so that label selection sits in the middle row. */
    private void applySelection() {
        if (labels.isEmpty()) {
            return;
        }
        int first;
        if (cycleEnable) {
            int size = labels.size();
            int base = CYCLE_COUNT / 2 / size * size;
            first = base + selection - wheelSize / 2;
        } else {
            // Blank rows pad both ends, so label i is in the middle when row i is on top.
            first = selection;
        }
        super.setSelection(first);
    }

    private void notifySelected(int index) {
        if (wheelItemSelectedListener != null && index >= 0 && index < labels.size()) {
            wheelItemSelectedListener.onItemSelected(index, labels.get(index));
        }
    }

    /** Label index shown at a row of the list, or -1 for a blank row. */
    private int labelIndex(int position) {
        if (labels.isEmpty()) {
            return -1;
        }
        if (cycleEnable) {
            return position % labels.size();
        }
        int index = position - wheelSize / 2;
        return index >= 0 && index < labels.size() ? index : -1;
    }

    /** Aligns a whole row to the top after a scroll, then reports the middle row. */
    private void settle() {
        // The list keeps a row that ends exactly at the top edge; the top row is the first below it.
        int row = 0;
        while (row < getChildCount() && getChildAt(row).getBottom() <= 0) {
            row++;
        }
        if (row == getChildCount()) {
            return;
        }
        int top = getChildAt(row).getTop();
        if (top != 0) {
            smoothScrollBy(-top > itemHeight / 2 ? itemHeight + top : top, 100);
            return;
        }
        int index = labelIndex(getFirstVisiblePosition() + row + wheelSize / 2);
        if (index >= 0) {
            selection = index;
            notifySelected(index);
        }
    }

    /** Colours the middle row and fades the others by their distance from it. */
    private void refreshItems() {
        int middle = getHeight() / 2;
        for (int i = 0; i < getChildCount(); i++) {
            TextView child = (TextView) getChildAt(i);
            int rows = Math.round(Math.abs((child.getTop() + child.getBottom()) / 2f - middle) / itemHeight);
            child.setTextColor(rows == 0 ? labelSelectColor : labelColor);
            child.setAlpha((float) Math.pow(alphaGradual, rows));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is a whole number of rows so that rows align with both edges.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            itemHeight = Math.max(1, MeasureSpec.getSize(heightMeasureSpec) / wheelSize);
        }
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(itemHeight * wheelSize, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        adapter.notifyDataSetChanged();
        applySelection();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int top = itemHeight * (wheelSize / 2);
        paint.setColor(solidColor);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(selectSolidColor);
        canvas.drawRect(0, top, getWidth(), top + itemHeight, paint);
        super.dispatchDraw(canvas);
        paint.setColor(dividerColor);
        canvas.drawRect(0, top, getWidth(), top + dividerHeight, paint);
        canvas.drawRect(0, top + itemHeight - dividerHeight, getWidth(), top + itemHeight, paint);
    }

    private class WheelAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (labels.isEmpty()) {
                return 0;
            }
            return cycleEnable ? CYCLE_COUNT : labels.size() + wheelSize / 2 * 2;
        }

        @Override
        public Object getItem(int position) {
            int index = labelIndex(position);
            return index < 0 ? "" : labels.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView label = (TextView) convertView;
            if (label == null) {
                label = new TextView(parent.getContext());
                label.setGravity(Gravity.CENTER);
                label.setSingleLine();
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }
            label.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
            label.setText((String) getItem(position));
            return label;
        }
    }

    public interface WheelItemSelectedListener {
        void onItemSelected(int position, String label);
    }

    public static class CycleWheelViewException extends Exception {
        public CycleWheelViewException(String detailMessage) {
            super(detailMessage);
        }
    }
}
