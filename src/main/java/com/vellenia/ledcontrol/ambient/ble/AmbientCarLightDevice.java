/*
 * Drives a Bluetooth LE ambient car light by building short hex command frames and writing them
 * through the base device's sendCommand, each one tagged with a code such as F1 for the main
 * switch or F5 for a single colour. Colour settings are usually followed by an E6 save frame 60 ms
 * later, and the multi-packet scan mode is spread across 0, 60, 120 and 180 ms; both use Handlers
 * created on the caller's thread. Microphone-mode frames go instead through a private looper
 * thread that sends them one at a time. Status replies are parsed into the shared
 * AmbientCarLightDeviceState singleton, which is then told to notify its listeners.
 */
package com.vellenia.ledcontrol.ambient.ble;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.vellenia.blelibrary.base.impl.BaseDevice;
import com.vellenia.blelibrary.base.interfaces.AnalyticDataInterface;
import com.vellenia.blelibrary.base.interfaces.AnalyticDataInterface.ReturnDataInterface;
import com.vellenia.blelibrary.utils.StringHexUtils;
import com.vellenia.ledcontrol.ambient.model.AmbientCarLightDeviceState;
import com.vellenia.ledcontrol.ble.SendData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 车灯的
 */
public class AmbientCarLightDevice extends BaseDevice implements Serializable {

    /**
     * Advertised name prefixes that identify this kind of light; only one entry is listed.
     */
    public final static String[] DEVICE_NAME = new String[]{
            "YL"//(氛围车灯)
    };

    /**
     * Static, so the name and address are shared by every instance, and each setter below
     * overwrites the value for all of them.
     */
    public static String mBleName;
    public static String mBleAddress = "";
    public static final String TAG = "AmbientCarLightDevice:";

    /**
     * 灯效模式
     */
    public interface ColorModes {
        //渐变 gradient
        int GRADIENT_Mode = 0x05;
        //跳变 jump
        int JUMP_Mode = 0x06;
        //闪烁 flashing
        int FLASH_Mode = 0x07;
        //呼吸 breathing
        int BREATH_MODE = 0x09;
    }

    /**
     * Callback fired by updateUIState so a screen can refresh after state changes.
     */
    public interface OnUpdateUiListener {
        void updateUICallback();
    }

    private OnUpdateUiListener updateUiListener;


    /**
     * These values are passed to Handler.postDelayed, so they count milliseconds; they space the
     * four scan-mode packets 60 ms apart.
     */
    public static final int DELAY_SECONDS_ONE = 60;
    public static final int DELAY_SECONDS_TWO = 120;
    public static final int DELAY_SECONDS_THREE = 180;
    /**
     * Worker thread that owns the looper behind modeHandler; it is started once per instance in
     * the constructor.
     */
    Thread modeThread;

    public String getBleName() {
        return mBleName;
    }

    public void setBleName(String mBleName) {
        AmbientCarLightDevice.mBleName = mBleName;
    }

    public String getBleAddress() {
        return mBleAddress;
    }

    public void setBleAddress(String mBleAddress) {
        AmbientCarLightDevice.mBleAddress = mBleAddress;
    }

    private int mDeviceType;

    public int getDeviceType() {
        return mDeviceType;
    }

    public void setDeviceType(int mDeviceType) {
        this.mDeviceType = mDeviceType;
    }

    public AmbientCarLightDevice(Context context, BluetoothGatt bluetoothGatt) {
        super(context, bluetoothGatt);
        if (modeThread == null) {
            Log.d(TAG, "CarLightDevice: thread");
            // Every new device object starts its own looper thread, which keeps running after the
            // object is no longer used.
            modeThread = new MyThread();
            modeThread.start();
            // Waits for the thread's looper, so modeHandler is set before any command is queued.
            while (modeHandler == null) {
                Thread.yield();
            }
        }
    }

    /**
     * All three UUIDs are 16-bit short IDs (ae00 service, ae01 write, ae02 notify) placed in the
     * standard Bluetooth base UUID.
     */
    @Override
    public String getServiceUUID() {
        return "0000ae00-0000-1000-8000-00805f9b34fb";
    }

    @Override
    public String getNotifyUUID() {
        return "0000ae02-0000-1000-8000-00805f9b34fb";
    }

    @Override
    public String getWriteUUID() {
        return "0000ae01-0000-1000-8000-00805f9b34fb";
    }

