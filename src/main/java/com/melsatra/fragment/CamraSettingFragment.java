/*
 * Shows a device's name, alarm-time mode and time zone, and lets the user open the alarm-time
 * screen or pick a new time zone. change() stores the device and clears the shared static
 * currFunctionSetting. Unless the device is reachable only locally, it then starts a cloud read
 * through a new NVDeviceSettingManager, with this fragment as listener. The manager's answers
 * arrive in the onUI callbacks, which close the progress dialog and redraw through showSetting().
 * A time-zone pick writes the whole setting back through the same manager, and neither row reacts
 * until a setting has been read.
 */
package com.melsatra.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatra.AlarmTimeSettingActvity;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceFunctionSettingResponse;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceLiveinfoResponse;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDevicePNSSettingResponse;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.device.function.NVDeviceFunctionSetting;
import com.melsatra.common.webapi.pojo.device.function.NVDeviceFunctionSettingAlarmTime;
import com.melsatra.manager.NVAppManager;
import com.melsatra.manager.NVDeviceSettingManager;
import com.melsatra.misc.TimeZoneDialog;
import com.melsatra.misc.WarningDialog;
import com.qkeeper.R;

/** a camera's settings (the pad's right menu, the phone's settings): alarm time and time zone, kept in the cloud */
public class CamraSettingFragment extends Fragment implements NVDeviceSettingManager.onRequestListener {
    /**
     * Static, so every instance of this fragment shares one value; it is null until a read answers
     * and is reset on each change().
     */
    public static NVDeviceFunctionSetting currFunctionSetting;
    View                   root;
    NVDeviceNode           node;
    /**
     * Replaced on each change() to a cloud device; while a local-only device is shown it still
     * holds the previous, detached manager or null, and the null currFunctionSetting keeps the
     * zone row from using it.
     */
    NVDeviceSettingManager manager;
    /**
     * When null, the back button falls through to the activity's onBackPressed().
     */
    View.OnClickListener   backListener;
    ProgressDialog         pd;
    TextView               nameTv, alarmTv, zoneTv;

