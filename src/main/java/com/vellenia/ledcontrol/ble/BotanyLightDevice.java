/*
 * Drives a Bluetooth LE light with two brightness channels, kept as red and blue, over one GATT
 * service. Each setter builds a SendData packet from a one-byte opcode and hex-encoded one-byte
 * fields, writes it through BaseDevice.sendCommand, and records the new value in
 * botanyDeviceState. Setters that change light settings also queue a delayed F4 save command.
 * analysisData sorts incoming notifications by their hex prefix. It parses status replies,
 * reassembles the timer schedule from several packets, and decodes countdowns, then reports
 * results through the callback interfaces. The delays use android.os.Handler, so callers must run
 * on a thread that has a Looper.
 */
package com.vellenia.ledcontrol.ble;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.vellenia.blelibrary.base.impl.BaseDevice;
import com.vellenia.blelibrary.base.interfaces.AnalyticDataInterface;
import com.vellenia.blelibrary.utils.StringHexUtils;
import com.vellenia.ledcontrol.botany.bean.TimerLight;
import com.vellenia.ledcontrol.model.BotanyDeviceState;
import com.vellenia.ledcontrol.model.BuldDeviceState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Keeps a local copy of the device settings in botanyDeviceState, so the UI can read the last
 * requested or reported values without waiting for a reply.
 */
public class BotanyLightDevice extends BaseDevice implements Serializable, BuldDeviceState.Mode {
    public static final String TAG = "BotanyLightDevice:";

    private void init() {
    }

    public static final String[] DEVICE_NAME = {"Quasar","Arcadia"};

    /**
     * Static, so every instance shares one value; disconnect sends its own parameter, not this
     * field.
     */
    public static String macAddress = "";

    /**
     * The setters update this object as soon as they send a command, without waiting for any
     * reply. parseState later overwrites it with what the device reports.
     */
    BotanyDeviceState botanyDeviceState = new BotanyDeviceState();

    private QuertStateCallback quertStateCallback;
    private ParseTimerLightCallBack callBack;
    private OnUpdateUiListener updateUiListener;

    /**
     * Holds the last complete timer schedule handed to ParseTimerLightCallBack. It is cleared and
     * refilled in place, so a receiver that keeps the reference sees the next schedule replace the
     * old one.
     */
    private List<TimerLight> timerLightList = new ArrayList<>();
    /**
     * Collects entries while a multi-packet F6 reply arrives. It is copied into timerLightList
     * only once the schedule is complete.
     */
    private List<TimerLight> timerLightListTemp = new ArrayList<>();
    /**
     * Set when the packet for slot 00 arrives and cleared when the schedule is complete or a
     * packet is missed. Packets that arrive while it is false are ignored.
     */
    private boolean timerLightAdding = false;

    public BotanyDeviceState getBotanyDeviceState() {
        return botanyDeviceState;
    }

    /**
     * Commands are written to the characteristic returned here. The query parsers name
     * getNotifyUUID as the characteristic their replies come from, and both belong to the service
     * in getServiceUUID.
     */
    @Override
    public String getWriteUUID() {
        return "0000fff2-0000-1000-8000-00805f9b34fb";
    }

    @Override
    public String getServiceUUID() {
        return "0000fff0-0000-1000-8000-00805f9b34fb";
    }

    @Override
    public String getNotifyUUID() {
        return "0000fff1-0000-1000-8000-00805f9b34fb";
    }

    /**
     * init runs after BaseDevice has taken the context and GATT handle.
     */
    public BotanyLightDevice(Context context, BluetoothGatt gatt) {
        super(context, gatt);
        init();
    }

    /**
     * 设置开关状态
     *
     * @param onoff
     */
    public void setOnoff(boolean onoff, AnalyticDataInterface.ReturnDataInterface rdi) {
        // The state changes before the write, so it shows the requested value even if the command
        // never reaches the device.
        botanyDeviceState.onoff = onoff;
        SendData data = new SendData("F1");
        // One content byte: 1 for on, 0 for off.
        data.setContentStr(StringHexUtils.ten2SixteenOfOneByte(onoff ? 1 : 0));
        sendCommand(data.getSendCmd(), rdi, null);
        // Queues an F4 save 100 ms after this command.
        postSaveState();
    }

