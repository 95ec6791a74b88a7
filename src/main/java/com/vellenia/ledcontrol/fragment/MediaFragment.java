/*
 * Media screen with a music tab and a mic tab, each a child fragment shown in one container, plus
 * a settings button and the main light switch. onCreate starts and binds the music analysis
 * service, and the binder is handed to the music child once it connects. The mic tab and its two
 * mic buttons set the static isMicOpen and isAppMicOn flags, which MicFragment reads. Each mic
 * change sends a color array and a mic command to the connected car light device when there is
 * one. The views must exist before listeners are wired in onViewCreated.
 */
package com.vellenia.ledcontrol.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.ledcontrol.App;
import com.vellenia.ledcontrol.MainActivity;
import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.activity.SettingActivity;
import com.vellenia.ledcontrol.ble.CarLightDevice;
import com.vellenia.ledcontrol.service.MusicAnalysisService;

import java.util.ArrayList;
import java.util.List;

public class MediaFragment extends Fragment {

    private static final String TAG = "MediaFragment";
    private MusicAnalysisService.AnalysisBinder mAnalysisBinder;
    private MusicAnalysisService mMusicAnalysisService;
    /**
     * Static, so every instance and MicFragment share them. isMicOpen means some mic input is on,
     * and isAppMicOn means the app mic rather than the device mic is chosen.
     */
    public static boolean isMicOpen = false;
    public static boolean isAppMicOn = false;

    private FrameLayout mediaTabContainer;
    private RadioGroup mediaTabRG;
    private ImageView deviceMicIV;
    private ImageView appMicIV;
    public Button settingBtn;
    public Button onOffBtn;
    private TextView deviceMicTV;
    private TextView appMicTV;

