/*
 * A process-wide registry from MAC to BaseDevice. Every method synchronizes on the single
 * instance, and each path that drops a device calls that device's cleanObject.
 */
package com.vellenia.blelibrary;

import android.content.Context;

import com.vellenia.blelibrary.base.impl.BaseDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 已连接设备的登记表，按 MAC 查找。getDevice(null) 返回 null。
 */
public class DeviceConnectedBus {

    private static DeviceConnectedBus instance;

    private final Map<String, BaseDevice> devices = new HashMap<>();

    private DeviceConnectedBus() {
    }

    public static synchronized DeviceConnectedBus getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceConnectedBus();
        }
        return instance;
    }

    /**
     * 同一 MAC 的旧设备被替换并注销它的回调
     */
    public synchronized void addDevice(BaseDevice device) {
        BaseDevice old = devices.put(device.mMac, device);
        // Adding the same object again replaces it with itself and does not clean it.
        if (old != null && old != device) {
            old.cleanObject();
        }
    }

    public synchronized BaseDevice getDevice(String mac) {
        return devices.get(mac);
    }

    public synchronized void removeDevice(String mac) {
        BaseDevice old = devices.remove(mac);
        if (old != null) {
            old.cleanObject();
        }
    }

    public synchronized void removeAllDevice() {
        // The loop runs over a copy, so a cleanObject that calls back into this registry, which is
        // possible because the lock is reentrant, cannot change the map while it is being
        // iterated.
        for (BaseDevice device : new ArrayList<>(devices.values())) {
            device.cleanObject();
        }
        devices.clear();
    }

    public synchronized int getSize() {
        return devices.size();
    }
}
