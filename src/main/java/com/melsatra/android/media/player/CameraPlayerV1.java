/*
 * Connects to one camera's media stream through a controller from the camera factory, as either a
 * doorbell ring call or a plain media connection, and exposes play, stop, mute, recording and talk
 * controls through one PlayerControlInterf. init or initBell must run first to set the device, key
 * manager, task type and time window; play then connects on a background thread and reports each
 * step as a numeric statusUpdate code. A volatile stopped flag is shared between that thread and
 * stop or close, so a stop that arrives mid-connection closes the new connection. The typeAndLevel
 * map of media type to quality level is the channel request that VoIP and quality changes resend
 * to the controller.
 */
package com.melsatra.android.media.player;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.belvenix.enums.TASK_TYPE;
import com.melsatra.android.media.NVMediaConverter;
import com.melsatra.android.media.NVMediaRecordResult;
import com.melsatra.android.media.NetviewCodec;
import com.melsatra.clientj.camera.NVCameraControlFactory;
import com.melsatra.clientj.camera.control.NVCameraAudioDirection;
import com.melsatra.clientj.camera.control.NVCameraControllerInterf;
import com.melsatra.clientj.camera.control.impl.v3.NVCameraShortMessageWritterV3;
import com.melsatra.clientj.camera.media.NVCameraChannelInfo;
import com.melsatra.clientj.webapi.NVKeyManager;
import com.melsatra.common.webapi.pojo.device.NVDeviceEvent;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;

import java.util.HashMap;
import java.util.Map;

public class CameraPlayerV1 extends BaseCameraPlayer implements CameraPlayerInterf {
	/**
	 * 是否开启ssl
	 */
	public static boolean USE_SSL = true;

	PlayerControlInterf playerControlInterf;

	String TAG = "CameraPlayerV1";
	/**
	 * Non-null only after initBell, and that selects the ring connection in startPlayer.
	 */
	NVDeviceEvent.ParamDoorBell bell;

	public CameraPlayerV1(Context context) {
		super(context);
		// Field initializers run before this body, so typeAndLevel already exists here and both
		// media types start at level 0.
		typeAndLevel.put(NVCameraChannelInfo.NVMediaChannelMediaType.VIDEO, 0);
		typeAndLevel.put(NVCameraChannelInfo.NVMediaChannelMediaType.AUDIO, 0);
		initPlayerControlInterf();
	}
	
	@Override
	public void bind(VideoFrameCallbackInterf callbackInterf,Handler handler){
		if ( callbackInterf != null ) {
			this.callbackInterf = callbackInterf;
		}
		if ( handler != null ) {
			this.handler = handler;
		}
		// Reported even when both arguments are null; in that case the earlier callback and
		// handler are kept.
		statusUpdate(19);
	}
	
	@Override
	public void initBell(NVDeviceNode deviceNode, NVKeyManager keyManager,int taskType,Long startTimeMills,Object bell){
		// A null bell is accepted and leads to the plain media path; an object of any other type
		// throws ClassCastException.
		this.bell = (NVDeviceEvent.ParamDoorBell)bell;
		this.deviceNode = deviceNode;
		this.keyManager = keyManager;
		PLAYER_NAME = deviceNode.serialNumber;
		iTaskType = taskType;
		iStartTimeMills = startTimeMills;
		// The window is 24 * 3600 * 1000 = 86,400,000 ms after the start; a null startTimeMills
		// throws NullPointerException when unboxed.
		iStopTimeMills = startTimeMills + 24 * 3600 * 1000;
		statusUpdate(2);
	}

	@Override
	public void init(NVDeviceNode deviceNode, NVKeyManager keyManager,int taskType,Long startTimeMills){
		this.deviceNode = deviceNode;
		this.keyManager = keyManager;
		PLAYER_NAME = deviceNode.serialNumber;
		iTaskType = taskType;
		iStartTimeMills = startTimeMills;
		iStopTimeMills = startTimeMills + 24 * 3600 * 1000;
		statusUpdate(2);
	}
	
	@Override
	public boolean isActive() {
		// The player counts as active if either the video or the audio handler is initialised.
		if ( (null != videoHandler) && (videoHandler.inited) ) 
			return true;
		
		if ( (null != audioHandler) && (audioHandler.getInit()) ) 
			return true;
		
		return false;
	}
	
	@Override
	public PlayerControlInterf getPlayerController() {
		return playerControlInterf;
	}
	
