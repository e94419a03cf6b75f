/*
 * Collects a camera's serial number, typed in or filled from a QR scan, and routes the user into
 * the configuration path that matches the mode extra. For mode 12, the next button validates the
 * number and, when the user is logged in, asks NVDeviceRegistManager for device info. Its UI
 * callbacks show a progress dialog; on success they hide the keyboard and open
 * AddCameraStep3Activity with the ID, name, serial number and firmware, and on failure they show a
 * WarningDialog. Other modes skip the lookup and move to the wired or QR-code Wi-Fi setup screens.
 * serialNumber and mode are public static, so they outlive this screen, and back navigation asks
 * NetViewApp to close its registered activities.
 */
package com.melsatra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsatra.activity.config.QRCodeWifiConfig1Activity;
import com.melsatra.activity.config.QRCodeWifiImage6Activity;
import com.melsatra.activity.config.QRCodeWifiList2Activity;
import com.melsatra.activity.config.WiredConfig1Activity;
import com.melsatra.activity.config.WiredConfig2Activity;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.app.NetViewApp;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceOpenInfoResponse;
import com.melsatra.manager.NVAppManager;
import com.melsatra.manager.NVDeviceRegistManager;
import com.melsatra.misc.WarningDialog;
import com.qkeeper.R;

import java.util.ArrayList;
import java.util.List;

