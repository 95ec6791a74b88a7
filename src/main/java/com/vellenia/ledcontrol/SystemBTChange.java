/*
 * Broadcast receiver for Bluetooth adapter state changes: only the final on and off states record
 * systemBTState and notify the registered callback with true or false, while the turning-on and
 * turning-off states are only logged. Any other action is ignored.
 */
package com.vellenia.ledcontrol;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/***
 * 系统蓝牙开关广播
 */
public class SystemBTChange extends BroadcastReceiver {

    private static final String TAG = "SystemBTChangeBroadcast";
    private boolean systemBTState;
    private BluetoothCloseCallback bluetoothCloseCallback;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: ");
        String action = intent.getAction();
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // Integer.MIN_VALUE matches no case, so an intent without the state extra changes
            // nothing.
            int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
            switch (blueState) {
                case BluetoothAdapter.STATE_TURNING_ON:
                    Log.d(TAG, "STATE_TURNING_ON 手机蓝牙正在开启");
                    break;
                case BluetoothAdapter.STATE_ON:
                    Log.d(TAG, "STATE_ON 手机蓝牙开启");
                    systemBTState = true;
                    //蓝牙打开
                    BluetoothCloseCallback callback = bluetoothCloseCallback;
                    if (callback != null) {
                        callback.bluetoothCallback(true);
                    }
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Log.d(TAG, "STATE_TURNING_OFF 手机蓝牙正在关闭");
                    break;
                case BluetoothAdapter.STATE_OFF:
                    Log.d(TAG, "STATE_OFF 手机蓝牙关闭");
                    systemBTState = false;
                    //蓝牙关闭
                    BluetoothCloseCallback closeCallback = bluetoothCloseCallback;
                    if (closeCallback != null) {
                        closeCallback.bluetoothCallback(false);
                    }
                    break;
            }
        }
    }

    /**
     * Until a callback is set, state changes are only recorded and logged; passing null stops
     * notifications.
     */
    public void setBluetoothCloseCallback(BluetoothCloseCallback bluetoothCloseCallback) {
        this.bluetoothCloseCallback = bluetoothCloseCallback;
    }

    /***
     * 蓝牙开关的回调监听接口
     */
    public interface BluetoothCloseCallback {
        void bluetoothCallback(boolean state);
    }
}
