/*
 * Shows one camera's alarms for one date in a pull-to-refresh expandable list, with an edit mode
 * for picking entries and deleting them. The camera and date come from NVAlarmManager's current
 * alarm info. onCreate resolves the device node and hands the alarm manager a shared client and
 * callBack. It then wires the views and asks for the first page. Pulling down calls reset and
 * pulling up calls loadNext. Every result comes back through callBack, which builds the adapter on
 * the first successful load and closes the progress dialog and refresh indicator. Edit mode is
 * read from del_ll's visibility and from the text of the navbar button.
 */
package com.melsatra;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.melsatra.adapter.AlarmExpandListAdapter;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.pojo.device.NVDeviceAlarmInfo;
import com.melsatra.common.webapi.pojo.device.NVDeviceAlarms;
import com.melsatra.common.webapi.pojo.device.NVDeviceEventV2;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.fragment.AlarmFragment;
import com.melsatra.loadImage.LoadHelper;
import com.melsatra.manager.NVAlarmManager;
import com.melsatra.manager.NVAppManager;
import com.melsatra.manager.NVDeviceEventManager;
import com.melsatra.manager.NVDeviceNodeManager;
import com.qkeeper.R;

import java.util.List;

public class AlarmEventExpandActivity extends NVBaseActivity {
    
    /**
     * Static, so every instance shares one client. onCreate builds it from the stored AWS
     * credentials only while it is still null.
     */
    public static AmazonClientManager clientManager  = null;
    
    /**
     * Points at this activity so the anonymous listeners can use it as the Context for dialogs and
     * string lookups.
     */
    private AlarmEventExpandActivity mainActivity = null;
	AlarmExpandListAdapter mAdapter = null;
	private PullToRefreshExpandableListView expandableListView = null;
	View del_ll;
	private TextView delView;
	private TextView edit_tv;
	ProgressDialog pd;
	/**
	 * Set in onCreate. Its cameraID picks the device, and its date goes into every list and delete
	 * request.
	 */
	private NVDeviceAlarmInfo info;
	NVDeviceNode node;
	TextView titleTextView;
	
	private PullToRefreshBase.OnRefreshListener2<ExpandableListView> onRefreshListener = new PullToRefreshBase.OnRefreshListener2<ExpandableListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
			reset();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
			loadNext();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = this;
        setContentView(R.layout.activity_alarm_expend_view);

