/*
 * Robolectric tests of the BLE layer run against FakeLight, a simulated peripheral whose
 * advertise, acceptConnection, notify, drop and comeBack calls produce the callbacks a phone would
 * see. The screen callback, registered in setUp, acts like an app's main screen. On a scan result
 * it stops scanning and connects. On connection it builds a CarLightDevice, adds it to the
 * connected-device bus and turns notifications on. It records each step in events.
 * AppHarness.reset must run before registration so the BleManager and bus singletons start fresh.
 * Assertions compare those events and the hex frames the light records as writes.
 */
package com.vellenia.blelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.RuntimeEnvironment;

import com.vellenia.blelibrary.base.interfaces.AnalyticDataInterface;
import com.vellenia.blelibrary.server.BleCallbackHelper;
import com.vellenia.ledcontrol.AppHarness;
import com.vellenia.ledcontrol.FakeLight;
import com.vellenia.ledcontrol.ble.CarLightDevice;
import com.vellenia.ledcontrol.model.ChannelState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleLayerTest {
    /**
     * The address of the main light; tests that need a second light give it a different address.
     */
    private static final String MAC = "00:11:22:33:44:55";

    private Application app;
    private FakeLight light;
    private final List<String> events = new ArrayList<>();
    /**
     * Assigned in connectedSuccessCallBack and null until a connection succeeds.
     */
    private CarLightDevice device;

    /** Plays a main screen: connect the first light found, build its device, enable notifications. */
    private final BleCallbackHelper screen = new BleCallbackHelper() {
        @Override
        public void scanDeviceCallBack(BluetoothDevice d) {
            events.add("scan " + d.getName());
            // Because the connect starts right here, isConnecting is already true straight after
            // the light advertises, as connectErrorAndDropAreReported checks.
            BleManager.getInstance(app).stopScan();
            BleManager.getInstance(app).connectDevice(d.getAddress());
        }

        @Override
        public void connectedSuccessCallBack(BluetoothGatt gatt) {
            events.add("connected");
            device = new CarLightDevice(app, gatt);
            DeviceConnectedBus.getInstance(app).addDevice(device);
            // Fires once the notification descriptor has been written, which gives the third
            // expected event.
            device.setNotificationFilsh(uuid -> events.add("notifications on"));
            device.setNotification(true);
        }

        @Override
        public void disConnectedCallBack(BluetoothGatt gatt) {
            events.add("disconnected");
        }

        @Override
        public void onError(BluetoothGatt gatt) {
            events.add("error");
        }
    };

    @Before
    public void setUp() {
        AppHarness.reset();
        app = RuntimeEnvironment.getApplication();
        light = FakeLight.fff0(MAC, "LED-RC");
        BleManager.getInstance(app).registerCallback(screen);
    }

    /**
     * Scans for CarLightDevice.DEVICE_NAME, lets the light advertise and accept, then runs 800 ms
     * of simulated time so the connected callback and the descriptor write both finish.
     */
    private void connect() {
        BleManager.getInstance(app).scanDevice(CarLightDevice.DEVICE_NAME);
        light.advertise();
        light.acceptConnection();
        FakeLight.idleFor(800);
    }

    @Test
    public void commandReachesTheLightAndReplyCompletes() {
        connect();
        assertEquals(List.of("scan LED-RC", "connected", "notifications on"), events);
        // 0100 is the Bluetooth client-configuration value that enables notifications, written
        // exactly once.
        assertEquals(List.of("0100"), light.descriptorWrites);
        assertSame(device, DeviceConnectedBus.getInstance(app).getDevice(MAC));

        device.setMainSwitch(true, null);
        assertEquals("AAF50100000000000000FF1A", light.writes.get(0));
        FakeLight.idleFor(200);

        List<String> replies = new ArrayList<>();
        device.queryState(new AnalyticDataInterface.ReturnDataInterface<Object>() {
            @Override
            public void returnValue(Object value) {
                replies.add("value " + value);
            }

            @Override
            public void receiveComplete() {
                replies.add("complete");
            }
        });
        // lastWrite is read because the earlier switch frame is still in writes.
        assertEquals("AAF70000000000000000FF3B", light.lastWrite());
        // a reply of two frames, apart as a phone delivers them, completes once they stop
        light.notify("BBFA0101FF0000FF0000FF0000FF000040011001");
        FakeLight.idleFor(150);
        light.notify("BBFA0102FF0000FF0000FF0000FF000040011001");
        FakeLight.idleFor(150);
        assertEquals(List.of("value BBFA0101FF0000FF0000FF0000FF000040011001",
                "value BBFA0102FF0000FF0000FF0000FF000040011001"), replies);
        // Completion fires only after a quiet spell that follows the last frame: it has not fired
        // 150 ms after the second frame, but has by 650 ms.
        FakeLight.idleFor(500);
        assertEquals(List.of("value BBFA0101FF0000FF0000FF0000FF000040011001",
                "value BBFA0102FF0000FF0000FF0000FF000040011001", "complete"), replies);
    }

    @Test
    public void notificationsAreTurnedOnAtTheClientConfigurationOnly() {
        BleManager.getInstance(app).scanDevice(CarLightDevice.DEVICE_NAME);
        light.advertise();
        light.acceptConnection();
        // the notify characteristic also carries a user description
        BluetoothGattDescriptor label = new BluetoothGattDescriptor(
                UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_READ);
        light.gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"))
                .getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")).addDescriptor(label);
        FakeLight.idleFor(800);
        assertEquals(List.of("0100"), light.descriptorWrites);
        assertNull(label.getValue());
    }

    @Test
    public void aWriteWithNoGattLeavesLaterWritesFree() {
        connect();
        device.cleanBluetoothGatt();
        device.saveState(null);
        device.setBluetoothGatt(light.gatt);
        light.writes.clear();
        device.saveState(null);
        assertEquals(List.of("AAFA0000000000000000FFC0"), light.writes);
    }

    @Test
    public void replyIsRoutedByPrefixCharacteristicAndDevice() {
        connect();
        List<String> replies = new ArrayList<>();
        device.queryState(new AnalyticDataInterface.ReturnDataInterface<Object>() {
            @Override
            public void returnValue(Object value) {
                replies.add((String) value);
            }

            @Override
            public void receiveComplete() {
            }
        });
        light.notify("BBFB0102030000");               // another reply kind
        light.notifyOn(light.writeUuid(), "BBFA01");  // the right prefix on the wrong characteristic
        light.notify("BB");                           // shorter than the prefix
        assertTrue(replies.isEmpty());

        // A second light with the same name connects and sends a matching reply, which must not
        // reach the first device's listener.
        FakeLight other = FakeLight.fff0("00:11:22:33:44:66", "LED-RC");
        BleManager.getInstance(app).connectDevice(other.mac);
        other.acceptConnection();
        other.notify("BBFA0101");                     // the right reply from another light
        assertTrue(replies.isEmpty());

        // Only a frame with the expected prefix, from this light and on its notify characteristic,
        // reaches the listener.
        light.notify("BBFA0102");
        assertEquals(List.of("BBFA0102"), replies);
    }

    @Test
    public void channelFramesKeepTheirStateAcrossTypes() {
        connect();
        List<ChannelState> states = new ArrayList<>();
        device.setOnOldDeviceConnectListener(states::add);
        device.parseAllData("BBFA0201" + "112233445566778899AABBCC" + "40" + "02" + "04" + "01", "LED-RC");
        device.parseAllData("BBFA0202" + "DDEEFF000000000000000000" + "40" + "02" + "04" + "01", "LED-RC");
        assertEquals(1, states.size());
        ChannelState state = states.get(0);
        assertEquals("2", state.getName());
        assertEquals(0x40, state.getBrightness());
        assertEquals(2, state.getMode());
        assertEquals(4, state.getSpeed());
        assertEquals("112233445566778899AABBCCDDEEFF000000000000000000", state.getColor());
    }

    @Test
    public void connectErrorAndDropAreReported() {
        BleManager manager = BleManager.getInstance(app);
        manager.scanDevice(CarLightDevice.DEVICE_NAME);
        light.advertise();
        // The connect is already under way, started by the scan callback as soon as the light
        // advertised.
        assertTrue(manager.isConnecting());
        light.refuseConnection();
        assertEquals(List.of("scan LED-RC", "error"), events);
        assertFalse(manager.isConnecting());

        manager.connectDevice(MAC);
        light.acceptConnection();
        light.drop();
        assertEquals("disconnected", events.get(events.size() - 1));
        // a dropped light is reconnected through its own gatt when it comes back
        assertFalse(manager.connectDevice(MAC));
        light.comeBack();
        assertEquals("connected", events.get(events.size() - 1));
        assertEquals(2, shadowOf(light.device).getBluetoothGatts().size());

        // one taken out of auto-reconnect is closed on a drop and connected again through a new gatt
        manager.remodeAutoConnectedGatt(light.gatt);
        light.drop();
        assertTrue(shadowOf(light.gatt).isClosed());
        assertTrue(manager.connectDevice(MAC));
        assertEquals(3, shadowOf(light.device).getBluetoothGatts().size());
    }

    @Test
    public void scanReportsOnlyTheGivenNames() {
        FakeLight plant = FakeLight.fff0("00:11:22:33:44:77", "Quasar");
        BleManager.getInstance(app).scanDevice(CarLightDevice.DEVICE_NAME);
        plant.advertise();
        assertTrue(events.isEmpty());
        assertTrue(BleManager.getInstance(app).isScan());
        FakeLight.idleFor(10000);
        assertFalse(BleManager.getInstance(app).isScan());
    }

    @Test
    public void busFindsDevicesByMac() {
        connect();
        DeviceConnectedBus bus = DeviceConnectedBus.getInstance(app);
        assertNull(bus.getDevice(null));
        assertNotNull(bus.getDevice(MAC));
        bus.removeAllDevice();
        assertEquals(0, bus.getSize());
    }
}
