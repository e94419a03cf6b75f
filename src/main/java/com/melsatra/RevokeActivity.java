/*
 * Lists the users the current device is shared with and revokes a share after a confirmation.
 * Every change runs as a new ShareTask on NVApp's pool: with no argument it only reads the list,
 * and with a user it first revokes that user and then reads the list again. onPostExecute then
 * replaces the adapter contents or shows a WarningDialog.
 */
package com.melsatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melsatra.application.NVApp;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.manager.NVAppManager;
import com.melsatra.misc.WarningDialog;
import com.qkeeper.R;

import java.util.ArrayList;
import java.util.List;

/** who the current device is shared with; tapping a user revokes the share */
public class RevokeActivity extends Activity {
    /**
     * Captured once in onCreate; every task uses its deviceID, even if the app's current device
     * changes later.
     */
    NVDeviceNode         node;
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        node = NVAppManager.getInstance().getCurrentDeviceNode();
        // With no device there is no screen: it finishes before any layout is set.
        if (node == null) {
            finish();
            return;
        }
        setContentView(R.layout.revoke_layout);
        ((TextView)findViewById(R.id.navbar_label_tv)).setText(R.string.scr_revoke_title);
        findViewById(R.id.navbar_next_button_tv).setVisibility(View.INVISIBLE);
        findViewById(R.id.navbar_back_button_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView lv = (ListView)findViewById(R.id.scr_revoke_lv);
        // Shown while the adapter is empty, including before the first read returns.
        lv.setEmptyView(findViewById(R.id.scr_revoke_empty_tv));
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String user = adapter.getItem(position);
                new AlertDialog.Builder(RevokeActivity.this).setMessage(getString(R.string.scr_revoke_ask, user))
                    .setPositiveButton(R.string.ok_str, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The revoke and the reread run in one task, so the list shown
                            // afterwards is read after the revoke.
                            new ShareTask().executeOnExecutor(NVApp.getTaskThreadPool(), user);
                        }
                    }).setNegativeButton(R.string.cancel_str, null).show();
            }
        });
        // The initial load passes no user, so it only reads the list.
        new ShareTask().executeOnExecutor(NVApp.getTaskThreadPool());
    }

    /** revokes the share of the user given (if any), then reads the list again */
    class ShareTask extends AsyncTask<String, Void, List<String>> {
        /**
         * Set only on failure; each run uses a new task, so an error never carries over to the
         * next one.
         */
        NVAPIException error;

        @Override
        protected List<String> doInBackground(String... users) {
            try {
                // Only the first argument is used.
                if (users.length > 0)
                    NVRestFactory.getRestClient().revokeDeviceShare(node.deviceID, users[0]);
                return NVRestFactory.getRestClient().getDeviceShares(node.deviceID);
            } catch (NVAPIException e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<String> users) {
            // A result that arrives while the screen is closing is dropped.
            if (isFinishing())
                return;
            if (error != null) {
                new WarningDialog(RevokeActivity.this, error).show();
                return;
            }
            // clear followed by addAll replaces the whole list rather than merging into it.
            adapter.clear();
            adapter.addAll(users);
        }
    }
}
