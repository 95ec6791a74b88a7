/*
 * Hosts a comet ring picker view and relays its two callbacks, live moves and the final confirm on
 * release, to a single listener set from outside. The ring view is found and wired each time the
 * view is created. The forwarding code reads the listener field only when an event arrives, so a
 * listener set before or after view creation still gets events. Events are dropped while the field
 * is null.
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
import com.vellenia.ledcontrol.widget.CometColorRingView;

public class CometColorPickerFragment extends Fragment {
    private static final String TAG = "CometColorPickerFragment";

    CometColorRingView cometColorRingView;

    private OnCometColorChange onCometColorChange;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comet_color_picker, container, false);
        cometColorRingView = view.findViewById(R.id.comet_picker);
        // Position, bright, head and tail pass through unchanged and in the same order. The outer
        // interface calls the first argument move.
        cometColorRingView.setOnCometColorChange(new CometColorRingView.OnCometColorChange() {
            @Override
            public void onCometMove(int position, int bright, int head, int tail) {
                if (onCometColorChange != null) {
                  onCometColorChange.onCometMove(position, bright, head, tail);
                }
            }

            @Override
            public void onCometConfirm(int position, int bright, int head, int tail) {
                if (onCometColorChange != null) {
                    onCometColorChange.onCometConfirm(position, bright,head,tail);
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
     * Replaces any earlier listener. Passing null stops the forwarding, but the ring view keeps
     * its callback.
     */
    public void setOnCometColorChange(OnCometColorChange listener) {
        onCometColorChange = listener;
    }

    public interface OnCometColorChange {

        /**
         * 彗星参数改变
         *
         * @param move   位置
         * @param bright 色调
         * @param head   头部大小
         * @param tail   尾部大小
         */
        public void onCometMove(int move, int bright, int head, int tail);

        /**
         * 彗星参数确定（松手时调用）
         *
         * @param move   位置
         * @param bright 色调
         * @param head   头部大小
         * @param tail   尾部大小
         */
        public void onCometConfirm(int move, int bright, int head, int tail);
    }

}
