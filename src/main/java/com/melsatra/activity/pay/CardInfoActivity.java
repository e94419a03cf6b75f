/*
 * Shows plan notices and remembers, per user and device, when the user has asked not to see one
 * again. This class shows the trial notice itself. Its static create and noShow are shared with
 * PayDayInfoActivity, which passes a different notice kind. Each button saves the opt-out first,
 * then opens the purchase screen, opens the video list, or just closes.
 */
package com.melsatra.activity.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melsatra.VideoListActivity;
import com.melsatra.app.NetViewApp;
import com.melsatra.common.webapi.pojo.device.NVServiceInfo;
import com.melsatra.db.PayDataBase;
import com.melsatra.manager.NVPayManager;
import com.melsatra.sqlite.NVDbException;
import com.qkeeper.R;

/** the trial notice before the cloud videos: mode 1 = days of trial left, 2 = last day of the trial */
public class CardInfoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NVServiceInfo info = NVPayManager.getInstanc().getNVServiceInfo();
        int mode = getIntent().getIntExtra("mode", 1);
        // Only mode 1 with service info available shows the days-left text built from trialExpire.
        // Any other mode, or missing info, shows the last-day text. Continue always goes on to the
        // video list here.
        create(this, mode == 1 && info != null ? getString(R.string.scr_trial_left, info.trialExpire) : getString(R.string.scr_trial_last),
            PayDataBase.NO_SHOW_TRIAL, true);
    }

    /** -1 when the trial notice is off for the user's device */
    public static int noNeedShow(Activity activity, long deviceID) {
        return noShow(activity, deviceID, PayDataBase.NO_SHOW_TRIAL);
    }

    public static void start(Activity activity, int mode) {
        activity.startActivity(new Intent(activity, CardInfoActivity.class).putExtra("mode", mode));
    }

    static int noShow(Activity activity, long deviceID, int kind) {
        try {
            // Returns what the database stores for this user, device and kind; a database error is
            // logged and read as 0.
            return PayDataBase.getInstanc(activity).getNoShow(NetViewApp.getUid(), deviceID, kind);
        } catch (NVDbException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** a plan notice: text, "don't show again" (kind), buy a plan, or go on to the cloud videos */
    static void create(final Activity activity, String text, final int kind, final boolean goVideoList) {
        // Sets the calling activity's content view itself, so callers need no layout of their own.
        activity.setContentView(R.layout.pay_info_layout);
        ((TextView)activity.findViewById(R.id.navbar_label_tv)).setText(R.string.scr_plan);
        activity.findViewById(R.id.navbar_next_button_tv).setVisibility(View.INVISIBLE);
        ((TextView)activity.findViewById(R.id.scr_pay_info_tv)).setText(text);
        final CheckBox noShow = (CheckBox)activity.findViewById(R.id.scr_pay_noshow_cb);
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The opt-out is saved on any of the three buttons, back included. It uses the
                // device held by NVPayManager rather than a passed-in ID, and a failed write is
                // only logged.
                if (noShow.isChecked()) {
                    try {
                        PayDataBase.getInstanc(activity).setNoShow(NetViewApp.getUid(), NVPayManager.getInstanc().getDeviceID(), kind);
                    } catch (NVDbException e) {
                        e.printStackTrace();
                    }
                }
                // Back, or continue when goVideoList is false, only closes the notice.
                if (v.getId() == R.id.scr_pay_buy_btn)
                    PaySelectionActivity.start(activity);
                else if (v.getId() == R.id.scr_pay_continue_btn && goVideoList)
                    VideoListActivity.start(activity);
                // Every button closes the notice, also after starting another screen.
                activity.finish();
            }
        };
        activity.findViewById(R.id.navbar_back_button_tv).setOnClickListener(l);
        activity.findViewById(R.id.scr_pay_buy_btn).setOnClickListener(l);
        activity.findViewById(R.id.scr_pay_continue_btn).setOnClickListener(l);
    }
}
