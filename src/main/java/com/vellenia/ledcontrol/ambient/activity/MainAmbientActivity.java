/*
 * Hosts the ambient car-light control screen: four bottom tabs switch among color, mode, music and
 * setting fragments that share one container and stay attached, with only one shown at a time.
 * onStart either asks for permissions or runs initData, which reuses a device already held by
 * DeviceConnectedBus under the static AmbientCarLightDevice.mBleAddress or starts a scan filtered
 * by device name. scanDeviceSuccess connects to the first new device, connectedSuccess wraps the
 * GATT in an AmbientCarLightDevice and queries its full state once notifications are set, and a
 * disconnect clears the address and scans again. State changes from the AmbientCarLightDeviceState
 * singleton reach onStateChange and fan out to the fragments' sliders and switches. The music
 * volume is kept as a 0–1 fraction in a static field that a volume broadcast receiver refreshes.
 */
package com.vellenia.ledcontrol.ambient.activity;

import android.Manifest;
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
import android.graphics.Color;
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

import com.vellenia.audiolibrary.mediaplayer.AudioController;
import com.vellenia.audiolibrary.mediaplayer.model.Music;
import com.vellenia.blelibrary.BleManager;
import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.blelibrary.base.interfaces.AnalyticDataInterface;
import com.vellenia.blelibrary.base.interfaces.NotificationFilsh;
import com.vellenia.ledcontrol.App;
import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.activity.BaseActivity;
import com.vellenia.ledcontrol.activity.StartActivity;
import com.vellenia.ledcontrol.ambient.ble.AmbientCarLightDevice;
import com.vellenia.ledcontrol.ambient.fragment.AmbientColorFragment;
import com.vellenia.ledcontrol.ambient.fragment.AmbientMediaFragment;
import com.vellenia.ledcontrol.ambient.fragment.AmbientModeFragment;
import com.vellenia.ledcontrol.ambient.fragment.AmbientSettingFragment;
import com.vellenia.ledcontrol.ambient.model.AmbientCarLightDeviceState;
import com.vellenia.ledcontrol.base.Base;
import com.vellenia.ledcontrol.base.RequestPermissionStatus;
import com.vellenia.ledcontrol.fragment.BaseFragment;
import com.vellenia.ledcontrol.model.BuldDeviceState;
import com.vellenia.ledcontrol.service.MusicAnalysisService;
import com.vellenia.ledcontrol.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * One object takes the fragment callbacks, the device's UI and mic callbacks and the state
 * listener, so every change passes through this activity before it reaches the other fragments.
 */
public class MainAmbientActivity extends BaseActivity implements View.OnClickListener, BaseFragment.OnChannelChangeListener, BaseFragment.OnBrightnessChangeListener, AmbientCarLightDevice.OnUpdateUiListener, AmbientCarLightDeviceState.OnStateChangeListener, AmbientCarLightDevice.updateMicUIListener, BuldDeviceState.Mode {
    public static final String TAG = "CARLIGHT-MainAmbient:";
    /**
     * Devices reported by the scan since the last clear. A device's first sighting can start a
     * connection, and a repeat sighting restarts the scan. The list is cleared in onCreate, on
     * disconnect, on a connect error and when Bluetooth is turned off.
     */
    public List<BluetoothDevice> filteredDeviceList = new ArrayList<>();
    /**
     * Static, so other classes can read it without a reference to the activity. It holds stream
     * volume divided by max volume, for example 6 of 15 gives 0.4, and stays 0 until initData
     * runs.
     */
    public static float currentMusicVolume = 0;//当前音量
    /**
     * Null until a device is reused in initData or connectedSuccess builds one. It is set back to
     * null when Bluetooth turns off and in backClick, so the asynchronous callbacks below check it
     * before use.
     */
    public AmbientCarLightDevice mAmbientCarLightDevice;
    public AmbientCarLightDeviceState buldDeviceState = new AmbientCarLightDeviceState();
    /**
     * Filled by mServiceConnection once the analysis service is bound.
     */
    private MusicAnalysisService.AnalysisBinder mAnalysisBinder;
    /**
     * True from connectedSuccess until a disconnect, a connect error or Bluetooth turning off.
     * While it is true, scanDeviceSuccess still records new devices but starts no new connection.
     */
    private boolean isConnect;
    /**
     * Address that connectDevice() uses when it is called without an argument. It is taken from
     * the first newly scanned device or from an explicit address.
     */
    private String lastAddress;
    private String deviceName = "";
    /**
     * Guards the delayed retry in scanDeviceSuccess so that only one retry runs. connectedSuccess,
     * disConnected and connectError clear it.
     */
    private boolean isConnecting = false;
    private ImageView mIvColor;
    private ImageView mIvMode;
    private ImageView mIvMusic;
    private ImageView mIvSetting;
    private TextView mTvColor;
    private TextView mTvMode;
    private TextView mTvMusic;
    private TextView mTvSetting;
    private AmbientColorFragment mColorFragment;
    private AmbientModeFragment mModeFragment;
    public AmbientSettingFragment mSettingFragment;
    public AmbientMediaFragment mMediaFragment;
    private FragmentTransaction mColorTransaction;
    private FragmentTransaction mModeTransaction;
    private FragmentTransaction mMusicTransaction;
    public FragmentTransaction mSettingTransaction;
    /**
     * Created non-cancelable in initView. connectDevice and disConnected show it and make it
     * cancelable, and connectedSuccess dismisses it.
     */
    private ProgressDialog mProgressDialog;
    private LinearLayout mLlColorBox;
    private LinearLayout mLlModeBox;
    private LinearLayout mLlMusicBox;
    private LinearLayout mLlSettingBox;
    AudioManager audioManager;//音量管理器
    /**
     * Kept as a float so that stream volume divided by it gives a fraction and not integer 0.
     */
    private float totalVolume;
    MyVolumeReceiver volumeReceiver;

