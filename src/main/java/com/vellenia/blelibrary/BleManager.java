/*
 * A process-wide singleton that owns every LE scan and GATT connection of the app. scanDevice runs
 * at most one scan, guarded by isScan and ended by a posted timeout. connectDevice stores one gatt
 * per MAC in gattMap, and the shared gattCallback moves each connection through service discovery
 * to success, or through failed and release to cleanup. gattMap, autoConnectMacs and connectedMacs
 * are always changed together under the gattMap lock, while isScan and isConnecting are plain
 * flags. Listeners hear about outcomes only through dispatch.
 */
package com.vellenia.blelibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vellenia.blelibrary.server.BleCallbackHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 蓝牙 LE 管理：按名字扫描、按 MAC 连接（每个 MAC 一个 gatt）、断开，并把事件在主线程上分发给所有
 * 注册的 BleCallbackHelper。发现服务之后才报告连接成功；连接成功过的设备断开后自动重连，
 * 直到 close 或 remodeAutoConnectedGatt。
 */
public class BleManager {
    private static final String TAG = "BleManager";
    /**
     * 扫描超时
     */
    private static final long SCAN_TIMEOUT = 10000;

    /**
     * Created once, so only the first caller's context is kept; contexts passed on later calls are
     * ignored.
     */
    private static BleManager instance;

