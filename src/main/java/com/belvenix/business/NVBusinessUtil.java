/*
 * Checks a camera name's trimmed length against the BusinessConstants bounds and returns a code,
 * and reads a version number out of a firmware string, with 0 when it can't be read.
 */
package com.belvenix.business;

/**
 * 业务规则校验
 */
public class NVBusinessUtil {
    public static final int CODE_OK = 0;
    public static final int CODE_CAMERANAME_EMPTY = 21;
    public static final int CODE_CAMERANAME_TOO_LONG = 22;

    /** 摄像头名称: 去掉首尾空白后 1..20 个字符; 0 表示有效 */
    public static int validateCameraName(String name) {
        // A null name is treated as empty, so it yields CODE_CAMERANAME_EMPTY.
        String n = name == null ? "" : name.trim();
        if (n.length() < BusinessConstants.NV_CAMERANAME_MIN_LENGTH)
            return CODE_CAMERANAME_EMPTY;
        if (n.length() > BusinessConstants.NV_CAMERANAME_MAX_LENGTH)
            return CODE_CAMERANAME_TOO_LONG;
        return CODE_OK;
    }

    /** 固件版本号: 固件串第 6..10 位的数字, 如 "0800010801..." 得 801; 解析不了时为 0 */
    public static int getCameraRomVerNum(String currentFirmware) {
        try {
            // Takes the four characters at indices 6 to 9; a null string, one shorter than 10
            // characters, or text that parseInt rejects throws here and ends up as 0.
            return Integer.parseInt(currentFirmware.substring(6, 10));
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
