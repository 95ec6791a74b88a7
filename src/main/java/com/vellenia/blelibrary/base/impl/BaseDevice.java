/*
 * Ties one BLE peripheral, identified by the MAC address of the BluetoothGatt it is built with, to
 * the shared BleManager; the constructor registers a callback helper that ignores events from
 * other addresses and notifications from other characteristics than getNotifyUUID(). Commands go
 * from hex strings through writeData to the write characteristic, one at a time, with up to four
 * attempts. Notifications flow into the final analysisData, which feeds a real-time listener and
 * the analyzer of the last sendCommand, and ends that request once frames stop for 500 ms.
 * cleanObject unregisters the helper from the shared manager.
 */
package com.vellenia.blelibrary.base.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.vellenia.blelibrary.BleManager;
import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.blelibrary.base.interfaces.AnalyticDataInterface;
import com.vellenia.blelibrary.base.interfaces.DeviceInterface;
import com.vellenia.blelibrary.base.interfaces.NotificationFilsh;
import com.vellenia.blelibrary.server.BleCallbackHelper;
import com.vellenia.blelibrary.server.BleCallbackInterface;
import com.vellenia.blelibrary.utils.LogUtils;
import com.vellenia.blelibrary.utils.StringHexUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Subclasses supply the service, write and notify UUIDs as strings in the form UUID.fromString
 * accepts, since writes and notification setup parse them again on every call.
 */
public abstract class BaseDevice implements DeviceInterface{
    private final static String TAG="BaseDevice";
    public BleManager bleManager;
    private BleCallbackInterface bleCallbackInterface;
    /**
     * Non-null exactly while real-time polling runs, which is what isTimerRunning reports.
     */
    private Timer timer;
    /**
     * While set, receives every notification of this device as a hex string, independent of any
     * pending command.
     */
    private AnalyticDataInterface.RealTimeDataInterface mRealTimeDataInterface;
    /**
     * This return listener and the analyzer below belong to the request last passed to sendCommand
     * and are cleared together by mHandler once its reply goes quiet.
     */
    private AnalyticDataInterface.ReturnDataInterface mReturnDataInterface;
    private AnalyticDataInterface mAnalyticDataInterface;
    private final static int WHAT_RECEIVE_COMPLETE = 16;
    private final static int COMPLETE_DELAY = 500;
    /** The client characteristic configuration descriptor, which turns notifications on and off. */
    private final static UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Address that each callback from the shared BleManager must match before this object acts on
     * it.
     */
    public String mMac;
    public Context mContext;
    private BluetoothGatt bluetoothGatt;
    /**
     * 连接状态
     */
    private boolean bleConnectionStatus=false;
    public BluetoothDevice mBluetoothDevice;

    private NotificationFilsh notificationFilsh;

    public void setDeviceConnectStatusListener(DeviceConnectStatusListener listener) {
        this.listener = listener;
    }

    /**
     * Told of connection success and of disconnects reported by the stack, which arrive with
     * byUser false.
     */
    public DeviceConnectStatusListener listener;

    /**
     * 设备链接状态监听
     */
    public interface DeviceConnectStatusListener{
         void disconnect(boolean byUser);
         void connectSuccess();
    }