    private final Context mContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The copy-on-write list lets callbacks register or unregister from any thread, even from
     * inside a dispatched event, without disturbing an iteration already in progress.
     */
    private final List<BleCallbackHelper> callbacks = new CopyOnWriteArrayList<>();
    /**
     * 连接池
     */
    private final Map<String, BluetoothGatt> gattMap = new HashMap<>();
    /**
     * 断开后自动重连的设备
     */
    private final Set<String> autoConnectMacs = new HashSet<>();
    /**
     * Holds the MACs that finished service discovery and have not dropped since. A disconnect
     * counts as a drop, rather than a failed connect, only when the MAC is here.
     */
    private final Set<String> connectedMacs = new HashSet<>();
    private List<String> scanNames;
    private boolean isScan = false;
    /**
     * Shared by all devices: connectDevice sets it, and any success, any failure or closeAll
     * clears it. So with two connections pending, the first one to finish clears it for both.
     */
    private boolean isConnecting = false;
    private boolean iSpiltData = false;

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan(true);
        }
    };

    private BleManager(Context context) {
        // Keeps the application context when one exists, so the long-lived singleton does not hold
        // on to an Activity that was passed in.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized BleManager getInstance(Context context) {
        if (instance == null) {
            instance = new BleManager(context);
        }
        return instance;
    }

    public void registerCallback(BleCallbackHelper callback) {
        // Duplicate registration is ignored, so each callback receives each event once.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unRegisterCallback(BleCallbackHelper callback) {
        callbacks.remove(callback);
    }

    public void setiSpiltData(boolean iSpiltData) {
        this.iSpiltData = iSpiltData;
    }

    public boolean isScan() {
        return isScan;
    }

    public boolean isConnecting() {
        return isConnecting;
    }

    /**
     * 扫描名字在 names 中的设备，每发现一个回调 scanDeviceCallBack
     */
    public void scanDevice(String... names) {
        // The names are stored before the isScan check. Calling again during a scan therefore
        // swaps the filter for the running scan without restarting it or moving its timeout.
        scanNames = Arrays.asList(names);
        if (isScan) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, or with Bluetooth off, the method returns with isScan still false and
        // no stopScanCallBack is sent.
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        isScan = true;
        // The timeout is posted before startScan so the catch below can withdraw it. Without a
        // stop call, stopScan(true) runs 10000 ms later.
        mainHandler.postDelayed(scanTimeout, SCAN_TIMEOUT);
        try {
            scanner.startScan(scanCallback);
        } catch (RuntimeException e) {
            Log.e(TAG, "startScan: " + e);
            // A failed start rolls back both the flag and the timeout and sends no callback.
            isScan = false;
            mainHandler.removeCallbacks(scanTimeout);
        }
    }

    public void stopScan() {
        stopScan(false);
    }

    private void stopScan(final boolean isTimeOut) {
        // The timeout is removed even when no scan is running, so a stale timer never fires. The
        // early return then makes stopScanCallBack go out once per scan at most.
        mainHandler.removeCallbacks(scanTimeout);
        if (!isScan) {
            return;
        }
        isScan = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            // Any RuntimeException here is only logged, and the stop callback below is still sent.
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        } catch (RuntimeException e) {
            // 蓝牙已关闭
            Log.e(TAG, "stopScan: " + e);
        }
        dispatch(new Event() {
            @Override
            public void send(BleCallbackHelper callback) {
                callback.stopScanCallBack(isTimeOut);
            }
        });
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            final BluetoothDevice device = result.getDevice();
            String name = device.getName();
            // Results that arrive after isScan was cleared are dropped. No set of seen devices is
            // kept, so a matching device is reported on every result it produces.
            if (!isScan || name == null || scanNames == null || !scanNames.contains(name)) {
                return;
            }
            dispatch(new Event() {
                @Override
                public void send(BleCallbackHelper callback) {
                    callback.scanDeviceCallBack(device);
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "onScanFailed: " + errorCode);
            // A failed scan clears the flag and the timeout but sends no stopScanCallBack.
            isScan = false;
            mainHandler.removeCallbacks(scanTimeout);
        }
    };

    /**
     * 连接设备；该 MAC 已在连接池中时不再打开新的 gatt
     */
    public boolean connectDevice(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || mac == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            return false;
        }
        synchronized (gattMap) {
            // Returns false for a MAC that is already pooled, whether it is still connecting or
            // already connected.
            if (gattMap.containsKey(mac)) {
                return false;
            }
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            BluetoothGatt gatt;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // autoConnect false asks for a direct connection. TRANSPORT_LE, available from M,
                // makes dual-mode devices connect over LE.
                gatt = device.connectGatt(mContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = device.connectGatt(mContext, false, gattCallback);
            }
            if (gatt == null) {
                return false;
            }
            // The stored instance is what gattCallback compares against, so events from any other
            // gatt for this MAC are ignored.
            gattMap.put(mac, gatt);
            isConnecting = true;
        }
        return true;
    }

    /**
     * 断开并关闭该设备，不再自动重连
     */
    public void close(String mac) {
        BluetoothGatt gatt;
        synchronized (gattMap) {
            // All entries are removed before disconnect. The later state-change event then fails
            // the identity check in gattCallback, so a user close produces neither
            // disConnectedCallBack nor onError.
            autoConnectMacs.remove(mac);
            connectedMacs.remove(mac);
            gatt = gattMap.remove(mac);
        }
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    public void closeAll() {
        stopScan();
        String[] macs;
        synchronized (gattMap) {
            // The keys are copied under the lock because close removes entries from the same map.
            macs = gattMap.keySet().toArray(new String[0]);
        }
        for (String mac : macs) {
            close(mac);
        }
        // Only closeAll resets isConnecting; a single close leaves it as it was.
        isConnecting = false;
    }

    /**
     * 该设备断开后不再自动重连
     */
    public void remodeAutoConnectedGatt(BluetoothGatt gatt) {
        if (gatt != null) {
            synchronized (gattMap) {
                autoConnectMacs.remove(gatt.getDevice().getAddress());
            }
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            final String mac = gatt.getDevice().getAddress();
            synchronized (gattMap) {
                // Events from a gatt that was closed, or replaced for this MAC, are dropped here.
                if (gattMap.get(mac) != gatt) {
                    // 已 close 的 gatt
                    return;
                }
            }
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // Success is reported only after discovery. A false return from discoverServices
                // is handled as a failed connect.
                if (!gatt.discoverServices()) {
                    failed(gatt);
                }
                return;
            }
            // Non-disconnect states that report success are ignored. Any non-success status, even
            // one paired with STATE_CONNECTED, goes on to the drop and failure handling below.
            if (newState != BluetoothProfile.STATE_DISCONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            boolean wasConnected;
            boolean reconnect;
            synchronized (gattMap) {
                wasConnected = connectedMacs.remove(mac);
                reconnect = autoConnectMacs.contains(mac);
            }
            // A link that drops before discovery finished is not in connectedMacs, so it goes to
            // failed and onError. A link that was connected sends disConnectedCallBack first.
            // Then, if its MAC is in autoConnectMacs, gatt.connect() reuses the same gatt, which
            // stays in gattMap.
            if (!wasConnected) {
                failed(gatt);
                return;
            }
            dispatch(new Event() {
                @Override
                public void send(BleCallbackHelper callback) {
                    callback.disConnectedCallBack(gatt);
                }
            });
            // The gatt is released when no reconnect is wanted or when connect() returns false.
            // onRestartError goes out only in the second case.
            if (!reconnect || !gatt.connect()) {
                release(mac, gatt);
                if (reconnect) {
                    dispatch(new Event() {
                        @Override
                        public void send(BleCallbackHelper callback) {
                            callback.onRestartError(gatt);
                        }
                    });
                }
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            // disconnect is followed by failed, which removes the gatt from gattMap before closing
            // it, so any later state event for it is dropped.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
                failed(gatt);
                return;
            }
            String mac = gatt.getDevice().getAddress();
            synchronized (gattMap) {
                if (gattMap.get(mac) != gatt) {
                    return;
                }
                connectedMacs.add(mac);
                // Every device that finishes discovery is marked for reconnection;
                // remodeAutoConnectedGatt opts one out again.
                autoConnectMacs.add(mac);
            }
            isConnecting = false;
            dispatch(new Event() {
                @Override
                public void send(BleCallbackHelper callback) {
                    callback.connectedSuccessCallBack(gatt);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The older form of the callback carries the bytes only inside the characteristic.
            notifyValue(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            notifyValue(gatt, characteristic, value);
        }
    };

    private void notifyValue(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (value == null) {
            return;
        }
        final String uuid = characteristic.getUuid().toString();
        // The bytes are copied now, so the event posted to the main thread carries them as they
        // were even if the source array changes before it runs.
        final byte[] data = value.clone();
        dispatch(new Event() {
            @Override
            public void send(BleCallbackHelper callback) {
                callback.notifyValueCallBack(uuid, gatt, data);
            }
        });
    }

    /**
     * 连接失败：关闭 gatt 并回调 onError
     */
    private void failed(final BluetoothGatt gatt) {
        release(gatt.getDevice().getAddress(), gatt);
        isConnecting = false;
        dispatch(new Event() {
            @Override
            public void send(BleCallbackHelper callback) {
                callback.onError(gatt);
            }
        });
    }

    private void release(String mac, BluetoothGatt gatt) {
        synchronized (gattMap) {
            // The entry is removed only when it still maps to this gatt, so a stale gatt cannot
            // evict a newer connection for the same MAC. The set entries are cleared either way.
            if (gattMap.get(mac) == gatt) {
                gattMap.remove(mac);
            }
            autoConnectMacs.remove(mac);
            connectedMacs.remove(mac);
        }
        // close runs outside the lock, after the bookkeeping.
        gatt.close();
    }

    private interface Event {
        void send(BleCallbackHelper callback);
    }

    /**
     * 在主线程上，按当时的注册表副本逐个回调
     */
    private void dispatch(final Event event) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (BleCallbackHelper callback : callbacks) {
                    event.send(callback);
                }
            }
        };
        // On the main thread the callbacks run before dispatch returns. From any other thread,
        // such as the threads gattCallback runs on, the loop is posted to the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
