/*
 * Collects the app's shared constants: device types, directions, colour channel orders, scan and
 * RGB mode codes, preference keys, fragment keys and turn colours. Most int groups carry an
 * @IntDef listing the only values an annotated int may take, so lint can flag a stray literal.
 * Every @IntDef here has SOURCE retention, so the annotations vanish after compiling, and callers
 * at runtime see plain ints with no checking.
 */
package com.vellenia.ledcontrol.utils;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 常量定义
 */

public class Constants {

    /**
     * 设备类型定义
     */
    public static final int DEVICE_TYPE_RGB = 1;
    public static final int DEVICE_TYPE_SINGLE = 2;//单灯
    public static final int DEVICE_TYPE_SCAN = 3;//扫描灯
    @IntDef({DEVICE_TYPE_RGB,DEVICE_TYPE_SINGLE,DEVICE_TYPE_SCAN})
    @Retention(RetentionPolicy.SOURCE)

    public @interface DeviceType{}

    /**
     * 左右定义
     */
    public static final int DIR_NONE = 0;
    public static final int DIR_LEFT = 1;
    public static final int DIR_RIGHT = 2;
    public static final int DIR_LEAVE = 3;
    //中间
    public static final int DIR_MID = 4;
    /**
     * DIR_MID is 4 even though it reads as lying between left and right, so code comparing
     * directions must not rely on numeric order.
     */
    @IntDef({DIR_NONE, DIR_LEFT, DIR_RIGHT, DIR_LEAVE, DIR_MID})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Direction {}

    //顺序定义
    public static final int SEQUENCE_RGB = 0;
    public static final int SEQUENCE_RBG = 1;
    public static final int SEQUENCE_GRB = 2;
    public static final int SEQUENCE_GBR = 3;
    public static final int SEQUENCE_BRG = 4;
    public static final int SEQUENCE_BGR = 5;

    /**
     * Codes 0 to 5 cover all six orderings of the three colour channels.
     */
    @IntDef({SEQUENCE_RGB, SEQUENCE_RBG, SEQUENCE_GRB, SEQUENCE_GBR, SEQUENCE_BRG, SEQUENCE_BGR})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Sequence {}

    //scanMode

    public static final String LOGIN_CODE = "YOUR_LOGIN_CODE";
    /**
     * Key names within a SharedPreferences file; changing them loses values already saved under
     * the old names.
     */
    public static final String SP_KEY_LOGIN_TYPE = "login_type";
    public static final String SP_KEY_IS_LOGIN = "is_login";

    /**
     * By the notes alongside them, only codes 3 to 9 take a speed setting, while 1, 2 and 10 to 12
     * do not.
     */
    public static final int SCAN_MODE_JUMP_1 = 0x01;           //跳变 - 不支持配速
    public static final int SCAN_MODE_FLICKER_2 = 0x02;        //闪烁 - 不支持配速
    public static final int SCAN_MODE_FADE_3 = 0x03;           //渐变 - 支持配速
    public static final int SCAN_MODE_SMOOTH_4 = 0x04;         //渐变 - 支持配速
    public static final int SCAN_MODE_FLASH_5 = 0x05;          //跳闪 - 支持配速
    public static final int SCAN_MODE_FLOWSPUR_6 = 0x06;       //追光 - 支持配速
    public static final int SCAN_MODE_FLOWDOT_7 = 0x07;        //追光点 - 支持配速
    public static final int SCAN_MODE_FLOWGAP_8 = 0x08;        //追光空 - 支持配速
    public static final int SCAN_MODE_FLOWFADE_9 = 0x09;       //追光渐变 - 支持配速
    public static final int SCAN_MODE_COMBET_10 = 0x0A;        //混色追光 - 不支持配速
    public static final int SCAN_MODE_COMBETDOT_11 = 0x0B;     //混色追光点 - 不支持配速
    public static final int SCAN_MODE_COMBETWHITE_12 = 0x0C;   //混色追光空 - 不支持配速

    public static final String FRAGMENT_COLOR_KEY = "0";
    public static final String FRAGMENT_MODE_KEY = "1";
    public static final String FRAGMENT_MEDIA_KEY = "2";
    public static final String FRAGMENT_SETTING_KEY = "3";
    public static final String FRAGMENT_MUSIC_KEY = "4";
    public static final String FRAGMENT_MIC_KEY = "5";

    /**
     * The twelve scan codes run 0x01 to 0x0C with no gaps, and 0 is not among them.
     */
    @IntDef({SCAN_MODE_JUMP_1, SCAN_MODE_FLICKER_2, SCAN_MODE_FADE_3, SCAN_MODE_SMOOTH_4, SCAN_MODE_FLASH_5,
            SCAN_MODE_FLOWSPUR_6, SCAN_MODE_FLOWDOT_7, SCAN_MODE_FLOWGAP_8, SCAN_MODE_FLOWFADE_9, SCAN_MODE_COMBET_10,
            SCAN_MODE_COMBETDOT_11, SCAN_MODE_COMBETWHITE_12})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ScanMode{}


    //RgbMode
    public static final int RGB_MODE_PURE = 0;
    public static final int RGB_MODE_GRADIENT = 1;
    public static final int RGB_MODE_FLASH = 2;
    public static final int RGB_MODE_BREATHE = 3;
    public static final int RGB_MODE_MUSIC = 6;

    @IntDef({RGB_MODE_PURE, RGB_MODE_GRADIENT, RGB_MODE_FLASH, RGB_MODE_BREATHE, RGB_MODE_MUSIC})
    @Retention(RetentionPolicy.SOURCE)
    public @interface RgbMode{}

    public static final String[] FILTER_NAMES = {"YLK"};
    /**
     * Six colour ints held as boxed Integer values rather than an int array.
     */
    public static final Integer[] DEFAULT_COLORS = {0xffff0000, 0xffff00ff, 0xff0000ff, 0xff00ffff, 0xff00ff00, 0xffffff00};

    public static final String SP_KEY_CONNECTED_BLEADDRESS = "last_connected";
    //扫描灯产品ID
    public static final String PRODUCT_ID = "YOUR_PRODUCT_ID";

    public static final int TURN_COLOR_RED = 0;
    public static final int TURN_COLOR_AMBER = 1;
    @IntDef({TURN_COLOR_RED, TURN_COLOR_AMBER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TurnColor{}
}