    /**
     * WHAT_RECEIVE_COMPLETE comes COMPLETE_DELAY ms after the reply's last frame (each frame
     * restarts the wait) and clears the pending request: it notifies receiveComplete once, then
     * drops both the listener and the analyzer so later packets are not parsed for it.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_RECEIVE_COMPLETE){
                if (mReturnDataInterface != null){
                    mReturnDataInterface.receiveComplete();
                    mReturnDataInterface = null;
                }
                if (mAnalyticDataInterface != null){
                    mAnalyticDataInterface = null;
                }
            }
        }
    };

    /**
     * 蓝牙回调
     */
    private BleCallbackHelper bleCallbackHelper = new BleCallbackHelper() {
        @Override
        public void notifyValueCallBack(String uuid, BluetoothGatt bluetoothGatte, byte[] notifyData) {
            super.notifyValueCallBack(uuid, bluetoothGatte, notifyData);
            // Parsing by analysisData runs before the external interface sees the same bytes.
            if (bluetoothGatte.getDevice().getAddress().equals(mMac)&&uuid.equalsIgnoreCase(getNotifyUUID())) {
                analysisData(uuid, bluetoothGatte, notifyData);
                if(bleCallbackInterface!=null){
                    bleCallbackInterface.notifyValueCallBack(uuid,bluetoothGatte,notifyData);
                }
            }
        }

        @Override
        public void  disConnectedCallBack(final BluetoothGatt bluetoothGatte) {
            super.disConnectedCallBack(bluetoothGatte);
            // Order matters: the external callback first, then the flag drops, then the listener,
            // then the subclass hook, so disConnected(gatt) already sees isBleConnectionStatus()
            // as false.
            if (bluetoothGatte.getDevice().getAddress().equals(mMac)) {
                if(bleCallbackInterface!=null){
                    bleCallbackInterface.disConnectedCallBack(bluetoothGatte);
                }
                bleConnectionStatus=false;
                if(listener!=null)listener.disconnect(false);
                disConnected(bluetoothGatte);
            }
        }

        @Override
        public void connectedSuccessCallBack(BluetoothGatt bluetoothGatte) {
            if (bluetoothGatte.getDevice().getAddress().equals(mMac)) {
                // listener.connectSuccess sits inside this check, so it fires only when a
                // BleCallbackInterface is also set, and it runs before the flag is set, so the
                // listener still reads isBleConnectionStatus() as false.
                if(bleCallbackInterface!=null) {
                    bleCallbackInterface.connectedSuccessCallBack(bluetoothGatte);
                    if(listener!=null)listener.connectSuccess();
                }
                bleConnectionStatus=true;
            }
        }


        @Override
        public void onError(BluetoothGatt bluetoothGatte) {
            super.onError(bluetoothGatte);
            // Errors mark the device disconnected and run the subclass hook, but neither
            // bleCallbackInterface nor the status listener is told; restart errors below behave
            // the same way.
            if (bluetoothGatte.getDevice().getAddress().equals(mMac)) {
                bleConnectionStatus=false;
                disConnected(bluetoothGatte);
            }
        }

        @Override
        public void onRestartError(BluetoothGatt bluetoothGatte) {
            super.onRestartError(bluetoothGatte);
            if (bluetoothGatte.getDevice().getAddress().equals(mMac)) {
                bleConnectionStatus=false;
                disConnected(bluetoothGatte);
            }
        }
    };
    /**
     * 无此设备或设备断开时
     */
    @Deprecated
    public void disConnected(){}

    /**
     * 无此设备或设备断开时
     * @param bluetoothGatte gatte
     */
    public void disConnected(BluetoothGatt bluetoothGatte){}




    /**
     * Until this runs, the shared manager keeps calling into this object through the helper the
     * constructor registered.
     */
    public void cleanObject() {
        bleManager.unRegisterCallback(bleCallbackHelper);
    }

    /**
     * Afterwards writeData and notification setup take their null-gatt branch and report
     * noBluetoothGatt until setBluetoothGatt supplies a new gatt.
     */
    public void cleanBluetoothGatt(){
        bluetoothGatt = null;
    }


    /**
     * gatt must be non-null, since its device address becomes mMac; the two Handler fields are
     * created before this body runs, on the looper of the constructing thread.
     */
    public BaseDevice(Context context, BluetoothGatt gatt) {
        this.mContext=context;
        mMac = gatt.getDevice().getAddress();
        bleManager=BleManager.getInstance(context);
        bluetoothGatt = gatt;
        mBluetoothDevice=gatt.getDevice();
        // Registration comes last, so mMac is already set when the helper begins filtering events.
        bleManager.registerCallback(bleCallbackHelper);

    }
    public void setBleCallbackInterface(BleCallbackInterface bleCallbackInterface) {
        this.bleCallbackInterface = bleCallbackInterface;

    }
    public abstract String getNotifyUUID();

    public abstract String getWriteUUID();

    public abstract String getServiceUUID();

    public boolean isBleConnectionStatus() {
        return bleConnectionStatus;
    }

    @Override
    public boolean isTimerRunning() {
        return timer!=null;
    }
    @Override
    public void stopRealTime(){
        // Cancels polling, drops the real-time listener so notifications stop reaching it, and
        // nulls the timer so a later startRealTime builds a fresh one.
        if (timer != null) {
            timer.cancel();
            mRealTimeDataInterface = null;
            timer = null;
        }
    }

    /**
     * Runs on the Timer's background thread once per period; subclasses override it to poll the
     * device.
     */
    public void realTimeSynchronization(){}

