/*
 * Hosts the halo colour picker view and passes its two callbacks, a confirmed pick and a colour
 * change while dragging, to one listener set by the owner. The picker reference exists only after
 * onCreateView has inflated the layout, so setHaloColor needs the view to be created first. The
 * listener can be set at any time because each callback reads it again.
 */
package com.vellenia.ledcontrol.ambient.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.widget.HaloColorPicker;

/**
 * A simple {@link Fragment} subclass.
 */
public class AmbientHaloColorPickerFragment extends Fragment {

    HaloColorPicker haloColorPicker;
    private OnHaloColorChange onHaloColorChange;

    public AmbientHaloColorPickerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ambient_halo_color_picker, container, false);
        haloColorPicker = view.findViewById(R.id.halo_picker);
        // Both callbacks check the listener on every call, so picks made before
        // setOnHaloColorChange, or after it is set to null, are dropped.
        haloColorPicker.setOnColorPickerChangerListener(new HaloColorPicker.OnColorPickerChangerListener() {
            @Override
            public void onColorPickerChanger(int r, int g, int b, int colorValue) {
                if (onHaloColorChange != null) {
                    onHaloColorChange.onHaloColorConfirm(r, g, b, colorValue);
                }
            }

            @Override
            public void onColorMove(int r, int g, int b, int colorValue) {
                if (onHaloColorChange != null) {
                    onHaloColorChange.onHaloColorMove(r, g, b, colorValue);
                }
            }
        });
        return view;
    }

    public void setHaloColor(int color) {
        haloColorPicker.setHaloColor(color);
    }

    public void setOnHaloColorChange(OnHaloColorChange onHaloColorChange) {
        this.onHaloColorChange = onHaloColorChange;
    }

    /**
     * Each method gets the red, green and blue parts together with the packed colour value, as the
     * picker reports them.
     */
    public interface OnHaloColorChange {
        void onHaloColorConfirm(int r, int g, int b, int colorValue);

        void onHaloColorMove(int r, int g, int b, int colorValue);
    }

}
