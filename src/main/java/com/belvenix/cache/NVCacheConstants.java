/*
 * Builds cache key strings by filling the single placeholder of one fixed format per kind of entry
 * with String.format, and the private constructor stops anyone creating an instance. V4 keys put
 * the device number before a suffix, while V5 keys put a prefix before the serial number, so the
 * two forms never collide: makeJPushV4Key(42) gives "42_JPUSH" and makeJPushV5Key("ab") gives
 * "jpush:ab".
 */
package com.belvenix.cache;

/**
 * 缓存相关内部操作常量类
 */
public class NVCacheConstants {

	/**
	 * no instance
	 */
	private NVCacheConstants() {
	}

	private static final String FORMAT_TOKEN = "uit:%s";
	/**
	 * For root "u1" this gives "uit:u1_*". The "*" acts as a wildcard only where the string is
	 * used as a match pattern.
	 */
	private static final String FORMAT_TOKEN_ROOT_PATTERN = "uit:%s_*";
	private static final String FORMAT_USER_PASSWORD_RESET_CODE = "uprc:%s";
	private static final String FORMAT_USER_PASSWORD_RESET_MARK = "uprm:%s";
	private static final String FORMAT_DEVICE_SHARE_CODE = "dsc:%s";

	private static final String FORMAT_JPUSH_KEY_V4 = "%s_JPUSH";
	private static final String FORMAT_JPUSH_KEY_V5 = "jpush:%s";

	private static final String FORMAT_TOPIC_ARN_KEY_V4 = "%s_TOPICARN";
	private static final String FORMAT_TOPIC_ARN_KEY_V5 = "topicarn:%s";

	private static final String FORMAT_PROPERTY_KEY = "%s_PROPERTIES";
	private static final String FORMAT_JPUSH_TAG_V5 = "jpushtag_%s";

	public static String makeTokenKeyByToken(String token) {
		// A null token is formatted as the text "null", which gives "uit:null" rather than an
		// exception.
		return String.format(FORMAT_TOKEN, token);
	}

	public static String makeTokenRootPatternByRoot(String root) {
		return String.format(FORMAT_TOKEN_ROOT_PATTERN, root);
	}

	public static String makeUPRMKeyByUserID(long userID) {
		// The user ID is written in decimal, so 7 gives "uprm:7".
		return String.format(FORMAT_USER_PASSWORD_RESET_MARK,
				String.valueOf(userID));
	}

	public static String makeUserPasswordResetCode(String code) {
		return String.format(FORMAT_USER_PASSWORD_RESET_CODE, code);
	}

	public static String makeDeviceShareCode(String code) {
		return String.format(FORMAT_DEVICE_SHARE_CODE, code);
	}

	public static String makeJPushV5Key(String serialNumber) {
		return String.format(FORMAT_JPUSH_KEY_V5, serialNumber);
	}

	public static String makeJPushV4Key(long deviceID) {
		// %s writes a long as plain decimal digits with no grouping.
		return String.format(FORMAT_JPUSH_KEY_V4, deviceID);
	}

	public static String makePNSV5Key(String serialNumber) {
		return String.format(FORMAT_TOPIC_ARN_KEY_V5, serialNumber);
	}

	public static String makePNSV4Key(long deviceID) {
		return String.format(FORMAT_TOPIC_ARN_KEY_V4, deviceID);
	}

	/**
	 * The property key has no V5 form and uses the same id-then-suffix shape as the V4 keys.
	 */
	public static String makePropertyKey(long deviceID) {
		return String.format(FORMAT_PROPERTY_KEY, deviceID);
	}

	public static String makeJPushV5Tag(String serialNumber) {
		// The tag joins with an underscore, not a colon, so "ab" gives "jpushtag_ab", which is
		// unlike the key "jpush:ab".
		return String.format(FORMAT_JPUSH_TAG_V5, serialNumber);
	}

}
