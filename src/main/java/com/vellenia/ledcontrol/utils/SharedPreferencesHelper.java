/*
 * Persists app settings in Android SharedPreferences across three private files. The static
 * save/get pairs read and write single keys in "bridgeConfig" and need a Context on every call.
 * The instance methods use the "spfname" file, opened once by the singleton. The permission list
 * is stored as JSON in the "permission" file. Each getter returns a fixed default ("" for strings,
 * 0 for ints) when its key was never saved, and since the static and instance methods use separate
 * files, a value saved through one is not visible through the other.
 */
package com.vellenia.ledcontrol.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vellenia.ledcontrol.base.Base;
import com.vellenia.ledcontrol.base.RequestPermissionStatus;

import java.util.List;

/**
 * Sharedpreferences封装
 */
public class SharedPreferencesHelper {

    /**
     * Backs only the instance methods through sp; the static methods never open this file.
     */
    private static final String SPFNAME = "spfname";

    /**
     * File shared by every static save/get pair; each pair agrees only on its literal key string,
     * so renaming a key in one method leaves values saved under the old name unread.
     */
    private static final String BRIDGECONFIG = "bridgeConfig";

    /**
     * Opened once in the constructor from SPFNAME and reused by the agreement-status methods.
     */
    private SharedPreferences sp;

    /**
     * Context passed to the first getInstance call; later calls with other contexts do not replace
     * it.
     */
    private Context mContext;

    private static SharedPreferencesHelper spm;

    /**
     * Lazily creates one helper on the first call and returns that same object afterwards,
     * ignoring the context passed to later calls.
     */
    public static SharedPreferencesHelper getInstance(Context context) {
        if (spm == null) {
            spm = new SharedPreferencesHelper(context);
        }
        return spm;
    }

    private SharedPreferencesHelper(Context context) {
        mContext = context;
        this.sp = mContext.getSharedPreferences(SPFNAME,
                Context.MODE_PRIVATE);
    }


