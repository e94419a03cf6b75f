/*
 * Tablet screen that puts a video player, inherited from BaseVedioActivity, beside a paged camera
 * list with tab buttons and left and right sliding menus. onCreate builds it in a fixed order:
 * layout, player, menus, pager pages, tab buttons, title bar, and only then the static instance.
 * List fragments report a chosen device through the listener from getDeviceSelectChangeListener,
 * which updates the settings fragment, the inherited cameraNode and romVer, and the player. Tabs
 * and pages stay in sync both ways, with the tab listener detached while pages drive it, so one
 * change does not trigger the other again.
 */
package com.melsatra.activity.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belvenix.business.NVBusinessUtil;
import com.melsatra.AddCameraStep1Activity;
import com.melsatra.NetViewActivity;
import com.melsatra.adapter.MyFragmentAdapter;
import com.melsatra.android.media.player.fragment.CamPlayFragment;
import com.melsatra.animation.CubeTransformer;
import com.melsatra.app.DeviceType;
import com.melsatra.app.NetViewApp;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.fragment.AlarmFragment;
import com.melsatra.fragment.CamraSettingFragment;
import com.melsatra.fragment.FriendCamFragment;
import com.melsatra.fragment.LoginOrRegFragment;
import com.melsatra.fragment.MoreFragment;
import com.melsatra.fragment.MyCamFragment;
import com.melsatra.manager.NVAppManager;
import com.melsatra.manager.NVClientUpdateManager;
import com.melsatra.misc.RequestVideoListDialog;
import com.melsatra.push.NVPushManager;
import com.melsatra.view.SlidingMenuView;
import com.qkeeper.R;

import java.util.ArrayList;
import java.util.List;

public class PadVideoActivity extends BaseVedioActivity {

	/**
	 * group picks the list page; live_replay_group switches the player between live and replay and
	 * is hidden for devices that are not the user's own.
	 */
	RadioGroup group, live_replay_group;

	// 我的设备
	MyCamFragment myCamFg;
	// 好友设备
	FriendCamFragment friendCamFg;
	
	RadioButton myCamRadioBtn,friendRadioBtn,cloudRadioBtn,alarmRadioBtn,liveRadioBtn,replayRadioBtn;

	ViewPager camListViewPager;

	/**
	 * Page order of the pager: MyCamFragment is always index 0, and FriendCamFragment and
	 * AlarmFragment follow only when logged in; getIndex and setCurrTab both index into this list.
	 */
	List<Fragment> fragmentList = new ArrayList<Fragment>();
	
	// more 界面(侧滑界面的) 和 设置界面(侧滑界面的) 和登录注册界面
	MoreFragment moreFragment;
	CamraSettingFragment camraSettingFragment;
	LoginOrRegFragment loginOrRegFragment;
	
	//侧滑菜单 
	SlidingMenuView slidingMenuView;

	// View Pager Adapter
	MyFragmentAdapter fAdapter;
	FragmentManager fragmentManager;
	
	LinearLayout video_ll,no_video_ll;
	CheckBox moreMuemCB, settingMuemCB;
	TextView login_tv;
	RequestVideoListDialog dialog;
	//客户端升级提示
	NVClientUpdateManager updateManager;
	
