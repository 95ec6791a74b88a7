/*
 * Hosts a three-tab screen and keeps one Bluetooth LE connection to a plant light device. onCreate
 * adds all three fragments once and shows tab 0, and later tab switches only hide and show them.
 * onStart and onResume check permission, then either rebind a device already held in
 * DeviceConnectedBus or start a scan filtered by BotanyLightDevice.DEVICE_NAME. A scan result
 * leads to connectDevice, and connectedSuccess wraps the GATT in a BotanyLightDevice, hands it to
 * the light and custom fragments and, once notifications are set up, queries device state and
 * timers. The static BotanyLightDevice.macAddress is the shared connected marker, where an empty
 * string means no device: scan handling, retries and bus lookups all key on it.
 */
package com.vellenia.ledcontrol.botany.activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.vellenia.blelibrary.BleManager;
import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.blelibrary.base.interfaces.NotificationFilsh;
import com.vellenia.ledcontrol.App;
import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.activity.BaseActivity;
import com.vellenia.ledcontrol.activity.StartActivity;
import com.vellenia.ledcontrol.base.Base;
import com.vellenia.ledcontrol.base.RequestPermissionStatus;
import com.vellenia.ledcontrol.ble.BotanyLightDevice;
import com.vellenia.ledcontrol.botany.bean.TimerLight;
import com.vellenia.ledcontrol.botany.dialog.BotanyNeedSettingCustomTimerLightDialog;
import com.vellenia.ledcontrol.botany.fragment.CustomFragment;
import com.vellenia.ledcontrol.botany.fragment.LightFragment;
import com.vellenia.ledcontrol.botany.fragment.MoreFragment;
import com.vellenia.ledcontrol.model.BotanyDeviceState;
import com.vellenia.ledcontrol.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

public class MainBotanyActivity extends BaseActivity implements View.OnClickListener {
    public  static final String TAG =  "MainBotanyActivity";

    /**
     * Address that connectDevice() with no argument connects to; it is set from a scan result,
     * from an explicit address, or from the connected GATT.
     */
    private String lastAddress ;
    /**
     * True from connectedSuccess until a disconnect, a connect error or Bluetooth being switched
     * off; scanDeviceSuccess checks it so a second connection is not started.
     */
    private boolean isConnect ;
    private String deviceName = "";
    /**
     * Devices already seen in the current scan round; a second sighting of the same device
     * restarts the scan instead of connecting again. Cleared on create, destroy, disconnect and
     * Bluetooth off.
     */
    public List<BluetoothDevice> filteredDeviceList = new ArrayList<BluetoothDevice>();

    private LinearLayout mLlColorBox;
    private LinearLayout mLlCustomBox;
    private LinearLayout mLlMoreBox;

    private ImageView mIvColor;
    private ImageView mIvCustom;
    private ImageView mIvMore;
    private TextView mTvColor;
    private TextView mTvCustom;
    private TextView mTvMore;

    /**
     * Current connected device or null; every change is pushed to the light and custom fragments
     * through setFragmentDevice.
     */
    public BotanyLightDevice botanyLightDevice ;
    /**
     * Starts true, becomes false in onCreate and true again in finish and onDestroy; disConnected
     * returns at once while it is true, so teardown disconnects neither show the dialog nor
     * rescan.
     */
    private boolean isDestroty = true;
    private LightFragment mlightFragment;
    private MoreFragment mMoreFragment;
    private CustomFragment mCustomFragment;
    private ProgressDialog mProgressDialog;

    private void setDeviceCallBack() {
        setFragmentDevice();
    }

