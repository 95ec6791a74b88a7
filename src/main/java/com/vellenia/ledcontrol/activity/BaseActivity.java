/*
 * Routes Bluetooth LE events and system Bluetooth on/off changes into hooks that each screen fills
 * in, and walks the user through the steps needed before scanning. One BleCallbackHelper,
 * registered with the BleManager singleton in onCreate, passes scan, connect, disconnect and error
 * events to the five abstract methods. It also sends notification bytes, as hex, to the connected
 * AmbientCarLightDevice. A SystemBTChangeReceiver, registered in onCreate and unregistered in
 * onDestroy, reports adapter on/off through the optional BluetoothCloseCallback. openBluetooth
 * checks its steps in a fixed order: adapter present, adapter enabled, location on, then a runtime
 * permission request made once per product type, tracked in Base.sStatusList.
 */
package com.vellenia.ledcontrol.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.vellenia.audiolibrary.mediaplayer.AudioController;
import com.vellenia.blelibrary.BleManager;
import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.blelibrary.server.BleCallbackHelper;
import com.vellenia.blelibrary.utils.StringHexUtils;
import com.vellenia.ledcontrol.App;
import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.ambient.ble.AmbientCarLightDevice;
import com.vellenia.ledcontrol.base.Base;
import com.vellenia.ledcontrol.base.RequestPermissionStatus;

public abstract class BaseActivity extends AppCompatActivity {
    private final static String TAG = "BaseActivity";
    /**
     * Last adapter state seen by the receiver: set true on STATE_ON and false on STATE_OFF. It
     * starts false and is never read from the adapter, so it only reflects changes broadcast after
     * onCreate.
     */
    public boolean systemBTState = false;
    /**
     * Holds a single listener, replaced by each setBluetoothCloseCallback call. While it is null,
     * state changes are only recorded in systemBTState.
     */
    private BluetoothCloseCallback bluetoothCloseCallback;
    /**
     * Request codes passed to startActivityForResult and requestPermissions so returned results
     * can be told apart; only PERMISSION_REQUEST_CODE is checked in this class, by
     * onRequestPermissionsResult.
     */
    protected final static int REQUEST_ENABLE_BT = 1;
    protected final static int REQUEST_LOCATION_SETTINGS = 2;
    protected final static int PERMISSION_REQUEST_CODE = 123;

    /**
     * Static, so one flag is shared by every activity instance. DeviceListActivity sets it while
     * it tears down one connection and clears it just before connecting the next.
     */
    protected static boolean isListClickChangeing = false;
    protected SystemBTChangeReceiver btChangeReceiver = null;
    /**
     * Kept in a field so the same instance can be given to registerCallback here and to
     * unRegisterCallback later, as DeviceListActivity does in onStop. Most overrides call super
     * first and then forward to the matching abstract hook.
     */
    protected BleCallbackHelper bleCallbackHelper = new BleCallbackHelper() {
        @Override
        public void stopScanCallBack(boolean isTimeOut) {
            super.stopScanCallBack(isTimeOut);
            Log.d(TAG, "===BaseActivity扫描停止了");
            BaseActivity.this.stopScan();
        }

        @Override
        public void scanDeviceCallBack(BluetoothDevice device) {
            super.scanDeviceCallBack(device);
            Log.d(TAG, "===BaseActivity扫描成功: " + device.getName() + device.getAddress());
            // Scanning stops as soon as any device is reported, so each scan yields one
            // scanDeviceSuccess call at a time. A screen that wants more results must start a new
            // scan, as DeviceListActivity does after connecting or failing.
            BleManager.getInstance(App.mApp).stopScan();

            BaseActivity.this.scanDeviceSuccess(device);
        }

        @Override
        public void connectedSuccessCallBack(BluetoothGatt gatt) {
            super.connectedSuccessCallBack(gatt);
            Log.d(TAG, "===BaseActivity连接成功: ");
            BaseActivity.this.connectedSuccess(gatt);
        }

        @Override
        public void notifyValueCallBack(String mac, BluetoothGatt gatt, byte[] value) {
            super.notifyValueCallBack(mac, gatt, value);
            // The bytes are turned into a hex string because parseAllData takes text. The device
            // is looked up by AmbientCarLightDevice.mBleAddress rather than the mac argument, so
            // every notification goes to that one device and is dropped when it is not in
            // DeviceConnectedBus.
            String byteStr = StringHexUtils.Bytes2HexString(value);

            Log.e(TAG, "===nofifyValueCallBack: ==>" + byteStr);
            AmbientCarLightDevice device = (AmbientCarLightDevice) DeviceConnectedBus.getInstance(App.mApp).getDevice(AmbientCarLightDevice.mBleAddress);
            if (device != null) {
                device.parseAllData(byteStr);
            }

        }

        @Override
        public void disConnectedCallBack(BluetoothGatt gatt) {
            super.disConnectedCallBack(gatt);
            Log.d(TAG, "===BaseActivity连接断开: ");
            BaseActivity.this.disConnected(gatt);
        }

        @Override
        public void onError(BluetoothGatt gatt) {
            super.onError(gatt);
            Log.d(TAG, "===BaseActivity连接出错: ");
            BaseActivity.this.connectError(gatt);
        }

        @Override
        public void onRestartError(BluetoothGatt gatt) {
            // onRestartError, noWriteCharacteristic, noDiscoverServer and noBluetoothGatt all fold
            // into connectError, so subclasses cannot tell them apart.
            super.onRestartError(gatt);
            Log.d(TAG, "===BaseActivity连接出错: ");
            BaseActivity.this.connectError(gatt);
        }

        @Override
        public void noWriteCharacteristic(BluetoothGatt gatt) {
            Log.d(TAG, "===BaseActivity连接出错:  noWriteCharacteristic ");
            BaseActivity.this.connectError(gatt);
        }

        @Override
        public void noDiscoverServer(BluetoothGatt gatt) {
            Log.d(TAG, "===BaseActivity连接出错: noDiscoverServer ");
            BaseActivity.this.connectError(gatt);
        }

        @Override
        public void noBluetoothGatt() {
            Log.d(TAG, "===BaseActivity连接出错: noBluetoothGatt");
            // No gatt exists here, so null is passed; every connectError implementation must
            // accept a null gatt.
            BaseActivity.this.connectError(null);
        }
    };

