/*
 * Broadcasts a Wi-Fi config condition (key, op, value) over UDP for the given number of seconds
 * and reports each camera that acks it, once per serial number per broadcast. onAnswer never ends
 * the exchange early, so it runs until the time is up or until onStop is called.
 */
package com.melsatra.clientj.camera.control.impl.v3.wificonfig;

import com.melsatra.clientj.camera.NVCameraControlFactory;
import com.melsatra.clientj.camera.cmdunit.CmdUnitConstants;
import com.melsatra.clientj.camera.cmdunit.ack.ClientBroadcastWiFiConfigAck;
import com.melsatra.clientj.camera.cmdunit.req.ClientBroadcastWiFiConfigReq;
import com.melsatra.clientj.camera.control.impl.v3.NVCameraUdpExchange;
import com.melsatra.clientj.shade.org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Wi-Fi 配置广播: 把二维码的条件(如 config.keyid equal keyid)用 UDP 发到 camera.wificonfig.host/port,
 * 扫过该二维码的摄像头回送 keysecret
 */
public class NVCameraWifiConfigV3 extends NVCameraUdpExchange {
    private final NVCameraWificonfigCallback callback;
    /**
     * Serial numbers already reported in the current broadcast; the set is cleared when a new
     * broadcast starts.
     */
    private final Set<String> acked = new HashSet<String>();

    public NVCameraWifiConfigV3(NVCameraWificonfigCallback callback) {
        this.callback = callback;
    }

    public synchronized void brocastConfigToCamera(int waitSeconds, String key, String op, String value) {
        stop();
        acked.clear();
        ClientBroadcastWiFiConfigReq req = new ClientBroadcastWiFiConfigReq();
        req.key = key;
        req.op = op;
        req.value = value;
        start(NVCameraControlFactory.getAddress("camera.wificonfig"), req.writeToJSON(), waitSeconds);
    }

    /**
     * Stopping this way does not call configStop, since onEnd is skipped when stop closes the
     * socket.
     */
    public void onStop() {
        stop();
    }

    @Override
    protected boolean onAnswer(JSONObject answer) {
        if (CmdUnitConstants.parseUnitType(answer) != CmdUnitConstants.CLIENT_BROADCAST_WIFI_CONFIG_ACK)
            return false;
        ClientBroadcastWiFiConfigAck ack = new ClientBroadcastWiFiConfigAck();
        ack.readFromJSON(answer);
        // add returns false for a serial number seen before, so repeated acks from one camera are
        // dropped.
        if (acked.add(ack.serialNumber))
            callback.configScuessComplete(ack.toNode(), ack);
        return false;
    }

    @Override
    protected void onStart() {
        callback.start();
    }

    @Override
    protected void onEnd() {
        callback.configStop();
    }
}
