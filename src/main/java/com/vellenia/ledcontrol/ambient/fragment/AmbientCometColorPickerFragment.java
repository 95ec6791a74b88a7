/*
 * Shows a CometColorRingView and relays its move and confirm events, with the same four int values
 * unchanged, to a listener of the nested OnCometColorChange type. The listener is read at each
 * event, so it may be set before or after the view is created. If none is set, the events are
 * dropped.
 */
package com.vellenia.ledcontrol.ambient.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.widget.CometColorRingView;

public class AmbientCometColorPickerFragment extends Fragment {
    private static final String TAG = "AmbientCometColorPickerFragment";
    CometColorRingView cometColorRingView;
    private OnCometColorChange onCometColorChange;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ambient_comet_color_picker, container, false);
        cometColorRingView = view.findViewById(R.id.comet_picker);
        cometColorRingView.setOnCometColorChange(new CometColorRingView.OnCometColorChange() {
            @Override
            public void onCometMove(int innerCenter, int outCenter, int leftRotationSpeed, int rightRotationSpeed) {
                if (onCometColorChange != null) {
                    onCometColorChange.onCometMove(innerCenter, outCenter, leftRotationSpeed, rightRotationSpeed);
                }

            }

            @Override
            public void onCometConfirm(int innerCenter, int outCenter, int leftRotationSpeed, int rightRotationSpeed) {
                if (onCometColorChange != null) {
                    onCometColorChange.onCometConfirm(innerCenter, outCenter, leftRotationSpeed, rightRotationSpeed);
                }
            }
        });
        return view;
    }

    /**
     * Can be replaced or set to null at any time, and the next ring event uses whatever is stored.
     */
    public void setOnCometColorChange(OnCometColorChange onCometColorChange) {
        this.onCometColorChange = onCometColorChange;
    }

    /**
     * Carries the same four values as the ring's own listener, passed through unchanged.
     */
    public interface OnCometColorChange {
        void onCometMove(int innerCenter, int outCenter, int leftRotationSpeed, int rightRotationSpeed);

        void onCometConfirm(int innerCenter, int outCenter, int leftRotationSpeed, int rightRotationSpeed);
    }
}