    /**
     * 设置亮度
     *
     * @param channel
     * @param brightness
     */
    public void setBrightness(int channel, int brightness, AnalyticDataInterface.ReturnDataInterface rdi) {
        // Channel 0 updates red; every other channel number updates blue. The channel number
        // itself is still sent unchanged.
        if (channel == 0) {
            botanyDeviceState.red = brightness;
        } else {
            botanyDeviceState.blue = brightness;
        }
        // Only the local mode changes here; no F8 mode command is sent, just the FA brightness
        // packet.
        botanyDeviceState.mode = BotanyDeviceState.Mode.normalMode;
        String channelStr = StringHexUtils.ten2SixteenOfOneByte(channel);
        String brightnessStr = StringHexUtils.ten2SixteenOfOneByte(brightness);
        SendData data = new SendData("FA");
        // Content is the channel byte followed by the brightness byte, so channel 1 at brightness
        // 200 sends the bytes 1 and 200.
        data.setContentStr(channelStr + brightnessStr);
        sendCommand(data.getSendCmd(), rdi, null);
        postSaveState();
    }

    /**
     * 设置定时时间
     */
    public void setTimer(int time, AnalyticDataInterface.ReturnDataInterface rdi) {
        // The time goes out as a single byte and is also stored locally.
        botanyDeviceState.timer = time;
        SendData data = new SendData("F9");
        data.setContentStr(StringHexUtils.ten2SixteenOfOneByte(time));
        sendCommand(data.getSendCmd(), rdi, null);
        postSaveState();
    }

