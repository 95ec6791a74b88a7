/*
 * Records a usage span. addUserLogLocalStore stores a start time in the useLog preferences, and
 * addUseLog later appends one line to files/use_log.txt. That line holds the product, version,
 * device, start, end and duration, plus the coordinates LocationUtil last saved. Both methods do
 * nothing before NetInterface.init.
 */
package com.vellenia.net.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.vellenia.ledcontrol.BuildConfig;
import com.vellenia.ledcontrol.utils.SharedPreferencesHelper;
import com.vellenia.net.NetInterface;

import java.io.File;
import java.io.FileWriter;

/**
 * 使用日志：记录每次使用的开始和结束，保存在应用私有目录 files/use_log.txt。
 */
public class UseLogUtil {

    private static final String NAME = "useLog";
    private static final String KEY_START = "start";

    /**
     * 记录本次使用开始
     */
    public static void addUserLogLocalStore() {
        Context context = NetInterface.getContext();
        if (context == null) {
            return;
        }
        // apply writes the start time asynchronously. A later call replaces the stored start.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
                .putLong(KEY_START, System.currentTimeMillis()).apply();
    }

    /**
     * 本次使用结束，追加一条使用记录
     */
    public static void addUseLog() {
        Context context = NetInterface.getContext();
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // 0 means no start was ever stored, and the duration is then written as 0. With a start of
        // 1000 and an end of 61000, the duration is 60000 ms. The start is not cleared, so a
        // second call measures from the same start.
        long start = sp.getLong(KEY_START, 0);
        long end = System.currentTimeMillis();
        String line = "product=" + NetInterface.getProductId()
                + " version=" + BuildConfig.VERSION_NAME
                + " model=" + Build.MODEL
                + " sdk=" + Build.VERSION.SDK_INT
                + " start=" + start
                + " end=" + end
                + " duration=" + (start > 0 ? end - start : 0)
                + " lat=" + SharedPreferencesHelper.getLatitude(context)
                + " lng=" + SharedPreferencesHelper.getLongitude(context);
        try {
            // true opens the file in append mode, so each call adds one line after the earlier
            // ones.
            FileWriter writer = new FileWriter(new File(context.getFilesDir(), "use_log.txt"), true);
            writer.write(line + "\n");
            writer.close();
        } catch (Exception e) {
            // On a write failure the line is lost, and only the log keeps a trace.
            Log.e("UseLogUtil", "addUseLog: " + e);
        }
    }
}
