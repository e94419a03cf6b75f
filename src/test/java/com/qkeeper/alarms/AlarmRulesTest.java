/*
 * Robolectric tests of the alarm screens' rules, each run against a bare Activity: newest-first
 * ordering in the manager and both adapters, a group's time read from its alarm id, how picking in
 * the grid and the day list fills the delete lists, how a picture path depends on event type and
 * login, and how AmazonClientManager and LoadHelper handle credentials and downloads. Small
 * factory helpers fill only the fields each rule reads, so any other field stays at its default.
 */
package com.qkeeper.alarms;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.melsatra.adapter.AlarmEventGridAdapter;
import com.melsatra.adapter.AlarmExpandListAdapter;
import com.melsatra.adapter.AlarmInfoAdapter;
import com.melsatra.adapter.TimeAlbumAdapter;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.application.NVAppConfig;
import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.common.webapi.pojo.device.NVDeviceAlarmInfo;
import com.melsatra.common.webapi.pojo.device.NVDeviceAlarms;
import com.melsatra.common.webapi.pojo.device.NVDeviceEventType;
import com.melsatra.common.webapi.pojo.device.NVDeviceEventV2;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.user.NVUserCredential;
import com.melsatra.loadImage.LoadHelper;
import com.melsatra.manager.NVAlarmManager;
import com.melsatra.misc.ExpandChildItem;
import com.melsatra.misc.ExpandlistviewItem;
import com.melsatra.view.AlarmGroupView;
import com.qkeeper.R;
import com.qkeeper.stubs.s3.S3StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules of the alarm screens: ordering, alarm-id times, delete lists, picture paths, credentials. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {
    /**
     * Built and set up by Robolectric for each test instance; it serves as the context for the
     * adapters and for inflating the group view.
     */
    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Only cameraID and time are set; cameraID works as a label so a sorted order can be read
     * back.
     */
    private static NVDeviceAlarmInfo info(long camera, long time) {
        NVDeviceAlarmInfo i = new NVDeviceAlarmInfo();
        i.cameraID = camera; i.time = time;
        return i;
    }

    /**
     * The alarm id alone is set, because the sort and the group time are both read from it.
     */
    private static NVDeviceAlarms alarm(long id) {
        NVDeviceAlarms a = new NVDeviceAlarms();
        a.alarmID = id;
        return a;
    }

    private static NVDeviceEventV2 event(long id, long time) {
        NVDeviceEventV2 e = new NVDeviceEventV2();
        e.eventID = id; e.time = time;
        return e;
    }

    /**
     * Maps events to their eventIDs in list order so a whole ordering is checked with one equals.
     */
    private static List<Long> ids(List<NVDeviceEventV2> l) {
        return l.stream().map(e -> e.eventID).collect(Collectors.toList());
    }

    @Test
    public void alarmsAlarmInfosAndEventsAreNewestFirst() {
        // Times 10, 30, 20, 30 sort newest first to cameras 2, 4, 3, 1; cameras 2 and 4 tie at 30
        // and stay in input order.
        List<NVDeviceAlarmInfo> infos = asList(info(1, 10), info(2, 30), info(3, 20), info(4, 30));
        NVAlarmManager.sortAlarmInfos(infos);
        assertEquals(4, infos.get(1).cameraID); // ties keep the service's order
        assertEquals(1, infos.get(3).cameraID);
        AlarmInfoAdapter list = new AlarmInfoAdapter(act, null);
        list.notifyDataSetChanged(infos); // keeps the manager's order: a tap on row n opens info n
        assertEquals(4, list.getItem(1).cameraID);
        // Ids compare as plain numbers, largest first, so the second input comes first and the
        // first input comes last.
        List<NVDeviceAlarms> alarms = asList(alarm(20261209101500L), alarm(20261210080500L), alarm(20261209184000L));
        NVAlarmManager.sortAlarms(alarms);
        assertEquals(20261210080500L, alarms.get(0).alarmID);
        assertEquals(20261209101500L, alarms.get(2).alarmID);
        // The last flag is false here and true in the delete test, where the grid's check boxes
        // are used.
        AlarmEventGridAdapter grid = new AlarmEventGridAdapter(null, act, null, false);
        // Events at times 100, 300, 200 come back as 2, 3, 1, so the grid sorts what it is given.
        grid.notifyDataSetChanged(asList(new ExpandChildItem(event(1, 100)), new ExpandChildItem(event(2, 300)), new ExpandChildItem(event(3, 200))));
        assertEquals(asList(2L, 3L, 1L), ids(asList(grid.getItem(0).getEvent(), grid.getItem(1).getEvent(), grid.getItem(2).getEvent())));
    }

    @Test
    public void groupTimeComesFromTheAlarmId() {
        // Inflating item_alarm_group with no parent yields the AlarmGroupView itself.
        AlarmGroupView v = (AlarmGroupView) LayoutInflater.from(act).inflate(R.layout.item_alarm_group, null);
        // GregorianCalendar months count from zero, so its 11 is the id's month 12; the id's
        // digits read as year, month, day, hour, minute, second.
        assertEquals(new GregorianCalendar(2026, 11, 9, 18, 40, 5).getTimeInMillis(), v.getTime(20261209184005L));
        assertEquals(0, v.getTime(7)); // not a time
        ExpandlistviewItem item = new ExpandlistviewItem(alarm(20261209184005L));
        // Binding the item makes the view show the id's time with dashes and colons in group_tv.
        v.setData(item, null);
        assertEquals("2026-12-09 18:40:05", ((TextView) v.findViewById(R.id.group_tv)).getText().toString());
        // The click writes the selection back to the bound item, not only to the check box.
        v.findViewById(R.id.event_remove_cb).performClick();
        assertTrue(item.needDel);
    }

    @Test
    public void deleteListsHoldWhatIsSelected() {
        // Alarms 1 and 2 sort to groups 0 and 1 as alarm 2, then alarm 1.
        AlarmExpandListAdapter day = new AlarmExpandListAdapter(null, act, null);
        day.notifyDataSetChanged(asList(alarm(1), alarm(2)));
        ExpandlistviewItem newest = day.getGroup(0), older = day.getGroup(1);
        // Event 22 at time 6 is newer than event 21 at time 5, so the grid shows 22 at position 0.
        newest.updateList(asList(event(21, 5), event(22, 6)));
        older.updateList(asList(event(11, 1)));
        day.setDelMode(true);
        // The grid is handed the group's own list, and a check made in it is what day.getDelEvents
        // reports.
        AlarmEventGridAdapter grid = new AlarmEventGridAdapter(null, act, null, true);
        grid.notifyDataSetChanged(newest.getList());
        grid.setCheckBoxCheck(0); // the newest picture: event 22
        assertEquals(asList(22L), ids(grid.getDeleteList()));
        assertEquals(asList(22L), ids(day.getDelEvents()));
        // Picking one picture does not pick its alarm group.
        assertTrue(day.getDelAlarms().isEmpty());
        // Removes the picked event 22; both groups stay because each still holds an event.
        day.delNotifyDataSetChanged();
        assertEquals(2, day.getGroupCount());
        assertEquals(1, newest.getList().size());
        // Select-all lists the remaining events group by group, newest group first, and picks both
        // alarms.
        day.makeAllSelect(true);
        assertEquals(asList(21L, 11L), ids(day.getDelEvents()));
        assertEquals(2, day.getDelAlarms().size());
        day.setDelMode(false); // leaving edit mode drops the selection
        assertTrue(day.getDelEvents().isEmpty() && day.getDelAlarms().isEmpty());
        // Checking position 0 twice toggles it back off.
        grid.notifyDataSetChanged(newest.getList());
        grid.setCheckBoxCheck(0);
        grid.setCheckBoxCheck(0); // unpicked
        assertTrue(grid.getDeleteList().isEmpty());
    }

    /**
     * The node gets a fixed serial, and the event type is passed as its ordinal.
     */
    private static String path(String key, NVDeviceEventType type) {
        NVDeviceNode node = new NVDeviceNode();
        node.serialNumber = "1001000000000001";
        return TimeAlbumAdapter.getImagePathV2(key, type.ordinal(), node);
    }

    @Test
    public void imagePathDependsOnTheEventType() {
        String key = "1001000000000001/101.jpg";
        // NEW_MOTION and TIME_ALBUM take the key as a relative path under IMAGE_PATH, while
        // DOOR_BELL_V2 yields an empty string.
        assertEquals(NVAppConfig.IMAGE_PATH + key, path(key, NVDeviceEventType.NEW_MOTION));
        assertEquals(NVAppConfig.IMAGE_PATH + key, path(key, NVDeviceEventType.TIME_ALBUM));
        assertEquals("", path(key, NVDeviceEventType.DOOR_BELL_V2));
        assertEquals("", path("101", NVDeviceEventType.MOTION)); // nobody logged in
        NVUserCredential c = new NVUserCredential();
        c.username = "demo";
        // With a saved credential, a MOTION key is turned into username, serial, then the key plus
        // ".jpg".
        NVRestFactory.getKeyManager().saveUserCredential(c);
        assertEquals(NVAppConfig.IMAGE_PATH + "demo/1001000000000001/101.jpg", path("101", NVDeviceEventType.MOTION));
    }

    @Test
    public void credentialIsKeptPerUserUntilItExpiresAndAMissingPictureLeavesNoFile() throws Exception {
        // The manager keeps its credential in the AWS shared preferences from NVBusinessUtilA.
        AmazonClientManager cm = new AmazonClientManager(NVBusinessUtilA.getAWSCredentialSP(act));
        // Nothing has been stored yet, so validation fails.
        assertFalse(cm.validateCredentials("demo", "10"));
        long now = System.currentTimeMillis();
        // The expiry is a string of epoch milliseconds one minute ahead.
        cm.setCredentials("KEY", "secret", "token", "" + (now + 60000), "us-east-1");
        assertTrue(cm.validateCredentials("demo", "10"));
        assertFalse(cm.validateCredentials("alice", "10")); // another user's credential is dropped
        // An expiry one second in the past.
        cm.setCredentials("KEY", "secret", "token", "" + (now - 1000), "us-east-1");
        assertFalse(cm.validateCredentials("alice", "10")); // expired
        // S3StandIn serves the files under stubs/server/s3 on port 18081; the finally block stops
        // it even when an assertion fails.
        S3StandIn s3 = new S3StandIn(new File("stubs/server/s3"), 18081).start();
        try {
            String dir = NVAppConfig.IMAGE_PATH, bucket = "nvs-cn-north-1-motioncapture";
            // A download returns non-null on success, and the written file has the same size as
            // the served one.
            assertNotNull(LoadHelper.download(cm, bucket, "1001000000000001/101.jpg", dir + "101.jpg", false, 0));
            assertEquals(new File("stubs/server/s3/" + bucket + "/1001000000000001/101.jpg").length(), new File(dir + "101.jpg").length());
            // A key the server lacks returns null and leaves no file behind.
            assertNull(LoadHelper.download(cm, bucket, "nope.jpg", dir + "nope.jpg", false, 0));
            assertFalse(new File(dir + "nope.jpg").exists());
        } finally {
            s3.stop();
        }
    }
}
