/*
 * Plays a camera's video on a phone, switching between live, replay and cloud video through a
 * radio group, with a two-page flipper below the player that is paged by flings or arrow taps.
 * onCreate builds the views, sizes the video from the display, lays out controls for the current
 * orientation, then firstPlay starts playback one second later from a background thread that posts
 * back to the UI thread. A static instance lets other code reset the radio group to live. Playback
 * is stopped on pause unless the settings button cleared needClose; the back button, a home-key or
 * recent-apps broadcast also clear the current doorbell node and finish.
 */
package com.melsatra.activity.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

import com.belvenix.echocancelling.Standardization;
import com.melsatra.app.DeviceType;
import com.melsatra.app.NetViewApp;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.fragment.VideoControlFragment;
import com.melsatra.manager.NVAppManager;
import com.melsatra.misc.RequestVideoListDialog;
import com.qkeeper.R;

public class PhoneVideoActivity extends BaseVedioActivity {
	ViewFlipper mViewFlipper;
	VideoControlFragment videoControlFragment ;

	FragmentManager fragmentManager;

	int curPage = 0;
	/**
	 * Markers stored in curPage, which starts at 0 until initView sets FIRSTPAGE; onFling only
	 * moves forward from FIRSTPAGE and back from SECONDPAGE.
	 */
	private final int FIRSTPAGE = 101;
	private final int SECONDPAGE = 102;

	View flagView, triangle_left_id, triangle_right_id;
	GestureDetector detector;