	/**
	 * Set last in onCreate and cleared in onDestroy only while it still points to this object, so
	 * a newer activity created before the old one is destroyed keeps its reference.
	 */
	static PadVideoActivity instance ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the layout is inflated
		// with it.
		setTheme(android.R.style.Theme_Holo_Light);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pad_layout);
		// Runs before video is used on the next line.
		super.initVideoView();//初始化video
		video.showVideoRateTextView(false);
		initView();
		// Login state is read once and passed to both steps so the pager pages and the visible tab
		// buttons match.
		boolean hasLogin = NVAppManager.getInstance().isLoginMode(this);
		initFragment(hasLogin);
		loadActivities(hasLogin);
		setTitleView();
		instance = this;
	}
	
	public CamPlayFragment getVideo(){
		return video;
	}

	private void setTitleView() {
		video_ll = (LinearLayout)findViewById(R.id.video_ll);
		no_video_ll = (LinearLayout)findViewById(R.id.video_empty_view);
		login_tv = (TextView)findViewById(R.id.login_tv);
		moreMuemCB = (CheckBox) findViewById(R.id.more_cb);
		moreMuemCB.setBackgroundColor(getResources().getColor(R.color.white));
		settingMuemCB = (CheckBox) findViewById(R.id.setting_tv_cb);
		moreMuemCB.setChecked(false);
		settingMuemCB.setChecked(false);
		settingMuemCB.setOnClickListener(listener);
		moreMuemCB.setOnClickListener(listener);
		login_tv.setOnClickListener(listener);
		// Logged out, the button reads as login; logged in, it reads as add, and the click
		// listener starts adding a camera instead.
		if(!NVAppManager.getInstance().isLoginMode(this)){
			login_tv.setVisibility(View.VISIBLE);
			login_tv.setText(getString(R.string.login_login_str));
		}else{
			login_tv.setText(getString(R.string.add));
		}
	}

	private void initView() {
		// Anonymous subclass so the login fragment can stop the player through plyerNeedStop.
		loginOrRegFragment = new LoginOrRegFragment() {
			
			@Override
			public void plyerNeedStop() {
				video.releaseVideo();
			}
		};
		// Both fragments must exist in pad_layout, because camraSettingFragment is dereferenced a
		// few lines below.
		camraSettingFragment = (CamraSettingFragment) getSupportFragmentManager().findFragmentById(R.id.camra_seting);
		moreFragment = (MoreFragment) getSupportFragmentManager().findFragmentById(R.id.more_fragment);
		//初始化侧滑菜单
		slidingMenuView = (SlidingMenuView) findViewById(R.id.sliding_menu_view);
		slidingMenuView.init(findViewById(R.id.view_body));
		camraSettingFragment.setBackOnClikListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidingMenuView.closeRightMenu();
			}
		});
	}
	
	View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if( v instanceof CheckBox) {
				boolean isChecked = ((CheckBox) v).isChecked();
			}
			switch (v.getId()) {
			case R.id.more_cb:
				slidingMenuView.showLeftMenu();
				break;
			case R.id.setting_tv_cb:
				slidingMenuView.showRightMenu();
				break;
			case R.id.login_tv:
				// The same button opens the add-camera flow when logged in and the login screen
				// otherwise.
				if(NVAppManager.getInstance().isLoginMode(PadVideoActivity.this))
					AddCameraStep1Activity.start(PadVideoActivity.this, AddCameraStep1Activity.KEY_MODE_NETVIEW_BELL, true);
				else{
					NetViewActivity.gotoLogin(PadVideoActivity.this);
				}
				break;
				
			}
		}
	};
	
	
	/**
	 * Order matters: the old stream is released before the new node is attached. A device that is
	 * not the user's hides live/replay; for an own device cloud stays hidden and replay is hidden
	 * only for doorbells. The player is then handed to the app as its background video.
	 */
	private onDeviceSelectChangeListener devieceChange = new onDeviceSelectChangeListener() {
		
		@Override
		public void onDeviceSelectChange(NVDeviceNode device,boolean isMyDevice) {
			camraSettingFragment.change(device);
			cameraNode = device;
			romVer = NVBusinessUtil.getCameraRomVerNum(cameraNode.currentFirmware);
			video.releaseVideo();video.changeDeviceNode(device);
			if(!isMyDevice){
				live_replay_group.setVisibility(View.INVISIBLE);
			}else{
				live_replay_group.setVisibility(View.VISIBLE);
				if(DeviceType.isDoorBell(device.currentFirmware)){
					cloudRadioBtn.setVisibility(View.GONE);replayRadioBtn.setVisibility(View.GONE);
				}else{
					cloudRadioBtn.setVisibility(View.GONE);replayRadioBtn.setVisibility(View.VISIBLE);
				}
			}
			setStateView(device,isMyDevice);
			NetViewApp.nvApp.setBackgroundVideo(video);
		}
	};
	
	public onDeviceSelectChangeListener getDeviceSelectChangeListener(){
		return devieceChange;
	}
	
	/**
	 * The null check covers calls made before setTitleView, which runs last in onCreate, has
	 * looked up video_ll.
	 */
	public void setDefaultDeviceView(boolean isNode){
		if(video_ll!=null){
			if(isNode){
				video_ll.setVisibility(View.VISIBLE);
				no_video_ll.setVisibility(View.GONE);
			}else{
				no_video_ll.setVisibility(View.VISIBLE);
				video_ll.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Does nothing unless the activity is a PadVideoActivity. A null node shows the empty view.
	 * Otherwise the video layout is shown and the node is selected as an own device only when the
	 * player has no node yet, so an existing choice is not replaced. The listener may be null.
	 */
	public static void setPadDefaultNode(NVDeviceNode node,onDeviceSelectChangeListener deciveSelectListener,Activity activity){
		if(activity instanceof PadVideoActivity){
			if (node == null) {
				((PadVideoActivity)activity).setDefaultDeviceView(false);
			}else{
				((PadVideoActivity)activity).setDefaultDeviceView(true);
				CamPlayFragment video = ((PadVideoActivity)activity).getVideo();
				if(video !=null&&!video.hasDeviceNode()){
					if (deciveSelectListener != null) {
						deciveSelectListener.onDeviceSelectChange(node,true);
					}
				}
			}
			
		}
		
	}

	private void initFragment(boolean isLogin) {
		camListViewPager = (ViewPager) findViewById(R.id.view_pager);
		camListViewPager.setPageTransformer(true, new CubeTransformer());
		myCamFg = new MyCamFragment();
		fragmentList.add(myCamFg);
		if (isLogin) {
			friendCamFg = new FriendCamFragment();
			fragmentList.add(friendCamFg);
			fragmentList.add(new AlarmFragment());
		}
		// Keeps two pages on each side alive, so with at most three pages every list fragment
		// stays created.
		camListViewPager.setOffscreenPageLimit(2);
		fAdapter = new MyFragmentAdapter(getSupportFragmentManager(), fragmentList);
        camListViewPager.setAdapter(fAdapter);
        camListViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        	@Override
        	public void onPageSelected(int arg0) {
        		setCurrTab(arg0);
        	}
        	@Override
        	public void onPageScrolled(int arg0, float arg1, int arg2) {}
        	@Override
        	public void onPageScrollStateChanged(int arg0) {}
        });
	}
	
	/**
	 * The listener is removed while checking, or check would call onCheckedChanged and set the
	 * pager item again. If no class matches, the check state is left unchanged.
	 */
	private void setCurrTab(int index) {
		if (group != null) {
			group.setOnCheckedChangeListener(null);
			if (fragmentList.get(index) instanceof MyCamFragment) {
				group.check(R.id.mycam_list);
			} else if (fragmentList.get(index) instanceof FriendCamFragment) {
				group.check(R.id.friendcam_list);
			} else if (fragmentList.get(index) instanceof AlarmFragment) {
				group.check(R.id.alarm_rb);
			}
			group.setOnCheckedChangeListener(mOnCheckedChangeListener);
		}
	}

	private void loadActivities(boolean isLogin) {
		group = (RadioGroup) findViewById(R.id.radio_group);
		live_replay_group = (RadioGroup) findViewById(R.id.radio_group_live_replay);
		live_replay_group.setOnCheckedChangeListener(mOnCheckedChangeListener);
		myCamRadioBtn = (RadioButton) findViewById(R.id.mycam_list);
		 friendRadioBtn = (RadioButton) findViewById(R.id.friendcam_list);
		 alarmRadioBtn = (RadioButton) findViewById(R.id.alarm_rb);
		 cloudRadioBtn = (RadioButton) findViewById(R.id.cloud_rb);
		 liveRadioBtn = (RadioButton) findViewById(R.id.live);
		 replayRadioBtn = (RadioButton) findViewById(R.id.replay);
		// Hidden until a device selection decides which of them apply.
		cloudRadioBtn.setVisibility(View.GONE);replayRadioBtn.setVisibility(View.GONE);
		group.setOnCheckedChangeListener(mOnCheckedChangeListener);
		// set default checked
		myCamRadioBtn.setChecked(true);
			if (isLogin) {
				myCamRadioBtn.setText(getString(R.string.mycam_str));
				friendRadioBtn.setVisibility(View.VISIBLE);
				alarmRadioBtn.setVisibility(View.VISIBLE);
			}  else {
				myCamRadioBtn.setText(getString(R.string.nearby_devices));
				friendRadioBtn.setVisibility(View.GONE);
				alarmRadioBtn.setVisibility(View.GONE);
			}
		// wif_rate is an inherited view that this layout keeps hidden.
		if (wif_rate != null) {
			wif_rate.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Static entry point for other code; it is skipped when no instance exists or it is finishing.
	 */
	public static void restLiveView(){
		if(instance!=null&&!instance.isFinishing()){
			instance.restLiveRadioGroup();
		}
	}
	
	/**
	 * Same detach pattern: live is checked without running resetLive or changing the live/replay
	 * view.
	 */
	public void restLiveRadioGroup(){
		if(live_replay_group!=null){
			live_replay_group.setOnCheckedChangeListener(null);
			live_replay_group.check(R.id.live);
			live_replay_group.setOnCheckedChangeListener(mOnCheckedChangeListener);
		}
	}

	// Fragment 切换
	RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.mycam_list:
				camListViewPager.setCurrentItem(getIndex(MyCamFragment.class));
				break;

			case R.id.friendcam_list:
				camListViewPager.setCurrentItem(getIndex(FriendCamFragment.class));
				break;

			case R.id.alarm_rb:
				camListViewPager.setCurrentItem(getIndex(AlarmFragment.class));
				break;
			case R.id.live:resetLive();
			setLiveOrReplayChanageView(true);
				break;
			case R.id.replay:
				// When replay cannot start, checking live with the listener still attached fires
				// this method again for R.id.live, which runs resetLive and restores the live
				// view.
				if(video.canStartPickReplay()){
					gotoReplayActivity();
					setLiveOrReplayChanageView(false);
				}else{
					live_replay_group.check(R.id.live);
				}
				break;
			case R.id.cloud_rb:
				// Created once with the cameraNode of that moment; later device changes reuse the
				// same dialog.
				if(dialog==null)
				dialog = new RequestVideoListDialog(PadVideoActivity.this,cameraNode);
				dialog.showAndCheckRequest();
				break;
			}
		}
	};

	/**
	 * Linear scan with exact class equality, so subclasses do not match; the last match wins and 0
	 * is returned when none matches. Example: logged out the list is [MyCamFragment], so
	 * getIndex(AlarmFragment.class) returns 0 and the first page is shown.
	 */
	private int getIndex(Class<?> fgClass) {
		int index = 0;
		for (int i = 0; i < fragmentList.size(); i++) {
			if (fragmentList.get(i).getClass().equals(fgClass)) {
				index = i;
			}
		}
		return index;
	}

	/**
	 * 设备选择改变回调
	 */
	public interface onDeviceSelectChangeListener{
		void onDeviceSelectChange(NVDeviceNode node,boolean isMyNode);
	}
	
	@Override
	protected void onDestroy() {
		Log.d("MyLOG", "onDestroy " + this);
		super.onDestroy();
		// Marks push binding as needed again; instance is cleared only if no newer activity has
		// replaced it.
		NVPushManager.needBindAgain(this);
		if (instance == this) {
			instance = null;
		}
	}

	@Override
	protected void onResume() {
		Log.d("MyLOG", "onResume " + this);
		// Notifications are cleared on every return to the screen, before super.onResume, and then
		// an update check runs.
		NetViewActivity.clearNotification(this);
		super.onResume();
		checkClientUpdate();
	}
	
	/**
	 * The first call creates the manager and starts checkUpdateTask with false; later calls reuse
	 * the same manager through checkUpdate.
	 */
	public void checkClientUpdate() {
		if (updateManager != null) {
			updateManager.checkUpdate(this, getString(R.string.more_app_down_url));
		} else {
			updateManager = new NVClientUpdateManager();
			updateManager.checkUpdateTask(this, false, getString(R.string.more_app_down_url));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls return it instead of the one that first
		// started the activity.
		setIntent(intent);
	}

	@Override
	protected void onPause() {
		Log.d("MyLOG", "onPause " + this);
		super.onPause();
		// Push binding is repeated each time the screen goes to the background.
		NVPushManager.repeatPushBind(this);
	}

}