    /**
     * 日照
     */
    public void setSunMode(AnalyticDataInterface.ReturnDataInterface returnDataInterface) {
        // The local mode changes at once, although the F8 command that switches the device into
        // this mode is sent only 600 ms later.
        botanyDeviceState.mode = BotanyDeviceState.Mode.sumMode;
        // Forty-eight half-hour points from 00:00 to 23:30. Both channels stay at 0 overnight,
        // rise to 255 around midday and fall back to 0 by evening.
        List<TimerLight> list = new ArrayList<>();
        list.add(new TimerLight(0, 0, 0, 0));
        list.add(new TimerLight(0, 30, 0, 0));
        list.add(new TimerLight(1, 0, 0, 0));
        list.add(new TimerLight(1, 30, 0, 0));
        list.add(new TimerLight(2, 0, 0, 0));
        list.add(new TimerLight(2, 30, 0, 0));
        list.add(new TimerLight(3, 0, 0, 0));
        list.add(new TimerLight(3, 30, 0, 0));
        list.add(new TimerLight(4, 0, 0, 0));
        list.add(new TimerLight(4, 30, 0, 0));
        list.add(new TimerLight(5, 0, 0, 0));
        list.add(new TimerLight(5, 30, 0, 0));
        list.add(new TimerLight(6, 0, 0, 12));
        list.add(new TimerLight(6, 30, 12, 38));
        list.add(new TimerLight(7, 0, 25, 63));
        list.add(new TimerLight(7, 30, 38, 89));
        list.add(new TimerLight(8, 0, 63, 114));
        list.add(new TimerLight(8, 30, 89, 140));
        list.add(new TimerLight(9, 0, 114, 165));
        list.add(new TimerLight(9, 30, 140, 191));
        list.add(new TimerLight(10, 0, 165, 216));
        list.add(new TimerLight(10, 30, 191, 242));
        list.add(new TimerLight(11, 0, 216, 255));
        list.add(new TimerLight(11, 30, 242, 255));
        list.add(new TimerLight(12, 0, 255, 255));
        list.add(new TimerLight(12, 30, 255, 242));
        list.add(new TimerLight(13, 0, 255, 216));
        list.add(new TimerLight(13, 30, 242, 191));
        list.add(new TimerLight(14, 0, 216, 165));
        list.add(new TimerLight(14, 30, 191, 140));
        list.add(new TimerLight(15, 0, 165, 114));
        list.add(new TimerLight(15, 30, 140, 89));
        list.add(new TimerLight(16, 0, 114, 63));
        list.add(new TimerLight(16, 30, 89, 38));
        list.add(new TimerLight(17, 0, 63, 12));
        list.add(new TimerLight(17, 30, 38, 0));
        list.add(new TimerLight(18, 0, 12, 0));
        list.add(new TimerLight(18, 30, 0, 0));
        list.add(new TimerLight(19, 0, 0, 0));
        list.add(new TimerLight(19, 30, 0, 0));
        list.add(new TimerLight(20, 0, 0, 0));
        list.add(new TimerLight(20, 30, 0, 0));
        list.add(new TimerLight(21, 0, 0, 0));
        list.add(new TimerLight(21, 30, 0, 0));
        list.add(new TimerLight(22, 0, 0, 0));
        list.add(new TimerLight(22, 30, 0, 0));
        list.add(new TimerLight(23, 0, 0, 0));
        list.add(new TimerLight(23, 30, 0, 0));
        // A no-argument Handler binds to the calling thread's Looper, and all the delayed sends
        // below run on that thread.
        Handler handler = new Handler();
        // Twelve packets of four slots cover the 48 points exactly, so here every slot is filled
        // and every count byte is 8+4+2+1 = 15.
        for (int i = 0; i < 12; i++) {
            // The opcode here is FD, while sendTimerLights sends custom schedules with F3; both
            // use the same slot layout.
            final SendData data = new SendData("FD");
            String content = "";
            int count = 0;
            int index = 0;
            // Each slot is five bytes: slot index, hour, minute, red and blue. A missing entry
            // still sends its index followed by four zeros and adds nothing to count.
            if (list.size() > i * 4 + 0) {
                index = i * 4;
                count += 8;
                TimerLight timerLight = list.get(index);
                content += StringHexUtils.ten2SixteenOfOneByte(index);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.hour);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.minute);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.red);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.blue);
            } else {
                content += StringHexUtils.ten2SixteenOfOneByte(i * 4 + 0);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
            }
            if (list.size() > i * 4 + 1) {
                index = i * 4 + 1;
                count += 4;
                TimerLight timerLight = list.get(index);
                content += StringHexUtils.ten2SixteenOfOneByte(index);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.hour);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.minute);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.red);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.blue);
            } else {
                index = i * 4 + 1;
                content += StringHexUtils.ten2SixteenOfOneByte(i * 4 + 1);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
            }
            if (list.size() > i * 4 + 2) {
                index = i * 4 + 2;
                count += 2;
                TimerLight timerLight = list.get(index);
                content += StringHexUtils.ten2SixteenOfOneByte(index);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.hour);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.minute);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.red);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.blue);
            } else {
                index = i * 4 + 2;
                content += StringHexUtils.ten2SixteenOfOneByte(i * 4 + 2);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
            }
            if (list.size() > i * 4 + 3) {
                index = i * 4 + 3;
                count += 1;
                TimerLight timerLight = list.get(index);
                content += StringHexUtils.ten2SixteenOfOneByte(index);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.hour);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.minute);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.red);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.blue);
            } else {
                index = i * 4 + 3;
                content += StringHexUtils.ten2SixteenOfOneByte(i * 4 + 3);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
            }
            // The trailing byte is a bit mask of the filled slots. It is 15 for a full packet, and
            // only prefix patterns such as 8, 12 and 14 can occur because the list is filled in
            // order.
            content += StringHexUtils.ten2SixteenOfOneByte(count);
            data.setContentStr(content);
            // The packets go out at 0, 50, … 550 ms, so each write starts after the previous one.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendCommand(data.getSendCmd(), null, null);
                }
            }, i * 50);
        }
        // The mode switch goes at 600 ms, after the last packet at 550 ms. Its postSaveState then
        // sends F4 at about 700 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SendData data = new SendData("F8");
                data.setContentStr(StringHexUtils.ten2SixteenOfOneByte(BotanyDeviceState.Mode.sumMode));
                sendCommand(data.getSendCmd(), returnDataInterface, null);
                postSaveState();
            }
        }, 300 * 2);
    }

    /**
     * @param mode <0~3 定时模式 ,4日照模式>
     */
    public void setMode(int mode, AnalyticDataInterface.ReturnDataInterface rdi) {
        // Stored locally as given; the device receives the same value as one byte.
        botanyDeviceState.mode = mode;
        SendData data = new SendData("F8");
        data.setContentStr(StringHexUtils.ten2SixteenOfOneByte(mode));
        sendCommand(data.getSendCmd(), rdi, null);
        postSaveState();
    }

    /**
     * 同步手机时间; the year goes out as its last two digits, one byte like every other field.
     */
    public void setCurreTime(AnalyticDataInterface.ReturnDataInterface rdi) {
        // Calendar.MONTH counts from 0, hence the +1, so January goes out as 1. DAY_OF_WEEK
        // follows Calendar, with Sunday as 1 and Saturday as 7.
        Calendar calendar = Calendar.getInstance();
        SendData data = new SendData("F2");
        data.setContentStr(
                StringHexUtils.ten2SixteenOfOneByte(calendar.get(Calendar.YEAR) % 100) +
                        StringHexUtils.ten2SixteenOfOneByte(calendar.get(Calendar.MONTH) + 1) +
                        StringHexUtils.ten2SixteenOfOneByte(calendar.get(Calendar.DAY_OF_MONTH)) +
                        StringHexUtils.ten2SixteenOfOneByte(calendar.get(Calendar.DAY_OF_WEEK)) +
                        StringHexUtils.ten2SixteenOfOneByte(calendar.get(Calendar.HOUR_OF_DAY)) +
                        StringHexUtils.ten2SixteenOfOneByte(calendar.get(Calendar.MINUTE)) +
                        StringHexUtils.ten2SixteenOfOneByte(calendar.get(Calendar.SECOND)));
        // Seven content bytes in the order year, month, day, weekday, hour, minute, second.
        sendCommand(data.getSendCmd(), rdi, null);
        postSaveState();
    }

    /**
     * 清空所有定时
     */
    public void setClearTimer(AnalyticDataInterface.ReturnDataInterface rdi) {
        // Clears every timer slot on the device. Unlike the setters, it queues no save.
        SendData data = new SendData("F7");
        data.setContentStr("00");
        sendCommand(data.getSendCmd(), rdi, null);
    }

    /**
     * 下发定时灯光参数
     *
     * @param list
     */
    public <T> void sendTimerLights(List<TimerLight> list) {
        // The clear is written first. Thread.sleep then blocks the calling thread for 100 ms
        // before any F3 packet is queued, so the clear reaches the device ahead of them.
        setClearTimer(null);
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the first 48 entries can be sent. A shorter list is zero-filled: with 10 entries,
        // packet 2 carries slots 8 and 9 with mask 12, and packets 3 to 11 carry mask 0.
        for (int i = 0; i < 12; i++) {
            final SendData data = new SendData("F3");
            String content = "";
            int count = 0;
            int index = 0;
            if (list.size() > i * 4 + 0) {
                index = i * 4;
                count += 8;
                TimerLight timerLight = list.get(index);
                content += StringHexUtils.ten2SixteenOfOneByte(index);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.hour);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.minute);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.red);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.blue);
            } else {
                content += StringHexUtils.ten2SixteenOfOneByte(i * 4 + 0);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
            }
            if (list.size() > i * 4 + 1) {
                index = i * 4 + 1;
                count += 4;
                TimerLight timerLight = list.get(index);
                content += StringHexUtils.ten2SixteenOfOneByte(index);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.hour);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.minute);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.red);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.blue);
            } else {
                index = i * 4 + 1;
                content += StringHexUtils.ten2SixteenOfOneByte(i * 4 + 1);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
            }
            if (list.size() > i * 4 + 2) {
                index = i * 4 + 2;
                count += 2;
                TimerLight timerLight = list.get(index);
                content += StringHexUtils.ten2SixteenOfOneByte(index);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.hour);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.minute);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.red);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.blue);
            } else {
                index = i * 4 + 2;
                content += StringHexUtils.ten2SixteenOfOneByte(i * 4 + 2);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
            }
            if (list.size() > i * 4 + 3) {
                index = i * 4 + 3;
                count += 1;
                TimerLight timerLight = list.get(index);
                content += StringHexUtils.ten2SixteenOfOneByte(index);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.hour);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.minute);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.red);
                content += StringHexUtils.ten2SixteenOfOneByte(timerLight.blue);
            } else {
                index = i * 4 + 3;
                content += StringHexUtils.ten2SixteenOfOneByte(i * 4 + 3);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
                content += StringHexUtils.ten2SixteenOfOneByte(0);
            }
            content += StringHexUtils.ten2SixteenOfOneByte(count);
            data.setContentStr(content);
            // A new Handler is made for each packet, but all of them post to the calling thread's
            // Looper with delays of i*50 ms.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The parser returns the raw hex string cast to T. Its top string is empty, so
                    // no reply prefix is named for these packets.
                    sendCommand(data.getSendCmd(), null, new AnalyticDataInterface<T>() {
                        @Override
                        public String notifiUuId() {
                            return getNotifyUUID();
                        }

                        @Override
                        public T analyticData(String data) {
                            return (T) data;
                        }

                        @Override
                        public String getTopString() {
                            return "";
                        }
                    });
                }
            }, i * 50);
        }
        // The runnable fires at 500 ms and calls postSaveState, which adds another 100 ms. The F4
        // save therefore goes at about 600 ms, after the last F3 packet at 550 ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                postSaveState();
            }
        }, 5 * 100);
    }

    /**
     * 获取开关、模式、定时、红蓝亮度
     *
     */
    public void queryState(AnalyticDataInterface.ReturnDataInterface rdi) {
        // The parser matches replies starting with BBF5 and passes the raw hex to rdi unchanged.
        // Decoding into botanyDeviceState happens separately in parseState, called from
        // analysisData.
        SendData data = new SendData("F5");
        data.setContentStr("0");
        sendCommand(data.getSendCmd(), rdi, new AnalyticDataInterface() {

            @Override
            public String notifiUuId() {
                return getNotifyUUID();
            }

            @Override
            public Object analyticData(String data) {
                Log.d(TAG, "接收到了数据 666<<<<<<<<<<<<<<" + data);
                return data;
            }

            @Override
            public String getTopString() {
                return "BBF5";
            }
        });

    }

    /**
     * 获取定时灯光
     */
    public void queryTimerState(AnalyticDataInterface.ReturnDataInterface rdi) {
        // The parser hands rdi the raw BBF6 hex. The full schedule, spread over several packets,
        // is rebuilt in parseTimerLight, which analysisData calls.
        SendData data = new SendData("F6");
        data.setContentStr("0");
        sendCommand(data.getSendCmd(), rdi, new AnalyticDataInterface() {

            @Override
            public String notifiUuId() {
                return getNotifyUUID();
            }

            @Override
            public Object analyticData(String data) {
                Log.d(TAG, "接收到了数据 666<<<<<<<<<<<<<<" + data);
                return data;
            }

            @Override
            public String getTopString() {
                return "BBF6";
            }
        });
    }

    /**
     * 断开蓝牙连接
     *
     * @param macAddress
     */
    public void disconnect(String macAddress, AnalyticDataInterface.ReturnDataInterface rdi) {
        // The content is the macAddress argument as given, not the static field, and no save
        // follows.
        SendData data = new SendData("FC");
        data.setContentStr(macAddress);
        Log.d(TAG,"CarLightDevice发送指令断开蓝牙>>>>>>>>>>>" + data.getSendCmd());
        sendCommand(data.getSendCmd(), rdi, null);
    }

    /**
     * Delays the save by 100 ms so that it is written after the command that just went out.
     */
    private void postSaveState() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                saveState(null);
            }
        }, 100);
    }

    /**
     * 保存灯光设置
     */
    public void saveState(AnalyticDataInterface.ReturnDataInterface rdi) {
        // Setters reach this through postSaveState with a null rdi; callers can also invoke it
        // directly to get the reply.
        SendData data = new SendData("F4");
        data.setContentStr("0");
        Log.d(TAG,"CarLightDevice发送指令保存状态>>>>>>>>>>>>>>>>>>" + data.getSendCmd());
        sendCommand(data.getSendCmd(), rdi, null);
    }

    @Override
    public void analysisData(String deviceAddress, byte[] datas, String
            uuid) {
        // Each byte becomes two hex characters, so every substring offset below steps by two per
        // field.
        String hex = StringHexUtils.Bytes2HexString(datas);
        if (hex.startsWith("BBF6")) {
            // 46 characters means 23 bytes: a 2-byte header, four 5-byte slots and the 1-byte
            // mask. BBF6 packets of any other length are dropped.
            if (hex.length() == 46) {
                parseTimerLight(hex);
            }
        } else if (hex.startsWith("BBF5")) {
            parseState(hex);
        } else if (hex.startsWith("BBCC")) {
            // The first value is two big-endian bytes at offsets 2 and 3; the bytes 0x0E 0x10 give
            // 14*256+16 = 3600 seconds.
            int duration = Integer.parseInt(hex.substring(4, 6), 16) * 256 + Integer.parseInt(hex.substring(6, 8), 16);
            // The next value is three big-endian bytes at offsets 4 to 6.
            int nextduration = Integer.parseInt(hex.substring(8, 10), 16) * 256 * 256 + Integer.parseInt(hex.substring(10, 12), 16) * 256 + Integer.parseInt(hex.substring(12, 14), 16);
            // The fields are not zero-padded, so 3725 seconds becomes "1:2:5" and 3600 becomes
            // "1:0:0".
            int hours = duration / 3600;
            int minutes = (duration % 3600) / 60;
            int seconds = (duration % 3600) % 60;
            botanyDeviceState.daojishi = hours + ":" + minutes + ":" + seconds;
            int nextHours = nextduration / 3600;
            int nextMinutes = (nextduration % 3600) / 60;
            int nextSeconds = (nextduration % 3600) % 60;
            botanyDeviceState.nextLightDaojishi = nextHours + ":" + nextMinutes + ":" + nextSeconds;
        }
        // Every notification is logged, including those whose prefix matches no branch.
        Log.d(TAG, "接收到了数据3<<<<<<<<<<<<<<<<<<<<<<<" + hex);
    }

    public void parseState(String hex) {
        // Any value other than exactly "01" counts as off.
        boolean onoff = "01".equals(hex.substring(4, 6));
        // Mode, timer, red and blue are single bytes at offsets 3 to 6, so a reply needs at least
        // 14 hex characters; the bytes 01 04 00 FF 80 after the header give on, mode 4, timer 0,
        // red 255 and blue 128.
        int mode = Integer.parseInt(hex.substring(6, 8), 16);
        int timer = Integer.parseInt(hex.substring(8, 10), 16);
        int red = Integer.parseInt(hex.substring(10, 12), 16);
        int blue = Integer.parseInt(hex.substring(12, 14), 16);
        Log.e(TAG, "收到数据 红蓝：" + red + "===" + blue);
        botanyDeviceState.onoff = onoff;
        botanyDeviceState.mode = mode;
        botanyDeviceState.timer = timer;
        botanyDeviceState.red = red;
        botanyDeviceState.blue = blue;
        Log.e(TAG, "quertStateCallback is null : " + (quertStateCallback == null));
        // The state object is updated whether or not a callback is registered, and the callback
        // receives that same shared instance.
        if (quertStateCallback != null) {
            quertStateCallback.callback(botanyDeviceState);
        }
    }

    public void setParseTimerLightCallBack(ParseTimerLightCallBack callback) {
        this.callBack = callback;
    }

    public void parseTimerLight(String hex) {
        Log.e(TAG, "parseTimerLight data:" + hex);
        Log.e(TAG, "parseTimerLight data length:" + hex.length());
        Log.e(TAG, "parseTimerLight data data.substring(4, 6):" + hex.substring(4, 6));
        // A first slot index of 00 starts a new schedule and discards any partly collected one.
        if ("00".equals(hex.substring(4, 6))) {
            timerLightAdding = true;
            timerLightListTemp.clear();
        }
        if (!timerLightAdding) {
            return;
        }
        // The mask sits in the last byte, characters 44 and 45 of a 46-character packet.
        int timers = Integer.parseInt(hex.substring(44, 46), 16);
        Log.e(TAG, "parseTimerLight currTimers : " + timers);
        // the last byte is a bit mask of the filled slots (8, 4, 2, 1)
        int currTimers = timers;
        // The switch turns the mask patterns 8, 12, 14 and 15 into counts of 1 to 4. Any other
        // value, such as 0, is used as the count itself, and the loop below stops at four slots.
        switch (timers) {
            case 8:
                currTimers = 1;
                break;
            case 12:
                currTimers = 2;
                break;
            case 14:
                currTimers = 3;
                break;
            case 15:
                currTimers = 4;
                break;
        }
        Log.e(TAG, "parseTimerLight currTimers length : " + currTimers);
        TimerLight timerLight;
        // Only the first currTimers slots are read, so a mask of 12 reads slots 0 and 1 and skips
        // the zero-filled rest.
        for (int f = 0; f < currTimers && f < 4; f++) {
            // Slot f covers characters 4+10f to 14+10f, so slot 2 is substring(24, 34).
            String entry = hex.substring(4 + 10 * f, 4 + 10 * (f + 1));
            String strIndex = entry.substring(0, 2);
            // A slot index above the number of entries collected so far means a packet went
            // missing. Collection then stops, and nothing is reported until the next slot-00
            // packet. An index equal to or below that number passes, so a repeated packet is
            // appended again.
            if (Integer.parseInt(strIndex, 16) > timerLightListTemp.size()) {
                Log.e(TAG, "parseTimerLight 数据丢失");
                timerLightAdding = false;
                return;
            }
            timerLight = new TimerLight(
                    Integer.parseInt(entry.substring(2, 4), 16),
                    Integer.parseInt(entry.substring(4, 6), 16),
                    Integer.parseInt(entry.substring(6, 8), 16),
                    Integer.parseInt(entry.substring(8, 10), 16));
            timerLightListTemp.add(timerLight);
        }
        // The schedule is complete when a packet has fewer than four filled slots or 48 entries
        // have arrived. With 4 entries, for example, packet 0 has mask 15 and packet 1 has mask 0,
        // which gives a count of 0 and ends collection.
        if (currTimers < 4 || timerLightListTemp.size() == 48) {
            // Without a registered callback, the collected entries are not copied into
            // timerLightList, but collection still ends.
            if (callBack != null) {
                timerLightList.clear();
                timerLightList.addAll(timerLightListTemp);
                callBack.parseTimerLightEnd(timerLightList);
            }
            timerLightAdding = false;
        }
    }

    public void setQuertStateCallback(QuertStateCallback quertStateCallback) {
        this.quertStateCallback = quertStateCallback;
    }

    /**
     * Receives botanyDeviceState after each status reply is parsed.
     */
    public interface QuertStateCallback {
        void callback(BotanyDeviceState deviceState);
    }

    /**
     * Receives timerLightList once a full schedule has been reassembled.
     */
    public interface ParseTimerLightCallBack {
        void parseTimerLightEnd(List<TimerLight> list);
    }

    /**
     * Does nothing when no listener is set; otherwise it runs the callback on the calling thread.
     */
    public void updateUIState() {
        if (updateUiListener != null) {
            updateUiListener.updateUICallback();
        }
    }

    public void setUpdateUiListener(OnUpdateUiListener listener) {
        this.updateUiListener = listener;
    }

    public interface OnUpdateUiListener {
        void updateUICallback();
    }

    public interface BotanyLightCallback {
        void setChannelSwitch(boolean on);
    }

}