    /**
     * 断开连接
     */
    public <T> void disconnect(ReturnDataInterface<T> returnDataInterface) {
        // Sends code F0 with a single 00 content byte. Only the frame is written here; any local
        // cleanup is left to the caller.
        SendData sendData = new SendData("F0");
        sendData.setContentStr("00");
        sendCommand(sendData.getSendCmd(), returnDataInterface, null);
        Log.d(TAG, "===发送->断开连接>>>>>>>>>>>>>>>>" + sendData.getSendCmd());
    }

    /**
     * 重置
     */
    public <T> void reset(ReturnDataInterface<T> returnDataInterface) {
        // Code E0 with content 00; local state is not cleared here.
        SendData sendData = new SendData("E0");
        sendData.setContentStr("00");
        sendCommand(sendData.getSendCmd(), returnDataInterface, null);
        Log.d(TAG, "===发送->重置>>>>>>>>>>>>>>>>" + sendData.getSendCmd());
    }

    /**
     * 设置总开关
     */
    public <T> void setMainSwitch(boolean isOn, ReturnDataInterface<T> returnDataInterface) {
        final String mainSwitch = isOn ? "01" : "00";
        // Code F1 carries 01 for on and 00 for off.
        final SendData sendData = new SendData("F1");
        sendData.setContentStr(mainSwitch);
        Log.d(TAG, "===发送->设置总开关>>>>>>>>>>>>>>>>" + sendData.getSendCmd() + "===开关:" + isOn);
        sendCommand(sendData.getSendCmd(), returnDataInterface, null);
        // The shared state is updated right after the write is queued, without waiting for a
        // reply, so the UI shows the requested value even if the device never acknowledges it.
        AmbientCarLightDeviceState.getInstance().mainSwitch = isOn;
    }

    /**
     * 设置是否有白光
     */
    public <T> void setWhiteLightEnable(boolean isEnabled, ReturnDataInterface<T> returnDataInterface) {
        final String whiteLightEnable = isEnabled ? "01" : "00";
        // Code F2 uses the same 01/00 encoding as the main switch.
        final SendData sendData = new SendData("F2");
        sendData.setContentStr(whiteLightEnable);
        Log.d(TAG, "===发送->设置是否有白光>>>>>>>>>>>>>>>>" + sendData.getSendCmd() + "===开关:" + isEnabled);
        sendCommand(sendData.getSendCmd(), returnDataInterface, null);
    }

    /**
     * 设置亮度
     */
    public <T> void setBrightness(int brightness, ReturnDataInterface<T> returnDataInterface) {
        Log.d(TAG, "===onProgressChanged: 亮度S1===" + brightness);
        // Device type 3 takes a wider brightness range, so the value is doubled minus one, for
        // example 50 becomes 99 and 100 becomes 199.
        if (mDeviceType == 3) {
            brightness = brightness * 2 - 1;
        }

        // Catches the type-3 case of input 0, which the formula above turns into -1.
        if (brightness < 0) {
            brightness = 0;
        }
        String strBrightness = StringHexUtils.ten2SixteenOfOneByte(brightness);
        SendData sendData = new SendData("F3");
        sendData.setContentStr(strBrightness);
        Log.d(TAG, "===发送->设置亮度>>>>>>>>>>>>>>>>" + sendData.getSendCmd() + "==亮度:" + brightness);
        sendCommand(sendData.getSendCmd(), returnDataInterface, null);
        // Each brightness change also schedules an E6 save. Because saveState builds a Handler,
        // this method must run on a thread that has a Looper, such as the main thread.
        saveState(null);
    }

    /**
     * 设置速度
     */
    public <T> void setSpeed(int speed, ReturnDataInterface<T> returnDataInterface) {
        // Code F4 sends the speed unchanged as one value; like brightness, it triggers a delayed
        // save.
        String strSpeed = StringHexUtils.ten2SixteenOfOneByte(speed);
        SendData sendData = new SendData("F4");
        sendData.setContentStr(strSpeed);
        Log.d(TAG, "===发送->设置速度>>>>>>>>>>>>>>>>" + sendData.getSendCmd() + "===速度:" + speed);
        sendCommand(sendData.getSendCmd(), returnDataInterface, null);
        saveState(null);
    }

    /**
     * 设置单个色
     */
    public <T> void setSingleColor(int color, ReturnDataInterface<T> returnDataInterface) {
        // Splits a packed ARGB int into its channels; alpha is dropped.
        setSingleColor(Color.red(color), Color.green(color), Color.blue(color), returnDataInterface);
    }