    private MusicAnalysisService mMusicAnalysisService;
    /**
     * Stores the binder and the service it returns. Binding happens in
     * startAndBindAnalysisService.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mAnalysisBinder = (MusicAnalysisService.AnalysisBinder) binder;
            mMusicAnalysisService = mAnalysisBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    private long firstTime = 0L;
    private boolean DOUBLECLICK_EXIT = true;

    /**
     * Registers this activity for the device's UI and mic callbacks and hands the device to the
     * fragments. It is called both when an existing device is reused and after a fresh connection,
     * so the fragments always hold the current device.
     */
    private void setDeviceCallBack() {
        this.mAmbientCarLightDevice.setUpdateUiListener(this);
        this.mAmbientCarLightDevice.setMicUIListener(this);
        setFragmentDevice();
    }

    /**
     * Only the color and mode fragments receive the device. After Bluetooth is turned off this
     * runs with a null device, so those fragments drop the stale one.
     */
    private void setFragmentDevice() {
        this.mColorFragment.setCarLightDevice(mAmbientCarLightDevice);
        this.mModeFragment.setCarLightDevice(mAmbientCarLightDevice);
    }

    /**
     * Refresh requested by the device side; it reads the singleton state rather than taking a
     * parameter.
     */
    @Override
    public void updateUICallback() {
        //更新UI
        updateUIState();
    }

    /**
     * 此方法用来更新所有fragment的界面；
     *
     * @param deviceState 设备状态
     */
    private void updateUiState(AmbientCarLightDeviceState deviceState) {
        this.mSettingFragment.updateUiState(deviceState);
        this.mModeFragment.updateUiState(deviceState);
        this.mMediaFragment.updateUiState(deviceState);
        this.mColorFragment.updateUiState(deviceState);
    }

