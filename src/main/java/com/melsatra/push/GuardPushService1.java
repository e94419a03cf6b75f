package com.melsatra.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import cn.jpush.android.api.JPushInterface;

import com.melsatra.manager.NVAppManager;

/**
 * Keeps push alive in its own process (":guard1" in the manifest): when started it resumes a stopped JPush of a
 * logged-in user and starts its partner GuardPushService2 if that one's process is gone.
 */
public class GuardPushService1 extends Service {

    public static String getName(Context context) {
        return context.getPackageName() + ":guard1";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        guard(this, GuardPushService2.class, GuardPushService2.getName(this));
        return START_STICKY;
    }

    static void guard(Service service, Class<? extends Service> partner, String partnerProcess) {
        if (NVAppManager.getInstance().isLoginMode(service) && JPushInterface.isPushStopped(service)) {
            JPushInterface.resumePush(service);
        }
        if (!PushUtils.isProessRunning(service, partnerProcess)) {
            service.startService(new Intent(service, partner));
        }
    }
}
