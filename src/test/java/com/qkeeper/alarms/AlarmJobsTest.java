/*
 * Exercises the alarms tab, its day, grid and picture screens, and the door-bell ring screen
 * through AppDriver, as a logged-in user against the local servers StandIns starts. Before each
 * test the cloud is given a latest client version, demo logs in, any shared-cameras dialog is
 * closed and the alarms tab is opened. After each test an open player is left and the servers
 * stop. Deletions are checked on screen and in the event IDs the cloud still holds per device;
 * pictures are checked by comparing shown bitmaps pixel for pixel with the files in the S3 folder.
 */
package com.qkeeper.alarms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belvenix.net.packet.tran.CALL_TYPE;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.melsatra.AlarmEventExpandActivity;
import com.melsatra.AlarmGridActivity;
import com.melsatra.AlarmShowActivity;
import com.melsatra.activity.account.AccountActivity;
import com.melsatra.activity.ring.RingCallActivity;
import com.melsatra.activity.video.PhoneVideoActivity;
import com.melsatra.application.NVApp;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIDeleteDeviceEventsRequest;
import com.melsatra.common.webapi.pojo.client.NVClientVersion;
import com.melsatra.common.webapi.pojo.device.NVDeviceEventV2;
import com.melsatra.loadImage.LoadImage;
import com.melsatra.manager.NVAppManager;
import com.melsatra.manager.NVDeviceEventManager;
import com.melsatra.push.NVPushManager;
import com.qkeeper.AppDriver;
import com.qkeeper.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the alarms tab and the ring screen, run as a user does, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
    private StandIns standIns;
    private final AppDriver app = new AppDriver();

    @Before
    public void logIn() throws Exception {
        standIns = StandIns.start();
        NVClientVersion latest = new NVClientVersion(); // no update dialog popping up over the alarms
        latest.vcode = 1;
        latest.level = NVClientVersion.UPDATE_LEVEL.MEDIUM;
        standIns.cloud.setClientVersion(latest);
        app.start(AccountActivity.class, null);
        app.type("login_username_et", "demo").type("login_password_et", "demo123").click("login_btn");
        // waitFor returns false after 10 s if the dialog never shows, and then nothing is clicked.
        if (app.waitFor("New cameras were shared with you", 10000)) app.click("OK"); // it comes with the shared list
        app.click("alarm_rb");
        // The oldest Front Door row appearing means the tab's first load has reached the screen.
        assertTrue(app.screen(), app.waitFor("Front Door 2026-12-09", 5000));
    }

    @After
    public void stop() throws Exception {
        // Done before the servers stop, while the player is still on top.
        if (app.current() instanceof PhoneVideoActivity) app.back(); // ends the player's session
        standIns.stop();
    }

    /** the pictures the screen shows */
    private List<Bitmap> pictures() {
        // Walks the whole window from its decor view, so pictures in any row or pane count.
        List<Bitmap> s = new ArrayList<Bitmap>();
        collect(app.current().getWindow().getDecorView(), s);
        return s;
    }

    private static void collect(View v, List<Bitmap> s) {
        // Depth first; only LoadImage views with a drawable set are taken, and that drawable is
        // read as a BitmapDrawable.
        if (v instanceof LoadImage && ((LoadImage) v).getDrawable() != null) s.add(((BitmapDrawable) ((LoadImage) v).getDrawable()).getBitmap());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), s);
    }

    private static int width(View v) {
        return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getWidth();
    }

    private boolean until(BooleanSupplier c) {
        // One 8000 ms limit for all picture and camera waits in this class.
        return app.until(c, 8000);
    }

    /** the screen shows the pictures of these keys in the S3 stand-in */
    private boolean showsPictures(String... keys) {
        // Retried until the limit; each key's file is decoded and must equal, by sameAs, at least
        // one shown bitmap. Extra shown pictures do not fail the check.
        return until(() -> {
            List<Bitmap> shown = pictures();
            for (String k : keys) {
                Bitmap want = BitmapFactory.decodeFile("stubs/server/s3/nvs-cn-north-1-motioncapture/" + k);
                if (shown.stream().noneMatch(want::sameAs)) return false;
            }
            return true;
        });
    }

    @Test
    public void alarmsTabListsOwnAlarmsNewestFirstWithPictures() {
        String s = app.screen();
        // Text order in the dump is list order: the newer Garage row first, then the newer Front
        // Door row, then the older one.
        assertTrue(s, s.indexOf("Garage 2026-12-10") < s.indexOf("Front Door 2026-12-10")
                && s.indexOf("Front Door 2026-12-10") < s.indexOf("Front Door 2026-12-09"));
        assertTrue(s, s.contains("2 events"));
        // That time string belongs only to the shared camera's alarm, so its absence shows the tab
        // lists own cameras only.
        assertFalse(s, s.contains("09:30:00")); // a shared camera's alarm is not listed
        assertTrue(showsPictures("1001000000000002/201.jpg", "1001000000000001/105.jpg", "1001000000000001/103.jpg"));
        // the tab's loads are done and shown (on resume and on showing, each with a pull-to-refresh 100 ms later): one still
        // on its way when Delete is tapped lists the day again, as rows the delete doesn't know
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        app.settle(300);
        // No active task in the app's pool means no load is still on its way; the pool is read as
        // a ThreadPoolExecutor.
        assertTrue(until(() -> ((ThreadPoolExecutor) NVApp.getTaskThreadPool()).getActiveCount() == 0));
        app.settle(100);
        // button1 is the dialog's positive button.
        app.longClick("Garage 2026-12-10").click("button1"); // the door-bell call stays
        app.until(() -> !app.screen().contains("Garage 2026-12-10"), 5000);
        assertFalse(app.screen(), app.screen().contains("Garage 2026-12-10"));
        // Of device 1002's events, only 106 is left in the cloud after the day is deleted.
        assertEquals(Arrays.asList(106L), standIns.cloud.getEventIDs(1002));
    }

    @Test
    public void dayViewDeletesOneEventThenAllAndListShowsItGone() {
        app.click("Front Door 2026-12-10");
        assertTrue(app.current() instanceof AlarmEventExpandActivity);
        // The sixth line of the screen dump is the group row, so this depends on the dump's line
        // order.
        app.click(app.screen().split("\n")[5]); // the alarm's group: opens its pictures
        assertTrue(app.screen(), app.waitFor("105", 3000));
        assertTrue(showsPictures("1001000000000001/104.jpg", "1001000000000001/105.jpg"));
        app.click("Edit").click("105").click("Delete");
        assertTrue(app.screen(), app.waitFor("Edit", 3000));
        assertFalse(app.screen().contains("105"));
        // Deleting 105 leaves 101 to 104 for device 1001 in the cloud.
        assertEquals(Arrays.asList(101L, 102L, 103L, 104L), standIns.cloud.getEventIDs(1001));
        app.click("Edit").click("Select all");
        assertTrue(app.screen().contains("Deselect all"));
        app.click("Delete");
        assertTrue(app.screen(), app.waitFor("Edit", 3000));
        assertFalse(app.screen(), app.screen().contains("2026-12-10"));
        // Select all then removes 104, the day's last event; 101 to 103, from other days, remain.
        assertEquals(Arrays.asList(101L, 102L, 103L), standIns.cloud.getEventIDs(1001));
        app.click("Done");
        assertTrue(app.screen(), app.waitFor("Alarms (on)", 3000));
        // Back on the tab, the emptied day's row must go once the list reloads, while the older
        // day stays.
        assertTrue(app.screen(), app.until(() -> !app.screen().contains("Front Door 2026-12-10"), 5000));
        assertTrue(app.screen().contains("Front Door 2026-12-09"));
    }

    @Test
    public void gridOfOldDoorBellShowsPictureWithoutReplayAndDeletesAll() {
        // The ArrayList subclass records the thread of every clear, addAll and removeAll made on
        // the list the screens read.
        List<Thread> writers = new java.util.concurrent.CopyOnWriteArrayList<Thread>(); // who changes the list the screen reads
        NVDeviceEventManager.getinstance().devList = new ArrayList<NVDeviceEventV2>() {
            public void clear() { writers.add(Thread.currentThread()); super.clear(); }
            public boolean addAll(Collection<? extends NVDeviceEventV2> c) { writers.add(Thread.currentThread()); return super.addAll(c); }
            public boolean removeAll(Collection<?> c) { writers.add(Thread.currentThread()); return super.removeAll(c); }
        };
        app.click("Garage 2026-12-10");
        assertTrue(app.current() instanceof AlarmGridActivity);
        assertTrue(app.screen(), app.waitFor("106", 3000));
        assertTrue(showsPictures("1001000000000002/201.jpg"));
        app.click("201");
        assertTrue(app.current() instanceof AlarmShowActivity);
        // A width of 32 is the full picture, loaded in the picture screen.
        assertEquals(32, width(app.find("capture_image")));
        assertFalse(app.screen(), app.screen().contains("Replay"));
        app.back();
        app.click("Edit").click("Select all").click("Delete");
        app.settle(1000);
        assertFalse(app.screen(), app.screen().contains("201"));
        // Both 201 and the door-bell call 106 are gone from the cloud for device 1002.
        assertTrue(standIns.cloud.getEventIDs(1002).isEmpty());
        // At least three writes were made, and every one on the main looper's thread.
        assertTrue(writers.size() >= 3 && writers.stream().allMatch(t -> t == Looper.getMainLooper().getThread()));
    }

    @Test
    public void editBeforeTheEventsCouldBeLoadedDoesNothing() {
        // With the cloud down, every event load fails, so each screen opens with the network
        // message and nothing to edit.
        standIns.cloud.stop();
        for (String day : new String[] {"Front Door 2026-12-10", "Garage 2026-12-10"}) { // the day list, the door bell's grid
            app.click(day);
            assertTrue(app.screen(), app.waitFor("Please check the network.", 5000));
            app.back().click("Edit");
            // Edit with no events loaded must leave the tab in place; Done then ends the edit.
            assertTrue(app.screen(), app.screen().contains("Edit"));
            app.click("Done");
        }
    }

    @Test
    public void gridRefreshedAfterAPickShowsThePicturesOfItsNewEvents() throws Exception {
        app.click("Garage 2026-12-10");
        assertTrue(app.screen(), app.waitFor("106", 3000));
        assertTrue(showsPictures("1001000000000002/201.jpg"));
        app.click("Edit").click("201").click("Cancel"); // picked, then not deleted
        // Deletes 201 through the app's REST client outside its screens, so the grid's rows are
        // stale until the refresh.
        NVRestFactory.getRestClient().deleteEventsV3(new NVRestAPIDeleteDeviceEventsRequest(Arrays.asList(201L)), 1002); // on another phone
        ((PullToRefreshBase<?>) app.find("exp_listview")).setRefreshing(); // pulled down
        assertTrue(app.screen(), app.until(() -> !app.screen().contains("201"), 5000));
        app.settle(500);
        // With 201 gone, no LoadImage on screen holds a picture.
        assertTrue(pictures().isEmpty()); // the door-bell call 106 has no picture; 201's is gone
    }

    @Test
    public void pictureOfCameraOpensReplayAtItsTime() {
        app.click("Front Door 2026-12-09");
        // The group row again; this picture's event has a replay.
        app.click(app.screen().split("\n")[5]);
        assertTrue(app.screen(), app.waitFor("103", 3000));
        app.click("103");
        assertTrue(app.current() instanceof AlarmShowActivity);
        assertEquals(32, width(app.find("capture_image")));
        app.click("Replay");
        assertTrue(app.current() instanceof PhoneVideoActivity);
        assertTrue(until(() -> standIns.camera.getLastSelect() != null));
        // The camera's last select request carries task type 1 and a start 60000 ms before the
        // given instant.
        assertEquals(1, standIns.camera.getLastSelect().taskType);
        assertEquals(1796841600000L - 60000, standIns.camera.getLastSelect().startTime);
    }

    @Test
    public void doorBellPushOpensRingScreenWithPictureAndAnswerPlaysTheBell() {
        // Clears any current door-bell call, so the push below starts from none.
        NVAppManager.getInstance().setCurrentDoorBellNode(null, null);
        standIns.camera.setRingTicket("video-ticket-106");
        // A door-bell push for event 106 on device 1002, given to the app as its push handler
        // would receive it.
        NVPushManager.getNotificationMessage("{'collapse_key':'DOOR_BELL_V2','data':{'id':106,'deviceID':1002,"
                + "'time':1796886000000,'alert':'Garage'}}", app.current());
        // Lets the ring screen start and load before it is checked.
        app.settle(300);
        assertTrue(app.current() instanceof RingCallActivity);
        assertTrue(app.screen(), app.waitFor("Garage", 3000));
        View ring = app.find("ring_image");
        assertTrue(until(() -> width(ring) == 32)); // the 32x24 picture, not the 1x1 one
        // The ring screen vibrates the phone while it rings.
        assertTrue(shadowOf((Vibrator) app.current().getSystemService(android.content.Context.VIBRATOR_SERVICE)).isVibrating());
        app.click("call_btn");
        assertTrue(app.current() instanceof PhoneVideoActivity);
        assertTrue(until(() -> standIns.camera.getLastLogin() != null));
        // Answering logs in to the camera as a ring call with the ticket set above.
        assertEquals(CALL_TYPE.RING, standIns.camera.getLastLogin().callType);
        assertEquals("video-ticket-106", standIns.camera.getLastLogin().ticket);
    }
}
