/*
 * Turns a device's JSON ability description into a lookup of per-feature booleans.
 * analyseDeviceAbility reads the integer bitmasks under "CN", "VI" and "TCL" and calls
 * initAbilitySet to make sure the three static ability sets are filled. Each analyse method then
 * tests every known bit of its mask with judgeAbility and stores the result in one shared
 * SparseBooleanArray. Camera bits are stored under their own value, while video and TCL bits are
 * ORed with VIC_KEY or TCL_KEY so their keys stay separate even though their bit values overlap
 * the camera ones.
 */
package com.melsatra.android.common;

import android.util.SparseBooleanArray;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AbilityUtils {
	// netview camera ability
	public static int NVC_VIDEO_CAP              = 0x00000001;
	public static int NVC_AUDIO_CAP              = 0x00000002;
	public static int NVC_TALK_CAP               = 0x00000004;
	public static int NVC_SNAP_CAP               = 0x00000008;
	public static int NVC_ETH_CAP                = 0x00000010;
	public static int NVC_WIFI_CAP               = 0x00000020;
	public static int NVC_PTZ_CAP                = 0x00000040;
	public static int NVC_QRCODE_WIFI_CFG_CAP    = 0x00000080;
	public static int NVC_MUSIC_WIFI_CFG_CAP     = 0x00000100;
	public static int NVC_IRC_CAP                = 0x00000200;
	public static int NVC_NL_CAP                 = 0x00000400;
	public static int NVC_TH_CAP                 = 0x00000800;
	public static int NVC_VMASK_CAP              = 0x00001000;
	public static int NVC_OSD_CAP                = 0x00002000;
	public static int NVC_MD_CAP                 = 0x00004000;
	public static int NVC_OD_CAP                 = 0x00008000;
	public static int NVC_DI_CAP                 = 0x00010000;
	public static int NVC_DO_CAP                 = 0x00020000;
	public static int NVC_RTSP_CAP               = 0x00040000;
	public static int NVC_UPNP_CAP               = 0x00080000;
	public static int NVC_LOCAL_STORE_CAP        = 0x00100000;
	public static int NVC_CLOUD_STORE_CAP        = 0x00200000;
	public static int NVC_PLAY_AUDIO_CAP         = 0x00400000;
	public static int NVC_SWITCH_STREAM_CAP      = 0x00800000;
	public static int NVC_TWOWAY_AUDIO_CAP       = 0x01000000;
	public static int NVC_DOORLOCK_CAP           = 0x02000000; 
	public static int NVC_SPEAKER_VOLUME_CAP	 = 0x04000000;

	// video ability
	public static int VIC_BRIGHTNESS             = 0x00000001;
	public static int VIC_CONTRAST               = 0x00000002;
	public static int VIC_SATURATION             = 0x00000004;
	public static int VIC_HUE                    = 0x00000008;
	public static int VIC_MIRROR                 = 0x00000010;
	public static int VIC_FLIP                   = 0x00000020;
	public static int VIC_PWDFREQ                = 0x00000040;

	// TCL camera ability
	public static int TCL_BROADCAST_ALARM        = 0x00000001;

	// keys of the video and TCL abilities in the map of analyseDeviceAbility (their bits reuse the camera bits)
	public static int VIC_KEY                    = 0x08000000;
	/**
	 * Both keys sit above the highest camera bit 0x04000000 and differ from each other, so ORing
	 * one with a small bit gives a key no other group uses, e.g. 0x10000001 for the broadcast
	 * alarm.
	 */
	public static int TCL_KEY                    = 0x10000000;

	/**
	 * Bits the analyse methods iterate; they stay empty until initAbilitySet or the matching init
	 * method fills them, and nothing here ever clears them.
	 */
	private static Set<Integer> nvcAbilitySet;
	private static Set<Integer> vicAbilitySet;
	private static Set<Integer> tclAbilitySet;

	static {
		nvcAbilitySet = new HashSet<Integer>();
		vicAbilitySet = new HashSet<Integer>();
		tclAbilitySet = new HashSet<Integer>();
	}

	/**
	 * Fills a set only while it is empty, so calling this before every analysis does nothing after
	 * the first call, whatever the order.
	 */
	public static void initAbilitySet() {
		if (nvcAbilitySet.isEmpty())
			initNvcAbilitySet();
		if (vicAbilitySet.isEmpty())
			initVicAbilitySet();
		if (tclAbilitySet.isEmpty())
			initTclAbilitySet();
	}

	/**
	 * Calling this again on a filled set changes nothing, because a Set ignores duplicate values.
	 */
	public static void initNvcAbilitySet() {
		nvcAbilitySet.add(NVC_VIDEO_CAP);
		nvcAbilitySet.add(NVC_AUDIO_CAP);
		nvcAbilitySet.add(NVC_TALK_CAP);
		nvcAbilitySet.add(NVC_SNAP_CAP);
		nvcAbilitySet.add(NVC_ETH_CAP);
		nvcAbilitySet.add(NVC_WIFI_CAP);
		nvcAbilitySet.add(NVC_PTZ_CAP);
		nvcAbilitySet.add(NVC_QRCODE_WIFI_CFG_CAP);
		nvcAbilitySet.add(NVC_MUSIC_WIFI_CFG_CAP);
		nvcAbilitySet.add(NVC_IRC_CAP);
		nvcAbilitySet.add(NVC_NL_CAP);
		nvcAbilitySet.add(NVC_TH_CAP);
		nvcAbilitySet.add(NVC_VMASK_CAP);
		nvcAbilitySet.add(NVC_OSD_CAP);
		nvcAbilitySet.add(NVC_MD_CAP);
		nvcAbilitySet.add(NVC_OD_CAP);
		nvcAbilitySet.add(NVC_DI_CAP);
		nvcAbilitySet.add(NVC_DO_CAP);
		nvcAbilitySet.add(NVC_RTSP_CAP);
		nvcAbilitySet.add(NVC_UPNP_CAP);
		nvcAbilitySet.add(NVC_LOCAL_STORE_CAP);
		nvcAbilitySet.add(NVC_CLOUD_STORE_CAP);
		nvcAbilitySet.add(NVC_PLAY_AUDIO_CAP);
		nvcAbilitySet.add(NVC_SWITCH_STREAM_CAP);
		nvcAbilitySet.add(NVC_TWOWAY_AUDIO_CAP);
		nvcAbilitySet.add(NVC_DOORLOCK_CAP);
		nvcAbilitySet.add(NVC_SPEAKER_VOLUME_CAP);
	}
	
	public static void initVicAbilitySet() {
		vicAbilitySet.add(VIC_BRIGHTNESS);
		vicAbilitySet.add(VIC_CONTRAST);
		vicAbilitySet.add(VIC_SATURATION);
		vicAbilitySet.add(VIC_HUE);
		vicAbilitySet.add(VIC_MIRROR);
		vicAbilitySet.add(VIC_FLIP);
		vicAbilitySet.add(VIC_PWDFREQ);
	}

	public static void initTclAbilitySet() {
		tclAbilitySet.add(TCL_BROADCAST_ALARM);
	}

	/**
	 * Judge whether device has the some ability
	 * @param deviceAbilityInt device ability bits
	 * @param abilityInt single ability
	 * @return true if all bits of abilityInt are set in deviceAbilityInt
	 */
	public static boolean judgeAbility(int deviceAbilityInt, int abilityInt) {
		// XOR keeps only the bits of abilityInt that are missing from the device mask, so zero
		// means they are all present. With the sample mask 523 (0x20B), SNAP 0x8 gives 8^8 = 0,
		// which is true, and TALK 0x4 gives 0^4 = 4, which is false. An abilityInt of 0 always
		// yields true.
		return ((deviceAbilityInt & abilityInt) ^ abilityInt) == 0 ? true : false;
	}

	/*example device ability {"CN":523,"VI":13}*/
	/**
	 * Analysis device ability
	 * @param deviceAbilities json format string, including all ability
	 * @return key-value pair, include all ability (video ones at VIC_KEY | bit, TCL ones at TCL_KEY | bit)
	 */
	public static SparseBooleanArray analyseDeviceAbility(String deviceAbilities) {
		// Null input, malformed JSON, or a key whose value can't be read as an int all end in the
		// null return below rather than an empty map.
		if (deviceAbilities != null) {
			try {
				// Masks default to 0, so a missing key still produces entries for that group, all
				// false.
				int cameraAbility = 0;
				int visualAbility = 0;
				int tclAbility    = 0;
				JSONObject deviceAbilityJson = new JSONObject(deviceAbilities);
				if (deviceAbilityJson.has("CN"))
					cameraAbility = deviceAbilityJson.getInt("CN");
				if (deviceAbilityJson.has("VI"))
					visualAbility = deviceAbilityJson.getInt("VI");
				if (deviceAbilityJson.has("TCL"))
					tclAbility = deviceAbilityJson.getInt("TCL");
				
				// Must run before the analyse calls, which loop over the static sets and would add
				// nothing while those sets are empty.
				initAbilitySet();
				SparseBooleanArray abilityMap = new SparseBooleanArray();
				analyseNvcAbility(abilityMap, cameraAbility);
				analyseVicAbility(abilityMap, visualAbility);
				analyseTclAbility(abilityMap, tclAbility);
				return abilityMap;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static void analyseNvcAbility(SparseBooleanArray abilityMap, int nvcAbilityInt) {
		// Camera bits are used as keys unchanged, so callers look them up with the bare constant.
		for (int ability : nvcAbilitySet) {
			abilityMap.put(ability, judgeAbility(nvcAbilityInt, ability));
		}
	}

	public static void analyseVicAbility(SparseBooleanArray abilityMap, int vicAbilityInt) {
		for (int ability : vicAbilitySet) {
			// With VI = 13 (0xD), brightness 0x1, saturation 0x4 and hue 0x8 come out true and
			// contrast 0x2 false. Brightness is stored at key 0x08000001, apart from NVC_VIDEO_CAP
			// at 0x1.
			abilityMap.put(VIC_KEY | ability, judgeAbility(vicAbilityInt, ability));
		}
	}
	
	public static void analyseTclAbility(SparseBooleanArray abilityMap, int tclAbilityInt) {
		for (int ability : tclAbilitySet) {
			abilityMap.put(TCL_KEY | ability, judgeAbility(tclAbilityInt, ability));
		}
	}
}
