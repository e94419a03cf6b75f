/*
 * Fetches a doorbell device event and its snapshot image from the server and S3, and reports
 * progress through two callback interfaces. getBellNode runs an AsyncTask that loads the event and
 * node and reports them through onBellRequestCallback. From inside that task it hands the event's
 * bucket:key URL and AWS credential to ayncDownImage, which downloads on a separate thread and
 * reports through onBellImageRequestCallback on the activity's UI thread.
 * downLoadDoorbellEventImage instead reads a URL stored earlier through setCurrentImageUrl and
 * gets an S3 credential from the parent class. Static maps hold, per device, the image URL, the
 * owner user id and the local path of the last downloaded image, and every instance shares them.
 */
package com.melsatra.manager;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.LongSparseArray;

import com.belvenix.utils.StringUtils;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.application.NVApp;
import com.melsatra.application.NVAppConfig;
import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.NVRestAPIReturnErrorCode;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetDeviceEventRequest;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceEventResponseV2;
import com.melsatra.common.webapi.pojo.device.NVDeviceEvent;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.user.NVUserAWSCredential;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class NVBellManager extends NVDeviceEventManager {
    
    /**
     * Replaced on each getBellNode call and nulled by clean().
     */
    private onBellRequestCallback bellCallBack;

    /**
     * Read when each posted UI runnable executes, not when it is posted, so replacing or clearing
     * it also redirects or drops image updates that are already queued.
     */
    private onBellImageRequestCallback imageCallBack;
    
    Activity activity;
    
    /**
     * Runs the credential lookup for downLoadDoorbellEventImage off the caller's thread; the
     * download itself then moves to another new thread.
     */
    private Executor getImageThreadPool = Executors.newCachedThreadPool();
    
    private AsyncTask<Void, Void, Boolean>      refreshCallTask;
    
    AmazonClientManager amazonClientManager;
    
    /**
     * Static and shared by every instance: maps a device id to the local path of its last
     * downloaded image, and is filled only after a successful download in ayncDownImage.
     */
    static Map<Long,String> headMap = new ConcurrentHashMap<Long,String>();
    
    /**
     * Per-device image URL in bucket:key form, set through setCurrentImageUrl and read by
     * getImageUrl, including from pool threads.
     */
    private static LongSparseArray<String>           imageUrlSparseArray                = new LongSparseArray<String>();
    
    private static LongSparseArray<Long>             imageOwnerSparseArray                = new LongSparseArray<Long>();
    
    public static void setCurrentImageUrl(long deviceId, String imageUrl){
        imageUrlSparseArray.put(deviceId, imageUrl);
    }
    
    public static void setCurrentImageUserId(long deviceId, long userId){
        imageOwnerSparseArray.put(deviceId, userId);
    }

    /**
     * Returns null when no image for the device has been downloaded in this process.
     */
    public static String getLastImagePath(Long deviceId){
        if(headMap.containsKey(deviceId)){
            return headMap.get(deviceId);
        }else{
            return null;
        }
    }

    
    /**
     * Queued UI runnables check these fields when they run, so they skip their calls after this;
     * downloads already running are not stopped.
     */
    public void clean(){
        bellCallBack = null;
        imageCallBack = null;
    }
    
    /**
     * Builds an AWS client from the credential stored in the activity's preferences and registers
     * it with the parent class.
     */
    public NVBellManager(Activity activity){
        this.activity = activity;
        amazonClientManager = new AmazonClientManager(NVBusinessUtilA.getAWSCredentialSP(activity));
        setAmazonClientManager(amazonClientManager);
    }
    
    /**
     * Blocking download of one S3 object to IMAGE_PATH plus the key, so a key like a/b.jpg lands
     * in a subdirectory a that mkdirs creates. Returns the file only when the download reports
     * success and the file exists; otherwise, or on any exception, returns null.
     */
    private File downImage(NVUserAWSCredential aws, String bucket, String imageKey){
        String localPath = NVAppConfig.IMAGE_PATH + imageKey;
        // This system property is process-wide, so it stays set for later TLS connections in the
        // same process, not only this download.
        System.setProperty("jsse.enableSNIExtension", "false");
        // The shared client takes this call's credential before downloading; expires is passed on
        // as a string.
        getAmazonClientManager().setCredentials(aws.keyID, aws.keySecret, aws.token, aws.expires +"", aws.region);
        boolean isSuccess = false;
        File f = null;
        try {
            f = new File(localPath);
            if(!f.getParentFile().exists()){
                f.getParentFile().mkdirs();
            }
            isSuccess = NVBusinessUtilA.downloadAWSFile(getAmazonClientManager(), bucket, imageKey, f);
                if((isSuccess) && (f != null ) && (f.exists())){
                    return f;
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Stores the image callback, then fetches a credential and downloads on the pool only when a
     * non-empty URL is stored for the device. uid is passed to getS3Credential together with the
     * bucket.
     */
    public void downLoadDoorbellEventImage(long deviceId ,onBellImageRequestCallback imageCallBack ,long uid){
        this.imageCallBack = imageCallBack;
        if(!StringUtils.isNullOrEmpty(getImageUrl(deviceId))){
            getImageThreadPool.execute(new Runnable() {
                
                @Override
                public void run() {
                    // The URL is read again on the pool thread, so a URL set after the check above
                    // is the one used.
                    String url = getImageUrl(deviceId);
                    if(url != null){
                        // For "cam-bucket:events/1.jpg" the bucket is "cam-bucket".
                        String bukect = url.split(":")[0];
                        ayncDownImage(getImageUrl(deviceId), getS3Credential(bukect, uid), deviceId);
                    }
                }
            });
        }
    }
    
    public String getImageUrl(long deviceId){
        return imageUrlSparseArray.get(deviceId);
    }
    
    public long getImageUserId(long deviceId){
        return imageOwnerSparseArray.get(deviceId);
    }
    
    /**
     * Each call starts a new thread that posts onUIStart, downloads, then posts the file and
     * records its path in headMap. Nothing happens when the URL or the credential is null.
     */
    private void ayncDownImage(final String imageUrl,final NVUserAWSCredential awsCredential,final Long deviceId){
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                if(imageUrl != null && awsCredential != null){
                    String bukect = imageUrl.split(":")[0];
                    // The text after the first colon is the object key, e.g. events/1.jpg, and it
                    // also names the local file.
                    String key = imageUrl.split(":")[1];
                    startView();
                    File file = downImage(awsCredential,bukect,key);
                    if(file != null){
                        imeageScuessView(file);
                        headMap.put(deviceId, file.getPath());
                    }
                }
            }
        }).start();
    }
    
    /**
     * Cancels any earlier event request, so at most one is pending per manager. A cancelled
     * AsyncTask does not run onPostExecute, so its stale result never reaches a callback, but an
     * image download it already started runs on its own thread and continues.
     */
    public void getBellNode(final Long deviceId, final Long eventId ,onBellRequestCallback bellCallBack,onBellImageRequestCallback imageCallBack){
        this.bellCallBack = bellCallBack;
        this.imageCallBack = imageCallBack;
        if(refreshCallTask !=null){
            try{
                refreshCallTask.cancel(true);
            }catch(Exception e){
                e.printStackTrace();
            }
            refreshCallTask = null;
        }
        // The anonymous task reads the bellCallBack parameter, which shadows the field, so clean()
        // does not stop these calls.
        refreshCallTask  = new AsyncTask<Void, Void, Boolean>(){
            Object bell;
            NVDeviceNode node;
            NVAPIException nVAPIException;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if(bellCallBack != null){
                    bellCallBack.onUIStart();
                }
            }
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    NVRestAPIGetDeviceEventResponseV2 response = NVRestFactory.getRestClient().getDeviceEvent2(new NVRestAPIGetDeviceEventRequest(deviceId, eventId));
                    // Event params are either the V2 or the older doorbell type. Any other type
                    // fails the cast and the general catch reports it as UNKNOWN_ERROR. Both types
                    // reach the callback as Object.
                    if(response.event.getParamObj() instanceof NVDeviceEvent.ParamDoorBellV2){
                        bell = (NVDeviceEvent.ParamDoorBellV2) response.event.getParamObj(); 
                    }else{
                        bell = (NVDeviceEvent.ParamDoorBell) response.event.getParamObj();
                    }
                    node = response.node;
                    // The image download starts on its own thread before the node result is
                    // posted, so image callbacks may arrive before or after onUIDownNodeScuess.
                    ayncDownImage(response.url, response.awsCredential, deviceId);
                } catch (NVAPIException e) {
                    nVAPIException = e;
                    e.printStackTrace();
                    return false;
                }catch (Exception e){
                    e.printStackTrace();
                    // Wraps non-API failures, so onUIError receives an NVAPIException on both
                    // failure paths.
                    nVAPIException = new NVAPIException(null, NVRestAPIReturnErrorCode.UNKNOWN_ERROR, e.toString());
                    return false;
                }
                return true;
            }
            
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if(result){
                    if(bellCallBack != null){
                        bellCallBack.onUIDownNodeScuess(bell, node);
                    }
                }else{
                    if(bellCallBack != null){
                        bellCallBack.onUIError(nVAPIException);
                    }
                }
            }
        };
        refreshCallTask.executeOnExecutor(NVApp.getTaskThreadPool());
    }
    
    /**
     * Posts the node result to the UI thread and reads bellCallBack when the runnable executes.
     */
    private void bellScuessView(final Object bell , final NVDeviceNode node){
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (bellCallBack != null) {
                    bellCallBack.onUIDownNodeScuess(bell, node);
                }
            }
        });
    }
    
    /**
     * Like the other view helpers, this runs on the UI thread and checks imageCallBack when the
     * runnable executes, not when it is posted.
     */
    private void imeageScuessView(final File file){
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (imageCallBack != null) {
                    imageCallBack.onUIDownImageScuess(file);
                }
            }
        });
    }
    
    private void startView(){
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (imageCallBack != null) {
                    imageCallBack.onUIStart();
                }
            }
        });
    }
    
    private void errorView(final NVAPIException e){
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (imageCallBack != null) {
                    imageCallBack.onUIError(e);
                }
            }
        });
    }

    
    /**
     * Event request lifecycle: onUIStart on the UI thread before the request, then either
     * onUIDownNodeScuess or onUIError, unless the task was cancelled.
     */
    public interface onBellRequestCallback{
        public void onUIStart();
        public void onUIDownNodeScuess(Object bell, NVDeviceNode node);
        public void onUIError(NVAPIException e);
    }
    
    /**
     * Image progress: onUIStart when a download begins and onUIDownImageScuess with the local file
     * on success, both posted to the UI thread.
     */
    public interface onBellImageRequestCallback{
        public void onUIStart();
        public void onUIDownImageScuess(File file);
        public void onUIError(NVAPIException e);
    }
}
