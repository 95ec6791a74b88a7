/*
 * Saves and reads single values in named private SharedPreferences files. On write, the value's
 * runtime class picks the typed put; on read, a caller-given type code picks the typed get. The
 * type code passed to getData must match how saveData stored the key.
 */
package com.vellenia.ledcontrol.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 文件存储工具类
 */

public class SharedPreferenceUtil {
    public static final int STRING = 0;
    public static final int BOOLEAN = 1;
    public static final int INTEGER = 2;
    public static final int FLOAT = 3;
    private Context context;
    public SharedPreferenceUtil(Context context) {
        this.context = context;
    }

    public void saveData(String fileName, String key, Object value){
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // A value of any other class, or null, matches no branch, so nothing is stored.
        if(value instanceof String){
            editor.putString(key, (String) value);
        }
        if(value instanceof Boolean){
            editor.putBoolean(key, (boolean) value);
        }
        if(value instanceof Integer){
            editor.putInt(key, (int) value);
        }
        if(value instanceof Float){
            editor.putFloat(key, (float) value);
        }
        // apply writes to disk in the background, but the new value is visible to getData at once.
        editor.apply();
    }

    public Object getData(String fileName, String key, int type){
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        Object o = null;
        // An unknown type code returns null. A missing key gives null, false, 0 or -1 depending on
        // the type. Reading a key stored as a different type makes SharedPreferences throw
        // ClassCastException.
        switch (type){
            case STRING:
                o = preferences.getString(key, null);
                break;
            case BOOLEAN:
                o = preferences.getBoolean(key, false);
                break;
            case INTEGER:
                o = preferences.getInt(key, 0);
                break;
            case FLOAT:
                o = preferences.getFloat(key, -1);
                break;
        }
        return  o;
    }
}
