/*
 * Tracks whether a device comes online after Wi-Fi configuration and reports each stage to a
 * subclass through abstract UI hooks. A node marked LOCAL is watched by a camera finder listening
 * on the local network, and any other node is polled through the REST live-info call every 6000
 * ms. A separate broadcast path pushes a QR-code key to cameras through a Wi-Fi config object. The
 * finder and config callbacks go through private helpers that post onto the activity's UI thread.
 * finish stops every mechanism that was started.
 */
package com.melsatra.manager;

import android.app.Activity;

import com.melsatra.clientj.camera.NVCameraControlFactory;
import com.melsatra.clientj.camera.cmdunit.ack.ClientBroadcastWiFiConfigAck;
import com.melsatra.clientj.camera.control.NVCameraFinderCallbackInterf;
import com.melsatra.clientj.camera.control.NVCameraFinderInterf;
import com.melsatra.clientj.camera.control.impl.v3.wificonfig.NVCameraWifiConfigV3;
import com.melsatra.clientj.camera.control.impl.v3.wificonfig.NVCameraWificonfigCallback;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetDeviceLiveinfoRequest;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceLiveinfoResponse;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;

import org.json.JSONException;

/**
 * 
 * 设备配置管理器
 * 
 */
public abstract class NVDeviceConfigManager {

    /**
     * Created on the first brocastWiFiQRCodeConfig call and reused after that; finish stops it
     * only if it exists.
     */
    private NVCameraWifiConfigV3 cameraWifiConfigV3;
    /**
     * Created on the first LOCAL-mode detection and reused by later detections.
     */
    private NVCameraFinderInterf cameraFinder;
    
    /**
     * Node being watched; set by detectDeviceIsOnline and read by the poller on every cycle.
     */
    private NVDeviceNode currNode;

    /**
     * Broadcast-config events; success carries the node and ack but no device id or SSID.
     */
    NVCameraWificonfigCallback configCallback = new NVCameraWificonfigCallback() {

        @Override
        public void configStop() {
            onUIConfigStop();
        }

        @Override
        public void configScuessComplete(NVDeviceNode nvDeviceNode, ClientBroadcastWiFiConfigAck req) {
            onUIConfigScuess(null, null, nvDeviceNode, req);
        }

        @Override
        public void start() {
            onUIStart();
        }
    };

    /**
     * Local-network search events; success carries device id and SSID but no node or ack, the
     * reverse of configCallback.
     */
    NVCameraFinderCallbackInterf finderCallback = new NVCameraFinderCallbackInterf() {
        
        @Override
        public void onSearchStart() {
            onUIStart();
        }
        
        @Override
        public void onSearchEnd() {
            onUIConfigStop();
        }
        
        @Override
        public void onDeviceFound(NVDeviceNode node) {
        }
        
        @Override
        public void onConfigSucc(String deviceId, String wifiSSID) {
            onUIConfigScuess(deviceId, wifiSSID, null, null);
        }
    };

    /**
     * Activity whose UI thread receives callbacks; detectDeviceIsOnline replaces it on each call.
     */
    private Activity activity;

    public NVDeviceConfigManager( Activity a) {
        this.activity = a;
    }

    /**
     * Cloud-mode poller: each cycle fetches live info for currNode from the REST service.
     */
    NVTimerRequestManager<NVRestAPIGetDeviceLiveinfoResponse>  nvTimerRequestManager = new NVTimerRequestManager<NVRestAPIGetDeviceLiveinfoResponse>() {

        @Override
        public void onPreExecute() {}

        @Override
        public NVRestAPIGetDeviceLiveinfoResponse onRequest() throws NVAPIException {

            //得到设备信息
            NVRestAPIGetDeviceLiveinfoResponse res = null;
            // Without a node, or with device id 0, no request is sent and null is returned.
            if (currNode != null && currNode.deviceID != 0) {
                res = NVRestFactory.getRestClient().getDeviceLiveinfo(new NVRestAPIGetDeviceLiveinfoRequest(currNode.deviceID));
            }

            return res;
        }

        @Override
        public void onComplete(NVRestAPIGetDeviceLiveinfoResponse res) {
            // Calls the five-argument hook directly, without the UI-thread helper, passing the
            // response, the device id as text and the SSID reported in live info.
            onUIConfigScuess(res,  currNode.deviceID + "", res.liveinfo.wifiSSID, null, null);
        }

        @Override
        public void onError(NVAPIException e) {
            onUIError(e);
            
        }
    };