    /**
     * 定义接口回调
     */
    public interface BluetoothCloseCallback {
        /**
         * 定义回调方法
         */

        void bluetoothCallback(boolean state);
    }

    /**
     * Registers the state receiver, listening only for ACTION_STATE_CHANGED, and the BLE callback
     * before any subclass code runs in its own onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        btChangeReceiver = new SystemBTChangeReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(btChangeReceiver, mFilter);

        // Unregistering this callback is left to subclasses; DeviceListActivity does it in onStop.
        BleManager.getInstance(App.mApp).registerCallback(bleCallbackHelper);
        // Only obtains the AudioController singleton with the application context; the returned
        // instance is discarded.
        AudioController.getInstance(getApplication());


        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate. unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, so the two calls must
        // stay matched.
        unregisterReceiver(btChangeReceiver);

    }

    /**
     * 设置回调
     */
    public void setBluetoothCloseCallback(BluetoothCloseCallback callback) {
        this.bluetoothCloseCallback = callback;

    }

    /**
     * 连接出错
     */
    protected abstract void connectError(BluetoothGatt gatt);

    /**
     * Called from stopScanCallBack when the library reports that scanning ended; whether it timed
     * out is not passed on.
     */
    protected abstract void stopScan();

    /**
     * 断开连接
     */
    protected abstract void disConnected(BluetoothGatt gatt);

    /**
     * 连接成功
     */
    protected abstract void connectedSuccess(BluetoothGatt gatt);

    /**
     * 扫描成功
     */
    protected abstract void scanDeviceSuccess(BluetoothDevice device);

