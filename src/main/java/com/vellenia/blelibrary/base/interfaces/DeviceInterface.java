/*
 * Operations a device object offers: a timer check, real-time start and stop, and handling of
 * notify bytes.
 */
package com.vellenia.blelibrary.base.interfaces;

import android.bluetooth.BluetoothGatt;

public interface DeviceInterface {

    boolean isTimerRunning();

    void stopRealTime();

    void startRealTime(long delay, AnalyticDataInterface.RealTimeDataInterface realtimeDataInterface);

    <T> void analysisData(String uuid, BluetoothGatt bluetoothGatte, byte[] aNotifyData);
}
