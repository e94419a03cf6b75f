/*
 * Runs cloud reads and writes of one device's function settings on the app's task pool and hands
 * each result to a listener on the UI thread. Each request is a Request subclass whose call() does
 * the REST work. start() notifies the listener first; the outcome is then routed by mode to a
 * success callback or, for an NVAPIException, to onUIRequestError. Setting listener to null, or
 * finishing the activity, silences answers still on the way.
 */
package com.melsatra.manager;

import android.app.Activity;
import android.os.AsyncTask;

import com.melsatra.application.NVApp;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceFunctionSettingResponse;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceLiveinfoResponse;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDevicePNSSettingResponse;
import com.melsatra.common.webapi.pojo.device.function.NVDeviceFunctionSetting;

/** the function settings of one device in the cloud; every answer reaches the listener on the UI thread */
public class NVDeviceSettingManager {
    /**
     * Passed to onUIRequestError so the listener can tell which request failed.
     */
    public static final int MODE_GET_SETTING = 1;
    public static final int MODE_SET_SETTING = 2;

    public interface onRequestListener {
        void onUIRequestError(NVAPIException e, int mode);

        void onUIRequestStart();

        void onUIChangeNameScuess(String newCameraName);

        void onUIGetPushSettingScuess(NVRestAPIGetDevicePNSSettingResponse res);

        void onUIGetDeviceSettingScuess(NVRestAPIGetDeviceFunctionSettingResponse res);

        void onUISetPushSettingScuess();

        void onUISetDeviceSettingScuess();

        void onUIGetDeviceLiveScuess(NVRestAPIGetDeviceLiveinfoResponse res);
    }

    Activity          activity;
    long              deviceID;
    /**
     * Public so the owner can detach it; it is read when each answer arrives, not when the request
     * starts.
     */
    public onRequestListener listener;

    public NVDeviceSettingManager(Activity activity, long deviceID, onRequestListener listener) {
        this.activity = activity;
        this.deviceID = deviceID;
        this.listener = listener;
    }

    /** removes the device's settings from the cloud (runs on the caller's thread) */
    public void cleanSettingRequst() throws NVAPIException {
        NVRestFactory.getRestClient().cleanDeviceSetting(deviceID);
    }

    public void getDeviceSettingRequset() {
        new Request(MODE_GET_SETTING) {
            @Override
            Object call() throws NVAPIException {
                return new NVRestAPIGetDeviceFunctionSettingResponse(NVRestFactory.getRestClient().getDeviceFunctionSetting(deviceID));
            }
        }.start();
    }

    public void setDeviceSettingRequset(final NVDeviceFunctionSetting setting) {
        new Request(MODE_SET_SETTING) {
            @Override
            Object call() throws NVAPIException {
                NVRestFactory.getRestClient().setDeviceFunctionSetting(deviceID, setting);
                // The returned value is not passed on, since the set callback takes no argument.
                return setting;
            }
        }.start();
    }

    /**
     * doInBackground runs call() off the UI thread and onPostExecute routes the result; error is
     * written in the background and read on the UI thread, an order AsyncTask guarantees.
     */
    abstract class Request extends AsyncTask<Void, Void, Object> {
        int            mode;
        NVAPIException error;

        Request(int mode) {
            this.mode = mode;
        }

        abstract Object call() throws NVAPIException;

        void start() {
            if (listener != null)
                listener.onUIRequestStart();
            // Uses the shared task pool instead of AsyncTask's default serial executor, so
            // requests may overlap and finish in any order.
            executeOnExecutor(NVApp.getTaskThreadPool());
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                return call();
            } catch (NVAPIException e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object res) {
            // A finishing activity gets no callback, so no dialog or toast appears for a closing
            // screen.
            if (listener == null || (activity != null && activity.isFinishing()))
                return;
            if (error != null) {
                listener.onUIRequestError(error, mode);
                return;
            }
            // Only the get and set modes are routed here; the other listener methods are never
            // called from this class.
            switch (mode) {
                case MODE_GET_SETTING:
                    listener.onUIGetDeviceSettingScuess((NVRestAPIGetDeviceFunctionSettingResponse)res);
                    break;
                case MODE_SET_SETTING:
                    listener.onUISetDeviceSettingScuess();
                    break;
            }
        }
    }
}
