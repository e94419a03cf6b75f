/*
 * Drives the app under Robolectric through user jobs and checks each result both on screen and in
 * the state held by StandIns. The jobs are camera alarm time and time zone, the More page, the
 * large-landscape pad, smart-device screens, sharing, socket relays, and the audio and recording
 * debug screens. setUp starts fresh StandIns for each test and tearDown stops them. Most tests
 * begin with login, which fills the account screen and waits for a text of the device list. The
 * helpers pickers, switchImage and saved read a dialog's time pickers, a switch's drawable
 * resource and the audio parameters stored on the device.
 */
package com.qkeeper.screens;

import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.TextView;

import com.belvenix.echocancelling.DeviceSupport;
import com.belvenix.echocancelling.DeviceSupport.StoredParams;
import com.belvenix.echocancelling.Standardization;
import com.melsatra.AudioDebugActivity;
import com.melsatra.NVDebugActivity;
import com.melsatra.activity.account.AccountActivity;
import com.melsatra.android.media.NVMediaRecord;
import com.melsatra.fragment.CamraSettingFragment;
import com.melsatra.common.webapi.pojo.device.function.NVDeviceFunctionSettingAlarmTime.ALARM_TIME_MODE;
import com.melsatra.view.TimeSelectDialog;
import com.qkeeper.AppDriver;
import com.qkeeper.R;
import com.qkeeper.StandIns;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.nio.ByteBuffer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of camera settings, More, the pad, smart devices and the debug screens, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensJobsTest {
    /**
     * Tests reach its cloud and socket directly, both to seed state before the app reads it and to
     * check what the app sent.
     */
    StandIns s;
    /**
     * JUnit makes a new instance for each test method, so each test drives its own AppDriver.
     */
    AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception { s = StandIns.start(); }

    @After
    public void tearDown() throws Exception { s.stop(); }

    /**
     * The password is the user name plus "123", so "demo" logs in with "demo123"; the listed text
     * must appear within 5 s.
     */
    void login(String user, String listed) {
        app.start(AccountActivity.class, null).type("login_username_et", user).type("login_password_et", user + "123").click("login_btn");
        assertTrue(app.waitFor(listed, 5000));
        // For demo a shared-cameras notice may come up and is closed with OK so later clicks reach
        // the list; when none appears this costs up to 3 s.
        if (user.equals("demo") && app.waitFor("New cameras were shared", 3000)) app.click("OK");
    }

    @Test
    public void cameraAlarmTimeAndTimeZoneAreKeptAfterReopening() {
        login("demo", "\nGarage\n");
        app.click("Front Door").click("ocam_setting_id");
        assertTrue(app.waitFor("All day", 3000));
        // The first click opens the alarm time screen and the second the custom period row, which
        // shows the TimeSelectDialog taken on the next line.
        app.click("scr_setting_alarm_rl").click("my_setting_rl");
        TimeSelectDialog d = (TimeSelectDialog) ShadowDialog.getLatestDialog();
        List<TimePicker> from = pickers(d.getWindow().getDecorView(), new ArrayList<TimePicker>()); // the start and end pickers
        from.get(0).setHour(8);
        from.get(0).setMinute(30);
        from.get(1).setHour(17);
        from.get(1).setMinute(45);
        // Confirming the dialog sets the period; settle lets the posted work run before the
        // navbar's next button is pressed.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle(100);
        app.click("navbar_next_button_tv");
        // The period is shown zero-padded: 8:30 and 17:45 give "08:30-17:45".
        assertTrue(app.waitFor("Custom period: 08:30-17:45", 3000));
        app.click("scr_setting_zone_rl").click("GMT+8").click("OK");
        assertTrue(app.waitFor("GMT+8", 3000));
        // Device 1001's setting in the cloud must hold the custom mode, the period string and
        // offset 8 from the chosen GMT+8.
        var kept = s.cloud.getSetting(1001);
        assertEquals(ALARM_TIME_MODE.CUSTMISE, kept.alarmTimeSetting.mode);
        assertEquals("08:30-17:45", kept.alarmTimeSetting.period);
        assertEquals(8, kept.timeZone);
        // Leaving both screens and opening the camera again makes the values shown come from a
        // fresh load rather than from the same screen.
        app.back().back();
        app.click("Front Door").click("ocam_setting_id");
        assertTrue(app.waitFor("Custom period: 08:30-17:45", 3000));
        assertTrue(app.screen().contains("GMT+8"));
    }

    @Test
    public void moreShowsAboutUpdateCacheAndLogsOut() {
        login("demo", "\nGarage\n");
        app.click("More");
        // (?s) lets .* span line breaks; the size must have exactly two decimals, as in "Cache:
        // 3.25 MB".
        assertTrue(app.screen(), app.screen().matches("(?s).*Cache: \\d+\\.\\d\\d MB.*"));
        app.click("About");
        assertEquals("AboutActivity", app.current().getClass().getSimpleName());
        app.click("Back").click("Check for update");
        assertTrue(app.waitFor("New: faster live view.", 3000));
        app.back().click("Log out");
        assertTrue(app.waitFor("Use without an account", 3000));
        // Logging out must leave no push registrations for demo in the cloud.
        assertTrue(s.cloud.getPnsRegistrations("demo").isEmpty());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void padOpensWithBothMenus() {
        login("demo", "\nGarage\n");
        assertEquals("PadVideoActivity", app.current().getClass().getSimpleName());
        assertFalse(app.screen().contains("Check for update"));
        app.click("more_cb");
        assertTrue(app.screen().contains("Check for update"));
        assertTrue(app.find("view_body").getTranslationX() > 0); // the body moves aside the first time too
        app.click("Front Door").click("setting_tv_cb");
        assertTrue(app.waitFor("All day", 3000));
        // Back in the pad's settings panel removes the panel while staying in the same activity.
        app.click("navbar_back_button_tv");
        assertFalse(app.screen().contains("All day"));
        app.click("more_cb").click("About");
        assertEquals("AboutActivity", app.current().getClass().getSimpleName());
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void smartDevicesOpenFromTheListBySerialPrefix() {
        login("bob", "Desk Socket");
        // Each row holds the list name to tap, the activity expected and a text that screen must
        // show; Air Quality is expected to show Offline and Desk Socket its name My Socket rather
        // than a serial.
        String[][] routes = {{"Hall Switch", "SmartSwitchActivity", "2000000000000001"}, {"Weather Station", "WeatherStationActivity", "2001000000000001"},
            {"Air Quality", "AirQualityActivity", "Offline"}, {"Motion Socket", "PIRActivity", "2003000000000001"}, {"Desk Socket", "MySocketActivity", "My Socket"}};
        for (String[] r : routes) {
            app.click(r[0]);
            assertEquals(r[1], app.current().getClass().getSimpleName());
            assertTrue(app.screen(), app.screen().contains(r[2]));
            app.click("navbar_back_button_tv");
            // After returning, an update prompt may appear; it is waited for only 300 ms and
            // closed with Later so the next row's click reaches the list.
            if (app.waitFor("A new version is available.", 300)) app.click("Later");
        }
    }

    @Test
    public void revokeStopsSharingThroughTheCloud() {
        login("bob", "Desk Socket");
        app.click("Motion Socket").click("Settings").click("my_smartdevice_setting_share_rl");
        assertTrue(app.waitFor("carol", 3000));
        // Tapping carol and confirming removes that share; the cloud must then list nobody for
        // device 2004.
        app.click("carol").click("OK");
        assertTrue(app.waitFor("Not shared with anyone", 3000));
        assertTrue(s.cloud.getSharedWith(2004).isEmpty());
    }

    /**
     * Reads, through Robolectric's shadow, the resource id the switch's drawable was created from,
     * so it can be compared with R.drawable.switch_on or switch_off.
     */
    int switchImage(int id) {
        return shadowOf(((ImageView) app.current().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void socketSwitchesReadAndSetTheRelayState() {
        // Relay 1 is turned on before login, so the second switch can only show on if the screen
        // read the relay state.
        s.socket.setOn(1, true);
        login("bob", "Desk Socket");
        app.click("Desk Socket");
        assertTrue(app.until(() -> switchImage(R.id.mysocket_switch2_iv) == R.drawable.switch_on, 5000));
        // Tapping both switches flips each: switch 1 goes off to on and switch 2 on to off, which
        // the relays must then reflect as 0 on and 1 off.
        app.click("mysocket_switch1_iv").click("mysocket_switch2_iv");
        assertTrue(app.until(() -> s.socket.isOn(0) && !s.socket.isOn(1), 5000));
        assertTrue(app.until(() -> switchImage(R.id.mysocket_switch1_iv) == R.drawable.switch_on, 5000));
    }

    @Test
    public void socketSwitchKeepsItsStateWhenTheRelayIsUnreachable() {
        login("bob", "Desk Socket");
        app.click("Desk Socket");
        assertTrue(app.until(() -> app.current().findViewById(R.id.mysocket_switch2_iv).isShown(), 5000)); // the state is read
        // Stopping the socket and dropping it leaves no relay to answer the tap that follows.
        s.socket.stop();
        s.socket = null;
        app.click("mysocket_switch2_iv");
        assertTrue(app.waitFor("Network error, please try again.", 8000));
        // Relay 1 was never set on in this test, so the image must still be off after the failed
        // request.
        assertEquals(R.drawable.switch_off, switchImage(R.id.mysocket_switch2_iv));
    }

    @Test
    public void alarmTimeOfASettingWithoutOneIsAllDay() {
        // The setting loses its alarm time object before login, so the app loads a setting without
        // one.
        s.cloud.getSetting(1001).alarmTimeSetting = null;
        login("demo", "\nGarage\n");
        app.click("Front Door").click("ocam_setting_id");
        // The alarm row is tapped only once the fragment's static setting has been loaded.
        assertTrue(app.until(() -> CamraSettingFragment.currFunctionSetting != null, 3000));
        app.click("scr_setting_alarm_rl");
        assertEquals("AlarmTimeSettingActvity", app.current().getClass().getSimpleName());
        assertTrue(((CheckBox) app.find("all_day_cb")).isChecked());
    }

    /**
     * Walks the view tree depth-first, adding each TimePicker in layout order; views that are
     * neither pickers nor groups add nothing. It fills and returns the list passed in, so callers
     * pass a new one.
     */
    static List<TimePicker> pickers(View v, List<TimePicker> l) {
        if (v instanceof TimePicker) l.add((TimePicker) v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) pickers(((ViewGroup) v).getChildAt(i), l);
        return l;
    }

    StoredParams saved() {
        // fromJson returns null for null, empty or unparsable text, so callers get null when
        // nothing was stored.
        return StoredParams.fromJson(Standardization.getStandardizationObj(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void audioDebugSavesUploadsAndGetsItsValues() {
        login("demo", "\nGarage\n");
        // Set saves delay 120 and playback ratio 0.5 as the local parameters on the device.
        app.start(AudioDebugActivity.class, null).type("delay_et", "120").type("volume_ratio_et", "0.5").click("set_tv");
        assertEquals(120, saved().localParam.delay);
        assertEquals(0.5f, saved().localParam.playbackRatio, 0.001);
        // Starting the screen again shows whether the delay is read back from storage rather than
        // kept in the text field.
        app.start(AudioDebugActivity.class, null);
        assertEquals("120", ((TextView) app.find("delay")).getText().toString());
        // Upload stores the parameters in the cloud under this device's model; get then copies
        // them back as the remote parameters.
        app.click("upload_btn");
        String model = DeviceSupport.getModel();
        app.until(() -> s.cloud.getStandardization(model) != null, 3000);
        assertEquals(120, StoredParams.fromJson(s.cloud.getStandardization(model)).localParam.delay);
        app.click("get_btn");
        assertEquals(120, saved().remoteParam.delay);
    }

    @Test
    public void calibrationSavesTheDelayHeardAndFailsWhenNothingComesBack() {
        // Runs without login; with the audio source as it stands the measured delay is 0 ms and is
        // saved as the local delay.
        app.start(AudioDebugActivity.class, null).click("standar_btn");
        assertTrue(app.waitFor("Delay measured: 0 ms", 3000));
        assertEquals(0, saved().localParam.delay);
        org.robolectric.shadows.ShadowAudioRecord.clearSource(); // the microphone hears nothing of what is played
        app.click("standar_btn");
        assertTrue(app.waitFor("Calibration failed", 3000));
    }

    @Test
    public void debugScreenConvertsRecordedFilesToMp4() throws Exception {
        // The recording files and the converted mp4 all live in this folder on external storage.
        String root = Environment.getExternalStorageDirectory().getPath() + "/netvue/";
        NVMediaRecord rec = new NVMediaRecord();
        rec.startRecording(root + "CAMERA_DATA_VIDEO_1.nvt3", root + "CAMERA_DATA_AUDIO_1.nvt3");
        // Ten encodes of the same 160x120 picture, each paired with 1600 bytes of audio, at
        // timestamps 0, 100, ... 900.
        H264Encoder enc = H264Encoder.createH264Encoder();
        Picture pic = Picture.create(160, 120, ColorSpace.YUV420J);
        for (int i = 0; i < 10; i++) {
            VideoEncoder.EncodedFrame f = enc.encodeFrame(pic, ByteBuffer.allocate(enc.estimateBufferSize(pic)));
            rec.writeVideo(NIOUtils.toArray(f.getData()), f.isKeyFrame(), i * 100);
            rec.writeAudio(new byte[1600], i * 100);
        }
        // Stopping closes both recording files before the debug screen reads them.
        rec.stopRecording();
        app.start(NVDebugActivity.class, null).click("test");
        // Tapping test must show the converted file's path and leave an mp4 of more than 1000
        // bytes.
        assertTrue(app.waitFor(root + "test7.mp4", 5000));
        assertTrue(new File(root + "test7.mp4").length() > 1000);
    }
}
