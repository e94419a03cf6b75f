/*
 * Looks a device up by serial number and registers it to the user, each as one REST call on the
 * app's task pool. onUIStartRquets runs first on the calling thread. The success or error callback
 * is then posted to the main looper through one Handler, so subclasses can update views directly.
 * An NVAPIException is the only failure routed to onUIRqeustError.
 */
package com.melsatra.manager;

import android.os.Handler;
import android.os.Looper;

import com.melsatra.application.NVApp;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceOpenInfoResponse;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;

/** asks the cloud about a device and registers it to the user, off the UI thread; callbacks on the UI thread */
public abstract class NVDeviceRegistManager {
    /**
     * The handler is bound to the main looper at construction, so results reach the UI thread
     * whichever thread built the manager.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public abstract void onUIStartRquets();

    public abstract void onUIGetDeviceInfoScuess(NVRestAPIGetDeviceOpenInfoResponse resInfo, String deviceID);

    public abstract void onUIRegistDeviceToUserScuess();

    public abstract void onUIRqeustError(NVAPIException e);

    public void asyncGetDeviceInfo(final String serialNumber) {
        onUIStartRquets();
        NVApp.getTaskThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final NVRestAPIGetDeviceOpenInfoResponse res = NVRestFactory.getRestClient().getDeviceOpenInfo(serialNumber);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // the device gets its id when it is registered to the user
                            onUIGetDeviceInfoScuess(res, "0");
                        }
                    });
                } catch (NVAPIException e) {
                    postError(e);
                }
            }
        });
    }

    /** registers the device to the user under the given name */
    public void asyncRegistDeviceToUser(final String serialNumber, final String deviceName) {
        onUIStartRquets();
        NVApp.getTaskThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    NVDeviceNode node = NVRestFactory.getRestClient().registerDevice(serialNumber, deviceName);
                    // The static flag is set true only when the server returned a node and false
                    // otherwise. The success callback is posted either way.
                    NVDeviceNodeManager.registNewDevice = node != null;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onUIRegistDeviceToUserScuess();
                        }
                    });
                } catch (NVAPIException e) {
                    postError(e);
                }
            }
        });
    }

    /**
     * Both requests share this, so every NVAPIException reaches the subclass on the UI thread.
     */
    private void postError(final NVAPIException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onUIRqeustError(e);
            }
        });
    }
}
