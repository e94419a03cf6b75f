package com.melsatra.manager;

import com.melsatra.common.webapi.pojo.device.NVServiceInfo;

/** keeps the service info of the device whose cloud videos were asked for last */
public class NVPayManager {
    static NVPayManager instance = new NVPayManager();
    NVServiceInfo       info;

    public static NVPayManager getInstanc() {
        return instance;
    }

    public void setNVServiceInfo(NVServiceInfo info) {
        this.info = info;
    }

    public NVServiceInfo getNVServiceInfo() {
        return info;
    }

    /** the device of the current service info, else NVAppManager's current device, else 0 */
    public long getDeviceID() {
        if (info != null && info.deviceID != 0)
            return info.deviceID;
        return NVAppManager.getInstance().getCurrentDeviceNode() != null ? NVAppManager.getInstance().getCurrentDeviceNode().deviceID : 0;
    }
}
