// Stands in for the adapter of the Android-PickerView / wheelview library (com.bigkoo.pickerview),
// which no registry serves: only what the app and the stand-in WheelView call.
package com.bigkoo.pickerview.adapter;

/** The whole numbers from minValue to maxValue, both included, as wheel items. */
public class NumericWheelAdapter {

    private final int minValue;
    private final int maxValue;

    public NumericWheelAdapter(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    public Object getItem(int index) {
        return minValue + index;
    }
}
