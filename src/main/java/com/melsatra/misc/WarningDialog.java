/*
 * Turns an NVAPIException into an alert on the given activity. show chooses by error code.
 * CREDENTIAL_INVALID gets a dialog whose OK button finishes the activity and opens
 * AccountActivity. TOKEN_INVALID gets a fixed token message. Any other code gets the API message,
 * with code details appended when the static isShowCode flag is set.
 */
package com.melsatra.misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.melsatra.activity.account.AccountActivity;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.NVRestAPIReturnErrorCode;
import com.qkeeper.R;

public class WarningDialog
{
    Activity      activity;
    
    NVAPIException nVAPIException;
    
    public WarningDialog(Activity activity, NVAPIException nVAPIException)
    {
        this.nVAPIException = nVAPIException;
        this.activity = activity;
    }
    
    public void show()
    {
        // The method does nothing if the activity is null or finishing. The exception must be
        // non-null, because its error code is read next.
        if (activity == null || activity.isFinishing())
        {
            return;
        }
        else
        {
            if (nVAPIException.getReturnErrorCode() == NVRestAPIReturnErrorCode.CREDENTIAL_INVALID)
            {
                if(!activity.isFinishing())
                {
                    gotoLoginDialog(activity, activity.getString(R.string.rr_err_user_pwd_not_match_login));
                }
            }
            else if (nVAPIException.getReturnErrorCode() == NVRestAPIReturnErrorCode.TOKEN_INVALID)
            {
                if(!activity.isFinishing())
                {
                    NVBusinessUtilA.getErrorAlertDialogWithMessage(
                        activity.getString(R.string.token_error), activity);
                }
            }
            else
            {
                if(!activity.isFinishing())
                {
                    String code = "";
                    if(isShowCode)
                    {
                        // For an error code at ordinal 3 and a result at ordinal 0, the suffix
                        // reads "code:3 <code name>:<result name>(0)". It is appended directly
                        // after the API message with no separator.
                        code = "code:" + nVAPIException.getReturnErrorCode().ordinal() + " " + nVAPIException.getReturnErrorCode().name() + ":"
                            + nVAPIException.getReturnResult().name() + "(" + nVAPIException.getReturnResult().ordinal() + ")";
                    }
                    
                    NVBusinessUtilA.getErrorAlertDialogWithMessage(
                        NVBusinessUtilA.getAPIReturnMessage(nVAPIException, activity) + code, activity);
                }
            }
        }
    }
    
    private void gotoLoginDialog(final Activity activity, String msg)
    {
        new AlertDialog.Builder(activity).setTitle(R.string.util_err_alert_title_str)
          .setMessage(msg).setPositiveButton(R.string.util_err_alert_button_ok_str, new DialogInterface.OnClickListener()
        {
            
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The current activity finishes before AccountActivity starts, so pressing back
                // from the login screen does not return to it.
                activity.finish();
                Intent it = new Intent(activity, AccountActivity.class);
                activity.startActivity(it);
            }
        }).create().show();
    }
    
    /**
     * This static flag applies to every WarningDialog. It is false unless set elsewhere, which
     * keeps the code suffix empty.
     */
    public static boolean isShowCode = false;
}
