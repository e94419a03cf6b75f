/*
 * Shows one camera's events in a pull-to-refresh grid, with an edit mode for deleting several at
 * once. Tapping an item opens AlarmShowActivity with the image paths of every loaded event. The
 * camera and date come from NVAlarmManager's current alarm info. Event paging and deletion go
 * through the NVDeviceEventManager singleton, and eventCallBack is given to it once in onCreate.
 * On each successful load, the events are wrapped into list and that list is handed to the
 * adapter. The adapter is created on the first success. Edit mode is read from del_ll's visibility
 * and from the navbar button's text.
 */
package com.melsatra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.melsatra.adapter.AlarmEventGridAdapter;
import com.melsatra.adapter.TimeAlbumAdapter;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.pojo.device.NVDeviceAlarmInfo;
import com.melsatra.common.webapi.pojo.device.NVDeviceEventV2;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.loadImage.LoadHelper;
import com.melsatra.manager.NVAlarmManager;
import com.melsatra.manager.NVAppManager;
import com.melsatra.manager.NVDeviceEventManager;
import com.melsatra.manager.NVDeviceNodeManager;
import com.melsatra.misc.ExpandChildItem;
import com.qkeeper.R;

import java.util.ArrayList;
import java.util.List;

public class AlarmGridActivity extends NVBaseActivity {

    /**
     * Static, so every instance shares one client. It is created from the stored AWS credentials
     * only while it is still null.
     */
    public static AmazonClientManager clientManager = null;

    private AlarmGridActivity mainActivity          = null;
    AlarmEventGridAdapter mAdapter         = null;
    private PullToRefreshGridView gridView        = null;
    View          del_ll;
    private TextView      delView;
    private TextView      edit_tv;
    ProgressDialog        pd;
    private NVDeviceAlarmInfo info;
    NVDeviceNode node;

    TextView              titleTextView;
    /**
     * Rebuilt by updateList on every successful load. The adapter is always given this same list
     * object.
     */
    List<ExpandChildItem> list    = new ArrayList<ExpandChildItem>();

    private PullToRefreshBase.OnRefreshListener2<GridView> onRefreshListener = new PullToRefreshBase.OnRefreshListener2<GridView>() {

                                                               @Override
                                                               public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                                                                   reset();
                                                               }

