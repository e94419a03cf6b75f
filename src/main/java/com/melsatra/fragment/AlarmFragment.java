/*
 * Fragment that lists device alarm events in a pull-to-refresh list backed by the shared
 * NVAlarmManager. onCreateView builds the shared AWS client once, wires the list, adapter and
 * manager callbacks, and hides the title bar on pads. Each reload (resume, becoming visible, pull
 * or more button) asks the manager for data, and the manager's callbacks redraw the adapter from
 * its list and end the refresh spinner. Tapping a row opens one of two activities chosen from the
 * device's serial number and firmware, and a long press offers to delete that one alarm.
 */
package com.melsatra.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melsatra.AlarmEventExpandActivity;
import com.melsatra.AlarmGridActivity;
import com.melsatra.AlarmHelpActivity;
import com.melsatra.adapter.AlarmInfoAdapter;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.pojo.device.NVDeviceAlarmInfo;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.manager.NVAlarmManager;
import com.melsatra.manager.NVAppManager;
import com.melsatra.manager.NVDeviceEventManager;
import com.melsatra.manager.NVDeviceNodeManager;
import com.qkeeper.R;

import java.util.ArrayList;
import java.util.List;

public class AlarmFragment extends Fragment {
    /**
     * Public static flag, set to true just before a delete is sent.
     */
    public static boolean needShow = true;
    private PullToRefreshListView moveListView = null;
    AlarmInfoAdapter mAdapter = null;
    /**
     * Static, so one client is built per process and shared by every instance of this fragment and
     * by the adapter and manager it is passed to.
     */
    public static AmazonClientManager clientManager = null;
    private NVDeviceNode cameraNode;
    View more_btn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.frgament_alarm, container, false);
        cameraNode = NVAppManager.getInstance().getCurrentDeviceNode();
        if (clientManager == null) {
            // Initialize clients and service object for Netview Service to use
            // once.
            clientManager = new AmazonClientManager(
                    NVBusinessUtilA.getAWSCredentialSP(getActivity()));
        }
        // The storage warning only informs the user; the fragment still builds its list.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            NVBusinessUtilA.getNoticeAlertDialogWithMessage(
                    R.string.error_sd_unmounted_str, getActivity()).show();
        }
        setEvents(view);
        // On a pad isPad is true, so the title bar is hidden.
        hiddenAdsAndTitleView(NVAppManager.getInstance().isPad(),view);
        return view;
    }

    public void hiddenAdsAndTitleView(boolean isShow,View view){
        if (isShow){
            view.findViewById(R.id.relativeLayout01).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.relativeLayout01).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume can run when the fragment is not attached, so the refresh is skipped then.
        if (getActivity() != null)
            refreshListView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager can call this before onCreateView, but refreshListView checks moveListView for
        // null and does nothing in that case.
        if (isVisibleToUser) {
            refreshListView();
        }
    }

    private void refreshListView() {
        if (moveListView != null) {
            // The spinner is shown after a 100 ms delay, but the data request starts at once; the
            // callbacks end the spinner when data arrives.
            moveListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    moveListView.setRefreshing();
                }
            }, 100);
            requestData();
        }

    }

    private void requestData() {
        // Initial and resume loads use requestGetAlarmInfoList2, while pull and the more button
        // use requestGetAlarmInfoList.
        NVAlarmManager.getNVAlarmManager().requestGetAlarmInfoList2();
    }

    public void setEvents(View view) {
        moveListView = (PullToRefreshListView) view
                .findViewById(R.id.movelist_listview_id);
        view.findViewById(R.id.more_btn).setOnClickListener(onClickListener);
        view.findViewById(R.id.navbar_next_button_tv).setOnClickListener(onClickListener);
        // With pull-down mode only, pull gestures reach onPullDownToRefresh; the pull-up handler
        // is not triggered by a gesture.
        moveListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        moveListView.setOnRefreshListener(onRefreshListener);
        moveListView.setEmptyView(view.findViewById(R.id.empty_view));
        moveListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The click position is one ahead of the manager's list, so position 1 reads index
                // 0.
                NVDeviceAlarmInfo info = NVAlarmManager.getNVAlarmManager()
                        .getAlarmInfoList().get(position - 1);

                NVAlarmManager.getNVAlarmManager().setCurrAlarmInfo(info);

                // The launch choice below needs the device's firmware and serial number.
                NVDeviceNode node = NVDeviceNodeManager.getNVDevice(info.cameraID);
                if (node==null){
                }else {

                    String firmware = null;
                    int ver = 0;
                    firmware = node.currentFirmware;
                    // Reads the four characters at indexes 6 to 9 of the firmware string as a
                    // number; for example, if those characters are 0930, ver is 930, which is not
                    // below 924.
                    ver = Integer.parseInt(firmware.substring(6,10));
                    // Serials starting 01 or 02, or a firmware number below 924, open the grid
                    // view; every other device opens the expandable event view.
                    if (node.serialNumber.startsWith("01") || node.serialNumber.startsWith("02") || ver < 924) {
                        AlarmGridActivity.start(getActivity());
                    }else {
                        Intent i = new Intent(getActivity(), AlarmEventExpandActivity.class);
                        startActivity(i);
                    }
                }

            }
        });

        moveListView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                showRemoveDialog(position);
                return true;
            }
        });
        // The adapter and manager both get the shared static client, and the manager's two
        // callbacks are registered so its replies redraw this fragment's list.
        mAdapter = new AlarmInfoAdapter(getActivity(), clientManager);
        mAdapter.isDeleteMode(false);
        moveListView.setAdapter(mAdapter);
        NVAlarmManager.getNVAlarmManager().init(clientManager, 0, null);
        NVAlarmManager.getNVAlarmManager().setAlarmInfoRequstCallBack(callBack);
        NVAlarmManager.getNVAlarmManager().setRequestGetAlarmInfoListCallBack(requestGetAlarmInfoListCallBack);

    }

    public void showRemoveDialog(int postion) {
        // Uses the same one-off position shift as a row tap to find the alarm.
        final NVDeviceAlarmInfo info = NVAlarmManager.getNVAlarmManager().getAlarmInfoList().get(postion - 1);
        new AlertDialog.Builder(getActivity())
                .setMessage(getActivity().getString(R.string.delete_all))
                .setTitle(getActivity().getString(R.string.delete_str))
                .setPositiveButton(R.string.delete_str,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                AlarmFragment.needShow = true;
                                // deleteAlarmInfo takes a list, so the single alarm is wrapped in
                                // one; on success callBack's delete handler redraws the list.
                                List<NVDeviceAlarmInfo> list = new ArrayList<NVDeviceAlarmInfo>();
                                list.add(info);
                                NVAlarmManager.getNVAlarmManager().deleteAlarmInfo(
                                        list, callBack);
                            }
                        })
                .setNegativeButton(R.string.cancel_str,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                            }
                        }).show();
    }


    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.navbar_next_button_tv:
                AlarmHelpActivity.start(getActivity());
                    break;
                case R.id.more_btn:
                    // The more button and both pull handlers make the same request.
                    NVAlarmManager.getNVAlarmManager().requestGetAlarmInfoList();
                    break;
                default:
                    break;
            }
        }
    };


    private PullToRefreshBase.OnRefreshListener2<ListView> onRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
        @Override
        public void onPullDownToRefresh(
                PullToRefreshBase<ListView> refreshView) {
            NVAlarmManager.getNVAlarmManager().requestGetAlarmInfoList();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            NVAlarmManager.getNVAlarmManager().requestGetAlarmInfoList();
        }
    };

    NVAlarmManager.RequestGetAlarmInfoListCallBack requestGetAlarmInfoListCallBack = new NVAlarmManager.RequestGetAlarmInfoListCallBack() {

        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess() {
            // The adapter is rebuilt from the manager's current list rather than from data passed
            // to the callback.
            mAdapter.notifyDataSetChanged(NVAlarmManager.getNVAlarmManager().getAlarmInfoList());
            moveListView.onRefreshComplete();
        }

        @Override
        public void onError(NVAPIException e) {
            // The error dialog needs an attached activity for its context, so it is skipped after
            // detach, but the list is still redrawn and the spinner stopped.
            if (e != null) {
                if (getActivity() != null) {
                    NVBusinessUtilA.getErrorAlertDialogWithMessage(NVBusinessUtilA.getAPIReturnMessage(e, getActivity()), getActivity());
                }
            }
            mAdapter.notifyDataSetChanged(NVAlarmManager.getNVAlarmManager().getAlarmInfoList());
            moveListView.onRefreshComplete();
        }
    };


    NVDeviceEventManager.onRequstCallBack callBack = new NVDeviceEventManager.onRequstCallBack() {

        @Override
        public void onUIStart() {

        }

        @Override
        public void onUIGetListScuess() {
            mAdapter.notifyDataSetChanged(NVAlarmManager.getNVAlarmManager().getAlarmInfoList());
            moveListView.onRefreshComplete();
        }

        @Override
        public void onUIError(NVAPIException e) {
            // This error path stops the spinner but does not redraw the list, unlike the
            // list-request callback above.
            moveListView.onRefreshComplete();
            if (e != null) {
                if (getActivity() != null)
                    NVBusinessUtilA.getErrorAlertDialogWithMessage(NVBusinessUtilA.getAPIReturnMessage(e, getActivity()), getActivity());
            }
        }

        @Override
        public void onUIDeleteScuess(Object delList) {
            mAdapter.notifyDataSetChanged(NVAlarmManager.getNVAlarmManager().getAlarmInfoList());
            moveListView.onRefreshComplete();
        }

    };

    @Override
    public void onPause() {
        super.onPause();
    }

}
