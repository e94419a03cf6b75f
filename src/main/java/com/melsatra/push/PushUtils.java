/*
 * Reads and writes push flags and per-platform ARNs in one private preferences file named
 * push_bind, and checks whether a process with a given name appears among the running app
 * processes.
 */
package com.melsatra.push;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/** Push-binding flags and the endpoint ARNs the service handed out, kept in the app's preferences. */
public class PushUtils {

    private static final String PREFS = "push_bind";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean jpushIsBind(Context context) {
        return sp(context).getBoolean("jpush_bind", false);
    }

    public static void setJpushBind(Context context, boolean bind) {
        // commit() writes at once and returns whether the write succeeded; that result is not used
        // here.
        sp(context).edit().putBoolean("jpush_bind", bind).commit();
    }

    public static void setBaiduBind(Context context, boolean bind) {
        sp(context).edit().putBoolean("baidu_bind", bind).commit();
    }

    public static String getArn(String platformName, Context context) {
        // The key is "arn_" plus the platform name, so a platform named X is stored under arn_X;
        // this gives null when nothing was saved for it.
        return sp(context).getString("arn_" + platformName, null);
    }

    public static void saveArn(String platformName, String arn, Context context) {
        sp(context).edit().putString("arn_" + platformName, arn).commit();
    }

    public static boolean isProessRunning(Context context, String processName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses may return null, and then the process counts as not running.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // Needs an exact name match, such as the package name followed by ":guard1" from
                // GuardPushService1.getName.
                if (info.processName.equals(processName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
