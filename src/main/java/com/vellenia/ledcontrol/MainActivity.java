/*
 * Runs the main screen of a Bluetooth LED controller: it scans for a device, connects to it and
 * sends the device state it reads back to four tabbed fragments. Scan results from the base
 * activity flow through scanDeviceSuccess and connectDevice into connectedSuccess. There a
 * CarLightDevice is built, this activity is registered as its listener, and a state query starts.
 * The device reports back through rc_ConnectCallback, buld_ConnectCallback and setChannelSwitch,
 * which only store values; updateUIState later pushes those values into the fragments.
 * CarLightDevice.macAddress is the shared marker of a live connection: empty means no device, and
 * scanning, reconnect and teardown all check or clear it.
 */
package com.vellenia.ledcontrol;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vellenia.blelibrary.BleManager;
import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.blelibrary.base.interfaces.AnalyticDataInterface;
import com.vellenia.blelibrary.base.interfaces.NotificationFilsh;
import com.vellenia.ledcontrol.activity.BaseActivity;
import com.vellenia.ledcontrol.activity.StartActivity;
import com.vellenia.ledcontrol.base.Base;
import com.vellenia.ledcontrol.base.RequestPermissionStatus;
import com.vellenia.ledcontrol.ble.CarLightDevice;
import com.vellenia.ledcontrol.fragment.BaseFragment;
import com.vellenia.ledcontrol.fragment.ColorFragment;
import com.vellenia.ledcontrol.fragment.MediaFragment;
import com.vellenia.ledcontrol.fragment.ModeFragment;
import com.vellenia.ledcontrol.fragment.SettingFragment;
import com.vellenia.ledcontrol.model.BuldDeviceState;
import com.vellenia.ledcontrol.model.ChannelState;
import com.vellenia.ledcontrol.service.MusicAnalysisService;
import com.vellenia.ledcontrol.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the single listener for the device and for every fragment. A change made in one fragment
 * is relayed here to the others, so all tabs show the same channel, mode, brightness and switch
 * state.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, BaseFragment.OnChannelChangeListener, BaseFragment.OnModeAndColorChangeListener, BaseFragment.OnBrightnessChangeListener, CarLightDevice.OnUpdateUiListener, CarLightDevice.OnOldDeviceConnectListener, CarLightDevice.OnBuldDeviceConnectListener, CarLightDevice.OnConnectSwitchSet, CarLightDevice.OnRemoteControlPressListener, CarLightDevice.updateMicUIListener, BuldDeviceState.Mode {
    public static final String TAG = "CARLIGHT-" + MainActivity.class.getSimpleName() + ":";
    private ColorFragment mColorFragment;
    private ModeFragment mModeFragment;
    public MediaFragment mMediaFragment;
    public SettingFragment mSettingFragment;
    private FragmentTransaction mColorTransaction;
    private FragmentTransaction mModeTransaction;
    public  FragmentTransaction mSettingTransaction;
    private  FragmentTransaction mMusicTransaction;
    private ImageView mIvColor;
    private ImageView mIvMode;
    private ImageView mIvMusic;
    private ImageView mIvSetting;
    private TextView mTvColor;
    private TextView mTvMode;
    private TextView mTvMusic;
    private TextView mTvSetting;
    private LinearLayout mLlColorBox;
    private LinearLayout mLlModeBox;
    private LinearLayout mLlMusicBox;
    private LinearLayout mLlSettingBox;
    private ProgressDialog mProgressDialog;
    /**
     * Holds the devices already handled in the current scan round, so that a repeated scan result
     * for the same device does not start a second connect attempt.
     */
    public List<BluetoothDevice> filteredDeviceList = new ArrayList<>();
    public CarLightDevice carLightDevice;
    /**
     * Holds the last state reported by a device of the DEVICE_NAME[1] kind. It is replaced
     * wholesale in buld_ConnectCallback and set to null in backClick.
     */
    public BuldDeviceState buldDeviceState = new BuldDeviceState();
    private ChannelState mChannel1State;
    private ChannelState mChannel2State;
    private ChannelState mChannel3State;
    private ChannelState mChannel4State;
    /**
     * Stores the all-channel on/off flag that setChannelSwitch and onRemoteControlPress write and
     * updateUIState sends back to the device.
     */
    private boolean allChannelOnOff;
    /**
     * Rebuilt in updateUIState from the four channel fields in order 1 to 4. onRemoteControlPress
     * updates whatever this list holds at that moment, so it does nothing before the first such
     * rebuild.
     */
    private ArrayList<ChannelState> channelStateList = new ArrayList<>();
    /**
     * Starts empty rather than null so that updateUIState can call equals on it before any device
     * name is known.
     */
    private String deviceName = "";
    private boolean isConnect;
    private boolean deviceMicSwitch;
    private boolean ledSwitch;
    private MusicAnalysisService mMusicAnalysisService;
    private MusicAnalysisService.AnalysisBinder mAnalysisBinder;
    /**
     * Keeps the binder and its service once the bind requested in startAndBindAnalysisService
     * completes.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mAnalysisBinder = (MusicAnalysisService.AnalysisBinder) service;
            mMusicAnalysisService = mAnalysisBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    AudioManager audioManager;
    private float totalVolume;
    MyVolumeReceiver volumeReceiver;
    /**
     * Static music volume as a fraction of the stream maximum, from 0 to 1, readable from other
     * classes. For example, volume 6 of a maximum of 15 gives 0.4.
     */
    public static float currentMusicVolume;
    /**
     * Remembers the address of the last connect attempt, so connectDevice() with no argument can
     * retry it.
     */
    private String lastAddress;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Log.e(TAG, "===onCreate: "+(savedInstanceState == null));
        // Sets the quit flag that onStop checks before it resets the stored permission-request
        // statuses.
        Base.isQuit = true;
        filteredDeviceList.clear();
        // Asks for Bluetooth and permissions through the base activity when they are missing. If
        // they are granted later, onRequestPermissionsResult runs initData again.
        if (!isAllPerGranted()){
            openBluetooth(1);
        }


        // Views and fragments must exist before checkMainTab and initData, because both touch the
        // tab icons and the fragment fields directly.
        initView();
        initFragment();
        checkMainTab(0);
        initData();
    }


    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "opn");

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs only when the activity is really finishing with the quit flag set. It sets every
        // nonzero request status back to 0 and saves the list, so the next launch starts with no
        // pending request state.
        if (isFinishing()&&Base.isQuit&&Base.sStatusList.size()>0) {
            for (RequestPermissionStatus status : Base.sStatusList) {
                if (status.getReqStatus()!= 0) {
                    status.setReqStatus(0);
                }
            }
            for (RequestPermissionStatus status : Base.sStatusList) {
                Log.e("TAG", "===onKeyDown: "+status.getReqStatus());
            }
            SharedPreferencesHelper.getInstance(this).saveRequestPermissionStatus();
        }
        Log.d(TAG, "onStop: " + filteredDeviceList.size());

        Log.d(TAG, "onStop结束");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Clears the shared connection marker, so that a later screen does not take a device
            // in the bus as still connected.
            if (!"".equals(CarLightDevice.macAddress)) {
                CarLightDevice.macAddress = "";
            }
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            hideAllFragment(transaction);
            unRegisterCallback();
            DeviceConnectedBus.getInstance(this).removeAllDevice();
            // Detaches this activity from the device's remote-control callback, so key presses no
            // longer reach a destroyed screen.
            if (carLightDevice != null) {
                carLightDevice.setOnRemoteControlPressListener(null);
            }
            if (volumeReceiver!=null)
                unregisterReceiver(volumeReceiver);
            Log.d(TAG, "onDestroy挂了");
        } catch (Exception e) {
        }

    }

    @Override
    public void finish() {
        Log.d(TAG, "finish结束");
        super.finish();
    }


    private void initData() {
        // initData runs again when permissions are granted later; the receiver is registered once.
        if (volumeReceiver == null) {
            myRegisterReceiver();
        }
        audioManager= (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Reads the maximum into a float field, so the division on the next line gives a fraction
        // instead of rounding to 0 or 1.
        totalVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)/totalVolume;
        // Starts with four default channel states named "1" to "4". rc_ConnectCallback replaces
        // them as the device reports each channel.
        mChannel1State = new ChannelState("1");
        mChannel2State = new ChannelState("2");
        mChannel3State = new ChannelState("3");
        mChannel4State = new ChannelState("4");
        Log.d(TAG, "onCreate: ");
        // When the mode wheel scrolls, the color tab's check marks are cleared, so only one tab
        // shows a selection.
        mModeFragment.setWheelScrollListener(new ModeFragment.WheelScrollListener() {
            @Override
            public void wheelScrollCallback() {
                mColorFragment.hideAllCheckIcon();
            }
        });
        // If the bus already holds a device under the stored MAC address, it is reused with fresh
        // callbacks instead of being scanned for again. With no stored address, or an empty one,
        // the lookup fails and a scan starts.
        if (DeviceConnectedBus.getInstance(getBaseContext()).getDevice(CarLightDevice.macAddress) != null) {
            Log.d(TAG, "onResume: " + DeviceConnectedBus.getInstance(getBaseContext()).getSize());
            carLightDevice = (CarLightDevice) DeviceConnectedBus.getInstance(getBaseContext()).getDevice(CarLightDevice.macAddress);
            deviceName = carLightDevice.mBluetoothDevice.getName();
            setDeviceCallBack();
            // The name can be null for a Bluetooth device; updateUIState would throw on it, so the
            // UI refresh is skipped then.
            if (deviceName != null) {
                updateUIState();
            }
        } else {
            BleManager.getInstance(getApplicationContext()).scanDevice(CarLightDevice.DEVICE_NAME);
        }
        // When Bluetooth turns back on, scanning restarts. When it turns off, all connection state
        // is dropped: the list, the bus, the MAC marker and the device. The fragments then receive
        // a null device.
        setBluetoothCloseCallback(new BluetoothCloseCallback() {
            @Override
            public void bluetoothCallback(boolean isOpen) {
                if (isOpen) {
                    BleManager.getInstance(getApplicationContext()).scanDevice(CarLightDevice.DEVICE_NAME);
                } else {
                    isConnect = false;
                    filteredDeviceList.clear();
                    DeviceConnectedBus.getInstance(getBaseContext()).removeAllDevice();
                    CarLightDevice.macAddress = "";
                    carLightDevice = null;
                    setFragmentDevice();
                }
            }
        });
    }

    /**
     * Starts the analysis service so it outlives this binding, then binds to it;
     * mServiceConnection receives the binder.
     */
    private void startAndBindAnalysisService() {
        Intent startIntent = new Intent(this, MusicAnalysisService.class);
        startService(startIntent);
        Intent bindIntent = new Intent(this, MusicAnalysisService.class);
        bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Registers this activity for every device callback, then passes the device to the color and
     * mode fragments. Callers must set carLightDevice first.
     */
    private void setDeviceCallBack() {
        carLightDevice.setBuldDeviceConnectListener(this);
        carLightDevice.setOnOldDeviceConnectListener(this);
        carLightDevice.setConnectSwitchSet(this);
        carLightDevice.setUpdateUiListener(this);
        carLightDevice.setOnRemoteControlPressListener(this);
        carLightDevice.setMicUIListener(this);
        setFragmentDevice();
    }

    private void setFragmentDevice() {
        mColorFragment.setCarLightDevice(carLightDevice);
        mModeFragment.setCarLightDevice(carLightDevice);
    }

    @Override
    public void updateUICallback() {
        updateUIState();
    }

    public void updateUIState() {
        // The device named DEVICE_NAME[1] has no separate channels: the channel controls are
        // hidden and its state comes from buldDeviceState. Any other name uses the four-channel
        // path below.
        if (deviceName.equals(CarLightDevice.DEVICE_NAME[1])) {
            mColorFragment.invisibleChannel(true);
            mModeFragment.invisibleChannel(true);
        } else {
            mColorFragment.invisibleChannel(false);
            mModeFragment.invisibleChannel(false);
        }
        if (deviceName.equals(CarLightDevice.DEVICE_NAME[1])) {
            updateUIStateOfbuld();
            return;
        }
        // Rebuilds the list each time, so channel objects swapped in by rc_ConnectCallback are
        // picked up. Speed and brightness for both fragments are taken from channel 1 only.
        channelStateList.clear();
        channelStateList.add(mChannel1State);
        channelStateList.add(mChannel2State);
        channelStateList.add(mChannel3State);
        channelStateList.add(mChannel4State);
        mColorFragment.updateChannelState(channelStateList);
        mModeFragment.updateChannelState(channelStateList);
        mColorFragment.updateSwitchState(allChannelOnOff);
        mColorFragment.updateSpeedAndBrightState(mChannel1State.getSpeed(), mChannel1State.getBrightness());
        mModeFragment.updateSpeedAndBrightState(mChannel1State.getSpeed(), mChannel1State.getBrightness());
        // Needs a connected device; this method is reached from initData, updateUICallback and
        // onRemoteControlPress, all of which run while carLightDevice is set.
        carLightDevice.setAllChannelOnOff(allChannelOnOff);
    }

    private void updateUIStateOfbuld() {
        updateSwitchChange(buldDeviceState.getLedSwitch());
        updateMicUI(buldDeviceState.getMode(), buldDeviceState.getDeviceMicSwitch());
        carLightDevice.setAllChannelOnOff(buldDeviceState.getLedSwitch());
        // Subtracts 13 from the stored brightness to get the slider progress; a stored value of 50
        // shows as 37.
        onBrightnessChange(buldDeviceState.getBrightness()-13);
        updateSpeedChange(buldDeviceState.getSpeed() - 1);
        // Packs color count, mode and the two colors for the mode fragment. The count gets a
        // leading "0", so a count of 2 becomes "02", the same two-character form as the mode.
        String [] cyclePosition={"0"+buldDeviceState.getColorCount(),buldDeviceState.getMode(),buldDeviceState.getColor1(),buldDeviceState.getColor2()};
        mModeFragment.updateCyclePosition(cyclePosition);
    }

    private void initView() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(getString(R.string.connectingWaiting));
        // The dialog cannot be dismissed while it stands for the initial wait; connectDevice and
        // disConnected make it cancelable when they show it.
        mProgressDialog.setCancelable(false);
        mLlColorBox = findViewById(R.id.ll_color_box);
        mLlModeBox = findViewById(R.id.ll_mode_box);
        mLlMusicBox = findViewById(R.id.ll_music_box);
        mLlSettingBox = findViewById(R.id.ll_setting_box);
        mIvColor = findViewById(R.id.iv_color);
        mIvMode = findViewById(R.id.iv_mode);
        mIvMusic = findViewById(R.id.iv_music);
        mIvSetting = findViewById(R.id.iv_setting);
        mTvColor = findViewById(R.id.tv_color);
        mTvMode = findViewById(R.id.tv_mode);
        mTvMusic = findViewById(R.id.tv_music);
        mTvSetting = findViewById(R.id.tv_setting);
        mLlColorBox.setOnClickListener(this);
        mLlModeBox.setOnClickListener(this);
        mLlMusicBox.setOnClickListener(this);
        mLlSettingBox.setOnClickListener(this);
    }


    /**
     * All four fragments are added once to the same container and then switched with hide and
     * show. Each keeps its views and state between tab changes, so the seek bars and buttons used
     * elsewhere here stay valid. Fragments restored with a recreated activity are found by tag and
     * kept instead of being added again.
     */
    private void initFragment() {
        mColorFragment = (ColorFragment) getSupportFragmentManager().findFragmentByTag("color");
        mModeFragment = (ModeFragment) getSupportFragmentManager().findFragmentByTag("mode");
        mSettingFragment = (SettingFragment) getSupportFragmentManager().findFragmentByTag("setting");
        mMediaFragment = (MediaFragment) getSupportFragmentManager().findFragmentByTag("media");
        if (mColorFragment == null) {
            mColorFragment = new ColorFragment();
            mColorTransaction = getSupportFragmentManager().beginTransaction();
            mColorTransaction.add(R.id.main_layout, mColorFragment, "color");
            mColorTransaction.commit();
        }
        if (mModeFragment == null) {
            mModeFragment = new ModeFragment();
            mModeTransaction = getSupportFragmentManager().beginTransaction();
            mModeTransaction.add(R.id.main_layout, mModeFragment, "mode");
            mModeTransaction.commit();
        }
        if (mSettingFragment == null) {
            mSettingFragment = new SettingFragment();
            mSettingTransaction = getSupportFragmentManager().beginTransaction();
            mSettingTransaction.add(R.id.main_layout, mSettingFragment, "setting");
            mSettingTransaction.commit();
        }
        if(mMediaFragment == null){
            mMediaFragment = new MediaFragment();
            mMusicTransaction = getSupportFragmentManager().beginTransaction();
            mMusicTransaction.add(R.id.main_layout,mMediaFragment, "media");
            mMusicTransaction.commit();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_color_box:
                checkMainTab(0);
                break;
            case R.id.ll_mode_box:
                checkMainTab(1);
                break;
            case R.id.ll_music_box:
                checkMainTab(2);
                break;
            case R.id.ll_setting_box:
                checkMainTab(3);
                break;
            default:
                break;
        }
    }

    @Override
    public void onChannelChange(int channelType) {
        mModeFragment.channelChange(channelType);
        mColorFragment.channelChange(channelType);
        mMediaFragment.channelChange(channelType);
    }

    @Override
    public void onModeAndColorChange(Integer mode, Integer color) {
        mModeFragment.changeModeAndColor(mode, color);
        mColorFragment.changeModeAndColor(mode, color);
    }

    /**
     * Positions 0 to 3 are the color, mode, music and setting tabs. The chosen tab gets its
     * selected icon and white text, and every other tab gets its plain icon and black text. Only
     * the color and mode fragments receive onShow.
     */
    private void checkMainTab(int position) {
        switch (position) {
            case 0:
                showFragment(mColorFragment);
                mColorFragment.onShow();
                mIvColor.setImageResource(R.drawable.main_tab_ic_color_selected);
                mTvColor.setTextColor(0xffffffff);
                mIvMode.setImageResource(R.drawable.main_tab_ic_mode);
                mTvMode.setTextColor(0xff000000);
                mIvMusic.setImageResource(R.drawable.main_tab_ic_music);
                mTvMusic.setTextColor(0xff000000);
                mIvSetting.setImageResource(R.drawable.main_tab_ic_setting);
                mTvSetting.setTextColor(0xff000000);
                break;
            case 1:
                showFragment(mModeFragment);
                mModeFragment.onShow();
                mIvColor.setImageResource(R.drawable.main_tab_ic_color_off);
                mTvColor.setTextColor(0xff000000);
                mIvMode.setImageResource(R.drawable.main_tab_ic_mode_selected);
                mTvMode.setTextColor(0xffffffff);
                mIvMusic.setImageResource(R.drawable.main_tab_ic_music);
                mTvMusic.setTextColor(0xff000000);
                mIvSetting.setImageResource(R.drawable.main_tab_ic_setting);
                mTvSetting.setTextColor(0xff000000);
                break;
            case 2:
                showFragment(mMediaFragment);
                mIvColor.setImageResource(R.drawable.main_tab_ic_color_off);
                mTvColor.setTextColor(0xff000000);
                mIvMode.setImageResource(R.drawable.main_tab_ic_mode);
                mTvMode.setTextColor(0xff000000);
                mIvMusic.setImageResource(R.drawable.main_tab_ic_music_selected);
                mTvMusic.setTextColor(0xffffffff);
                mIvSetting.setImageResource(R.drawable.main_tab_ic_setting);
                mTvSetting.setTextColor(0xff000000);
                break;
            case 3:
                showFragment(mSettingFragment);
                mIvColor.setImageResource(R.drawable.main_tab_ic_color_off);
                mTvColor.setTextColor(0xff000000);
                mIvMode.setImageResource(R.drawable.main_tab_ic_mode);
                mTvMode.setTextColor(0xff000000);
                mIvMusic.setImageResource(R.drawable.main_tab_ic_music);
                mTvMusic.setTextColor(0xff000000);
                mIvSetting.setImageResource(R.drawable.main_tab_ic_setting_selected);
                mTvSetting.setTextColor(0xffffffff);
                break;
            default:
                break;
        }
    }

    private void showFragment(Fragment fragment) {
        if (fragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            hideAllFragment(transaction);
            transaction.show(fragment);
            // Commits allowing state loss, so a tab switch after the activity state is saved does
            // not throw.
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Each hide is null-guarded, so this is safe to call before initFragment or during destroy.
     */
    private void hideAllFragment(FragmentTransaction transaction) {
        if (mColorFragment != null) {
            transaction.hide(mColorFragment);
        }
        if (mModeFragment != null) {
            transaction.hide(mModeFragment);
        }
        if (mSettingFragment != null) {
            transaction.hide(mSettingFragment);
        }
        if (mMediaFragment != null){
            transaction.hide(mMediaFragment);
        }
    }

    @Override
    public void buld_ConnectCallback(BuldDeviceState buldDeviceState) {
        // Only stores the reported state and its two switches. The fragments see it the next time
        // updateUIState runs.
        this.buldDeviceState = buldDeviceState;
        ledSwitch = buldDeviceState.getLedSwitch();
        deviceMicSwitch = buldDeviceState.getDeviceMicSwitch();
        Log.d(TAG, "buldConnectCallback: "+buldDeviceState.getColorCount());
    }

    @Override
    public void setChannelSwitch(boolean on) {
        allChannelOnOff = on;
    }

    @Override
    public void rc_ConnectCallback(ChannelState channelState) {
        // Each report replaces the channel object whose name matches "1" to "4"; any other name is
        // ignored.
        switch (channelState.getName()) {
            case "1":
                mChannel1State = channelState;
                break;
            case "2":
                mChannel2State = channelState;
                break;
            case "3":
                mChannel3State = channelState;
                break;
            case "4":
                mChannel4State = channelState;
                break;
            default:
                break;
        }

    }

    @Override
    public void onRemoteControlPress(String orderData) {
        Log.d(TAG, "遥控器按下时同步状态" + orderData);
        // The order string must be at least 16 characters. Characters 4 to 10 are the color, 10 to
        // 12 the mode, 12 to 14 the LED switch and 14 to 16 the all-channel switch. For example,
        // "02" at 10 to 12 sets mode 2 on every listed channel, while a mode such as "04" leaves
        // the channel modes as they were.
        String modeCode = orderData.substring(10, 12);

        for (ChannelState channelState : channelStateList) {
            switch (modeCode) {
                case "00":
                    channelState.setMode(0);
                    break;
                case "01":
                    channelState.setMode(1);
                    break;
                case "02":
                    channelState.setMode(2);
                    break;
                case "03":
                    channelState.setMode(3);
                    break;
                default:
                    break;
            }
            channelState.setColor(orderData.substring(4, 10));//设置通道rgb
        }
        String mode = orderData.substring(10, 12);
        buldDeviceState.setMode(mode);
        // The LED switch is read first and the all-channel field second. A later "00" or "01" at
        // 14 to 16 therefore overrides the switch that 12 to 14 set.
        if ("00".equals(orderData.substring(12, 14))) {
            buldDeviceState.setLedSwitch(true);
        } else if ("01".equals(orderData.substring(12, 14))) {
            buldDeviceState.setLedSwitch(false);
        }

        if ("00".equals(orderData.substring(14, 16))) {
            allChannelOnOff = false;
            buldDeviceState.setLedSwitch(false);
        } else if ("01".equals(orderData.substring(14, 16))) {
            allChannelOnOff = true;
            buldDeviceState.setLedSwitch(true);
        }
        updateUIState();
    }

    @Override
    public void onBrightnessChange(int progress) {
        // Each slider is null-checked because a fragment's views may not be created yet. The same
        // progress is copied to the color, mode and setting sliders so they agree.
        if (mColorFragment.mSbBrightness != null) {
            mColorFragment.mSbBrightness.setProgress(progress);
        }
        if (mModeFragment.mSbBrightness != null) {
            mModeFragment.mSbBrightness.setProgress(progress);
        }
        if(mSettingFragment.brightSB != null){
            mSettingFragment.brightSB.setProgress(progress);
        }
    }
    /**
     * Copies a speed value to both speed sliders, skipping any that does not exist yet.
     */
    public void updateSpeedChange(int progress){
        if (mModeFragment.mSbSpeed != null) {
            mModeFragment.mSbSpeed.setProgress(progress);
        }
        if(mSettingFragment.speedSB !=null){
            mSettingFragment.speedSB.setProgress(progress);
        }
    }

    @Override
    protected void stopScan() {
        Log.d(TAG, "停止扫描: mainActivity");
    }

    @Override
    protected void scanDeviceSuccess(final BluetoothDevice device) {
        // A non-empty MAC marker means a device is already connected, so further scan results are
        // ignored.
        if (!"".equals(CarLightDevice.macAddress)) {
            return;
        }
        if (!filteredDeviceList.contains(device)) {
            filteredDeviceList.add(device);
            // Scanning stops at the first new device. If no connection is active, a connect is
            // tried, and after 8 seconds it is retried once with the same address if the marker is
            // still empty and this screen has not been left. A result already in the list only
            // restarts the scan.
            BleManager.getInstance(getApplicationContext()).stopScan();
            if (!isConnect) {
                lastAddress = device.getAddress();
                connectDevice();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "connectDevice after 8s CarLightDevice.macAddress" + CarLightDevice.macAddress + ", device.getAddress():" + device.getAddress());
                        if ("".equals(CarLightDevice.macAddress) && !isFinishing() && !isDestroyed()) {
                            connectDevice(device.getAddress());
                        }
                    }
                }, 1000 * 8);
            }
        } else {
            BleManager.getInstance(getApplicationContext()).scanDevice(CarLightDevice.DEVICE_NAME);
        }

    }

    public void connectDevice() {
        connectDevice(null);
    }
    public void connectDevice(String connectMac) {
        // With no address given and none remembered there is nothing to connect to, so scanning
        // starts instead.
        if(connectMac==null&&lastAddress==null){
            BleManager.getInstance(getApplicationContext()).scanDevice(CarLightDevice.DEVICE_NAME);
            return;
        }

        if (connectMac != null)
            lastAddress = connectMac;
        // Scanning is stopped before connecting. The dialog calls are wrapped because showing a
        // dialog can throw if the window is gone.
        BleManager.getInstance(getApplicationContext()).stopScan();
        if (lastAddress!=null) {
            BleManager.getInstance(getApplicationContext()).connectDevice(lastAddress);
            try {
                mProgressDialog.show();
                mProgressDialog.setCancelable(true);
                mProgressDialog.setMessage(getString(R.string.connectingDevice));
            }catch (Exception e){
            }
            Log.d(TAG, "尝试连接" + lastAddress);
        }else {
            BleManager.getInstance(getApplicationContext()).scanDevice(CarLightDevice.DEVICE_NAME);
        }
    }

    @Override
    protected void connectedSuccess(final BluetoothGatt bluetoothGatt) {
        isConnect = true;
        carLightDevice = new CarLightDevice(MainActivity.this, bluetoothGatt);
        setDeviceCallBack();
        mProgressDialog.dismiss();
        DeviceConnectedBus.getInstance(getApplicationContext()).addDevice(carLightDevice);
        BleManager.getInstance(getApplicationContext()).stopScan();
        CarLightDevice.macAddress = bluetoothGatt.getDevice().getAddress();
        deviceName = bluetoothGatt.getDevice().getName();
        carLightDevice.setNotification(true);
        // Once notifications are ready, the full state is queried. Each returned chunk is parsed,
        // and on completion the device refreshes the UI. Both steps check for null because
        // backClick or a Bluetooth shutdown can clear the device in the meantime.
        carLightDevice.setNotificationFilsh(new NotificationFilsh() {
            @Override
            public void notificationFilsh(String mac) {
                carLightDevice.queryState(new AnalyticDataInterface.ReturnDataInterface() {
                    @Override
                    public void returnValue(Object data) {
                        Log.d(TAG, "接收到了数据<<<<<<<<<<<<<" + data);
                        if (carLightDevice != null) {
                            carLightDevice.parseAllData((String) data, deviceName);
                        }
                    }

                    @Override
                    public void receiveComplete() {
                        Log.d(TAG, "接收完成，UI同步状态。。。");
                        if (carLightDevice != null) {
                            carLightDevice.updateUIState();
                        }
                    }
                });
            }
        });
        Toast.makeText(this, R.string.connectedSuccessfully, Toast.LENGTH_SHORT).show();
        Log.d(TAG, "connectedSuccess: aaa");
    }

    @Override
    protected void disConnected(BluetoothGatt bluetoothGatt) {
        isConnect = false;
        Log.d(TAG, "设备断开连接， 重新开始扫描");
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
        mColorFragment.hideAllCheckIcon();
        filteredDeviceList.clear();
        if (!isListClickChangeing) {
            CarLightDevice.macAddress = "";

            BleManager.getInstance(getApplicationContext()).scanDevice(CarLightDevice.DEVICE_NAME);
        }
    }

    @Override
    protected void connectError(BluetoothGatt bluetoothGatt) {
        isConnect = false;
    }

    @Override
    public void updateMicUI(String mode) {
        Log.d(TAG, "updateMicUI: "+mode);
        // Maps the device mode code to a number. "00" to "02" keep their value, "05" and "06"
        // become 3 and 4, "03" and "04" become 5 and 6, and unknown codes stay -1. Only results 0
        // to 4 clear the microphone status, so "03", "04" and unknown codes leave it unchanged.
        int modeInt = -1;
        switch (mode) {
            case "00":
                modeInt = 0;
                break;
            case "01":
                modeInt = 1;
                break;
            case "02":
                modeInt = 2;
                break;
            case "03":
                modeInt = 5;
                break;
            case "04":
                modeInt = 6;
                break;
            case "05":
                modeInt = 3;
                break;
            case "06":
                modeInt = 4;
                break;
            default:
                break;
        }
        if (modeInt == 0 ||
                modeInt == 1 ||
                modeInt == 2 ||
                modeInt == 3 ||
                modeInt == 4) {
            mMediaFragment.setMicStatus(false, false);
        }
    }

    public void updateMicUI(String mode, boolean deviceMicSwitch) {
        // Mode "04" puts the media fragment into media mode. In both branches the second flag is
        // the inverse of the device microphone switch.
        if (mode.equals("04"))//媒体模式
            mMediaFragment.setMicStatus(true, !deviceMicSwitch);
        else {//普通模式
            mMediaFragment.setMicStatus(false, !deviceMicSwitch);
        }

    }

    /**
     * Sets the on/off button in every fragment to the same state, skipping fragments whose buttons
     * are not created yet.
     */
    public void updateSwitchChange(boolean status) {
        if(mColorFragment.onOffBtn !=null){
            mColorFragment.onOffBtn.setSelected(status);
        }
        if(mModeFragment.onOffBtn !=null){
            mModeFragment.onOffBtn.setSelected(status);
        }
        if(mMediaFragment.onOffBtn !=null){
            mMediaFragment.onOffBtn.setSelected(status);
        }
        if (mSettingFragment.onOffBtn != null){
            mSettingFragment.onOffBtn.setSelected(status);
        }
    }

    private long firstTime = 0;
    private boolean DOUBLECLICK_EXIT = true;
    //退出事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here and handled by backClick, which tears down the connection
        // and leaves this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            backClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void closeAllDevice() {
        // Does nothing when the bus is empty; otherwise it disconnects the current device and
        // clears the bus.
        if (DeviceConnectedBus.getInstance(this).getSize() != 0) {
            if (carLightDevice != null) {
                carLightDevice.disconnect("00", null);
            }
            DeviceConnectedBus.getInstance(this).removeAllDevice();
        }
    }

    private void myRegisterReceiver(){
        volumeReceiver = new MyVolumeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Listens for system volume changes by action string; the receiver is unregistered in
        // onDestroy.
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(volumeReceiver,intentFilter);
    }
    class MyVolumeReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")){
                // Recomputes the volume fraction each time the volume changes, using the maximum
                // read once in initData.
                currentMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)/totalVolume;
                Log.d(TAG, "onReceive:122 "+currentMusicVolume);
            }
        }
    }

    public void unRegisterCallback() {
        try {
            // Exceptions are swallowed, so this can be called more than once, for example from
            // both backClick and onDestroy, without failing.
            BleManager.getInstance(this).unRegisterCallback(bleCallbackHelper);
        } catch (Exception e) {
        }
    }

    public void backClick() {
        // Teardown runs in this order: stop scanning, disconnect and drop the device, drop the
        // stored state, clear the bus, close all connections and remove the callback. Only then
        // does it open the start screen and finish.
        BleManager.getInstance(App.mApp).stopScan();
        if (carLightDevice != null) {
            carLightDevice.disconnect("00", null);
            carLightDevice = null;
        }
        buldDeviceState = null;
        DeviceConnectedBus.getInstance(this).removeAllDevice();
        BleManager.getInstance(this).closeAll();
        unRegisterCallback();
        startActivity(new Intent(this, StartActivity.class));
        finish();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Acts only on request code 123 and only if every permission was granted. It then swaps in
        // a fresh callback registration and runs initData again to scan or reuse a device.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean allPermissionsGranted = true;

            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }

            if (allPermissionsGranted) {
                unRegisterCallback();
                BleManager.getInstance(App.mApp).registerCallback(bleCallbackHelper);
                initData();
            }
        }
    }


}
