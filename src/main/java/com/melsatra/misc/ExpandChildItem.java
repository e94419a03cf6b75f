package com.melsatra.misc;

import com.melsatra.common.webapi.pojo.device.NVDeviceEventV2;

/** One event picture of an alarm, with its "selected for delete" mark. */
public class ExpandChildItem {

    private final NVDeviceEventV2 event;

    private boolean del;

    public ExpandChildItem(NVDeviceEventV2 event) {
        this.event = event;
    }

    public NVDeviceEventV2 getEvent() {
        return event;
    }

    public boolean getDel() {
        return del;
    }

    public void setDel(boolean del) {
        this.del = del;
    }
}
