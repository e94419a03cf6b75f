/*
 * Tests the rules beneath the account and list screens directly, without the screens. These cover
 * how REST refusals map to error codes and to the app's messages, how cloud and LAN sightings of
 * one camera merge and sort in the node manager, and which cloud devices count as new for a user.
 * The first test starts a CloudStandIn on port 18080, seeded from a file, and calls the REST
 * client against it. The node tests need no server: they work through the Nodes subclass and the
 * manager's static list methods. tearDown stops the cloud only when a test created one.
 */
package com.qkeeper.webapi;

import android.app.Activity;
import android.content.Context;

import com.melsatra.activity.account.AccountActivity;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.clientj.webapi.NVKeyManager;
import com.melsatra.clientj.webapi.NVRestClient;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetDevicesRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIRemoveDeviceRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIUpdateDeviceRequest;
import com.melsatra.common.webapi.pojo.device.NVDeviceLiveinfo;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode.NodeReachable;
import com.melsatra.common.webapi.pojo.user.NVUserCredential;
import com.melsatra.manager.NVDeviceNodeManager;
import com.qkeeper.AppDriver;
import com.qkeeper.stubs.cloud.CloudStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.melsatra.common.webapi.api.pojo.NVRestAPIReturnErrorCode.*;
import static com.melsatra.manager.NVDeviceNodeManager.*;
import static org.junit.Assert.*;

/** The rules the account and list jobs rest on: error codes and their messages, node merge and order, new devices. */
@RunWith(RobolectricTestRunner.class)
public class WebApiRulesTest {
    /**
     * Set only by the test that needs a server; tearDown skips it while null.
     */
    CloudStandIn cloud;
    /**
     * Holds the saved user credential; tests save, edit and wipe it to choose which user is logged
     * in.
     */
    NVKeyManager km = NVRestFactory.getKeyManager();

    @After
    public void tearDown() {
        if (cloud != null) cloud.stop();
    }

    /**
     * A call that may throw NVAPIException, so REST calls can be passed to refused as lambdas.
     */
    interface Call {
        void run() throws NVAPIException;
    }

    /**
     * Returns the NVAPIException the call throws; a call that completes fails the test, and any
     * other exception propagates.
     */
    static NVAPIException refused(Call c) {
        try {
            c.run();
        } catch (NVAPIException e) {
            return e;
        }
        throw new AssertionError("not refused");
    }

    @Test
    public void refusalsBecomeErrorCodesAndTheAppsMessages() throws Exception {
        cloud = new CloudStandIn(18080, "stubs/server/cloud-seed.json");
        cloud.start();
        NVRestClient rc = NVRestFactory.getRestClient();
        Context ctx = RuntimeEnvironment.getApplication();
        final NVRestAPIGetDevicesRequest list = new NVRestAPIGetDevicesRequest(
                NVRestAPIGetDevicesRequest.NVGetDevicesCallType.owned, NVRestAPIGetDevicesRequest.NVGetDevicesCallVersion.v1);
        // Starts with no saved credential, so the check below shows that a failed login saves
        // none.
        km.wipeAll();
        NVAPIException e = refused(() -> rc.login("demo", "wrong"));
        assertEquals(CREDENTIAL_INVALID, e.getReturnErrorCode());
        assertEquals("The user name and password do not match.", NVBusinessUtilA.getAPIReturnMessage(e, ctx));
        assertNull(km.loadUserCredential());
        // An unknown user gets its own message, distinct from a wrong password.
        assertEquals("This user does not exist.", NVBusinessUtilA.getAPIReturnMessage(refused(() -> rc.login("nobody", "x")), ctx));
        // With no token saved, listing devices is refused as an invalid credential, not an invalid
        // token.
        assertEquals(CREDENTIAL_INVALID, refused(() -> rc.getDevices(list)).getReturnErrorCode()); // no token

        rc.login("demo", "demo123");
        // Renaming 1003 is denied for demo, while removing 9999 finds no device: two different
        // codes.
        assertEquals(PERMISSION_DENIED, refused(() -> rc.updateDevice(new NVRestAPIUpdateDeviceRequest("Mine", 1003))).getReturnErrorCode());
        assertEquals(DEVICE_NOT_EXIST, refused(() -> rc.removeDevice(new NVRestAPIRemoveDeviceRequest(9999))).getReturnErrorCode());
        // Replacing the saved token with one the cloud never issued makes the next call
        // TOKEN_INVALID, unlike having no token at all.
        NVUserCredential stale = km.loadUserCredential();
        stale.token = "stale";
        km.saveUserCredential(stale);
        assertEquals(TOKEN_INVALID, refused(() -> rc.getDevices(list)).getReturnErrorCode());
        // the main screen, opened with the stale token, says so
        AppDriver app = new AppDriver().start(AccountActivity.class, null);
        assertTrue(app.waitFor("Your session has expired. Please log in again.", 5000));

        // Once the server is stopped the client cannot connect, which maps to NETWORK_ERROR and
        // the network message.
        cloud.stop();
        e = refused(() -> rc.getDevices(list));
        assertEquals(NETWORK_ERROR, e.getReturnErrorCode());
        assertEquals("The service can't be reached. Please check the network.", NVBusinessUtilA.getAPIReturnMessage(e, ctx));
    }

    /**
     * Node manager bound to a throwaway Robolectric activity; fromCloud feeds it a cloud list and
     * names reads its nodes in their kept order.
     */
    static class Nodes extends NVDeviceNodeManager {
        Nodes() {
            super(Robolectric.buildActivity(Activity.class).setup().get());
        }

