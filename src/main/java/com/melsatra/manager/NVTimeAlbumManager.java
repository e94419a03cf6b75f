package com.melsatra.manager;

import android.os.AsyncTask;

import com.melsatra.application.NVApp;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.pojo.device.NVTimeAlbum;

import java.util.ArrayList;
import java.util.List;

/** The time-album pictures of a device from the cloud service (shown by TimeAlbumAdapter). */
public class NVTimeAlbumManager {

    private static NVTimeAlbumManager instance;

    private final List<NVTimeAlbum> timeAlbumList = new ArrayList<NVTimeAlbum>();

    private AsyncTask<Void, Void, List<NVTimeAlbum>> task;

    public static synchronized NVTimeAlbumManager getAlbumManager() {
        if (instance == null) {
            instance = new NVTimeAlbumManager();
        }
        return instance;
    }

    public List<NVTimeAlbum> getTimeAlbumList() {
        return timeAlbumList;
    }

    public void requestTimeAlbums(final long deviceID, final NVDeviceEventManager.onRequstCallBack callBack) {
        task = new AsyncTask<Void, Void, List<NVTimeAlbum>>() {
            NVAPIException e;

            @Override
            protected void onPreExecute() {
                if (callBack != null) {
                    callBack.onUIStart();
                }
            }

            @Override
            protected List<NVTimeAlbum> doInBackground(Void... params) {
                try {
                    return NVRestFactory.getRestClient().getTimeAlbums(deviceID);
                } catch (NVAPIException ex) {
                    e = ex;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<NVTimeAlbum> res) {
                if (res == null) {
                    if (callBack != null) {
                        callBack.onUIError(e);
                    }
                    return;
                }
                timeAlbumList.clear();
                timeAlbumList.addAll(res);
                if (callBack != null) {
                    callBack.onUIGetListScuess();
                }
            }
        };
        task.executeOnExecutor(NVApp.getTaskThreadPool());
    }

    public void cleanTimeAlbum() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        timeAlbumList.clear();
    }
}
