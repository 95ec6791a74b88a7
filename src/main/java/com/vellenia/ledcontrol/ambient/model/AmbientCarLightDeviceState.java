/*
 * Holds the current settings of an ambient car light device in one shared instance, reached
 * through getInstance, whose public fields callers read and write directly. After changing fields,
 * a caller invokes notifyUpdate so that every listener added through registerStateChangeListener
 * receives that same instance. Listeners are kept in an ArrayList and are called in the order they
 * were registered.
 */
package com.vellenia.ledcontrol.ambient.model;

import java.util.ArrayList;
import java.util.List;

public class AmbientCarLightDeviceState {

    private static AmbientCarLightDeviceState sCarLightDeviceState;

    public boolean mainSwitch; //主开关，true为打开，false为关闭
    public int speed;
    public int brightness; //幻彩(0-255)转为亮度(0-127)
    public int colorWidth;
    public boolean hasWhiteLight;
    public int turnColor;
    public int pointCount;
    public int deviceType;

    public int rgbSequence;
    public int rgbMode = 0x00;
    public int scanMode = 0x0a;  //扫描方式
    public int direction = 0x01;  //扫描方向
    public final List<Integer> colorList = new ArrayList<>();
    public boolean customMode;
    /**
     * 是否自动关灯
     */
    public boolean autoCloseIfDisconnected;

    private List<OnStateChangeListener> mOnStateChangeListenerList = new ArrayList<>();
    public OnStateChangeListener mOnStateChangeListener;

    /**
     * Creates the single instance on first use; the second null check inside the class lock stops
     * two threads that both saw null from each building an instance.
     */
    public static AmbientCarLightDeviceState getInstance() {
        if (sCarLightDeviceState == null) {
            synchronized (AmbientCarLightDeviceState.class) {
                if (sCarLightDeviceState == null) {
                    sCarLightDeviceState = new AmbientCarLightDeviceState();
                }
            }
        }
        return sCarLightDeviceState;
    }

    /**
     * Passes this same object, not a copy, to each listener; a listener that registers or
     * unregisters during this loop makes the ArrayList iterator throw
     * ConcurrentModificationException.
     */
    public void notifyUpdate() {
        for (OnStateChangeListener listener : mOnStateChangeListenerList) {
            listener.onStateChange(this);
        }
    }

    /**
     * Duplicates are not filtered, so a listener added twice is notified twice, and one unregister
     * call removes only one of its entries.
     */
    public void registerStateChangeListener(OnStateChangeListener listener) {
        mOnStateChangeListenerList.add(listener);
    }

    public void unregisterStateChangeListener(OnStateChangeListener listener) {
        mOnStateChangeListenerList.remove(listener);
    }

    public interface OnStateChangeListener {
        void onStateChange(AmbientCarLightDeviceState state);
    }

    @Override
    public String toString() {
        return "CarLightDeviceState{" +
                "mainSwitch=" + mainSwitch +
                ", speed=" + speed +
                ", brightness=" + brightness + "(幻彩0-255转为了0-127)" +
                ", colorWidth=" + colorWidth +
                ", hasWhiteLight=" + hasWhiteLight +
                ", turnColor=" + turnColor +
                ", pointCount=" + pointCount +
                ", rgbSequence=" + rgbSequence +
                ", rgbMode=" + rgbMode +
                ", scanMode=" + scanMode +
                ", direction=" + direction +
                ", colorList=" + colorList +
                ", customMode=" + customMode +
                '}';
    }

    /**
     * Mode codes as two-digit strings from 00 to 06.
     */
    public interface Mode {
        String normalMode = "00";
        String breathMode = "01";
        String flashMode = "02";
        String musicMode = "03";
        String micMode = "04";
        String jumpMode = "05";
        String gradientMode = "06";
    }
}
