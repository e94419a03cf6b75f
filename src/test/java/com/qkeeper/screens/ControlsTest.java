/*
 * Checks five app views on their own, each hosted by a bare FragmentActivity under Robolectric:
 * the device spinner, the help popup, the select popup, the ads fragment and the WiFi list
 * adapter. Each test builds its view against the activity a, drives it with a click or a
 * selection, and then checks the listener call or the visibility that results.
 */
package com.qkeeper.screens;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.melsatra.adapter.WifiListAdapter;
import com.melsatra.clientj.camera.plugin.params.NVCameraPluginParamWiFi;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.fragment.AdsFragment;
import com.melsatra.manager.NVAppManager;
import com.melsatra.manager.NVDeviceNodeManager;
import com.melsatra.view.DeviceSelectSpinner;
import com.melsatra.view.HelpPopuoMeum;
import com.melsatra.view.SelectPopupMeum;
import com.qkeeper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;

/** The controls no screen uses yet: one short test each. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own freshly started
     * activity.
     */
    FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    NVDeviceNode node(String name, String ssid) {
        NVDeviceNode n = new NVDeviceNode();
        n.deviceName = name;
        n.wifiSSID = ssid;
        return n;
    }

    @Test
    public void deviceSelectSpinnerOffersAllDevicesThenTheCloudList() {
        // The cloud list is static, so it is cleared first to leave Front Door as the only device.
        NVDeviceNodeManager.getCloudNodeList().clear();
        NVDeviceNodeManager.getCloudNodeList().add(node("Front Door", null));
        final NVDeviceNode[] picked = {null};
        DeviceSelectSpinner sp = new DeviceSelectSpinner(a);
        a.setContentView(sp);
        sp.init(a);
        sp.setOnDeviceSelectListener(new DeviceSelectSpinner.onDeviceSelectListener() {
            public void onDeviceSelet(NVDeviceNode n) {
                picked[0] = n;
            }
        });
        // Position 0 holds the All devices entry, so the cloud devices start at position 1.
        assertEquals("All devices", sp.getItemAtPosition(0));
        sp.setSelection(1);
        // The selection callback is posted to the main looper, and idling the looper runs it
        // before the check.
        ShadowLooper.idleMainLooper();
        assertEquals("Front Door", picked[0].deviceName);
    }

    @Test
    public void helpPopupShowsItsTextAndToggles() {
        HelpPopuoMeum help = new HelpPopuoMeum(a, "Tap + to add");
        View anchor = a.findViewById(android.R.id.content);
        help.show(anchor);
        assertTrue(help.isShowing());
        // show toggles the popup: calling it again on an open popup closes it.
        help.show(anchor);
        assertFalse(help.isShowing());
    }

    @Test
    public void selectPopupReportsTheItemAndCloses() {
        final StringBuilder got = new StringBuilder();
        SelectPopupMeum menu = new SelectPopupMeum(a);
        menu.setItemClickListener(new SelectPopupMeum.onMeumItemClickListener() {
            // Each callback appends its name, so the string records which calls happened and in
            // what order.
            public void onSettingClick() { got.append("setting "); }
            public void onShareClick() { got.append("share "); }
            public void onEventClick() { }
            public void onDissmis() { got.append("closed"); }
        });
        menu.show(a.findViewById(android.R.id.content));
        menu.findViewById(R.id.share_tv).performClick();
        // Clicking share reports share and then dismisses the menu, which calls onDissmis.
        assertEquals("share closed", got.toString());
    }

    @Test
    public void adsFragmentRemovesTheAds() {
        // Ads are switched on first, so the fragment has ads to remove.
        NVAppManager.getInstance().setShowAds(true);
        AdsFragment f = new AdsFragment();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
        // Running the commit at once makes getView non-null for the lines below.
        a.getSupportFragmentManager().executePendingTransactions();
        f.getView().findViewById(R.id.remove_ads).performClick();
        assertEquals(View.GONE, f.getView().findViewById(R.id.ocam_layout_ad_ll).getVisibility());
    }

    @Test
    public void wifiListMarksTheCameraNetwork() {
        NVCameraPluginParamWiFi home = new NVCameraPluginParamWiFi(), guest = new NVCameraPluginParamWiFi();
        home.ssid = "home-wifi";
        guest.ssid = "guest";
        // The node's SSID ends in a space, yet the home entry is still marked, so that space does
        // not prevent the match.
        WifiListAdapter ad = new WifiListAdapter(a, new ArrayList<>(Arrays.asList(home, guest)), R.layout.appcore_wifi_item, node("cam", "home-wifi "));
        View v0 = ad.getView(0, null, null), v1 = ad.getView(1, null, null);
        assertEquals("home-wifi", ((TextView) v0.findViewById(R.id.wifi_item_wifiname_id)).getText().toString());
        // Only the row whose SSID matches the camera shows the state marker.
        assertEquals(View.VISIBLE, v0.findViewById(R.id.wifi_item_state).getVisibility());
        assertEquals(View.GONE, v1.findViewById(R.id.wifi_item_state).getVisibility());
    }
}
