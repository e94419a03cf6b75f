/*
 * Shows the login layout, hides its look button and, on tap, passes the trimmed username and the
 * untrimmed password to AccountActivity.login. The Runnable given there stops playback through the
 * subclass's plyerNeedStop, calls NetViewApp.startAppActivity and finishes the current activity,
 * in that order so the player is halted before the activity goes away.
 */
package com.melsatra.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melsatra.activity.account.AccountActivity;
import com.melsatra.app.NetViewApp;
import com.qkeeper.R;

/** login form on a pad; the player is stopped before the main screen starts again as a user */
public abstract class LoginOrRegFragment extends Fragment {

    /**
     * Each subclass decides how to stop its player; called on the login completion path before the
     * activity is replaced.
     */
    public abstract void plyerNeedStop();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_login_layout, container, false);
        final EditText usernameEt = (EditText) view.findViewById(R.id.login_username_et);
        final EditText passwordEt = (EditText) view.findViewById(R.id.login_password_et);
        view.findViewById(R.id.login_look_btn).setVisibility(View.GONE);
        view.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountActivity.login(getActivity(), usernameEt.getText().toString().trim(),
                        passwordEt.getText().toString(), new Runnable() {
                            @Override
                            public void run() {
                                plyerNeedStop();
                                NetViewApp.startAppActivity(true, getActivity());
                                getActivity().finish();
                            }
                        });
            }
        });
        return view;
    }
}
