/*
 * Checks three rules under Robolectric. The first is how AlarmTimeSettingActvity marks and saves
 * its three alarm modes. The second is how TimeZoneDialog names offsets and maps wheel rows to
 * offsets. The third is how StoredParams.fromJson treats partial or broken JSON. Only the alarm
 * test starts StandIns and logs in, stopping them in its own finally since the class has no setUp
 * or tearDown.
 */
package com.qkeeper.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.belvenix.echocancelling.DeviceSupport.StoredParams;
import com.melsatra.AlarmTimeSettingActvity;
import com.melsatra.activity.account.AccountActivity;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.device.function.NVDeviceFunctionSetting;
import com.melsatra.common.webapi.pojo.device.function.NVDeviceFunctionSettingAlarmTime.ALARM_TIME_MODE;
import com.melsatra.fragment.CamraSettingFragment;
import com.melsatra.manager.NVAppManager;
import com.melsatra.misc.TimeZoneDialog;
import com.qkeeper.AppDriver;
import com.qkeeper.R;
import com.qkeeper.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.*;

/** The rules the settings and audio debug screens rest on: alarm time modes, time-zone strings, StoredParams parsing. */
@RunWith(RobolectricTestRunner.class)
public class ScreensRulesTest {
    /**
     * Renders the all-day, day and custom check boxes, in that order, as a string such as "[false,
     * true, false]".
     */
    String checks(AppDriver app) {
        Activity a = app.current();
        return Arrays.toString(new boolean[] {((CheckBox) a.findViewById(R.id.all_day_cb)).isChecked(),
            ((CheckBox) a.findViewById(R.id.day_cb)).isChecked(), ((CheckBox) a.findViewById(R.id.my_setting_cb)).isChecked()});
    }

    @Test
    public void alarmTimeModesAreShownAndSavedOnlyWhenChanged() throws Exception {
        StandIns s = StandIns.start();
        try {
            AppDriver app = new AppDriver().start(AccountActivity.class, null);
            app.type("login_username_et", "demo").type("login_password_et", "demo123").click("login_btn");
            assertTrue(app.waitFor("\nGarage\n", 5000));
            // Making device 1002 the current node directs the screen's saves to that device's
            // setting in the cloud.
            NVDeviceNode node = new NVDeviceNode();
            node.deviceID = 1002L;
            NVAppManager.getInstance().setCurrentDeviceNode(node, true);
            // The screen reads this static setting; a default one switched to CUSTMISE must open
            // with only the custom box checked.
            CamraSettingFragment.currFunctionSetting = NVDeviceFunctionSetting.getDefault();
            CamraSettingFragment.currFunctionSetting.alarmTimeSetting.mode = ALARM_TIME_MODE.CUSTMISE;
            app.start(AlarmTimeSettingActvity.class, null);
            assertEquals("[false, false, true]", checks(app));
            assertTrue(app.screen().contains("Custom period: 00:00-24:00"));
            // Leaving without a change must send no device/setting/set call.
            app.click("navbar_back_button_tv");
            assertFalse(s.cloud.getCalls().contains("device/setting/set"));
            app.start(AlarmTimeSettingActvity.class, null).click("day_rl");
            assertEquals("[false, true, false]", checks(app));
            // Leaving after picking day saves; the 500 ms settle gives the call time to reach the
            // cloud.
            app.click("navbar_back_button_tv").settle(500);
            assertEquals(ALARM_TIME_MODE.DAY_TIME, s.cloud.getSetting(1002).alarmTimeSetting.mode);
            // The next button saves as well, here switching the mode to all day.
            app.start(AlarmTimeSettingActvity.class, null).click("all_day_rl").click("navbar_next_button_tv").settle(500);
            assertEquals(ALARM_TIME_MODE.ALL_DAY, s.cloud.getSetting(1002).alarmTimeSetting.mode);
        } finally {
            s.stop();
        }
    }

    @Test
    public void timeZoneStringsAndWheelSelection() {
        // A plain activity is enough as the dialog's context.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        final TimeZoneDialog tzd = new TimeZoneDialog(a);
        // Offset 0 is plain "GMT", 8 gives "GMT+8" and 13 is out of range and gives an empty
        // string.
        assertEquals("GMT", tzd.getTimeZoneStr(0));
        assertEquals("GMT+8", tzd.getTimeZoneStr(8));
        assertEquals("", tzd.getTimeZoneStr(13));
        // A one-element array lets the anonymous listener write the choice; 99 shows the listener
        // never ran.
        final int[] chosen = {99};
        tzd.show(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) chosen[0] = tzd.getTimeZone().timeZone;
            }
        });
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The wheel's rows are the children of its first child.
        ViewGroup rows = (ViewGroup) ((ViewGroup) d.findViewById(R.id.wheel_view_wv)).getChildAt(0);
        assertEquals(0, tzd.getTimeZone().timeZone);
        // The last row selects -11 and the first selects 0; row 11 is expected to select 8, which
        // the positive button hands to the listener.
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        assertEquals(-11, tzd.getTimeZone().timeZone);
        rows.getChildAt(0).performClick();
        assertEquals(0, tzd.getTimeZone().timeZone);
        rows.getChildAt(11).performClick();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted click handling before chosen is checked.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(8, chosen[0]);
    }

    @Test
    public void storedParamsParsing() {
        // Null is returned for null, empty and non-JSON text, and for an object with neither local
        // nor remote part.
        assertNull(StoredParams.fromJson(null));
        assertNull(StoredParams.fromJson(""));
        assertNull(StoredParams.fromJson("not json"));
        assertNull(StoredParams.fromJson("{}"));
        // Only local given: playbackRatio defaults to 1 and remote stays null.
        StoredParams sp = StoredParams.fromJson("{\"local\":{\"delay\":120}}");
        assertEquals(120, sp.localParam.delay);
        assertEquals(1f, sp.localParam.playbackRatio, 0);
        assertNull(sp.remoteParam);
        sp = StoredParams.fromJson("{\"remote\":{\"delay\":80,\"playbackRatio\":0.25}}");
        assertNull(sp.localParam);
        assertEquals(0.25f, sp.remoteParam.playbackRatio, 0);
        // toJson followed by fromJson keeps the remote delay of 80.
        assertEquals(80, StoredParams.fromJson(sp.toJson()).remoteParam.delay);
    }
}
