/*
 * Holds one light's last reported state in public fields, with the mode codes listed in Mode and a
 * check that accepts every listed mode except customMode.
 */
package com.vellenia.ledcontrol.model;

public class BotanyDeviceState {
    public boolean onoff = false;
    public int mode = -1;
    public int red;
    public int blue;
    public int timer;
    // Empty until the light's first countdown frame (BBCC).
    public String daojishi = "";
    public String nextLightDaojishi = "";

    public interface Mode{
        int normalMode=0;
        int leafMode=1;
        int stemMode=2;
        int fruitMode=3;
        int sumMode=4;
        int customMode=5;
    }

    /**
     * True only for codes 0 to 4, so customMode, the initial -1 and any unknown code give false.
     */
    public boolean isCanTimerHMode(){
        if (mode == Mode.fruitMode ||
        mode == Mode.leafMode ||
        mode == Mode.stemMode ||
        mode == Mode.sumMode ||
        mode == Mode.normalMode){
            return true;
        }
        return false;
    }
}
