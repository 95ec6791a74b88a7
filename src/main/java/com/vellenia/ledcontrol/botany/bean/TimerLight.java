/*
 * One timer entry: a time of day plus a red and a blue level. Equality and hash use only hour and
 * minute, so two entries at the same time are equal whatever their levels, and list lookups and
 * duplicate checks rely on this.
 */
package com.vellenia.ledcontrol.botany.bean;

import java.util.Objects;

public class TimerLight{

    public int hour;
    public int minute;
    public int red;
    public int blue;

    public TimerLight(){

    }

    public TimerLight(int hour,int minute,int red,int blue){
        this.hour = hour;
        this.minute=minute;
        this.red = red;
        this.blue=blue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimerLight timerLight = (TimerLight) o;
        return  hour == timerLight.hour && minute == timerLight.minute;
    }

    @Override
    public int hashCode() {
        return Objects.hash(hour, minute);
    }
}
