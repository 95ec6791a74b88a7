/*
 * Hosts the media screen's music and microphone tabs as child fragments in one container,
 * switching between them by hiding and showing, and drives the connected car light device from the
 * tab, mic and switch buttons. It starts and binds the music analysis service in onCreate, hands
 * the binder to the music tab once connected, and unbinds in onDestroy. The static flags isMicOpen
 * and isAppMicOn are shared with AmbientMicFragment, which reads them before sending sound levels
 * to the device. Device commands are followed by a state query after 100 ms. updateUiState brings
 * the buttons and both tabs in line with a reported device state.
 */
package com.vellenia.ledcontrol.ambient.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vellenia.audiolibrary.mediaplayer.model.Music;
import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.ledcontrol.App;
import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.ambient.activity.AmbientSettingActivity;
import com.vellenia.ledcontrol.ambient.activity.MainAmbientActivity;
import com.vellenia.ledcontrol.ambient.ble.AmbientCarLightDevice;
import com.vellenia.ledcontrol.ambient.model.AmbientCarLightDeviceState;
import com.vellenia.ledcontrol.fragment.BaseFragment;
import com.vellenia.ledcontrol.service.MusicAnalysisService;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class AmbientMediaFragment extends BaseFragment {

    private static final String TAG = "AmbientMediaFragment";

    private FrameLayout mediaTabContainer;
    private RadioGroup mediaTabRG;
    private ImageView deviceMicIV;
    private ImageView appMicIV;
    public Button settingBtn;
    public Button onOffBtn;
    private TextView deviceMicTV, appMicTV;

    /**
     * Static, so the value outlives this fragment and is shared across instances; the mic buttons,
     * tabFragment, setMicStatus and updateUiState all write it.
     */
    public static boolean isMicOpen = false; // if open mic function
    public static boolean isAppMicOn = false; // Select app mic or device mic

    private AmbientMusicFragment musicFragment;
    private AmbientMicFragment micFragment;

    private MusicAnalysisService mMusicAnalysisService;
    private MusicAnalysisService.AnalysisBinder mAnalysisBinder;

    /**
     * Only the connect callback does work, and it needs musicFragment to be set by the time the
     * bind completes, since it passes the binder straight to it.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "====onServiceConnected");
            mAnalysisBinder = (MusicAnalysisService.AnalysisBinder) service;
            mMusicAnalysisService = mAnalysisBinder.getService();
            musicFragment.setServiceBinder(mAnalysisBinder);
        }
    };

    public AmbientMediaFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "===onCreate: " + (savedInstanceState == null));
        // The service is started as well as bound, so it is not tied to this binding alone; the
        // bind made here is released in onDestroy.
        startAndBindAnalysisService();
    }

    /**
     * Recovers both tabs from the activity's fragment manager under the same keys putFragment
     * stores them with; the two methods must keep these keys in step.
     */
    private void getFragment(Bundle savedInstanceState) {
        musicFragment = (AmbientMusicFragment) ((MainAmbientActivity) getActivity())
                .getSupportFragmentManager()
                .getFragment(savedInstanceState, "4");
        micFragment = (AmbientMicFragment) ((MainAmbientActivity) getActivity())
                .getSupportFragmentManager()
                .getFragment(savedInstanceState, "5");
    }

    private void putFragment(Bundle savedInstanceState) {
        ((MainAmbientActivity) getActivity()).getSupportFragmentManager().putFragment(savedInstanceState, "4", musicFragment);
        ((MainAmbientActivity) getActivity()).getSupportFragmentManager().putFragment(savedInstanceState, "5", micFragment);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores both tabs so that a rebuilt view gets them back through getFragment instead of
        // adding new ones.
        putFragment(outState);
    }

    private void startAndBindAnalysisService() {
        Intent intent = new Intent(App.getApp(), MusicAnalysisService.class);
        ((MainAmbientActivity) getActivity()).startService(intent);
        ((MainAmbientActivity) getActivity()).bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        Log.e(TAG, "====startAndBindAnalysisService");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ambient_media, container, false);
        initView(view);
        // With saved state the tabs are already in the manager and only their references are
        // restored; otherwise initFragment creates or reattaches them.
        if (savedInstanceState != null) {
            getFragment(savedInstanceState);
        } else {
            initFragment(view);
        }
        // The listener is set before the check below so that the check goes through it and runs
        // tabFragment for the music tab.
        initListener();
        mediaTabRG.check(R.id.music_tab);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the bind in onCreate; the view may be rebuilt several times in between.
        ((MainAmbientActivity) getActivity()).unbindService(mServiceConnection);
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
                    default:
                        break;
                }
            }
        });
        deviceMicIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the device mic always clears the app mic and toggles only the device
                // mic; isMicOpen follows the new device selection, so a second tap leaves both
                // mics unselected and the mic closed.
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
                // Mirrors the device mic handler: the device mic is cleared, and both flags follow
                // the app mic's new selection.
                Log.d(TAG, "onClick: app");
                deviceMicIV.setSelected(false);
                if (appMicIV.isSelected()) {// close mic
                    appMicIV.setSelected(false);
                    isAppMicOn = false;
                    isMicOpen = false;
                } else {// open mic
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
                // The cast below needs the activity's filtered list to be an ArrayList.
                List<BluetoothDevice> deviceList = ((MainAmbientActivity) getActivity()).filteredDeviceList;
                Intent settingIntent = new Intent(App.getApp(), AmbientSettingActivity.class);
                // BluetoothDevice is Parcelable, so the list goes as a Parcelable list.
                settingIntent.putParcelableArrayListExtra("deviceList", (ArrayList<BluetoothDevice>) deviceList);
                startActivity(settingIntent);
            }
        });
        onOffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AmbientCarLightDevice carLightDevice = (AmbientCarLightDevice)
                        DeviceConnectedBus.getInstance(App.getApp())
                                .getDevice(AmbientCarLightDevice.mBleAddress);
                if (carLightDevice != null) {
                    // The new state is the inverse of the last state the device reported, not of
                    // the button's own selection.
                    boolean isOpen = !AmbientCarLightDeviceState.getInstance().mainSwitch;
                    onOffBtn.setSelected(isOpen);
                    ((MainAmbientActivity) getActivity()).updateSwitchChange(onOffBtn.isSelected());
                    carLightDevice.setMainSwitch(onOffBtn.isSelected(), null);
                    // The state is queried 100 ms after the switch command so that it can be read
                    // back after the change.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            carLightDevice.queryState(null);
                        }
                    }, 100);
                }
            }
        });
    }

    // send mic open cmd
    private void sendMicCmd() {
        // Does nothing when no car light device is registered at the shared address.
        AmbientCarLightDevice carLightDevice = (AmbientCarLightDevice)
                DeviceConnectedBus.getInstance(App.getApp())
                        .getDevice(AmbientCarLightDevice.mBleAddress);
        if (carLightDevice == null) {
            return;
        }
        AmbientCarLightDeviceState deviceState = AmbientCarLightDeviceState.getInstance();
        // A mode below 12 is switched to 12 first, the value AmbientMicFragment shows as the jump
        // mode; a device already at 12 or above keeps its mode.
        if (deviceState.scanMode < 12) {
            carLightDevice.setMode(12, null);
        }
        sendColorArrayOfMic(carLightDevice);
    }

    // send mic type cmd
    private void sendColorArrayOfMic(AmbientCarLightDevice ambientCarLightDevice) {
        if (ambientCarLightDevice != null) {
            // The mic type follows the device mic selection alone, so with both mics unselected
            // the app mic type is sent.
            if (deviceMicIV.isSelected()) {
                // device mic
                ambientCarLightDevice.sendMicType(1, null);
            } else {
                // app mic
                ambientCarLightDevice.sendMicType(0, null);
            }
        }
        // The follow-up query is posted even when there is no device; the null check inside the
        // runnable then makes it do nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ambientCarLightDevice != null) {
                    ambientCarLightDevice.queryState(null);
                }
            }
        }, 100);
    }

    private void tabFragment(int position) {
        switch (position) {
            case 0:
                // Leaving the mic tab hides the mic choices and clears isMicOpen, which stops
                // AmbientMicFragment from sending sound values; no command goes to the device
                // here.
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
                // Opening the mic tab always selects the app mic and sends the mic command,
                // whatever was chosen before.
                appMicIV.setSelected(true);
                deviceMicIV.setSelected(false);
                isMicOpen = true;
                isAppMicOn = true;
                sendMicCmd();
                showFragment(micFragment);
                break;
            default:
                break;
        }
    }

    private void showFragment(Fragment fragment) {
        if (fragment != null) {
            // One transaction hides both tabs and shows the chosen one, so they never appear
            // together; a null fragment leaves the current tab in place.
            FragmentTransaction transaction = ((MainAmbientActivity) getActivity()).getSupportFragmentManager().beginTransaction();
            hideAllFragment(transaction);
            transaction.show(fragment);
            // commitAllowingStateLoss lets a tab switch go through even after the activity has
            // saved its state, but then that change is not in the saved state.
            transaction.commitAllowingStateLoss();
        }
    }

    private void hideAllFragment(FragmentTransaction transaction) {
        if (musicFragment != null) {
            transaction.hide(musicFragment);
        }
        if (micFragment != null) {
            transaction.hide(micFragment);
        }
    }

    private void initFragment(View view) {
        FragmentManager fragmentManager = ((MainAmbientActivity) getActivity()).getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The tabs are created only if they are not already set, and both go to the same
        // container.
        if (musicFragment == null) {
            musicFragment = new AmbientMusicFragment();
        }
        if (micFragment == null) {
            micFragment = new AmbientMicFragment();
        }
        // Both tabs are added once and stay attached; switching between them only hides and
        // shows. A rebuilt view finds them added, their views in the old container, so they are
        // detached and attached again to draw into the new one.
        if (musicFragment.isAdded()) {
            fragmentManager.beginTransaction().detach(musicFragment).detach(micFragment).commit();
            transaction.attach(musicFragment).attach(micFragment);
        } else {
            transaction.add(R.id.media_tab_container, musicFragment);
            transaction.add(R.id.media_tab_container, micFragment);
        }
        // Commits the add or the reattach; it runs after the detach above, which was committed
        // first.
        transaction.commit();
    }

    private void initView(View view) {
        mediaTabContainer = (FrameLayout) view.findViewById(R.id.media_tab_container);
        mediaTabRG = (RadioGroup) view.findViewById(R.id.media_tab);
        deviceMicIV = view.findViewById(R.id.device_mic);
        appMicIV = view.findViewById(R.id.app_mic);
        settingBtn = view.findViewById(R.id.setting_btn);
        onOffBtn = view.findViewById(R.id.on_off_btn);
        deviceMicTV = view.findViewById(R.id.deviceMic_tv);
        appMicTV = view.findViewById(R.id.appMic_tv);
    }

    /**
     * Update mic status.
     *
     * @param isOn  whether the mic function is open
     * @param isApp whether the app mic (rather than the device mic) is used
     */
    public void setMicStatus(boolean isOn, boolean isApp) {
        Log.d(TAG, "setMicStatus: ");
        // Unlike the buttons, this only sets the selections and flags and sends no command; when
        // the mic is off it leaves isAppMicOn as it was.
        isMicOpen = isOn;
        if (isMicOpen) {
            isAppMicOn = isApp;
            appMicIV.setSelected(isApp); // if isApp is true,setSelected(true)
            deviceMicIV.setSelected(!isApp); // if isApp is false,setSelected(true)
        } else {
            appMicIV.setSelected(false);
            deviceMicIV.setSelected(false);
        }
        // The music tab's music mode is set to false on every call, whether the mic is on or off.
        musicFragment.setMusicMode(false);
    }

    public void updateMusic(ArrayList<Music> musicList) {
        // Any exception from the music tab is dropped, so a call while musicFragment is still null
        // has no effect.
        try {
            musicFragment.initMusic(musicList);
        } catch (Exception e) {
        }
    }

    @Override
    public void updateUiState(AmbientCarLightDeviceState deviceState) {
        super.updateUiState(deviceState);
        // A state can arrive while the fragment is not added; the views and tabs are then left
        // alone.
        if (!isAdded()) {
            return;
        }
        try {
            onOffBtn.setSelected(deviceState.mainSwitch);
            musicFragment.updateUiState(deviceState);
            micFragment.updateUiState(deviceState);
            // When the mode is below 12, the mic buttons are cleared and isMicOpen is turned off,
            // so the mic tab stops sending sound values.
            if (AmbientCarLightDeviceState.getInstance().scanMode < 12) {
                if (appMicIV.isSelected()) {
                    appMicIV.setSelected(false);
                    isAppMicOn = false;
                    isMicOpen = false;
                }
                if (deviceMicIV.isSelected()) {
                    deviceMicIV.setSelected(false);
                    isMicOpen = false;
                }
            }
        } catch (Exception e) {
        }
    }
}
