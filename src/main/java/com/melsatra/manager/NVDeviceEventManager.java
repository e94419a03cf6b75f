/*
 * Keeps one device's event list, loaded page by page, plus a cache of AWS S3 credentials keyed by
 * bucket, behind one shared instance. init sets the device, callback and client manager. reset
 * then loads the first page, and next appends the page that follows the last loaded event.
 * Requests and deletions run as AsyncTasks on the app's shared pool. Their results change devList
 * in onPostExecute before the callback is told. clear cancels pending tasks, drops the callback
 * and empties the list and the cache.
 */
package com.melsatra.manager;

import android.os.AsyncTask;
import android.util.Log;

import com.belvenix.utils.StringUtils;
import com.melsatra.application.NVApp;
import com.melsatra.application.NVAppConfig;
import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.NVRestAPIReturnErrorCode;
import com.melsatra.common.webapi.api.pojo.request.NVGetDeviceEventsCallOrder;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIDeleteDeviceEventsRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetDeviceEventsRequest;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceEventsResponseV2;
import com.melsatra.common.webapi.pojo.device.NVDeviceEvent;
import com.melsatra.common.webapi.pojo.device.NVDeviceEventV2;
import com.melsatra.common.webapi.pojo.user.NVUserAWSCredential;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NVDeviceEventManager {

    private static NVDeviceEventManager instan;

    /**
     * Created on the first call; every later call returns that same object.
     */
    public static NVDeviceEventManager getinstance() {
        if (instan == null) {
            instan = new NVDeviceEventManager();
        }
        return instan;
    }

    /**
     * Holds the latest list task so clear can cancel it; each new request overwrites it.
     */
    private AsyncTask<Void, Void, Boolean> refreshEventListTask;

    private AsyncTask<Void, Void, Boolean> deleteEventTask;

    /**
     * Maps a bucket or folder name to the credential fetched for it; emptied when the client
     * manager rejects its credentials and by clear.
     */
    volatile public Map<String, NVUserAWSCredential> awsTokenMap = new HashMap<String, NVUserAWSCredential>();

    public List<NVDeviceEventV2> devList = new ArrayList<NVDeviceEventV2>();

    /**
     * Page size sent with every list request.
     */
    final Long LIMIT = 15l;

    /**
     * Paging cursor: 0 for the first page, otherwise the eventID of the last loaded event.
     */
    private Long from = 0l;

    /**
     * Set by init; a long field defaults to 0, so requests made before init name device 0.
     */
    long deviceID;

    public static String tag = "NVDeviceEventManager";

    private onRequstCallBack callBack;

    private AmazonClientManager clientManager;

    private NVDeviceEventV2 firstShowEvent;

    /**
     * Same effect as setRequstCallBack.
     */
    public void setCallBack(onRequstCallBack callBack) {
        this.callBack = callBack;
    }

    public void setAmazonClientManager(AmazonClientManager clientManager) {
        this.clientManager = clientManager;
    }

    public void setRequstCallBack(onRequstCallBack callBack) {
        this.callBack = callBack;
    }

    public AmazonClientManager getAmazonClientManager() {
        return clientManager;
    }

    public void init(AmazonClientManager clientManager, long deviceID, onRequstCallBack callBack) {
        this.clientManager = clientManager;
        this.deviceID = deviceID;
        this.callBack = callBack;
    }

    /**
     * The callback is nulled first, so a task that still finishes after cancellation reports
     * nothing. Exceptions thrown by cancel are only logged.
     */
    public void clear() {
        callBack = null;
        if (refreshEventListTask != null) {
            try {
                refreshEventListTask.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            refreshEventListTask = null;
        }
        if (deleteEventTask != null) {
            try {
                deleteEventTask.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            deleteEventTask = null;
        }
        devList.clear();
        awsTokenMap.clear();

    }

    /**
     * Called from AsyncTask onPreExecute and onPostExecute, so on the main thread.
     */
    public interface onRequstCallBack {
        public void onUIStart();

        public void onUIError(NVAPIException e);

        public void onUIGetListScuess();

        public void onUIDeleteScuess(Object deleted);
    }

    /**
     * Does nothing while the list is empty. If the last loaded event has eventID 1040, the next
     * page is requested from 1040 in descending order.
     */
    public void next() {
        if (!devList.isEmpty()) {
            from = devList.get(devList.size() - 1).eventID;
            NVRestAPIGetDeviceEventsRequest rq = new NVRestAPIGetDeviceEventsRequest(deviceID, NVGetDeviceEventsCallOrder.desc, from, LIMIT, NVRestAPIGetDeviceEventsRequest.NVGetDeviceEventsCallVersion.v1);
            getEventList(rq, true);
        }
    }

    /**
     * Returns null for a null or empty folder, or when the REST call throws NVAPIException, which
     * is only logged.
     */
    public NVUserAWSCredential getS3Credential(String s3folder, long displayTime) {
        NVUserAWSCredential awsCredential = null;
        try {
            if (!StringUtils.isNullOrEmpty(s3folder)) {
                awsCredential = NVRestFactory.getRestClient().getS3Credential(s3folder, displayTime).awsCredential;
            }
        } catch (NVAPIException e) {
            e.printStackTrace();
        }
        return awsCredential;
    }

    /**
     * Applies a credential for the bucket to the client manager, from the cache if present and
     * otherwise fetched and cached. Returns null when no user credential is stored or the fetch
     * yields none.
     */
    public NVUserAWSCredential setAwsS3Token(AmazonClientManager clientManager, String bukect, long displayTime) {

        NVUserAWSCredential token = null;
        if ( NVRestFactory.getKeyManager().loadUserCredential() == null)
            return null;

        String username =  NVRestFactory.getKeyManager().loadUserCredential().username;

        // When validation fails, the whole cache is emptied, so this bucket's token is fetched
        // again below.
        if (!clientManager.validateCredentials(username, "10")) {
            awsTokenMap.clear();
            Log.w(tag, "TVM_MC_POLICYTYPE");
        }

        if (!awsTokenMap.containsKey(bukect)) {
            token = getS3Credential(bukect, displayTime);

            if (token != null) {
                Log.e(tag + "_token", "keyID:" + token.keyID + "//expires:" + token.expires);

                String reg;
                if (token.region != null)
                    reg = token.region;
                else
                    reg = NVAppConfig.REGION;

                // The region falls back to NVAppConfig.REGION when the token has none, and expires
                // is passed as decimal text.
                clientManager.setCredentials(token.keyID, token.keySecret, token.token, "" + token.expires, reg);
                if (token != null) {
                    awsTokenMap.put(bukect, token);
                }
            }
        } else {
            // On a cache hit, the stored token is applied again without a network call.
            token = awsTokenMap.get(bukect);
            String reg;
            if (token.region != null)
                reg = token.region;
            else
                reg = NVAppConfig.REGION;
            clientManager.setCredentials(token.keyID, token.keySecret, token.token, "" + token.expires, reg);
        }

        return token;
    }

    /**
     * Moves the cursor back to 0 and fetches the first page, which replaces the list instead of
     * appending to it.
     */
    public void reset() {
        from = 0l;
        NVRestAPIGetDeviceEventsRequest rq = new NVRestAPIGetDeviceEventsRequest(deviceID, NVGetDeviceEventsCallOrder.desc, from, LIMIT, NVRestAPIGetDeviceEventsRequest.NVGetDeviceEventsCallVersion.v1);
        getEventList(rq, false);
    }

    /**
     * Shared by reset and next; the next flag tells setList whether to append or replace.
     */
    private void getEventList(final NVRestAPIGetDeviceEventsRequest request, final boolean next) {
        refreshEventListTask = new AsyncTask<Void, Void, Boolean>() {
            NVAPIException e;
            NVRestAPIGetDeviceEventsResponseV2 res;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (callBack != null)
                    callBack.onUIStart();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    res = NVRestFactory.getRestClient().getDeviceEventsV2(request, new Long(0), true);
                } catch (NVAPIException e) {
                    e.printStackTrace();
                    this.e = e;
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    this.e = new NVAPIException(null, NVRestAPIReturnErrorCode.UNKNOWN_ERROR, e.toString());
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // The list is updated before onUIGetListScuess, so the callback reads the new
                // data.
                if (result) {
                    setList(res, next);
                    if (callBack != null)
                        callBack.onUIGetListScuess();
                } else {

                    if (callBack != null)
                        callBack.onUIError(e);
                }
            }

        };
        refreshEventListTask.executeOnExecutor(NVApp.getTaskThreadPool());
    }

    public List<NVDeviceEventV2> getData() {
        return devList;
    }

    public void setCurrShowEvent(NVDeviceEventV2 event) {
        this.firstShowEvent = event;
    }

    public NVDeviceEventV2 getCurrShowEvent() {
        return firstShowEvent;
    }

    /**
     * With a null item, returns devList itself rather than a copy. Otherwise builds a new list
     * with the matching event moved to the front: for [9,7,5] and item 7 it returns [7,9,5].
     */
    public List<NVDeviceEventV2> getDataSetFirst(NVDeviceEvent item) {
        List<NVDeviceEventV2> items = new ArrayList<NVDeviceEventV2>();
        if (item == null) {
            items = devList;
        } else {
            //当前点击头加第一位其余按顺序
            for (NVDeviceEventV2 devitem : devList) {
                if (devitem.eventID == item.eventID) {
                    items.add(0, devitem);
                } else {
                    items.add(devitem);
                }
            }
        }


        return items;
    }

    private void setList(NVRestAPIGetDeviceEventsResponseV2 res, boolean next) {
        if (next) {
            // Later pages are appended in server order, without sorting.
            devList.addAll(devList.size(), res.events);
        } else {
            devList.clear();
            //降序排列
            Collections.sort(res.events, new Comparator<NVDeviceEventV2>() {
                @Override
                public int compare(NVDeviceEventV2 lhs, NVDeviceEventV2 rhs) {
                    int result = 0;
                    if (rhs.eventID == lhs.eventID)
                        result = 0;
                    if (rhs.eventID > lhs.eventID)
                        result = 1;
                    if (rhs.eventID < lhs.eventID)
                        result = -1;
                    return result;
                }

            });
            devList.addAll(res.events);

        }

    }

    /**
     * Deletes the given events on the server and then locally. data is sent as the request's date
     * field.
     */
    public void deleteV2(final List<NVDeviceEventV2> mlist,final long data) {
        final List<Long> reqList = new ArrayList<Long>();
        for (NVDeviceEventV2 dev : mlist) {
            // Ids are collected on the calling thread before the task starts.
            reqList.add(dev.eventID);
        }
        deleteEventTask = new AsyncTask<Void, Void, Boolean>() {
            NVAPIException e;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (callBack != null)
                    callBack.onUIStart();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {

                    NVRestAPIDeleteDeviceEventsRequest request = new NVRestAPIDeleteDeviceEventsRequest(reqList);
                    request.date = data;
                    //删除
                    NVRestFactory.getRestClient().deleteEventsV3(request,deviceID);
                } catch (NVAPIException e) {
                    e.printStackTrace();
                    this.e = e;
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    this.e = new NVAPIException(null, NVRestAPIReturnErrorCode.UNKNOWN_ERROR, e.toString());
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    //删除清除列表
                    if (mlist.isEmpty()) {
                        devList.clear();
                    } else {
                        devList.removeAll(mlist);
                    }
                    if (callBack != null)
                        callBack.onUIDeleteScuess(mlist);
                } else {

                    if (callBack != null)
                        callBack.onUIError(e);
                }
                super.onPostExecute(result);
            }

        };
        deleteEventTask.executeOnExecutor(NVApp.getTaskThreadPool());
    }

}
