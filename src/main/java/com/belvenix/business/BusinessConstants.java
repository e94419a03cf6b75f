/*
 * Holds the shared codes, size limits, key strings, regular expressions and cipher-suite lists for
 * the business layer as static fields, with no methods and no state that changes. The int and
 * String fields are compile-time constants, so Java copies their values into each class that uses
 * them: after a value changes, every such class must be recompiled to see it. The two String
 * arrays are not copied in this way and are read at run time. Groups reuse the same numbers and
 * strings with different meanings, so a value is only meaningful alongside its group.
 */
package com.belvenix.business;

/**
 * 业务模块常量类
 */
public class BusinessConstants {

	// 连接模式
	public static final int CONNECT_MODE_UNKNOWN = -1;
	/**
	 * Connect modes run from -1 (unknown) to 3 (failed). They are a separate scale from the
	 * session types below, where 1 means TCP LAN rather than UDP, so the two groups must not be
	 * mixed.
	 */
	public static final int CONNECT_MODE_TCPLAN = 0;
	public static final int CONNECT_MODE_UDP = 1;
	public static final int CONNECT_MODE_TCPTRAN = 2;
	public static final int CONNECT_MODE_FAILED = 3;
	// 会话类型
	public static final int SESSION_TYPE_TCPLAN = 1;
	/**
	 * Session types step by ten (1, 11, 21, 31), so no session type has the same value as a
	 * connect mode from 0 to 3.
	 */
	public static final int SESSION_TYPE_UDPNAT = 11;
	public static final int SESSION_TYPE_TCPTRA = 21;
	public static final int SESSION_TYPE_TCPUPNP = 31;

	// 音视频模式
	public static final int AV_MODE_UNKNOWN = 0;
	/**
	 * AV mode 0 means unknown, so an int field left at Java's default of zero reads as unknown.
	 */
	public static final int AV_MODE_VIDEO_AUDIO = 1;
	public static final int AV_MODE_VIDEO_ONLY = 2;
	public static final int AV_MODE_AUDIO_ONLY = 3;
	public static final int AV_MODE_NO_AV = 4;

	// 命令类型
	public final static int NPT_CAMERA = 0x02;
	/**
	 * Packet type codes are in hex: 0x04 is 4 and 0x05 is 5.
	 */
	public final static int NPT_VIDEO_DATA = 0x04;
	public final static int NPT_AUDIO_DATA = 0x05;

	// 命令类型
	public final static int CPT_VIDEO_INFO = 0x0010;
	public final static int CPT_VIDEO_SELECT = 0x0012;
	public final static int NETVIEW_CAMERA_ENCFLAG = 0x11;

	public static final int NETVIEW_MAXID_SIZE = 16; // 最大ID大小
	/**
	 * An MD5 digest is 16 bytes, and at two hex characters per byte that gives 32 characters.
	 */
	public static final int NETVIEW_MD5SUM_SIZE = 32; // MD5校验和大小（32个16进制字符）
	public static final int NETVIEW_UUID_SIZE = 16; // UUID大小
	public static final int NETVIEW_DESKEY_SIZE = 8; // DES密钥大小

	/**
	 * These bounds repeat the {3,20} quantifier in NV_USERNAME_PATTERN, so the two must change
	 * together. In Java, \w without the UNICODE_CHARACTER_CLASS flag matches only ASCII letters,
	 * digits and underscore.
	 */
	public static final int NV_USERNAME_MIN_LENGTH = 3;
	public static final int NV_USERNAME_MAX_LENGTH = 20;
	/**
	 * 
	 * username should be composed of [a-z][A-Z][0-9]_-
	 */
	public static final String NV_USERNAME_PATTERN = "^[\\w-]{3,20}$";

	/**
	 * The email pattern does not check these bounds, so 5 to 64 must be tested separately. Its
	 * lookahead comes after the @, so it rejects ".." only in the domain part. The domain and
	 * top-level groups list only lowercase letters, so an uppercase domain fails unless the input
	 * is lowercased first.
	 */
	public static final int NV_EMAIL_MIN_LENGTH = 5;
	public static final int NV_EMAIL_MAX_LENGTH = 64;
	/**
	 * 
	 * valid email: user@example.com hello.user@example.com.hk valid top level domain
	 * length: min 2 (eg: .cc) max 6 (eg: .museum) invalid email: user@example..com
	 */
	public static final String NV_EMAIL_PATTERN = "^([\\w\\.\\+-]+)@(?!.*\\.\\.)([\\da-z\\.-]+)\\.([a-z\\.]{2,6})$";

	/**
	 * The pattern needs only six or more characters other than line terminators. The maximum of 20
	 * is not part of it.
	 */
	public static final int NV_PASSWORD_MIN_LENGTH = 6;
	public static final int NV_PASSWORD_MAX_LENGTH = 20;
	/**
	 * 
	 * password should be composed of all chars
	 */
	public static final String NV_PASSWORD_PATTERN = "^.{6,}$";

