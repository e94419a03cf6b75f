/*
 * Lists a device's cloud videos and turns each video's S3 files into one .mp4. reset and delete
 * run as Request tasks on the app's task pool. The REST call runs in the background and replaces
 * or trims the shared items list under its lock, and the callback's success or error method runs
 * on the UI thread afterwards. download runs on its own and moves an item's status from
 * downloading to downloaded, failed or no-file before running the caller's Runnable on the UI
 * thread. Items exist only after a reset has succeeded.
 */
package com.melsatra.manager;

import android.os.AsyncTask;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.S3Object;
import com.melsatra.android.media.NVMediaConverter;
import com.melsatra.android.media.NetviewCodec;
import com.melsatra.application.NVApp;
import com.melsatra.application.NVAppConfig;
import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.pojo.device.NVDeviceEventV2;
import com.melsatra.common.webapi.pojo.device.NVServiceInfo;
import com.melsatra.common.webapi.pojo.user.NVUserAWSCredential;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A device's cloud videos and its service info from the cloud; a video's files (keys: camera video, then camera audio and,
 * when the call was answered, client audio) come from S3 and become one .mp4 in NVAppConfig.VIDEO_MP4_PATH.
 */
public class NVCloudVideoManager {
    /**
     * The status values are what download leaves on an item. A new item holds 0, none of them,
     * until download is first called.
     */
    public static final int VIDEO_FRAMERATE    = 15;
    public static final int STATUS_DOWNLOADING = 2;
    public static final int STATUS_DOWNLOADED  = 3;
    public static final int STATUS_FAILED      = 4;
    public static final int STATUS_NO_FILE     = 5;

    public interface onRequstCallBack {
        void onUIStart();

        void onUIGetListScuess(NVServiceInfo info);

        void onUIDeleteScuess(Object mlist);

        void onUIError(NVAPIException e);
    }

    /** one cloud video (a door-bell call) */
    public static class NVCloudVideo {
        public long     eventID;
        public long     startTime;
        public String   uniqueID;

        /** the call was answered: the video holds the client's audio */
        public boolean  isAnswered;
        public String   bucket;
        public String[] keys;

        public NVCloudVideo(NVDeviceEventV2 e) {
            eventID = e.eventID;
            startTime = e.time;
            // The event id as text names the .mp4, so event 42 becomes 42.mp4 in VIDEO_MP4_PATH.
            uniqueID = "" + e.eventID;
            bucket = e.bucket;
            keys = e.keys != null ? e.keys : new String[0];
            // Three or more keys mean the client audio is present: {video, audio} gives false and
            // {video, audio, client} gives true. A null keys array becomes empty, so later length
            // checks need no null test.
            isAnswered = keys.length > 2;
        }
    }

    public static class NVClodVideoItem {
        NVCloudVideo        video;
        boolean             del;
        int                 status;
        NVCloudVideoManager manager;

        public NVClodVideoItem(NVCloudVideo video, NVCloudVideoManager manager) {
            this.video = video;
            this.manager = manager;
        }

        public NVCloudVideo getVido() {
            return video;
        }

        public NVCloudVideoManager getManager() {
            return manager;
        }

        public boolean isDel() {
            return del;
        }

        public void setDel(boolean del) {
            this.del = del;
        }

        public int getLoadStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getMp4Path() {
            return NVAppConfig.VIDEO_MP4_PATH + video.uniqueID + ".mp4";
        }
    }

    /**
     * The uid-only constructor leaves clientManager, deviceID and ownerID at null and 0. reset,
     * delete and download read those three fields.
     */
    AmazonClientManager   clientManager;
    long                  deviceID, ownerID, uid;
    onRequstCallBack      callBack;
    List<NVClodVideoItem> items = new ArrayList<NVClodVideoItem>();

    public NVCloudVideoManager(long uid) {
        this.uid = uid;
    }

    public NVCloudVideoManager(AmazonClientManager clientManager, long deviceID, long ownerID) {
        this.clientManager = clientManager;
        this.deviceID = deviceID;
        this.ownerID = ownerID;
    }

