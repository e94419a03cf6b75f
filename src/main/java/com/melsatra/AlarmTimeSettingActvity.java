/*
 * Lets the user choose when a device raises alarms: all day, day time, or a custom period picked
 * in a TimeSelectDialog. The choice is mirrored by three mutually exclusive check boxes and held
 * in mode and period until requst copies it into the shared
 * CamraSettingFragment.currFunctionSetting and sends the whole function setting through
 * NVDeviceSettingManager. The next button always sends; back sends only if the mode or period
 * changed, otherwise it just closes. A progress dialog covers each request; success shows a toast
 * and closes, an error shows a warning and closes. onCreate must run findView before init, since
 * init checks boxes found there.
 */
package com.melsatra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceFunctionSettingResponse;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceLiveinfoResponse;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDevicePNSSettingResponse;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.device.function.NVDeviceFunctionSetting;
import com.melsatra.common.webapi.pojo.device.function.NVDeviceFunctionSettingAlarmTime;
import com.melsatra.common.webapi.pojo.device.function.NVDeviceFunctionSettingTimeAlbum;
import com.melsatra.fragment.CamraSettingFragment;
import com.melsatra.manager.NVAppManager;
import com.melsatra.manager.NVDeviceSettingManager;
import com.melsatra.misc.WarningDialog;
import com.melsatra.view.TimeSelectDialog;
import com.qkeeper.R;

