/*
 * Shows the BLE light devices handed in by the previous screen, plus any device already held in
 * DeviceConnectedBus, and adds devices that the scan reports while the screen is open. Tapping a
 * row moves the single connection to that device: scanning stops, the current device is
 * disconnected and closed, the bus is emptied, the new address goes into the static
 * AmbientCarLightDevice.mBleAddress, and a connect call runs one second later. The BaseActivity
 * callbacks (connectedSuccess, disConnected, connectError) then dismiss the progress dialog and
 * refresh the rows. The adapter reads the shared static address to mark the connected row. A long
 * press saves a custom name keyed by the device MAC.
 */
package com.vellenia.ledcontrol.ambient.activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vellenia.blelibrary.BleManager;
import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.ledcontrol.App;
import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.activity.BaseActivity;
import com.vellenia.ledcontrol.ambient.adapter.AmbientDeviceAdapter;
import com.vellenia.ledcontrol.ambient.ble.AmbientCarLightDevice;
import com.vellenia.ledcontrol.utils.SharedPreferenceUtil;
import com.vellenia.ledcontrol.widget.RenameDialog;

import java.util.ArrayList;
import java.util.List;

public class AmbientDeviceListActivity extends BaseActivity implements BaseActivity.BluetoothCloseCallback {
    public static final String TAG = "===AmbientDeviceList:";
    private AmbientDeviceAdapter mDeviceAdapter;
    /**
     * Filled from the intent extra and null when the extra is missing, which is why the later uses
     * check for null. filteredDeviceList is the same instance the adapter shows, so adding to it
     * and then calling notifyDataSetChanged updates the rows.
     */
    private List<BluetoothDevice> mDeviceList = new ArrayList<>();
    public List<BluetoothDevice> filteredDeviceList = new ArrayList<>();
    private ProgressDialog mProgressDialog;
    private RecyclerView mRvDeviceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ambient_device_list);
        Intent intent = getIntent();
        // A new instance starts with an empty list, so the extra always replaces it here.
        if (mDeviceList.size() <= 0) {
            mDeviceList = intent.getParcelableArrayListExtra("deviceList");
        }
        // If a device is already connected, its BluetoothDevice is appended so its row still
        // appears even when the caller's list lacks it.
        if (DeviceConnectedBus.getInstance(App.getApp()).getDevice(AmbientCarLightDevice.mBleAddress) != null) {
            BluetoothDevice bluetoothDevice = DeviceConnectedBus.getInstance(App.getApp()).getDevice(AmbientCarLightDevice.mBleAddress).getBluetoothGatt().getDevice();
            if (mDeviceList != null && !mDeviceList.contains(bluetoothDevice)) {
                mDeviceList.add(bluetoothDevice);
            }

        }
        if (mDeviceList != null) {
            // The shown list is a separate copy, so scan results added to it later leave
            // mDeviceList unchanged.
            filteredDeviceList.addAll(mDeviceList);
        }

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(getString(R.string.connectingWaiting));
        mRvDeviceView = findViewById(R.id.rv_device_list);
        mDeviceAdapter = new AmbientDeviceAdapter(filteredDeviceList);
        setActionBar();
        mDeviceAdapter.setOnItemClickListener((View view, BluetoothDevice bluetoothDevice) -> {

            // Tapping the row of the device that is connected now does nothing, so a live
            // connection is not torn down and rebuilt; a device whose connection failed is tried
            // again.
            if (bluetoothDevice.getAddress().equals(AmbientCarLightDevice.mBleAddress)
                    && DeviceConnectedBus.getInstance(App.getApp()).getDevice(AmbientCarLightDevice.mBleAddress) != null) {
                return;
            }

            BleManager.getInstance(App.mApp).stopScan();
            // Stays set while the switch is pending and is cleared inside the delayed task just
            // before connectDevice runs.
            isListClickChangeing = true;
            if (DeviceConnectedBus.getInstance(App.getApp()).getSize() != 0) {
                AmbientCarLightDevice device = (AmbientCarLightDevice) DeviceConnectedBus.getInstance(App.getApp()).getDevice(AmbientCarLightDevice.mBleAddress);
                if (device != null) {
                    device.disconnect(null);

                    // Blocks the main thread for half a second between disconnect and close.
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                    BleManager.getInstance(App.mApp).close(AmbientCarLightDevice.mBleAddress);
                    AmbientCarLightDevice.mBleAddress = "";
                }
                //移除所有已连接设备
                DeviceConnectedBus.getInstance(this).removeAllDevice();
            }

            // 记录当前连接设备
            AmbientCarLightDevice.mBleAddress = bluetoothDevice.getAddress();


            // Not cancelable, so the dialog stays up until one of the connect callbacks dismisses
            // it.
            showDialog();

            // 延时一秒再连接
            new Handler().postDelayed(new Runnable() {
                // Runs on the main thread one second after the tap. The captured bluetoothDevice
                // decides which address is connected.
                @Override
                public void run() {
                    isListClickChangeing = false;
                    BleManager.getInstance(App.mApp).connectDevice(bluetoothDevice.getAddress());
                }
            }, 1000);

        });

        mDeviceAdapter.setOnItemLongClickListener((View view, BluetoothDevice bluetoothDevice) -> {
            RenameDialog renameDialog = new RenameDialog(AmbientDeviceListActivity.this);
            renameDialog.setRenameCallback((String newName) -> {
                SharedPreferenceUtil sharedPreferenceUtil = new SharedPreferenceUtil(getApplicationContext());
                // Stored under the MAC in the LEDCONTROL store, which is the same key
                // AmbientDeviceAdapter reads when binding a row.
                sharedPreferenceUtil.saveData("LEDCONTROL", bluetoothDevice.getAddress(), newName);
                // Rebinds every row so the new name shows right away.
                mDeviceAdapter.notifyDataSetChanged();
            });
            renameDialog.show();
        });
        // Makes this activity receive the boolean status changes handled in bluetoothCallback.
        setBluetoothCloseCallback(this);
    }

    private void setActionBar() {
        Toolbar toolbar = findViewById(R.id.tb_device_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.installation_management);
        }
    }

    /**
     * Left empty, so calls to this hook do nothing on this screen. Scanning is stopped directly
     * through BleManager instead.
     */
    @Override
    protected void stopScan() {
    }

    private void showDialog() {
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.connectingDevice));
        mProgressDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The layout manager and adapter are set again on every resume. The scan restarts filtered
        // by AmbientCarLightDevice.DEVICE_NAME.
        mRvDeviceView.setLayoutManager(new LinearLayoutManager(this));
        mRvDeviceView.setAdapter(mDeviceAdapter);
        BleManager.getInstance(App.mApp).scanDevice(AmbientCarLightDevice.DEVICE_NAME);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e(TAG, "onStop....1  " );
        // Scanning is stopped only when the current address is in the bus. The callback helper is
        // always unregistered.
        if (DeviceConnectedBus.getInstance(App.getApp()).getDevice(AmbientCarLightDevice.mBleAddress) != null) {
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

    @Override
    protected void scanDeviceSuccess(BluetoothDevice bluetoothDevice) {
        mProgressDialog.dismiss();
        // The check relies on BluetoothDevice equality, which compares addresses, so a device
        // reported repeatedly by the scan gets only one row.
        if (!filteredDeviceList.contains(bluetoothDevice)) {
            filteredDeviceList.add(bluetoothDevice);
            mDeviceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void connectedSuccess(BluetoothGatt bluetoothGatt) {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Wraps the new GATT, registers it in the bus and takes the address from the GATT itself.
        // Refreshing the rows then shows the connected label, and the restarted scan keeps listing
        // other devices.
        AmbientCarLightDevice carLightDevice = new AmbientCarLightDevice(App.mApp, bluetoothGatt);
        DeviceConnectedBus.getInstance(App.mApp).addDevice(carLightDevice);
        AmbientCarLightDevice.mBleAddress = bluetoothGatt.getDevice().getAddress();
        mDeviceAdapter.notifyDataSetChanged();

        Log.d(TAG, "connectedSuccess: ddd");

        BleManager.getInstance(App.mApp).scanDevice(AmbientCarLightDevice.DEVICE_NAME);
    }

    @Override
    protected void disConnected(BluetoothGatt bluetoothGatt) {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mDeviceAdapter.notifyDataSetChanged();
    }

    @Override
    protected void connectError(BluetoothGatt bluetoothGatt) {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Resumes scanning after a failed connect, so the list keeps growing.
        BleManager.getInstance(App.mApp).scanDevice(AmbientCarLightDevice.DEVICE_NAME);
    }

    @Override
    public void bluetoothCallback(boolean status) {
        Log.d(TAG, "bluetoothCallback: 1");
        // On true, a cancelable search dialog appears and scanning starts. On false, the current
        // address is cleared and every row is removed.
        if (status) {
            mProgressDialog.setMessage(getString(R.string.SearchDevice));
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
            BleManager.getInstance(App.mApp).scanDevice(AmbientCarLightDevice.DEVICE_NAME);
        } else {
            Log.d(TAG, "bluetoothCallback: ");
            AmbientCarLightDevice.mBleAddress = "";
            filteredDeviceList.clear();
            mDeviceAdapter.notifyDataSetChanged();
        }
    }
}