    /**
     * 开始监测 
     
     * @param node 要监测的设备, local模式在局域网内监听配置结果, cloud模式循环请求设备信息
     * @param activity 要回调的页面
     */
    public void detectDeviceIsOnline( NVDeviceNode node, Activity activity) {
        // Both fields are replaced before branching, so callbacks already wired to this instance
        // report against the new page and node.
        this.activity = activity;
        this.currNode = node;

        //设备在局域网模式
        if (currNode.reachable.name().equals(NVDeviceNode.NodeReachable.LOCAL.name())) {
         
            //扫描局域网设备
            if(cameraFinder == null) {
                cameraFinder = NVCameraControlFactory.getCameraFinder(finderCallback);
            }
            // The hook runs on the calling thread before listening starts, and the finder's
            // onSearchStart may run it again on the UI thread.
            onUIStartLocalConfig();
            cameraFinder.startListenOnConfig(180);
        } else {

            //延长请求间隔
            nvTimerRequestManager.setRequestDelayTime(6000);
            // Polling repeats at the delay set above until finish calls stopCycleRequest.
            nvTimerRequestManager.startCycleRequest();
        }

    }

    /**
     * Broadcasts the key value to cameras; results come back through configCallback. A
     * JSONException from the broadcast reaches the caller.
     */
    public void brocastWiFiQRCodeConfig(int waitTime, String keyVaule) throws JSONException {
        
        if(cameraWifiConfigV3 == null) {
            cameraWifiConfigV3 = NVCameraControlFactory.getCameraWiFiConfig(configCallback);
        }
        cameraWifiConfigV3.brocastConfigToCamera(waitTime, "config.keyid", "equal", keyVaule);
    }

    /**
     * 结束监测
     */
    public void finish() {
        // Polling is always stopped, while the finder and config objects are stopped only if they
        // were ever created.
        nvTimerRequestManager.stopCycleRequest();
        if(cameraFinder != null)
            cameraFinder.stop();
        if(cameraWifiConfigV3 != null)
            cameraWifiConfigV3.onStop();
    }
    
    public long getTotalTime() {
        // Exposes the poller's totalTime field.
        return nvTimerRequestManager.totalTime;
    }

    
    private void  onUIConfigStop() {
        // Events are dropped when there is no activity or it is finishing, so hooks never run
        // against a closing page.
        if (activity == null || activity.isFinishing()) return; 
        
        activity.runOnUiThread( new Runnable() {
                
                    @Override
                    public void run() {
                        onUIStop();
                        
                    }
                });
    }
    
    private void onUIStart() {
        if (activity == null || activity.isFinishing()) return; 
        
        activity.runOnUiThread( new Runnable() {
                
                    @Override
                    public void run() {
                        // Both search start and broadcast start map to the same local-config hook.
                        onUIStartLocalConfig();
                        
                    }
                });
    }
    
    /**
     * Four-argument bridge: posts to the UI thread, then calls the abstract five-argument hook
     * with a null live-info response.
     */
    private void onUIConfigScuess(final String deviceId, final String wifiSSID, final NVDeviceNode node, final ClientBroadcastWiFiConfigAck req) {
        if (activity == null || activity.isFinishing()) return; 
        
        activity.runOnUiThread( new Runnable() {
                
                    @Override
                    public void run() {
                        onUIConfigScuess(null,deviceId, wifiSSID, node, req);
                        
                    }
                });
    }

    public abstract void onUIStartLocalConfig();
    
    public abstract void onUIStop();

    public abstract void onUIError(NVAPIException e);

    /**
     * Receives the response, id and SSID from polling, only id and SSID from the finder, or only
     * node and ack from the broadcast.
     */
    public abstract void onUIConfigScuess(NVRestAPIGetDeviceLiveinfoResponse res, String deviceId, String wifiSSID,
            NVDeviceNode node, ClientBroadcastWiFiConfigAck req);

}
