/*
 * A cancelable progress dialog that fetches one device's cloud video list and service status, then
 * picks the next screen. The constructor ties an NVCloudVideoManager to the device and owner,
 * using one AmazonClientManager shared by all instances. showAndCheckRequest registers the
 * callback, resets the manager and shows the spinner. On success the callback caches the video
 * list, routes by trial or paid service state, passes the info to PayDataBase and closes the
 * dialog. On failure it closes the dialog and shows an error alert.
 */
package com.melsatra.misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.melsatra.VideoListActivity;
import com.melsatra.activity.pay.CardInfoActivity;
import com.melsatra.activity.pay.PayDayInfoActivity;
import com.melsatra.activity.pay.PaySelectionActivity;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.app.NetViewApp;
import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.device.NVServiceInfo;
import com.melsatra.db.PayDataBase;
import com.melsatra.manager.NVCloudVideoManager;
import com.melsatra.manager.NVPayManager;
import com.melsatra.sqlite.NVDbException;
import com.qkeeper.R;

public class RequestVideoListDialog extends ProgressDialog
{
    Activity            activity;
    
    NVDeviceNode        node;
    
    /**
     * Static, so it is shared by every instance: the first constructor call builds it from the
     * stored credentials, and later dialogs reuse that object.
     */
    public static AmazonClientManager clientManager = null;
    NVCloudVideoManager manager;
    
    public RequestVideoListDialog(Activity context, NVDeviceNode node)
    {
        super(context);
        if(clientManager == null)
        {
            clientManager = new AmazonClientManager(NVBusinessUtilA.getAWSCredentialSP(context));
        }
        this.activity = context;
        this.setCancelable(true);
        this.setMessage(context.getString(R.string.wait_bg));
        this.node = node;
        // The manager is bound to this node's deviceID and ownerID, so each dialog requests data
        // for exactly one device.
        manager = new NVCloudVideoManager(clientManager, node.deviceID, node.ownerID);
    }
    
    /**
     * check then request
     */
    public void showAndCheckRequest()
    {
        if (null != manager)
        {
            // The callback is attached before reset, so anything the manager reports after reset
            // reaches the handlers below.
            manager.setRequestCallBack(callBack);
            manager.reset();
        }
        show();
    }
    
    /**
     * onUIStart shows the spinner, and every other outcome (list, delete, error) dismisses it, so
     * the dialog closes however the request ends.
     */
    NVCloudVideoManager.onRequstCallBack callBack = new NVCloudVideoManager.onRequstCallBack()
        {
            
            @Override
            public void onUIStart()
            {
                showDialog();
            }
            
            @Override
            public void onUIGetListScuess(NVServiceInfo info)
            {
                // The list is cached before serviceTipsStart runs, so a VideoListActivity started
                // there can read it.
                VideoListActivity.setCacheList(manager.getNVClodVideoItemList());
                serviceTipsStart(info);
                try
                {
                    // A database failure is only printed; the dialog is still dismissed and
                    // navigation has already happened.
                    PayDataBase.getInstanc(activity).ayncUpdateNVServiceInfo(info, NetViewApp.getUid(), node);
                }
                catch (NVDbException e)
                {
                    e.printStackTrace();
                }
                dissDialog();
            }
            
            @Override
            public void onUIDeleteScuess(Object mlist)
            {
                dissDialog();
            }
            
            @Override
            public void onUIError(NVAPIException e)
            {
                dissDialog();
                NVBusinessUtilA.getErrorAlertDialogWithMessage(NVBusinessUtilA.getAPIReturnMessage(e, activity), activity);
            }
        };
        
    /**
     * Nothing happens if info is null. An active trial is checked before a paid service. Example:
     * trial on, trialExpire 5, and CardInfoActivity.noNeedShow not -1 opens CardInfoActivity in
     * mode 1. A value of 1 opens mode 2. Anything else opens the video list. With service on,
     * serviceExpire 3 opens PayDayInfoActivity with mode 3, 1 gives mode 4, and 10 goes straight
     * to the video list. With neither on, the buy dialog appears.
     */
    public void serviceTipsStart(NVServiceInfo info)
    {
        if(info != null)
        {
            // The service info is stored in the pay manager before any screen opens.
            NVPayManager.getInstanc().setNVServiceInfo(info);
            if(info.trialOn)
            {
                long lastDay = info.trialExpire;
                if(lastDay>1&&CardInfoActivity.noNeedShow(activity, node.deviceID) != -1)
                {
                    CardInfoActivity.start(activity, 1);
                }
                else if(lastDay==1&&CardInfoActivity.noNeedShow(activity, node.deviceID) != -1)
                {
                    CardInfoActivity.start(activity, 2);
                }
                else
                {
                    VideoListActivity.start(activity);
                }
            }
            else if(info.serviceOn)
            {
                long lastDay = info.serviceExpire;
                if(lastDay>1 && lastDay<=7 && PayDayInfoActivity.noNeedShow(activity, node.deviceID) != -2)
                {
                    PayDayInfoActivity.start(activity, true, 3);
                }
                else if(lastDay==1&&PayDayInfoActivity.noNeedShow(activity, node.deviceID) != -2)
                {
                    PayDayInfoActivity.start(activity, true, 4);
                }
                else
                {
                    VideoListActivity.start(activity);
                }
            }
            else if(!info.serviceOn&&!info.trialOn)
            {
                showBuyDialog(activity);
            }
        }
    }
    
    /**
     * Only the positive button leads on, to PaySelectionActivity; the negative button just closes
     * the dialog.
     */
    protected void showBuyDialog(final Activity activity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.is_buy_tips));
        builder.setTitle(activity.getString(R.string.n_title));
        builder.setPositiveButton(activity.getString(R.string.is_buy_c), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                PaySelectionActivity.start(activity);
            }
        });
        builder.setNegativeButton(activity.getString(R.string.cancel_str), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    
    /**
     * showDialog and dissDialog wrap this dialog's own show and dismiss for use by the callback.
     */
    @SuppressWarnings("deprecation") private void showDialog()
    {
        this.show();
    }
    
    private void dissDialog()
    {
        dismiss();
    }
    
}
