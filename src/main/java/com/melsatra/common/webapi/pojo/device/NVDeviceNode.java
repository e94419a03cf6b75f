package com.melsatra.common.webapi.pojo.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NVDeviceNode {

    /** how the app reaches the device: found on the LAN, listed by the cloud, or both */
    public enum NodeReachable {
        LOCAL,
        CLOUD,
        BOTH_CLOUD_LOCAL,
    }

    @JsonProperty("serialNumber")
    public String serialNumber;

    @JsonProperty("deviceID")
    public long deviceID;

    @JsonProperty("deviceName")
    public String deviceName;

    @JsonProperty("ownerID")
    public long ownerID;

    @JsonProperty("online")
    public boolean online;

    @JsonProperty("upnpEnabled")
    public boolean upnpEnabled;

    @JsonProperty("unread")
    public int unread;

    @JsonProperty("currentFirmware")
    public String currentFirmware;

    /** "host:port" of the transfer server, null for a device known only on the LAN */
    @JsonProperty("serverAddr")
    public String serverAddr;

    /** "host:port" of the device on the LAN, set by the camera finder */
    @JsonProperty("localAddr")
    public String localAddr;

    @JsonProperty("wifiSSID")
    public String wifiSSID;

    @JsonProperty("reachable")
    public NodeReachable reachable = NodeReachable.CLOUD;

    public NVDeviceNode copyNode(NVDeviceNode src) {
        serialNumber = src.serialNumber;
        deviceID = src.deviceID;
        deviceName = src.deviceName;
        ownerID = src.ownerID;
        online = src.online;
        upnpEnabled = src.upnpEnabled;
        unread = src.unread;
        currentFirmware = src.currentFirmware;
        serverAddr = src.serverAddr;
        localAddr = src.localAddr;
        wifiSSID = src.wifiSSID;
        reachable = src.reachable;
        return this;
    }

    /** this node with the cloud's live state of the device */
    public NVDeviceNode mergeLiveInfo(NVDeviceLiveinfo info) {
        online = info.online;
        upnpEnabled = info.upnpEnabled;
        if (info.serverAddr != null) {
            serverAddr = info.serverAddr;
        }
        if (info.currentFirmware != null) {
            currentFirmware = info.currentFirmware;
        }
        if (info.wifiSSID != null) {
            wifiSSID = info.wifiSSID;
        }
        return this;
    }

    /**
     * A new node of this one and a newer sighting of the same device: the cloud side gives the ids, name, owner
     * and server address, the LAN side its local address; a node seen both ways is BOTH_CLOUD_LOCAL.
     */
    public NVDeviceNode mergeNode(NVDeviceNode other) {
        NVDeviceNode n = new NVDeviceNode().copyNode(this);
        boolean otherCloud = other.reachable != NodeReachable.LOCAL;
        boolean otherLocal = other.reachable != NodeReachable.CLOUD;
        if (otherCloud || n.deviceID == 0) {
            n.deviceID = other.deviceID;
            n.ownerID = other.ownerID;
            n.unread = other.unread;
            n.serverAddr = other.serverAddr;
        }
        if (other.deviceName != null && (otherCloud || n.deviceName == null)) {
            n.deviceName = other.deviceName;
        }
        if (otherLocal && other.localAddr != null) {
            n.localAddr = other.localAddr;
        }
        if (other.currentFirmware != null) {
            n.currentFirmware = other.currentFirmware;
        }
        if (other.wifiSSID != null) {
            n.wifiSSID = other.wifiSSID;
        }
        if (reachable == other.reachable) {
            n.online = other.online;
            n.upnpEnabled = other.upnpEnabled;
        } else {
            n.online = online || other.online;
            n.upnpEnabled = upnpEnabled || other.upnpEnabled;
            n.reachable = NodeReachable.BOTH_CLOUD_LOCAL;
        }
        return n;
    }
}
