/*
 * Holds a camera's LAN search reply read from JSON and turns it into a device node marked online
 * and reachable locally.
 */
package com.melsatra.clientj.camera.cmdunit.ack;

import com.melsatra.clientj.shade.org.json.JSONObject;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;

/**
 * 局域网搜索应答: 摄像头的序列号, 名称, 固件, 中转地址, 所连 Wi-Fi; configured 表示刚完成 Wi-Fi 配置
 */
public class ClientSearchAck {
    public String serialNumber;
    public String deviceName;
    public String currentFirmware;
    public String serverAddr;
    public String wifiSSID;
    public boolean configured;

    public void readFromJSON(JSONObject json) {
        // serialNumber is required, since getString throws when it is absent. The other strings
        // fall back to null and configured falls back to false.
        serialNumber = json.getString("serialNumber");
        deviceName = json.optString("deviceName", null);
        currentFirmware = json.optString("currentFirmware", null);
        serverAddr = json.optString("serverAddr", null);
        wifiSSID = json.optString("wifiSSID", null);
        configured = json.optBoolean("configured");
    }

    /** 局域网内找到的设备节点 */
    public NVDeviceNode toNode() {
        NVDeviceNode node = new NVDeviceNode();
        node.serialNumber = serialNumber;
        node.deviceName = deviceName;
        node.currentFirmware = currentFirmware;
        // The camera's reported server address becomes the node's local address, not its server
        // address.
        node.localAddr = serverAddr;
        node.wifiSSID = wifiSSID;
        node.online = true;
        node.reachable = NVDeviceNode.NodeReachable.LOCAL;
        return node;
    }
}
