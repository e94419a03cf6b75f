/*
 * Checks the server for a newer client build and shows an update dialog. checkUpdateTask queries
 * the server in the background and caches the response in the static lastUpdateRespone. When the
 * server's version code exceeds the installed one, it shows the dialog. checkUpdate later reuses
 * that cached response without a network call and shows the dialog only for MEDIUM-level updates.
 * The static isDialogShow flag keeps a second dialog from opening while one is up; each dialog
 * button and each checkUpdateTask call reset it.
 */
package com.melsatra.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.android.common.NVUtils;
import com.melsatra.application.NVApp;
import com.melsatra.client.sdkandroid2.R;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetClientUpdateResponse;
import com.melsatra.common.webapi.pojo.client.NVClientVersion;

public class NVClientUpdateManager {
    static boolean isDialogShow = false;
    /**
     * Holds the last server response from checkUpdateTask and stays null until a request succeeds;
     * while it is null, checkUpdate does nothing.
     */
    static NVRestAPIGetClientUpdateResponse lastUpdateRespone;

    /**
     * Example: cached vcode 42, installed 40 and level MEDIUM show the dialog; any other level, or
     * a cached vcode of 40, shows nothing.
     */
    public void checkUpdate(Activity activity , String url){
        if(lastUpdateRespone != null && lastUpdateRespone.clientVersion.level != null ){
            int latestCode  = lastUpdateRespone.clientVersion.vcode;
            int localCode = NVBusinessUtilA.getAppVersionCode(activity);
            if(latestCode > localCode){
                // Comparing ordinals here matches comparing the enum constants directly.
                if(lastUpdateRespone.clientVersion.level.ordinal() == NVClientVersion.UPDATE_LEVEL.MEDIUM.ordinal()){
                    showDilaog(activity, lastUpdateRespone ,url);
                }
            }
        }
    }

    /**
     * Does nothing while a dialog from this class is already open.
     */
    private void showDilaog(final Activity activity, final NVRestAPIGetClientUpdateResponse respon , final String app_url){
        if(!isDialogShow){
            isDialogShow = true;
            View updateView = View.inflate(activity, R.layout.update_layout, null);
            TextView infoView = (TextView) updateView.findViewById(R.id.tips);
            TextView title_tv = (TextView) updateView.findViewById(R.id.title_tv);
            infoView.setText(respon.clientVersion.note);
            title_tv.setText(activity.getString(R.string.n_version_str)+ respon.clientVersion.version + "(" + respon.clientVersion.vcode + ")");

            // The dialog is not cancelable, so back presses and outside taps do not close it; only
            // the buttons reset isDialogShow.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(false).setTitle(R.string.more_update_notice).setView(updateView)
                    .setPositiveButton(R.string.more_update_browser, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the given download URL in whatever app handles it.
                            Uri uri = Uri.parse(app_url);
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            activity.startActivity(i);
                            isDialogShow = false;
                            dialog.dismiss();
                        }
                    })
                    .setNeutralButton(R.string.more_update_googleplay, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            isDialogShow = false;
                            dialog.dismiss();
                            try {
                                // If no app handles the market URI, startActivity throws, and the
                                // catch shows a toast that the store is unavailable.
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                            } catch (Exception e) {
                                Toast.makeText(activity, R.string.more_gplay_available, Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    });
            // HIGH level omits the Later button, so the user can only leave through one of the two
            // update actions; a null level still gets it.
            if(respon.clientVersion.level == null || respon.clientVersion.level.ordinal() != NVClientVersion.UPDATE_LEVEL.HIGH.ordinal()){
                builder.setNegativeButton(R.string.n_update_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        isDialogShow = false;
                    }
                });
            }
            AlertDialog dialog = builder.create();
            dialog.show();
            // The window size is set after show(). With a screen width of 1080, the width becomes
            // 1050 on a pad and 930 on a phone, and the height is set to the screen width.
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

            if(NVAppManager.getInstance().isPad()){
                params.width = NVUtils.getScreenWidth(activity) - 30;
            }else{
                params.width = NVUtils.getScreenWidth(activity) - 150;
            }
            params.height = NVUtils.getScreenWidth(activity);
            dialog.getWindow().setAttributes(params);
        }
    }

    /**
     * isShowText marks a user-requested check: it shows the spinner and the up-to-date or error
     * notices, while a silent check only ever shows the update dialog.
     */
    public void checkUpdateTask(final Activity activity,final boolean isShowText, final String app_url){
        // Reset so a stale flag cannot block the dialog this check may show.
        isDialogShow = false;
        final ProgressDialog pd = new ProgressDialog(activity);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage(activity.getResources().getString(R.string.pd_message_loading_str));
        pd.setCancelable(false);

        // The locale is read on the calling thread and captured by the task.
        final String locale = NVBusinessUtilA.getLocale(activity);

        AsyncTask<Void, Void, Boolean> checkUpdateTask  = new AsyncTask<Void, Void, Boolean>(){
            NVRestAPIGetClientUpdateResponse respon ;

            @Override
            protected void onPreExecute() {
                pd.setCanceledOnTouchOutside(false);
                if(isShowText){
                    pd.show();
                }
            }
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Caches the response for checkUpdate. On NVAPIException, respon stays null
                    // and the cache keeps its previous value.
                    respon = NVRestFactory.getRestClient().getClientUpdate(locale);
                    lastUpdateRespone = respon;
                } catch (NVAPIException e) {
                    e.printStackTrace();
                }

                if(respon == null){
                    return false;
                }else{
                    int latestCode  = respon.clientVersion.vcode;
                    int localCode = NVBusinessUtilA.getAppVersionCode(activity);
                    // True only when the server build is strictly newer; equal codes count as up
                    // to date.
                    if(latestCode > localCode){
                        return true;
                    }
                }

                return false;
            }
            @Override
            protected void onPostExecute(Boolean result) {
                if(pd != null && pd.isShowing() && isShowText){
                    pd.cancel();
                }
                // No notice or dialog is shown once the activity is finishing.
                if(activity.isFinishing()){
                    return;
                }

                if(respon == null){
                    if(isShowText){
                        NVBusinessUtilA.getNoticeAlertDialogWithMessage(R.string.local_err_invalid_requestmaker , activity).show();
                    }
                    return;
                }
                if(result == false ){
                    if(isShowText){
                        NVBusinessUtilA.getNoticeAlertDialogWithMessage(R.string.more_version_latest , activity).show();
                    }
                    return ;
                }

                // Unlike checkUpdate, this path shows the dialog for any update level; HIGH only
                // changes which buttons appear.
                showDilaog(activity, lastUpdateRespone , app_url);
            }
        };
        checkUpdateTask.executeOnExecutor(NVApp.getTaskThreadPool());
    }
}
