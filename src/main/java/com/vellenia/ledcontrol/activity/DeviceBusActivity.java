/*
 * Keeps the current connection's gatt, its MAC and a CarLightDevice built from it, set together on
 * connect and cleared together on disconnect or any error.
 */
package com.vellenia.ledcontrol.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.vellenia.ledcontrol.ble.CarLightDevice;

/**
 * 此类表明持有的是另一个Bus
 */
public class DeviceBusActivity extends BaseActivity {
    protected CarLightDevice superCarLightDevice;
    protected BluetoothGatt superGatt;
    protected String superMac;

    @Override
    protected void scanDeviceSuccess(BluetoothDevice device) {

    }

    @Override
    protected void connectedSuccess(BluetoothGatt gatt) {
        superGatt = gatt;
        superMac = superGatt.getDevice().getAddress();
        superCarLightDevice = new CarLightDevice(this,gatt);
    }

    @Override
    protected void disConnected(BluetoothGatt gatt) {
        clearDevice();
    }

    @Override
    protected void connectError(BluetoothGatt gatt) {
        // gatt may be null here, from noBluetoothGatt, so it is ignored and the fields are simply
        // cleared.
        clearDevice();
    }

    /**
     * Resets all three fields together, so they are either all set by connectedSuccess or all
     * null.
     */
    void clearDevice(){
        superCarLightDevice = null;
        superGatt = null;
        superMac = null;
    }

    @Override
    protected void stopScan() {

    }
}
