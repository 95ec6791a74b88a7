// Stands in for the listener of the Android-PickerView / wheelview library (com.contrarywind),
// which no registry serves: only what the app calls.
package com.contrarywind.listener;

/** Told the index of the item a WheelView has settled on. */
public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
