/*
 * Unit-tests the static helpers of NVPushManager under Robolectric: parsing push bundles and JSON
 * into messages and door-bell tickets, formatting event times, deciding whether a message belongs
 * to the saved user, and maintaining the JPush tag set. setUp pins the zone to UTC and builds a
 * bare Activity for the calls that need a context. tearDown restores the zone and empties the
 * static cloud node list that myMessagesByUserListOrDevice fills. node and bundle build the
 * inputs.
 */
package com.qkeeper.push;

import android.app.Activity;
import android.os.Bundle;

import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.common.webapi.pojo.device.NVDeviceEvent;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.user.NVUserCredential;
import com.melsatra.fragment.FriendCamFragment;
import com.melsatra.manager.NVDeviceNodeManager;
import com.melsatra.push.NVPushManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.TimeZone;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.*;

/** The rules the push jobs rest on: message formats, time strings, whose message it is, the JPush tag sets. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {
    private TimeZone tz;
    private Activity activity;

    @Before
    public void setUp() {
        tz = TimeZone.getDefault();
        // UTC fixes every formatted time here, except in the test that sets another zone itself.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(tz);
        // The cloud node list is static, so a node added in one test would otherwise leak into
        // later tests.
        NVDeviceNodeManager.getCloudNodeList().clear();
    }

    private static NVDeviceNode node(long id, String serial) {
        NVDeviceNode n = new NVDeviceNode();
        n.deviceID = id;
        n.serialNumber = serial;
        return n;
    }

    @Test
    public void parsesNewAndOldFormatsAndBellTickets() throws Exception {
        Bundle b = new Bundle();
        // Bundle values are strings. JSONObject.getInt below also accepts a numeric string, and
        // createBellObj reads the tickets from authInfo.
        b.putString("type", "4");
        b.putString("authInfo", "{\"audioTicketUID\":\"a1\",\"videoTicketUID\":\"v1\",\"addr\":\"127.0.0.1\",\"port\":444}");
        JSONObject msg = NVPushManager.parseBundleToJsonObj(b);
        assertEquals(4, msg.getInt("type"));
        NVDeviceEvent.ParamDoorBellV2 bell = NVPushManager.createBellObj(msg);
        // The parsed bell has callType 1 and two entries: type 0 holding the audio ticket, then
        // type 1 holding the video ticket.
        assertEquals(1, bell.callType);
        assertEquals(Arrays.asList("a1", "v1"), Arrays.asList(bell.list.get(0).ticket, bell.list.get(1).ticket));
        assertEquals(Arrays.asList(0, 1), Arrays.asList(bell.list.get(0).type, bell.list.get(1).type));
        assertEquals(444, bell.list.get(1).port);
        assertEquals("127.0.0.1", bell.list.get(0).addr);
        // tickets at the top level; none at all
        bell = NVPushManager.createBellObj(new JSONObject("{\"audioTicketUID\":\"a2\",\"videoTicketUID\":\"v2\",\"addr\":\"h\",\"port\":1}"));
        assertEquals("v2", bell.list.get(1).ticket);
        // An authInfo with no tickets in it gives no bell object.
        assertNull(NVPushManager.createBellObj(new JSONObject("{\"authInfo\":{}}")));
        // Unparsable JSON in the event value makes the whole bundle parse to null.
        assertNull(NVPushManager.parseBundleToJsonObj(bundle("event", "{broken")));
        // the old format: collapse_key and a data object whose alert names the device
        assertEquals("Garage: motion detected at 2026-12-10 08:05:00", NVPushManager.parseOldFormatPushData(new JSONObject(
                "{\"collapse_key\":\"MOTION\",\"data\":{\"alert\":\"Garage\",\"time\":1796889900000}}"), activity));
        assertEquals("Garage: motion detected at 2026-12-10 08:05:00", NVPushManager.getNotificationMessage(
                bundle("collapse_key", "MOTION", "alert", "Garage", "time", "1796889900000"), activity));
    }

    private static Bundle bundle(String... kv) {
        Bundle b = new Bundle();
        // The arguments are read two at a time, a key followed by its value.
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        return b;
    }

    @Test
    public void timeStringFromMillisOrAsSent() throws Exception {
        assertEquals("2026-12-10 08:05:00", NVPushManager.getTimeString(new JSONObject("{\"time\":1796889900000}")));
        // Milliseconds given as a number or as a numeric string give the same text. Any other
        // string is returned as it was sent.
        assertEquals("2026-12-10 08:05:00", NVPushManager.getTimeString(new JSONObject("{\"time\":\"1796889900000\"}")));
        assertEquals("yesterday 10:00", NVPushManager.getTimeString(new JSONObject("{\"time\":\"yesterday 10:00\"}")));
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        // Asia/Shanghai is eight hours ahead of UTC, so the same instant reads eight hours later.
        assertEquals("2026-12-10 16:05:00", NVPushManager.getTimeString(new JSONObject("{\"time\":1796889900000}")));
    }

    @Test
    public void myMessagesByUserListOrDevice() throws Exception {
        NVUserCredential c = new NVUserCredential();
        c.userID = 1;
        c.username = "demo";
        c.token = "t";
        // isMyMsg compares against the saved credential, whose userID is 1.
        NVRestFactory.getKeyManager().saveUserCredential(c);
        // userIDs is a hyphen-separated list. 1 matches in 3-1, but 11 and 21 contain the digit
        // without matching, so whole entries are compared.
        assertTrue(NVPushManager.isMyMsg(new JSONObject("{\"userIDs\":\"3-1\"}")));
        // A message with only a deviceID and no userIDs still counts as the user's own.
        assertTrue(NVPushManager.isMyMsg(new JSONObject("{\"deviceID\":5}")));
        assertFalse(NVPushManager.isMyMsg(new JSONObject("{\"userIDs\":\"11-21\"}")));
        assertFalse(NVPushManager.isMyMsg(new JSONObject("{\"userIDs\":\"\"}")));
        FriendCamFragment.deviceNodeManager = null;
        NVDeviceNodeManager.getCloudNodeList().add(node(1001, "s1"));
        // The numeric overload looks the device up by ID: 1001 was added to the list, and 1003 was
        // not.
        assertTrue(NVPushManager.isMyMsg(1001));
        assertFalse(NVPushManager.isMyMsg(1003));
    }

    @Test
    public void tagsJoinOwnAndSharedDevices() {
        // true marks a list as owned and false as shared. The tags from both calls are combined
        // into one set.
        NVPushManager.bindDeviceToJpush(Arrays.asList(node(1, "A1"), node(2, "A2")), activity, true);
        NVPushManager.bindDeviceToJpush(Collections.singletonList(node(3, "B3")), activity, false);
        assertEquals(new HashSet<String>(Arrays.asList("jpushtag_A1", "jpushtag_A2", "jpushtag_B3")), JPushInterface.getTags());
        // a new own list replaces only the own part; a stopped push is resumed first
        JPushInterface.stopPush(activity);
        // A null owned list removes the owned tags and leaves the shared one in place.
        NVPushManager.bindDeviceToJpush(null, activity, true);
        assertEquals(Collections.singleton("jpushtag_B3"), JPushInterface.getTags());
        // cleanJpushTag removes the owned and shared tags alike.
        NVPushManager.cleanJpushTag(activity);
        assertTrue(JPushInterface.getTags().isEmpty());
    }
}
