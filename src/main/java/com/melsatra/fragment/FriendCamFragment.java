/*
 * Shows in a pull-to-refresh list the devices shared with this user, taken from a static
 * NVDeviceNodeManager that outlives view recreation and is dropped in onDestroy. onCreateView
 * wires the manager's request listener and the list, fills the list from what the manager already
 * holds and then calls clickRefresh; each result comes back through lis, which updates the adapter
 * and, after a cloud load, announces newly shared devices, saves their ids and binds them for
 * push. Tapping a device makes it the current one and opens the player.
 */
package com.melsatra.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvenix.utils.StringUtils;
import com.melsatra.activity.video.PadVideoActivity;
import com.melsatra.activity.video.PhoneVideoActivity;
import com.melsatra.adapter.MyDeviceAdapter;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.manager.NVAppManager;
import com.melsatra.manager.NVDeviceNodeManager;
import com.melsatra.misc.WarningDialog;
import com.melsatra.push.NVPushManager;
import com.melsatra.widget.PullToRefreshListView;
import com.qkeeper.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** cameras other users share with this user */
public class FriendCamFragment extends Fragment {

    /**
     * volatile so the null written in onDestroy is seen by other threads reading it.
     */
    public static volatile NVDeviceNodeManager deviceNodeManager = null;

    private PullToRefreshListView listView;
    private MyDeviceAdapter adapter;
    private final SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");

    /**
     * Never returns null: with no manager yet, or after onDestroy, it gives a new empty list.
     */
    public static List<NVDeviceNode> getSharedNodeList() {
        return deviceNodeManager == null ? new ArrayList<NVDeviceNode>()
                : deviceNodeManager.getCloudDeviceNodeList(NVDeviceNodeManager.SHARE_DEVICE_LIST);
    }

    private final NVDeviceNodeManager.onRequestListener lis = new NVDeviceNodeManager.onRequestListener() {
        @Override
        public void onRequestStartUIRefrsh() {
        }

        @Override
        public void onSuccessUIRefresh(boolean isLocal) {
            // The callback may arrive after the fragment was detached; getString and getActivity
            // need it attached.
            if (!isAdded()) return;
            adapter.notifyDataSetChanged(getSharedNodeList());
            // Only a cloud result (isLocal false) ends the pull animation and updates the saved
            // ids; a local load just redraws.
            if (!isLocal) {
                listView.onRefreshComplete(getString(R.string.pulltorefresh_last_update) + formatter.format(new Date()));
                List<NVDeviceNode> shared = getSharedNodeList();
                // New names are found against the ids saved on the previous cloud load, so the
                // save below must come after this check, or every device would look old.
                String names = NVDeviceNodeManager.getNewDevicesNames(NVDeviceNodeManager.SHARE_DEVICE_LIST, shared);
                if (!StringUtils.isNullOrEmpty(names)) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.new_share_device_name_dialog_content, names))
                            .setPositiveButton(R.string.util_err_alert_button_ok_str, null).show();
                }
                NVDeviceNodeManager.saveDeviceIdList(shared, NVDeviceNodeManager.SHARE_DEVICE_LIST);
                NVPushManager.bindDeviceToJpush(shared, getActivity(), false);
            }
        }

        @Override
        public void onDeleteScuessUIRefresh() {
            // Asks the list view for a fresh refresh after a delete.
            listView.clickRefresh();
        }

        @Override
        public void onErrorUIRefresh(NVAPIException ex) {
            if (!isAdded()) return;
            if (ex != null) new WarningDialog(getActivity(), ex).show();
            // The pull animation ends on errors too, stamped with the current time.
            listView.onRefreshComplete(getString(R.string.pulltorefresh_last_update) + formatter.format(new Date()));
        }
    };

    private final MyDeviceAdapter.onItemClickListener itemListener = new MyDeviceAdapter.onItemClickListener() {
        @Override
        public void onItemClick(NVDeviceNode node) {
            NVAppManager.getInstance().setCurrentDeviceNode(node, false);
            // On a pad the hosting activity switches its player in place; on a phone a separate
            // video activity opens.
            if (getActivity() instanceof PadVideoActivity) {
                ((PadVideoActivity) getActivity()).getDeviceSelectChangeListener().onDeviceSelectChange(node, false);
            } else {
                Intent intent = new Intent(getActivity(), PhoneVideoActivity.class);
                intent.putExtra("key_mode", 12);
                startActivity(intent);
            }
        }

        @Override
        public void onItemLongClick(NVDeviceNode node, int position) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.friendcam_layout, container, false);
        // Created only when absent, so a list loaded before view recreation survives.
        if (deviceNodeManager == null) {
            deviceNodeManager = new NVDeviceNodeManager(getActivity());
        }
        NVDeviceNodeManager.setSharedPrefKey();
        deviceNodeManager.setOnRequestListener(lis);
        listView = (PullToRefreshListView) view.findViewById(R.id.friendcam_listview_id);
        adapter = new MyDeviceAdapter(getActivity(), itemListener);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                deviceNodeManager.refreshSharedList();
            }
        });
        // Shows what the manager already holds before the network answers.
        adapter.notifyDataSetChanged(getSharedNodeList());
        listView.clickRefresh();
        return view;
    }

    @Override
    public void onPause() {
        if (deviceNodeManager != null) {
            deviceNodeManager.stopRefresh();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        deviceNodeManager = null;
    }
}
