/*
 * Builds hex command frames for two kinds of Bluetooth LED controller, a four-channel
 * remote-control light and a bulb light, sends them through the inherited sendCommand, and decodes
 * the state frames they report back. Each setter turns colours, brightness, speed or mode into hex
 * fields placed behind a channel-mask byte made from a four-character bit string. Several setters
 * then schedule an "FA" save command shortly after the change. Brightness changes are throttled on
 * one Handler, while multi-group mode frames go to a separate looper thread that sends them about
 * 100 ms apart. Notifications go through analysisData, and full state frames go through
 * parseAllData, which updates the bulb or channel state, the static isLighting flag and the
 * registered listeners.
 */
package com.vellenia.ledcontrol.ble;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.vellenia.blelibrary.base.impl.BaseDevice;
import com.vellenia.blelibrary.base.interfaces.AnalyticDataInterface;
import com.vellenia.blelibrary.utils.StringHexUtils;
import com.vellenia.ledcontrol.model.BuldDeviceState;
import com.vellenia.ledcontrol.model.ChannelState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Each instance wraps the BluetoothGatt passed to its constructor. The device kind is not stored,
 * so parseAllData and parseSwitch take the device name as an argument and compare it with
 * DEVICE_NAME.
 */
public class CarLightDevice extends BaseDevice implements Serializable, BuldDeviceState.Mode {
    public static final String TAG = "CARLIGHT--Device:";
    public static final String[] DEVICE_NAME = {
            "LED-RC",
            "LED-Buld",
    };    // 两套名字对应两种设备 遥控灯             球泡灯
    /**
     * Static, so it is shared by every instance: setMainSwitch and parseSwitch write it, and
     * isAllChannelOnOff reads it.
     */
    public static boolean isLighting=false;//判断灯是否打开的条件

    /**
     * Changed only by parseSwitch for the remote-control light or by setAllChannelOnOff; init
     * starts it at false.
     */
    private boolean allChannelOnOff;//遥控灯总开关状态
    /**
     * Updated from "BBFC" notifications in analysisData: a third byte of "00" clears it, "01" sets
     * it, and any other value leaves it unchanged.
     */
    private boolean braking;//判断遥控是否刹车

    //遥杆灯
    ChannelState channelState; //四通道的数据

    //球泡灯
    BuldDeviceState buldDeviceState=new BuldDeviceState();  // 球泡灯状态

    /**
     * Default mask used by the overloads that take no builder. Each character is one channel bit,
     * so "1111" reversed with "0000" prepended becomes 0x0F, which selects all four channels.
     */
    StringBuilder builder=new StringBuilder("1111");//默认①②③④灯  指令发送使用

