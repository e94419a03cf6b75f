/*
 * Runs GuardPushService1's guard step with the roles swapped, so each guard process resumes
 * stopped push and restarts the other process when it is gone.
 */
package com.melsatra.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** The partner of GuardPushService1, in its own process (":guard2" in the manifest). */
public class GuardPushService2 extends Service {

    public static String getName(Context context) {
        return context.getPackageName() + ":guard2";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        GuardPushService1.guard(this, GuardPushService1.class, GuardPushService1.getName(this));
        // START_STICKY asks Android to recreate the service after its process is killed.
        return START_STICKY;
    }
}
