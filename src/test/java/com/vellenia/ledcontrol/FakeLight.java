package com.vellenia.ledcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import com.vellenia.blelibrary.utils.StringHexUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test-side stand-in for an LED light: a BLE peripheral played on Robolectric's Bluetooth shadows.
 * It advertises a name, offers its GATT service (write and notify characteristics, the 2902
 * descriptor on notify), records every write the app makes and sends notifications back.
 */
public class FakeLight {
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";
    private static final UUID CCCD = UUID.fromString("00002902" + BASE);

    public final String mac;
    public final BluetoothDevice device;
    private final UUID serviceUuid;
    private final UUID writeUuid;
    private final UUID notifyUuid;
    /** Every characteristic write, as upper-case hex, in order (mode threads write too). */
    public final List<String> writes = new CopyOnWriteArrayList<>();
    /** Every descriptor write, as upper-case hex, in order. */
    public final List<String> descriptorWrites = new ArrayList<>();
    public BluetoothGatt gatt;
    /** Out of range: the phone's attempts to reconnect go unanswered until the light comes back. */
    private boolean away;

    /** Car light or plant light: service fff0, write fff2, notify fff1. */
    public static FakeLight fff0(String mac, String name) {
        return new FakeLight(mac, name, "0000fff0", "0000fff2", "0000fff1");
    }

    /** Home (ambient) light: service ae00, write ae01, notify ae02. */
    public static FakeLight ae00(String mac, String name) {
        return new FakeLight(mac, name, "0000ae00", "0000ae01", "0000ae02");
    }

    private FakeLight(String mac, String name, String service, String write, String notify) {
        this.mac = mac;
        serviceUuid = UUID.fromString(service + BASE);
        writeUuid = UUID.fromString(write + BASE);
        notifyUuid = UUID.fromString(notify + BASE);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(g -> {
            BluetoothGattService svc = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(notifyUuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            n.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            BluetoothGattCharacteristic w = new BluetoothGattCharacteristic(writeUuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            svc.addCharacteristic(n);
            svc.addCharacteristic(w);
            shadowOf(g).addDiscoverableService(svc);
            shadowOf(g).allowCharacteristicNotification(n);
        });
    }

    /** Delivers this light to every running LE scan, as its advertisement would. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback cb : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0L));
        }
        idle();
    }

    /** Accepts the app's latest connection attempt; the app then discovers the service. */
    public void acceptConnection() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (away && newState == BluetoothProfile.STATE_CONNECTED) {
                    return;
                }
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                writes.add(StringHexUtils.Bytes2HexString(c.getValue()));
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                descriptorWrites.add(StringHexUtils.Bytes2HexString(d.getValue()));
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
                app.onCharacteristicChanged(g, c, value);
            }
        });
        shadowOf(gatt).notifyConnection(mac);
        idle();
    }

    /** Refuses the app's latest connection attempt, as a phone reports a failed connect. */
    public void refuseConnection() {
        shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
    }

    /** The light goes out of range. */
    public void drop() {
        away = true;
        shadowOf(gatt).notifyDisconnection(mac);
        idle();
    }

    /** The light is back in range and answers the phone's pending reconnect. */
    public void comeBack() {
        away = false;
        shadowOf(gatt).notifyConnection(mac);
        idle();
    }

    /** Sends a notification on the notify characteristic (or another one of this light's). */
    public void notify(String hex) {
        notifyOn(notifyUuid, hex);
    }

    public void notifyOn(UUID characteristic, String hex) {
        byte[] value = StringHexUtils.hexStr2Bytes(hex.replace(" ", ""));
        BluetoothGattCharacteristic c = gatt.getService(serviceUuid).getCharacteristic(characteristic);
        c.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, value);
        idle();
    }

    public UUID writeUuid() {
        return writeUuid;
    }

    /** The last characteristic write, or null. */
    public String lastWrite() {
        return writes.isEmpty() ? null : writes.get(writes.size() - 1);
    }

    /** The writes whose command tag (the byte after AA) is the given one. */
    public List<String> writesTagged(String tag) {
        List<String> tagged = new ArrayList<>();
        for (String w : writes) {
            if (w.startsWith("AA" + tag)) {
                tagged.add(w);
            }
        }
        return tagged;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