    @Override
    public void startRealTime(long delay, AnalyticDataInterface.RealTimeDataInterface realtimeDataInterface) {
        // The listener is replaced on every call, but a running timer is kept, so a second call
        // with another delay keeps the first period; call stopRealTime first to change the rate.
        this.mRealTimeDataInterface = realtimeDataInterface;
        if (timer == null) {
            timer = new Timer();
            // The first run is immediate, then one every delay ms; java.util.Timer rejects a
            // period of zero or less with IllegalArgumentException.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    realTimeSynchronization();
                }
            }, 0, delay);
        }
    }

    /**
     * 设置是否开启监听
     */
    public void setNotification(final boolean notification) {
        // Two delays on the calling thread's looper: 500 ms before the notify characteristic is
        // switched, then 300 ms more before NotificationFilsh gets the notify UUID, about 800 ms
        // after this call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setCharacteristicNotification(getNotifyUUID(), notification);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (notificationFilsh != null) {
                            notificationFilsh.notificationFilsh(getNotifyUUID());
                        }
                    }
                }, 300);
            }
        }, 500);
    }

    public void setNotificationFilsh(NotificationFilsh notificationFilsh) {
        this.notificationFilsh = notificationFilsh;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    /**
     * 开启关闭监听 Indication
     *
     * @param uuid   开启关闭监听的UUID
     * @param enable 是否是打开监听
     */
    private void setCharacteristicNotificationIndicate(String uuid, boolean enable) {

        // Mirrors setCharacteristicNotification, but when enabling it writes
        // ENABLE_INDICATION_VALUE into the client configuration descriptor.
        if (bluetoothGatt != null) {
            BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(getServiceUUID()));
            if (gattService != null) {
                BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(uuid));
                boolean isEnableNotification = bluetoothGatt.setCharacteristicNotification(gattCharacteristic, enable);
                Log.d("BaseDevice", "permisiion=" + gattCharacteristic.getProperties());

                List<BluetoothGattDescriptor> descriptors = gattCharacteristic.getDescriptors();
                for (BluetoothGattDescriptor gattDescriptor : descriptors) {
                    if (CLIENT_CONFIG.equals(gattDescriptor.getUuid())) {
                        if (enable) {

                            gattDescriptor.getPermissions();
                            gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);


                        } else {
                            gattDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

                        }
                        boolean success = bluetoothGatt.writeDescriptor(gattDescriptor);
                        Log.d("BaseDevice", "success==" + success);

                    }
                }

            } else {
                Log.e(TAG, "没有发现服务");
                // A missing service counts as a failed connection: the gatt goes to
                // remodeAutoConnectedGatt and the device is removed from DeviceConnectedBus before
                // noDiscoverServer is reported.
                BleManager.getInstance(mContext).remodeAutoConnectedGatt(bluetoothGatt);

                DeviceConnectedBus.getInstance(mContext).removeDevice(mMac);
                if (bleCallbackInterface != null) {
                    bleCallbackInterface.noDiscoverServer(bluetoothGatt);
                }
            }


        } else {
            Log.e(TAG, "连接池中没有找到Gatt==bluetoothGatte==" + bluetoothGatt);
            if (bleCallbackInterface != null) {
                bleCallbackInterface.noBluetoothGatt();
            }
        }

    }


    private void setCharacteristicNotification(String uuid, boolean enable) {

        // Enabling takes two steps: setCharacteristicNotification only turns on local delivery,
        // while the descriptor write asks the peripheral to send; a characteristic without a
        // client configuration descriptor gets only the local step.
        if (bluetoothGatt != null) {
            BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(getServiceUUID()));
            if (gattService != null) {
                BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(uuid));
                // A missing notify characteristic returns silently, with no callback, unlike a
                // missing service.
                if (gattCharacteristic == null) {
                    return;
                }
                boolean isEnableNotification = bluetoothGatt.setCharacteristicNotification(gattCharacteristic, enable);
                int permisiion = gattCharacteristic.getProperties();

                List<BluetoothGattDescriptor> descriptors = gattCharacteristic.getDescriptors();
                for (int i = 0; i < descriptors.size(); i++) {
                    BluetoothGattDescriptor gattDescriptor = descriptors.get(i);
                    if (CLIENT_CONFIG.equals(gattDescriptor.getUuid())) {
                        if (enable) {
                            gattDescriptor.getPermissions();
                            gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);


                        } else {
                            gattDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

                        }
                        // Only the client configuration descriptor takes the notification value, so
                        // one descriptor write is issued and no other descriptor is overwritten.
                        boolean success = bluetoothGatt.writeDescriptor(gattDescriptor);
                        LogUtils.debug("BaeDevice", "success=" + success);

                    }
                }

            } else {
                BleManager.getInstance(mContext).remodeAutoConnectedGatt(bluetoothGatt);

                DeviceConnectedBus.getInstance(mContext).removeDevice(mMac);
                Log.e(TAG, "没有发现服务");
                if (bleCallbackInterface != null) {
                    bleCallbackInterface.noDiscoverServer(bluetoothGatt);
                }
            }


        } else {
            Log.e(TAG, "连接池中没有找到Gatt==bluetoothGatte==" + bluetoothGatt);
            if (bleCallbackInterface != null) {
                bleCallbackInterface.noBluetoothGatt();
            }
        }

    }


    /**
     * 发送指令
     *
     * <p>
     * 该方法不需要判空,null时不做回调
     *
     * @param commandHex        发送的指令头
     * @param analyticDataInterface analyticDataInterface 该参数可以为空,为空时不获取返回值
     * @return 是否发送成功
     */
    protected <T> boolean sendCommand(String commandHex,boolean spiltData ,AnalyticDataInterface.ReturnDataInterface<T> returnDataInterface, AnalyticDataInterface<T> analyticDataInterface) {
        // These replace any earlier request's listener and analyzer without calling its
        // receiveComplete, and they stay set even when the write below fails.
        mReturnDataInterface = returnDataInterface;
        mAnalyticDataInterface = analyticDataInterface;
        bleManager.setiSpiltData(spiltData);
        byte[] bytes = StringHexUtils.hexStr2Bytes(commandHex);

        return writeData(bytes);
    }

    /**
     * 发送指令
     * <p>
     * 该方法不需要判空,null时不做回调
     *
     * @param commandHex        发送的指令头
     * @param analyticDataInterface analyticDataInterface 该参数可以为空,为空时不获取返回值
     * @return 是否发送成功
     */
    protected <T> boolean sendCommand(String commandHex, AnalyticDataInterface.ReturnDataInterface<T> returnDataInterface, AnalyticDataInterface<T> analyticDataInterface) {
      return   sendCommand(commandHex,false,returnDataInterface,analyticDataInterface);
    }

    /**
     * Send lock: false from the moment a write starts until it succeeds, or until handler's
     * message arrives 20 ms after a final failure; while false, writeData sends nothing and
     * returns false.
     */
    private boolean isOk=true;
    // 写入失败时延迟 20ms 解除发送锁
    private   Handler handler=new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // Any message frees the lock, because dispatchMessage does not check msg.what.
            isOk=true;
        }
    };

    /**
     * 底层向设备写数据（未分包）
     *
     * @param bytes bytes
     * @return 是否写入成功
     */
    private boolean writeData(byte[] bytes) {
        // A rejected call does not queue the bytes; the caller gets false and must send again.
        if(!isOk){
            System.out.println("sjty APP发送数据-- 上一条数据发送中"+StringHexUtils.Bytes2HexString(bytes));
            return false;
        }
        // The lock is taken only once the write characteristic is found, so the early-return
        // branches below leave it free for later writes.
        if (bluetoothGatt != null) {
            BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(getServiceUUID()));
            if (gattService != null) {
                BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(getWriteUUID()));
                if (gattCharacteristic != null) {
                    isOk=false;
                    gattCharacteristic.setValue(bytes);
                    boolean isSuccess =false;
                    // Retry trace: write 1 fails, i becomes 2, sleep 40 ms; write 2 fails, sleep
                    // 60 ms; write 3 fails, sleep 80 ms; write 4 runs with i = 4, so i > 3 ends
                    // the loop. That is at most four writes and 180 ms of sleep on the calling
                    // thread.
                    int i=1;
                    while(true){
                        isSuccess=bluetoothGatt.writeCharacteristic(gattCharacteristic);

                        if(isSuccess||i>3){
                            System.out.println("sjty APP发送数据--- "+StringHexUtils.Bytes2HexString(bytes)+"---"+(isSuccess?"success":"false"));
                            break;
                        }else{
                            System.out.println("sjty APP发送数据--- "+StringHexUtils.Bytes2HexString(bytes)+" 失败自动重发"+i);
                        }
                        i++;
                        try {
                            Thread.sleep(i*20l);
                        }catch (Exception e){

                        }


                    }
                    // After a final failure the lock stays taken for 20 ms more; after a success
                    // any pending release message is removed and the lock is freed at once.
                    if(!isSuccess){
                        handler.sendEmptyMessageDelayed(0,20);
                    }else{
                        handler.removeMessages(0);
                        isOk=true;
                    }
                    return isSuccess;
                } else {
                    // Handled like a missing service, except that it is reported as
                    // noWriteCharacteristic.
                    Log.e(TAG, "服务中没有发现写的特性");
                    BleManager.getInstance(mContext).remodeAutoConnectedGatt(bluetoothGatt);

                    DeviceConnectedBus.getInstance(mContext).removeDevice(mMac);
                    if (bleCallbackInterface != null) {
                        bleCallbackInterface.noWriteCharacteristic(bluetoothGatt);
                    }
                    return false;
                }
            } else {
                Log.e(TAG, "没有发现服务");
                BleManager.getInstance(mContext).remodeAutoConnectedGatt(bluetoothGatt);
                DeviceConnectedBus.getInstance(mContext).removeDevice(mMac);
                if (bleCallbackInterface != null) {
                    bleCallbackInterface.noDiscoverServer(bluetoothGatt);
                }
                return false;
            }
        } else {
            // Only noBluetoothGatt is reported here; the device is not removed from
            // DeviceConnectedBus.
            Log.e(TAG, "连接池中没有找到Gatt==bluetoothGatte==" + bluetoothGatt);
            if (bleCallbackInterface != null) {
                bleCallbackInterface.noBluetoothGatt();
            }
            return false;
        }

    }


    /**
     * 子类重写何时何种方式获得返回值
     *
     * @param bluetoothGatte 设备来源
     * @param aNotifyData    返回byte
     * @param uuid
     */
    public void analysisData(String uuid, byte[] aNotifyData, BluetoothGatt bluetoothGatte) {

    }

    /**
     * 子类重写何时何种方式获得返回值 该方法已经过期,请使用void analysisData(String uuid, byte[] aNotifyData, BluetoothGatt bluetoothGatte), 本方法传递的第三个参数是String:bluetoothGatte.getDevice().getName()
     *
     * @param deviceName     设备名称
     * @param aNotifyData    返回byte
     * @param uuid
     */
    @Deprecated
    public void analysisData(String uuid, byte[] aNotifyData, String deviceName) {

    }



    /**
     * @param bluetoothGatte 设备来源
     * @param aNotifyData    比如蓝牙返回值byte[]类型
     */
    @Override
    public final <T>void analysisData(String uuid, BluetoothGatt bluetoothGatte, byte[] aNotifyData) {
        // The address is checked again because this method is public and can be called from
        // outside the callback helper.
        String smac = bluetoothGatte.getDevice().getAddress();
        if (mMac.equals(smac)) {
            String value = StringHexUtils.Bytes2HexString(aNotifyData);
            LogUtils.debug(TAG, "接收数据==" + value);
            // Every notification reaches the real-time listener first, whatever the analyzer check
            // below decides.
            if (mRealTimeDataInterface != null) {
                mRealTimeDataInterface.returnValue(value);
            }
            LogUtils.debug(TAG, "接收数据== mAnalyticDataInterface is null:" + (mAnalyticDataInterface == null) + "==" + (mAnalyticDataInterface == null ? "" : mAnalyticDataInterface
                    .getClass().getCanonicalName()));
            if (mAnalyticDataInterface != null) {

                // A value shorter than the analyzer's header returns here, which also skips both
                // subclass analysisData hooks at the end.
                if (value.length() < mAnalyticDataInterface.getTopString().length()) {
                    Log.e(TAG, "收到数据长度小于TopString长度");
                    return;
                }

                // Example: getTopString "A501" has four characters, so a value "a501ff" yields top
                // "a501", which matches ignoring case; the uuid must also equal notifiUuId, which
                // on the helper's path means the device's notify characteristic.
                String top = value.substring(0, mAnalyticDataInterface.getTopString().length());
                String notifuuid= mAnalyticDataInterface.notifiUuId();
                if (top.equalsIgnoreCase(mAnalyticDataInterface.getTopString())&&uuid.equalsIgnoreCase(notifuuid)) {

                    // Each matching frame is parsed on its own and passed to the return listener,
                    // so a multi-frame reply produces one returnValue per frame.
                    T t = (T) mAnalyticDataInterface.analyticData(value);
                    if (mReturnDataInterface != null) {
                        mReturnDataInterface.returnValue(t);
                    }
                    // Removing the message before posting restarts the 500 ms window, so
                    // receiveComplete comes 500 ms after the last matching frame, not the first.
                    mHandler.removeMessages(WHAT_RECEIVE_COMPLETE);
                    mHandler.sendEmptyMessageDelayed(WHAT_RECEIVE_COMPLETE, COMPLETE_DELAY);
                }
            }

            // Both subclass hooks run for every frame that passes the length check, whether or not
            // it matched the analyzer; the deprecated one, which gets the device name, runs first.
            analysisData(uuid, aNotifyData, bluetoothGatte.getDevice().getName());
            analysisData(uuid, aNotifyData, bluetoothGatte);
        }
    }

}
