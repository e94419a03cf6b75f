/*
 * Collects a Wi-Fi network name and password, builds the set-up message from them and hands it on
 * through the static QRCodeWifiImage6Activity.qrMessage field. The SSID field is prefilled from
 * the phone's current connection, and tapping a scan result replaces it. The music extra chooses
 * the next screen: ConfigLoadingActivity when true, QRCodeWifiConfig3Activity otherwise. The add
 * mode travels along in both cases.
 */
package com.melsatra.activity.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melsatra.AddCameraStep1Activity;
import com.melsatra.adapter.WifiScanResultListAdapter;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.app.NetViewApp;
import com.qkeeper.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/** Wi-Fi set-up: pick the network from the phone's scan results, type its password; makes the QR message */
public class QRCodeWifiList2Activity extends BaseConfigActivity implements View.OnClickListener {
    /**
     * Intent extra key for the music flag; start writes it and onCreate reads it, defaulting to
     * false.
     */
    public static final String KEY_MUSIC = "key music";
    private int mode;
    private boolean music;
    private EditText ssidEt, passwordEt;
    /**
     * Starts as an empty list so the adapter still has a list when the scan results are null.
     */
    private List<ScanResult> results = new ArrayList<ScanResult>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_wifi_list2_layout);
        NetViewApp.getInstanc().addBackGroundActivity(this);
        // Reads the same literal key that start writes, defaulting to
        // KEY_MODE_NETVIEW_CONFIG_WIFI.
        mode = getIntent().getIntExtra("key add mode", AddCameraStep1Activity.KEY_MODE_NETVIEW_CONFIG_WIFI);
        music = getIntent().getBooleanExtra(KEY_MUSIC, false);
        ((TextView) findViewById(R.id.navbar_label_tv)).setText(R.string.wifi_config);
        findViewById(R.id.navbar_back_button_tv).setOnClickListener(this);
        findViewById(R.id.next_btn).setOnClickListener(this);
        ssidEt = (EditText) findViewById(R.id.wifi_ssid_et);
        passwordEt = (EditText) findViewById(R.id.wifi_password_et);

        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        // The platform wraps the SSID in double quotes and reports a name starting with "<unknown"
        // when it has none. Such a name is not copied into the field; the quotes are stripped from
        // a real one.
        if (info != null && info.getSSID() != null && !info.getSSID().contains("<unknown")) {
            ssidEt.setText(info.getSSID().replace("\"", ""));
        }
        // startScan only asks for a new scan, and getScanResults returns the results the system
        // already has. The list can therefore come from an earlier scan, and nothing here
        // refreshes it later.
        wifi.startScan();
        if (wifi.getScanResults() != null) {
            results = wifi.getScanResults();
        }
        ListView list = (ListView) findViewById(R.id.wifi_listview);
        list.setAdapter(new WifiScanResultListAdapter(this, results, R.layout.appcore_wifi_item));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes results directly, which is the same list the adapter was
                // given.
                ssidEt.setText(results.get(position).SSID);
                passwordEt.requestFocus();
            }
        });
        setConfig();
    }

    @Override
    public void onClick(View v) {
        // Any click other than Next closes the screen; the back button is the only other view that
        // has this listener.
        if (v.getId() != R.id.next_btn) {
            finish();
            return;
        }
        String ssid = ssidEt.getText().toString().trim();
        // Only the SSID is required; an empty password is passed on as it is.
        if (ssid.length() == 0) {
            NVBusinessUtilA.getErrorAlertDialogWithMessage(getString(R.string.err_wifi_ssid_empty), this);
            return;
        }
        try {
            // The message goes through a static field, so it is set here before either next screen
            // is started.
            QRCodeWifiImage6Activity.qrMessage = NetViewApp.makeQrcodeMessage(ssid, passwordEt.getText().toString());
        } catch (JSONException e) {
            // A JSON failure is turned into an unchecked exception and is not reported to the
            // user.
            throw new IllegalStateException(e);
        }
        if (music) {
            ConfigLoadingActivity.gotConfigLoadingActivity(this, null, mode);
        } else {
            QRCodeWifiConfig3Activity.start(this, mode);
        }
    }

    public static void start(Activity activity, int mode) {
        start(activity, mode, false);
    }

    /** music: the camera hears the set-up instead of reading the QR code */
    public static void start(Activity activity, int mode, boolean music) {
        Intent it = new Intent(activity, QRCodeWifiList2Activity.class);
        it.putExtra("key add mode", mode);
        it.putExtra(KEY_MUSIC, music);
        activity.startActivity(it);
        // Slides the new screen in from right to left.
        activity.overridePendingTransition(R.anim.in_right2left, R.anim.out_right2left);
    }

    public static void musicConfigWifi(Activity activity) {
        start(activity, AddCameraStep1Activity.KEY_MODE_NETVIEW_CONFIG_WIFI, true);
    }

    public static void qrcodeConfigWifi(Activity activity) {
        start(activity, AddCameraStep1Activity.KEY_MODE_NETVIEW_CONFIG_WIFI, false);
    }
}
