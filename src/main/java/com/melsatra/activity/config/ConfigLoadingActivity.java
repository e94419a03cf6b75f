/*
 * Waits for a newly set-up camera to show up, then hands it to AddDeviceInfoActivity. If the
 * launching intent carries a serial number, it keeps refreshing a local device list and looks for
 * that serial. Without one, it keeps broadcasting a WiFi QR-code config request and checks each
 * acknowledgement's key secret. Both paths run on one java.util.Timer and share the isScuess flag,
 * so only the first match goes on; in login mode that match passes through checkDeviceInfo and
 * registManager before navigating. A 60-step countdown drives the status text and, when it ends,
 * falls back to another add-camera flow; closeAll tears everything down on success and in
 * onDestroy.
 */
package com.melsatra.activity.config;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatra.AddCameraStep1Activity;
import com.melsatra.NVBaseActivity;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.app.NetViewApp;
import com.melsatra.clientj.camera.cmdunit.ack.ClientBroadcastWiFiConfigAck;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceLiveinfoResponse;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceOpenInfoResponse;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.manager.NVAppManager;
import com.melsatra.manager.NVDeviceConfigManager;
import com.melsatra.manager.NVDeviceNodeManager;
import com.melsatra.manager.NVDeviceRegistManager;
import com.melsatra.misc.WarningDialog;
import com.melsatra.view.NumChanageTextView;
import com.qkeeper.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class ConfigLoadingActivity extends NVBaseActivity implements View.OnClickListener {
    /**
     * Intent extra key for the serial number; a missing (null) value makes initData take the WiFi
     * broadcast path instead of the local search.
     */
    public static String SerialNumberKey = "key_for_number";
    String               serialNumber    = "";
    private Activity     mainActivity;
    int                  mode;
    ImageView cam_im;
    ImageView cam_loading;
    AnimationDrawable    animationDrawable;
    TextView             loading_tv;
    Timer                timer;
    private TextView        testid;
    private ProgressDialog  pd;
    /**
     * 本地配置
     */
    NVDeviceNodeManager   lineManager;
    /**
     * WiFi 二维码配置
     */
    NVDeviceConfigManager configManager;

    NumChanageTextView    num_chanage_tv;
    /**
     * Lets only the first match proceed: the WiFi and local callbacks set it false when they
     * accept a device, so later acks or refreshes are ignored; only the broadcast button sets it
     * back to true.
     */
    private boolean       isScuess = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_loading_activity);
        mainActivity = this;
        mode = getIntent().getIntExtra("key add mode", AddCameraStep1Activity.KEY_MODE_NETVIEW_3);
        findView();
        initData();
    }

    /**
     * Stops both managers, the polling timer and the countdown. Each manager and the timer is
     * null-checked and then cleared, so a second call (success followed by onDestroy) skips them
     * and only num_chanage_tv.cancel runs again.
     */
    private void closeAll() {
        if (configManager != null) {
            configManager.finish();
            configManager = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (lineManager != null) {
            lineManager.onSearchEnd();
            lineManager.stopRefresh();
            lineManager = null;
        }
        num_chanage_tv.cancel();
    }

    private void startNumChanage() {
        // Cancelling first keeps a restart from leaving an earlier countdown running next to the
        // new 60-to-0 one.
        num_chanage_tv.cancel();
        num_chanage_tv.startTextNumChange(60, 0, NumChanageTextView.MODE_DES);
        num_chanage_tv.setOnNumChanageListener(numChanageListener);
    }

    private void wifiConfig() throws JSONException {
        // The manager is built once; later calls, such as from the broadcast button, reuse it and
        // only restart the timer.
        if (configManager == null) {
            configManager = new NVDeviceConfigManager(this) {
                @Override
                public void onUIConfigScuess(final NVRestAPIGetDeviceLiveinfoResponse res, final String deviceId,
                        final String wifiSSID, final NVDeviceNode nvDeviceNode,
                        final ClientBroadcastWiFiConfigAck req) {
                    // 验证密码
                    try {
                        // An ack counts only if its keysecret equals the app's QR-code key secret
                        // and no device has been accepted yet.
                        if (req.keysecret.equals(NetViewApp.getQRCodeKeysecret()) && isScuess) {
                            isScuess = false;
                            if (NVAppManager.getInstance().isLoginMode(ConfigLoadingActivity.this)) {
                                // Login mode validates the serial and fetches device info
                                // remotely; registManager then navigates once that request
                                // succeeds.
                                checkDeviceInfo(nvDeviceNode.serialNumber);
                            } else {
                                serialNumber = nvDeviceNode.serialNumber;
                                // The serial number is passed both raw and trimmed, with the
                                // device ID turned into a string.
                                AddDeviceInfoActivity.goToAddDeviceInfoActivity(mainActivity, "" + nvDeviceNode.deviceID,
                                        serialNumber, serialNumber.trim(), nvDeviceNode.currentFirmware);
                                // Navigation is already started, so polling and the countdown are
                                // stopped here rather than waiting for onDestroy.
                                closeAll();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onUIError(NVAPIException e) {
                    // Any API error from the config manager ends this screen.
                    finish();
                }

                @Override
                public void onUIStop() {

                }

                @Override
                public void onUIStartLocalConfig() {

                }
            };
        }
        timerRunConfig(true);
    }

    /**
     * Keeps at most one timer: an existing one is cancelled (dropping its task) before a new one
     * is made. java.util.Timer runs the task on its own thread, first after 2000 ms and then every
     * 6000 ms, so runs fall at about 2 s, 8 s and 14 s. isWifi chooses a QR broadcast or a local
     * list refresh.
     */
    private void timerRunConfig(final boolean isWifi) {
        if (timer == null) {
            timer = new Timer();
        } else {
            timer.cancel();
            timer = null;
            timer = new Timer();
        }
        // the task keeps its own managers: closeAll on the UI thread clears the fields while it may run
        final NVDeviceConfigManager configManager = this.configManager;
        final NVDeviceNodeManager lineManager = this.lineManager;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (isWifi) {
                        configManager.brocastWiFiQRCodeConfig(5, NetViewApp.getQRCodeKeyID());
                    } else {
                        lineManager.refreshLocalList();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 2000, 6000);
    }

    private void testRun() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ConfigLoadingActivity.this, "发送中..", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only the first call creates lineManager and its listener. The serialNumber parameter is
     * captured by the listener, so matching does not depend on the field, which checkDeviceInfo
     * may overwrite.
     */
    private void lineConfig(final String serialNumber) {
        if (lineManager == null) {
            lineManager = new NVDeviceNodeManager(this);
            lineManager.setOnRequestListener(new NVDeviceNodeManager.onRequestListener() {

                @Override
                public void onSuccessUIRefresh(boolean isLocal) {
                    // Only local refresh results are scanned; a non-local success is ignored.
                    if (isLocal) {
                        for (int i = 0; i < lineManager.size(); i++) {
                            NVDeviceNode n = lineManager.get(i);
                            // Returns the first node whose serial equals the requested one
                            // exactly; trimming is applied only to the value passed on.
                            if (serialNumber.equals(n.serialNumber) && isScuess) {
                                isScuess = false;
                                if (NVAppManager.getInstance().isLoginMode(ConfigLoadingActivity.this)) {
                                    checkDeviceInfo(serialNumber);
                                } else {
                                    AddDeviceInfoActivity.goToAddDeviceInfoActivity(mainActivity, "" + n.deviceID,
                                            serialNumber, serialNumber.trim(), n.currentFirmware);
                                    closeAll();
                                }
                                // closeAll() may have cleared lineManager
                                break;
                            }
                        }
                    }
                }

                @Override
                public void onRequestStartUIRefrsh() {

                }

                @Override
                public void onErrorUIRefresh(NVAPIException e) {

                }

                @Override
                public void onDeleteScuessUIRefresh() {

                }
            });
        }
        timerRunConfig(false);
    }

    private void initData() {
        // 序列号
        serialNumber = getIntent().getStringExtra(SerialNumberKey);
        startNumChanage();
        // The serial extra decides the path: present means the local list search, absent means the
        // WiFi QR broadcast. Both start after the countdown.
        if (serialNumber != null) {
            lineConfig(serialNumber);
        } else {
            // wifi
            try {
                wifiConfig();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void setMode() {
        // Picks the camera picture for the add mode. VP_W sets the image, while the others set the
        // background; any other mode keeps the layout's picture.
        if (mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_E) {
            cam_im.setBackgroundResource(R.drawable.nve);
        } else if (mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_3) {
            cam_im.setBackgroundResource(R.drawable.camera3);
        } else if (mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_PT) {
            cam_im.setBackgroundResource(R.drawable.pt);
        } else if (mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_BELL) {
            cam_im.setBackgroundResource(R.drawable.bell);
        } else if (mode == AddCameraStep1Activity.KEY_MODE_VP_W) {
            cam_im.setImageResource(R.drawable.vp_w);
        }
    }

    private void findView() {
        loading_tv = (TextView) findViewById(R.id.loading_tv);
        cam_im = (ImageView) findViewById(R.id.cam_im);
        cam_loading = (ImageView) findViewById(R.id.cam_loading);
        num_chanage_tv = (NumChanageTextView) findViewById(R.id.num_chanage_tv);
        testid = (TextView) findViewById(R.id.testid);
        findViewById(R.id.brocastBtn).setOnClickListener(this);
        findViewById(R.id.navbar_next_button_tv).setVisibility(View.INVISIBLE);
        findViewById(R.id.navbar_back_button_tv).setOnClickListener(this);
        // 设置模式
        setMode();
        // The cast needs cam_loading's background to be an AnimationDrawable; setOneShot(false)
        // makes the frames loop until the screen goes.
        animationDrawable = (AnimationDrawable) cam_loading.getBackground();
        animationDrawable.setOneShot(false);
        animationDrawable.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navbar_back_button_tv:
                finish();
                break;
            case R.id.brocastBtn:
                // Re-arms the first-match gate and restarts WiFi broadcasting. This replaces
                // whatever timer task is running, including a local search.
                isScuess = true;
                try {
                    wifiConfig();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    NumChanageTextView.onNumChanageListener numChanageListener = new NumChanageTextView.onNumChanageListener() {

        @Override
        public void onChangeStop() {
            // Countdown reached its end without a match: shows a timeout toast, opens the
            // add-camera flow with KEY_MODE_NETVIEW_2, and closes the activities registered as
            // background activities.
            Toast.makeText(mainActivity, R.string.connect_time_out, Toast.LENGTH_SHORT).show();
            AddCameraStep1Activity.addNetViewIICamera(AddCameraStep1Activity.KEY_MODE_NETVIEW_2, mainActivity, true);
            NetViewApp.getInstanc().closeAllBackGroundActivity();
        }

        @Override
        public void onChangeStart() {
            loading_tv.setText("" + getString(R.string.wired_config_str5));
        }

        @Override
        public void onChangeing(int num) {
            // Maps the remaining count to a status string. For example, 50 gives
            // wired_config_str5, 30 gives str5_1, 11 gives str5_2, 3 gives str5_3, and 2 or below
            // gives str5_4.
            if (num > 45) {
                loading_tv.setText("" + getString(R.string.wired_config_str5));
            } else if (num > 25) {
                loading_tv.setText("" + getString(R.string.wired_config_str5_1));
            } else if (num > 10) {
                loading_tv.setText("" + getString(R.string.wired_config_str5_2));
            } else if (num > 2) {
                loading_tv.setText("" + getString(R.string.wired_config_str5_3));
            } else {
                loading_tv.setText("" + getString(R.string.wired_config_str5_4));
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer and managers so polling does not outlive the screen.
        closeAll();
    }

    NVDeviceRegistManager registManager = new NVDeviceRegistManager() {

        @Override
        public void onUIStartRquets() {

        }

        @Override
        public void onUIGetDeviceInfoScuess(NVRestAPIGetDeviceOpenInfoResponse resInfo, String deviceId) {
            // Stops polling first, then navigates, using the serialNumber field that
            // checkDeviceInfo stored before the request.
            closeAll();
            AddDeviceInfoActivity.goToAddDeviceInfoActivity(mainActivity, deviceId, serialNumber,
                    serialNumber.trim(), resInfo.currentFirmware);
        }

        @Override
        public void onUIRqeustError(NVAPIException e) {
            // A failed info request shows a warning dialog but leaves the screen and any polling
            // as they are.
            new WarningDialog(mainActivity, e).show();

        }

        @Override
        public void onUIRegistDeviceToUserScuess() {

        }
    };

    private void checkDeviceInfo(String serialNumber) {
        // Stored first because the success callback reads the field rather than receiving the
        // serial.
        this.serialNumber = serialNumber;
        int code = NVBusinessUtilA.validateCameraID(serialNumber);
        // A validation code of 0 means the serial passed; any other code becomes a localized error
        // dialog, and dismissing it finishes this screen.
        if (code == 0) {
            registManager.asyncGetDeviceInfo(serialNumber);
        } else {
            String message = NVBusinessUtilA.getMessageByUtilCode(code, this);
            NVBusinessUtilA.getErrorAlertDialogWithMessage(message, this).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        }
    }


    /**
     * Starts this screen with the serial (null selects the WiFi path) and add mode, using a
     * right-to-left slide transition.
     */
    public static void gotConfigLoadingActivity(Activity activity, String serialNumber, int mode) {
        Intent i = new Intent(activity, ConfigLoadingActivity.class);
        i.putExtra(ConfigLoadingActivity.SerialNumberKey, serialNumber);
        i.putExtra("key add mode", mode);
        activity.startActivity(i);
        activity.overridePendingTransition(R.anim.in_right2left, R.anim.out_right2left);
    }
}