    /**
     * @param context
     * @param str     保存用户账户名
     */
    public static void saveUsername(Context context, String str) {
        // commit() writes synchronously, so the value is stored before the method returns; clear()
        // afterwards only queues removals on this editor, which is never committed again, so the
        // saved name stays.
        SharedPreferences
                sharedPreferences = context.getSharedPreferences(BRIDGECONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("username", str);
        editor.commit();
        editor.clear();
    }
    /**
     * Returns "" when no username was saved, so callers cannot tell an unset value from a saved
     * empty string.
     */
    public static String getUserName(Context context) {
        SharedPreferences
                sharedPreferences = context.getSharedPreferences(BRIDGECONFIG, Context.MODE_PRIVATE);
        return sharedPreferences.getString("username", "");
    }

    /**
     * @param context
     * @param str     保存用户密码
     */
    public static void saveUserPsw(Context context, String str) {
        SharedPreferences
                sharedPreferences = context.getSharedPreferences(BRIDGECONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("psw", str);
        editor.commit();
        editor.clear();
    }
    public static String getUserPsw(Context context) {
        SharedPreferences
                sharedPreferences = context.getSharedPreferences(BRIDGECONFIG, Context.MODE_PRIVATE);
        // Returns "" until saveUserPsw has stored a value under "psw".
        return sharedPreferences.getString("psw", "");
    }


    /**
     * 保存设备地址
     *
     * @param context
     * @param str
     */
    public static void saveDeviceMac(Context context, String str) {
        SharedPreferences
                sharedPreferences = context.getSharedPreferences(BRIDGECONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Key "DeviceMac" is case-sensitive and must match the one getDeviceMac reads exactly.
        editor.putString("DeviceMac", str);
        editor.commit();
        editor.clear();
    }
    public static String getDeviceMac(Context context) {
        SharedPreferences
                sharedPreferences = context.getSharedPreferences(BRIDGECONFIG, Context.MODE_PRIVATE);
        return sharedPreferences.getString("DeviceMac", "");
    }


    /**
     * 保存设备名称
     *
     * @param context
     * @param str
     */
    public static void saveDeviceName(Context context, String str) {
        SharedPreferences
                sharedPreferences = context.getSharedPreferences(BRIDGECONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("DeviceName", str);
        editor.commit();
        editor.clear();
    }
    public static String getDeviceName(Context context) {
        SharedPreferences
                sharedPreferences = context.getSharedPreferences(BRIDGECONFIG, Context.MODE_PRIVATE);
        // Returns "" when saveDeviceName has never run.
        return sharedPreferences.getString("DeviceName", "");
    }

    //自动登录
    public static void saveAutoLogin(Context context, int integer) {
        SharedPreferences
                sharedPreferences = context.getSharedPreferences(BRIDGECONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The flag is stored as an int rather than a boolean; getAutoLogin reads the same
        // "AutoLogin" key and treats a missing value as 0.
        editor.putInt("AutoLogin", integer);
        editor.commit();
        editor.clear();
    }
    /**
     * Defaults to 0 when saveIsWxLogin was never called.
     */
    public static int getIsWxLogin(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(BRIDGECONFIG, Context.MODE_PRIVATE);
        return sharedPreferences.getInt("IsWxLogin", 0);
    }
    public static void saveIsWxLogin(Context context, int integer) {
        SharedPreferences
                sharedPreferences = context.getSharedPreferences(BRIDGECONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("IsWxLogin", integer);
        editor.commit();
        editor.clear();
    }
    /**
     * Reads the "AutoLogin" int written by saveAutoLogin; 0 when unset.
     */
    public static int getAutoLogin(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(BRIDGECONFIG, Context.MODE_PRIVATE);
        return sharedPreferences.getInt("AutoLogin", 0);
    }

    //记住密码
    public static void saveRemmeberUsernameAndPsw(Context context, int integer) {
        SharedPreferences
                sharedPreferences = context.getSharedPreferences(BRIDGECONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stored under "RemmeberPsw", the key getRemmeberPsw reads, even though the method name
        // mentions both username and password.
        editor.putInt("RemmeberPsw", integer);
        editor.commit();
        editor.clear();
    }
    public static int getRemmeberPsw(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(BRIDGECONFIG, Context.MODE_PRIVATE);
        return sharedPreferences.getInt("RemmeberPsw", 0);
    }



    //token
    public static void saveLoginToken(Context context, String str) {
        SharedPreferences
                sharedPreferences = context.getSharedPreferences(BRIDGECONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("token", str);
        // commit() returns whether the write succeeded, but that result is discarded here as in
        // the other savers.
        editor.commit();
        editor.clear();
    }
    public static String getLoginToken(Context context) {
        SharedPreferences
                sharedPreferences = context.getSharedPreferences(BRIDGECONFIG, Context.MODE_PRIVATE);
        return sharedPreferences.getString("token", "");
    }

    //用户地址
    public static void saveLongitude(Context context, String str) {
        SharedPreferences
                sharedPreferences = context.getSharedPreferences(BRIDGECONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Coordinates are stored as strings, so no numeric format or range is enforced; callers
        // that parse them must handle "" for values never saved.
        editor.putString("Longitude", str);
        editor.commit();
        editor.clear();
    }
    public static String getLongitude(Context context) {
        SharedPreferences
                sharedPreferences = context.getSharedPreferences(BRIDGECONFIG, Context.MODE_PRIVATE);
        return sharedPreferences.getString("Longitude", "");
    }

    public static void saveLatitude(Context context, String str) {
        SharedPreferences
                sharedPreferences = context.getSharedPreferences(BRIDGECONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Latitude", str);
        editor.commit();
        editor.clear();
    }
    public static String getLatitude(Context context) {
        SharedPreferences
                sharedPreferences = context.getSharedPreferences(BRIDGECONFIG, Context.MODE_PRIVATE);
        return sharedPreferences.getString("Latitude", "");
    }

    public static void saveAddress(Context context, String str) {
        SharedPreferences
                sharedPreferences = context.getSharedPreferences(BRIDGECONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Address", str);
        editor.commit();
        editor.clear();
    }
    /**
     * Returns "" when no address was saved.
     */
    public static String getAddress(Context context) {
        SharedPreferences
                sharedPreferences = context.getSharedPreferences(BRIDGECONFIG, Context.MODE_PRIVATE);
        return sharedPreferences.getString("Address", "");
    }

    /**
     * Uses the singleton's SPFNAME file, so this status is kept apart from the bridgeConfig
     * values.
     */
    public void saveUserAgarmentStatus(int status) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("UserAgarmentStatus", status);
        editor.commit();
    }
    /**
     * 0 until saveUserAgarmentStatus stores a value.
     */
    public int getUserAgarmentStatus() {
        return sp.getInt("UserAgarmentStatus", 0);
    }

    /**
     * 保存授权状态
     */
    public void saveRequestPermissionStatus() {
        SharedPreferences.Editor editor = mContext.getSharedPreferences("permission", Context
                .MODE_PRIVATE).edit();
        // Serializes the whole shared Base.sStatusList and replaces the stored JSON; apply() below
        // updates memory at once and writes to disk in the background.
        String json = new Gson().toJson(Base.sStatusList);
        editor.putString("status", json);
        editor.apply();
    }

    /**
     * Deserializes the JSON written by saveRequestPermissionStatus; when nothing was saved, the
     * default "" makes Gson return null rather than an empty list, so callers must check for null.
     */
    public List<RequestPermissionStatus> getRequestPermissionStatus() {
        // This local sp shadows the field and reads the "permission" file, not SPFNAME.
        SharedPreferences sp = mContext.getSharedPreferences("permission", Context
                .MODE_PRIVATE);
        String listJson = sp.getString("status", "");
        return new Gson().fromJson(listJson, new TypeToken<List<RequestPermissionStatus>>() {
        }.getType());
    }





}
