package com.melsatra.manager;

import com.melsatra.common.webapi.pojo.device.NVTimeAlbum;

import java.util.ArrayList;
import java.util.List;

/** The time-album pictures of a device from the cloud service (shown by TimeAlbumAdapter). */
public class NVTimeAlbumManager {

    private static NVTimeAlbumManager instance;

    private final List<NVTimeAlbum> timeAlbumList = new ArrayList<NVTimeAlbum>();

    public static synchronized NVTimeAlbumManager getAlbumManager() {
        if (instance == null) {
            instance = new NVTimeAlbumManager();
        }
        return instance;
    }

    public void cleanTimeAlbum() {
        timeAlbumList.clear();
    }
}
