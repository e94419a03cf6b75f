/*
 * Fills the More screen's rows: title, cache size, about, update check and logout, the last shown
 * only in login mode. The static bind does all the work on any more_layout root, so an activity
 * can reuse it; the fragment calls it in each onResume so the cache size and logout row follow
 * changes made while away. One click listener serves the three rows and dispatches on view id.
 */
package com.melsatra.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsatra.AboutActivity;
import com.melsatra.activity.account.AccountActivity;
import com.melsatra.app.NetViewApp;
import com.melsatra.application.NVAppListener;
import com.melsatra.manager.NVAppManager;
import com.melsatra.manager.NVClientUpdateManager;
import com.qkeeper.R;

/** "More" in the pad's left menu: about, check for update, cache size, log out */
public class MoreFragment extends Fragment {
    View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.more_layout, container, false);
        // INVISIBLE rather than GONE, so the hidden back button still takes its space in the
        // navigation bar.
        root.findViewById(R.id.navbar_back_button_tv).setVisibility(View.INVISIBLE);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        bind(getActivity(), root);
    }

    /** fills the "More" rows of root (more_layout) for activity */
    public static void bind(final Activity activity, View root) {
        ((TextView)root.findViewById(R.id.navbar_label_tv)).setText(R.string.scr_more);
        root.findViewById(R.id.navbar_next_button_tv).setVisibility(View.INVISIBLE);
        ((TextView)root.findViewById(R.id.scr_more_cache_tv)).setText(activity.getString(R.string.scr_more_cache,
            String.format("%.2f", NetViewApp.getAppCacheSize() / (1024 * 1024))));
        View logout = root.findViewById(R.id.scr_more_logout_tv);
        // A hidden logout row still gets the listener below, but a GONE view cannot be clicked.
        logout.setVisibility(NVAppManager.getInstance().isLoginMode(activity) ? View.VISIBLE : View.GONE);
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows are told apart by view id, so each row needs its own id in more_layout.
                switch (v.getId()) {
                    case R.id.scr_more_about_tv:
                        activity.startActivity(new Intent(activity, AboutActivity.class));
                        break;
                    case R.id.scr_more_update_tv:
                        new NVClientUpdateManager().checkUpdateTask(activity, true, activity.getString(R.string.more_app_down_url));
                        break;
                    case R.id.scr_more_logout_tv:
                        NetViewApp.getInstanc().logoutAPP(activity, new NVAppListener() {
                            @Override
                            public void onUILogoutFail() {
                            }

                            @Override
                            public void onUILogoutComplete() {
                                // AccountActivity starts in a new task that clears the old one, so
                                // Back cannot return to screens of the logged-out user; finish
                                // ends this activity as well. A failed logout does nothing and
                                // leaves the user here.
                                Intent it = new Intent(activity, AccountActivity.class);
                                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                activity.startActivity(it);
                                activity.finish();
                            }
                        }, false);
                        break;
                }
            }
        };
        root.findViewById(R.id.scr_more_about_tv).setOnClickListener(l);
        root.findViewById(R.id.scr_more_update_tv).setOnClickListener(l);
        logout.setOnClickListener(l);
    }
}