	RadioGroup selectRadioGroup;
	/**
	 * Live resets and shows the live view. Cloud creates the dialog once and then reuses it. Any
	 * other id is treated as replay, which only proceeds when video.canStartPickReplay() allows
	 * it.
	 */
	RadioGroup.OnCheckedChangeListener checkListener = new RadioGroup.OnCheckedChangeListener() {

		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == R.id.ocam_live_button_id) {
				resetLive();
				setLiveOrReplayChanageView(true);
			} else if(checkedId == R.id.ocam_cloud_video_button_id){
				if(dialog == null){
					dialog = new RequestVideoListDialog(PhoneVideoActivity.this, cameraNode);
				}
				dialog.showAndCheckRequest();
			}else {
				if (video.canStartPickReplay()){
					gotoReplayActivity();
					setLiveOrReplayChanageView(false);
				} else{
					// Checking live here fires this listener again with the live id, so resetLive
					// runs and the view switches back to live.
					selectRadioGroup.check(R.id.ocam_live_button_id);
				}
			}
		}
	};
	RequestVideoListDialog dialog ;

	RadioButton liveRB, replayRB,cloudRB;
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at that activity, so an
	 * older activity being destroyed cannot wipe a newer one's reference.
	 */
	static PhoneVideoActivity instance = null ;
	
	/**
	 * Does nothing when no activity is alive.
	 */
	public static void restLiveView(){
		if(instance != null){
			instance.restLiveRadioGroup();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_player_layout);

		instance = this ;

		// Unregistered in onDestroy.
		registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));//home监听


		initVideoView();
		initView();
		initMyOrFriendView();
		
		setVideoSize();

		int currentOrientation = getResources().getConfiguration().orientation;
		setOrientationView(currentOrientation);

		firstPlay();
	}

	/**
	 * Two independent delayed tasks: bell playback, and a jump to replay when the intent carries a
	 * start time.
	 */
	private void firstPlay() {

		// The 1000 ms sleep runs off the UI thread; video.play is then posted back to the UI
		// thread.
		if(bell != null){
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					PhoneVideoActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							video.play(bell) ;
						}
					});
				}
			}).start();
		
		}
		if (getIntent() != null){

			// A missing extra reads as 0, which means no replay; startActivityForReplay supplies a
			// nonzero time.
			final long startTime = getIntent().getLongExtra("time", 0);
			if (startTime != 0){
				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(1000);
							PhoneVideoActivity.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if(video.canStartPickReplay()){
										// The listener is detached while replay is checked so
										// gotoReplayActivity is not triggered; replay starts
										// directly at startTime instead.
										selectRadioGroup.setOnCheckedChangeListener(null);
										selectRadioGroup.check(R.id.ocam_replay_button_id);
										selectRadioGroup.setOnCheckedChangeListener(checkListener);

										video.replay(startTime);
										setLiveOrReplayChanageView(false);
									} else{
										selectRadioGroup.check(R.id.ocam_live_button_id);
									}
								}
							});
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();

			}

		}

	}
	
	/**
	 * Passes the replay start time under "time" for firstPlay to read; a value of 0 would be
	 * treated as no replay.
	 */
	public static void startActivityForReplay(Activity activity, long timeMillis){
		Intent intent = new Intent(activity, PhoneVideoActivity.class);
		intent.putExtra("time", timeMillis);
		intent.putExtra("key_mode", 12);
		activity.startActivity(intent);
	}
	
	/**
	 * Detaching the listener resets the selection to live without running resetLive or changing
	 * the view.
	 */
	public void restLiveRadioGroup(){
		if(selectRadioGroup != null){
			selectRadioGroup.setOnCheckedChangeListener(null);
			selectRadioGroup.check(R.id.ocam_live_button_id);
			selectRadioGroup.setOnCheckedChangeListener(checkListener);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView(){
		videoControlFragment = (VideoControlFragment)getSupportFragmentManager().findFragmentById(R.id.camra_player_control);
		super.setVideoControlFragment(videoControlFragment);
		findViewById(R.id.ocam_back_id).setOnClickListener(clickListener);
		findViewById(R.id.ocam_setting_id).setOnClickListener(clickListener);
		// INVISIBLE rather than GONE keeps the settings button's space in the title layout.
		if (isMyDevice()) {
			findViewById(R.id.ocam_setting_id).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.ocam_setting_id).setVisibility(View.INVISIBLE);
		}
		
		liveRB = (RadioButton)findViewById(R.id.ocam_live_button_id);
		replayRB = (RadioButton)findViewById(R.id.ocam_replay_button_id);
		cloudRB = (RadioButton)findViewById(R.id.ocam_cloud_video_button_id);

		mViewFlipper = (ViewFlipper)findViewById(R.id.ocam_scroll_vf);
		curPage = FIRSTPAGE;

		triangle_right_id =  findViewById(R.id.triangle_right_id);
		triangle_right_id.setOnClickListener(clickListener);
		triangle_left_id =   findViewById(R.id.triangle_left_id);
		triangle_left_id.setOnClickListener(clickListener);
		detector = new GestureDetector(this, new MyGestureListener());
		mViewFlipper.setLongClickable(true);
		// Returning false leaves the touch for the flipper to handle further, while the detector
		// only watches for flings and taps.
		mViewFlipper.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v.getId() != R.id.ocam_scroll_vf) {
					flagView = v;
				}
				detector.onTouchEvent(event);
				return false;
			}
		});

		selectRadioGroup = (RadioGroup) findViewById(R.id.play_rg);
		selectRadioGroup.setOnCheckedChangeListener(checkListener);
		// Doorbells reached remotely swap replay for cloud, and local doorbells hide the whole
		// group; other devices hide cloud. A null cameraNode leaves all three buttons as laid out.
		if(cameraNode != null){
			if(DeviceType.isDoorBell(cameraNode.currentFirmware)){
				if(cameraNode.reachable.ordinal() != NVDeviceNode.NodeReachable.LOCAL.ordinal()){
					replayRB.setVisibility(View.GONE);
					cloudRB.setVisibility(View.VISIBLE);
				}else{
					selectRadioGroup.setVisibility(View.GONE);
				}
				Standardization.needStandardizationDialog(this);
			}else{
				cloudRB.setVisibility(View.GONE);
			}
		}
		videoControlFragment.setVisibility(View.GONE);
	}

	/**
	 * For devices that are not the user's own, the second page, its arrow, swiping and the mode
	 * buttons are all removed, leaving only live.
	 */
	private void initMyOrFriendView() {
		if (!isMyDevice()) {
			triangle_right_id.setVisibility(View.GONE);
			findViewById(R.id.pageTwo).setVisibility(View.GONE);
			mViewFlipper.setOnTouchListener(null);
			selectRadioGroup.setVisibility(View.GONE);
		}
	}
	
	public static void startRingCameraPlay(Activity activity) {
		Intent intent = new Intent(activity, PhoneVideoActivity.class);
		intent.putExtra("key_mode", 14);
		activity.startActivity(intent);
	}
	
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent from, MotionEvent to, float velocityX, float velocityY) {
			flagView = null;
			// Flings are ignored in mode 13. Otherwise a horizontal speed above 600 px/s pages by
			// direction: from.x 400 to to.x 100 at velocityX -800 on the first page calls
			// scrollRight2Left.
			if (mode != 13) {
				if (Math.abs(velocityX) > 600) {
					if (to.getX() - from.getX() > 0 && curPage == SECONDPAGE) {
						scrollLeft2Right();
					} else if (to.getX() - from.getX() < 0 && curPage == FIRSTPAGE) {
						scrollRight2Left();
					}
				}
			}
			// Always reports the fling consumed, even when no page changes.
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Only passes the tap to the default handling when flagView was set by an earlier
			// touch, clearing it for the next gesture.
			if (flagView == null) {
				return false;
			} else {
				flagView = null;
				return super.onSingleTapUp(e);
			}
		}
	}

	/**
	 * Goes back to the first page with left-to-right animations; only the right arrow is shown
	 * there, since only forward paging remains.
	 */
	public void scrollLeft2Right() {
		triangle_left_id.setVisibility(View.GONE);
		triangle_right_id.setVisibility(View.VISIBLE);
		mViewFlipper.clearAnimation();
		mViewFlipper.setInAnimation(getApplicationContext(), R.anim.in_left2right);
		mViewFlipper.setOutAnimation(getApplicationContext(), R.anim.out_left2right);
		mViewFlipper.showPrevious();
		curPage = FIRSTPAGE;
	}

	/**
	 * Advances to the second page, showing only the left arrow for the way back.
	 */
	public void scrollRight2Left() {
		triangle_right_id.setVisibility(View.GONE);
		triangle_left_id.setVisibility(View.VISIBLE);
		mViewFlipper.clearAnimation();
		mViewFlipper.setInAnimation(getApplicationContext(), R.anim.in_right2left);
		mViewFlipper.setOutAnimation(getApplicationContext(), R.anim.out_right2left);
		mViewFlipper.showNext();
		curPage = SECONDPAGE;
	}

	/**
	 * The video is resized from the new display metrics before the superclass handles the change,
	 * then controls are laid out for the new orientation.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		setVideoSize();
		super.onConfigurationChanged(newConfig);
		setOrientationView(newConfig.orientation);
	}

	private void setOrientationView(int orientation) {
		updateContrlView(orientation);
	}

	private void updateContrlView(int orientation) {
		// Landscape goes fullscreen, hands the control fragment to the base class, hides title,
		// info, flipper and ad areas, and auto-hides the controls after 3000 ms; portrait passes
		// null, restores those areas and stops the hiding task.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			super.findControlButtonView(videoControlFragment);
			super.setShieldingFunction(cameraNode,isMyDevice());
			findViewById(R.id.ocam_title_ll).setVisibility(View.GONE);
			findViewById(R.id.ocam_info_ll).setVisibility(View.GONE);
			findViewById(R.id.ocam_scroll_vf).setVisibility(View.GONE);
			findViewById(R.id.ocam_layout_ad_ll).setVisibility(View.GONE);

			videoControlFragment.startHiddenTask(this, 3000L);
		} else {
			super.findControlButtonView(null);
			super.setShieldingFunction(cameraNode,isMyDevice());
			findViewById(R.id.ocam_title_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.ocam_info_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.ocam_scroll_vf).setVisibility(View.VISIBLE);
			findViewById(R.id.ocam_layout_ad_ll).setVisibility(View.VISIBLE);

			videoControlFragment.stopHiddenTask();
		}
	}
	
	@SuppressWarnings("deprecation")
	private void setVideoSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Height is passed before width.
		setVedioSize(dm.heightPixels, dm.widthPixels);
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v instanceof CheckBox) {
				((CheckBox) v).isChecked();
			}
			switch (v.getId()) {
			case R.id.triangle_right_id:
				scrollRight2Left();
				break;
			case R.id.ocam_back_id:
				close();
				break;
			case R.id.ocam_setting_id:
				// Cleared so the onPause caused by opening settings keeps playback running;
				// onPause sets it back to true.
				needClose = false;
				gotoSettingActivity();
				break;
			case R.id.triangle_left_id:
				scrollLeft2Right();
				break;
			default:
				break;
			}

		}
	};
	/**
	 * Created in an instance initializer so it exists before onCreate registers it.
	 */
	private BroadcastReceiver mHomeKeyEventReceiver;
	{
		mHomeKeyEventReceiver = new BroadcastReceiver() {
			String SYSTEM_REASON = "reason";
			String SYSTEM_HOME_KEY = "homekey";//home key
			String SYSTEM_HOME_KEY_LONG = "recentapps";//long home key
			
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();  
				if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {  
					String reason = intent.getStringExtra(SYSTEM_REASON);  
					// Both a home-key press and the recent-apps key close the player.
					if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {  
						close();
					} else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {  
						close();
					}  
				}  
			}
		};
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mHomeKeyEventReceiver != null) {  
			unregisterReceiver(mHomeKeyEventReceiver);  
		}  
		if (instance == this) {
			instance = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A cleared flag skips only this one pause, then resets so later pauses stop playback
		// again.
		if (needClose) {
			playCancel();
		} else {
			needClose = true;
		}
	}

	/**
	 * Stops playback, clears the current doorbell node, closes background video, then finishes the
	 * activity.
	 */
	private void close() {
		playCancel();
		NVAppManager.getInstance().setCurrentDoorBellNode(null, null);
		NetViewApp.nvApp.closeBackgroundVideo();
		finish();
	}

	/**
	 * Talk and recording are stopped before the video is released.
	 */
	private void playCancel() {
		video.stopTalk();
		video.stopVideoRecord();
		video.releaseVideo();
	}

	/**
	 * Defaults to true so any pause stops playback unless the settings button cleared it.
	 */
	boolean needClose = true;

}