    /**
     * Passes the current device, possibly null, to the light and custom fragments only; both
     * fragments must already exist, so initFragment has to run first.
     */
    private void setFragmentDevice() {
        mlightFragment.setBotanyLightDevice(botanyLightDevice);
        mCustomFragment.setBotanyLightDevice(botanyLightDevice);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDestroty = false;
        // 5.0 以上版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // 导航栏和状态栏设置为透明色
            Window window = getWindow();
            // Lets content draw behind the status and navigation bars; the two transparent colours
            // below make the bars see-through over it.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setNavigationBarColor(Color.TRANSPARENT);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        setContentView(R.layout.activity_main_botany);
        // While true, onStop resets saved permission statuses when the activity finishes; the back
        // key sets it false to keep them.
        Base.isQuit = true;
        filteredDeviceList.clear();
        initView();
        // Fragments must exist before checkMainTab(0), which dereferences mlightFragment directly.
        initFragment();
        checkMainTab(0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG,"opn");
        // When the check fails, openBluetooth(2) runs instead; initData and the rescan then run
        // from onRequestPermissionsResult once request 123 is fully granted.
        if (isZWDPerGranted()){
            initData();
        }else {
            openBluetooth(2);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen either rebinds the stored device or
        // restarts scanning.
        if (isZWDPerGranted()){
            reScanOrInitValue();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only when the activity is really finishing and was not left through the back key.
        if (isFinishing() && Base.isQuit) {
            //重置权限申请状态
            if (Base.sStatusList.size() > 0) {
                // Every non-zero status is reset to 0 before the list is persisted; the following
                // loop only logs the result.
                for (RequestPermissionStatus statues : Base.sStatusList) {
                    if (statues.getReqStatus() != 0)
                        statues.setReqStatus(0);
                }
                for (RequestPermissionStatus statues : Base.sStatusList) {
                    Log.e("TAG", "===onKeyDown: " + statues.getReqStatus());
                }
                SharedPreferencesHelper.getInstance(this).saveRequestPermissionStatus();
            }
        }
        Log.d(TAG, "===onStop:filteredDeviceList.size() "+filteredDeviceList.size());
        Log.d(TAG, "onStop结束");
    }

    @Override
    public void finish() {
        Log.d(TAG, "finish结束");
        super.finish();
        isDestroty = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static marker means the next scan result is treated as "no device
        // connected" rather than ignored.
        if (!"".equals(BotanyLightDevice.macAddress)){
            BotanyLightDevice.macAddress = "";
        }
        if (filteredDeviceList.size() > 0){
            filteredDeviceList.clear();
        }
        isDestroty = true;
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        hideAllFragment(fragmentTransaction);
        // Drops the BLE callback and empties the bus so no device object outlives this screen.
        unRegisterCallback();
        DeviceConnectedBus.getInstance(this).removeAllDevice();
        Log.e(TAG, "===onDestroy");
    }

    private void initView() {
        // Not cancelable at first; connectDevice and disConnected switch it to cancelable when
        // they show it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(getString(R.string.connectingWaiting));
        mProgressDialog.setCancelable(false);

        mLlColorBox  = findViewById(R.id.ll_color_box);
        mLlCustomBox = findViewById(R.id.ll_custom_box);
        mLlMoreBox   = findViewById(R.id.ll_more_box);
        mIvColor = findViewById(R.id.iv_color);
        mIvCustom  = findViewById(R.id.iv_custom);
        mIvMore   = findViewById(R.id.iv_more);
        mTvColor = findViewById(R.id.tv_color);
        mTvCustom  = findViewById(R.id.tv_custom);
        mTvMore  = findViewById(R.id.tv_more);

        mLlColorBox.setOnClickListener(this);
        mLlCustomBox.setOnClickListener(this);
        mLlMoreBox.setOnClickListener(this);
    }

    /**
     * Each fragment is added to main_layout exactly once, in its own transaction, and all three
     * stay attached; tab switches only toggle visibility, so each fragment keeps its state.
     */
    private void initFragment() {
        if (mlightFragment == null) {
            mlightFragment = new LightFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.main_layout, mlightFragment);
            fragmentTransaction.commit();
        }
        if (mCustomFragment == null) {
            mCustomFragment = new CustomFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.main_layout, mCustomFragment);
            fragmentTransaction.commit();
        }
        if (mMoreFragment == null) {
            mMoreFragment = new MoreFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.main_layout, mMoreFragment);
            fragmentTransaction.commit();
        }
    }

    AudioManager  audioManager ;
    private float totalVolume ;
    public static float currentMusicVolume ;

    /**
     * Stores the music stream volume as a fraction of its maximum in the static
     * currentMusicVolume, then installs the Bluetooth on/off callback.
     */
    private void initData() {
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        totalVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // totalVolume is a float, so the division keeps the fraction: volume 5 of maximum 15 gives
        // about 0.333, where integer division would give 0.
        currentMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / totalVolume;

        Log.d(TAG, "onCreate: ");

        setBluetoothCloseCallback(new BluetoothCloseCallback() {
            @Override
            public void bluetoothCallback(boolean isOpen) {
                // Switching Bluetooth on starts a scan. Switching it off clears every piece of
                // connection state, passes null to the fragments and shows the light tab as
                // disconnected.
                if(isOpen){
                    BleManager.getInstance(App.mApp).scanDevice(BotanyLightDevice.DEVICE_NAME);
                }else{
                    isConnect = false;
                    deviceName="";
                    filteredDeviceList.clear();
                    DeviceConnectedBus.getInstance(getBaseContext()).removeAllDevice();
                    BotanyLightDevice.macAddress = "";
                    botanyLightDevice = null;
                    setFragmentDevice();
                    if (mlightFragment != null){
                        mlightFragment.setBleConnStats(false);
                    }
                }
            }
        });
    }

    /**
     * Looks up the bus by the static macAddress. A hit rebinds botanyLightDevice and marks the
     * light tab connected; a miss marks it disconnected and scans only when BleManager is not
     * mid-connection, so a resume does not disturb a connect in progress.
     */
    private void reScanOrInitValue() {
        if (DeviceConnectedBus.getInstance(getBaseContext()).getDevice(
                BotanyLightDevice.macAddress
        ) != null) {
            Log.d(TAG, "===onResume: " + DeviceConnectedBus.getInstance(getBaseContext()).getSize());
            botanyLightDevice = (BotanyLightDevice) DeviceConnectedBus
                    .getInstance(getBaseContext())
                    .getDevice(BotanyLightDevice.macAddress);
            deviceName = botanyLightDevice.mBluetoothDevice.getName();
            setDeviceCallBack();
            if (mlightFragment != null) {
                mlightFragment.setBleConnStats(true);
            }

        } else {
            mlightFragment.setBleConnStats(false);

            if(!BleManager.getInstance(App.mApp).isConnecting()){
                BleManager.getInstance(App.mApp).scanDevice(BotanyLightDevice.DEVICE_NAME);
            }
        }
    }

    /**
     * Clears the light fragment's mode-4 and hour settings; does nothing while the fragment is
     * missing.
     */
    public void cleanLight() {
        if (mlightFragment != null) {
            mlightFragment.cleanMode4();
            mlightFragment.cleanHour();
        }
    }

    @Override
    public void onClick(View v) {
        // Maps the three bottom boxes to tab indices 0, 1 and 2.
        switch (v.getId())
        {
            case R.id.ll_color_box:
                checkMainTab(0);
                break;

            case R.id.ll_custom_box:
                checkMainTab(1);
                break;

            case R.id.ll_more_box:
                checkMainTab(2);
                break;

            default:
                break;
        }
    }

    /**
     * Both buttons end by calling checkMainTab with the same index, so the needSetting check runs
     * again after the timers are sent or the edit is discarded.
     */
    private void showNeedSettingTimerLightsDialog(final int tabIndex) {
        BotanyNeedSettingCustomTimerLightDialog dialog =  new BotanyNeedSettingCustomTimerLightDialog(this, new BotanyNeedSettingCustomTimerLightDialog.Callback() {
            @Override
            public void sure() {
                mCustomFragment.sendTimerLights();
                checkMainTab(tabIndex);
            }

            @Override
            public void cancel() {
                mCustomFragment.calcelSetting();
                checkMainTab(tabIndex);
            }

        });
        dialog.show();
    }

    /**
     * Moving to tab 0 or 2 while the custom fragment reports unsent settings shows the dialog and
     * stops here; tab 1 itself skips the check. Example: on the custom tab with pending edits,
     * tapping More shows the dialog, and after sure or cancel checkMainTab(2) runs again.
     */
    private void checkMainTab(final int tabIndex) {
        boolean customFramgment = tabIndex == 1;
        if(!customFramgment  ){
            if(mCustomFragment != null &&  mCustomFragment.needSetting() ){
                showNeedSettingTimerLightsDialog(tabIndex);
                return;
            }
        }

        // The unselected tabs use this colour; the selected tab uses white.
        int unselectedColor = Color.parseColor("#8AC9F8");
        switch (tabIndex)
        {
            case 0:
                showFragment(mlightFragment);
                mlightFragment.onShow();
                mIvColor.setImageResource(R.drawable.ic_plant_light_selct);
                mTvColor.setTextColor(Color.WHITE);
                mIvCustom.setImageResource(R.drawable.ic_plant_mode_unselect);
                mTvCustom.setTextColor(unselectedColor);
                mIvMore.setImageResource(R.drawable.ic_plant_more_unselect);
                mTvMore.setTextColor(unselectedColor);
                // The connection indicator is recomputed from the bus each time tab 0 is shown,
                // rather than relying on the last value set.
                mlightFragment.setBleConnStats(DeviceConnectedBus.getInstance(getBaseContext()).getDevice(BotanyLightDevice.macAddress) != null);
                break;
            case 1:
                showFragment(mCustomFragment);
                // Only the light and custom fragments receive onShow; the More tab is just made
                // visible.
                mCustomFragment.onShow();
                mIvColor.setImageResource(R.drawable.ic_plant_light_unselect);
                mTvColor.setTextColor(unselectedColor);
                mIvCustom.setImageResource(R.drawable.ic_plant_mode_select);
                mTvCustom.setTextColor(Color.WHITE);
                mIvMore.setImageResource(R.drawable.ic_plant_more_unselect);
                mTvMore.setTextColor(unselectedColor);
                break;
            case 2:
                showFragment(mMoreFragment);
                mIvColor.setImageResource(R.drawable.ic_plant_light_unselect);
                mTvColor.setTextColor(unselectedColor);
                mIvCustom.setImageResource(R.drawable.ic_plant_mode_unselect);
                mTvCustom.setTextColor(unselectedColor);
                mIvMore.setImageResource(R.drawable.ic_plant_more_select);
                mTvMore.setTextColor(Color.WHITE);
                break;
            default:
                break;
        }
    }

    /**
     * Hides all three fragments and shows one in a single transaction. commitAllowingStateLoss
     * avoids an exception when a switch, for example from the dialog callback, happens after the
     * state has been saved.
     */
    private void showFragment(Fragment fragment) {
        if(fragment != null ) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            hideAllFragment(fragmentTransaction);
            fragmentTransaction.show(fragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void hideAllFragment(FragmentTransaction fragmentTransaction) {
        if (mlightFragment != null) {
            fragmentTransaction.hide(mlightFragment);
        }
        if (mCustomFragment != null) {
            fragmentTransaction.hide(mCustomFragment);
        }
        if (mMoreFragment != null) {
            fragmentTransaction.hide(mMoreFragment);
        }
    }

    @Override
    protected void stopScan() {
        Log.d(TAG, "===停止扫描: mainActivity");
    }

    /**
     * Ignores results while macAddress is set. On the first sighting of a device it records it,
     * stops scanning and, if not connected, connects, then checks again 8000 ms later. A repeated
     * sighting just restarts the scan.
     */
    @Override
    protected void scanDeviceSuccess(final BluetoothDevice device) {
        // 扫描并且连接一个，其他的全部暂停
        String deviceName = device.getName();
        String deviceAddress = device.getAddress();
        Log.d(TAG, "===scanDeviceSuccess:" + deviceName + deviceAddress
                + " filteredDeviceList: " + filteredDeviceList.size()
                + " BotanyLightDevice.macAddress: " + BotanyLightDevice.macAddress
        );
        if (!"".equals(BotanyLightDevice.macAddress)){
            return;
        }
        if (!filteredDeviceList.contains(device)){
            filteredDeviceList.add(device);

            Log.d(TAG, "===scanDeviceSuccess1:" + deviceName + deviceAddress);
            BleManager.getInstance(App.mApp).stopScan();
            if (!isConnect) {
                // lastAddress is set first so connectDevice() with no argument targets this
                // result.
                lastAddress = device.getAddress();
                connectDevice();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // An empty marker after 8000 ms means connectedSuccess has not run, so the
                        // connect is retried with the same address, unless this screen was left.
                        if ("".equals(BotanyLightDevice.macAddress) && !isFinishing() && !isDestroyed()){
                            connectDevice(device.getAddress());
                        }
                    }
                },8000);
            }
        } else{
            BleManager.getInstance(App.mApp).scanDevice(BotanyLightDevice.DEVICE_NAME);
        }
    }

    public void connectDevice() {
        connectDevice(null);
    }

    /**
     * A non-null address replaces lastAddress; with no address and no lastAddress it scans
     * instead. The dialog is shown after the connect request, and any exception from showing it is
     * ignored so the request still stands.
     */
    public void connectDevice(String address) {
        if(address == null && lastAddress == null){
            BleManager.getInstance(App.mApp).scanDevice(BotanyLightDevice.DEVICE_NAME);
            return ;
        }
        if (address != null) {
            lastAddress = address;
        }
        if (lastAddress != null) {
            BleManager.getInstance(App.mApp).connectDevice(lastAddress);

            try{
                mProgressDialog.show();
                mProgressDialog.setCancelable(true);
                mProgressDialog.setMessage(getString(R.string.connectingDevice));
            }catch (Exception e){

            }

            Log.d(TAG, "===尝试连接" + lastAddress);
        } else {
            BleManager.getInstance(App.mApp).scanDevice(BotanyLightDevice.DEVICE_NAME);
        }
    }

    /**
     * Order matters here: the device is built and given to the fragments and the bus, scanning
     * stops, and then the static macAddress is set, which makes later scan results and the 8 s
     * retry do nothing. Notifications are enabled and the MTU request asks for 32 bytes.
     */
    @Override
    protected void connectedSuccess(BluetoothGatt gatt) {
        lastAddress = gatt.getDevice().getAddress();
        Log.e(TAG, "===connectedSuccess ... ");
        gatt.requestMtu(32);
        isConnect = true;
        botanyLightDevice = new BotanyLightDevice(this,gatt);
        setDeviceCallBack();
        mProgressDialog.dismiss();

        DeviceConnectedBus.getInstance(getApplicationContext()).addDevice(botanyLightDevice);
        BleManager.getInstance(App.mApp).stopScan();
        BotanyLightDevice.macAddress = gatt.getDevice().getAddress();
        deviceName = gatt.getDevice().getName();
        botanyLightDevice.setNotification(true);
        botanyLightDevice.setNotificationFilsh(new NotificationFilsh() {
            @Override
            public void notificationFilsh(String s) {
                // The device may have been cleared by a disconnect before this callback arrives.
                if (botanyLightDevice != null) {
                    // Time is synced first, and then the full state and timer query runs.
                    botanyLightDevice.setCurreTime(null);
                    queryAllState();
                }
            }
        });
        if (mlightFragment != null) {
            mlightFragment.setBleConnStats(true);
        }
    }

    /**
     * Queries device state now and timers 3000 ms later; the delayed call checks again whether the
     * device is still present.
     */
    private void queryAllState()
    {
        Log.e(TAG, "queryAllState....");
        queryState();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                queryTimerState();
            }
        }, 3000 );
    }

    public void queryTimerState() {
        if(botanyLightDevice == null){
            return;
        }

        // The callback is installed before the query so the parsed timer list reaches the custom
        // fragment through updateTimers.
        botanyLightDevice.setParseTimerLightCallBack(new BotanyLightDevice.ParseTimerLightCallBack() {
            @Override
            public void parseTimerLightEnd(List<TimerLight> items) {
                Log.e(TAG, "===同步到闹钟定时器数：" + items.size());
                updateTimers(items);
            }
        });
        botanyLightDevice.queryTimerState(null);
    }

    public void queryState() {
        if(botanyLightDevice == null){
            return;
        }

        // The parsed state is routed to the light fragment through updateState.
        botanyLightDevice.setQuertStateCallback(new BotanyLightDevice.QuertStateCallback() {
            @Override
            public void callback(BotanyDeviceState state) {
                Log.e(TAG, "botanyLightDevice.setQuertStateCallback ; " + state.mode);
                updateState(state);
            }
        });
        botanyLightDevice.queryState(null);
    }

    private void updateTimers(final List<TimerLight> items) {
        if(mCustomFragment != null){
            mCustomFragment.setDeviceTimers(items);
        }
    }


    private void updateState(final BotanyDeviceState state) {
        Log.e(TAG, "updateState mlightFragment is null : " + (mlightFragment == null));
        if (mlightFragment != null) {
            mlightFragment.updateBotanyState(state);
        }
    }

    /**
     * Outside teardown, marks the light tab disconnected, shows the cancelable dialog, drops the
     * device from both fragments and forgets seen devices. The marker is cleared and a scan
     * started only while isListClickChangeing is false; otherwise both are left as they are.
     */
    @Override
    protected void disConnected(BluetoothGatt gatt) {
        if (isDestroty) {
            return;
        }
        // 设备断开的时候应该另外再开始扫描
        if (mlightFragment != null) {
            mlightFragment.setBleConnStats(false);
        }
        isConnect = false;
        Log.d(TAG, "设备断开连接， 重新开始扫描");
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
        botanyLightDevice = null;
        setFragmentDevice();
        filteredDeviceList.clear();

        if (!isListClickChangeing) {
            BotanyLightDevice.macAddress = "";
            BleManager.getInstance(App.mApp).scanDevice(BotanyLightDevice.DEVICE_NAME);
        }
    }

    @Override
    protected void connectError(BluetoothGatt gatt) {
        // Resetting isConnect lets the next scan result start a fresh connection.
        isConnect = false;
        if (mlightFragment != null) {
            mlightFragment.setBleConnStats(false);
        }
    }

    public void updateSwitchChange(boolean ison) {
        // Requires mlightFragment to exist; only the button reference is null-checked.
        if(mlightFragment.onOffBtn != null) {
            mlightFragment.onOffBtn.setSelected(ison);
        }
    }

    private long firstTime                  = 0;
    private boolean DOUBLECLICK_EXIT        = true;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, returning true. isQuit is cleared so onStop keeps the permission
        // statuses, then backClick tears down the connection.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // 主界面点击返回，直接回到启动界面
            Base.isQuit = false;//退出app不清空权限状态
            backClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    private void closeAllDevice() {
        // Disconnects and empties the bus only when the bus holds at least one device.
        if(DeviceConnectedBus.getInstance(this).getSize() != 0){
            if(botanyLightDevice != null) {
                botanyLightDevice.disconnect("00", null);
            }
            DeviceConnectedBus.getInstance(this).removeAllDevice();
        }
    }

    /**
     * Stops scanning, disconnects and drops the device, closes all BLE links, empties the bus,
     * unregisters the callback, then opens StartActivity. finish sets isDestroty, so any
     * disconnect callback still delivered is ignored.
     */
    public void backClick() {
        BleManager.getInstance(App.mApp).stopScan();
        if(botanyLightDevice != null) {
            botanyLightDevice.disconnect("00",null);
            botanyLightDevice = null;
        }
        BleManager.getInstance(App.mApp).closeAll();
        DeviceConnectedBus.getInstance(this).removeAllDevice();
        unRegisterCallback();
        startActivity(new Intent(this, StartActivity.class));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 10 rebinds the stored device if it is still in the bus and runs queryAllState at
        // 0, 3400 and 6800 ms; with the 3000 ms timer offset, timers are queried at 3000, 6400 and
        // 9800 ms. If the device is gone it rescans, and any exception is ignored.
        if (requestCode == DeviceListActivity.requestCode){//返回码
            try {
                BleManager.getInstance(App.mApp).registerCallback(bleCallbackHelper);
                if(DeviceConnectedBus.getInstance(getBaseContext()).getDevice(
                        BotanyLightDevice.macAddress
                ) != null){
                    Log.d(TAG, "onResume: "+ DeviceConnectedBus.getInstance(getBaseContext()).getSize());
                    botanyLightDevice = (BotanyLightDevice) DeviceConnectedBus.getInstance(getBaseContext()).getDevice(
                            BotanyLightDevice.macAddress
                    );
                    deviceName = botanyLightDevice.mBluetoothDevice.getName();
                    setDeviceCallBack();
                    queryAllState();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            queryAllState();
                        }
                    }, 3400 );
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            queryAllState();
                        }
                    }, 6800 );
                }  else{
                    BleManager.getInstance(App.mApp).scanDevice(BotanyLightDevice.DEVICE_NAME);
                }
            }catch(Exception e){
            }
        }
    }

    /**
     * Any exception from unregistering is ignored, so this can be called from onDestroy, backClick
     * and the result handlers without checking the registration first.
     */
    public void unRegisterCallback()
    {
        try{
            BleManager.getInstance(this).unRegisterCallback(bleCallbackHelper);
        }catch (Exception e){

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults counts as fully granted because the loop never runs. Any denial
        // leaves everything unchanged; a full grant unregisters and then registers
        // bleCallbackHelper before running initData and the rescan.
        if (requestCode == PERMISSION_REQUEST_CODE){
            boolean isAllGrantresult = true;
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    isAllGrantresult = false;
                    break;
                }
            }
            if (isAllGrantresult) {
                unRegisterCallback();
                BleManager.getInstance(App.mApp).registerCallback(bleCallbackHelper);
                initData();
                reScanOrInitValue();
            }
            return;
        }
    }
}
