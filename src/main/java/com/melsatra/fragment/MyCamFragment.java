/*
 * Shows the user's device list in a pull-to-refresh list and sends taps to a screen chosen by the
 * device's serial number. A static NVDeviceNodeManager shared by all instances loads the list and
 * reports back through the lis callbacks. In login mode it loads owned and local devices,
 * otherwise local only. The callbacks update the adapter and close the pull indicator. For remote
 * results they also compare the cloud list with the saved id list, announce new devices, set up
 * push registration and save the ids. Resume or becoming visible triggers a refresh; pause and
 * stop halt the manager, and destroy clears the static reference.
 */
package com.melsatra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvenix.utils.StringUtils;
import com.melsatra.AddCameraStep0Activity;
import com.melsatra.AddCameraStep1Activity;
import com.melsatra.AirQualityActivity;
import com.melsatra.MoreActivity;
import com.melsatra.MySmartDeviceSettingActivity;
import com.melsatra.MySocketActivity;
import com.melsatra.NetViewActivity;
import com.melsatra.PIRActivity;
import com.melsatra.SmartSwitchActivity;
import com.melsatra.WeatherStationActivity;
import com.melsatra.activity.config.QRCodeWifiList2Activity;
import com.melsatra.activity.video.PadVideoActivity;
import com.melsatra.activity.video.PhoneVideoActivity;
import com.melsatra.adapter.MyDeviceAdapter;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.manager.NVAppManager;
import com.melsatra.manager.NVDeviceNodeManager;
import com.melsatra.misc.WarningDialog;
import com.melsatra.push.NVPushManager;
import com.melsatra.view.LoadingRelativeLayout;
import com.melsatra.widget.PullToRefreshListView;
import com.qkeeper.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyCamFragment extends Fragment {
	
	private static final String TAG = "MycamActivity";

	private PullToRefreshListView mycamListView = null;
	
	private MyDeviceAdapter adapter;
	
    /**
     * Builds the "last update" stamp shown each time the pull indicator closes: month-day plus
     * 24-hour time, with no year.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
    
    /**
     * Static and shared by every instance of this fragment. onCreateView creates it only when null
     * and onDestroy sets it back to null, so each access outside onCreateView checks for null
     * first.
     */
    public static volatile NVDeviceNodeManager nodeManager = null;//设备list管理类
    
    /**
     * Read in onResume; while true, every resume re-binds lis and triggers a list refresh.
     */
    public static boolean needRefresh = true;
    
    TextView  topbarLeftView,topbarRightView;
    LoadingRelativeLayout  loadingRelativeLayout;
    LinearLayout device_default_ll;
    /**
     * Host callback, invoked only in login mode and only after a remote (non-local) result, with
     * whether new events exist.
     */
    onRefreshListener listener;
    
    public void setRefreshListener(onRefreshListener listener){
    	this.listener = listener;
    }
    
    /**
     * One-shot flag: showView opens the blocking progress dialog only when this is set, then
     * clears it; the delete confirmation sets it.
     */
    boolean needShow = false;
    /**
     * Starts from the host intent extra, but every remote result resets it to true, so the extra
     * can suppress the new-device dialog for the first remote result only.
     */
    boolean showNewDeviceDialog = true;
    
    /**
     * Manager callbacks; onCreateView binds this instance and onResume binds it again.
     */
    NVDeviceNodeManager.onRequestListener lis = new NVDeviceNodeManager.onRequestListener() {
		@Override
		public void onSuccessUIRefresh(boolean isLocal) {
			// A result can arrive after the fragment is detached, when getString and getActivity
			// would fail, so it is dropped here.
			if(!isAdded())return;
			if (getActivity() != null && getActivity() instanceof NetViewActivity) {
				((NetViewActivity) getActivity()).checkClientUpdate();
			}
            isShowDefaultView();
            adapter.notifyDataSetChanged(nodeManager.getNodeList());
            
            if (getActivity() instanceof PadVideoActivity) {
				PadVideoActivity.setPadDefaultNode(nodeManager.getDefaultNode(),
						((PadVideoActivity)getActivity()).getDeviceSelectChangeListener(), getActivity());
			}
            
            // isLocal marks a result built from the local list only; new-device detection, push
            // registration and saving ids all need the cloud list, so they run only for remote
            // results.
            if (!isLocal) {
                //停止刷新UI
                mycamListView.onRefreshComplete(getString(R.string.pulltorefresh_last_update) +
                		formatter.format(new Date()));
                
                // Compares ids saved under MY_DEVICE_LIST with the current cloud list and returns
                // the names of unseen devices; null or empty means nothing new.
                String newDeviceNameString = NVDeviceNodeManager.getNewDevicesNames(NVDeviceNodeManager.MY_DEVICE_LIST, NVDeviceNodeManager.getCloudNodeList());
                if(!StringUtils.isNullOrEmpty(newDeviceNameString)) {
                    // The dialog is skipped when registNewDevice is set or the host asked not to
                    // show it; push registration below still runs.
                    if (!NVDeviceNodeManager.registNewDevice && showNewDeviceDialog) {
                        showMyNewDeviceDialog(newDeviceNameString);
                    }
                    // New devices go through the repeating registration task; otherwise the cloud
                    // list is bound once in the else branch.
                    NVPushManager.runRepeatRegisterPushTask(3, NVDeviceNodeManager.getCloudNodeList(), true, getActivity());
                } else {
                    NVPushManager.bindDeviceToJpush(NVDeviceNodeManager.getCloudNodeList(), getActivity(), true);
                }
                // Saved only after the comparison above, so the next remote result reports only
                // devices added since this one.
                NVDeviceNodeManager.saveDeviceIdList(NVDeviceNodeManager.getCloudNodeList(), NVDeviceNodeManager.MY_DEVICE_LIST);
            	NVDeviceNodeManager.registNewDevice = false;
            	showNewDeviceDialog = true;
            
            }
            // Outside login mode the indicator closes on every result. In login mode a local
            // result leaves it open until the remote result arrives.
            if (!NVAppManager.getInstance().isLoginMode(getActivity())) {
            	//停止刷新UI
            	mycamListView.onRefreshComplete(getString(R.string.pulltorefresh_last_update) +
            			formatter.format(new Date()));
            } else {
            	if (!isLocal) {
        			if (listener != null) {
        				listener.onRefresh(NVDeviceNodeManager.hasNewEvent());
        			}
        		}
            	
            }
		}

		@Override
		public void onErrorUIRefresh(NVAPIException ex) {
			// Dismissed before the isAdded check so a progress dialog opened for a delete does not
			// stay up when the fragment has gone.
			if(pd != null)
				pd.dismiss();
			if(!isAdded())return;
			WarningDialog wd = new WarningDialog(getActivity(),ex);
			wd.show();
			// Closes the pull indicator so the list does not stay stuck in its refreshing state
			// after a failure.
			mycamListView.onRefreshComplete(getString(R.string.pulltorefresh_last_update) +
					formatter.format(new Date()));
		}

		@Override
		public void onRequestStartUIRefrsh() {
			// Shows a dialog only when needShow was set beforehand; ordinary refreshes pass
			// through silently.
			showView();
		}

		@Override
		public void onDeleteScuessUIRefresh() {
			if(pd != null)
				pd.dismiss();
			// After a successful delete the list's refresh is triggered and a success dialog
			// follows.
			mycamListView.clickRefresh();
			NVDeviceNodeManager.showDeleteDeviceSuccessDialog(getActivity());
		}
	};
   
	/**
	 * Implemented by the host to learn, after each remote load in login mode, whether new events
	 * exist.
	 */
	public interface onRefreshListener{
		public void onRefresh(boolean hasNewEvent);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.mycam_main_layout,container,false);
		
		// Reuses the shared manager when it already exists; it is built with this activity only on
		// first creation or after onDestroy cleared it.
		if(nodeManager == null)
			nodeManager = new NVDeviceNodeManager(getActivity());
		
		showNewDeviceDialog = getActivity().getIntent().getBooleanExtra("show_new_device_dialog", 
				true);
		NVDeviceNodeManager.setSharedPrefKey();
		// Bound before getList so the first load's callbacks reach this fragment. setEvents must
		// run before both, because the callbacks use the adapter and list view it creates.
		nodeManager.setOnRequestListener(lis);
		//初始化布局
		setEvents(view);
		hiddenAdsAndTitleView(NVAppManager.getInstance().isPad(), view);
		//初始化list数据
		getList();
		showView();
		//初始化标题
		setTitle(view);
		
		isShowDefaultView();
		
		return view;
	}
	/**
	 * 是否显示对应的布局
	 */
	private void isShowDefaultView(){
		// With at least one device the loading text is hidden; with none, showView runs, which
		// opens a dialog only if needShow is set. The default layout is hidden in both cases.
		if(nodeManager.size() > 0){
			loadingRelativeLayout.dissmissText();
		}else{
			showView();
		}
		device_default_ll.setVisibility(View.GONE);
	}
	
	/**
	 * Fills the device names into the localized message; the OK button does nothing extra, because
	 * the dialog closes itself on any button press.
	 */
	public void showMyNewDeviceDialog(String deviceNameStr) {
		new AlertDialog.Builder(getActivity())
			.setMessage(String.format(getString(R.string.new_my_device_name_dialog_content), deviceNameStr))
			.setPositiveButton(R.string.util_err_alert_button_ok_str,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create().show();
	}

	/**
	 * Set only by showView and dismissed by the error and delete-success callbacks.
	 */
	ProgressDialog pd = null;
	/**
	 * Logged in: owned plus local devices; logged out: local devices only. Results arrive
	 * asynchronously through lis.
	 */
	private void getList(){
		if (NVAppManager.getInstance().isLoginMode(getActivity())) {
			if (nodeManager != null) {
				nodeManager.refreshOwnedAndLocalList();
			}
		}else {
			if (nodeManager != null) {
				nodeManager.refreshLocalList();
			}
		}
		
	}
	
	private void showView(){
		if(needShow){
			pd = new ProgressDialog(getActivity());
			pd.setMessage(getActivity().getString(R.string.pd_message_loading_str));
			pd.setCancelable(false);
			pd.setCanceledOnTouchOutside(false);
			pd.show();
			// Cleared at once so later request starts do not stack another dialog.
			needShow = false;
		}
	}
	
	/**
	 * Hides the relativeLayout01 block on tablets, as reported by the app manager.
	 */
	public void hiddenAdsAndTitleView(boolean isShow,View view){
		if(NVAppManager.getInstance().isPad()){
			view.findViewById(R.id.relativeLayout01).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Both navbar buttons share listener l, which dispatches by view id.
	 */
	private void setTitle(View mainView){
		mainView.findViewById(R.id.navbar_back_button_tv).setOnClickListener(l);
		mainView.findViewById(R.id.navbar_next_button_tv).setOnClickListener(l);
		topbarRightView = (TextView)mainView.findViewById(R.id.navbar_next_button_tv);
		topbarLeftView = (TextView)mainView.findViewById(R.id.navbar_back_button_tv);
		// Starts invisible, but both branches below make it visible again.
		topbarLeftView.setVisibility(View.INVISIBLE);
		//未登录状态下,右侧控制为登录,并且隐藏"+"号按钮
		if (!NVAppManager.getInstance().isLoginMode(getActivity())) {
			// Logged out, the right button becomes a plain "login" text with its add icon removed.
			topbarRightView.setVisibility(View.VISIBLE);
			topbarRightView.setText(getString(R.string.login_login_str));
			topbarLeftView.setVisibility(View.VISIBLE);
			//隐藏"+"号加号按钮
			topbarRightView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		} else {
			// Logged in, the right button shows the add drawable and opens the add-device flow.
			topbarLeftView.setVisibility(View.VISIBLE);
			topbarRightView.setCompoundDrawablesWithIntrinsicBounds(null, null, 
					getActivity().getResources().getDrawable(R.drawable.add_d_selector), null);
		}
	}
	
	/**
	 * The position indexes the manager's list, so it must match the adapter row. The node and
	 * position are captured now and reused when the user confirms.
	 */
	public void showRemoveDialog(final int postion){
		final NVDeviceNode cameraNode = nodeManager.get(postion);
		
		new AlertDialog.Builder(getActivity())
		.setMessage(getActivity().getString(R.string.remove_camera_str) + cameraNode.deviceName)
		.setTitle(getActivity().getString(R.string.delete_str))
		.setPositiveButton(R.string.delete_str, 
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Set before the delete starts so the request-start callback shows the blocking
				// dialog; delete success or error dismisses it.
				needShow = true;
                nodeManager.startDelCloudDevice(cameraNode, postion, true);
                
			}
		}).setNegativeButton(R.string.cancel_str, 
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
	
	//跳转购买页面的方法
	public void startUrl() {
		// Opens the shop page with ACTION_VIEW in whatever app handles it; startActivity throws if
		// none does.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri content_url = Uri
				.parse("https://shop.example/");
		intent.setData(content_url);
		startActivity(intent);
	}
	
	View.OnClickListener l = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.navbar_next_button_tv:// 加号按钮
				// The add button needs a login; logged-out users are sent to the login screen
				// instead.
				if (NVAppManager.getInstance().isLoginMode(getActivity())) {
					intent = new Intent(getActivity(),
							AddCameraStep0Activity.class);
					getActivity().overridePendingTransition(R.anim.in_right2left, 
							R.anim.out_right2left);
					getActivity().startActivity(intent);
				} else {
					NetViewActivity.gotoLogin(getActivity());
				}
				
				break;
			case R.id.navbar_back_button_tv:// more
				 MoreActivity.start(getActivity());
				break;
			case R.id.buy_btn:{//购买
				startUrl();
				break;
			}
			// Both add controls share one branch. Logged-in users get the bell mode with flag
			// true; logged-out users get the other camera mode with flag false.
			case R.id.add_device_icon:
			case R.id.add_device_btn:{
				if (NVAppManager.getInstance().isLoginMode(getActivity())) {
					//登录成功到添加摄像机页面,flag为true
					AddCameraStep1Activity.start(getActivity(),AddCameraStep1Activity.KEY_MODE_NETVIEW_BELL, true);
				} else {
					AddCameraStep1Activity.addNetViewIICamera(AddCameraStep1Activity.KEY_MODE_NETVIEW_2,
							getActivity(),false);
				}
			break;
			}
			case R.id.add_to_local_btn:{
			    QRCodeWifiList2Activity.start(getActivity(),AddCameraStep1Activity.KEY_MODE_NETVIEW_CONFIG_WIFI);
			    break;
			}
			default:
				break;
			}
		}
	};
	
	//ListView的item点击监听事件
	MyDeviceAdapter.onItemClickListener itemListener = 
			new MyDeviceAdapter.onItemClickListener() {
		@Override
		public void onItemClick(NVDeviceNode node) {
			// Records the node as the current device and marks that settings were reached from
			// this list before any screen opens.
			if(node != null){
				NVAppManager.getInstance().setCurrentDeviceNode(node,true);
				MySmartDeviceSettingActivity.invokeFromMycameraList = true;
				// Routes by serial-number prefix, checked in order, and the first match wins. A
				// serial starting with 2000 opens SmartSwitchActivity, and any prefix not listed
				// falls through to video.
				if (node.serialNumber.toString().startsWith("2003")) {//判断是不是人体感应插座
					Intent intent = new Intent(getActivity(),
							PIRActivity.class);
					getActivity().startActivity(intent);
				}else if (node.serialNumber.toString().startsWith("2000")) {
					Intent intent = new Intent(getActivity(),
							SmartSwitchActivity.class);
					getActivity().startActivity(intent);
				}
				else if (node.serialNumber.toString().startsWith("2001")) {
					Intent intent = new Intent(getActivity(),
							WeatherStationActivity.class);
					getActivity().startActivity(intent);
				}
				else if (node.serialNumber.toString().startsWith("2002")) {
					Intent intent = new Intent(getActivity(),
							AirQualityActivity.class);
					getActivity().startActivity(intent);
				}
				else if (node.serialNumber.toString().startsWith("0300")) {
					Intent intent = new Intent(getActivity(),
							MySocketActivity.class);
					getActivity().startActivity(intent);
				}
				else{
					// On a tablet the video pane switches in place, and only when the host is
					// PadVideoActivity; otherwise nothing opens. On a phone a new video screen
					// starts.
					if (NVAppManager.getInstance().isPad()) {
						if (getActivity() instanceof PadVideoActivity) {
							((PadVideoActivity)getActivity()).getDeviceSelectChangeListener()
							.onDeviceSelectChange(node, true);
						}
					} else {
						Intent intent = new Intent(getActivity(), PhoneVideoActivity.class);
						intent.putExtra("key_mode", 12);
						getActivity().startActivity(intent);
					}
				}
			}
		}
		@Override
		public void onItemLongClick(NVDeviceNode node,int position) {
			// A node with a null or blank server address is local; it gets the error dialog
			// instead of the remove prompt.
			if(node != null){
				
				//Devices without a server address are local and cannot be deleted; show the error dialog to user.
				if(node.serverAddr == null || node.serverAddr.trim().equals("")) {
					String da = getResources().getString(R.string.err_local_camera_delete);
					NVBusinessUtilA.getErrorAlertDialogWithMessage(da, getActivity());
					return;
				}
				
				showRemoveDialog(position);
			}
		}
	};
	
	
	//设置布局点击事件
	public void setEvents(View view) {
		// Assigns device_default_ll and loadingRelativeLayout and builds the list and adapter;
		// isShowDefaultView and the callbacks depend on all of them.
		device_default_ll = (LinearLayout) view.findViewById(R.id.device_default_ll);
		view.findViewById(R.id.buy_btn).setOnClickListener(l);
		view.findViewById(R.id.add_to_local_btn).setOnClickListener(l);
		loadingRelativeLayout = (LoadingRelativeLayout)view.findViewById(R.id.progress_ll2);
		initMycamList(view);
	}
    
	/**
	 * Static so any activity can open it: item 0 starts sound-based Wi-Fi setup and item 1 starts
	 * QR-code setup.
	 */
	public static void showWifiConfigView(final Activity activity) {
		
		
		new AlertDialog.Builder(activity)
		  .setTitle(activity.getString(R.string.wifi_config))
		  .setItems(new String[]{activity.getString(R.string.addcam_step3_configue_select4), activity.getString(R.string.addcam_step3_configue_select3)}, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        QRCodeWifiList2Activity.musicConfigWifi(activity);
                        break;
                    case 1:
                        QRCodeWifiList2Activity.qrcodeConfigWifi(activity);
                        break;
                }
            }
        })
		  .setNegativeButton(activity.getString(R.string.cancel_str), new DialogInterface.OnClickListener() {
	            public void onClick(final DialogInterface dialog, final int id) {
	                dialog.dismiss();
	            }
	        })
		  .show();
	
	}
	 /**
     * 初始化ListView
     */
    public void initMycamList(View view) {
	    // Any exception during setup is printed and swallowed, leaving the fields assigned up to
	    // the failing step.
	    try {
	    	mycamListView = (PullToRefreshListView)view.findViewById(R.id.mycam_listview_id);
	    	mycamListView.setDividerHeight(0);//行距为0
	    	//设置数据
	    	adapter = new MyDeviceAdapter( getActivity(), itemListener);
	    	
	    	mycamListView.setAdapter(adapter);
			// Each pull records the current Wi-Fi state on the adapter before reloading, so rows
			// can reflect it.
			mycamListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				
				@Override
				public void onRefresh() {
					WifiManager wifiManager = (WifiManager)
							getActivity().getSystemService(Context.WIFI_SERVICE); 
		    		adapter.isWifiEnabled = wifiManager.isWifiEnabled();
					//刷新获取list数据
		    		getList();
				}
	        });
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only request code 2 is handled, and only for RESULT_OK with a type extra of 1. A true
		// status shows a success toast. Otherwise the returned errorMsg appears, or the default
		// Wi-Fi config error when it is absent.
		switch (requestCode) {
		case 2:
			if (resultCode == Activity.RESULT_OK && intent.getIntExtra("type", 0) == 1) {
				boolean stauts = intent.getBooleanExtra("status", false);
				String emsg = intent.getStringExtra("errorMsg");
				if(stauts) {
					Toast.makeText(getActivity(),getResources().getString(R.string.succ_str),
							Toast.LENGTH_SHORT).show();
				} else {
					if(emsg != null) {
						NVBusinessUtilA.getErrorAlertDialogWithMessage(emsg,
								getActivity());
					} else {
                        String da = getResources().getString(R.string.setting_config_wifi_err);
                        NVBusinessUtilA.getErrorAlertDialogWithMessage(da, getActivity());
					}
				}
			}
			break;
		default:
			break;
		}
		// Called for every request code, handled or not.
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// When a pager makes this page visible the list refreshes. The null check covers calls
		// made before onCreateView builds the list.
		if(isVisibleToUser){
			if(mycamListView != null){
				mycamListView.clickRefresh();
			}
		}
	}
	
	@Override
	public void onResume() {
		if(needRefresh){
			if(mycamListView != null){
				if (nodeManager != null) {
					// The manager is shared, so another instance may have bound its own listener;
					// binding lis again routes results back here.
					nodeManager.setOnRequestListener(lis);
				}
				mycamListView.clickRefresh();
			}
			Log.w("Refresh" ,"Refresh........");
		}
		super.onResume();
	}
	
	@Override
	public void onPause(){
		if (nodeManager != null) {
			// Halts any running load so callbacks do not land on a paused fragment, and closes the
			// indicator. onStop repeats both steps.
			nodeManager.stopRefresh();
		}
		if(mycamListView != null){
			mycamListView.onRefreshComplete(getString(R.string.pulltorefresh_last_update) +
					formatter.format(new Date()));
		}
		super.onPause();
	}
	
	@Override
	public void onStop() {
		if(mycamListView != null){
			mycamListView.onRefreshComplete(getString(R.string.pulltorefresh_last_update) +
					formatter.format(new Date()));
		}
		if (nodeManager != null) {
			nodeManager.stopRefresh();
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the static reference makes the next onCreateView build a fresh manager for the
		// new activity. Other instances then see null, which their null checks tolerate.
		if(nodeManager != null){
			nodeManager = null;
		}
	}
	
}
