/*
 * Runs the microphone tab: while it is shown, it reads volume samples from a SoundAnalysisThread
 * and shows a smoothed level. When the app mic is in use, it also sends a clamped level to the car
 * light device. The thread posts each Sound to the handler, which passes it through
 * getVoluemLevel; that method sends the device value and returns the displayed one. The mode
 * radios pick one of the mic modes 0x0C to 0x0F and send it on a tap. Showing the fragment fetches
 * the activity's device and starts analysis, and hiding or destroying it stops the thread; sending
 * depends on AmbientMediaFragment's static mic flags.
 */
package com.vellenia.ledcontrol.ambient.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.ledcontrol.App;
import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.ambient.activity.MainAmbientActivity;
import com.vellenia.ledcontrol.ambient.ble.AmbientCarLightDevice;
import com.vellenia.ledcontrol.ambient.model.AmbientCarLightDeviceState;
import com.vellenia.ledcontrol.sound.domain.Sound;
import com.vellenia.ledcontrol.sound.thread.SoundAnalysisThread;
import com.vellenia.ledcontrol.widget.VolumeCircleView;

/**
 * A simple {@link Fragment} subclass.
 */
public class AmbientMicFragment extends Fragment {

    private static final String TAG = "MicFragment";
    private VolumeCircleView volumeCircleView;
    private TextView volumeTV;
    private RadioGroup modeGroup;
    /**
     * Mode value sent by sendMode; it starts at 0x0C, the value mapped to the jump radio.
     */
    int lightMode = 0x0C;
    private SoundAnalysisThread soundAnalysisThread;

    /**
     * Built when the fragment is constructed, so messages are handled on the looper of the thread
     * that built it; each message carries a Sound in obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Sound sound = (Sound) msg.obj;
            soundCaptor(sound);
        }
    };
    /**
     * Set only when the fragment is shown; until then sendSoundCmd sends nothing.
     */
    private AmbientCarLightDevice carLightDevice;
    private int currSpeed = 3;
    /**
     * Last displayed level, used to limit how fast the display falls; it is reset to 0 when the
     * thread is closed.
     */
    private float preVolume = 0f;

