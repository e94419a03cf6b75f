package com.qkeeper;

import com.melsatra.activity.account.AccountActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The README's start command: starts the cloud, S3 and camera stand-ins on 127.0.0.1, opens the launcher under
 * Robolectric and prints what the screen shows, then after each step of -Dsteps (separated by ';'):
 * click:TEXT|ID, long:TEXT|ID, type:ID=TEXT (type:=TEXT: the first field without an id), pull:ID (pull a list down), wait:MS, back, push:JSON (a push message handed to the app),
 * camerascan:ID (the camera stand-in reads the QR code the ImageView ID shows). -Dqualifiers: the device's screen;
 * -Dactivity=CLASS: opens that screen instead of the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        // -Dseed picks another cloud seed; the default is the one StandIns.start() uses.
        StandIns standIns = StandIns.start(System.getProperty("seed", "stubs/server/cloud-seed.json"));
        try {
            if (System.getProperty("qualifiers") != null) { // a device with another screen, e.g. xlarge-land: a pad
                org.robolectric.RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
                // Called after the qualifiers change; its result is dropped.
                com.melsatra.manager.NVAppManager.getInstance().isPadOrPhone(org.robolectric.RuntimeEnvironment.getApplication());
            }
            String activity = System.getProperty("activity"); // a screen started from outside the app, as `am start` does
            // -Dactivity must name an Activity subclass: Class.forName throws on an unknown name,
            // and asSubclass throws on any other type.
            AppDriver app = new AppDriver().start(activity == null ? AccountActivity.class : Class.forName(activity).asSubclass(android.app.Activity.class), null);
            System.out.println(app.screen());
            // Without -Dsteps this gives one empty step, which is skipped below.
            for (String step : System.getProperty("steps", "").split(";")) {
                if (step.trim().isEmpty()) continue;
                // The limit of 2 keeps any later ':' in the argument, so "push:{'id':106}" gives
                // "push" and "{'id':106}".
                String[] s = step.trim().split(":", 2);
                String arg = s.length > 1 ? s[1] : "";
                switch (s[0]) {
                    case "click": app.click(arg); break;
                    case "long": app.longClick(arg); break;
                    case "pull": app.pull(arg); break;
                    // Splits at the first '=', so the text may itself hold '='; the argument needs
                    // at least one '='.
                    case "type": app.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
                    // A non-number throws NumberFormatException and ends the run.
                    case "wait": app.settle(Long.parseLong(arg)); break;
                    case "back": app.back(); break;
                    case "camerascan": standIns.cameraScans(app.find(arg)); break;
                    // The 500 ms let the app handle the message before the screen is printed.
                    case "push": com.melsatra.push.NVPushManager.getNotificationMessageV2(arg, app.current()); app.settle(500); break;
                    default: throw new IllegalArgumentException("unknown step " + step);
                }
                System.out.println("> " + step.trim() + "\n" + app.screen());
                // Prints all notifications posted so far, not only the new ones.
                if (s[0].equals("push")) for (android.app.Notification n : org.robolectric.Shadows.shadowOf((android.app.NotificationManager)
                        app.current().getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications()) System.out.println("(notification) " + n.tickerText);
            }
            List<String> pns = new ArrayList<String>();
            // Only cloud calls whose path starts with "pns/" count as push calls.
            for (String c : standIns.cloud.getCalls()) if (c.startsWith("pns/")) pns.add(c);
            System.out.println("(push) JPush tags " + cn.jpush.android.api.JPushInterface.getTags() + ", push calls to the cloud " + pns);
        } finally {
            standIns.stop();
        }
    }
}
