/*
 * Launcher screen: a stored credential sends the user straight into the app; otherwise a login
 * form offers logging in or going on without an account. The public static login checks for empty
 * fields, shows a progress dialog and calls the REST login on NVApp's pool. Back on the UI thread,
 * it runs onSuccess or shows the error.
 */
package com.melsatra.activity.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.app.NetViewApp;
import com.melsatra.application.NVApp;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.qkeeper.R;

/** launcher: goes on with a saved user, otherwise shows the login form or lets the user go on without an account */
public class AccountActivity extends Activity implements View.OnClickListener {
    private EditText usernameEt, passwordEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved credential skips the form: the layout is never set and the screen finishes at
        // once.
        if (NVRestFactory.getKeyManager().loadUserCredential() != null) {
            NetViewApp.startAppActivity(true, this);
            finish();
            return;
        }
        setContentView(R.layout.account_login_layout);
        usernameEt = (EditText) findViewById(R.id.login_username_et);
        passwordEt = (EditText) findViewById(R.id.login_password_et);
        findViewById(R.id.login_btn).setOnClickListener(this);
        findViewById(R.id.login_look_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn:
                // The username is trimmed but the password is taken as typed, so spaces in it
                // count.
                login(this, usernameEt.getText().toString().trim(), passwordEt.getText().toString(), new Runnable() {
                    @Override
                    public void run() {
                        NetViewApp.startAppActivity(true, AccountActivity.this);
                        finish();
                    }
                });
                break;
            case R.id.login_look_btn:
                // false, unlike the login path, starts the app without logging in.
                NetViewApp.startAppActivity(false, this);
                finish();
                break;
        }
    }

    /** logs in off the UI thread; onSuccess runs on the UI thread, an error shows its message */
    public static void login(final Activity activity, final String username, final String password,
                             final Runnable onSuccess) {
        // Checked before any dialog or request; e.g. a username of only spaces is trimmed to empty
        // by onClick and stops here.
        if (username.length() == 0 || password.length() == 0) {
            NVBusinessUtilA.getErrorAlertDialogWithMessage(activity.getString(R.string.err_login_empty), activity);
            return;
        }
        final ProgressDialog pd = NVBusinessUtilA.getProgressDialogWithMessage(null, activity);
        pd.show();
        new AsyncTask<Void, Void, NVAPIException>() {
            @Override
            protected NVAPIException doInBackground(Void... params) {
                try {
                    NVRestFactory.getRestClient().login(username, password);
                    // The exception is returned rather than thrown, so onPostExecute handles it on
                    // the UI thread; null means success.
                    return null;
                } catch (NVAPIException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(NVAPIException e) {
                // Nothing runs once the calling activity is finishing.
                if (activity.isFinishing()) return;
                pd.dismiss();
                if (e == null) {
                    onSuccess.run();
                } else {
                    NVBusinessUtilA.getErrorAlertDialogWithMessage(NVBusinessUtilA.getAPIReturnMessage(e, activity), activity);
                }
            }
        }.executeOnExecutor(NVApp.getTaskThreadPool());
    }
}
