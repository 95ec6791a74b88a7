/*
 * Listener contract for BleManager. Calls come from dispatch, which posts to the main thread when
 * needed.
 */
package com.vellenia.blelibrary.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

/**
 * BleManager 的回调，全部在主线程上调用。
 */
public interface BleCallbackInterface {

    void scanDeviceCallBack(BluetoothDevice device);

    /**
     * isTimeOut is true when the 10000 ms scan limit ended the scan, and false after an explicit
     * stopScan or closeAll.
     */
    void stopScanCallBack(boolean isTimeOut);

    /**
     * 连接成功并且已发现服务
     */
    void connectedSuccessCallBack(BluetoothGatt gatt);

    /**
     * Sent only for a device that had finished discovery. A drop before that point arrives as
     * onError instead.
     */
    void disConnectedCallBack(BluetoothGatt gatt);

    /**
     * @param uuid 发出数据的特征 UUID
     */
    void notifyValueCallBack(String uuid, BluetoothGatt gatt, byte[] value);

    /**
     * 连接出错
     */
    void onError(BluetoothGatt gatt);

    /**
     * 自动重连失败
     */
    void onRestartError(BluetoothGatt gatt);

    void noWriteCharacteristic(BluetoothGatt gatt);

    void noDiscoverServer(BluetoothGatt gatt);

    void noBluetoothGatt();
}