    /**
     * 打开蓝牙
     */
    protected void openBluetooth(int proType) {
        // Each call handles only the first step that is not yet met and then returns. The chain is
        // not resumed from the results of the enable or settings screens, so a caller must invoke
        // this again afterwards.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null when the device has no Bluetooth support; a toast is
        // shown and nothing else happens.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, getString(R.string.ble_enable), Toast.LENGTH_LONG).show();
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            //请求打开蓝牙
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            // Location is checked before permissions. When neither the network nor the GPS
            // provider is on, the location settings screen opens and no permission is requested on
            // this call.
            if (isLocationEnable(this)) {
                //版本不低于21时，检查对应产品的权限请求状态
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Log.e(TAG, "===openBluetooth: " + (Base.sStatusList == null) + " Base.sStatusList.size(): " + (Base.sStatusList == null ? 0 : Base.sStatusList.size()));
                    // Requests are made only when Base.sStatusList holds exactly three entries.
                    // The first entry whose product type equals proType is set to status 1 before
                    // openPermission runs, so the prompt fires once per type while that status
                    // stays 1. Example: proType 2 with status 0 sets status 1 and calls
                    // openPermission(2); a later call with proType 2 finds 1 and skips it.
                    if (Base.sStatusList != null && Base.sStatusList.size() == 3) {

                        for (RequestPermissionStatus status : Base.sStatusList) {
                            if (status.getProductType() == proType) {
                                Log.e(TAG, "===openBluetooth: " + status.getReqStatus());
                                if (status.getReqStatus() != 1) {
                                    status.setReqStatus(1);
                                    openPermission(proType);
                                }
                                break;
                            }
                        }
                    }
                }
            } else {
                //打开定位
                setLocationService();
            }
        }

    }

    /**
     * 位置服务是否开启
     */
    protected static boolean isLocationEnable(Context context) {
        // Returns true when either the network or GPS provider is enabled, and false when the
        // LocationManager is null.
        boolean enable = false;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (network || gps) {
                enable = true;
            }
        }
        return enable;
    }

    protected void setLocationService() {
        Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The settings screen's result returns with REQUEST_LOCATION_SETTINGS.
        startActivityForResult(locationIntent, REQUEST_LOCATION_SETTINGS);
    }

    /**
     * 请求权限
     */
    protected void openPermission(int proType) {


        // proType 2 checks and requests the ZWD set, which lacks RECORD_AUDIO; every other type
        // uses the full set. Nothing happens when all are already granted.
        boolean flag = proType != 2 ? isAllPerGranted() : isZWDPerGranted();
        if (flag) {

        } else {
            //权限未全部授予
            if (proType != 2) {
                requestAllPerGranted();
            } else {
                requestZWDPerGranted();
            }

        }
    }

    protected boolean isAllPerGranted() {
        boolean flag = true;
        // Same seven permissions as requestAllPerGranted. The lists are written out separately, so
        // a change must be made in both places.
        if (!checkPermissionAllGranted(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)) {
            //有权限没有通过，需要申请
            flag = false;
        }
        return flag;
    }

    /**
     * 不含录音权限
     */
    protected boolean isZWDPerGranted() {
        boolean flag = true;
        // Same six permissions as requestZWDPerGranted; keep the two lists identical.
        if (!checkPermissionAllGranted(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            //有权限没有通过，需要申请
            flag = false;
        }
        return flag;
    }

    /**
     * Stops at the first permission that is not granted and returns false. Called with no
     * arguments, it returns true.
     */
    protected boolean checkPermissionAllGranted(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    protected void requestAllPerGranted() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);
    }

    protected void requestZWDPerGranted() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied permission in the batch shows one toast. An empty grantResults array counts
        // as all granted and shows nothing.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {

            } else {
                //提示权限被拒绝
                Toast.makeText(this, getString(R.string.closed_per), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 通过BroadcastReceiver广播接受者的机制监听系统蓝牙状态，如果蓝牙状态发生变化，做出相应的处理
     */
    public class SystemBTChangeReceiver extends BroadcastReceiver {

        /**
         * Being an inner class lets it update systemBTState and call the enclosing activity's
         * bluetoothCloseCallback. Only STATE_ON and STATE_OFF change anything; the turning-on and
         * turning-off states only log.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: ");

            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                // Defaulting to ERROR means an intent without the extra matches no case and has no
                // effect.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (blueState) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "STATE_TURNING_ON " + "手机蓝牙正在开启");
                        break;
                    case BluetoothAdapter.STATE_ON:

                        Log.d(TAG, "STATE_ON " + "手机蓝牙开启");
                        systemBTState = true;
                        if (bluetoothCloseCallback != null) {
                            bluetoothCloseCallback.bluetoothCallback(systemBTState);
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "STATE_TURNING_OFF " + "手机蓝牙正在关闭");
                        break;

                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "STATE_OFF " + "手机蓝牙关闭");
                        systemBTState = false;
                        if (bluetoothCloseCallback != null) {
                            bluetoothCloseCallback.bluetoothCallback(systemBTState);
                        }
                        break;

                }
            }
        }
    }
}