	public static void useSSL(boolean ssl)
	{
		USE_SSL = ssl;
		NVCameraShortMessageWritterV3.mUseSSL = ssl;
	}
	
	private boolean startPlayer() {
		Log.e(TAG, "startPlayer()");
		boolean ret = false;
		// Closes any earlier connection before a new controller replaces it, so repeated play
		// calls do not leave one open.
		if ( null != videoController ) videoController.closeConnection();
		videoControllCallback = new NVCameraControlCallback(VIDEO_AUDIO_CALLBACK);
		videoController = NVCameraControlFactory.getCameraController(videoControllCallback, deviceNode, USE_SSL);
		if ( null == videoController ) return ret;
		if ( USE_SSL && (null != deviceNode.serverAddr) ) {
			// Replaces the port after the first colon, e.g. "host:443" becomes "host:444"; without
			// a colon indexOf gives -1 and the address becomes just "444". The change is stored on
			// deviceNode and persists.
			deviceNode.serverAddr = deviceNode.serverAddr.substring(0, deviceNode.serverAddr.indexOf(":") + 1) + "444";
			videoController.useSSLConnect();
		}
		
		if ( null != bell ) {
			// Uses the ticket, address and port from the doorbell event; on success the controller
			// is marked as a ring call.
			ret = videoController.connectRing(iTaskType, typeAndLevel,iStartTimeMills, iStopTimeMills,bell.ticket,bell.addr,bell.port);
			if ( ret ) {
				videoController.setRingCall(true);
			} else {
				// ring connection failed, fall back to a plain media connection
				ret = videoController.connectMedia(iTaskType, typeAndLevel,iStartTimeMills, iStopTimeMills);
			}
		} else {
			ret = videoController.connectMedia(iTaskType, typeAndLevel,iStartTimeMills, iStopTimeMills);
		}
		if ( stopped ) {
			// stopped while connecting: close what it opened
			videoController.closeConnection();
			ret = false;
		}
		return ret;
	}
	
	private void stopPlayer() {
		Log.e(TAG, "stopPlayer()");
		// Set before closing so a startPlayer still running on the connect thread discards its
		// result.
		stopped = true;
		if ( videoController != null ) {
			videoController.closeConnection();
		}
	}
	
	private void initPlayerControlInterf() {
		playerControlInterf = new PlayerControlInterf() {			
			@Override
			public void play()
			{
				// Reset before the thread starts; the thread reports 3, then 5 and 35 on success
				// or 4 on failure.
				stopped = false;
				Thread tStartThread = new Thread(new Runnable () {
					public void run() {
						statusUpdate(3);
						if ( startPlayer() ) {							
							statusUpdate(5);						
							statusUpdate(35);
						} else {
							statusUpdate(4);
						}
					}
				});
				tStartThread.start();
		}
			
			@Override
			public void pause()
			{
			}
			
			@Override
			public void stop()
			{
				stopPlayer();
				statusUpdate(10);
			}
			
			@Override
			public void mute() {
				if ( audioHandler != null ) {
					audioHandler.setMute(true);
				}
				statusUpdate(7);
			}
			
			@Override
			public void unmute() {
				if ( audioHandler != null ) {
					audioHandler.setMute(false);
				}
				statusUpdate(8);
			}
			
			@Override
			public void setRecordPath(String path, String rawVideoName, String rawAudioName)
			{
				// These paths are read by startRecording and by the MP4 conversion, so they need
				// to be set before recording starts.
				record_targetPath = path;
				record_videoSrcPath = rawVideoName;
				record_audioSrcPath = rawAudioName;
			}
			
			@Override
			public void startRecording()
			{
				// Status 13 is reported even when there is no recorder.
				if ( null != mediaRecord )
					mediaRecord.startRecording(record_videoSrcPath, record_audioSrcPath);
				statusUpdate(13);
			}
			
			@Override
			public void stopRecording() {
				statusUpdate(14);
				// Stops the recorder, closes the connection, reports 15, converts the raw files to
				// MP4 at videoFramerate, then reports 16; conversion is skipped when no result
				// came back, but 16 is still sent.
				Thread tStopRecordThread = new Thread(new Runnable(){
					public void run() {
						{
							NVMediaRecordResult result = null;
							if ( null != mediaRecord )
								result = mediaRecord.stopRecording();
							
							stopPlayer();
							statusUpdate(15);
							
							if ( null != result ) {
								Log.i(TAG, String.format("RecordResult: Video:[%d, %d, %d], Audio:[%d, %d, %d]", result.videoStartPTS, result.videoStopPTS, result.videoFrames, result.audioStartPTS, result.audioStopPTS, result.audioFrames));
								NVMediaConverter.nvt2mp4(new NetviewCodec(), result, videoFramerate, record_audioSrcPath, record_videoSrcPath, record_targetPath);
							}
							statusUpdate(16);
						}
					}
				});
				tStopRecordThread.start();
			}
			
			@Override
			public void startTalking() {
				if ( null != audioHandler ) {

					if ( null != videoController ) {
						// With echo cancellation audio flows both ways; otherwise only client to
						// device.
						if(auioEchoCancellation)
						{
							videoController.setAudioDirection(NVCameraAudioDirection.TWOWAY);
						}
						else
						{
							videoController.setAudioDirection(NVCameraAudioDirection.CLIENT2DEVICE);
						}
					}
					
					// AudioTrack playback is turned off while talking and turned back on in
					// stopTalking.
					audioHandler.useAudioTackPlay(false);
					audioHandler.startTalking(audioHandlerCallback);
				}
				statusUpdate(11);
			}
			
			@Override
			public void stopTalking() {
				if ( null != audioHandler ) {
					videoController.setAudioDirection(NVCameraAudioDirection.DEVICE2CLIENT);
					audioHandler.stopTalking();
					audioHandler.useAudioTackPlay(true);
				}
				statusUpdate(12);
			}
		};
	}
	