    /**
     * Time of the last brightness send, in milliseconds. A value of 0 means nothing has been sent
     * yet, and setBrightness then sends immediately.
     */
    long upSendTime=0;
    /**
     * Handler bound to the looper of the thread that constructs the device; message 101 triggers a
     * single save after brightness throttling, message 102 sends the last brightness command that
     * the throttling held back.
     */
    private Handler handler=new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (msg.what==101){
                //只发送最后一次
                saveState(null);
            } else if (msg.what==102){
                // Recording the send time restarts the 50 ms window, so a change arriving right
                // after this one is held back again.
                upSendTime=System.currentTimeMillis();
                sendCommand((String) msg.obj,null,null);
                // Only one save is pending at any time: the earlier one is dropped, and a new one
                // fires 100 ms after this send.
                removeMessages(101);
                sendEmptyMessageDelayed(101,100);
            }
        }
    };
    private ArrayList<String> returnDataList=new ArrayList<>();

    public static String macAddress="";

    /**
     * Collects 24-character colour groups from bulb frames of type 01 and 02, so that the type 02
     * frame can count colours across both groups; it is emptied after each count.
     */
    String colorStr = "";

    /**
     * Created on modeThread once that thread has prepared its Looper, so every message sent to it
     * runs on that thread, one after another.
     */
    Handler modeHandler;
    class MyThread extends Thread{
        @Override
        public void run() {
            super.run();
            // Looper.prepare must come before the Handler is created, because a Handler built
            // without a Looper argument binds to the current thread's Looper. Looper.loop then
            // blocks here and processes messages.
            Looper.prepare();
            modeHandler = new Handler(){
                @Override
                public void dispatchMessage(Message msg) {
                    super.dispatchMessage(msg);
                    if (msg.what == 273) {
                        try {
                            // This runs on modeThread itself, so join(100) cannot return early and
                            // acts as a pause of about 100 ms before each send. Because messages
                            // are handled in order, queued frames leave about 100 ms apart.
                            modeThread.join(100);
                            Log.d(TAG, "dispatchMessage: ");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        String command = (String) msg.obj;
                        Log.d(TAG, "dispatchMessage: " + command);
                        sendCommand(command, null, null);
                    }
                }
            };
            Looper.loop();
        }
    }
    Thread modeThread;

    private void init() {
        allChannelOnOff = false;
        braking = false;
    }

    public CarLightDevice(Context context, BluetoothGatt gatt) {
        super(context, gatt);
        init();
        if (modeThread == null) {
            Log.d(TAG, "CarLightDevice: thread");
            // Each instance starts its own mode thread. modeHandler is assigned only after run()
            // has prepared the looper, so setColorChangeCommand relies on the thread having
            // reached that point.
            modeThread = new MyThread();
            modeThread.start();
        }
    }

    // 发送命令 设置RGB值  "F1"
    public void setRGB(StringBuilder builder, int rgbValue, AnalyticDataInterface.ReturnDataInterface returnDataInterface){
        // android.graphics.Color splits the packed int into 0-255 components; for example,
        // 0xFFFF8000 gives 255, 128 and 0.
        setRGB(builder, Color.red(rgbValue),Color.green(rgbValue),Color.blue(rgbValue),returnDataInterface);
    }

    // 发送命令 设置RGB值  "F1"
    public void setRGB(int rgbValue, AnalyticDataInterface.ReturnDataInterface returnDataInterface){
        // Targets the channels held in the default mask field builder.
        setRGB(builder,rgbValue,returnDataInterface);
    }

    // 发送命令 设置RGB值  "F1"
    public void setRGB(StringBuilder builder,int red,int green,int blue, AnalyticDataInterface.ReturnDataInterface returnDataInterface){

        // 255 转 128
        red=(red+1)/2;
        // Adding 1 before halving maps 0-255 onto 0-128, rounding up. The same applies to red and
        // blue: 255 becomes 128, 254 becomes 127, 1 stays 1 and 0 stays 0.
        green=(green+1)/2;
        blue=(blue+1)/2;
        // A copy of the channel mask is reversed, so the caller's builder is left as it was and
        // sends the same channels each time. The four mask bits get "0000" prepended to form one
        // byte, e.g. "1100" reversed is "0011", giving "00000011" = 0x03.
        String channels=StringHexUtils.binaryString2hexString("0000"+new StringBuilder(builder).reverse());
        String redHex= StringHexUtils.ten2SixteenOfOneByte(red);
        String greenHex=StringHexUtils.ten2SixteenOfOneByte(green);
        String blueHex=StringHexUtils.ten2SixteenOfOneByte(blue);
        // The content is the channel byte followed by one byte each for red, green and blue, all
        // placed under code F1.
        SendData sendData=new SendData("F1");
        sendData.setContentStr(channels+redHex+greenHex+blueHex);
        Log.d(TAG, "CarLightDevice发送指令设置RGB>>>>>>>>>>>>>>>>>>"+sendData.getSendCmd());
        sendCommand(sendData.getSendCmd(),returnDataInterface,null);

        // new Handler() binds to the caller's Looper, so this method must run on a thread that has
        // one, such as the main thread. The FA save follows the colour frame 100 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                saveState(null);
            }
        },100);

        if (micUIListener != null) {
            // The mic UI listener is given "00" here in place of the rhythm value that setMode
            // passes.
            micUIListener.updateMicUI("00");
        }
    }

    // 发送命令 设置亮度  "F2"
    public void setBrightness(int brightness, AnalyticDataInterface.ReturnDataInterface returnDataInterface) {
        setBrightness(builder,brightness,returnDataInterface);
    }

    // 发送命令 设置亮度  "F2"
    public void setBrightness(StringBuilder builder, int brightness, AnalyticDataInterface.ReturnDataInterface returnDataInterface) {

        // A copy is reversed, so the caller's builder keeps its order between calls.
        String channels=StringHexUtils.binaryString2hexString("0000"+new StringBuilder(builder).reverse());
        // Brightness goes out as a single byte with no scaling, unlike the halved colour values.
        String brightnessHex= StringHexUtils.ten2SixteenOfOneByte(brightness);
        SendData sendData=new SendData("F2");
        sendData.setContentStr(channels+brightnessHex);
        Log.d(TAG, "setBrightness: "+brightness);
        long currentTimeMillis = System.currentTimeMillis();
        // The first brightness change is always sent; after that, changes arriving within 50 ms of
        // the last send are held back, so a dragged slider does not flood the link, and only the
        // latest of them is sent once those 50 ms are up.
        if (upSendTime==0){
            upSendTime=currentTimeMillis;
            sendCommand(sendData.getSendCmd(),returnDataInterface,null);
            Log.d(TAG, "CarLightDevice发送指令设置亮度>>>>>>>>>>>>>>>>>>"+sendData.getSendCmd());
            // Drops any pending save and schedules a new one 100 ms after this first send.
            handler.removeMessages(101);
            handler.sendEmptyMessageDelayed(101,100);
        }else {
            // Worked example with the last send at 1000 ms. A change at 1030 is queued as message
            // 102, 20 ms later. A further change at 1045 replaces it with a 5 ms delay. A change
            // at 1051 is sent at once and cancels whatever is queued.
            if ((currentTimeMillis-upSendTime)>50){
                upSendTime=currentTimeMillis;
                sendCommand(sendData.getSendCmd(),returnDataInterface,null);
                handler.removeMessages(101);
                handler.removeMessages(102);
                handler.sendEmptyMessageDelayed(101,100);
                Log.d(TAG, "CarLightDevice发送指令设置亮度>>>>>>>>>>>>>>>>>>"+sendData.getSendCmd());
            } else {
                // Removing the previous 102 keeps only the newest held value. A held value is sent
                // with no callback, because message 102 carries only the command string.
                handler.removeMessages(102);
                handler.sendMessageDelayed(handler.obtainMessage(102, sendData.getSendCmd()), 50 - (currentTimeMillis - upSendTime));
            }
        }
    }

    public void setSpeed(int speed, AnalyticDataInterface.ReturnDataInterface returnDataInterface){
        setSpeed(builder,speed,returnDataInterface);
    }

    public void setSpeed(StringBuilder builder,int speed, AnalyticDataInterface.ReturnDataInterface returnDataInterface){
        // A copy is reversed, so the caller's builder keeps its order between calls.
        String channels=StringHexUtils.binaryString2hexString("0000"+new StringBuilder(builder).reverse());
        // Speed goes out as a single unscaled byte after the channel byte, under code F4, followed
        // by a save 100 ms later.
        String speedHex=StringHexUtils.ten2SixteenOfOneByte(speed);
        SendData sendData=new SendData("F4");
        sendData.setContentStr(channels+speedHex);
        Log.d(TAG, "CarLightDevice发送指令设置亮度>>>>>>>>>>>>>>>>>>"+sendData.getSendCmd());
        sendCommand(sendData.getSendCmd(),returnDataInterface,null);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                saveState(null);
            }
        },100);
    }

    // 发送命令 设置模式  "F3"
    @Deprecated
    public void setMode(StringBuilder builder,String mode,String color1, String color2,String brightness,AnalyticDataInterface.ReturnDataInterface returnDataInterface) {
        // Sends two F3 frames for the same mask: group "01" with color1 at once, then group "02"
        // with color2 60 ms later. A save follows at 100 ms, after both frames. Spaces are
        // stripped, so colours can be given in the space-separated form that buldDataParse
        // produces.
        final SendData sendData = new SendData("F3");

        String content=StringHexUtils.binaryString2hexString("0000"+new StringBuilder(builder).reverse());
        //01:第一路灯光来区别
        String content2=content+"01"+mode+color1.replace(" ","")+brightness;
        Log.d(TAG, "============>cmd1 "+content2);
        // content is reused for the second frame, so the mask prefix stays and only the group
        // number and colour change.
        content=content+"02"+mode+color2.replace(" ","")+brightness;

        sendData.setContentStr(content2);
        sendCommand(sendData.getSendCmd(),returnDataInterface,null);
        Log.d(TAG, "CarLightDevice发送指令1设置模式>>>>>>>>>>>>>>>>>>"+sendData.getSendCmd());

        final SendData sendData2 = new SendData("F3");
        sendData2.setContentStr(content);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                sendCommand(sendData2.getSendCmd(),returnDataInterface,null);
                Log.d(TAG, "CarLightDevice发送指令2设置模式>>>>>>>>>>>>>>>>>>"+sendData2.getSendCmd());
            }
        }, 60);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                saveState(null);
            }
        },100);

        Log.d(TAG, "setMode: "+brightness);
        if (micUIListener != null) {
            micUIListener.updateMicUI(brightness);
        }
    }
    // 发送命令 设置模式  "F3"
    public void setMode(StringBuilder builder, int mode, int[] color, String rhythm, AnalyticDataInterface.ReturnDataInterface returnDataInterface) {

        // Each group of up to four colours becomes its own F3 frame: mask byte, two-character
        // group number, mode byte, 24 hex characters of colour, then the rhythm string as given.
        // For example, six colours give frames 01 and 02, and the second is padded with zero
        // colours. These frames go through the mode thread, not straight to sendCommand.
        String mode_s = StringHexUtils.ten2SixteenOfOneByte(mode);
        String[] colorResult = convertColor255To128(color);

        final SendData sendData = new SendData("F3");

        // A copy is reversed, so the caller's builder keeps its order for the next call.
        String position=StringHexUtils.binaryString2hexString("0000"+new StringBuilder(builder).reverse());

        Log.d(TAG, "setMode: "+rhythm);
        String[] commands = new String[colorResult.length];
        for(int i = 0; i < colorResult.length; i++){
            if (colorResult[i] == null) {
                continue;
            }
            String groupNumber = "0" + (i + 1);

            String content=position+groupNumber+mode_s+colorResult[i]+rhythm;

            // sendData is reused across groups, but getSendCmd is read right after each
            // setContentStr, so each array entry keeps its own group's frame.
            sendData.setContentStr(content);
            commands[i] = sendData.getSendCmd();
        }
        // 交给模式线程逐条发送
        for (int i = 0; i < commands.length; i++) {
            // modeHandler handles messages in order, so the groups reach the device in ascending
            // group number, separated by that handler's pause.
            setColorChangeCommand(commands[i]);
            Log.d(TAG, "CarLightDevice发送指令2设置模式>>>>>>>>>>>>>>>>>>" + commands[i]);
        }

        if (micUIListener != null) {
            micUIListener.updateMicUI(rhythm);
        }
    }

    /**
     * Hands a finished frame to modeHandler; 273 is the only message code that handler acts on.
     */
    public void setColorChangeCommand(String command) {
        Message msg = new Message();
        msg.what = 273;
        msg.obj = command;
        modeHandler.sendMessage(msg);
    }

    /**
     * Each colour adds 6 hex characters, with its components halved as in setRGB, and the string
     * is then cut into 24-character groups of four colours.
     */
    private String[] convertColor255To128(int[] color) {
        List<String > list = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < color.length; i++) {
            int r = (Color.red(color[i]) + 1) / 2;
            int g = (Color.green(color[i]) + 1) / 2;
            int b = (Color.blue(color[i]) + 1) / 2;
            builder.append(StringHexUtils.ten2SixteenOfOneByte(r) +
                    StringHexUtils.ten2SixteenOfOneByte(g) +
                    StringHexUtils.ten2SixteenOfOneByte(b));
        }
        int begin = 0;

        while (true) {
            String item;
            try {
                item = builder.substring(begin, begin + 24); //advance per 24
            } catch (Exception e) {
                item = builder.substring(begin);
                while (item.length() < 24) {
                    item += "0";
                }
            }
            begin += 24;
            list.add(item);
            // The item is added before the length test, so an empty colour array still yields one
            // group of 24 zeros.
            if (begin >= builder.length()) {
                break;
            }
        }
        String[] result = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i);
        }

        return result;
    }

    // 发送命令 总开关  "F5"
    public void setMainSwitch(boolean aSwitch, AnalyticDataInterface.ReturnDataInterface returnDataInterface) {
        String content = "00";
        if (aSwitch){
            content = "01";
        }
        final SendData sendData = new SendData("F5");
        sendData.setContentStr(content);
        Log.d(TAG, "CarLightDevice发送指令设置总开关>>>>>>>>>>>>>>>>>>"+sendData.getSendCmd());

        // Set before anything is sent, so the flag reflects the request, not a reply from the
        // device.
        isLighting = aSwitch;
        sendCommand(sendData.getSendCmd(), returnDataInterface, null);

        // The same frame is sent again 80 ms later. The save is scheduled at 160 ms so that it
        // comes after this repeat.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendCommand(sendData.getSendCmd(), returnDataInterface, null);
            }
        }, 80);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                saveState(null);
            }
        },160);
    }

    // 发送命令  发送节拍值   "F8"
    public void setMusicLevel(int musicLevel, AnalyticDataInterface.ReturnDataInterface returnDataInterface){
        // Doubling and then clamping maps levels onto 0-128: 40 becomes 80, and anything from 64
        // upward becomes 128.
        musicLevel*=2;
        if (musicLevel>128){
            musicLevel= 128;
        }
        String level=StringHexUtils.ten2SixteenOfOneByte(musicLevel);
        SendData sendData=new SendData("F8");
        sendData.setContentStr(level);
        Log.d(TAG, "CarLightDevice发送指令设置音乐节拍>>>>>>>>>>>>>>>>>>"+sendData.getSendCmd());
        sendCommand(sendData.getSendCmd(),returnDataInterface,null);
    }

    // 发送命令  发送MIC工作模式  "F9"
    public void setMicMode(String lightMode, AnalyticDataInterface.ReturnDataInterface returnDataInterface){
        // lightMode goes into the frame as given, with no conversion, unlike the numeric setters.
        SendData sendData=new SendData("F9");
        sendData.setContentStr(lightMode);
        Log.d(TAG, "CarLightDevice发送指令设置mic模式>>>>>>>>>>>>>>>>>>"+sendData.getSendCmd());
        sendCommand(sendData.getSendCmd(),returnDataInterface,null);
    }


    //保存参数
    public void saveState(AnalyticDataInterface.ReturnDataInterface returnDataInterface) {
        // Called with a null callback from the delayed saves and from message 101; the content is
        // the fixed "0".
        final SendData sendData = new SendData("FA");
        sendData.setContentStr("0");
        Log.d(TAG, "CarLightDevice发送指令保存状态>>>>>>>>>>>>>>>>>>"+sendData.getSendCmd());
        sendCommand(sendData.getSendCmd(), returnDataInterface, null);
    }

    //查询状态
    public void queryState(AnalyticDataInterface.ReturnDataInterface returnDataInterface){
        //查询状态指令
        final SendData sendData=new SendData("F7");
        sendData.setContentStr("0");
        Log.d(TAG, "CarLightDevice发送指令查询状态>>>>>>>>>>>"+sendData.getSendCmd());
        // The extra AnalyticDataInterface names the notify characteristic and the "BBFA" prefix,
        // which analysisData only logs, and it returns the reply hex unchanged, leaving parsing to
        // the callback.
        sendCommand(sendData.getSendCmd(),returnDataInterface,new AnalyticDataInterface() {
            @Override
            public String notifiUuId() {
                return getNotifyUUID();
            }

            @Override
            public Object analyticData(String hex) {
                return hex;
            }

            @Override
            public String getTopString() {
                return "BBFA";
            }
        });
    }

    // 发送命令 断开App蓝牙连接  “FB”
    public void disconnect(String address, AnalyticDataInterface.ReturnDataInterface returnDataInterface) {
        final SendData sendData=new SendData("FB");
        // The address text becomes the frame content exactly as passed.
        sendData.setContentStr(address);
        Log.d(TAG, "CarLightDevice发送指令断开蓝牙>>>>>>>>>>>"+sendData.getSendCmd());
        sendCommand(sendData.getSendCmd(),returnDataInterface,null);
    }

    // 发送命令 是否使用设备的Mic
    public void sendDeviceMIC(boolean isOpen, boolean isClose, AnalyticDataInterface.ReturnDataInterface returnDataInterface) {
        final SendData sendData = new SendData("FC");

        String openFlag=isOpen?"01":"00";
        String closeFlag=isClose?"00":"01";    //isClose是true的话给00，是false的话给01

        // For example, isOpen true with isClose false gives the content "0101".
        sendData.setContentStr(openFlag+closeFlag);
        Log.d(TAG, "CarLightDevice发送指令硬件mic开关>>>>>>>>>>>"+sendData.getSendCmd());
        sendCommand(sendData.getSendCmd(),returnDataInterface,null);
    }

    // 发送命令 发送手机音量
    public void sendSoundValue(int value,AnalyticDataInterface.ReturnDataInterface returnDataInterface) {
        // The volume goes out as one unscaled byte.
        String volumeHex = StringHexUtils.ten2SixteenOfOneByte(value);
        final SendData sendData = new SendData("FD");
        sendData.setContentStr(volumeHex);
        Log.d(TAG, "CarLightDevice发送指令手机mic音量>>>>>>>>>>>" + sendData.getSendCmd());
        sendCommand(sendData.getSendCmd(),null,null);
    }


    /**
     * 解析命令
     */
    @Override
    public void analysisData(String BleMac, byte[] data, String NotifyCharUUID) {
        // The whole notification becomes hex text, so a prefix such as "BBFC" matches its first
        // two bytes.
        String hex= StringHexUtils.Bytes2HexString(data);

        if (hex.startsWith("BBFB")){
            Log.d(TAG, "接收到了数据3<<<<<<<<<<<<<<<<<<<<<<<" + hex);
            if (mRemoteControlPressListener != null) {
                mRemoteControlPressListener.onRemoteControlPress(hex);
            }
        } else if (hex.startsWith("BBFC")){
            Log.d(TAG, "接收到了数据3<<<<<<<<<<<<<<<<<<<<<<<" + hex);
            // Characters 4-6 hold the third byte, which carries the braking state.
            if (hex.substring(4,6).equals("00")) {
                braking = false;
            } else if (hex.substring(4,6).equals("01")) {
                braking = true;
            }
        } else if (hex.startsWith("BBFA")) {
            Log.d(TAG, "接收到了数据 BBFA<<<<<<<<<<<<<<<<<<<<<<<" + hex);
        }
    }

    /**
     * 解析全部数据
     */
    public void parseAllData(String data, String deviceName) {

        // The third byte selects the record: 00 for the bulb, 01-04 for a channel number. Any
        // other value skips straight to parseSwitch, which runs for every frame. In both layouts,
        // characters 6-8 give the frame type, 8-32 four 6-character colours, 32-34 brightness,
        // 34-36 mode, 36-38 speed and 38-40 the switch flags.
        switch (data.substring(4,6)){
            case "00":
                //  球泡灯
                buldDataParse(data);
                break;
            case "01":
                parseChannelData("1",data); //按通道区分
                break;
            case "02":
                parseChannelData("2",data);
                break;
            case "03":
                parseChannelData("3",data);
                break;
            case "04":
                parseChannelData("4",data);
                break;
            default:
                break;
        }
        parseSwitch(data, deviceName);
    }

    private void buldDataParse(String data) {

        if (data.startsWith("01", 6)) {   // 数据类型 01状态帧

            String colorGroup = "";
            String speed = "";
            String mode = "";
            String brightness = "";
            String colors = "";

            brightness = data.substring(32,34);//亮度
            mode = data.substring(34,36);//模式
            speed = data.substring(36,38);//速度
            colorGroup = data.substring(8, 32);

            // Splits the 24 characters into four space-separated colours, for example "FF0000
            // 00FF00 0000FF 000000".
            for (int i = 0; i < colorGroup.length(); i+= 6) {
                if (i == 0) {
                    colors = colorGroup.substring(i, i + 6) ;
                } else {
                    colors = colors + " " + colorGroup.substring(i, i + 6);
                }
            }
            buldDeviceState.setBrightness(StringHexUtils.sixteenStr2Ten(brightness));
            buldDeviceState.setMode(mode);
            buldDeviceState.setSpeed(StringHexUtils.sixteenStr2Ten(speed));
            buldDeviceState.setColor1(colors);
            // A group whose text is already in colorStr is not appended, so a second group
            // identical to the first is not counted twice.
            if (!colorStr.contains(colorGroup)) {
                colorStr += colorGroup;    // 不断接收和添加图案颜色组
            }
        } else if (data.startsWith("02", 6)) { // 数据类型 02

            String colors = "";
            String colorGroup = data.substring(8, 32);
            for (int i = 0; i < colorGroup.length(); i+= 6) {
                if (i == 0) {
                    colors = colorGroup.substring(i, i + 6) ;
                } else {
                    colors = colors + " " + colorGroup.substring(i, i + 6);
                }
            }
            buldDeviceState.setColor2(colors);

            if (!colorStr.contains(colorGroup)) {
                colorStr += colorGroup;    // 不断接收和添加图案颜色组
            }

            Log.d(TAG, "buldDataParse: "+colorStr);
            int count = 0;
            // 统计非黑色的颜色个数
            for (int i = 0; i < colorStr.length(); i+= 6) {
                if (!colorStr.startsWith("000000", i)) {
                    count++;
                }
            }
            buldDeviceState.setColorCount(count);
            colorStr = "";
        }
    }

    private void parseSwitch(String data, String deviceName) {
        if (deviceName.equals(DEVICE_NAME[1])) {
            //球泡灯
            //总开关
            boolean ledSwitchOn = data.startsWith("1", 38);
            boolean micOn = data.startsWith("1", 39);
            isLighting = ledSwitchOn;
            buldDeviceState.setLedSwitch(ledSwitchOn);
            buldDeviceState.setDeviceMicSwitch(micOn);
            if (buldDeviceConnectListener != null) {
                // 遥控器界面---模式设置菜单栏显示状态
                buldDeviceConnectListener.buld_ConnectCallback(buldDeviceState);
            }
        } else if (deviceName.equals(DEVICE_NAME[0])) {
            //遥杆灯
            //遥控灯总开关
            if (data.startsWith("00", 38)) { //status
                allChannelOnOff = false;
                isLighting = false;
            } else if (data.startsWith("01", 38)){
                allChannelOnOff = true;
                isLighting = true;
            }
            if (connectSwitchSet != null) {
                connectSwitchSet.setChannelSwitch(allChannelOnOff);
            }
        }
    }

    private void parseChannelData(String id, String data) {
        // A type 01 frame starts the channel's state; the type 02 frame that follows appends its
        // colours and hands the whole state to the listener.
        if (data.startsWith("01", 6) || channelState == null || !id.equals(channelState.getName())) {
            // A new state is created for each type 01 frame, when none exists, or when the channel
            // changes, so a type 02 frame for another channel never extends the wrong state.
            channelState = new ChannelState(id);
        }
        if (data.startsWith("01", 6)) {
            //通道状态信息
            channelState.setColor(data.substring(8, 32));
            channelState.setBrightness(StringHexUtils.sixteenStr2Ten(data.substring(32, 34)));
            // Mode codes other than 00-03 call no setter.
            switch (data.substring(34, 36)) {
                case "00":
                    channelState.setMode(0);
                    break;
                case "01":
                    channelState.setMode(1);
                    break;
                case "02":
                    channelState.setMode(2);
                    break;
                case "03":
                    channelState.setMode(3);
                    break;
            }
            channelState.setSpeed(StringHexUtils.sixteenStr2Ten(data.substring(36, 38)));
        } else if (data.startsWith("02", 6)) {
            // Appending the second colour group gives 48 characters, eight colours in all. Only
            // this type 02 frame notifies the listener.
            channelState.setColor(channelState.getColor() + data.substring(8, 32));
            if (onOldDeviceConnectListener != null) {
                onOldDeviceConnectListener.rc_ConnectCallback(channelState);
            }
        }
    }

    private void setMicChange(String data) {

    }

    // 设置界面UI
    public void updateUIState() {
            // Does nothing when no listener is set.
            if (updateUiListener != null) {
                updateUiListener.updateUICallback();
            }
    }

    /**
     * Receives "00" from setRGB, the brightness string from the deprecated setMode, and the rhythm
     * string from the other setMode.
     */
    public interface updateMicUIListener{
        void updateMicUI(String data);
    }
    private updateMicUIListener micUIListener;
    public void setMicUIListener(updateMicUIListener micUIListener) {
        this.micUIListener = micUIListener;
    }



    //连接成功监听  -  改变UI的
    private OnUpdateUiListener updateUiListener;
    public interface OnUpdateUiListener{
        void updateUICallback();
    }
    public void setUpdateUiListener(OnUpdateUiListener updateUiListener) {
        this.updateUiListener = updateUiListener;
    }

    // 球泡灯连接/模式参数初始回显监听
    private OnBuldDeviceConnectListener buldDeviceConnectListener;
    /**
     * Receives the bulb state after every frame parsed for a bulb device, whatever its type.
     */
    public interface OnBuldDeviceConnectListener{
        void buld_ConnectCallback(BuldDeviceState buldDeviceState);
    }
    public void setBuldDeviceConnectListener(OnBuldDeviceConnectListener buldDeviceConnectListener) {
        this.buldDeviceConnectListener = buldDeviceConnectListener;
    }

    // 实体遥控器 开关灯、上下调亮度
    private OnRemoteControlPressListener mRemoteControlPressListener;
    /**
     * Receives the raw hex of every "BBFB" notification.
     */
    public interface OnRemoteControlPressListener {
        void onRemoteControlPress(String hex);
    }
    public void setOnRemoteControlPressListener(OnRemoteControlPressListener listener) {
        this.mRemoteControlPressListener = listener;
    }

    //遥杆灯连接监听  设置界面UI
    private OnOldDeviceConnectListener onOldDeviceConnectListener;
    /**
     * Receives the channel state once a type 02 frame has completed it.
     */
    public interface OnOldDeviceConnectListener{
        void rc_ConnectCallback(ChannelState channelState);
    }
    public void setOnOldDeviceConnectListener(OnOldDeviceConnectListener onOldDeviceConnectListener) {
        this.onOldDeviceConnectListener = onOldDeviceConnectListener;
    }

    // 遥控器界面 -> 是否打开了总开关
    private OnConnectSwitchSet connectSwitchSet;
    /**
     * Receives allChannelOnOff after every frame from the remote-control light, even when the
     * switch field has not changed.
     */
    public interface OnConnectSwitchSet {
        void setChannelSwitch(boolean on);
    }
    public void setConnectSwitchSet(OnConnectSwitchSet connectSwitchSet) {
        this.connectSwitchSet = connectSwitchSet;
    }

    public boolean isAllChannelOnOff() {
        // Also true when the shared static isLighting is set, so a bulb or any other instance that
        // is switched on makes this true too.
        return allChannelOnOff || isLighting;
    }

    public void setAllChannelOnOff(boolean allChannelOnOff) {
        this.allChannelOnOff = allChannelOnOff;
    }

    public boolean isBraking() {
        return braking;
    }

    public void setBraking(boolean braking) {
        this.braking = braking;
    }

    @Override
    public String getNotifyUUID() {
        // queryState reads this UUID to name the characteristic its reply is expected on.
        return "0000fff1-0000-1000-8000-00805f9b34fb";
    }

    @Override
    public String getServiceUUID() {
        return "0000fff0-0000-1000-8000-00805f9b34fb";
    }

    @Override
    public String getWriteUUID() {
        return "0000fff2-0000-1000-8000-00805f9b34fb";
    }
}
