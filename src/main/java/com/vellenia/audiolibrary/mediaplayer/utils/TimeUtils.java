/*
 * Formats a millisecond count as minutes:seconds, padding each part to two digits; minutes do not
 * wrap at an hour, so 3725000 ms gives 62:05.
 */
package com.vellenia.audiolibrary.mediaplayer.utils;

/**
 * 时间工具
 */
public class TimeUtils {
    public static String formatTime(long time) {
        String min = time / (1000 * 60) + "";
        String sec = time % (1000 * 60) / 1000 + "";
        if (min.length() < 2) {
            min = "0" + time / (1000 * 60) + "";
        } else {
            min = time / (1000 * 60) + "";
        }
        if (sec.length() < 2) {
            sec = "0" + time % (1000 * 60) / 1000 + "";
        } else {
            sec = time % (1000 * 60) / 1000 + "";
        }
        return min + ":" + sec;
    }
}