	@Override
	public void changeVoIPMode(boolean on) {
		if ( null != videoController ) {
			// Only live tasks switch channels; for other task types VoIPOn stays unchanged.
			if ( iTaskType == TASK_TYPE.TASK_TYPE_LIVING.ordinal() ) {
				if ( on ) {
					// VoIP on requests the audio channel alone at its current level, defaulting to
					// 0; off resends the full typeAndLevel map.
					Integer level = typeAndLevel.get(NVCameraChannelInfo.NVMediaChannelMediaType.AUDIO);
					if ( null == level ) level = 0;
					Map<NVCameraChannelInfo.NVMediaChannelMediaType, Integer> ret = new HashMap<NVCameraChannelInfo.NVMediaChannelMediaType, Integer>();
					ret.put(NVCameraChannelInfo.NVMediaChannelMediaType.AUDIO, level);
					videoController.changeChannel(ret, iStartTimeMills, iStopTimeMills);
				} else {
					videoController.changeChannel(typeAndLevel, iStartTimeMills, iStopTimeMills);
				}
				VoIPOn = on;
			}
		}
	}
	
	@Override
	public boolean isVoIPOn() {
		return VoIPOn;
	}
	
	@Override
	public void setMediaQualityLevel(int level) {
		Log.i(TAG, "update media quality level:" + level);
		// The same level returns at once, so nothing is resent.
		if ( level == mediaQualityLevel ) return ;
		// Stored even without a controller, but typeAndLevel only changes when a controller
		// exists.
		mediaQualityLevel = level;
		if ( null != videoController ) {
			Map<NVCameraChannelInfo.NVMediaChannelMediaType, Integer> ret = new HashMap<NVCameraChannelInfo.NVMediaChannelMediaType, Integer>();
			// Every requested media type gets the same level, e.g. {VIDEO:0, AUDIO:0} with level 2
			// becomes {VIDEO:2, AUDIO:2}.
			for (NVCameraChannelInfo.NVMediaChannelMediaType key : typeAndLevel.keySet() ) {
				ret.put(key, level);
			}
			typeAndLevel = ret;
			// Set on the callback before the channel change is sent.
			videoControllCallback.setVideoCodecInit(true);
			videoController.changeChannel(typeAndLevel, iStartTimeMills, iStopTimeMills);
		}
	}
	
	@Override
	public int getMediaQualityLevel() {
		return mediaQualityLevel;
	}
	
	@Override
	public void close() {
		// Unlike stop, this reports no status.
		stopPlayer();
	}

	@Override
	public NVCameraControllerInterf getCameraController() {
		return this.videoController;
	}

	/**
	 * Volatile because it is written on the caller's thread and read on the connect thread.
	 */
	private volatile boolean stopped;
	private boolean VoIPOn = false;
	private int mediaQualityLevel = 0;
	private Map<NVCameraChannelInfo.NVMediaChannelMediaType, Integer> typeAndLevel = new HashMap<NVCameraChannelInfo.NVMediaChannelMediaType, Integer>();

	private String record_targetPath;
	private String record_audioSrcPath;
	private String record_videoSrcPath;
}
