/*
 * Starts the launcher under Robolectric against the local servers StandIns opens, taps the
 * no-account button and checks that the main screen opens outside login mode and lists the seeded
 * camera. The @After hook stops every server the test started.
 */
package com.qkeeper;

import com.melsatra.NetViewActivity;
import com.melsatra.activity.account.AccountActivity;
import com.melsatra.manager.NVAppManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private StandIns standIns;

    @After
    public void stop() throws Exception {
        standIns.stop();
    }

    @Test
    public void launcherInLookModeReachesMyCameras() throws Exception {
        standIns = StandIns.start();
        AppDriver app = new AppDriver().start(AccountActivity.class, null);
        assertTrue(app.screen(), app.screen().contains("Use without an account"));
        app.click("Use without an account");
        assertTrue(app.current() instanceof NetViewActivity);
        assertFalse(NVAppManager.getInstance().isLoginMode(app.current()));
        // waitFor polls up to 5000 ms for the camera's name; the screen dump is the failure
        // message.
        assertTrue(app.screen(), app.waitFor("Camera stand-in", 5000));
        assertTrue(app.screen().contains("My cameras"));
    }
}