public class AlarmTimeSettingActvity extends NVBaseActivity
{
    TextView                       time_str_tv_1;
    TextView                       time_str_tv_2;
    CheckBox                       all_day_cb;
    CheckBox                       day_cb;
    CheckBox                       my_setting_cb;
    NVDeviceSettingManager         manager;
    NVDeviceNode                   node;
    ProgressDialog                 pd;
    /**
     * Same object as CamraSettingFragment.currFunctionSetting, so requst writes the new mode and
     * period into the fragment's copy before the server answers.
     */
    NVDeviceFunctionSetting        setting;
    /**
     * Pending mode; only requst copies it into setting, and saveSetting compares it with the
     * stored mode to decide whether to send.
     */
    NVDeviceFunctionSettingAlarmTime.ALARM_TIME_MODE mode;
    /**
     * Period text such as "00:00-24:00"; replaced by whatever the time dialog reports.
     */
    String period;
    TimeSelectDialog                 timeSelectDialog;
    /**
     * Set once the dialog reports any period, even an unchanged one, which makes back send a
     * request.
     */
    private boolean isChanage=false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_time_seting);
        // Falls back to a default setting so setting is non-null for init and requst.
        if(CamraSettingFragment.currFunctionSetting==null)
            CamraSettingFragment.currFunctionSetting= NVDeviceFunctionSetting.getDefault();
        setting=CamraSettingFragment.currFunctionSetting;
        pd=new ProgressDialog(this);
        node= NVAppManager.getInstance().getCurrentDeviceNode();

        // Without a current node there is no device id for the manager, so the screen closes
        // before any view is bound.
        if(node==null)
        {
            finish();
            return;
        }


        findView();
        init();

        initRequsetManager();
    }

    private void initRequsetManager()
    {
        // Each callback dismisses the progress dialog; only the set-setting success and a non-null
        // error also close the screen.
        manager=new NVDeviceSettingManager(this,node.deviceID,new NVDeviceSettingManager.onRequestListener()
        {
            @Override
            public void onUIRequestError(NVAPIException e,int mode)
            {
                if(pd!=null&&pd.isShowing())
                {
                    pd.dismiss();
                }
                // A null exception just dismisses the dialog and leaves the screen open.
                if(e!=null)
                {
                    new WarningDialog(AlarmTimeSettingActvity.this,e).show();
                    finish();
                }
            }

            @Override
            public void onUIRequestStart()
            {
                // Shown only if not already visible, so overlapping requests share one dialog.
                if(!pd.isShowing())
                    pd.show();
            }

            @Override
            public void onUIChangeNameScuess(String newCameraName)
            {
                if(pd!=null&&pd.isShowing())
                {
                    pd.dismiss();
                }
            }

            @Override
            public void onUIGetPushSettingScuess(NVRestAPIGetDevicePNSSettingResponse res)
            {
                if(pd!=null&&pd.isShowing())
                {
                    pd.dismiss();
                }
            }

            @Override
            public void onUIGetDeviceSettingScuess(NVRestAPIGetDeviceFunctionSettingResponse res)
            {
                if(pd!=null&&pd.isShowing())
                {
                    pd.dismiss();
                }
            }

            @Override
            public void onUISetPushSettingScuess()
            {
                if(pd!=null&&pd.isShowing())
                {
                    pd.dismiss();
                }
            }

            @Override
            public void onUISetDeviceSettingScuess()
            {
                if(pd!=null&&pd.isShowing())
                {
                    pd.dismiss();
                }
                Toast.makeText(AlarmTimeSettingActvity.this,getResources().getString(R.string.succ_str),Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onUIGetDeviceLiveScuess(NVRestAPIGetDeviceLiveinfoResponse res)
            {
                if(pd!=null&&pd.isShowing())
                {
                    pd.dismiss();
                }
            }
        });
    }

    /**
     * Selects a mode by the box's id; any id other than all_day_cb or day_cb counts as custom. The
     * chosen box is checked and visible, the other two unchecked and INVISIBLE, so they keep their
     * layout space but only the chosen row shows a tick.
     */
    private void setIsCheck(CheckBox cb)
    {
        if(cb.getId()==all_day_cb.getId())
        {
            mode= NVDeviceFunctionSettingAlarmTime.ALARM_TIME_MODE.ALL_DAY;
            all_day_cb.setVisibility(View.VISIBLE);
            day_cb.setVisibility(View.INVISIBLE);
            my_setting_cb.setVisibility(View.INVISIBLE);
            all_day_cb.setChecked(true);
            day_cb.setChecked(false);
            my_setting_cb.setChecked(false);
        }else if(cb.getId()==day_cb.getId())
        {
            mode= NVDeviceFunctionSettingAlarmTime.ALARM_TIME_MODE.DAY_TIME;
            all_day_cb.setChecked(false);
            all_day_cb.setVisibility(View.INVISIBLE);
            day_cb.setChecked(true);
            day_cb.setVisibility(View.VISIBLE);
            my_setting_cb.setChecked(false);
            my_setting_cb.setVisibility(View.INVISIBLE);
        }else
        {
            mode= NVDeviceFunctionSettingAlarmTime.ALARM_TIME_MODE.CUSTMISE;
            my_setting_cb.setChecked(true);
            my_setting_cb.setVisibility(View.VISIBLE);
            all_day_cb.setChecked(false);
            all_day_cb.setVisibility(View.INVISIBLE);
            day_cb.setChecked(false);
            day_cb.setVisibility(View.INVISIBLE);
        }
    }

    private void findView()
    {
       time_str_tv_1=(TextView)findViewById(R.id.time_str_tv_1);
       time_str_tv_2=(TextView)findViewById(R.id.time_str_tv_2);
        findViewById(R.id.navbar_next_button_tv).setOnClickListener(clickListener);
       findViewById(R.id.navbar_back_button_tv).setOnClickListener(clickListener);
       findViewById(R.id.all_day_rl).setOnClickListener(clickListener);
       all_day_cb=(CheckBox)findViewById(R.id.all_day_cb);
       my_setting_cb=(CheckBox)findViewById(R.id.my_setting_cb);
       all_day_cb.setOnClickListener(clickListener);
       findViewById(R.id.day_rl).setOnClickListener(clickListener);
       day_cb=(CheckBox)findViewById(R.id.day_cb);
       day_cb.setOnClickListener(clickListener);
       my_setting_cb.setOnClickListener(clickListener);
       findViewById(R.id.my_setting_rl).setOnClickListener(clickListener);

        // One dialog is created here and reused on every custom tap.
        timeSelectDialog=new TimeSelectDialog(this);
        timeSelectDialog.setOnCheckTimeLister(new TimeSelectDialog.onCheckTimeLister()
        {
            @Override
            public void onCheckTimeChanage(String s, String s1) {

            }

            @Override
            public void onCheckTimePeriod(String p)
            {
                // The period string is stored as the dialog gives it, with no parsing;
                // onCheckTimeChanage is ignored.
                period=p;
                setText1(period);
                isChanage=true;
            }
        });
    }

    /**
     * Formats R.string.setting_3 with the period; an empty period is shown as the full day. period
     * must not be null here, or isEmpty throws.
     */
    private void setText1(String period)
    {
        if(period.isEmpty())
            period="00:00-24:00";
        String data=getResources().getString(R.string.setting_3);
        data=String.format(data,period);
        time_str_tv_1.setText(data);
    }

    View.OnClickListener clickListener=new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {

            if(v instanceof CheckBox)
            {
                ((CheckBox) v).isChecked();
            }
            // Each row layout shares a case with its check box, so a tap on either selects the
            // same mode.
            switch (v.getId())
            {
                case R.id.navbar_next_button_tv:
                    requst();
                    break;
                // The navbar back button takes the same path as the system back key.
                case R.id.navbar_back_button_tv:
                    saveSetting( );
                    break;
                case R.id.all_day_rl:
                case R.id.all_day_cb:
                    // The guard skips reselecting a mode that is already checked.
                    if(!all_day_cb.isChecked())
                    setIsCheck(all_day_cb);
                    break;
                case R.id.day_rl:
                case R.id.day_cb:
                    if(!day_cb.isChecked())
                    setIsCheck(day_cb);
                    break;
                case R.id.my_setting_rl:
                case R.id.my_setting_cb:
                    // The dialog opens on every custom tap, even when custom is already selected,
                    // so the period can be edited again.
                    timeSelectDialog.show();
                    if(!my_setting_cb.isChecked())
                    {
                        setIsCheck(my_setting_cb);
                    }
                    break;
                default:

                    break;

            }
        }
    };

    private void init()
    {
        // A missing alarm block is created as ALL_DAY, so the mode checks below and in saveSetting
        // never see a null block.
        if(setting.alarmTimeSetting==null)
        {
            setting.alarmTimeSetting=new NVDeviceFunctionSettingAlarmTime();
            setting.alarmTimeSetting.mode= NVDeviceFunctionSettingAlarmTime.ALARM_TIME_MODE.ALL_DAY;
        }
        if(CamraSettingFragment.currFunctionSetting!=null)
        {
            // Modes are compared by enum name; a mode outside these three leaves the boxes as the
            // layout set them.
            if(setting.alarmTimeSetting.mode.name().equals(NVDeviceFunctionSettingAlarmTime.ALARM_TIME_MODE.ALL_DAY.name()))
                setIsCheck(all_day_cb);
            else if(setting.alarmTimeSetting.mode.name().equals(NVDeviceFunctionSettingAlarmTime.ALARM_TIME_MODE.DAY_TIME.name()))
                setIsCheck(day_cb);
            else if(setting.alarmTimeSetting.mode.name().equals(NVDeviceFunctionSettingAlarmTime.ALARM_TIME_MODE.CUSTMISE.name()))
            {
                setIsCheck(my_setting_cb);
            }
        }
       period=setting.alarmTimeSetting.period;
        mode=setting.alarmTimeSetting.mode;
        // A null period becomes the full day; splitting on "-" yields at least one element for any
        // string, so the label is filled here.
        if(period==null)
            period="00:00-24:00";
        String[] str=period.split("-");
        if(str.length>0)
            setText1(period);
    }

    private void requst()
    {
        // Writes the pending choice into the shared setting, defaults an unset time-album mode to
        // THIRTY_MINS, then sends the whole setting; the outcome arrives through the listener
        // callbacks. setting.timeAlbumSetting must not be null.
        setting.alarmTimeSetting.mode=mode;
        setting.alarmTimeSetting.period=period;
        if(setting.timeAlbumSetting.mode==null)
            setting.timeAlbumSetting.mode= NVDeviceFunctionSettingTimeAlbum.TIME_ALBUM_MODE.THIRTY_MINS;
       manager.setDeviceSettingRequset(setting);
    }

    /**
     * super is not called, so closing is left to saveSetting or the request callbacks.
     */
    @Override
    public void onBackPressed()
    {
        saveSetting();
    }

    public void saveSetting()
    {
        // Example: stored ALL_DAY and the user picks DAY_TIME; the ordinals differ, a request is
        // sent, and the screen closes only when a success or error callback calls finish. With no
        // change, it closes at once.
        if(mode.ordinal()!=setting.alarmTimeSetting.mode.ordinal()||isChanage)
        {
            requst();
        }else
            finish();

    }


    /**
     * No extras are passed; the device comes from NVAppManager's current node.
     */
    public static void start(Activity activity)
    {
        Intent  it=new Intent(activity,AlarmTimeSettingActvity.class);
        activity.startActivity(it);
    }

}