    /**
     * Reads the singleton's fields. The switch state goes to the color fragment, and speed and
     * brightness go to the color, mode and setting fragments but not to the media fragment. The
     * switch state is then written back to the device, so every refresh also sends a command, and
     * mAmbientCarLightDevice must be non-null here.
     */
    public void updateUIState() {
        Log.e(TAG, "===updateUIState0:AmbientCarLightDeviceState.getInstance().scanMode " + AmbientCarLightDeviceState.getInstance().scanMode + " AmbientCarLightDeviceState.getInstance().speed: " + AmbientCarLightDeviceState.getInstance().speed + " AmbientCarLightDeviceState.getInstance().brightness: " + AmbientCarLightDeviceState.getInstance().brightness);
        //更新开关状态
        mColorFragment.updateSwitchState(AmbientCarLightDeviceState.getInstance().mainSwitch);
        //更新亮度刷新速度
        mColorFragment.updateSpeedAndBrightState(AmbientCarLightDeviceState.getInstance().speed, AmbientCarLightDeviceState.getInstance().brightness);
        mModeFragment.updateSpeedAndBrightState(AmbientCarLightDeviceState.getInstance().speed, AmbientCarLightDeviceState.getInstance().brightness);
        mSettingFragment.updateSpeedAndBrightState(AmbientCarLightDeviceState.getInstance().speed, AmbientCarLightDeviceState.getInstance().brightness);
        //更新开关灯状态
        mAmbientCarLightDevice.setAllChannelOnOff(AmbientCarLightDeviceState.getInstance().mainSwitch);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_ambient);
        Log.e(TAG, "===onCreate: " + (savedInstanceState == null));
        // onStop reads this flag before it resets the saved permission statuses.
        Base.isQuit = true;
        // A new activity instance starts with no scan results, so every device counts as new
        // again.
        filteredDeviceList.clear();
        initView();
        //更新fragment;
        if (savedInstanceState != null) {
            //Restore the fragment's instance
            getFragment(savedInstanceState);
        } else {
            initFragment();
        }
        // Runs after the fragment fields are set, because tab 0 calls onShow on the color fragment
        // directly.
        checkMainTab(0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs every time the activity becomes visible. Once permissions are granted,
        // initData runs on each return to the foreground, and openBluetooth(1) runs otherwise.
        if (!isAllPerGranted()) {
            openBluetooth(1);
        } else {
            initData();
        }
        Log.d(TAG,"opn");
    }