	public static final int NV_CAMERAID_MIN_LENGTH = 1;
	public static final int NV_CAMERAID_MAX_LENGTH = 20;
	public static final int NV_CAMERANAME_MIN_LENGTH = 1;
	public static final int NV_CAMERANAME_MAX_LENGTH = 20;

	//原来的bucket
	public static final String OLD_MOTION_BUCKET= "mynetvue-motioncapture-us";
	//通用储存bucket
	public static final String QSEE_MOTION_BUCKET= "01.en.qsee.eview.mc";

	// 支持本地播放的ROM版本号
	public static final int SUPPORT_LOCAL_PLAY_ROM_NUMBER = 801;

	// get camera setting key
	public static final String NETVIEW_KEY_CLIENTGET_CAMERA_COMMONDATA_TOROMVER = "torom";
	/**
	 * The short strings are the key text itself. Renaming a constant is harmless, but changing its
	 * value changes which key is read.
	 */
	public static final String NETVIEW_KEY_CLIENTGET_CAMERA_COMMONDATA_CURRROMVER = "curom";

	public static final String NETVIEW_KEY_CLIENTGET_CAMERA_COMMONDATA_AUTHTOKEN = "autht";
	public static final String NETVIEW_KEY_CLIENTGET_CAMERA_COMMONDATA_APPSERVER = "apps";
	public static final String NETVIEW_KEY_CLIENTGET_CAMERA_COMMONDATA_IRSETTING = "ir";
	public static final String NETVIEW_KEY_CLIENTGET_CAMERA_COMMONDATA_NLSETTING = "nl";
	public static final String NETVIEW_KEY_CLIENTGET_CAMERA_COMMONDATA_STORAGE = "stor";

	public static final String NETVIEW_KEY_CLIENTGET_CAMERA_COMMONDATA_ISONLINE = "online";
	public static final String NETVIEW_KEY_CLIENTGET_CAMERA_COMMONDATA_LANADDR = "lana";
	public static final String NETVIEW_KEY_CLIENTGET_CAMERA_COMMONDATA_MODULE_SETTING = "mods";
	/**
	 * Locale codes are two lowercase letters.
	 */
	public static final String CLIENT_LOCALE_EN="en";
	public static final String CLIENT_LOCALE_CN="cn";

	//cloud ssl cipher suites
	 public static final String[] ANDROID_SUPPORTED_CIPHER_SUITES = {
			 "TLS_RSA_WITH_AES_256_CBC_SHA",
			 "TLS_DHE_RSA_WITH_AES_256_CBC_SHA"
	 };
	 /**
	  * Both suites in the Android list also appear in this server list, so either one is accepted.
	  */
	 public static final String[] SERVER_ACCEPTED_CIPHER_SUITES = {
			 "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
			 "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
			 "TLS_RSA_WITH_AES_256_CBC_SHA",
			 "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA",
			 "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA",
			 "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
			 "TLS_DHE_DSS_WITH_AES_256_CBC_SHA"
	 };

	/**
	 * The PREROM and PREID tables give different codes for the same device kind. For example, PTZ
	 * is "03" as a ROM prefix but "04" as an ID prefix, and "03" in the ID table belongs to the
	 * NVR box, so the tables must not be swapped.
	 */
	public static final String PREROM_CAMERA_1_VIDEO = "00";
	public static final String PREROM_CAMERA_2_AV_IR = "01";
	public static final String PREROM_CAMERA_3_PTZ = "03";
	public static final String PREROM_CAMERA_3_AV_HD = "08";


	public static final String PREROM_ROBOT_1_CAR = "05";
    
	public static final String PREROM_CAMERA_4_BABY = "04";
	public static final String PREROM_CAMERA_5_BABY = "06";
    public static final String PREROM_CAMERA_6_PHONE = "07";
	
    public static final String PREROM_BOX_1_NVR = "02";
    
    public static final String PREROM_WATCHLIGHT_1 = "09";
    
    /**
     * ID prefixes run "01" to "08", each used once.
     */
    public static final String PREID_CAMERA_1_VIDEO = "01";
    public static final String PREID_CAMERA_2_AV_IR = "02";
    public static final String PREID_CAMERA_3_PTZ = "04";

    public static final String PREID_ROBOT_1_CAR = "06";

    public static final String PREID_CAMERA_4_BABY = "05";
    public static final String PREID_CAMERA_5_BABY = "07";
    public static final String PREID_CAMERA_6_PHONE = "08";

    public static final String PREID_BOX_1_NVR = "03";

    
    /**
     * The phone camera uses this letter prefix instead of a two-digit PREID code.
     */
    public static final String PHONE_CAMERA_ID_PREFIX = "NVPCAM";

    /**
	 * maintain client ID 
	 * */
    public static final String DEFAULT_CLIENT_UCID = "90cedab5e3";
}
