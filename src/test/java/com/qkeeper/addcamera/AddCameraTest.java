/*
 * Drives the add-camera screens under Robolectric against the local cloud, S3 and camera servers
 * that StandIns starts before each test and stops after it. The three add paths share two helpers.
 * loginAndAdd logs in and opens the add choices. nameAndRegister names the found camera, then
 * checks both the phone's list and the cloud's device list. The other tests cover the QR set-up's
 * keysecret check and timeout, Back during a step's countdown, the help pager across a recreate,
 * and validateCameraID's return codes with the messages the wired screen shows.
 */
package com.qkeeper.addcamera;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.melsatra.AboutActivity;
import com.melsatra.AddCameraStep2Activity;
import com.melsatra.CamHelpActivity;
import com.melsatra.NetViewActivity;
import com.melsatra.activity.account.AccountActivity;
import com.melsatra.activity.config.AddDeviceInfoActivity;
import com.melsatra.activity.config.ConfigLoadingActivity;
import com.melsatra.activity.config.QRCodeWifiConfig1Activity;
import com.melsatra.activity.config.QRCodeWifiConfig3Activity;
import com.melsatra.activity.config.QRCodeWifiConfig4Activity;
import com.melsatra.activity.config.WiredConfig1Activity;
import com.melsatra.activity.config.WiredConfig2Activity;
import com.melsatra.app.NetViewApp;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.fragment.MyCamFragment;
import com.qkeeper.AppDriver;
import com.qkeeper.R;
import com.qkeeper.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import static com.melsatra.android.common.NVBusinessUtilA.validateCameraID;
import static com.melsatra.common.webapi.pojo.device.NVDeviceNode.NodeReachable.BOTH_CLOUD_LOCAL;
import static com.qkeeper.StandIns.CAMERA_SERIAL;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Adding the camera stand-in by serial number, by the QR Wi-Fi set-up and by cable; the set-up's rules. */
@RunWith(RobolectricTestRunner.class)
public class AddCameraTest {
    StandIns s;
    /**
     * JUnit makes a new instance per test, so each test gets its own driver.
     */
    AppDriver app = new AppDriver();
    /**
     * Expected messages are read from the app's resources, so the checks follow the resource text
     * rather than copies of it.
     */
    Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        s = StandIns.start();
    }

    @After
    public void tearDown() throws Exception {
        s.stop();
    }

    /** logs in as demo; the list holds the stand-in's camera as a local entry; opens the add-camera choices */
    void loginAndAdd() {
        // AppDriver finds its targets by id name or by shown text, and each call returns the
        // driver so steps chain.
        app.start(AccountActivity.class, null).type("login_username_et", "demo").type("login_password_et", "demo123").click("login_btn");
        assertTrue(app.screen(), app.waitFor("Camera stand-in", 5000));
        app.click("navbar_next_button_tv").click("add_vp_w").click("next_btn1");
    }

    /** names the camera found, adds it; the list then holds it once (cloud and local entries merged) */
    void nameAndRegister() {
        app.type("device_name_et", "Porch").click("add_device_ok_btn");
        assertTrue(app.screen(), app.waitFor("Porch", 5000));
        // Polls up to 30 times with 100 ms settles, about 3 s, until the cloud and local entries
        // of the camera have merged; the assertion below fails the test if they never do.
        for (int i = 0; i < 30 && MyCamFragment.nodeManager.getBySerialNumber(CAMERA_SERIAL).reachable != BOTH_CLOUD_LOCAL; i++)
            app.settle(100);
        assertEquals(BOTH_CLOUD_LOCAL, MyCamFragment.nodeManager.getBySerialNumber(CAMERA_SERIAL).reachable);
        String screen = app.screen();
        assertFalse(screen, screen.contains("Camera stand-in"));
        // The first and last positions of "Porch" match only when the name occurs once, which
        // shows the two entries were merged rather than listed twice.
        assertEquals(screen, screen.indexOf("Porch"), screen.lastIndexOf("Porch"));
        boolean registered = false;
        // Passes if any device the cloud holds for demo has both the seeded serial and the new
        // name.
        for (NVDeviceNode n : s.cloud.getDevices("demo", false))
            registered |= n.serialNumber.equals(CAMERA_SERIAL) && n.deviceName.equals("Porch");
        assertTrue(registered);
    }

    @Test
    public void addBySerialNumber() {
        loginAndAdd();
        // A serial with a hyphen must be refused with the format message; back leaves that message
        // so the same field can be typed again.
        app.click("add_by_serial_btn").type("camera_id_et", "12-34").click("next_btn");
        assertTrue(app.screen().contains(ctx.getString(R.string.err_cameraid_format)));
        app.back();
        app.type("camera_id_et", CAMERA_SERIAL).click("next_btn");
        // The model text is the one StandIns gave the camera, so seeing it proves the info came
        // from the cloud lookup of this serial.
        assertTrue(app.screen(), app.waitFor("QK100-0930", 5000)); // the open info from the cloud
        assertTrue(app.screen(), app.screen().contains(ctx.getString(R.string.add_device_name_label)));
        nameAndRegister();
    }

    @Test
    public void addByQRCodeWifi() throws Exception {
        loginAndAdd();
        app.click("add_by_qrcode_btn").click("next_btn1");
        app.type("wifi_ssid_et", "HomeNet").type("wifi_password_et", "pass1234").click("next_btn");
        app.click("next_btn1").click("next_btn1").click("next_btn");
        // The QR image's bitmap is decoded and its text handed to the camera, which is what makes
        // isConfigured true below.
        s.cameraScans(app.find("qrcode_image")); // the camera reads the code on the phone's screen
        app.click("next_btn");
        // Checked right after the tap, before any waiting, so the loading screen must open at
        // once; the add-info screen follows only once the camera has answered.
        assertEquals(ConfigLoadingActivity.class, app.current().getClass());
        assertTrue(app.screen(), app.waitFor("QK100-0930", 8000));
        assertEquals(AddDeviceInfoActivity.class, app.current().getClass());
        assertTrue(s.camera.isConfigured());
        nameAndRegister();
    }

    @Test
    public void addWiredInLookMode() {
        app.start(AccountActivity.class, null).click("login_look_btn");
        assertTrue(app.screen(), app.waitFor("Camera stand-in", 5000));
        // Opened directly rather than through the menu, while the app stays in look mode.
        app.start(WiredConfig1Activity.class, null).click("next_btn");
        app.type("camera_id_et", CAMERA_SERIAL).click("next_btn");
        // The found message is formatted with the serial, so it shows only for the camera that was
        // asked for.
        assertTrue(app.screen(), app.waitFor(ctx.getString(R.string.add_device_found, CAMERA_SERIAL), 8000));
        assertEquals(AddDeviceInfoActivity.class, app.current().getClass());
        app.click("add_device_ok_btn");
        assertEquals(NetViewActivity.class, app.current().getClass());
        assertTrue(app.screen(), app.waitFor("Camera stand-in", 5000));
    }

    /** a camera answering with another keysecret is not taken; the countdown then times out back to the serial number */
    @Test
    public void wrongKeysecretThenTimeout() throws Exception {
        // Builds the Wi-Fi QR message, which gives the key ID the camera is then told to answer
        // with a different keysecret.
        NetViewApp.makeQrcodeMessage("HomeNet", "pass1234");
        s.camera.setQRKey(NetViewApp.getQRCodeKeyID(), "zzzz");
        app.start(ConfigLoadingActivity.class, null);
        // The camera has received its settings, yet one second later the app is still on the
        // loading screen: the answer was not taken.
        assertTrue(app.until(() -> s.camera.isConfigured(), 5000));
        app.settle(1000);
        assertEquals(ConfigLoadingActivity.class, app.current().getClass());
        // Advances the main looper's clock 30 s: the countdown's message shows and no toast has
        // appeared yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(app.screen().contains(ctx.getString(R.string.wired_config_str5_1)));
        assertNull(ShadowToast.getTextOfLatestToast());
        // Another 31 s, 61 s in all: the timeout toast shows and the app is back on the
        // serial-number step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        app.settle(300);
        assertEquals(ctx.getString(R.string.connect_time_out), ShadowToast.getTextOfLatestToast());
        assertEquals(AddCameraStep2Activity.class, app.current().getClass());
    }

    /** the system Back key during a Wi-Fi set-up step's countdown: no later step opens after the user left */
    @Test
    public void backDuringAStepsCountdownOpensNoNextStep() {
        // A known screen underneath, so after Back the current activity must be it and not any
        // later step.
        app.start(AboutActivity.class, null);
        for (Class<? extends Activity> step : Arrays.asList(QRCodeWifiConfig1Activity.class, QRCodeWifiConfig3Activity.class, QRCodeWifiConfig4Activity.class)) {
            app.start(step, null).back();
            // Moves the clock 12 s so any delayed step that would open the next screen gets its
            // chance to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
            app.settle(300);
            // The step's class name is the failure message, so a failure names the step that
            // opened a screen.
            assertEquals(step.getSimpleName(), AboutActivity.class, app.current().getClass());
        }
    }

    /** the help pages are laid out in the pager, and one made again by the system (after a rotation) keeps its page */
    @Test
    public void helpPagesShowAndSurviveARotation() {
        // setup runs the activity up to resumed; on the second pass recreate rebuilds it as a
        // rotation would, and idle lets layout finish.
        ActivityController<CamHelpActivity> controller = Robolectric.buildActivity(CamHelpActivity.class).setup();
        for (int i = 0; i < 2; i++) {
            if (i == 1) controller.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            TextView text = (TextView) controller.get().findViewById(R.id.qrconfig_guide_paragraph1);
            assertEquals(ctx.getString(R.string.cam_help1_page1), text.getText().toString());
            // A non-zero width and height show that the page was actually laid out in the pager,
            // not only inflated.
            assertTrue(text.isShown() && text.getWidth() > 0 && text.getHeight() > 0);
        }
    }

    @Test
    public void serialNumberValidation() {
        // Codes as checked: 1 for null or blank, 2 for 21 characters, 0 for 20, 3 for a hyphen or
        // a space, 0 for mixed-case letters and digits.
        assertEquals(1, validateCameraID(null));
        assertEquals(1, validateCameraID("  "));
        assertEquals(2, validateCameraID("123456789012345678901"));
        assertEquals(0, validateCameraID("12345678901234567890"));
        assertEquals(3, validateCameraID("1001-0004"));
        assertEquals(3, validateCameraID("ab c"));
        assertEquals(0, validateCameraID("AbC123"));
        // The same rules on screen: an empty field and a 21-character serial each show their
        // message and the wired screen stays open.
        app.start(WiredConfig2Activity.class, null).type("camera_id_et", "").click("next_btn");
        assertTrue(app.screen().contains(ctx.getString(R.string.err_cameraid_empty)));
        app.back();
        app.type("camera_id_et", "123456789012345678901").click("next_btn");
        assertTrue(app.screen().contains(ctx.getString(R.string.err_cameraid_length)));
        assertEquals(WiredConfig2Activity.class, app.current().getClass());
    }
}
