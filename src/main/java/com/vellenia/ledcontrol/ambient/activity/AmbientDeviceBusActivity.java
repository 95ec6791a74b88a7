/*
 * Keeps the most recent Bluetooth connection for ambient-light screens: a successful connection
 * stores the GATT handle, its device address and a car light device built around it, and a
 * disconnect or connection error clears all three.
 */
package com.vellenia.ledcontrol.ambient.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.vellenia.ledcontrol.App;
import com.vellenia.ledcontrol.activity.BaseActivity;
import com.vellenia.ledcontrol.ambient.ble.AmbientCarLightDevice;

public class AmbientDeviceBusActivity extends BaseActivity {
    protected BluetoothGatt superGatt;
    protected String superMac;
    private AmbientCarLightDevice superCarLightDevice;

    @Override
    protected void stopScan() {

    }

    @Override
    protected void scanDeviceSuccess(BluetoothDevice device) {
    }

    @Override
    protected void connectedSuccess(BluetoothGatt gatt) {
        superGatt = gatt;
        superMac = gatt.getDevice().getAddress();
        superCarLightDevice = new AmbientCarLightDevice(App.mApp, superGatt);
    }

    @Override
    protected void disConnected(BluetoothGatt gatt) {
        clearDevice();
    }

    @Override
    protected void connectError(BluetoothGatt gatt) {
        clearDevice();
    }

    /**
     * Shared by both failure callbacks, so subclasses see null fields after either one.
     */
    void clearDevice() {
        superCarLightDevice = null;
        superGatt = null;
        superMac = null;
    }
}
