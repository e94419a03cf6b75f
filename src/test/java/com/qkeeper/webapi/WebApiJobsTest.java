package com.qkeeper.webapi;

import android.widget.ListView;

import com.melsatra.activity.account.AccountActivity;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIUpdateDeviceRequest;
import com.melsatra.common.webapi.pojo.client.NVClientVersion;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.user.NVUserCredential;
import com.melsatra.manager.NVDeviceNodeManager;
import com.qkeeper.AppDriver;
import com.qkeeper.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** The account and device-list jobs, run through the app's screens against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebApiJobsTest {
    StandIns s;
    AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        s = StandIns.start();
    }

    @After
    public void tearDown() throws Exception {
        s.stop();
    }

    void login(String user, String password) {
        // Opens the account screen and submits the credentials without waiting for an answer, so
        // each caller waits for the text it expects next.
        app.start(AccountActivity.class, null).type("login_username_et", user).type("login_password_et", password).click("Log in");
    }

    void loginDemo() {
        login("demo", "demo123");
        // Alice Living Room is the camera shared with demo, so seeing it means the lists have
        // loaded.
        assertTrue(app.waitFor("Alice Living Room", 5000));
        // Whether the new-shares notice shows depends on what this phone saved before, so it is
        // dismissed only if it appears within a second.
        if (app.waitFor("New cameras were shared", 1000)) app.click("OK");
    }

    /** names of the cloud cameras a list on the screen shows, in its order */
    List<String> names(String listId) {
        ListView l = (ListView) app.find(listId);
        List<String> r = new ArrayList<String>();
        for (int i = 0; i < l.getCount(); i++) {
            Object o = l.getItemAtPosition(i);
            // Keeps cloud and merged nodes but drops LAN-only ones; the instanceof check also
            // skips any item that is not a device node.
            if (o instanceof NVDeviceNode && ((NVDeviceNode) o).reachable != NVDeviceNode.NodeReachable.LOCAL) r.add(((NVDeviceNode) o).deviceName);
        }
        return r;
    }

    @Test
    public void logInListsOwnAndSharedCamerasAndNamesNewShares() {
        // a phone on which demo never logged in: no shared camera seen yet
        NVUserCredential c = new NVUserCredential();
        // The saved lists are keyed by the logged-in user, so the credential is saved first and
        // setSharedPrefKey is called before the empty shared list is written; wiping afterwards
        // leaves the app logged out.
        c.username = "demo";
        NVRestFactory.getKeyManager().saveUserCredential(c);
        NVDeviceNodeManager.setSharedPrefKey();
        NVDeviceNodeManager.saveDeviceIdList(new ArrayList<NVDeviceNode>(), NVDeviceNodeManager.SHARE_DEVICE_LIST);
        NVRestFactory.getKeyManager().wipeAll();

        login("demo", "wrong");
        assertTrue(app.waitFor("The user name and password do not match.", 3000));
        // Dismissing the error and retrying on the same form checks that a failed login leaves the
        // screen usable.
        app.click("OK").type("login_password_et", "demo123").click("Log in");
        assertTrue(app.waitFor("New cameras were shared with you: Alice Living Room", 5000));
        // Own cameras in list order; the shared camera shows only in the friends' list.
        assertEquals(Arrays.asList("Front Door", "Garage"), names("mycam_listview_id"));
        assertEquals(Arrays.asList("Alice Living Room"), names("friendcam_listview_id"));
    }

    @Test
    public void pullToRefreshShowsTheCloudsChanges() throws Exception {
        loginDemo();
        // Renames device 1001 through the REST client, as another phone would, so the app on
        // screen is not told.
        NVRestFactory.getRestClient().updateDevice(new NVRestAPIUpdateDeviceRequest("Front Gate", 1001)); // from another phone
        app.settle(300);
        // Without a refresh the list keeps the old name.
        assertFalse(app.screen().contains("Front Gate"));
        app.pull("mycam_listview_id");
        assertTrue(app.waitFor("Front Gate", 3000));
    }

    @Test
    public void deletingACloudCameraClearsItsSettingsAndALocalOneIsRefused() {
        loginDemo();
        assertTrue(app.waitFor("On this network", 5000));
        // The LAN camera is refused before any delete choice is offered.
        app.longClick("Camera stand-in");
        assertTrue(app.screen().contains("A camera found on the local network can't be deleted."));
        app.click("OK").longClick("Garage").click("Delete");
        assertTrue(app.waitFor("The device has been deleted.", 3000));
        app.click("OK").settle(1000);
        assertEquals(Arrays.asList("Front Door"), names("mycam_listview_id"));
        // Only one cloud device remains for demo after Garage is removed.
        assertEquals(1, s.cloud.getDevices("demo", false).size());
        // The deleted camera's settings, checked under id 1002, are gone from the cloud.
        assertNull(s.cloud.getSetting(1002));
        List<String> calls = s.cloud.getCalls();
        // The cloud's call log shows the settings clean made before the remove.
        assertTrue(calls.indexOf("device/setting/clean") < calls.indexOf("device/remove"));
    }

    @Test
    public void renamingASmartDeviceRefusesAnEmptyNameAndKeepsAValidOne() {
        login("bob", "bob123");
        assertTrue(app.waitFor("Motion Socket", 5000));
        // Submitting an empty name must be refused by the dialog.
        app.click("Motion Socket").click("Settings").click("my_smartdevice_setting_devicename_rl").type("", "").click("OK");
        assertTrue(app.screen().contains("Please enter a name for the camera."));
        app.click("OK").click("my_smartdevice_setting_devicename_rl").type("", "Porch Socket").click("OK");
        assertTrue(app.waitFor("Camera name: Porch Socket", 3000));
        // The new name reached the cloud, not only the settings screen.
        assertTrue(s.cloud.getDevices("bob", false).stream().anyMatch(n -> "Porch Socket".equals(n.deviceName)));
        // Two back presses return to the list, which must show the new name as well.
        app.back().back();
        assertTrue(app.waitFor("Porch Socket", 3000));
    }

    @Test
    public void checkForUpdateOffersANewerVersionElseSaysLatest() {
        loginDemo();
        app.click("More").click("Check for update");
        assertTrue(app.waitFor("A new version is available.", 3000));
        NVClientVersion v = new NVClientVersion();
        v.level = NVClientVersion.UPDATE_LEVEL.MEDIUM;
        v.vcode = 1; // the app's own version code
        // Sets what the cloud offers on the next check.
        s.cloud.setClientVersion(v);
        app.click("Later").click("Check for update");
        assertTrue(app.waitFor("You have the latest version.", 3000));
        v.vcode = 2000;
        v.version = "3.0";
        v.level = null; // a version sent without its level can still be put off
        s.cloud.setClientVersion(v);
        app.click("OK").click("Check for update");
        // The screen text is the failure message; the offer reads the version name followed by its
        // code in parentheses.
        assertTrue(app.screen(), app.waitFor("New version:3.0(2000)", 3000));
        assertTrue(app.screen().contains("Later"));
    }

    @Test
    public void logOutDeletesThePushRegistrationAndWipesTheCredential() {
        loginDemo();
        // Logging in has registered this phone for push, so there is a registration for logout to
        // delete.
        assertFalse(s.cloud.getPnsRegistrations("demo").isEmpty());
        app.click("More").click("Log out");
        assertTrue(app.waitFor("Use without an account", 3000));
        // Logging out returns to the account screen.
        assertTrue(app.current() instanceof AccountActivity);
        // The local credential and the cloud's push registration are both gone.
        assertNull(NVRestFactory.getKeyManager().loadUserCredential());
        assertTrue(s.cloud.getPnsRegistrations("demo").isEmpty());
    }
}