                                                               @Override
                                                               public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                                                                   loadNext();
                                                               }
                                                           };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        setContentView(R.layout.activity_alarm_grid_view);
        
        info = NVAlarmManager.getNVAlarmManager().getCurrAlarmInfo();
        // With no current alarm info the screen closes. The return stops the code below from
        // reading info.
        if (info == null) {
            finish();
            return;
        }
        node = NVDeviceNodeManager.getNVDevice(new Long(info.cameraID));
        NVAppManager.getInstance().setCurrentDeviceNode(node, true);
        if (clientManager == null) {
            clientManager = new AmazonClientManager(NVBusinessUtilA.getAWSCredentialSP(mainActivity));
        }
        pd = new ProgressDialog(mainActivity);
        pd.setCancelable(true);
        // The callback is passed only here. reset and loadNext do not register it again and depend
        // on this call.
        NVDeviceEventManager.getinstance().init(clientManager, info.cameraID, eventCallBack);
        // An unmounted SD card only brings up a notice. Loading continues.
        if (!android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            NVBusinessUtilA.getNoticeAlertDialogWithMessage(R.string.error_sd_unmounted_str,
                    mainActivity).show();
        }
        // Views must be wired before reset, because eventCallBack uses gridView.
        setEvents();

        reset();
    }
    
    /**
     * Starts the screen without extras. The caller must set NVAlarmManager's current alarm info
     * first, otherwise onCreate finishes at once.
     */
    public static void start(Activity activity) {
       Intent i = new Intent(activity, AlarmGridActivity.class);
       activity.startActivity(i);
    }
    
    /**
     * Clears list and wraps each event in the order given. An empty input leaves list empty.
     */
    public void updateList(List<NVDeviceEventV2> l) {
        list.clear();
        for (NVDeviceEventV2 e : l) {
            list.add(new ExpandChildItem(e));
        }
    }

    private void reset() {
        NVDeviceEventManager.getinstance().reset();
    }

    private void loadNext() {
        NVDeviceEventManager.getinstance().next();
    }

    /**
     * Dismisses a dialog that is still showing before pd is replaced, so it is not left on screen.
     */
    private void showDialog() {
        if (pd.isShowing()) {
            pd.dismiss();
        }
        pd = NVBusinessUtilA.getProgressDialogWithMessage(null, mainActivity);
        pd.setCancelable(true);
        pd.show();
    }

    /**
     * Any exception thrown by cancel is ignored.
     */
    private void dissDialog() {
        try {
            if (pd != null && pd.isShowing()) {
                pd.cancel();
            }
        } catch (Exception e) {
        }
    }

    /**
     * mAdapter exists only after the first successful load, so edit mode cannot start earlier.
     * Pulling is turned off while selecting.
     */
    private void edit() {
        if (mAdapter == null) {
            return; // nothing listed yet
        }
        delView.setText(mainActivity.getString(R.string.all_select));
        del_ll.setVisibility(View.VISIBLE);
        edit_tv.setText(mainActivity.getString(R.string.cancel_str));
        mAdapter.setDelMode(true);
        gridView.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    /**
     * The navbar button goes back to the done text, which onClick treats as "close the screen".
     */
    private void noEdit() {
        del_ll.setVisibility(View.GONE);
        mAdapter.setDelMode(false);
        titleTextView.setText(R.string.navbar_label_motion_str);
        delView.setText(mainActivity.getString(R.string.navbar_button_done_str));
        edit_tv.setText(mainActivity.getString(R.string.navbar_button_edit_str));
        gridView.setMode(PullToRefreshBase.Mode.BOTH);
    }

    public void setEvents() {
        del_ll = findViewById(R.id.del_ll);
        findViewById(R.id.del_btn).setOnClickListener(onClickListener);
        gridView = (PullToRefreshGridView) findViewById(R.id.exp_listview);
        delView = (TextView) findViewById(R.id.navbar_next_button_tv);
        titleTextView = (TextView) findViewById(R.id.navbar_label_tv);
        titleTextView.setText(R.string.navbar_label_motion_str);
        delView.setOnClickListener(onClickListener);
        edit_tv = (TextView) findViewById(R.id.edit_tv);
        edit_tv.setOnClickListener(onClickListener);
        gridView.setOnRefreshListener(onRefreshListener);
        gridView.setMode(PullToRefreshBase.Mode.BOTH);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In delete mode a tap flips the cell's checkbox and tells the adapter the
                // position. It does not open the viewer.
                if (mAdapter.isDelMode()) {
                    CheckBox cb = (CheckBox) view.findViewById(R.id.remove_cb);
                    cb.setChecked(!cb.isChecked());
                    mAdapter.setCheckBoxCheck(position);
                } else {
                    // This local list shadows the field, and its paths are built in adapter order.
                    // For example, with 5 items and a tap at position 2, five paths are passed and
                    // the third one is the current path.
                    List<ExpandChildItem> list = mAdapter.getData();
                    List<String> pathList = new ArrayList<String>();
                    for (ExpandChildItem e : list) {
                        // Uses keys[0], so every event needs at least one key.
                        String path = TimeAlbumAdapter.getImagePathV2(e.getEvent().keys[0],
                                e.getEvent().type, node);
                        pathList.add(path);
                    }
                
                    
                    // Built the same way as the loop's entries, so it equals
                    // pathList.get(position).
                    String currPath = TimeAlbumAdapter.getImagePathV2(
                            list.get(position).getEvent().keys[0], list.get(position).getEvent().type, node);
                    AlarmShowActivity.goToAlarmShowActivity(
                            list.get(position).getEvent().time, info.cameraID,
                            mainActivity, currPath, "", pathList);
                }
            }
        });
    }
    


    NVDeviceEventManager.onRequstCallBack eventCallBack = new NVDeviceEventManager.onRequstCallBack() {

        @Override
        public void onUIStart() {
            showDialog();
        }

        @Override
        public void onUIGetListScuess() {
            // Rebuilds list from the manager's data before the adapter sees it. On the first
            // success the adapter is created and attached; later successes only notify it.
            updateList(NVDeviceEventManager.getinstance().getData());
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged(list);
            } else {
                mAdapter = new AlarmEventGridAdapter(node, mainActivity, clientManager, false);
                gridView.getRefreshableView().setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged(list);
            }
            dissDialog();
            gridView.onRefreshComplete();
        }

        @Override
        public void onUIDeleteScuess(Object data) {
            mAdapter.delNotifyDataSetChanged();
            dissDialog();
            gridView.onRefreshComplete();
        }

        @Override
        public void onUIError(NVAPIException e) {
            // Ends the dialog and refresh indicator so the grid can be pulled again.
            dissDialog();
            NVBusinessUtilA.getErrorAlertDialogWithMessage(
                    NVBusinessUtilA.getAPIReturnMessage(e, mainActivity), mainActivity);
            gridView.onRefreshComplete();
        }

    };
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The navbar button behaves by its current text: select all, cancel the selection, or
            // close the screen when it shows any other text.
            switch (v.getId()) {
                case R.id.del_btn:
                    delRequest();
                    break;
                case R.id.navbar_next_button_tv:
                    if (delView.getText().toString()
                            .equals(mainActivity.getString(R.string.all_select))) {
                        mAdapter.makeAllSelect(true);
                        delView.setText(mainActivity.getString(R.string.all_select_cancel));
                    } else if (delView.getText().toString()
                            .equals(mainActivity.getString(R.string.all_select_cancel))) {
                        delView.setText(mainActivity.getString(R.string.all_select));
                        mAdapter.makeAllSelect(false);
                    } else {
                        finish();
                    }
                    break;
                case R.id.edit_tv:
                    // Toggles edit mode by whether the delete bar is showing.
                    if (del_ll.getVisibility() == View.VISIBLE) {
                        noEdit();
                    } else if (del_ll.getVisibility() == View.GONE) {
                        edit();
                    }
                    break;
            }

        }
    };

    private void delRequest() {
        // Sends a delete only when at least one event is selected. The result comes back through
        // eventCallBack.
        List<NVDeviceEventV2> delList = mAdapter.getDeleteList();
        if (!delList.isEmpty()) {
            NVDeviceEventManager.getinstance().deleteV2(delList, info.date);
        }
    }

    @Override
    protected void onStart() {
        Log.d("MyLOG", "onStart " + this);
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.d("MyLOG", "onResume " + this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d("MyLOG", "onPause " + this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d("MyLOG", "onStop " + this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d("MyLOG", "onDestroy " + this);
        super.onDestroy();
        // Stops LoadHelper and clears the event manager when the screen is destroyed.
        LoadHelper.getInstance().stop();
        NVDeviceEventManager.getinstance().clear();
    }
}