    private Fragment musicFragment;
    private Fragment micFragment;
    private MainActivity mMainActivity;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started as well as bound, so the service keeps running after the unbind in
        // onDestroy.
        startAndBindAnalysisService();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws if the fragment is attached to any other kind of context.
        mMainActivity = (MainActivity) context;
    }

    private void startAndBindAnalysisService() {
        Intent intent = new Intent(App.getApp(), MusicAnalysisService.class);
        requireActivity().startService(intent);
        requireActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "===" + "onServiceConnected media");
            // Expects the service to return its AnalysisBinder. Passing the binder on needs
            // musicFragment to have been set by initFragment.
            mAnalysisBinder = (MusicAnalysisService.AnalysisBinder) service;
            mMusicAnalysisService = mAnalysisBinder.getService();
            ((MusicFragment) musicFragment).setServiceBinder(mAnalysisBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media, container, false);
        initFragment(view);
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initListener();
        // The tab is checked only after the listeners exist. That way, if the selection changes,
        // tabFragment(0) runs, which hides the mic controls and shows the music child.
        mediaTabRG.check(R.id.music_tab);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        requireActivity().unbindService(mServiceConnection);
    }

    private void initListener() {
        mediaTabRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.music_tab:
                        tabFragment(0);
                        break;
                    case R.id.mic_tab:
                        tabFragment(1);
                        break;
                }
            }
        });

        deviceMicIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking the device mic first clears the app mic and then toggles the device mic,
                // and isMicOpen follows its new state. Neither handler leaves both buttons
                // selected.
                appMicIV.setSelected(false);
                isAppMicOn = false;
                if (deviceMicIV.isSelected()) {
                    deviceMicIV.setSelected(false);
                    isMicOpen = false;
                } else {
                    deviceMicIV.setSelected(true);
                    isMicOpen = true;
                }
                sendMicCmd();
            }
        });

        appMicIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: app");
                // Mirrors the device mic handler: it clears the device mic, then toggles the app
                // mic, and sets both flags to the app mic's new state.
                deviceMicIV.setSelected(false);
                if (appMicIV.isSelected()) {
                    appMicIV.setSelected(false);
                    isAppMicOn = false;
                    isMicOpen = false;
                } else {
                    appMicIV.setSelected(true);
                    isAppMicOn = true;
                    isMicOpen = true;
                }
                sendMicCmd();
            }
        });

        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<BluetoothDevice> filteredDeviceList = ((MainActivity) requireActivity()).filteredDeviceList;
                Intent intent = new Intent(App.getApp(), SettingActivity.class);
                // The list is sent as a Parcelable list extra, so the concrete list must be an
                // ArrayList.
                intent.putParcelableArrayListExtra("deviceList", (ArrayList<BluetoothDevice>) filteredDeviceList);
                startActivity(intent);
            }
        });

        onOffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens unless a device is connected for CarLightDevice.macAddress.
                // Otherwise the button's selected state flips, and the new state is reported to
                // the host and sent as the main switch.
                CarLightDevice carLightDevice = (CarLightDevice) DeviceConnectedBus.getInstance(App.getApp()).getDevice(CarLightDevice.macAddress);
                if (carLightDevice != null) {
                    onOffBtn.setSelected(!onOffBtn.isSelected());
                    ((MainActivity) requireActivity()).updateSwitchChange(onOffBtn.isSelected());
                    carLightDevice.setMainSwitch(onOffBtn.isSelected(), null);
                }
            }
        });
    }

    /**
     * The device is looked up again on every call, and with none connected nothing is sent. The
     * second argument is the inverse of isAppMicOn, so it is false with the app mic chosen and
     * true otherwise.
     */
    private void sendMicCmd() {
        CarLightDevice carLightDevice = (CarLightDevice) DeviceConnectedBus.getInstance(App.getApp()).getDevice(CarLightDevice.macAddress);
        if (carLightDevice == null) {
            return;
        }

        sendColorArrayOfMic(carLightDevice);

        carLightDevice.sendDeviceMIC(isMicOpen, !isAppMicOn, null);
    }

    private void sendColorArrayOfMic(CarLightDevice carLightDevice) {
        // A fixed seven-entry color array, sent together with fixed mode arguments before every
        // mic command.
        int[] colors = new int[]{-8388608, -8372224, -8355840, -16744448, -16744320, -16777088, -11534208};
        if (carLightDevice != null) {
            carLightDevice.setMode(new StringBuilder("1111"), 7, colors, "04", null);
        }
    }

    /**
     * 音乐，麦克风Tab页切换
     */
    private void tabFragment(int index) {
        // Index 0 hides the four mic controls and clears isMicOpen, but it sends no command and
        // leaves isAppMicOn as it was. Index 1 shows the controls, resets the choice to the app
        // mic, sets both flags and sends the mic command before showing the mic child.
        switch (index) {
            case 0:
                deviceMicIV.setVisibility(View.INVISIBLE);
                appMicIV.setVisibility(View.INVISIBLE);
                deviceMicTV.setVisibility(View.INVISIBLE);
                appMicTV.setVisibility(View.INVISIBLE);
                isMicOpen = false;
                showFragment(musicFragment);
                break;
            case 1:
                deviceMicIV.setVisibility(View.VISIBLE);
                appMicIV.setVisibility(View.VISIBLE);
                deviceMicTV.setVisibility(View.VISIBLE);
                appMicTV.setVisibility(View.VISIBLE);
                appMicIV.setSelected(true);
                deviceMicIV.setSelected(false);
                isMicOpen = true;
                isAppMicOn = true;
                sendMicCmd();
                showFragment(micFragment);
                break;
        }
    }

    /**
     * 切换fragment
     *
     * @param fragment 需要显示的fragment
     */
    private void showFragment(Fragment fragment) {
        if (fragment != null) {
            // Uses the activity's fragment manager, because the children were added there. Hiding
            // both and showing one in a single transaction leaves exactly one child visible.
            // commitAllowingStateLoss lets the switch go through even after the activity state has
            // been saved.
            FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
            hideAllFragment(ft);
            ft.show(fragment);
            // 提交事务
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * 隐藏所有fragment，切换前需要先隐藏掉所有fragment
     */
    private void hideAllFragment(FragmentTransaction fragmentTransaction) {
        if (musicFragment != null)
            fragmentTransaction.hide(musicFragment);
        if (micFragment != null)
            fragmentTransaction.hide(micFragment);
    }

    /**
     * 初始化Fragment
     */
    private void initFragment(View view) {
        // Both children go into media_tab_container, which lies inside this fragment's view. They
        // are visible as soon as they are added, until showFragment hides one of them.
        FragmentManager fm = requireActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Children already added, by this instance or restored with the activity, are kept; only
        // missing ones are created and added.
        if (musicFragment == null) {
            musicFragment = fm.findFragmentByTag("music");
        }
        // 初始化音乐Fragment
        if (musicFragment == null) {
            musicFragment = new MusicFragment();
            transaction.add(R.id.media_tab_container, musicFragment, "music");
        }
        if (micFragment == null) {
            micFragment = fm.findFragmentByTag("mic");
        }
        // 初始麦克风Fragment
        if (micFragment == null) {
            micFragment = new MicFragment();
            transaction.add(R.id.media_tab_container, micFragment, "mic");
        }

        // commit is asynchronous, but the transaction queued later by showFragment runs after this
        // one, so its hide and show act on fragments that have already been added.
        transaction.commit();

    }

    /**
     * 初始化View
     */
    private void initView(View view) {
        mediaTabContainer = view.findViewById(R.id.media_tab_container);
        mediaTabRG = view.findViewById(R.id.media_tab);
        deviceMicIV = view.findViewById(R.id.device_mic);
        appMicIV = view.findViewById(R.id.app_mic);
        settingBtn = view.findViewById(R.id.setting_btn);
        onOffBtn = view.findViewById(R.id.on_off_btn);
        deviceMicTV = view.findViewById(R.id.deviceMic_tv);
        appMicTV = view.findViewById(R.id.appMic_tv);
    }

    /**
     * 设置麦克风开关状态
     */
    public void setMicStatus(boolean isMicOpen, boolean useAppMic) {
        Log.d(TAG, "setMicStatus: ");
        // Written through the class name because the parameter hides the static field. isAppMicOn
        // changes only when the mic is open, while the closed case clears both buttons and keeps
        // the flag. The views must already exist.
        MediaFragment.isMicOpen = isMicOpen;
        if (isMicOpen) {
            isAppMicOn = useAppMic;
            appMicIV.setSelected(useAppMic);
            deviceMicIV.setSelected(!useAppMic);
        } else {
            appMicIV.setSelected(false);
            deviceMicIV.setSelected(false);
        }
        ((MusicFragment) musicFragment).setMusicMode(false);
    }

    public void channelChange(int channel) {
        ((MusicFragment) musicFragment).channelChange(channel);
    }

}