public class AddCameraStep2Activity extends NVBaseActivity implements
        OnClickListener {

    /**
     * Same key string as AddCameraStep1Activity.KEY_ADD_MODE, so intents from either class are
     * read alike.
     */
    public static final String KEY_ADD_MODE = "key add mode";
    private AddCameraStep2Activity mainActivity;
    private ProgressDialog pd;
    private AsyncTask<Void, Void, Boolean> getDeviceIDTask;
    private EditText camera_id_et;
    private List<ImageView> iList;
    private String deviceId, cameraName, romVersions;
    /**
     * Overwritten by the intent extra, by each lookup and by both configuration paths, so it holds
     * whatever any instance set last.
     */
    public static String serialNumber;

    /**
     * Action code passed to getDeviceInfo from both the Enter key and the next button.
     */
    private static final int ACTION_GOTO_NEXT = 14;

    public static int mode;

    /**
     * Its onUI callbacks drive the progress dialog and navigation; getDeviceInfo starts a request
     * through asyncGetDeviceInfo.
     */
    NVDeviceRegistManager registManager = new NVDeviceRegistManager() {

        @Override
        public void onUIStartRquets() {
            // A new dialog replaces pd on each request; being cancellable lets the user dismiss it
            // while waiting.
            pd = NVBusinessUtilA.getProgressDialogWithMessage(null,
                    AddCameraStep2Activity.this);
            pd.setCancelable(true);
            pd.show();
        }

        @Override
        public void onUIGetDeviceInfoScuess(
                NVRestAPIGetDeviceOpenInfoResponse resInfo, String deviceID) {
            // Hides the keyboard opened for camera_id_et before moving to the next screen.
            InputMethodManager manager = (InputMethodManager) AddCameraStep2Activity.this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(
                    camera_id_et.getApplicationWindowToken(), 0);
            deviceId = deviceID;
            // The serial number doubles as the camera name passed to step three.
            cameraName = serialNumber;
            romVersions = resInfo.currentFirmware;
            AddCameraStep3Activity.goToAddCameraStep3Activity(
                    AddCameraStep2Activity.this, deviceId, cameraName,
                    serialNumber, romVersions);
            // Any exception from cancelling the dialog is swallowed so it cannot interrupt the
            // navigation already started; the other callbacks repeat this pattern.
            try {
                if (null != pd && pd.isShowing()) {
                    pd.cancel();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onUIRegistDeviceToUserScuess() {
            try {
                if (null != pd && pd.isShowing()) {
                    pd.cancel();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onUIRqeustError(NVAPIException e) {
            try {
                if (null != pd && pd.isShowing()) {
                    pd.cancel();
                }
            } catch (Exception e2) {
            }
            // Reports the API exception through WarningDialog once the progress dialog is gone.
            new WarningDialog(AddCameraStep2Activity.this, e).show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView below, since Android rejects feature requests after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mainActivity = this;
        NetViewApp.getInstanc().addBackGroundActivity(mainActivity);
        this.setContentView(R.layout.add_camera_step1_layout);

        camera_id_et = (EditText) findViewById(R.id.camera_id_et);
        // Extras may prefill the ID, name and serial number. A non-empty cameraId extra read
        // further down overwrites the field text.
        if (this.getIntent() != null) {
            deviceId = this.getIntent().getStringExtra("deviceId");
            cameraName = this.getIntent().getStringExtra("cameraName");
            serialNumber = this.getIntent().getStringExtra("serialNumber");
            if (null != serialNumber) {
                camera_id_et.setText(serialNumber.trim());
            }
        }
        camera_id_et.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean used = false;
                // Only the key-down half of Enter triggers the lookup, so one press sends one
                // request. Other keys return false and reach the EditText normally.
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    getDeviceInfo(ACTION_GOTO_NEXT);
                    used = true;
                }
                return used;
            }
        });
        TextView help_btn = (TextView) findViewById(R.id.help_btn);
        help_btn.setOnClickListener(this);
        // Wrapped in an underline tag and parsed by Html.fromHtml, so the help label renders
        // underlined.
        String text = "<u>"
                + getString(R.string.config_smartdevice_need_help)
                + "</u>";
        help_btn.setText(Html.fromHtml(text));

        TextView textView_title = (TextView) findViewById(R.id.navbar_label_tv);
        textView_title.setText(R.string.navbar_label_addcamera_str);

        iList = new ArrayList<ImageView>();

        TextView navbar_back_button_tv = (TextView) findViewById(R.id.navbar_back_button_tv);
        TextView navbar_next_button_tv = (TextView) findViewById(R.id.navbar_next_button_tv);
        View scan_id = findViewById(R.id.scan_id);

        navbar_back_button_tv.setOnClickListener(this);
        navbar_next_button_tv.setOnClickListener(this);
        findViewById(R.id.next_btn).setOnClickListener(this);
        scan_id.setOnClickListener(this);
        findViewById(R.id.addcamstep3_musicplayback_rl).setOnClickListener(this);
        findViewById(R.id.addcamstep3_qrcode_rl).setOnClickListener(this);
        String cid = this.getIntent().getStringExtra("cameraId");
        if (!TextUtils.isEmpty(cid)) {
            camera_id_et.setText(cid);
        }

        // Keeps the keyboard closed on entry even when the field is prefilled.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        camera_id_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears the cached firmware version, since it belonged to the previously
                // looked-up ID.
                romVersions = null;
            }
        });
        initMode();
    }

    /**
     * Mode defaults to 12 here, while AddCameraStep1Activity defaults to 13. Mode 12 shows the
     * state panel and hides the music-playback entry; 13, 14 and 19 show music playback; 15 hides
     * both. Modes 17 and 18 match no branch and keep the layout's visibility.
     */
    private void initMode() {
        findViewById(R.id.navbar_next_button_tv).setVisibility(View.INVISIBLE);
        if (this.getIntent() != null) {
            mode = this.getIntent().getIntExtra(KEY_ADD_MODE,
                    AddCameraStep1Activity.KEY_MODE_NETVIEW_2);
            if (mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_2) {
                findViewById(R.id.state_ll).setVisibility(View.VISIBLE);
                findViewById(R.id.addcamstep3_musicplayback_rl).setVisibility(View.GONE);
                TextView textview = (TextView) findViewById(R.id.step2_tv);
                // The format argument is the step number in the notice: 2 here and 1 in the other
                // modes.
                textview.setText(getString(R.string.addCamstep3_notice_content, 2));
            } else if ((mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_3)
                    || mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_PT || mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_BELL) {
                findViewById(R.id.state_ll).setVisibility(View.GONE);
                findViewById(R.id.navbar_next_button_tv).setVisibility(View.INVISIBLE);
                findViewById(R.id.addcamstep3_musicplayback_rl).setVisibility(View.VISIBLE);
                TextView textview = (TextView) findViewById(R.id.step2_tv);
                textview.setText(getString(R.string.addCamstep3_notice_content2, 1));
            } else if (mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_E) {
                findViewById(R.id.state_ll).setVisibility(View.GONE);
                findViewById(R.id.navbar_next_button_tv).setVisibility(View.INVISIBLE);
                findViewById(R.id.addcamstep3_musicplayback_rl).setVisibility(View.GONE);
                TextView textview = (TextView) findViewById(R.id.step2_tv);
                textview.setText(getString(R.string.addCamstep3_notice_content2, 1));
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.navbar_back_button_tv:
                // Asks NetViewApp to close its registered background activities, then finishes
                // this one as well.
                NetViewApp.getInstanc().closeAllBackGroundActivity();
                finish();
                break;

            case R.id.help_btn:
                CamHelpActivity.start(mainActivity, CamHelpActivity.MODE_ADD_CAMERA_HELP1);
                break;

            case R.id.scan_id:
                startScanCode(mainActivity);
                break;

            // musicplayback
            case R.id.addcamstep3_musicplayback_rl:
                wiredConfig();
                break;

            // config wifi ,sacan qrcede
            case R.id.addcamstep3_qrcode_rl:
                QRCodeWifiConfig();
                break;

            case R.id.next_btn:
                // Modes 13, 14, 15 and 19 go straight to the wired flow's serial-number step
                // without a lookup. Other modes, such as 12, query the server only in login mode;
                // otherwise the flow is closed.
                if (mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_3
                        || mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_E
                        || mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_PT || mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_BELL) {
                    nextToSetSerialNumber();
                } else {
                    if (NVAppManager.getInstance().isLoginMode(AddCameraStep2Activity.this)) {
                        getDeviceInfo(ACTION_GOTO_NEXT);
                    } else {
                        NetViewApp.getInstanc().closeAllBackGroundActivity();
                        finish();
                    }

                }
                break;

            default:
                break;
        }
    }

    private void nextToSetSerialNumber() {
        WiredConfig2Activity.gotWiredConfig2Activity(this, mode);
    }

    /**
     * Modes 13, 14 and 19 take the wired path. Any other mode, e.g. 12, saves the typed serial
     * number, sets QRCodeWifiImage6Activity.needGetDeviceInfo, and starts the Wi-Fi list step.
     */
    private void wiredConfig() {

        if (mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_3
                || mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_PT || mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_BELL) {
            WiredConfig1Activity.gotWiredConfig1Activity(this, mode);
        } else {
            serialNumber = camera_id_et.getText().toString().trim();
            QRCodeWifiImage6Activity.needGetDeviceInfo = true;
            QRCodeWifiList2Activity.start(this, mode);
        }
    }

    /**
     * Same split as wiredConfig, except that mode 15 also takes the QR-code Wi-Fi path. Mode 12
     * and unknown modes fall through to the Wi-Fi list step with the serial number saved.
     */
    private void QRCodeWifiConfig() {

        if (mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_3
                || mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_PT
                || mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_E || mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_BELL) {
            QRCodeWifiConfig1Activity.gotoQRCodeWifiConfig1Activity(this, mode);

        } else {
            serialNumber = camera_id_et.getText().toString().trim();
            QRCodeWifiImage6Activity.needGetDeviceInfo = true;
            QRCodeWifiList2Activity.start(this, mode);
        }
    }

    /**
     * Shows the given image and hides every other entry in iList, compared with equals.
     */
    private void setImageStatus(ImageView i) {
        i.setVisibility(View.VISIBLE);
        for (ImageView iv : iList) {
            if (!i.equals(iv)) {
                iv.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Trims the field and validates it before any network call. Any nonzero code shows an alert
     * whose message comes from getMessageByUtilCode, and no request is made.
     */
    private void getDeviceInfo(final int action) {
        serialNumber = camera_id_et.getText().toString().trim();
        int code = NVBusinessUtilA.validateCameraID(serialNumber);
        // 0 means the camera id is valid
        if (code == 0) {
            registManager.asyncGetDeviceInfo(serialNumber);
        } else {
            String msg = NVBusinessUtilA.getMessageByUtilCode(code,
                    AddCameraStep2Activity.this);
            NVBusinessUtilA.getErrorAlertDialogWithMessage(msg, this);
        }
    }

    /**
     * Uses an implicit intent whose action is the app's package name and passes SCAN_FORMATS set
     * to QR_CODE. The scan returns to onActivityResult under request code 12.
     */
    public static void startScanCode(Activity activity) {
        Intent intent = new Intent(activity.getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("SCAN_FORMATS", "QR_CODE");
        activity.startActivityForResult(intent, 12);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Handle add camera by scan QR code
        if (requestCode == 12) {
            if (resultCode == RESULT_OK) {
                // A missing or empty scan result leaves the field unchanged; a canceled scan is
                // ignored.
                String contents = data.getStringExtra("SCAN_RESULT");
                if (null != contents && contents.length() > 0) {
                    camera_id_et.setText(contents);
                }
            }
        } else {
            // Any other request code is only logged.
            Log.e("Add", "recv unexpected result code, request code="
                    + requestCode);
        }
    }

    @Override
    public void onBackPressed() {
        // Does the same as the back label: asks NetViewApp to close its registered activities
        // before the default back handling.
        NetViewApp.getInstanc().closeAllBackGroundActivity();
        super.onBackPressed();
    }
}
