package com.melsatra.activity.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melsatra.common.webapi.pojo.device.NVServiceInfo;
import com.melsatra.db.PayDataBase;
import com.melsatra.manager.NVPayManager;
import com.qkeeper.R;

/** the plan's end notice: mode 3 = days of the plan left, 4 = last day of the plan */
public class PayDayInfoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NVServiceInfo info = NVPayManager.getInstanc().getNVServiceInfo();
        int mode = getIntent().getIntExtra("mode", 3);
        CardInfoActivity.create(this, mode == 3 && info != null ? getString(R.string.scr_service_left, info.serviceExpire)
            : getString(R.string.scr_service_last), PayDataBase.NO_SHOW_SERVICE, getIntent().getBooleanExtra("video_list", true));
    }

    /** -2 when the plan's end notice is off for the user's device */
    public static int noNeedShow(Activity activity, long deviceID) {
        return CardInfoActivity.noShow(activity, deviceID, PayDataBase.NO_SHOW_SERVICE);
    }

    /** goVideoList: "continue" opens the cloud videos */
    public static void start(Activity activity, boolean goVideoList, int mode) {
        activity.startActivity(new Intent(activity, PayDayInfoActivity.class).putExtra("video_list", goVideoList).putExtra("mode", mode));
    }
}