    public AmbientMicFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ambient_mic, container, false);
        initView(view);
        initListener();
        return view;
    }

    private void initListener() {
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.mic_jump:
                        lightMode = 0x0C;
                        break;
                    case R.id.mic_breath:
                        lightMode = 0x0D;
                        break;
                    case R.id.mic_gradient:
                        lightMode = 0x0F;
                        break;
                    case R.id.mic_flash:
                        lightMode = 0x0E;
                        break;
                }
                // Checking a radio programmatically also fires this; updateUiState takes this
                // listener off while it syncs, so only a tap sends the mode.
                sendMode();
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
        // Stops analysis even when the fragment is destroyed while shown, since onHiddenChanged is
        // not called then.
        closeSoundThread();
    }

    private void sendMode() {
        // Looks the device up on each call instead of using the field set in onHiddenChanged; with
        // no device nothing is sent.
        AmbientCarLightDevice carLightDevice = (AmbientCarLightDevice)
                DeviceConnectedBus.getInstance(App.mApp)
                        .getDevice(AmbientCarLightDevice.mBleAddress);
        if (carLightDevice != null) {
            carLightDevice.setMode(lightMode, null);
            // Reads the state back 100 ms after the mode command.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    carLightDevice.queryState(null);
                }
            }, 100);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only hide and show transitions reach here, so analysis runs only while this tab is
        // visible.
        if (!hidden) {
            this.carLightDevice = ((MainAmbientActivity) requireActivity()).mAmbientCarLightDevice;
            if (carLightDevice != null) {
                // The radios are synced only when the activity has a device, with the same mode
                // mapping as updateUiState.
                AmbientCarLightDeviceState deviceState = AmbientCarLightDeviceState.getInstance();
                switch (deviceState.scanMode) {
                    case 0x0C:
                        modeGroup.check(R.id.mic_jump);
                        break;
                    case 0x0D:
                        modeGroup.check(R.id.mic_breath);
                        break;
                    case 0x0E:
                        modeGroup.check(R.id.mic_flash);
                        break;
                    case 0x0F:
                        modeGroup.check(R.id.mic_gradient);
                        break;
                }
            }
            startSoundAnalysis();
        } else {
            closeSoundThread();
        }
    }

    private void closeSoundThread() {
        if (soundAnalysisThread != null) {
            // close and interrupt stop the thread, and the reference is dropped so the next show
            // builds a new one, because a Java thread cannot be started twice.
            soundAnalysisThread.close();
            soundAnalysisThread.interrupt();
            soundAnalysisThread = null;
            preVolume = 0f;
        }
    }

    private void initView(View view) {
        volumeCircleView = view.findViewById(R.id.mic_volume);
        volumeTV = view.findViewById(R.id.volume_tv);
        modeGroup = view.findViewById(R.id.mode_RG);
    }

    private void startSoundAnalysis() {
        if (soundAnalysisThread == null) {
            soundAnalysisThread = new SoundAnalysisThread(handler);
        }
        // Only a thread that is not alive is started, so showing the tab again does not start the
        // same thread twice.
        if (!soundAnalysisThread.isAlive()) {
            soundAnalysisThread.start();
        }
    }

    private void soundCaptor(Sound sound) {
        // The volume is truncated to an int before it is mapped.
        int value = (int) sound.mVolume;
        int volume = getVoluemLevel(value);

        setSoundLevel(volume);
    }

    private void setSoundLevel(int level) {

        // With the app mic off the display reads 0% even though samples still arrive.
        if (!AmbientMediaFragment.isAppMicOn) {
            volumeCircleView.setProgress(0);
            volumeTV.setText(0 + "%");
            return;
        }
        volumeCircleView.setProgress(level);
        volumeTV.setText(level + "%");
    }

    private void sendSoundCmd(int volume) {
        // clamp to 0..100
        if (volume < 0) {
            volume = 0;
        }
        if (volume > 100) {
            volume = 100;
        }

        // Clamping happens before these checks; a value is sent only with the main switch on and
        // the mic open on the app mic, and only once the device field is set.
        if (!AmbientCarLightDeviceState.getInstance().mainSwitch) {
            return;
        }

        if (!AmbientMediaFragment.isMicOpen) {
            return;
        }

        if (!AmbientMediaFragment.isAppMicOn) {
            return;
        }
        Log.d(TAG, "===sendSoundCmd: 123  " + AmbientMediaFragment.isMicOpen + "  "
                + AmbientMediaFragment.isAppMicOn + " level: " + volume);
        if (carLightDevice != null) {
            carLightDevice.sendSoundValue(volume, null);
        }
    }

    // Maps the measured value to a displayed level; the value sent to the device is computed separately.
    private int getVoluemLevel(int value) {
        // Worked values: 75 gives (5/10*35)=17, so 72 is shown and 82 sent; 100 gives 91 for both;
        // 300 caps at 100; 50 shows 12 but sends 0 because 12 is not above 14; 58 shows and sends
        // 18; 10 computes -2 and shows 0. Inputs of 40 and below always send 0.
        int volume;
        int cmdVolume = 0;

        if (value > 80) {
            int temp = (int) ((value - 80) / 20f);
            temp = Math.min(temp, 10);
            volume = 90 + temp;
            volume = Math.min(volume, 100);
            cmdVolume = volume;
        } else if (value > 70) {
            volume = (int) ((value - 70f) / 10f * 35f) + 55;  // 70 - 80  55 - 90
            cmdVolume = volume + 10;
        } else if (value > 60) {
            volume = (int) ((value - 60f) / 10f * 35f) + 20; // 60 - 70 20 - 55
            cmdVolume = volume + 10;
        } else if (value > 40) {
            volume = (int) ((value - 40f) / 20f * 15f) + 5; // 40 - 60 5 - 20
            if (volume > 14) {
                cmdVolume = volume;
            }
        } else if (value >= 0) {
            volume = (int) ((value - 20f) / 20f * 5f);
            if (volume < 0) {
                volume = 0;
            }
        } else {
            volume = 0;
        }
        // The device gets the value before smoothing, so it follows drops at once while the
        // display falls gradually.
        sendSoundCmd(cmdVolume);

        // Drops fall by at most 15% of the previous level per sample. For example, 60 falling to
        // 20 shows 51, and 60 falling to 58 shows 58.
        if (preVolume > volume) {
            volume = Math.max(volume, (int) (preVolume - preVolume / 10f * 1.5)); // 回落速度
        }
        // preVolume stores the smoothed level, so the next drop is limited from what was shown.
        preVolume = volume;

        Log.d(TAG, "===getVoluemLevel: " + volume + "  " + value);
        return volume;
    }

    public void updateUiState(AmbientCarLightDeviceState deviceState) {
        // Modes 12 and up are mic modes. Any other mode resets the selection to jump. The listener
        // is off meanwhile, so syncing sends nothing.
        modeGroup.setOnCheckedChangeListener(null);
        if (deviceState.scanMode > 11) {
            switch (deviceState.scanMode) {
                case 0x0C:
                    modeGroup.check(R.id.mic_jump);
                    break;
                case 0x0D:
                    modeGroup.check(R.id.mic_breath);
                    break;
                case 0x0E:
                    modeGroup.check(R.id.mic_flash);
                    break;
                case 0x0F:
                    modeGroup.check(R.id.mic_gradient);
                    break;
            }
        }else {
            modeGroup.check(R.id.mic_jump);
        }
        // A new listener is attached after syncing, so taps are handled again.
        initListener();
    }
}
