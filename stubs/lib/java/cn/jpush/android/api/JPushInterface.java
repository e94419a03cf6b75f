// Stand-in for the JPush Android client (cn.jpush.android.api.JPushInterface): keeps in memory what the app sets
// (init, stop/resume, tags) and answers setTags through TagAliasCallback with JPush's result codes.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class JPushInterface {
    public static final int OK = 0, ERROR_TIMEOUT = 6002, ERROR_INVALID_TAG = 6005, ERROR_PUSH_STOPPED = 6012;
    private static final Pattern TAG = Pattern.compile("[\\w@#]{1,40}");

    private static boolean inited, stopped;
    private static Set<String> tags = new HashSet<String>();

    public static void setDebugMode(boolean debug) {
    }

    public static synchronized void init(Context context) {
        inited = true;
    }

    public static synchronized void stopPush(Context context) {
        stopped = true;
    }

    public static synchronized void resumePush(Context context) {
        stopped = false;
    }

    public static synchronized boolean isPushStopped(Context context) {
        return stopped;
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    /** The tags JPush holds for this phone (what the last successful setTags set). */
    public static synchronized Set<String> getTags() {
        return Collections.unmodifiableSet(new HashSet<String>(tags));
    }

    /** Answers on its own thread, as the JPush service does. */
    public static void setTags(Context context, final Set<String> newTags, final TagAliasCallback callback) {
        final int code;
        synchronized (JPushInterface.class) {
            int c = OK;
            if (!inited) {
                c = ERROR_TIMEOUT;
            } else if (stopped) {
                c = ERROR_PUSH_STOPPED;
            } else {
                for (String t : newTags) {
                    if (!TAG.matcher(t).matches()) {
                        c = ERROR_INVALID_TAG;
                    }
                }
            }
            if (c == OK) {
                tags = new HashSet<String>(newTags);
            }
            code = c;
        }
        if (callback != null) {
            new Thread(new Runnable() {
                public void run() {
                    callback.gotResult(code, null, newTags);
                }
            }).start();
        }
    }
}