        void fromCloud(NVDeviceNode... n) {
            addDeviceNodes(Arrays.asList(n));
        }

        List<String> names() {
            List<String> r = new ArrayList<String>();
            for (NVDeviceNode n : getNodeList()) r.add(n.deviceName);
            return r;
        }
    }

    /**
     * Cloud nodes get a device ID parsed from the serial plus the cloud server address, so their
     * serial must be numeric; every other node gets only a local address.
     */
    static NVDeviceNode node(String serial, String name, boolean online, NodeReachable r) {
        NVDeviceNode n = new NVDeviceNode();
        n.serialNumber = serial;
        n.deviceName = name;
        n.online = online;
        n.reachable = r;
        if (r == NodeReachable.CLOUD) {
            n.deviceID = Long.parseLong(serial);
            n.serverAddr = "127.0.0.1:18084";
        } else {
            n.localAddr = "127.0.0.1:444";
        }
        return n;
    }

    @Test
    public void cloudAndLocalSightingsMergeAndSortOnlineThenCloudThenByName() {
        Nodes m = new Nodes();
        // Garage and Front Door are offline in the cloud; Alpha is online.
        m.fromCloud(node("1", "Garage", false, NodeReachable.CLOUD), node("2", "Front Door", false, NodeReachable.CLOUD),
                node("3", "Alpha", true, NodeReachable.CLOUD));
        // Front Door, seen online on the LAN, merges into its cloud node by serial number.
        m.onDeviceFound(node("2", "cam-2", true, NodeReachable.LOCAL));
        m.onDeviceFound(node("9", "Attic", true, NodeReachable.LOCAL));
        m.onDeviceFound(node("2", "cam-2", false, NodeReachable.LOCAL)); // seen again on the LAN: kept as it was
        // Online nodes come first: Alpha, Front Door (online through the merge) and Attic. Among
        // those, cloud-listed nodes precede the LAN-only Attic and sort by name, so Alpha comes
        // before Front Door. Offline Garage comes last.
        assertEquals(Arrays.asList("Alpha", "Front Door", "Attic", "Garage"), m.names());
        // The merged node keeps the cloud's name, ID and server address and takes the LAN's online
        // flag and local address.
        NVDeviceNode both = m.getBySerialNumber("2");
        assertEquals(NodeReachable.BOTH_CLOUD_LOCAL, both.reachable);
        assertTrue(both.online);
        assertEquals(2, both.deviceID);
        assertEquals("127.0.0.1:18084", both.serverAddr);
        assertEquals("127.0.0.1:444", both.localAddr);

        m.fromCloud(node("9", "Attic cam", false, NodeReachable.CLOUD)); // the cloud lists a camera found on the LAN
        // The cloud's name replaces the LAN's, and the node stays online, since it sorts before
        // offline Garage among the cloud nodes.
        assertEquals(Arrays.asList("Alpha", "Attic cam", "Front Door", "Garage"), m.names());
        assertEquals(NodeReachable.BOTH_CLOUD_LOCAL, m.getBySerialNumber("9").reachable);
        assertEquals(9, m.getBySerialNumber("9").deviceID);

        NVDeviceLiveinfo li = new NVDeviceLiveinfo();
        li.online = true;
        li.serverAddr = "127.0.0.1:18090";
        // mergeLiveInfo sets online and the server address on the copy and keeps its name, while
        // the manager's own node stays offline.
        NVDeviceNode g = new NVDeviceNode().copyNode(m.getBySerialNumber("1")).mergeLiveInfo(li);
        assertTrue(g.online);
        assertEquals("127.0.0.1:18090", g.serverAddr);
        assertEquals("Garage", g.deviceName);
        assertFalse(m.getBySerialNumber("1").online);
    }

    @Test
    public void newDevicesAreCloudOnesThisUserHasNotSeenInThatList() {
        NVUserCredential c = new NVUserCredential();
        c.username = "user" + System.nanoTime(); // the saved sets outlive a test
        km.saveUserCredential(c);
        // The saved lists are keyed by user, so the key is reset after each credential change.
        setSharedPrefKey();
        NVDeviceNode a = node("1", "Front Door", true, NodeReachable.CLOUD);
        List<NVDeviceNode> all = Arrays.asList(a, node("2", "Garage", false, NodeReachable.CLOUD),
                node("9", "Attic", true, NodeReachable.LOCAL));
        // With nothing saved, both cloud nodes are new, joined by commas in list order; LAN-only
        // Attic never counts.
        assertEquals("Front Door,Garage", getNewDevicesNames(MY_DEVICE_LIST, all));
        saveDeviceIdList(Arrays.asList(a), MY_DEVICE_LIST);
        // Marking Front Door as seen in the own list leaves only Garage new there; the shared list
        // is saved separately and still counts both.
        assertEquals("Garage", getNewDevicesNames(MY_DEVICE_LIST, all));
        assertEquals("Front Door,Garage", getNewDevicesNames(SHARE_DEVICE_LIST, all));
        c.username += "-other";
        km.saveUserCredential(c);
        setSharedPrefKey();
        // Another user name gets its own key, so nothing counts as seen for it.
        assertEquals("Front Door,Garage", getNewDevicesNames(MY_DEVICE_LIST, all));
        // Clears the credential so later tests start with no user.
        km.wipeAll();
    }
}