    @Override
    protected void onStop() {
        super.onStop();
        //表示正常退出，清除权限状态
        if (this.isFinishing() && Base.isQuit && Base.sStatusList.size() > 0) {
            //修改权限状态为未允许
            for (RequestPermissionStatus status : Base.sStatusList) {
                if (status.getReqStatus() != 0) {
                    status.setReqStatus(0);
                }
            }
            //输出并保存状态
            for (RequestPermissionStatus status : Base.sStatusList) {
                Log.e("TAG", "===onKeyDown: " + status.getReqStatus());
            }
            SharedPreferencesHelper.getInstance(MainAmbientActivity.this).saveRequestPermissionStatus();
        }
        Log.d(TAG, "onStop: " + filteredDeviceList.size());
        Log.d(TAG, "onStop结束");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Clearing the static address means a later instance's initData finds no device in
            // DeviceConnectedBus and scans instead. An exception in any later step ends the
            // cleanup without a crash.
            if (!"".equals(AmbientCarLightDevice.mBleAddress)) {
                AmbientCarLightDevice.mBleAddress = "";
            }
            hideAllFragment(getSupportFragmentManager().beginTransaction());
            unRegisterCallback();
            DeviceConnectedBus.getInstance(App.getApp()).removeAllDevice();
            // The receiver exists only if initData ran, which does not happen while permissions
            // are still missing.
            if (volumeReceiver != null) {
                unregisterReceiver(volumeReceiver);
            }
            Log.d(TAG, "onDestroy挂了");
        } catch (Exception e) {
            //避免异常退出闪退
        }
    }

    @Override
    public void finish() {
        Log.d(TAG, "finish结束");
        super.finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        putFragment(outState);
    }

    /**
     * Keys "0" to "3" must match getFragment, and they follow the tab order used by checkMainTab:
     * color, mode, media, setting.
     */
    private void putFragment(Bundle savedInstanceState) {
        getSupportFragmentManager().putFragment(savedInstanceState, "0", mColorFragment);
        getSupportFragmentManager().putFragment(savedInstanceState, "1", mModeFragment);
        getSupportFragmentManager().putFragment(savedInstanceState, "2", mMediaFragment);
        getSupportFragmentManager().putFragment(savedInstanceState, "3", mSettingFragment);
    }

    /**
     * A key missing from the bundle leaves that field null. hideAllFragment and showFragment
     * tolerate this, but direct calls such as onShow do not.
     */
    private void getFragment(Bundle savedInstanceState) {
        mColorFragment = (AmbientColorFragment) getSupportFragmentManager().getFragment(savedInstanceState, "0");
        mModeFragment = (AmbientModeFragment) getSupportFragmentManager().getFragment(savedInstanceState, "1");
        mMediaFragment = (AmbientMediaFragment) getSupportFragmentManager().getFragment(savedInstanceState, "2");
        mSettingFragment = (AmbientSettingFragment) getSupportFragmentManager().getFragment(savedInstanceState, "3");
    }

    /**
     * The fragment fields must already exist, because the mode and media fragments are
     * dereferenced here. The order is: volume receiver, volume read, state listener, wheel
     * listener, device reuse or scan, Bluetooth on/off callback, and music queue.
     */
    private void initData() {
        myRegisterReceiver();
        //读取系统音量
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int value = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        totalVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        AmbientCarLightDeviceState.getInstance().registerStateChangeListener(this);

        // Example: stream volume 6 with a maximum of 15 gives 0.4.
        currentMusicVolume = value / (totalVolume);
        Log.d(TAG, "onCreate: ");
        mModeFragment.setWheelScrollListener(new AmbientModeFragment.WheelScrollListener() {
            @Override
            public void wheelScrollCallback() {
                //隐藏所有选中图标
                mColorFragment.hideAllCheckIcon();
            }
        });
        // A device registered earlier under the stored static address is reused without scanning.
        // Otherwise a name-filtered scan starts, and scanDeviceSuccess receives its results.
        if (DeviceConnectedBus.getInstance(App.getApp()).getDevice(AmbientCarLightDevice.mBleAddress) != null) {
            Log.d(TAG, "onResume: " + DeviceConnectedBus.getInstance(App.getApp()).getSize());
            //直接连接上
            mAmbientCarLightDevice = (AmbientCarLightDevice) DeviceConnectedBus.getInstance(App.getApp()).getDevice(AmbientCarLightDevice.mBleAddress);
            deviceName = mAmbientCarLightDevice.mBluetoothDevice.getName();
            setDeviceCallBack();
            // The UI refresh is skipped when the Bluetooth device reports no name.
            if (deviceName != null) {
                updateUIState();
            }
        } else {
            //按设备名扫描设备
            BleManager.getInstance(App.getApp()).scanDevice(AmbientCarLightDevice.DEVICE_NAME);
        }
        // When Bluetooth turns on, scanning restarts. When it turns off, every piece of connection
        // state is dropped, and setFragmentDevice runs after the field is nulled so the fragments
        // lose their reference too.
        this.setBluetoothCloseCallback(new BluetoothCloseCallback() {
            @Override
            public void bluetoothCallback(boolean isOpen) {
                if (isOpen) {
                    //打开系统蓝牙
                    BleManager.getInstance(App.getApp()).scanDevice(AmbientCarLightDevice.DEVICE_NAME);
                } else {
                    //关闭系统蓝牙
                    isConnect = false;
                    filteredDeviceList.clear();
                    DeviceConnectedBus.getInstance(App.getApp()).removeAllDevice();
                    AmbientCarLightDevice.mBleAddress = "";
                    mAmbientCarLightDevice = null;
                    setFragmentDevice();
                }
            }
        });
        //如果队列中不存在歌则重新加载
        if (checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && AudioController.getInstance(App.getApp()).getQueue().size() <= 0) {
            ArrayList<Music> musics = AudioController.getInstance(App.getApp()).loadMusic();
            if (musics != null && musics.size() > 0) {
                AudioController.getInstance(App.getApp()).setQueue(musics);
                try {
                    mMediaFragment.updateMusic(musics);
                } catch (Exception e) {
                    //避免闪退
                }
            }
        }
    }

    /**
     * 启动并绑定音乐分析服务
     */
    private void startAndBindAnalysisService() {
        Intent intent = new Intent(this, MusicAnalysisService.class);
        startService(intent);  // 必须要调用，保证解绑后服务不会自动销毁
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * The four tab containers send their clicks to onClick.
     */
    private void initView() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(getString(R.string.connectingWaiting));
        mProgressDialog.setCancelable(false);
        mLlColorBox = (LinearLayout) findViewById(R.id.ll_color_box);
        mLlModeBox = (LinearLayout) findViewById(R.id.ll_mode_box);
        mLlMusicBox = (LinearLayout) findViewById(R.id.ll_music_box);
        mLlSettingBox = (LinearLayout) findViewById(R.id.ll_setting_box);
        mIvColor = (ImageView) findViewById(R.id.iv_color);
        mIvMode = (ImageView) findViewById(R.id.iv_mode);
        mIvMusic = (ImageView) findViewById(R.id.iv_music);
        mIvSetting = (ImageView) findViewById(R.id.iv_setting);
        mTvColor = (TextView) findViewById(R.id.tv_color);
        mTvMode = (TextView) findViewById(R.id.tv_mode);
        mTvMusic = (TextView) findViewById(R.id.tv_music);
        mTvSetting = (TextView) findViewById(R.id.tv_setting);
        mLlColorBox.setOnClickListener(this);
        mLlModeBox.setOnClickListener(this);
        mLlMusicBox.setOnClickListener(this);
        mLlSettingBox.setOnClickListener(this);
    }

    /**
     * Each fragment is added to main_layout in its own transaction, and all four stay attached;
     * switching tabs only hides and shows them, so their views survive tab changes. The null
     * checks keep a fragment from being added twice.
     */
    private void initFragment() {

        if (mColorFragment == null) {
            mColorFragment = new AmbientColorFragment();
            mColorTransaction = getSupportFragmentManager().beginTransaction();
            mColorTransaction.add(R.id.main_layout, mColorFragment);
            mColorTransaction.commit();
        }
        if (mModeFragment == null) {
            mModeFragment = new AmbientModeFragment();
            mModeTransaction = getSupportFragmentManager().beginTransaction();
            mModeTransaction.add(R.id.main_layout, mModeFragment);
            mModeTransaction.commit();
        }
        if (mSettingFragment == null) {
            mSettingFragment = new AmbientSettingFragment();
            mSettingTransaction = getSupportFragmentManager().beginTransaction();
            mSettingTransaction.add(R.id.main_layout, mSettingFragment);
            mSettingTransaction.commit();
        }
        if (mMediaFragment == null) {
            mMediaFragment = new AmbientMediaFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.main_layout, mMediaFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onClick(View view) {
        // Maps each container id to a tab index for checkMainTab; any other id is ignored.
        switch (view.getId()) {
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

    /**
     * Shows the chosen fragment, gives its tab the selected icon and white text, and gives the
     * other tabs black text and their normal icons. Only the color and mode tabs call onShow. A
     * position outside 0–3 changes nothing.
     */
    private void checkMainTab(int position) {
        switch (position) {
            case 0:
                showFragment(mColorFragment);
                mColorFragment.onShow();
                mIvColor.setImageResource(R.drawable.main_tab_ic_color_selected);
                mTvColor.setTextColor(Color.WHITE);

                mIvMode.setImageResource(R.drawable.main_tab_ic_mode);
                mTvMode.setTextColor(Color.BLACK);

                mIvMusic.setImageResource(R.drawable.main_tab_ic_music);
                mTvMusic.setTextColor(Color.BLACK);

                mIvSetting.setImageResource(R.drawable.main_tab_ic_setting);
                mTvSetting.setTextColor(Color.BLACK);
                break;
            case 1:
                showFragment(mModeFragment);
                mModeFragment.onShow();
                mIvColor.setImageResource(R.drawable.main_tab_ic_color_off);
                mTvColor.setTextColor(Color.BLACK);

                mIvMode.setImageResource(R.drawable.main_tab_ic_mode_selected);
                mTvMode.setTextColor(Color.WHITE);

                mIvMusic.setImageResource(R.drawable.main_tab_ic_music);
                mTvMusic.setTextColor(Color.BLACK);

                mIvSetting.setImageResource(R.drawable.main_tab_ic_setting);
                mTvSetting.setTextColor(Color.BLACK);
                break;
            case 2:
                showFragment(mMediaFragment);
                mIvColor.setImageResource(R.drawable.main_tab_ic_color_off);
                mTvColor.setTextColor(Color.BLACK);

                mIvMode.setImageResource(R.drawable.main_tab_ic_mode);
                mTvMode.setTextColor(Color.BLACK);

                mIvMusic.setImageResource(R.drawable.main_tab_ic_music_selected);
                mTvMusic.setTextColor(Color.WHITE);

                mIvSetting.setImageResource(R.drawable.main_tab_ic_setting);
                mTvSetting.setTextColor(Color.BLACK);
                break;
            case 3:
                showFragment(mSettingFragment);
                mIvColor.setImageResource(R.drawable.main_tab_ic_color_off);
                mTvColor.setTextColor(Color.BLACK);

                mIvMode.setImageResource(R.drawable.main_tab_ic_mode);
                mTvMode.setTextColor(Color.BLACK);

                mIvMusic.setImageResource(R.drawable.main_tab_ic_music);
                mTvMusic.setTextColor(Color.BLACK);

                mIvSetting.setImageResource(R.drawable.main_tab_ic_setting_selected);
                mTvSetting.setTextColor(Color.WHITE);
                break;
        }
    }

    /**
     * One transaction hides all fragments and then shows the chosen one, so exactly one is
     * visible. commitAllowingStateLoss avoids an exception when the switch happens after the state
     * was saved, at the cost that the change may not be restored.
     */
    private void showFragment(Fragment indexFragment) {
        if (indexFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            hideAllFragment(transaction);
            transaction.show(indexFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Each fragment is null-checked because getFragment can leave fields null. onDestroy also
     * calls this without committing the transaction.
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
        if (mMediaFragment != null) {
            transaction.hide(mMediaFragment);
        }
    }

    @Override
    public void onChannelChange(int channel) {
    }

    /**
     * Mirrors one brightness value onto the color, mode and setting sliders. A slider is skipped
     * while its field is null.
     */
    @Override
    public void onBrightnessChange(int brightness) {
        Log.d(TAG, "===onBrightnessChange:progress " + brightness);
        if (mColorFragment.mSbBrightness != null)
            mColorFragment.mSbBrightness.setProgress(brightness);
        if (mModeFragment.mSbBrightness != null)
            mModeFragment.mSbBrightness.setProgress(brightness);
        //设置页面的亮度值
        if (mSettingFragment.brightSB != null)
            mSettingFragment.brightSB.setProgress(brightness);
    }

    /**
     * Only the mode and setting fragments have speed sliders that are updated here.
     */
    public void updateSpeedChange(int speed) {
        Log.d(TAG, "===updateSpeedChange():速度 " + speed);
        if (mModeFragment.mSbSpeed != null)
            mModeFragment.mSbSpeed.setProgress(speed);
        if (mSettingFragment.speedSB != null)
            mSettingFragment.speedSB.setProgress(speed);
    }

    @Override
    protected void stopScan() {
        Log.d(TAG, "停止扫描: MainAmbientActivity");
    }

    /**
     * A non-empty static address means a device is already connected, so results are ignored. A
     * new device is recorded, and if nothing is connected a connection starts at once. After 8000
     * ms it is retried once with this device's address if no address is set by then and this screen
     * has not been left. A device seen again only restarts the scan.
     */
    @Override
    protected void scanDeviceSuccess(BluetoothDevice device) {
        //如果已经连接上设备，忽略
        if (AmbientCarLightDevice.mBleAddress != null && !"".equals(AmbientCarLightDevice.mBleAddress)) {
            return;
        }
        if (!filteredDeviceList.contains(device)) {
            filteredDeviceList.add(device);
            if (!isConnect) {
                lastAddress = device.getAddress();
                connectDevice();
                // Example: device A is found at t=0 and connectDevice() is called. If
                // connectedSuccess has not set the address by t=8 s, connectDevice(A) runs once,
                // with isConnecting set to true.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "connectDevice after 8s AmbientCarLightDevice.macAddress" + AmbientCarLightDevice.mBleAddress + ", device.getAddress():" + device.getAddress());
                        //如果已经连接上设备，忽略
                        if ("".equals(AmbientCarLightDevice.mBleAddress)&&!isConnecting&&!isFinishing()&&!isDestroyed()) {
                            isConnecting = true;
                            connectDevice(device.getAddress());
                        }
                    }
                }, 8000);
            }
        } else {
            BleManager.getInstance(App.getApp()).scanDevice(AmbientCarLightDevice.DEVICE_NAME);
        }
    }

    /**
     * Reconnects to lastAddress; with no address known yet, it scans.
     */
    public void connectDevice() {
        connectDevice(null);
    }

    /**
     * If both the argument and lastAddress are null, it scans and returns. A given address
     * replaces lastAddress. Scanning stops before connecting, so no scan result competes with the
     * pending connection.
     */
    public void connectDevice(String address) {
        if (address == null && lastAddress == null) {
            BleManager.getInstance(App.getApp()).scanDevice(AmbientCarLightDevice.DEVICE_NAME);
            return;
        }
        if (address != null) {
            lastAddress = address;
        }
        BleManager.getInstance(App.getApp()).stopScan();
        if (lastAddress != null) {
            // A failure to show the progress dialog does not stop the connect call below.
            try {
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(MainAmbientActivity.this);
                }
                mProgressDialog.show();
                mProgressDialog.setCancelable(true);
                mProgressDialog.setMessage(getString(R.string.connectingDevice));
            } catch (Exception e) {
                //避免闪退
            }
            Log.d(TAG, "尝试连接" + lastAddress);
            BleManager.getInstance(App.getApp()).connectDevice(lastAddress);
        } else {
            BleManager.getInstance(App.getApp()).scanDevice(AmbientCarLightDevice.DEVICE_NAME);
        }
    }

    /**
     * Clears the connecting flags, wraps the GATT in a device, wires the callbacks and dismisses
     * the dialog. Storing the static address makes scanDeviceSuccess ignore further results and
     * makes the 8 s retry skip. Notifications are then turned on, and the state query waits until
     * they finish.
     */
    @Override
    protected void connectedSuccess(BluetoothGatt bluetoothGatt) {
        isConnecting = false;
        isConnect = true;
        mAmbientCarLightDevice = new AmbientCarLightDevice(App.getApp(), bluetoothGatt);
        setDeviceCallBack();
        mProgressDialog.dismiss();
        //加入集合
        DeviceConnectedBus.getInstance(getApplicationContext()).addDevice(mAmbientCarLightDevice);
        AmbientCarLightDevice.mBleAddress = bluetoothGatt.getDevice().getAddress();
        deviceName = bluetoothGatt.getDevice().getName();
        //设置通知
        mAmbientCarLightDevice.setNotification(true);
        mAmbientCarLightDevice.setNotificationFilsh(new NotificationFilsh() {
            @Override
            public void notificationFilsh(String uuid) {
                // The field may be nulled by backClick or by Bluetooth turning off while this
                // callback is pending, so it is checked at each step.
                if (mAmbientCarLightDevice != null)
                    mAmbientCarLightDevice.queryState(new AnalyticDataInterface.ReturnDataInterface() {
                        @Override
                        public void returnValue(Object content) {
                            if (mAmbientCarLightDevice != null) {
                                Log.d(TAG, "===接收到了数据<<<<<<<<<<<<<" + content);
                                // Each reply is treated as a String and parsed into the device's
                                // state.
                                mAmbientCarLightDevice.parseAllData((String) content);
                            }
                        }

                        @Override
                        public void receiveComplete() {
                            // After the last reply, the device refreshes the UI from the parsed
                            // state.
                            Log.d(TAG, "===接收完成，UI同步状态。。。");
                            if (mAmbientCarLightDevice != null) {
                                mAmbientCarLightDevice.updateUIState();
                            }
                        }
                    });
            }
        });
        //连接提示
        Toast.makeText(this, R.string.connectedSuccessfully, Toast.LENGTH_SHORT).show();
        Log.d(TAG, "connectedSuccess: aaa");
    }

    /**
     * Resets both flags, shows the dialog again and clears the scan list so the same device counts
     * as new on the next scan. Unless the inherited isListClickChangeing flag is set, it also
     * clears the address and rescans, and that empty address lets scanDeviceSuccess connect again.
     */
    @Override
    protected void disConnected(BluetoothGatt gatt) {
        isConnect = false;
        isConnecting = false;
        Log.d(TAG, "设备断开连接， 重新开始扫描");
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
        mColorFragment.hideAllCheckIcon();
        filteredDeviceList.clear();
        if (!isListClickChangeing) {
            AmbientCarLightDevice.mBleAddress = "";
            BleManager.getInstance(App.getApp()).scanDevice(AmbientCarLightDevice.DEVICE_NAME);
        }
    }

    /**
     * Resets the flags and, as after a disconnect, clears the scan list and scans again, so the
     * light that failed counts as new when it is seen again and gets another connection.
     */
    @Override
    protected void connectError(BluetoothGatt gatt) {
        isConnecting = false;
        isConnect = false;
        filteredDeviceList.clear();
        BleManager.getInstance(App.getApp()).scanDevice(AmbientCarLightDevice.DEVICE_NAME);
    }

    /**
     * 音乐类型的功能 界面是否改变
     *
     * @param mode 模式
     */
    @Override
    public void updateMicUI(String mode) {

        Log.d(TAG, "updateMicUI: " + mode);
        // Unknown codes keep -1 and change nothing.
        int micMode = -1;

        // The codes do not map in order: "00" to "02" become 0 to 2, "05" becomes 3, "06" becomes
        // 4, "03" becomes 5 and "04" becomes 6. For example, "05" gives 3, which falls into the
        // first group.
        switch (mode) {
            case "00":
                micMode = 0;
                break;
            case "01":
                micMode = 1;
                break;
            case "02":
                micMode = 2;
                break;
            case "03":
                micMode = 5;
                break;
            case "04":
                micMode = 6;
                break;
            case "05":
                micMode = 3;
                break;
            case "06":
                micMode = 4;
                break;
        }
        // Values 0 to 4 turn the media fragment's mic status off with both flags false. Values 5
        // and 6 leave it as it is.
        switch (micMode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                mMediaFragment.setMicStatus(false, false);
                break;
            case 5:

                break;
            case 6:


                break;
        }
    }

    /**
     * 此方法用来标注微音模型，接收到了广播；
     *
     * @param mode  模式
     * @param isOFF 是否关闭
     */
    public void updateMicUI(String mode, boolean isOFF) {
        if (mode.equals("04")) {
            mMediaFragment.setMicStatus(true, !isOFF);
        } else {
            //如果选择了其他模式
            mMediaFragment.setMicStatus(false, !isOFF);
        }
    }


    /**
     * Mirrors one on/off value onto all four fragments. Each button is skipped while its field is
     * null.
     */
    public void updateSwitchChange(boolean isSelected) {
        //更新所有fragment的开关
        if (mColorFragment.onOffBtn != null)
            mColorFragment.onOffBtn.setSelected(isSelected);
        if (mModeFragment.onOffBtn != null)
            mModeFragment.onOffBtn.setSelected(isSelected);
        if (mMediaFragment.onOffBtn != null)
            mMediaFragment.onOffBtn.setSelected(isSelected);
        if (mSettingFragment.onOffBtn != null)
            mSettingFragment.onOffBtn.setSelected(isSelected);
    }

    /**
     * A back-key press is handled by backClick and consumed by returning true, so the default back
     * handling does not also run. All other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            backClick();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Disconnects the current device only when the bus holds at least one device, and then empties
     * the bus.
     */
    private void closeAllDevice() {
        //断开并移除所有设备
        if (DeviceConnectedBus.getInstance(this).getSize() != 0) {
            if (mAmbientCarLightDevice != null) {
                mAmbientCarLightDevice.disconnect(null);
            }
            //关闭所有连接
            DeviceConnectedBus.getInstance(this).removeAllDevice();
        }
    }

    /**
     * Listens for the system's volume-change action string. A new receiver object replaces the
     * field on every call, and the one it replaces is unregistered first.
     */
    private void myRegisterReceiver() {
        if (volumeReceiver != null) {
            unregisterReceiver(volumeReceiver);
        }
        volumeReceiver = new MyVolumeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(volumeReceiver, filter);
    }


    /**
     * Updates the sliders first, then hands the whole state to each fragment through
     * updateUiState.
     */
    @Override
    public void onStateChange(AmbientCarLightDeviceState deviceState) {
        onBrightnessChange(deviceState.brightness);
        updateSpeedChange(deviceState.speed);
        updateUiState(deviceState);
    }

    /**
     * Broadcasts registered without a handler arrive on the main thread, so onReceive runs only
     * after initData has set audioManager and totalVolume.
     */
    class MyVolumeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //音量变化时更新当前音量
            if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
                // Example: volume 15 of 15 gives 1.0, and muting gives 0.
                currentMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (totalVolume);
                Log.d(TAG, "onReceive:122 " + currentMusicVolume);
            }
        }
    }

    /**
     * bleCallbackHelper comes from the base class. Both backClick and onDestroy call this method,
     * and any exception from the manager is swallowed.
     */
    public void unRegisterCallback() {
        try {
            BleManager.getInstance(this).unRegisterCallback(bleCallbackHelper);
        } catch (Exception e) {
            //避免闪退
        }
    }

    /**
     * Order: stop scanning, disconnect and drop the device, empty the bus, stop all BLE work,
     * release the callback, open StartActivity and finish. Base.isQuit remains true, so onStop
     * after finish resets the permission statuses. onDestroy then clears the static address.
     */
    public void backClick() {
        BleManager.getInstance(App.getApp()).stopScan();
        if (mAmbientCarLightDevice != null) {
            mAmbientCarLightDevice.disconnect(null);
            mAmbientCarLightDevice = null;
        }
        buldDeviceState = null;
        DeviceConnectedBus.getInstance(MainAmbientActivity.this).removeAllDevice();
        //关闭Ble的所有工作
        BleManager.getInstance(MainAmbientActivity.this).closeAll();
        //释放蓝牙回调
        unRegisterCallback();
        Intent intent = new Intent(MainAmbientActivity.this, StartActivity.class);
        startActivity(intent);
        finish();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 123 leads to initData, and initData runs whatever grantResults hold.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            initData();
        }
    }
}
