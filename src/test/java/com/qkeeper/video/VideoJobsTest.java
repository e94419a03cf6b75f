package com.qkeeper.video;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.belvenix.net.packet.tran.CALL_TYPE;
import com.belvenix.net.packet.tran.LOGIN_FAILURE_REASON;
import com.melsatra.AboutActivity;
import com.melsatra.activity.account.AccountActivity;
import com.melsatra.activity.video.PhoneVideoActivity;
import com.melsatra.android.media.player.fragment.CamPlayFragment;
import com.melsatra.clientj.camera.control.NVCameraAudioDirection;
import com.melsatra.clientj.camera.media.NVCameraChannelInfo.NVMediaChannelMediaType;
import com.melsatra.push.NVPushManager;
import com.qkeeper.AppDriver;
import com.qkeeper.R;
import com.qkeeper.StandIns;
import com.qkeeper.stubs.camera.CameraStandIn;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;

/** Live view, mute, talk, recording, replay, the door-bell call and a refused login, from the camera list against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
    StandIns standIns;
    CameraStandIn cam;
    final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start();
        cam = standIns.camera;
        app.start(AccountActivity.class, null);
        app.type("login_username_et", "demo").type("login_password_et", "demo123").click("login_btn");
        assertTrue(app.screen(), app.waitFor("Garage", 8000));
        // A dialog after login shows up in the screen text as "(dialog)" and is closed with back
        // so the list takes the clicks.
        if (app.screen().contains("(dialog)")) app.back();
    }

    @After
    public void tearDown() throws Exception {
        // The player is finished and given 300 ms before StandIns stop, so it is not left running
        // against a stopped camera.
        if (app.current() instanceof PhoneVideoActivity) app.current().finish();
        app.settle(300);
        standIns.stop();
    }

    /** taps the camera in the list and waits for its picture */
    private Bitmap open(String name) {
        app.click(name);
        assertTrue(app.screen(), app.current() instanceof PhoneVideoActivity);
        return picture(0);
    }

    /** the picture shown (of that width, unless 0) */
    private Bitmap picture(int width) {
        ImageView iv = (ImageView) app.find("cam_play_image");
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; app.settle(100)) {
            Bitmap b = iv.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) iv.getDrawable()).getBitmap() : null;
            if (b != null && (width == 0 || b.getWidth() == width)) return b;
        }
        throw new AssertionError("no picture:\n" + app.screen());
    }

    /**
     * Samples each bar at x = width*(2i+1)/8 and a quarter of the height, so for 320x240 bar 1 is
     * read at (120, 60). Each channel may differ from the colour's 0xRRGGBB bytes by up to 47, so
     * small colour changes from encoding still pass.
     */
    private static void assertBars(Bitmap b, int width, int height) {
        assertEquals(width, b.getWidth());
        assertEquals(height, b.getHeight());
        for (int i = 0; i < CameraStandIn.BAR_COLORS.length; i++) {
            int want = CameraStandIn.BAR_COLORS[i], got = b.getPixel(width * (2 * i + 1) / 8, height / 4);
            assertTrue("bar " + i + ": " + Integer.toHexString(got), Math.abs(Color.red(got) - (want >> 16 & 255)) < 48
                    && Math.abs(Color.green(got) - (want >> 8 & 255)) < 48 && Math.abs(Color.blue(got) - (want & 255)) < 48);
        }
    }

    @Test
    public void liveViewShowsTheCamerasPicture() {
        assertBars(open("Front Door"), 320, 240);
        // Live view logs in with this ticket and selects task type 0.
        assertEquals("1001000000000001", cam.getLastLogin().ticket);
        assertEquals(0, cam.getLastSelect().taskType);
        assertTrue(app.screen().contains("LIVE"));
    }

    @Test
    public void muteStopsTheCamerasSound() {
        final AtomicInteger played = new AtomicInteger();
        // Counts every byte written to any AudioTrack.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        open("Front Door");
        app.settle(500);
        assertTrue("sound plays", played.get() > 0);
        app.click("player_mute_cb");
        assertTrue(app.screen(), app.screen().contains("Mute (on)"));
        // The 300 ms settle lets sound already queued play out before the baseline is taken.
        app.settle(300);
        int before = played.get(), frames = cam.getAudioFramesSent();
        app.settle(1000);
        // More than three audio frames arrive from the camera in that second while nothing more is
        // played.
        assertTrue("the camera still sends sound", cam.getAudioFramesSent() > frames + 3);
        assertEquals(before, played.get());
        app.click("player_mute_cb");
        app.settle(1000);
        assertTrue(played.get() > before);
    }

    @Test
    public void talkReachesTheCamera() {
        // Every microphone read returns bytes of 42, so their arrival at the camera can be
        // recognised.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
                java.util.Arrays.fill(buf, off, off + len, (byte) 42);
                return len;
            }
        });
        open("Front Door");
        app.click("player_talk_cb");
        app.settle(1500);
        byte[] talk = cam.getTalkAudio();
        assertEquals(NVCameraAudioDirection.CLIENT2DEVICE, cam.getAudioDirection());
        // Talking for 1.5 s must deliver at least 8000 bytes, first and last both 42.
        assertTrue("talk bytes " + talk.length, talk.length >= 8000);
        assertEquals(42, talk[0]);
        assertEquals(42, talk[talk.length - 1]);
        app.click("player_talk_cb");
        assertTrue(app.until(() -> cam.getAudioDirection() == NVCameraAudioDirection.DEVICE2CLIENT, 5000));
    }

    @Test
    public void recordingBecomesAnMp4() throws Exception {
        open("Front Door");
        app.click("player_record_cb");
        app.settle(2000);
        app.click("player_record_cb");
        assertTrue(app.screen(), app.waitFor("Recording saved: ", 15000));
        String screen = app.screen();
        // The path runs from just after the 17 characters of "Recording saved: " through ".mp4",
        // as in "Recording saved: /a/b.mp4" giving "/a/b.mp4".
        File mp4 = new File(screen.substring(screen.indexOf("Recording saved: ") + 17, screen.indexOf(".mp4") + 4));
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4));
        // Two seconds of recording must yield at least ten video frames and one audio track.
        assertTrue(demuxer.getVideoTracks().get(0).getMeta().getTotalFrames() >= 10);
        assertEquals(1, demuxer.getAudioTracks().size());
    }

    @Test
    public void replayAsksTheCameraForThePickedTime() {
        open("Front Door");
        app.click("Replay");
        // Two hours back on a whole minute, since the picker sets only hour and minute; the screen
        // label uses MM-dd HH:mm in a US locale.
        Calendar t = Calendar.getInstance();
        t.add(Calendar.HOUR_OF_DAY, -2);
        t.set(Calendar.SECOND, 0);
        t.set(Calendar.MILLISECOND, 0);
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(app.screen(), app.waitFor("REPLAY " + new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(t.getTime()), 3000));
        assertTrue(app.until(() -> cam.getLastSelect().taskType == 1, 10000)); // the screen shows REPLAY before the camera is asked
        // The selection's start time must be that minute exactly, in milliseconds.
        assertEquals(t.getTimeInMillis(), cam.getLastSelect().startTime);
    }

    @Test
    public void leavingAfterSettingsWereOpenedStopsThePlayer() {
        open("Front Door");
        // Settings are opened and closed first so the leaves that follow come after them.
        app.click("ocam_setting_id").back();
        CamPlayFragment video = (CamPlayFragment) ((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentById(R.id.cam_play_fragment);
        app.start(AboutActivity.class, null).back(); // the first leave is the settings' own
        app.start(AboutActivity.class, null);
        assertFalse(video.isPlaying());
    }

    @Test
    public void doorBellCallPlaysThroughTheRingLogin() {
        // A type 4 push for Garage carrying audio and video tickets and the camera's address; the
        // call button then answers it.
        NVPushManager.getNotificationMessageV2("{\"type\":4,\"deviceID\":1002,\"deviceName\":\"Garage\",\"time\":1796889900000,"
                + "\"userIDs\":\"1\",\"ownerID\":1,\"imageUrl\":\"1001000000000002/106.jpg\",\"authInfo\":{\"audioTicketUID\":\"audio-ticket-106\","
                + "\"videoTicketUID\":\"video-ticket-106\",\"addr\":\"127.0.0.1\",\"port\":444}}", app.current());
        app.settle(500);
        app.click("call_btn");
        assertBars(picture(0), 320, 240);
        // The answered call must log in with call type RING and the video ticket from authInfo.
        assertEquals(CALL_TYPE.RING, cam.getLastLogin().callType);
        assertEquals("video-ticket-106", cam.getLastLogin().ticket);
    }

    @Test
    public void qualityChangesTheChannels() {
        open("Front Door");
        // Live view starts at video level 0; after the quality toggle both video and audio go to
        // level 1, the picture turns 160x120 and the task stays live.
        assertEquals(Integer.valueOf(0), cam.getLastSelect().typeAndLevel.get(NVMediaChannelMediaType.VIDEO));
        app.click("player_quality_cb");
        assertBars(picture(160), 160, 120);
        assertEquals(Integer.valueOf(1), cam.getLastSelect().typeAndLevel.get(NVMediaChannelMediaType.VIDEO));
        assertEquals(Integer.valueOf(1), cam.getLastSelect().typeAndLevel.get(NVMediaChannelMediaType.AUDIO));
        assertEquals(0, cam.getLastSelect().taskType);
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void padSwitchedToAnotherCameraShowsNoFrameOfTheFormerOne() throws Exception {
        assertBars(picture(320), 320, 240); // the pad plays the first online camera, Front Door
        app.find("player_quality_cb").performClick(); // then quality, and Garage before the screen drew the frames that came
        Thread.sleep(1000);
        app.click("Garage");
        // Garage is refused as offline; the picture left on screen must still be Front Door's
        // 320-wide one, with none of the 160-wide frames drawn.
        assertTrue(app.screen(), app.waitFor("Login refused: DEVICE_OFFLINE", 8000));
        assertEquals(320, picture(0).getWidth());
    }

    @Test
    public void refusedLoginShowsItsReason() {
        // With the login refused the reason appears on screen and the player never gets a
        // drawable.
        cam.setLoginFailure(LOGIN_FAILURE_REASON.DEVICE_OFFLINE);
        app.click("Front Door");
        assertTrue(app.screen(), app.waitFor("Login refused: DEVICE_OFFLINE", 8000));
        assertNull(((ImageView) app.find("cam_play_image")).getDrawable());
    }
}
