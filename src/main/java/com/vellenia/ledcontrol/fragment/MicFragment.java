/*
 * Shows the live volume from a sound analysis thread, forwards a level to the car light device
 * while the app mic is in use, and lets the user pick one of four mic light modes. The thread runs
 * only while the fragment is shown: onHiddenChanged starts it and refreshes the device, and hiding
 * or destroying the fragment closes it. Each Sound message reaches the handler and is turned by
 * getVoluemLevel into a display level and a level to send.
 */
package com.vellenia.ledcontrol.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.ledcontrol.App;
import com.vellenia.ledcontrol.MainActivity;
import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.ble.CarLightDevice;
import com.vellenia.ledcontrol.sound.domain.Sound;
import com.vellenia.ledcontrol.sound.thread.SoundAnalysisThread;
import com.vellenia.ledcontrol.widget.VolumeCircleView;

public class MicFragment extends Fragment {

    String lightMode = "00";
    private static final String TAG = "MicFragment";
    private VolumeCircleView volumeCircleView;
    private TextView volumeTV;
    private RadioGroup modeGroup;
    private SoundAnalysisThread soundAnalysisThread;
    /**
     * The handler is tied to the looper of the thread that creates the fragment, so soundCaptor
     * runs there and can update the views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            Sound sound = (Sound) msg.obj;
            soundCaptor(sound);
        }
    };
    private CarLightDevice carLightDevice;
    private int currSpeed = 3;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mic, container, false);
        initView(view);
        initListener();
        return view;
    }

    private void initListener() {
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each choice sets a two-character mode code and sends it right away. An id that
                // is not listed keeps the earlier code and sends it again.
                switch (checkedId) {
                    case R.id.mic_breath:
                        lightMode = "02";
                        break;
                    case R.id.mic_flash:
                        lightMode = "03";
                        break;
                    case R.id.mic_jump:
                        lightMode = "01";
                        break;
                    case R.id.mic_gradient:
                        lightMode = "00";

                }
                sendMicMode();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeSoundThread();
    }

    private void sendMicMode() {
        CarLightDevice carLightDevice = (CarLightDevice) DeviceConnectedBus.getInstance(App.getApp()).getDevice(CarLightDevice.macAddress);
        if (carLightDevice != null) {
            carLightDevice.setMicMode(lightMode, null);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Refreshed every time the fragment is shown, because sendSoundCmd uses this field
            // instead of looking the device up.
            carLightDevice = ((MainActivity) requireActivity()).carLightDevice;
            startSoundAnalysis();
        } else {
            closeSoundThread();
        }
    }

    private void closeSoundThread() {
        if (soundAnalysisThread != null) {
            soundAnalysisThread.close();
            soundAnalysisThread.interrupt();
            soundAnalysisThread = null;
            // Reset so that the next run's decay does not start from the old level. This happens
            // only when a thread existed.
            preVolume = 0;
        }
    }

    private void initView(View view) {
        volumeCircleView = view.findViewById(R.id.mic_volume);
        volumeTV = view.findViewById(R.id.volume_tv);
        modeGroup = view.findViewById(R.id.mode_RG);
    }

    private void startSoundAnalysis() {
        // closeSoundThread sets the field to null, so a new thread is built after each close. The
        // isAlive check stops a repeated show from starting a running thread again.
        if (soundAnalysisThread == null) {
            soundAnalysisThread = new SoundAnalysisThread(handler);
        }
        if (!soundAnalysisThread.isAlive())
            soundAnalysisThread.start();
    }

    private void soundCaptor(Sound sound) {
        int voluemv = (int) sound.mVolume;
        int level = getVoluemLevel(voluemv);
        setSoundLevel(level);
    }

    private void setSoundLevel(int level) {
        // With the app mic off, the display reads 0% whatever the measured level.
        if (!MediaFragment.isAppMicOn) {
            volumeCircleView.setProgress(0);
            volumeTV.setText(0 + "%");
            return;
        }
        volumeCircleView.setProgress(level);
        volumeTV.setText(level + "%");
        Log.d(TAG, "setSoundLevel: " + level);
    }

    private void sendSoundCmd(int value) {
        if (value < 0) {
            value = 0;
        }
        if (value > 100) {
            value = 100;
        }
        // The value is already clamped to 0 to 100 here. It is sent only when the device is
        // lighting and both mic flags are set.
        if (!CarLightDevice.isLighting) {
            return;
        }
        if (!MediaFragment.isMicOpen) {
            return;
        }
        if (!MediaFragment.isAppMicOn) {
            return;
        }

        Log.d(TAG, "sendSoundCmd: 123  " + MediaFragment.isMicOpen + "  " + MediaFragment.isAppMicOn);
        if (carLightDevice != null) {
            carLightDevice.sendSoundValue(value, null);
        }
    }

    private float preVolume = 0;

    // Maps the measured volume to a display level (returned) and a device level (sent); the display level decays smoothly
    private int getVoluemLevel(int voluemv) {
        int value = 0;
        int sendValue = 0;
        // Example: 100 gives 90 + 1 = 91, shown and sent. 75 gives 55 + (int)(0.5 × 35) = 72 shown
        // and 82 sent. 50 gives 12 and sends 0, because this band sends only above 14. At 40 or
        // below, 0 is sent and 30 shows 2.
        if (voluemv > 80) {
            value = 90 + Math.min((int) ((voluemv - 80) / 20f), 10);
            sendValue = Math.min(value, 100);
        } else if (voluemv > 70) {
            value = 55 + (int) ((voluemv - 70) / 10f * 35);
            sendValue = value + 10;
        } else if (voluemv > 60) {
            value = 20 + (int) ((voluemv - 60) / 10f * 35);
            sendValue = value + 10;
        } else if (voluemv > 40) {
            value = 5 + (int) ((voluemv - 40) / 20f * 15);
            sendValue = value > 14 ? value : 0;
        } else if (voluemv >= 0) {
            value = Math.max((int) ((voluemv - 20) / 20f * 5), 0);
        }
        sendSoundCmd(sendValue);
        // A lower level falls by only 15% per message. From 80 the display goes to (int)(80 − 12)
        // = 68, then 57. The level sent was already chosen before this decay step.
        if (preVolume > value) {
            value = (int) (preVolume - preVolume / 10 * 1.5);
        }
        preVolume = value;

        Log.d(TAG, "getVoluemLevel: " + value + "  " + voluemv);
        return value;
    }


}
