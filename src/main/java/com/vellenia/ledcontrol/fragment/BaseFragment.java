/*
 * Abstract base for fragments that inflate the shared base layout and can be handed device state
 * through five update hooks. Each hook has an empty body, so a subclass overrides only the state
 * it shows. It also declares listener interfaces for mode and color, brightness and channel
 * changes, and a color index helper.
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
import com.vellenia.ledcontrol.ambient.model.AmbientCarLightDeviceState;
import com.vellenia.ledcontrol.model.BotanyDeviceState;
import com.vellenia.ledcontrol.model.ChannelState;

import java.util.ArrayList;

public abstract class BaseFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Lowers any nonzero index by one and leaves zero as it is: 0 gives 0, 1 gives 0 and 5 gives
     * 4. Negative input is also lowered by one.
     */
    protected int colorFix(int color) {
        return color == 0 ? color : color - 1;
    }

    public interface OnModeAndColorChangeListener {
        public void onModeAndColorChange(Integer mode, Integer color);
    }

    public interface OnBrightnessChangeListener {
        public void onBrightnessChange(int brightness);
    }

    public interface OnChannelChangeListener {
        public void onChannelChange(int channel);
    }
    public void updateSpeedAndBrightState(int speed, int brightness){};
    public void updateChannelState(ArrayList<ChannelState> channelStates){};
    public void updateBotanyState(BotanyDeviceState botanyDeviceState){};
    public void updateUiState(AmbientCarLightDeviceState ambientCarLightDeviceState){};
    public void updateSwitchState(boolean isOn){};
}
