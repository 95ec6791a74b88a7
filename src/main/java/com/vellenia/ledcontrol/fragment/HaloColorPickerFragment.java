/*
 * Wraps a halo color picker view, relays its gesture callbacks to a single outside listener as
 * alpha, red, green and blue values, and lets callers push a color into the picker. The listener
 * field is read only when an event arrives, so it may be set at any time. Events go nowhere while
 * it is null.
 */
package com.vellenia.ledcontrol.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.widget.HaloColorPicker;

public class HaloColorPickerFragment extends Fragment {

    HaloColorPicker haloColorPicker;

    private OnHaloColorChange onHaloColorChange;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_halo_color_picker, container, false);
        haloColorPicker = view.findViewById(R.id.halo_picker);
        // The view's onColorPickerChanger becomes onHaloColorConfirm and onColorMove becomes
        // onHaloColorMove, which gives callers the move and release split their interface
        // describes. The four components pass through unchanged.
        haloColorPicker.setOnColorPickerChangerListener(new HaloColorPicker.OnColorPickerChangerListener() {
            @Override
            public void onColorPickerChanger(int a, int r, int g, int b) {
                if (onHaloColorChange != null) {
                    onHaloColorChange.onHaloColorConfirm(a, r, g, b);
                }
            }

            @Override
            public void onColorMove(int a, int r, int g, int b) {
                if (onHaloColorChange != null) {
                    onHaloColorChange.onHaloColorMove(a, r, g, b);
                }
            }
        });
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Needs onCreateView to have run first, because the picker field is only assigned there.
     */
    public void setHaloColor(int color) {
        haloColorPicker.setHaloColor(color);
    }

    public void setOnHaloColorChange(OnHaloColorChange listener) {
        onHaloColorChange = listener;
    }

    public interface OnHaloColorChange {
        /**
         * 光环颜色改变（手势移动时调用）
         *
         * @param a 透明度
         * @param r 红色
         * @param g 绿色
         * @param b 蓝色
         */
        public void onHaloColorMove(int a, int r, int g, int b);

        /**
         * 光环颜色确定（手势松开时调用）
         *
         * @param a 透明度
         * @param r 红色
         * @param g 绿色
         * @param b 蓝色
         */
        public void onHaloColorConfirm(int a, int r, int g, int b);
    }

}
