/*
 * Drives the app under Robolectric through the push features a user meets: the token registered
 * with the cloud at login and removed at logout, the JPush tags for owned and shared devices, the
 * notifications raised by motion messages, and the ring screen opened by a door-bell message.
 * setUp pins the default zone to UTC so formatted times are fixed, starts StandIns and logs in as
 * demo until the device list shows. tearDown stops StandIns and restores the zone. The tests read
 * their results from standIns.cloud, from JPushInterface and from the shadowed
 * NotificationManager.
 */
package com.qkeeper.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.melsatra.activity.account.AccountActivity;
import com.melsatra.activity.ring.RingCallActivity;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPICreateUserPNSInfoV3Request;
import com.melsatra.common.webapi.pojo.NVPushPlatform;
import com.melsatra.common.webapi.pojo.device.NVDeviceEvent;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.manager.NVAppManager;
import com.melsatra.manager.NVBellManager;
import com.melsatra.push.NVPushManager;
import com.qkeeper.AppDriver;
import com.qkeeper.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The push jobs as a user meets them: log in, get messages, log out. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    // 2026-12-10 08:05:00 UTC
    static final String MOTION = "{\"type\":0,\"deviceID\":1001,\"deviceName\":\"Front Door\",\"time\":1796889900000,\"userIDs\":\"1\"}";
    private StandIns standIns;
    private AppDriver app;
    /**
     * This keeps the JVM default zone so that tearDown can restore it for later tests.
     */
    private TimeZone tz;

    @Before
    public void setUp() throws Exception {
        tz = TimeZone.getDefault();
        // With UTC, the expected ticker texts do not depend on the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        standIns = StandIns.start();
        app = new AppDriver().start(AccountActivity.class, null);
        // AppDriver finds views by their id names, so the chain types both fields and then presses
        // login.
        app.type("login_username_et", "demo").type("login_password_et", "demo123").click("login_btn");
        // The device name appearing in the list shows that login has finished. app.screen()
        // supplies the failure message.
        assertTrue(app.screen(), app.waitFor("Alice Living Room", 5000));
    }

    @After
    public void tearDown() throws Exception {
        standIns.stop();
        TimeZone.setDefault(tz);
    }

    private List<Notification> notifications() {
        // Robolectric shadows the notification service, so the notifications posted by the app can
        // be listed.
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    @Test
    public void loginRegistersTokenWithCloudAndLogoutDeletesIt() {
        List<NVRestAPICreateUserPNSInfoV3Request> regs = standIns.cloud.getPnsRegistrations("demo");
        // Exactly one registration after login means the login path registered once with the
        // cloud.
        assertEquals(1, regs.size());
        assertEquals(NVPushPlatform.GCM, regs.get(0).platform);
        // The token sent must be the value NVPushManager holds at that moment.
        assertEquals(NVPushManager.gcmToken, regs.get(0).token);
        assertNotNull(regs.get(0).udid);
        // Logging out must both delete the cloud registration and clear every JPush tag.
        app.click("More").click("Log out");
        assertTrue(app.screen(), app.waitFor("Use without an account", 3000));
        assertTrue(standIns.cloud.getPnsRegistrations("demo").isEmpty());
        assertTrue(JPushInterface.getTags().isEmpty());
    }

    @Test
    public void loginBindsOwnAndSharedDevicesAsTagsAndRetriesAfterFailure() {
        // The expected tags are the two owned serials plus the first device the cloud lists for
        // alice. Set equality ignores order.
        assertEquals(new HashSet<String>(Arrays.asList("jpushtag_1001000000000001", "jpushtag_1001000000000002",
                "jpushtag_" + standIns.cloud.getDevices("alice", false).get(0).serialNumber)), JPushInterface.getTags());
        // a tag JPush refuses and no GCM token: the failure dialog offers to try again
        NVPushManager.gcmToken = null;
        NVDeviceNode bad = new NVDeviceNode();
        // A serial containing a space is a tag that JPush refuses.
        bad.serialNumber = "bad serial";
        List<NVDeviceNode> list = new ArrayList<NVDeviceNode>(Arrays.asList(bad));
        // The retry task gets a list holding only the bad node, and the current activity hosts the
        // failure dialog.
        NVPushManager.runRepeatRegisterPushTask(2, list, true, app.current());
        assertTrue(app.screen(), app.waitFor("Registering for notifications failed. Try again?", 5000));
        // The serial is fixed in the same node object before OK is pressed, and the retry then
        // adds that node's tag.
        bad.serialNumber = "1001000000000009";
        app.click("OK");
        // The retry gets 2.5 seconds to run before the test checks that the dialog has gone.
        app.settle(2500);
        assertFalse(app.screen(), app.screen().contains("Try again?"));
        assertTrue(JPushInterface.getTags().contains("jpushtag_1001000000000009"));
    }

    @Test
    public void motionMessageShowsNotificationAndOtherUsersMessageIsDropped() {
        // Replacing the userIDs value with 2-3 leaves the logged-in user out, so the message is
        // dropped and no notification appears.
        NVPushManager.getNotificationMessageV2(MOTION.replace("\"1\"", "\"2-3\""), app.current());
        app.settle(200);
        assertTrue(notifications().isEmpty());
        NVPushManager.getNotificationMessageV2(MOTION, app.current());
        app.settle(200);
        // The unchanged message names user 1, which the test expects to be the logged-in user, so
        // exactly one notification appears.
        assertEquals(1, notifications().size());
        // The ticker text joins the device name, the event wording and the time formatted in UTC.
        assertEquals("Front Door: motion detected at 2026-12-10 08:05:00", notifications().get(0).tickerText.toString());
        // Posting the same message again adds a second notification rather than replacing the
        // first.
        NVPushManager.getNotificationMessageV2(MOTION, app.current());
        app.settle(200);
        // each notification opens the app by its own intent: tapping one leaves the other working
        assertNotEquals(notifications().get(0).contentIntent, notifications().get(1).contentIntent);
    }

    @Test
    public void doorBellMessageSavesBellAndOpensRingScreen() {
        // Garage (firmware QK19..) is a door bell
        NVPushManager.getNotificationMessageV2("{\"type\":4,\"deviceID\":1002,\"deviceName\":\"Garage\",\"time\":1796889900000,"
                + "\"userIDs\":\"1\",\"ownerID\":1,\"imageUrl\":\"nvs-cn-north-1-motioncapture:1001000000000002/1.jpg\",\"authInfo\":{\"audioTicketUID\":\"at\","
                + "\"videoTicketUID\":\"vt\",\"addr\":\"127.0.0.1\",\"port\":18084}}", app.current());
        app.settle(500);
        // The message alone, with no tap, must bring RingCallActivity to the front.
        assertTrue(app.screen(), app.current() instanceof RingCallActivity);
        assertEquals("Garage", ((TextView) app.find("name_tv")).getText().toString());
        NVDeviceEvent.ParamDoorBellV2 bell = (NVDeviceEvent.ParamDoorBellV2) NVAppManager.getInstance().getCurrentDoorBell();
        // The audio ticket comes first and the video ticket second, the order in which
        // createBellObj fills the list.
        assertEquals("at", bell.list.get(0).ticket);
        assertEquals("vt", bell.list.get(1).ticket);
        assertEquals(1002, NVAppManager.getInstance().getCurrentDeviceNode().deviceID);
        assertEquals("Garage: door bell rang at 2026-12-10 08:05:00", notifications().get(0).tickerText.toString());
        app.settle(1500); // the picture is not in S3: no path of a missing file is kept
        String path = NVBellManager.getLastImagePath(1002L);
        // Either no path is stored, or the stored path exists on disk.
        assertTrue(path, path == null || new File(path).exists());
    }
}
