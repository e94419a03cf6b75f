/*
 * Live cloud state of a device. NVDeviceNode.mergeLiveInfo always copies online and upnpEnabled,
 * but copies the strings only when they are not null.
 */
package com.melsatra.common.webapi.pojo.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NVDeviceLiveinfo {

    @JsonProperty("online")
    public boolean online;

    @JsonProperty("upnpEnabled")
    public boolean upnpEnabled;

    @JsonProperty("serverAddr")
    public String serverAddr;

    @JsonProperty("currentFirmware")
    public String currentFirmware;

    @JsonProperty("wifiSSID")
    public String wifiSSID;
}
