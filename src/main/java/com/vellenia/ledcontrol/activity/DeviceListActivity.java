/*
 * Lists car-light devices found by BLE scanning and switches the single active connection when one
 * is tapped. The list starts from devices passed in the launching intent plus the currently
 * connected one. It grows through scanDeviceSuccess and empties when Bluetooth turns off, via
 * bluetoothCallback. A tap disconnects and closes the current CarLightDevice, stores the new
 * address in the static CarLightDevice.macAddress and connects one second later; BaseActivity's
 * callback then dismisses the progress dialog and scanning restarts. A long press saves a custom
 * name in shared preferences, keyed by MAC.
 */
package com.vellenia.ledcontrol.activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vellenia.blelibrary.BleManager;
import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.ledcontrol.App;
import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.adapter.DeviceAdapter;
import com.vellenia.ledcontrol.ble.CarLightDevice;
import com.vellenia.ledcontrol.utils.SharedPreferenceUtil;
import com.vellenia.ledcontrol.widget.RenameDialog;

import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity extends BaseActivity implements CarLightDevice.OnRemoteControlPressListener, BaseActivity.BluetoothCloseCallback {
    public static final String TAG = "CARLIGHT-DeviActivity:";
    private RecyclerView mRvDeviceView;
    /**
     * mDeviceList is only the starting set. filteredDeviceList backs the adapter, so changes must
     * be made to it and followed by notifyDataSetChanged.
     */
    private List<BluetoothDevice> mDeviceList = new ArrayList<>();
    private DeviceAdapter mDeviceAdapter;
    public List<BluetoothDevice> filteredDeviceList = new ArrayList<>();
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        Intent intent = getIntent();
        // mDeviceList was just created empty, so the intent's Parcelable list under the key
        // deviceList replaces it whenever the intent carries one.
        if (mDeviceList.size() <= 0 && intent.hasExtra("deviceList")) {
            mDeviceList = intent.getParcelableArrayListExtra("deviceList");
        }
        // The connected device is added if missing, so it appears even when the intent's list did
        // not include it.
        if (DeviceConnectedBus.getInstance(getBaseContext()).getDevice(CarLightDevice.macAddress) != null) {
            BluetoothDevice bluetoothDevice = DeviceConnectedBus.getInstance(getBaseContext()).getDevice(CarLightDevice.macAddress).getBluetoothGatt().getDevice();
            if (!mDeviceList.contains(bluetoothDevice)) {
                mDeviceList.add(bluetoothDevice);
            }
        }
        if(mDeviceList!=null){
            filteredDeviceList.addAll(mDeviceList);
        }

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(getString(R.string.connectingWaiting));

        mRvDeviceView = findViewById(R.id.rv_device_list);

        mDeviceAdapter = new DeviceAdapter(filteredDeviceList);

        setActionBar();

        mDeviceAdapter.setOnItemClickListener(new DeviceAdapter.OnDeviceItemClickListener() {
            @Override
            public void onClick(View view, BluetoothDevice bluetoothDevice) {
                // Tapping the device already selected in CarLightDevice.macAddress does nothing.
                if (bluetoothDevice.getAddress().equals(CarLightDevice.macAddress)) {
                    return;
                }
                // Order matters: stop scanning, raise the flag, disconnect the old device, wait
                // 500 ms, close its gatt, then clear the bus. The old connection is released
                // before the new connect runs one second later.
                BleManager.getInstance(App.mApp).stopScan();
                isListClickChangeing = true;

                if (DeviceConnectedBus.getInstance(getBaseContext()).getSize() != 0) {
                    CarLightDevice carLightDevice = (CarLightDevice) DeviceConnectedBus.getInstance(getBaseContext()).getDevice(CarLightDevice.macAddress);
                    if (carLightDevice != null) {
                        carLightDevice.disconnect("00", null);
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {

                        }
                        BleManager.getInstance(App.mApp).close(CarLightDevice.macAddress);
                        CarLightDevice.macAddress = "";
                    }

                    DeviceConnectedBus.getInstance(DeviceListActivity.this).removeAllDevice();
                }
                // The address is set before connecting, so the tap guard treats the new device as
                // selected before the connection succeeds.
                CarLightDevice.macAddress = bluetoothDevice.getAddress();
                showDialog();

                // connectDevice runs 1000 ms later, and isListClickChangeing is cleared just
                // before it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isListClickChangeing = false;

                        BleManager.getInstance(App.mApp).connectDevice(bluetoothDevice.getAddress());
                    }
                }, 1000);

            }
        });

        mDeviceAdapter.setOnItemLongClickListener(new DeviceAdapter.OnDeviceItemLongClickListener() {
            @Override
            public void onClick(View view, BluetoothDevice bluetoothDevice) {
                RenameDialog renameDialog = new RenameDialog(DeviceListActivity.this);
                renameDialog.setRenameCallback(new RenameDialog.RenameCallback() {
                    @Override
                    public void rename(String name) {
                        // The name is stored in the LEDCONTROL preferences under the device's MAC,
                        // then the rows are redrawn.
                        new SharedPreferenceUtil(DeviceListActivity.this.getApplicationContext()).saveData("LEDCONTROL", bluetoothDevice.getAddress(), name);
                        mDeviceAdapter.notifyDataSetChanged();
                    }
                });
                renameDialog.show();
            }
        });

        // This activity now receives the on/off changes from BaseActivity's receiver.
        setBluetoothCloseCallback(this);
    }

    private void setActionBar() {
        Toolbar actionBar = findViewById(R.id.tb_device_bar);
        setSupportActionBar(actionBar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(R.string.installation_management);
        }

    }

    private void showDialog() {
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.connectingDevice));
        mProgressDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The adapter is reattached and a scan filtered by CarLightDevice.DEVICE_NAME starts every
        // time the screen comes back.
        mRvDeviceView.setLayoutManager(new LinearLayoutManager(this));
        mRvDeviceView.setAdapter(mDeviceAdapter);
        BleManager.getInstance(App.mApp).scanDevice(CarLightDevice.DEVICE_NAME);
    }


    @Override
    protected void onStop() {
        super.onStop();
        Log.e(TAG, "onStop....1  ");
        // Scanning is stopped only when a device is connected. The BLE callback is always
        // unregistered, so hooks on this screen stop firing after onStop.
        if (DeviceConnectedBus.getInstance(getBaseContext()).getDevice(CarLightDevice.macAddress) != null) {
            BleManager.getInstance(App.mApp).stopScan();
        }

        BleManager.getInstance(App.mApp).unRegisterCallback(bleCallbackHelper);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * 扫描成功
     */
    @Override
    protected void scanDeviceSuccess(BluetoothDevice device) {
        // Dismisses whichever dialog is showing, connecting or searching. contains relies on
        // BluetoothDevice.equals, which compares addresses, so each device is listed only once.
        mProgressDialog.dismiss();
        if (!filteredDeviceList.contains(device)) {

            filteredDeviceList.add(device);
            mDeviceAdapter.notifyDataSetChanged();
        }
        mDeviceAdapter.notifyDataSetChanged();
    }

    @Override
    protected void connectedSuccess(BluetoothGatt gatt) {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        mDeviceAdapter.notifyDataSetChanged();

        Log.d(TAG, "connectedSuccess: ddd");
        // The connected address becomes the selected MAC. Scanning restarts because BaseActivity
        // stops it at the first device found.
        CarLightDevice.macAddress = gatt.getDevice().getAddress();
        BleManager.getInstance(App.mApp).scanDevice(CarLightDevice.DEVICE_NAME);


    }

    /**
     * 断开连接
     */
    @Override
    protected void disConnected(BluetoothGatt gatt) {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        mDeviceAdapter.notifyDataSetChanged();

    }

    /**
     * 连接出错
     */
    @Override
    protected void connectError(BluetoothGatt gatt) {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // After an error, scanning restarts so the user can pick again; the selected MAC is
        // cleared, so a tap on the same device tries it again.
        CarLightDevice.macAddress = "";
        BleManager.getInstance(App.mApp).scanDevice(CarLightDevice.DEVICE_NAME);

    }

    @Override
    protected void stopScan() {

    }

    @Override
    public void onRemoteControlPress(String buttonKey) {

    }

    /**
     * 蓝牙状态
     */
    @Override
    public void bluetoothCallback(boolean state) {
        Log.d(TAG, "bluetoothCallback: 1");
        // On: shows a cancelable searching dialog and scans; the next scan or connect event
        // dismisses it. Off: clears the selected MAC and the visible list, while mDeviceList keeps
        // its entries.
        if (state) {
            mProgressDialog.setMessage(getString(R.string.SearchDevice));
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
            BleManager.getInstance(App.mApp).scanDevice(CarLightDevice.DEVICE_NAME);
        } else {
            Log.d(TAG, "bluetoothCallback: ");
            CarLightDevice.macAddress = "";
            filteredDeviceList.clear();
            mDeviceAdapter.notifyDataSetChanged();
        }

    }

}
