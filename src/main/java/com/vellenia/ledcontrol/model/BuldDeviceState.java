/*
 * Mutable state of one bulb, with no checks in any setter. A new object starts at brightness 65,
 * speed 3 and normal mode, with both colour groups black, a colour count of zero, and the light
 * and mic switches off. The class never relates colorCount to the number of groups held in color1
 * or color2.
 */
package com.vellenia.ledcontrol.model;

import com.vellenia.ledcontrol.ambient.model.AmbientCarLightDeviceState;

/**
 * 球泡灯状态。颜色组为四个 RRGGBB，以空格分隔。
 */
public class BuldDeviceState {
    private int brightness = 65;
    /**
     * The mode is held as a String code; normalMode comes from the ambient light's Mode interface,
     * which the nested Mode extends.
     */
    private String mode = Mode.normalMode;
    private int speed = 3;
    /**
     * Four groups of six hex digits with single spaces between them make a 27-character string;
     * the default is four black groups.
     */
    private String color1 = "000000 000000 000000 000000";
    private String color2 = "000000 000000 000000 000000";
    /**
     * Starts at 0 even though each colour string holds four groups.
     */
    private int colorCount = 0;
    private boolean ledSwitch = false;
    private boolean deviceMicSwitch = false;

    /**
     * 模式代码，与氛围灯相同
     */
    public interface Mode extends AmbientCarLightDeviceState.Mode {
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public String getColor1() {
        return color1;
    }

    public void setColor1(String color1) {
        this.color1 = color1;
    }

    public String getColor2() {
        return color2;
    }

    public void setColor2(String color2) {
        this.color2 = color2;
    }

    public int getColorCount() {
        return colorCount;
    }

    public void setColorCount(int colorCount) {
        this.colorCount = colorCount;
    }

    public boolean getLedSwitch() {
        return ledSwitch;
    }

    public void setLedSwitch(boolean ledSwitch) {
        this.ledSwitch = ledSwitch;
    }

    public boolean getDeviceMicSwitch() {
        return deviceMicSwitch;
    }

    public void setDeviceMicSwitch(boolean deviceMicSwitch) {
        this.deviceMicSwitch = deviceMicSwitch;
    }
}
