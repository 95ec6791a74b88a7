/*
 * A process-wide singleton. init records the previous default uncaught-exception handler and
 * installs this one. On a crash, the version, device, thread and stack trace are written to a new
 * file under files/crash, and then the previous handler is called.
 */
package com.vellenia.net.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.vellenia.ledcontrol.BuildConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * 崩溃记录：把异常写到应用私有目录 files/crash/ 下，再交给原来的处理器。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashHandler INSTANCE = new CrashHandler();

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // The context supplies getFilesDir when a crash is handled, so init must run before the
        // crash.
        mContext = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping a repeated install keeps mDefaultHandler from pointing at this handler, which
        // would make uncaughtException call itself forever.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            File dir = new File(mContext.getFilesDir(), "crash");
            dir.mkdirs();
            // The file name comes from the current milliseconds, so each crash gets its own file.
            PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, "crash-" + System.currentTimeMillis() + ".log")));
            writer.println("version: " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
            writer.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", SDK " + Build.VERSION.SDK_INT);
            writer.println("thread: " + thread.getName());
            ex.printStackTrace(writer);
            writer.close();
        } catch (Exception e) {
            // A failure while writing is only logged, so the previous handler below still runs.
            Log.e("CrashHandler", "uncaughtException: " + e);
        }
        // When no handler was installed before init, nothing further happens after the file is
        // written.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