    public void setBackOnClikListener(View.OnClickListener l) {
        backListener = l;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.camra_setting_layout, container, false);
        ((TextView)root.findViewById(R.id.navbar_label_tv)).setText(R.string.navbar_label_setting);
        // INVISIBLE rather than GONE keeps the button's space in the nav bar.
        root.findViewById(R.id.navbar_next_button_tv).setVisibility(View.INVISIBLE);
        nameTv = (TextView)root.findViewById(R.id.scr_setting_name_tv);
        alarmTv = (TextView)root.findViewById(R.id.scr_setting_alarm_tv);
        zoneTv = (TextView)root.findViewById(R.id.scr_setting_zone_tv);
        root.findViewById(R.id.navbar_back_button_tv).setOnClickListener(click);
        root.findViewById(R.id.scr_setting_alarm_rl).setOnClickListener(click);
        root.findViewById(R.id.scr_setting_zone_rl).setOnClickListener(click);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // pd must exist before change() runs below, because onUIRequestStart only shows a dialog
        // that is already there.
        pd = new ProgressDialog(getActivity());
        // A device given through change() before the activity existed is kept in node and wins;
        // otherwise the app-wide current device is shown.
        NVDeviceNode n = node != null ? node : NVAppManager.getInstance().getCurrentDeviceNode();
        if (n != null)
            change(n);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from currFunctionSetting, so changes made to that shared object while this
        // fragment was paused show on return.
        showSetting();
    }

    /** shows the settings of another device, read from the cloud */
    public void change(NVDeviceNode node) {
        this.node = node;
        // Cleared before any early return, so the previous device's alarm and zone are never drawn
        // next to the new name.
        currFunctionSetting = null;
        if (manager != null)
            manager.listener = null; // answers about the device shown before are dropped
        // Called before the activity exists, only the node is kept; onActivityCreated makes the
        // call again.
        if (getActivity() == null || node == null)
            return;
        // Draws the new name with empty alarm and zone rows until the read answers.
        showSetting();
        if (node.reachable == NVDeviceNode.NodeReachable.LOCAL)
            return; // a camera only found on the network has no settings in the cloud
        manager = new NVDeviceSettingManager(getActivity(), node.deviceID, this);
        manager.getDeviceSettingRequset();
    }

    /**
     * Fills the three rows; with no setting or no alarm mode, the alarm and zone rows are emptied
     * rather than left showing old values.
     */
    void showSetting() {
        if (root == null || node == null)
            return;
        nameTv.setText(node.deviceName);
        NVDeviceFunctionSetting s = currFunctionSetting;
        if (s == null || s.alarmTimeSetting == null || s.alarmTimeSetting.mode == null) {
            alarmTv.setText("");
            zoneTv.setText("");
            return;
        }
        // Any mode other than all-day or day-time is shown as setting_3 filled with the period; a
        // null period is shown as 00:00-24:00.
        if (s.alarmTimeSetting.mode == NVDeviceFunctionSettingAlarmTime.ALARM_TIME_MODE.ALL_DAY)
            alarmTv.setText(R.string.scr_alarm_all_day);
        else if (s.alarmTimeSetting.mode == NVDeviceFunctionSettingAlarmTime.ALARM_TIME_MODE.DAY_TIME)
            alarmTv.setText(R.string.scr_alarm_day_time);
        else
            alarmTv.setText(getString(R.string.setting_3, s.alarmTimeSetting.period == null ? "00:00-24:00" : s.alarmTimeSetting.period));
        zoneTv.setText(new TimeZoneDialog(getActivity()).getTimeZoneStr(s.timeZone));
    }

    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.navbar_back_button_tv:
                    if (backListener != null)
                        backListener.onClick(v);
                    else
                        getActivity().onBackPressed();
                    break;
                case R.id.scr_setting_alarm_rl:
                    // The device is made the app-wide current device, marked as the user's own,
                    // before the alarm screen starts.
                    if (node != null && currFunctionSetting != null) {
                        NVAppManager.getInstance().setCurrentDeviceNode(node, true);
                        AlarmTimeSettingActvity.start(getActivity());
                    }
                    break;
                case R.id.scr_setting_zone_rl:
                    if (currFunctionSetting != null)
                        chooseTimeZone();
                    break;
            }
        }
    };

    /**
     * On OK with a zone different from the current one, the shared setting is changed in place and
     * sent whole through manager; the answer redraws through onUISetDeviceSettingScuess.
     */
    void chooseTimeZone() {
        final TimeZoneDialog dialog = new TimeZoneDialog(getActivity());
        dialog.show(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE && dialog.getTimeZone().timeZone != currFunctionSetting.timeZone) {
                    currFunctionSetting.timeZone = dialog.getTimeZone().timeZone;
                    manager.setDeviceSettingRequset(currFunctionSetting);
                }
            }
        });
    }

    /**
     * Every answer callback calls this first, so the dialog closes whatever the outcome.
     */
    private void dismiss() {
        if (pd != null && pd.isShowing())
            pd.dismiss();
    }

    @Override
    public void onUIRequestError(NVAPIException e, int mode) {
        dismiss();
        new WarningDialog(getActivity(), e).show();
    }

    @Override
    public void onUIRequestStart() {
        // Shown only while resumed, so the first read, started from onActivityCreated before
        // resume, runs without a progress dialog.
        if (pd != null && !pd.isShowing() && isResumed())
            pd.show();
    }

    @Override
    public void onUIChangeNameScuess(String newCameraName) {
        dismiss();
    }

    @Override
    public void onUIGetPushSettingScuess(NVRestAPIGetDevicePNSSettingResponse res) {
        dismiss();
    }

    @Override
    public void onUIGetDeviceSettingScuess(NVRestAPIGetDeviceFunctionSettingResponse res) {
        dismiss();
        // A device with no stored setting gets the defaults, so the rows fill and both clicks
        // work.
        currFunctionSetting = res.functionSetting != null ? res.functionSetting : NVDeviceFunctionSetting.getDefault();
        showSetting();
    }

    @Override
    public void onUISetPushSettingScuess() {
        dismiss();
    }

    @Override
    public void onUISetDeviceSettingScuess() {
        dismiss();
        // The zone was already written into currFunctionSetting before the request, so showSetting
        // only redraws it.
        Toast.makeText(getActivity(), R.string.succ_str, Toast.LENGTH_SHORT).show();
        showSetting();
    }

    @Override
    public void onUIGetDeviceLiveScuess(NVRestAPIGetDeviceLiveinfoResponse res) {
        dismiss();
    }
}