    /**
     * 设置单个颜色
     */
    public <T> void setSingleColor(int red, int green, int blue, final ReturnDataInterface<T> returnDataInterface) {
        final SendData sendData = new SendData("F5");
        String strRed;
        String strGreen;
        String strBlue;
        // Type-3 devices take full 0–255 channels. Other devices take half-scale values, computed
        // in the else branch.
        if (mDeviceType == 3) {
            // Pure white only (all three channels at 255) is capped to 153 each on type 3. Any
            // other colour is sent unchanged.
            if (red == 255 && blue == 255 && green == 255) {
                red = 153;
                green = 153;
                blue = 153;
            }
            strRed = StringHexUtils.ten2SixteenOfOneByte(red);
            strGreen = StringHexUtils.ten2SixteenOfOneByte(green);
            strBlue = StringHexUtils.ten2SixteenOfOneByte(blue);
        } else {
            // Adds one and halves with integer division, rounding up: 255 becomes 128, 254 becomes
            // 127, 1 becomes 1 and 0 stays 0.
            strRed = StringHexUtils.ten2SixteenOfOneByte((++red) / 2);
            strGreen = StringHexUtils.ten2SixteenOfOneByte((++green) / 2);
            strBlue = StringHexUtils.ten2SixteenOfOneByte((++blue) / 2);
        }

        sendData.setContentStr(strRed + strGreen + strBlue);
        Log.d(TAG, "===发送->设置单个色>>>>>>>>>>>>>>>>" + sendData.getSendCmd() + "===速度:");
        sendCommand(sendData.getSendCmd(), returnDataInterface, null);
        saveState(null);

    }

    /**
     * 设置模式
     */
    public <T> void setMode(int modeIndex, ReturnDataInterface<T> returnDataInterface) {
        // Code F7 with the mode index as one value; values such as those in ColorModes are
        // expected here.
        String strModeType = StringHexUtils.ten2SixteenOfOneByte(modeIndex);
        SendData sendData = new SendData("F7");
        sendData.setContentStr(strModeType);
        sendCommand(sendData.getSendCmd(), returnDataInterface, null);
        Log.d(TAG, "===发送->设置模式>>>>>>>>>>>>>>>>" + sendData.getSendCmd() + "模式" + modeIndex);
    }