        info = NVAlarmManager.getNVAlarmManager().getCurrAlarmInfo();
        // With no current alarm info the screen closes at once. The return matters because the
        // code below reads info.cameraID.
        if (info == null) {
            finish();
            return;
        }
        node = NVDeviceNodeManager.getNVDevice(new Long(info.cameraID));
        // When no node matches the camera ID, none of the block runs: no listeners are attached
        // and no list is requested.
        if (node != null ) {
            NVAppManager.getInstance().setCurrentDeviceNode(node, true);
            if (clientManager == null) {
                clientManager  = new AmazonClientManager(NVBusinessUtilA.getAWSCredentialSP(mainActivity));
            }
            pd = new ProgressDialog(mainActivity);
            pd.setCancelable(true);
            // Runs before setEvents and reset, so the manager already holds the client, camera ID
            // and callback when reset asks for the first page.
            NVAlarmManager.getNVAlarmManager().init(clientManager, info.cameraID, callBack);
            // An unmounted SD card only brings up a notice. Loading still goes ahead.
            if (!android.os.Environment.getExternalStorageState().equals(
                    android.os.Environment.MEDIA_MOUNTED)) {
                NVBusinessUtilA.getNoticeAlertDialogWithMessage(R.string.error_sd_unmounted_str,
                        mainActivity).show();
            }
            // Must come before reset, because callBack's success path uses expandableListView.
            setEvents();
            
            reset();
        }
	}
	
	/**
	 * Registers callBack again before each request, so the results of this reset reach this
	 * activity.
	 */
	private void reset() {
	    NVAlarmManager.getNVAlarmManager().setAlarmRequstCallBack(callBack);
	    NVAlarmManager.getNVAlarmManager().alarmListReset(info.date);
	}
	
	private void loadNext() {
	    NVAlarmManager.getNVAlarmManager().setAlarmRequstCallBack(callBack);
	    NVAlarmManager.getNVAlarmManager().alarmListNext(info.date);
	}
	
	/**
	 * Dismisses any dialog that is still showing before pd is replaced, so the old one is not left
	 * on screen once its reference is gone.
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
	 * Leaves edit mode. The navbar button goes back to the done text, which onClick treats as
	 * "close the screen".
	 */
	private void noEdit() {
		del_ll.setVisibility(View.GONE);
		mAdapter.setDelMode(false);
		titleTextView.setText(R.string.navbar_label_motion_str);
		delView.setText(mainActivity.getString(R.string.navbar_button_done_str));
		edit_tv.setText(getString(R.string.navbar_button_edit_str));
		expandableListView.setMode(PullToRefreshBase.Mode.BOTH);
	}
	
	/**
	 * mAdapter is only created after the first successful list load, so edit mode cannot start
	 * before that. Pulling is turned off while selecting.
	 */
	private void edit() {
		if (mAdapter == null) {
			return; // nothing listed yet
		}
		delView.setText(mainActivity.getString(R.string.all_select));
		del_ll.setVisibility(View.VISIBLE);
		edit_tv.setText(getString(R.string.cancel_str));
		mAdapter.setDelMode(true);
		expandableListView.setMode(PullToRefreshBase.Mode.DISABLED);
	}
	

	public void setEvents() {
		del_ll=findViewById(R.id.del_ll);
		findViewById(R.id.del_btn).setOnClickListener(onClickListener);
		expandableListView = (PullToRefreshExpandableListView) findViewById(R.id.exp_listview);
		delView = (TextView) findViewById(R.id.navbar_next_button_tv);
		titleTextView = (TextView) findViewById(R.id.navbar_label_tv);
		titleTextView.setText(R.string.navbar_label_motion_str);
		delView.setOnClickListener(onClickListener);
		edit_tv=(TextView) findViewById(R.id.edit_tv);
		edit_tv.setOnClickListener(onClickListener);
		expandableListView.setOnRefreshListener(onRefreshListener);
		expandableListView.setMode(PullToRefreshBase.Mode.BOTH);
		expandableListView.getRefreshableView().setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener(){

            @Override
            public void onGroupExpand(int groupPosition) {
                // Relies on mAdapter being set, because groups only exist after the adapter is
                // attached.
                mAdapter.getGroup(groupPosition).needUpadteData= true;
            }});
		// Child clicks are consumed and only logged.
		expandableListView.getRefreshableView().setOnChildClickListener(new ExpandableListView.OnChildClickListener(){

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition, long id) {
                Log.i("otcyan", "entry!!");
                return true;
            }
		    
		});
		
		
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The navbar button behaves by its current text. "Select all" selects everything and
			// flips to "cancel selection". "Cancel selection" clears the selection. Any other
			// text, such as done, clears AlarmFragment.needShow and closes the screen.
			switch (v.getId()) {
			case R.id.del_btn:
				delRequest();
				break;
			case R.id.navbar_next_button_tv:
				if (delView.getText().toString().equals(mainActivity.getString(R.string.all_select))) {
					mAdapter.setDelRefush(false);
					mAdapter.makeAllSelect(true);
					delView.setText(mainActivity.getString(R.string.all_select_cancel));
				}else if(delView.getText().toString().equals(mainActivity.getString(R.string.all_select_cancel))){
					delView.setText(mainActivity.getString(R.string.all_select));
					mAdapter.setDelRefush(false);
					mAdapter.makeAllSelect(false);
				}else {
					AlarmFragment.needShow = false;
					finish();
				}
				break;
			// Toggles edit mode by whether the delete bar is showing.
			case R.id.edit_tv:
				if (del_ll.getVisibility()==View.VISIBLE) {
					noEdit();
				}else if (del_ll.getVisibility()==View.GONE) {
					edit();
				}
				break;
			}

		}
	};
	
	NVDeviceEventManager.onRequstCallBack callBack = new NVDeviceEventManager.onRequstCallBack() {

		@Override
		public void onUIStart() {
			showDialog();
		}

		// The first success creates the adapter with the node and client and attaches it. Later
		// successes only hand it the manager's current alarm list.
		@Override
		public void onUIGetListScuess() { 
		    if (mAdapter != null) {
		        mAdapter.notifyDataSetChanged(NVAlarmManager.getNVAlarmManager().getalarmList());
		    } else {
		        mAdapter = new AlarmExpandListAdapter(node, mainActivity, clientManager);
	            expandableListView.getRefreshableView().setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged(NVAlarmManager.getNVAlarmManager().getalarmList());
		    }
			dissDialog();
			expandableListView.onRefreshComplete();
		}

		@Override
		public void onUIDeleteScuess(Object mlist) {
			dissDialog();
			mAdapter.delNotifyDataSetChanged();
			expandableListView.onRefreshComplete();
			noEdit();
		}

		@Override
		public void onUIError(NVAPIException e) {
			dissDialog();
			NVBusinessUtilA.getErrorAlertDialogWithMessage(
					NVBusinessUtilA.getAPIReturnMessage(e, mainActivity),
					mainActivity);
			expandableListView.onRefreshComplete();
		}
	};
	
	private void delRequest() {
		// Collects the selected events and the selected alarms. A request goes out only if at
		// least one of the two lists is non-empty.
		List<NVDeviceEventV2> delList = mAdapter.getDelEvents();
		List<NVDeviceAlarms> alarms = mAdapter.getDelAlarms();
		if (!alarms.isEmpty() || !delList.isEmpty()) {
		    NVAlarmManager.getNVAlarmManager().setCallBack(callBack);
			NVAlarmManager.getNVAlarmManager().deleteAlarmsAndEnvents(delList, alarms, info.date, callBack);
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
		// Stops LoadHelper and clears the alarm manager's state when the screen is destroyed.
		LoadHelper.getInstance().stop();
		NVAlarmManager.getNVAlarmManager().cleanAlarm();
	}
}
