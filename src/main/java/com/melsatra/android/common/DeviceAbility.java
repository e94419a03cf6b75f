/*
 * Wraps the map from AbilityUtils.analyseDeviceAbility and answers single feature questions by key
 * lookup; absent keys read as false.
 */
package com.melsatra.android.common;

import android.util.SparseBooleanArray;

public class DeviceAbility {

	SparseBooleanArray mAbility = new SparseBooleanArray();
	
	public DeviceAbility(String json) {
		// Replaces the empty default map; the result is null for null or unparseable json.
		mAbility = AbilityUtils.analyseDeviceAbility(json);
	}
	
	public SparseBooleanArray getAbility() {
		return mAbility;
	}
	
	public boolean canPTZ() {
		return mAbility.get(AbilityUtils.NVC_PTZ_CAP);
	}
	
	public boolean canMotion() {
		return mAbility.get(AbilityUtils.NVC_MD_CAP);
	}
			
	public boolean canAudioOpen() {
		return mAbility.get(AbilityUtils.NVC_AUDIO_CAP);
	}
	
	public boolean canVideoSelect() {
		return mAbility.get(AbilityUtils.NVC_SWITCH_STREAM_CAP);
	}
	
	public boolean canLight() {
		return mAbility.get(AbilityUtils.NVC_NL_CAP);
	}
	
	public boolean canFilp() {
		// The flip bit must be combined with VIC_KEY, since 0x20 alone is the camera key
		// NVC_WIFI_CAP.
		return mAbility.get(AbilityUtils.VIC_KEY | AbilityUtils.VIC_FLIP);
	}
}