    /**
     * 设置区域色
     */
    public <T> void setScanMode(int modeType, List<Integer> colors, int direction, int width, int brightness, int speed,
                                final ReturnDataInterface<T> returnDataInterface) {
        //区域色
        String colorSize = StringHexUtils.ten2SixteenOfOneByte(colors.size());
        Log.e(TAG, "===setScanMode: " + colors.size());

        // colorList2ColorsString pads the list with 16 black entries. The first 96 characters
        // therefore hold 16 colour slots of six hex digits each, and each 24-character slice
        // carries four colours, for example the second slice holds colours 5 to 8. Colours past
        // the sixteenth are not sent.
        String strColor1 = colorList2ColorsString(colors, true).substring(0, 24);
        String strColor2 = colorList2ColorsString(colors, true).substring(24, 48);
        String strColor3 = colorList2ColorsString(colors, true).substring(48, 72);
        String strColor4 = colorList2ColorsString(colors, true).substring(72, 96);

        // Every F9 packet starts with its index (00 to 03), then the real colour count and four
        // colours, then the mode. Packet 0 ends with direction and width; packets 1 to 3 end with
        // brightness and speed.
        String strCmd = "00" + colorSize + strColor1 + StringHexUtils.ten2SixteenOfOneByte(modeType) + StringHexUtils.ten2SixteenOfOneByte(direction) + StringHexUtils.ten2SixteenOfOneByte(width);
        String strCmd2 = "01" + colorSize + strColor2 + StringHexUtils.ten2SixteenOfOneByte(modeType) + StringHexUtils.ten2SixteenOfOneByte(brightness) + StringHexUtils.ten2SixteenOfOneByte(speed);
        String strCmd3 = "02" + colorSize + strColor3 + StringHexUtils.ten2SixteenOfOneByte(modeType) + StringHexUtils.ten2SixteenOfOneByte(brightness) + StringHexUtils.ten2SixteenOfOneByte(speed);
        String strCmd4 = "03" + colorSize + strColor4 + StringHexUtils.ten2SixteenOfOneByte(modeType) + StringHexUtils.ten2SixteenOfOneByte(brightness) + StringHexUtils.ten2SixteenOfOneByte(speed);

        // Only the first packet is sent immediately. The other three follow at 60, 120 and 180 ms
        // so they do not overrun one another.
        SendData sendData = new SendData("F9");
        sendData.setContentStr(strCmd);
        sendCommand(sendData.getSendCmd(), returnDataInterface, null);
        Log.d(TAG, "===发送->自定义幻彩模式->指令1>>>>>>>>>>>>" + sendData.getSendCmd() + "模式:" + modeType + "有效颜色数:" + colorSize + "颜色1:" + strColor1 + "方向:" + direction + "颜色宽度:" + width);


        SendData sendData2 = new SendData("F9");
        sendData2.setContentStr(strCmd2);
        SendData sendData3 = new SendData("F9");
        sendData3.setContentStr(strCmd3);
        SendData sendData4 = new SendData("F9");
        sendData4.setContentStr(strCmd4);

        // new Handler() binds to the calling thread's Looper. The call therefore fails on a thread
        // without one, and the delayed sends run back on that same thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendCommand(sendData2.getSendCmd(), returnDataInterface, null);
                Log.d(TAG, "===发送->自定义幻彩模式->指令2>>>>>>>>>>>>" + sendData2.getSendCmd() + "模式:" + modeType + "有效颜色数:" + colorSize + "颜色2:" + strColor2 + "亮度:" + brightness + "速度:" + speed);
            }
        }, DELAY_SECONDS_ONE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendCommand(sendData3.getSendCmd(), returnDataInterface, null);
                Log.d(TAG, "===发送->自定义幻彩模式->指令3>>>>>>>>>>>>" + sendData3.getSendCmd() + "模式:" + modeType + "有效颜色数:" + colorSize + "颜色3:" + strColor3 + "亮度:" + brightness + "速度:" + speed);
            }
        }, DELAY_SECONDS_TWO);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendCommand(sendData4.getSendCmd(), returnDataInterface, null);
                Log.d(TAG, "===发送->自定义幻彩模式->指令4>>>>>>>>>>>>" + sendData4.getSendCmd() + "模式:" + modeType + "有效颜色数:" + colorSize + "颜色4:" + strColor4 + "亮度:" + brightness + "速度:" + speed);
            }
        }, DELAY_SECONDS_THREE);
    }

    /**
     * 设置太鼓点数
     */
    public <T> void setScanPointCount(int point, final ReturnDataInterface<T> returnDataInterface) {
        SendData sendData = new SendData("FA");
        // Code FA sends a two-byte value of one third of the point count, using integer division:
        // 300 sends 100, and 100 sends 33.
        String strPoint = StringHexUtils.ten2SixteenOfTwoByte(point / 3);
        sendData.setContentStr(strPoint);
        sendCommand(sendData.getSendCmd(), returnDataInterface, null);
        Log.d(TAG, "===发送->设置幻彩线序>>>>>>>>>>>>>>>>" + sendData.getSendCmd() + "线序" + point);
    }

    /**
     * 设置 幻彩线序
     */
    public <T> void setScanSequence(int seq, final ReturnDataInterface<T> returnDataInterface) {
        // Code FB with the sequence index as a single value.
        SendData sendData = new SendData("FB");
        String strSeq = StringHexUtils.ten2SixteenOfOneByte(seq);
        sendData.setContentStr(strSeq);
        sendCommand(sendData.getSendCmd(), returnDataInterface, null);
        Log.d(TAG, "===发送->设置幻彩线序>>>>>>>>>>>>>>>>" + sendData.getSendCmd() + "线序" + seq);
    }

    /**
     * 转向功能
     */
    public <T> void setTurnColor(int position, final ReturnDataInterface<T> returnDataInterface) {
        // Code FC with the position as a single value.
        SendData sendData = new SendData("FC");
        String strSeq = StringHexUtils.ten2SixteenOfOneByte(position);
        sendData.setContentStr(strSeq);
        sendCommand(sendData.getSendCmd(), returnDataInterface, null);
        Log.d(TAG, "===发送->设置转向颜色>>>>>>>>>>>>>>>>" + sendData.getSendCmd() + "线序" + position);
    }


    /**
     * 设置声音级别
     *
     * @value 0——127
     */
    public <T> void setMusicLevel(int voice, int modeType, final ReturnDataInterface<T> returnDataInterface) {
        // Doubles a 0–127 level and caps it at 255: 64 becomes 128, 127 becomes 254, and anything
        // from 128 up becomes 255.
        int newvoice = voice * 2; //将0-127 转换成 0-255
        if (newvoice > 255) {
            newvoice = 255;
        }
        String strCmd = StringHexUtils.ten2SixteenOfOneByte(newvoice);

        SendData sendData = new SendData("FD");
        sendData.setContentStr(strCmd);
        Log.d(TAG, "===发送->设置音乐节拍>>>>>>>>>>>>>>>>" + sendData.getSendCmd() + "===level:" + newvoice);
        sendCommand(sendData.getSendCmd(), returnDataInterface, null);
    }


    /**
     * 查询当前状态
     */
    public <T> void queryState(final ReturnDataInterface<T> returnDataInterface) {
        final SendData sendData = new SendData("FE");
        sendData.setContentStr("00");
        Log.d(TAG, "===发送->查询状态>>>>>>>>>>>>>>>>" + sendData.getSendCmd());
        // This is the only command here that passes a reply parser. That parser handles
        // notifications that begin with BB on the notify characteristic.
        sendCommand(sendData.getSendCmd(), returnDataInterface,
                new AnalyticDataInterface<T>() {
                    @Override
                    public T analyticData(String hexString) {
                        Log.d(TAG, "接收->返回状态<<<<<<<<<<<<<<" + hexString);
                        // The raw hex reply is returned unchanged through an unchecked cast, so
                        // callers should use String as T.
                        return (T) hexString;
                    }

                    @Override
                    public String getTopString() {
                        return "BB";
                    }

                    @Override
                    public String notifiUuId() {
                        return getNotifyUUID();
                    }
                }
        );
    }

    /**
     * 设置产品类型
     */
    public <T> void setMicrophoneMode(int mic_mode, int mic_type, ReturnDataInterface<T> returnDataInterface) {
        // Code E9 with two values, mode and then type. sendMicType uses the same code with a
        // single value.
        String strmic_mode = StringHexUtils.ten2SixteenOfOneByte(mic_mode);
        String strmic_type = StringHexUtils.ten2SixteenOfOneByte(mic_type);

        final SendData sendData = new SendData("E9");
        sendData.setContentStr(strmic_mode + strmic_type);
        Log.d(TAG, "===发送->设置产品类型>>>>>>>>>>>>>>>>" + sendData.getSendCmd() + "===microphoneSwitch:" + mic_mode + "===microphoneType:" + mic_type);
        sendCommand(sendData.getSendCmd(), returnDataInterface, null);
    }

    /**
     * 设置麦克风模式
     */
    public <T> void setMicrophoneMode(String macType, ReturnDataInterface<T> returnDataInterface) {
        // Code EA puts the given string into the content as is, so it must already be hex text.
        final SendData sendData = new SendData("EA");
        sendData.setContentStr(macType);
        Log.d(TAG, "===发送->设置产品类型>>>>>>>>>>>>>>>>" + sendData.getSendCmd() + "===mode:" + macType);
        sendCommand(sendData.getSendCmd(), returnDataInterface, null);
    }


    /**
     * 设置自动关机
     */
    public <T> void setAutoClose(boolean autoClose, ReturnDataInterface<T> returnDataInterface) {
        // The mapping is inverted: true sends 0 and false sends 1.
        String strAutoClose = StringHexUtils.ten2SixteenOfOneByte(autoClose ? 0 : 1);

        final SendData sendData = new SendData("E7");
        sendData.setContentStr(strAutoClose);
        sendCommand(sendData.getSendCmd(), returnDataInterface, null);
        Log.d(TAG, "===发送->保存状态>>>>>>>>>>>>>>>>" + sendData.getSendCmd());
    }

    /**
     * 保存状态
     */
    public <T> void saveState(ReturnDataInterface<T> returnDataInterface) {
        final SendData sendData = new SendData("E6");
        sendData.setContentStr("00");
        // The 60 ms delay lets the setting frame that triggered this save go out first. Like
        // setScanMode, this needs a Looper on the calling thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "===发送->保存状态>>>>>>>>>>>>>>>>" + sendData.getSendCmd());
                sendCommand(sendData.getSendCmd(), returnDataInterface, null);
            }
        }, 60);
    }

    /**
     * Color的string值 转换成  list<Integer></Integer> 的颜色值
     */
    public static ArrayList<Integer> colorsString2ColorList(String colorStr, boolean is255) {
        ArrayList<Integer> list = new ArrayList<>();
        int length = colorStr.length();
        // Strings of 24 characters or fewer return an empty list. Longer ones must reach 42
        // characters, because the loop below reads seven six-character slots and substring throws
        // past the end.
        if (length > 24) {
            int startIndex = 0;
            int endIndex = 0;

            int g, b, r;
            for (int i = 0; i < 7; i++) {
                endIndex = startIndex + 6;
                String color = colorStr.substring(startIndex, endIndex);
                // Black slots are treated as empty padding and skipped, so a genuinely black
                // colour cannot be read back from this string.
                if (!color.equals(("000000"))) {
                    int colorInt = 0;
                    if (is255) {
                        colorInt = Color.parseColor("#" + color);
                    } else {
                        // Reverses the half-scale encoding by doubling and then subtracting one
                        // from non-zero values: hex 40 (64) becomes 127, and 00 stays 0.
                        r = StringHexUtils.sixteenStr2Ten(color.substring(0, 2)) * 2;
                        g = StringHexUtils.sixteenStr2Ten(color.substring(2, 4)) * 2;
                        b = StringHexUtils.sixteenStr2Ten(color.substring(4, 6)) * 2;
                        if (r != 0) {
                            r--;
                        }
                        if (g != 0) {
                            g--;
                        }
                        if (b != 0) {
                            b--;
                        }
                        colorInt = Color.rgb(r, g, b);
                    }
                    list.add(colorInt);
                    Log.d(TAG, "updateState: " + colorInt);
                }
                startIndex = endIndex;
            }
        }
        return list;
    }

    /**
     * 颜色列表转颜色字符串 是否为255
     */
    public static String colorList2ColorsString(List<Integer> colors, boolean is255) {
        // In full-range mode each colour is written as red, green, blue hex, with alpha dropped;
        // the half-scale branch below replaces those values.
        int colorNum = colors.size();
        StringBuilder colorsSb = new StringBuilder();
        for (int i = 0; i < colorNum; i++) {
            Integer mColor = colors.get(i);
            int red = Color.red(mColor);
            int green = Color.green(mColor);
            int blue = Color.blue(mColor);
            String r;
            String g;
            String b;
            r = StringHexUtils.ten2SixteenOfOneByte(red);
            g = StringHexUtils.ten2SixteenOfOneByte(green);
            b = StringHexUtils.ten2SixteenOfOneByte(blue);
            if (!is255) {
                r = StringHexUtils.ten2SixteenOfOneByte((red + 1) / 2);
                g = StringHexUtils.ten2SixteenOfOneByte((green + 1) / 2);
                b = StringHexUtils.ten2SixteenOfOneByte((blue + 1) / 2);
            }
            colorsSb.append(r + g + b);
        }
        // Appends 16 black slots, so callers slicing the first 96 characters always find enough
        // data, even for an empty list.
        for (int k = 0; k < 16; k++) {
            colorsSb.append("000000");
        }
        colorsSb.substring(0, 96);
        return colorsSb.toString();
    }

    /**
     * 一个颜色的转换
     */
    public static String color2ColorString(int color, boolean is255) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        String r = StringHexUtils.ten2SixteenOfOneByte(red);
        String g = StringHexUtils.ten2SixteenOfOneByte(green);
        String b = StringHexUtils.ten2SixteenOfOneByte(blue);
        if (!is255) {
            r = StringHexUtils.ten2SixteenOfOneByte((red + 1) / 2);
            g = StringHexUtils.ten2SixteenOfOneByte((green + 1) / 2);
            b = StringHexUtils.ten2SixteenOfOneByte((blue + 1) / 2);
        }

        // One colour followed by zeros and cut to 24 characters, matching one four-colour slot
        // group with the last three slots black.
        String colorStr = r + g + b;
        colorStr = colorStr + "000000000000000000000000";
        colorStr = colorStr.substring(0, 24);
        return colorStr;
    }


    @Override
    public void analysisData(String topString, byte[] bytes, String hexString) {
    }


    /**
     * Code E9 with a single type value; the frame is sent without a reply callback.
     */
    public void sendMicType(int type, ReturnDataInterface returnDataInterface) {
        String strmic_type = StringHexUtils.ten2SixteenOfOneByte(type);

        final SendData sendData = new SendData("E9");
        sendData.setContentStr(strmic_type);
        Log.d(TAG, "===CarLightDevice发送指令手机mic类型>>>>>>>>>>>" + sendData.getSendCmd());
        sendCommand(sendData.getSendCmd(), null, null);
    }

    /**
     * Code FD like setMusicLevel, but the volume is sent unchanged instead of being doubled and
     * capped.
     */
    public void sendSoundValue(int volume, ReturnDataInterface returnDataInterface) {
        String strVolume = StringHexUtils.ten2SixteenOfOneByte(volume);
        final SendData sendData = new SendData("FD");
        sendData.setContentStr(strVolume);
        Log.d(TAG, "===CarLightDevice发送指令手机mic音量>>>>>>>>>>>" + sendData.getSendCmd());
        sendCommand(sendData.getSendCmd(), null, null);
    }

    /**
     * 处理颜色的转换
     */
    public void setMicMode(StringBuilder halfBuilder, int modeInt, int[] colors, String voltageNum, ReturnDataInterface returnDataInterface) {
        String mode = StringHexUtils.ten2SixteenOfOneByte(modeInt);
        String[] colorStrs = convertColor255To128(colors);
        SendData mSendData = new SendData("F9");
        String head = "0000";
        // StringBuilder.reverse works in place, so the caller's builder is left reversed after
        // this call.
        String end = halfBuilder.reverse().toString();
        String body = head + end;
        // Four zero bits are prefixed to the reversed flag bits, and the helper converts the
        // result from binary text to hex as the mode field shared by every channel packet.
        String s = StringHexUtils.binaryString2hexString(body);//模式位

        String[] strings = new String[colorStrs.length];
        int channelInt;
        String channel;
        Log.d(TAG, "setMode: " + voltageNum);
        // Each 24-character colour chunk becomes its own F9 frame with channel 01, 02 and so on.
        // The reused SendData is read right after each setContentStr, so every stored frame keeps
        // its own content.
        for (int i = 0; i < colorStrs.length; i++) {
            if (colorStrs[i] != null) {
                channelInt = i + 1;
                channel = "0" + channelInt;
                mSendData.setContentStr(s + channel + mode + colorStrs[i] + voltageNum);
                strings[i] = mSendData.getSendCmd();
            }
        }
        // Frames are handed to the looper thread in channel order, and that thread sends them one
        // at a time.
        for (String str : strings) {
            if (str != null) {
                setColorChangeCommand(str);
                Log.d(TAG, "===CarLightDevice发送指令2设置模式>>>>>>>>>>>>>>>>>>" + str);
            }
        }
        // Reports the voltage string to the microphone UI after all channel frames have been
        // queued, not after they are sent.
        if (this.micUIListener != null) {
            micUIListener.updateMicUI(voltageNum);
        }
    }

    /**
     * volatile so the constructor's wait loop sees the handler once the worker thread assigns it.
     */
    volatile Handler modeHandler;

    /**
     * Commands are queued to modeThread's looper so they are sent one at a time off the caller's
     * thread. modeHandler is set once that thread has started running; the constructor waits for
     * it, so even a very early call finds it.
     */
    public void setColorChangeCommand(String cmd) {
        Message msg = new Message();
        msg.what = MyHandler.MSG_TYPE_FLAG;
        msg.obj = cmd;
        modeHandler.sendMessage(msg);
    }

    class MyThread extends Thread {
        @Override
        public void run() {
            super.run();
            // The handler must be created after Looper.prepare so it binds to this thread.
            // Looper.loop then blocks for the life of the thread.
            Looper.prepare();
            modeHandler = new MyHandler();
            Looper.loop();
        }
    }

