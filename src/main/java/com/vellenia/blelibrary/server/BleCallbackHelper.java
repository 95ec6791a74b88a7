/*
 * BleManager registers and dispatches to this class rather than to the interface, so every
 * listener must extend it and override only the events it needs.
 */
package com.vellenia.blelibrary.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

/**
 * BleCallbackInterface 的空实现，按需重写。
 */
public class BleCallbackHelper implements BleCallbackInterface {

    @Override
    public void scanDeviceCallBack(BluetoothDevice device) {
    }

    @Override
    public void stopScanCallBack(boolean isTimeOut) {
    }

    @Override
    public void connectedSuccessCallBack(BluetoothGatt gatt) {
    }

    @Override
    public void disConnectedCallBack(BluetoothGatt gatt) {
    }

    @Override
    public void notifyValueCallBack(String uuid, BluetoothGatt gatt, byte[] value) {
    }

    @Override
    public void onError(BluetoothGatt gatt) {
    }

    @Override
    public void onRestartError(BluetoothGatt gatt) {
    }

    @Override
    public void noWriteCharacteristic(BluetoothGatt gatt) {
    }

    @Override
    public void noDiscoverServer(BluetoothGatt gatt) {
    }

    @Override
    public void noBluetoothGatt() {
    }
}
