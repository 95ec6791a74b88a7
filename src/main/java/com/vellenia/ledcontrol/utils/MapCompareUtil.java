/*
 * Finds the first key in a map whose String[] value matches a given array. Arrays match when their
 * concatenated text is equal, and the result is an empty string when no entry matches.
 */
package com.vellenia.ledcontrol.utils;

import java.util.Iterator;
import java.util.Map;

public class MapCompareUtil {
    /**
     * 根据 map 的值获取 key
     */
    public static String getKey(Map<String, String[]> map, String[] value) {
        String key = "";
        Iterator<Map.Entry<String, String[]>> iterator = map.entrySet().iterator();
        Map.Entry<String, String[]> entry;
        while (iterator.hasNext()) {
            entry = iterator.next();
            if (stringArrayCompare(value, entry.getValue())) {
                key = entry.getKey();
                break;
            }
        }
        return key;
    }
    /**
     * Elements are joined with no separator before comparing, so {"ab","c"} matches {"a","bc"},
     * and a null element joins as the text "null".
     */
    private static boolean stringArrayCompare(String[] compreArray, String[] writeArray) {
        String compareStr = "";
        String writeStr = "";

        for (int i = 0; i < compreArray.length; i++) {
            compareStr += compreArray[i];
        }

        for (int i = 0; i < writeArray.length; i++) {
            writeStr += writeArray[i];
        }

        if (compareStr.equals(writeStr)) {
            return true;
        }else{
            return false;
        }
    }
}
