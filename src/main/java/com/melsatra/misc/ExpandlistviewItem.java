package com.melsatra.misc;

import com.melsatra.common.webapi.pojo.device.NVDeviceAlarms;
import com.melsatra.common.webapi.pojo.device.NVDeviceEventV2;

import java.util.ArrayList;
import java.util.List;

/** One alarm (a group of the day view) with its event pictures once loaded. */
public class ExpandlistviewItem {

    private final NVDeviceAlarms alarm;

    private final List<ExpandChildItem> list = new ArrayList<ExpandChildItem>();

    /** the whole alarm is selected for delete */
    public boolean needDel;

    /** the list is in edit (delete) mode */
    public boolean modeDel;

    /** the group was expanded: its child view must show (and if need be load) the events */
    public boolean needUpadteData;

    public ExpandlistviewItem(NVDeviceAlarms alarm) {
        this.alarm = alarm;
    }

    public NVDeviceAlarms getNVDeviceAlarm() {
        return alarm;
    }

    public List<ExpandChildItem> getList() {
        return list;
    }

    public void updateList(List<NVDeviceEventV2> events) {
        list.clear();
        for (NVDeviceEventV2 e : events) {
            list.add(new ExpandChildItem(e));
        }
    }
}
