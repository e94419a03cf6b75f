package com.melsatra.app;

/** device types by firmware: "QK190-0930" = model QK190, version 0930; models QK19x are door bells */
public class DeviceType {
    public static final String DOORBELL_MODEL_PREFIX = "QK19";

    public static boolean isDoorBell(String firmware) {
        return firmware != null && firmware.startsWith(DOORBELL_MODEL_PREFIX);
    }
}
