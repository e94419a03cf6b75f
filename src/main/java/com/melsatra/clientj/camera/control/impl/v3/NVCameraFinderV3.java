/*
 * Looks for cameras on the local network by running one UDP exchange of a ClientSearchReq. A plain
 * search reports every ClientSearchAck as a found device until the time runs out. A config listen
 * reports the first ack as a finished Wi-Fi setup and then ends. Either start call stops the
 * running exchange first, and all callbacks run on the exchange's worker thread.
 */
package com.melsatra.clientj.camera.control.impl.v3;

import com.melsatra.clientj.camera.NVCameraControlFactory;
import com.melsatra.clientj.camera.cmdunit.CmdUnitConstants;
import com.melsatra.clientj.camera.cmdunit.ack.ClientSearchAck;
import com.melsatra.clientj.camera.cmdunit.req.ClientSearchReq;
import com.melsatra.clientj.camera.control.NVCameraFinderCallbackInterf;
import com.melsatra.clientj.camera.control.NVCameraFinderInterf;
import com.melsatra.clientj.shade.org.json.JSONObject;

import java.util.List;

/**
 * 局域网摄像头搜索: UDP 发到 camera.search.host/port, 每个应答都报给回调 (列表自己去重)
 */
public class NVCameraFinderV3 extends NVCameraUdpExchange implements NVCameraFinderInterf {
    private final NVCameraFinderCallbackInterf callback;
    /**
     * Set in begin before the worker thread starts, and read in onAnswer to decide which callback
     * an ack goes to.
     */
    private boolean listenOnConfig;

    public NVCameraFinderV3(NVCameraFinderCallbackInterf callback) {
        this.callback = callback;
    }

    @Override
    public void startSearch(int seconds, List<String> serialNumbers) {
        ClientSearchReq req = new ClientSearchReq();
        // A null list sends the request with no serial numbers added.
        if (serialNumbers != null)
            req.serialNumbers.addAll(serialNumbers);
        begin(req, seconds);
    }

    @Override
    public void startListenOnConfig(int seconds) {
        ClientSearchReq req = new ClientSearchReq();
        req.onlyConfigured = true;
        begin(req, seconds);
    }

    private synchronized void begin(ClientSearchReq req, int seconds) {
        stop();
        listenOnConfig = req.onlyConfigured;
        start(NVCameraControlFactory.getAddress("camera.search"), req.writeToJSON(), seconds);
    }

    @Override
    protected boolean onAnswer(JSONObject answer) {
        if (CmdUnitConstants.parseUnitType(answer) != CmdUnitConstants.CLIENT_SEARCH_ACK)
            return false;
        ClientSearchAck ack = new ClientSearchAck();
        ack.readFromJSON(answer);
        if (listenOnConfig) {
            callback.onConfigSucc(ack.serialNumber, ack.wifiSSID);
            // Returning true ends the exchange, so only the first ack is reported and onSearchEnd
            // follows right after it.
            return true;
        }
        callback.onDeviceFound(ack.toNode());
        // Returning false keeps a search running for its full time, so every ack is reported,
        // including repeats from the same camera.
        return false;
    }

    @Override
    protected void onStart() {
        callback.onSearchStart();
    }

    @Override
    protected void onEnd() {
        callback.onSearchEnd();
    }
}
