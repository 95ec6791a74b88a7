/*
 * Per-channel state holder. The name is fixed at construction, while colour, mode, brightness and
 * speed can change and start at black, 0, 65 and 3.
 */
package com.vellenia.ledcontrol.model;

/**
 * 遥控灯一个通道的状态。颜色是十六进制 RRGGBB…（设备刻度），模式 0 静态 1 渐变 2 闪烁 3 音乐。
 */
public class ChannelState {
    private String name;
    private String color = "000000";
    private int mode = 0;
    private int brightness = 65;
    private int speed = 3;

    /**
     * The name is stored as given, including null, and cannot change afterwards.
     */
    public ChannelState(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        // No range check is made, so values outside 0 to 3 are kept as they are.
        this.mode = mode;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }
}