    public void setRequestCallBack(onRequstCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Returns a copy, so callers can hold or iterate it while a background reset or delete changes
     * items.
     */
    public List<NVClodVideoItem> getNVClodVideoItemList() {
        return new ArrayList<NVClodVideoItem>(items);
    }

    /** reads the device's cloud videos and service info again */
    public void reset() {
        new Request() {
            NVServiceInfo info;

            @Override
            void call() throws NVAPIException {
                // Both REST calls must succeed before items is touched. If either throws, the old
                // list stays and the callback gets onUIError.
                List<NVDeviceEventV2> videos = NVRestFactory.getRestClient().getCloudVideos(deviceID);
                info = NVRestFactory.getRestClient().getServiceInfo(deviceID);
                List<NVClodVideoItem> list = new ArrayList<NVClodVideoItem>();
                for (NVDeviceEventV2 e : videos)
                    list.add(new NVClodVideoItem(new NVCloudVideo(e), NVCloudVideoManager.this));
                // The list is replaced in one locked step, so every rebuilt item starts with
                // status 0 and del false, and any earlier download status is lost.
                synchronized (items) {
                    items.clear();
                    items.addAll(list);
                }
            }

            @Override
            void done() {
                callBack.onUIGetListScuess(info);
            }
        }.start();
    }

    /** deletes the videos from the cloud and from the list */
    public void delete(final List<NVClodVideoItem> list) {
        new Request() {
            @Override
            void call() throws NVAPIException {
                List<Long> ids = new ArrayList<Long>();
                for (NVClodVideoItem it : list)
                    ids.add(it.video.eventID);
                // The cloud delete comes first, so a throw removes nothing locally.
                // NVClodVideoItem does not override equals, so only these same item objects are
                // dropped.
                NVRestFactory.getRestClient().deleteCloudVideos(deviceID, ids);
                synchronized (items) {
                    items.removeAll(list);
                }
            }

            @Override
            void done() {
                callBack.onUIDeleteScuess(getNVClodVideoItemList());
            }
        }.start();
    }

    /** downloads the item's files and makes its .mp4; onUIDone runs on the UI thread when the status is known */
    public void download(final NVClodVideoItem item, final Runnable onUIDone) {
        // This is set on the calling thread before the task is queued, so a list redrawn right
        // away already shows downloading.
        item.setStatus(STATUS_DOWNLOADING);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                item.setStatus(downloadFiles(item));
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                if (onUIDone != null)
                    onUIDone.run();
            }
        }.executeOnExecutor(NVApp.getTaskThreadPool());
    }

    int downloadFiles(NVClodVideoItem item) {
        NVCloudVideo v = item.video;
        // An event with no keys is reported as no-file without any network call.
        if (v.keys.length == 0)
            return STATUS_NO_FILE;
        try {
            // A fresh S3 credential is requested for the video's bucket and owner on each
            // download. When none comes back, the client manager keeps the credentials it had, and
            // a missing region falls back to NVAppConfig.REGION.
            NVUserAWSCredential c = NVRestFactory.getRestClient().getS3Credential(v.bucket, ownerID).awsCredential;
            if (c != null)
                clientManager.setCredentials(c.keyID, c.keySecret, c.token, "" + c.expires, c.region != null ? c.region : NVAppConfig.REGION);
            AmazonS3Client s3 = clientManager.s3();
            String[] paths = new String[3];
            // At most three keys are fetched, in order, to VIDEO_PATH plus the key, creating any
            // folders the key names. With two keys, paths[2] stays null and the converter gets no
            // client audio.
            for (int i = 0; i < v.keys.length && i < 3; i++) {
                File f = new File(NVAppConfig.VIDEO_PATH + v.keys[i]);
                f.getParentFile().mkdirs();
                S3Object o = s3.getObject(v.bucket, v.keys[i]);
                try (InputStream in = o.getObjectContent(); OutputStream out = new FileOutputStream(f)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0;)
                        out.write(buf, 0, n);
                }
                paths[i] = f.getPath();
            }
            return nvt2mp4(paths[0], paths[1], paths[2], item.getMp4Path()) != null ? STATUS_DOWNLOADED : STATUS_FAILED;
        } catch (AmazonS3Exception e) {
            // A 404 from S3 means the object is gone, so it is reported as no-file rather than
            // failed.
            if (e.getStatusCode() == 404)
                return STATUS_NO_FILE;
            e.printStackTrace();
            return STATUS_FAILED;
        } catch (Exception e) {
            e.printStackTrace();
            return STATUS_FAILED;
        }
    }

    /**
     * camera video, camera audio and client audio (may be null), as NVMediaRecord writes them, into one .mp4 (NVMediaConverter
     * mixes the two audio streams into its PCM track); the mp4 path, or null when it failed
     */
    public String nvt2mp4(String videoPath, String audioPath1, String audioPath2, String mp4Path) {
        return NVMediaConverter.nvt2mp4(new NetviewCodec(), null, VIDEO_FRAMERATE, audioPath1, audioPath2, videoPath, mp4Path);
    }

    /**
     * Only NVAPIException is caught and kept, so onPostExecute can choose between onUIError and
     * done. With no callback set, neither runs, so done never sees a null callBack.
     */
    abstract class Request extends AsyncTask<Void, Void, Void> {
        NVAPIException error;
        abstract void call() throws NVAPIException;

        abstract void done();

        void start() {
            // onUIStart runs on the thread that calls start, before the task is queued.
            if (callBack != null)
                callBack.onUIStart();
            executeOnExecutor(NVApp.getTaskThreadPool());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                call();
            } catch (NVAPIException e) {
                error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (callBack == null)
                return;
            if (error != null)
                callBack.onUIError(error);
            else
                done();
        }
    }
}
