/*
 * Shows BLE devices found by scanning for BotanyLightDevice.DEVICE_NAME, connects to the one the
 * user taps, and lets a long press store a custom name. The static BotanyLightDevice.macAddress
 * and the DeviceConnectedBus registry together decide which row is marked as connected, so both
 * must change together. A tap stops the scan and tears down any current link. It sets
 * isListClickChangeing so that disConnected does not restart scanning, then connects one second
 * later. The BaseActivity callbacks add scanned devices, and on connect they register the device
 * and enable notifications. Once notifications are ready the callback syncs the time and closes
 * the screen after two seconds.
 */
package com.vellenia.ledcontrol.botany.activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vellenia.blelibrary.BleManager;
import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.blelibrary.base.interfaces.NotificationFilsh;
import com.vellenia.ledcontrol.App;
import com.vellenia.ledcontrol.R;
import com.vellenia.ledcontrol.activity.BaseActivity;
import com.vellenia.ledcontrol.ble.BotanyLightDevice;
import com.vellenia.ledcontrol.utils.SharedPreferenceUtil;
import com.vellenia.ledcontrol.widget.RenameDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备列表
 */

public class DeviceListActivity extends BaseActivity implements BaseActivity.BluetoothCloseCallback {

    public static final String TAG = "DeviceListActivity";
    public static final int requestCode = 0x0a;
    /**
     * Devices in the order they arrive; the adapter and the click listeners index into this same
     * list by position.
     */
    List<BluetoothDevice> deviceList = new ArrayList<>();                   //设备列表
    private DeviceListAdapter adapter;                                      //设备列表适配器
    private ListView device_RV;
    private ProgressDialog mProgressDialog;                                 //连接等待
    private BotanyLightDevice botanyLightDevice;
    private SharedPreferenceUtil sharedPreferenceUtil;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 21 and up the layout draws behind transparent status and navigation bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(option);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_botany_device_list);
        initView();
        // A device that is already connected is put in the list first, so it shows before any scan
        // result arrives.
        if (DeviceConnectedBus.getInstance(getBaseContext()).getDevice(BotanyLightDevice.macAddress) != null) {
            deviceList.add(DeviceConnectedBus.getInstance(getBaseContext()).getDevice(BotanyLightDevice.macAddress).getBluetoothGatt().getDevice());
        }
        BleManager.getInstance(App.mApp).scanDevice(BotanyLightDevice.DEVICE_NAME);
        adapter = new DeviceListAdapter();
        device_RV.setAdapter(adapter);
        // Bluetooth on/off changes from BaseActivity are routed to bluetoothCallback.
        setBluetoothCloseCallback(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The scan is stopped here only while a device is connected. With no connection it keeps
        // running after the screen stops.
        if (DeviceConnectedBus.getInstance(getBaseContext()).getDevice(BotanyLightDevice.macAddress) != null) {
            BleManager.getInstance(App.mApp).stopScan();
        }
    }

    private void unRegisterBleCallback() {
        try {
            // bleCallbackHelper is inherited. Any exception from unregistering is swallowed, so
            // both exit paths can call this safely.
            if (bleCallbackHelper != null)
                BleManager.getInstance(App.mApp).unRegisterCallback(bleCallbackHelper);
        } catch (Exception e) {
        }
    }

    /**
     * 初始化
     * */
    private void initView() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(getString(R.string.connectingWaiting));
        // The dialog starts non-cancelable. Each place that shows it makes it cancelable first.
        mProgressDialog.setCancelable(false);
        device_RV = findViewById(R.id.device_RV);
        device_RV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Tapping the row of the device already connected does nothing.
                if (deviceList.get(position).getAddress().equals(BotanyLightDevice.macAddress)) {
                    return;
                }
                //正在连接
                if (BleManager.getInstance(App.mApp).isConnecting()) {
                    return;
                }
                BleManager.getInstance(DeviceListActivity.this).stopScan();
                // Set before the old link is torn down, so the disConnected callback it triggers
                // does not start a new scan.
                isListClickChangeing = true;
                if(DeviceConnectedBus.getInstance(getBaseContext()).getDevice(BotanyLightDevice.macAddress) != null){
                    ((BotanyLightDevice)DeviceConnectedBus.getInstance(getBaseContext()).getDevice(
                            BotanyLightDevice.macAddress)).disconnect("00",null);
                    // After sending the "00" disconnect command, the calling thread sleeps 500 ms
                    // before the GATT link is closed.
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                    BleManager.getInstance(App.mApp).close(BotanyLightDevice.macAddress);
                    // The device is removed from the registry and macAddress is cleared, so
                    // getView stops marking that row.
                    DeviceConnectedBus.getInstance(getBaseContext()).removeDevice(BotanyLightDevice.macAddress);
                    BotanyLightDevice.macAddress = "";
                    adapter.notifyDataSetChanged();
                }
                // The new connect waits one second after the old link is torn down; the tapped
                // address is taken now, as the list may be cleared or shortened in between.
                final String address = deviceList.get(position).getAddress();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared just before the new connect, so later disconnects
                        // restart scanning again.
                        isListClickChangeing = false;
                        BleManager.getInstance(App.mApp).connectDevice(address);
                    }
                },1000);
                mProgressDialog.show();
                mProgressDialog.setCancelable(true);
                mProgressDialog.setMessage(getString(R.string.connectingDevice));
                Log.d(TAG, "尝试连接" + deviceList.get(position).getAddress());
            }
        });
        device_RV.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // The address is read while the long press is handled, because the rename callback
                // runs later, after the list may have changed.
                final String address = deviceList.get(position).getAddress();
                RenameDialog renameDialog = new RenameDialog(DeviceListActivity.this);
                renameDialog.setRenameCallback(new RenameDialog.RenameCallback() {
                    @Override
                    public void rename(String string) {
                        // Saved under the device address in the "LEDCONTROL" store, which getView
                        // reads back for the label.
                        new SharedPreferenceUtil(getApplicationContext()).saveData("LEDCONTROL", address, string);
                        adapter.notifyDataSetChanged();
                    }
                });
                renameDialog.show();
                // Returning true consumes the long press, so the normal click does not also fire.
                return true;
            }
        });

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unRegisterBleCallback();
                DeviceListActivity.this.finish();
            }
        });
        findViewById(R.id.refresh_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(DeviceListActivity.this, R.string.SearchDevice, Toast.LENGTH_SHORT).show();
                if(DeviceConnectedBus.getInstance(DeviceListActivity.this).getDevice(
                        BotanyLightDevice.macAddress) != null){
                    // Refresh keeps only the connected device. Walking backward keeps indexes
                    // valid while removing. For example, with [A, B, C] and B connected, C and
                    // then A are removed.
                    for (int i = deviceList.size() - 1; i >= 0; i --) {
                        if (!deviceList.get(i).getAddress().equals(BotanyLightDevice.macAddress))
                            deviceList.remove(i);
                    }
                }else{
                    deviceList.clear();
                }
                adapter.notifyDataSetChanged();
                // The list refills through scanDeviceSuccess as results arrive.
                BleManager.getInstance(App.mApp).scanDevice(BotanyLightDevice.DEVICE_NAME);
            }
        });
    }

    @Override
    protected void stopScan() {
        Log.d(TAG,"停止扫描: mainActivity");

    }

    @Override
    protected void scanDeviceSuccess(BluetoothDevice device) {
        // BluetoothDevice equality compares addresses, so repeated scan hits for the same device
        // add only one row.
        if(!deviceList.contains(device)){
            deviceList.add(device);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void connectedSuccess(BluetoothGatt bluetoothGatt) {
        //连接成功
        bluetoothGatt.requestMtu(32);
        botanyLightDevice = new BotanyLightDevice(this, bluetoothGatt);
        mProgressDialog.dismiss();
        // The device is registered and macAddress is set before notifyDataSetChanged, so getView's
        // connected check passes for this row.
        DeviceConnectedBus.getInstance(getApplicationContext()).addDevice(botanyLightDevice);
        //停止扫描
        BleManager.getInstance(App.mApp).stopScan();
        BotanyLightDevice.macAddress = bluetoothGatt.getDevice().getAddress();
        adapter.notifyDataSetChanged();
        //打开通知
        botanyLightDevice.setNotification(true);
        //通知开启完成后同步时间并关闭页面
        botanyLightDevice.setNotificationFilsh(new NotificationFilsh() {
            @Override
            public void notificationFilsh(String macAddress) {
                // Runs only after the notification setup has finished. The time is sent, and the
                // screen closes two seconds after the toast.
                botanyLightDevice.setCurreTime(null);
                Toast.makeText(DeviceListActivity.this, R.string.connectedSuccessfully, Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DeviceListActivity.this.finish();
                    }
                }, 2000);
            }
        });
    }

    @Override
    protected void disConnected(BluetoothGatt bluetoothGatt) {
        // After an unexpected disconnect the scan restarts; during a tap-started switch it is
        // skipped.
        if(!isListClickChangeing){
            BleManager.getInstance(App.mApp).scanDevice(BotanyLightDevice.DEVICE_NAME);
        }
    }

    @Override
    protected void connectError(BluetoothGatt bluetoothGatt) {
        try {
            // Exceptions from dismiss are ignored, so the rescan and the failure toast still run.
            mProgressDialog.dismiss();
        }catch (Exception e){

        }
        BleManager.getInstance(App.mApp).scanDevice(BotanyLightDevice.DEVICE_NAME);
        Toast.makeText(this,getString(R.string.connectingDeviceFail), Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean  onKeyDown(int keyCode, KeyEvent event) {
        // Back is only watched: the callback is unregistered and any scan stopped, then the
        // default handling still runs because the event is passed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            unRegisterBleCallback();
            if (BleManager.getInstance(this).isScan()) {
                BleManager.getInstance(this).stopScan();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void bluetoothCallback(boolean OnOff) {
        Log.d(TAG, "bluetoothCallback: 1");
        //蓝牙开启时重新扫描，关闭时清除UI界面数据
        if(OnOff){
            mProgressDialog.setMessage(getString(R.string.SearchDevice));
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
            // The "searching" dialog shown here stays up until the user cancels it or a connection
            // closes it.
            BleManager.getInstance(App.mApp).scanDevice(BotanyLightDevice.DEVICE_NAME);
        }else {
            Log.d(TAG, "bluetoothCallback: ");
            // Clearing macAddress and the list means no row shows as connected while Bluetooth is
            // off.
            BotanyLightDevice.macAddress = "";
            deviceList.clear();
            adapter.notifyDataSetChanged();
        }
    }

    class DeviceListAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return deviceList.size();
        }

        @Override
        public Object getItem(int i) {
            return deviceList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The item id is just the position, so ids shift when rows are removed.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row view is inflated on every call; the recycled view argument is not reused.
            View device_Item = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_botany_device, viewGroup,false);
            if(sharedPreferenceUtil == null)
                sharedPreferenceUtil = new SharedPreferenceUtil(getApplicationContext());
            // A saved custom name takes the place of the advertised name. When the lookup gives
            // null, the device's own name is shown.
            String getName = (String)sharedPreferenceUtil.getData("LEDCONTROL",deviceList.get(i).getAddress(),0);
            if(getName == null) {
                ((TextView) device_Item.findViewById(R.id.tv_device_name)).setText(deviceList.get(i).getName());
            }else {
                ((TextView) device_Item.findViewById(R.id.tv_device_name)).setText(getName);
            }
            ((TextView)device_Item.findViewById(R.id.tv_device_mac)).setText(deviceList.get(i).getAddress());
            // The connected icon needs both a matching macAddress and a live registry entry. This
            // is why teardown clears both.
            if(deviceList.get(i).getAddress().equals(BotanyLightDevice.macAddress) &&
                 DeviceConnectedBus.getInstance(DeviceListActivity.this).getDevice(
                         BotanyLightDevice.macAddress) != null){
                device_Item.findViewById(R.id.iv_connect_state).setVisibility(View.VISIBLE);
            }else{
                device_Item.findViewById(R.id.iv_connect_state).setVisibility(View.INVISIBLE);
            }
            return device_Item;
        }

    }

}