//---------------------------------------------音乐相关-----------------------------------

    /**
     * 将255的颜色转成128的颜色
     */
    private String[] convertColor255To128(int[] colors) {
        List<String> list = new ArrayList<>();
        StringBuilder colorBuilder = new StringBuilder();
        int r, g, b;
        for (int color : colors) {
            r = Color.red(color);
            // Same round-up halving as setSingleColor, so 255 becomes 128.
            r = (r + 1) / 2;

            g = Color.green(color);
            g = (g + 1) / 2;

            b = Color.blue(color);
            b = (b + 1) / 2;

            String rs = StringHexUtils.ten2SixteenOfOneByte(r);
            String gs = StringHexUtils.ten2SixteenOfOneByte(g);
            String bs = StringHexUtils.ten2SixteenOfOneByte(b);

            colorBuilder.append(rs + gs + bs);
        }
        int widthSize = colorBuilder.length();
        int len = 24;
        int index = 0, start = 0, end;
        // 分割字符串  每次分割24颜色字符串
        do {
            // Cuts the hex into 24-character chunks of four colours each and pads the last one
            // with zeros. For example, 5 colours (30 characters) give one full chunk plus a chunk
            // of 6 digits followed by 18 zeros. An empty array still yields one all-zero chunk.
            end = start + len;
            String strForOneMode;
            if (end < widthSize) {
                strForOneMode = colorBuilder.substring(start, end);
            } else {
                strForOneMode = colorBuilder.substring(start);
                int needLen = len - strForOneMode.length();
                for (int i = 0; i < needLen; i++) {
                    strForOneMode = strForOneMode + "0";
                }
            }
            list.add(strForOneMode);
            if (end >= widthSize) {
                break;
            }
            start = end;
        } while (true);

        String[] colorStrs = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            colorStrs[i] = list.get(i);
        }
        return colorStrs;
    }

    public void parseAllData(String data) {
        buldDataParse(data);
    }

    /**
     * 满载数据解析
     */
    private void buldDataParse(String data) {
        // Reads fixed positions in the hex reply: characters 4–5 hold the switch flag and 6–7 hold
        // brightness.
        AmbientCarLightDeviceState.getInstance().mainSwitch = data.startsWith("01", 4);
        int brightness = StringHexUtils.sixteenStr2Ten(data.substring(6, 8));
        // Scales 0–253 down to a percentage by dividing by 2.55 and truncating, so 128 gives 50
        // and 253 gives 99. Values 254 and 255 are treated as full and give 100.
        if (brightness < 254) {
            AmbientCarLightDeviceState.getInstance().brightness = (int) (brightness / 2.55); //幻彩转灯效
        } else {
            AmbientCarLightDeviceState.getInstance().brightness = 100;
        }
        // Characters 8–9 hold speed, 10–11 the scan mode, and 20–21 equal to 01 turns on custom
        // mode.
        AmbientCarLightDeviceState.getInstance().speed = StringHexUtils.sixteenStr2Ten(data.substring(8, 10));
        AmbientCarLightDeviceState.getInstance().scanMode = StringHexUtils.sixteenStr2Ten(data.substring(10, 12));
        //用灯效模式控制自定义幻彩模式
        AmbientCarLightDeviceState.getInstance().customMode = data.startsWith("01", 20);
        Log.d(TAG, "===updateState2: " + AmbientCarLightDeviceState.getInstance().toString());
        // The reply carries no width here, so it is always reset to 5 before listeners are
        // notified.
        AmbientCarLightDeviceState.getInstance().colorWidth = 5;
        // The device object does not push its own state; notifyUpdate on the singleton is what
        // triggers the state's listeners.
        AmbientCarLightDeviceState.getInstance().notifyUpdate();

        Log.e(TAG, "===CarLightDeviceState{" +
                "mainSwitch=" + AmbientCarLightDeviceState.getInstance().mainSwitch +
                ", speed=" + AmbientCarLightDeviceState.getInstance().speed +
                ", brightness=" + brightness +
                ", brightness=" + AmbientCarLightDeviceState.getInstance().brightness +
                "(幻彩0-255转为了0-127), colorWidth=" + AmbientCarLightDeviceState.getInstance().colorWidth +
                ", hasWhiteLight=" + AmbientCarLightDeviceState.getInstance().hasWhiteLight +
                ", turnColor=" + AmbientCarLightDeviceState.getInstance().turnColor +
                ", pointCount=" + AmbientCarLightDeviceState.getInstance().pointCount +
                ", rgbSequence=" + AmbientCarLightDeviceState.getInstance().rgbSequence +
                ", rgbMode=" + AmbientCarLightDeviceState.getInstance().rgbMode +
                ", scanMode=" + AmbientCarLightDeviceState.getInstance().scanMode +
                ", direction=" + AmbientCarLightDeviceState.getInstance().direction +
                ", colorList=" + AmbientCarLightDeviceState.getInstance().colorList +
                ", customMode=" + AmbientCarLightDeviceState.getInstance().customMode +
                '}');

    }

    /**
     * Runs on modeThread and sends each queued command string through sendCommand.
     */
    class MyHandler extends Handler {
        static final int MSG_TYPE_FLAG = 0x111;

        @Override
        public void dispatchMessage(Message msg) {
            // The base dispatch runs first, so the send below happens after any normal message
            // handling.
            super.dispatchMessage(msg);
            if (msg.what == MSG_TYPE_FLAG) {
                try {
                    // The thread is joining itself, which cannot finish early. The call therefore
                    // waits the full 100 ms and spaces consecutive frames at least that far apart.
                    modeThread.join(100);
                    Log.d(TAG, "dispatchMessage: ");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String cmd = (String) msg.obj;
                Log.d(TAG, "dispatchMessage: " + cmd);
                // These frames go out with no reply callback or parser.
                sendCommand(cmd, null, null);
            }

        }
    }

    /**
     * Told by setMicMode which voltage string was applied; it may be null, in which case nothing
     * is notified.
     */
    private updateMicUIListener micUIListener;

    public void setMicUIListener(updateMicUIListener listener) {
        micUIListener = listener;
    }

    public interface updateMicUIListener {
        void updateMicUI(String mode);
    }

    /**
     * Stored by its setter only; no method here reads these flags.
     */
    private boolean allChannelOnOff;
    private boolean braking;

    public void setAllChannelOnOff(boolean allChannelOnOff) {
        this.allChannelOnOff = allChannelOnOff;
    }

    public void setUpdateUiListener(OnUpdateUiListener updateUiListener) {
        this.updateUiListener = updateUiListener;
    }

    /**
     * Does nothing if no listener has been registered.
     */
    public void updateUIState() {
        if (updateUiListener != null) {
            updateUiListener.updateUICallback();
        }
    }
}
