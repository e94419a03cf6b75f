/*
 * Connects Java audio code to the native library loaded when the class initialises. init sends the
 * stored settings and the static thresholds to create, then starts playNRecord. setPlayData turns
 * little-endian 16-bit PCM bytes into shorts for the native side. The native side passes recorded
 * frames to callback, which turns them back into bytes for the inherited listener unless the mic
 * is muted. The mic starts muted, so nothing is delivered until setMicMute(false).
 */
package com.belvenix.echocancelling;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 基于OpenSL与Speex的回音消除语音服务
 */
public class OpenSLSpeexVoiceService extends VoiceService {

	/**
	 * These static values are read when init runs, and REDUCE_PLAY is read in the constructor, so
	 * a change reaches only later constructions or inits.
	 */
	public static int INPUT_THRES = 3000;
	public static float PROCESS_REDUCE = 1;

	public static float REDUCE_PLAY = 0.6f;
	public static float REDUCE_RECORD = 1.0f;

	public static int BLACK_THRES = 500;
	public static float BLACK_RATIO = 0.2f;

	private static final String TAG = OpenSLSpeexVoiceService.class
			.getSimpleName();

	/**
	 * 客户端解码之后,处理回音之前播放语音音量减小
	 */
	private float reducePlay;
	/**
	 * 回音处理之后,客户端编码之前录音音量减小
	 */
	private float reduceRecord;

	/**
	 * 客户端回音处理之后音量整体减小
	 */
	private float processVolumeRatio;

	static {
		// If the library is missing, loading fails with UnsatisfiedLinkError the first time the
		// class is used.
		System.loadLibrary("opensl-speex");
	}

	private int frameSize;

	private int delay;

	private int filter;

	public OpenSLSpeexVoiceService(int frameSize, int delay, int filter,
			float playbackVolumeRatio) {
		this.frameSize = frameSize;
		this.delay = delay;
		this.filter = filter;
		// A playbackVolumeRatio of 0.5 gives 0.3. A ratio of 2 gives 1.2, which init then lowers
		// to 1.
		this.reducePlay = REDUCE_PLAY * playbackVolumeRatio;
		this.reduceRecord = REDUCE_RECORD;
		this.processVolumeRatio = PROCESS_REDUCE;
	}
	
	public OpenSLSpeexVoiceService(int frameSize, int delay, int filter,
			float playbackVolumeRatio, float recordVolumeRatio,  float processVolumeRatio) {
		this.frameSize = frameSize;
		this.delay = delay;
		this.filter = filter;
		this.reducePlay = REDUCE_PLAY * playbackVolumeRatio;
		this.reduceRecord = recordVolumeRatio;
		this.processVolumeRatio = processVolumeRatio;
	}

	@Override
	public int setPlayData(byte[] encData, int length) {
		if (length > encData.length) {
			throw new IllegalArgumentException(
					"length must less or equal to chunk's size");
		}

		// Two bytes make one sample, and the division rounds down. For length 7 this reads 3
		// shorts and drops the last byte, yet the method still returns 7.
		short[] shortArray = new short[length / 2];
		// The buffer starts at index 0, and get reads exactly shortArray.length samples.
		ByteBuffer.wrap(encData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
				.get(shortArray);
		setPlayData(shortArray, shortArray.length);
		return length;
	}

	/**
	 * 创建native回音消除服务
	 */
	public native void create(int frameSize, int delay, int fremove,
			float reducePlay, float reduceRecord, float processVolumeRatio, int inputThres,
			int blackThres, float blackRatio);

	public native void playNRecord();

	public native void setPlayData(short[] data, int len);

	public native void stop();

	public native void shutdown();

	public native void playback(int on);

	@Override
	public void init() {
		// 播放音量比例不超过1，避免PCM数据溢出
		if(reducePlay > 1){
			// The lowered value is kept in the field, so a later reset sends 1 as well.
			reducePlay = 1;
		}
		// The native service must be created before playNRecord starts it.
		create(frameSize, delay, filter, reducePlay, reduceRecord, processVolumeRatio, INPUT_THRES,
				BLACK_THRES, BLACK_RATIO);
		playNRecord();
	}

	@Override
	public void reset() {
		// 先shutdown再启动
		shutdown();
		init();
	}

	@Override
	public void release() {
		shutdown();
		// callback is the inherited listener and may be null, in which case release only shuts
		// down.
		if (callback != null) {
			callback.onServiceRelease();
		}
	}

	/**
	 * Starting muted means recorded frames are dropped until the mic is unmuted.
	 */
	private boolean micMute = true;

	@Override
	public boolean isMicMute() {
		return this.micMute;
	}

	@Override
	public void setMicMute(boolean mute) {
		this.micMute = mute;
	}

	/**
	 * 由native层回调录音数据
	 * @param shorts
	 */
	public void callback(short[] shorts) {
		// 静音
		if (isMicMute()) {
			return;
		}
		if (callback != null) {
			// Each sample becomes two bytes with the low byte first, so 0x1234 becomes 0x34
			// followed by 0x12.
			byte[] pcm = new byte[shorts.length * 2];
			ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
					.put(shorts);
			callback.onChunkRec(pcm);
		}
	}
}
