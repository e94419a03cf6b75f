/*
 * Records uncaught exceptions. Once init has installed the single shared handler as the process
 * default, each crash is logged to logcat, appended with the time, thread name and stack trace to
 * crash.log in the app files directory, and then passed to the default handler that was installed
 * before it.
 */
package com.melsatra.application;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/** 未捕获异常处理: 把崩溃信息写入 files/crash.log, 再交给系统默认处理 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;
    private File logFile;

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        logFile = new File(context.getFilesDir(), "crash.log");
        // Without this check, a second init would save this handler as its own predecessor, and
        // the final hand-off would call itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e("CrashHandler", "crash in " + t.getName(), e);
        try (PrintWriter w = new PrintWriter(new FileWriter(logFile, true))) {
            w.println(new Date() + " " + t.getName());
            e.printStackTrace(w);
        } catch (Exception ignored) {
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
