/*
 * Holds the alarm data of the device set in NVDeviceEventManager: alarm infos, the pages of one
 * day's alarms and one alarm's events, each filled by a Job. A Job runs work() on NVApp's task
 * pool and then done() or failed() on the UI thread, so the lists only change there. alarmInfoList
 * and alarmList are changed in place, while alarmEventList is replaced, so a caller holding an old
 * event list keeps stale data. Each Job captures its callback when created, so setting or clearing
 * a callback later does not affect a request already started.
 */
package com.melsatra.manager;

import android.os.AsyncTask;

import com.melsatra.application.NVApp;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.pojo.device.NVDeviceAlarmInfo;
import com.melsatra.common.webapi.pojo.device.NVDeviceAlarms;
import com.melsatra.common.webapi.pojo.device.NVDeviceEventV2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The alarms of the user's cameras from the cloud service: the alarm infos (one per device and day, newest first),
 * the alarms of one day (paged) and the events of one alarm, and their deletion. Requests run on the task pool;
 * the lists change and the callbacks run on the UI thread.
 */
public class NVAlarmManager extends NVDeviceEventManager {

    /**
     * Page size asked of the service per alarm request.
     */
    public static final int ALARM_LIMIT = 15;

    private static NVAlarmManager instance;

    /**
     * Lazily builds the one shared manager; synchronized so two threads cannot build two.
     */
    public static synchronized NVAlarmManager getNVAlarmManager() {
        if (instance == null) {
            instance = new NVAlarmManager();
        }
        return instance;
    }

    public interface RequestGetAlarmInfoListCallBack {
        void onStart();

        void onSuccess();

        void onError(NVAPIException e);
    }

    private List<NVDeviceAlarmInfo> alarmInfoList = new ArrayList<NVDeviceAlarmInfo>();
    private List<NVDeviceAlarms> alarmList = new ArrayList<NVDeviceAlarms>();
    private List<NVDeviceEventV2> alarmEventList = new ArrayList<NVDeviceEventV2>();
    private NVDeviceAlarmInfo currAlarmInfo;
    /**
     * Read when a request is created, not when it ends.
     */
    private onRequstCallBack alarmInfoCallBack, alarmCallBack, alarmEventCallBack;
    private RequestGetAlarmInfoListCallBack requestGetAlarmInfoListCallBack;

    public void setAlarmInfoRequstCallBack(onRequstCallBack callBack) {
        alarmInfoCallBack = callBack;
    }

    public void setAlarmRequstCallBack(onRequstCallBack callBack) {
        alarmCallBack = callBack;
    }

    public void setAlarmEventRequstCallBack(onRequstCallBack callBack) {
        alarmEventCallBack = callBack;
    }

    public void setRequestGetAlarmInfoListCallBack(RequestGetAlarmInfoListCallBack callBack) {
        requestGetAlarmInfoListCallBack = callBack;
    }

    public NVDeviceAlarmInfo getCurrAlarmInfo() {
        return currAlarmInfo;
    }

    public void setCurrAlarmInfo(NVDeviceAlarmInfo info) {
        currAlarmInfo = info;
    }

    public List<NVDeviceAlarmInfo> getAlarmInfoList() {
        return alarmInfoList;
    }

    public List<NVDeviceAlarms> getalarmList() {
        return alarmList;
    }

    public List<NVDeviceEventV2> alarmEventList() {
        return alarmEventList;
    }

    /** The alarm infos of all the user's cameras (device 0 asks for all); reports through the alarm-info onRequstCallBack. */
    public void requestGetAlarmInfoList() {
        // cb is set and listCallBack null here; requestGetAlarmInfoList2 reverses that, so each
        // path reports through one interface only.
        new AlarmInfoJob(alarmInfoCallBack, null).start();
    }

    /** The same list; reports through the RequestGetAlarmInfoListCallBack. */
    public void requestGetAlarmInfoList2() {
        new AlarmInfoJob(null, requestGetAlarmInfoListCallBack).start();
    }

    /** Newest first by time; the sort is stable, so AlarmInfoAdapter's own sort keeps this order (clicks map 1:1). */
    public static void sortAlarmInfos(List<NVDeviceAlarmInfo> list) {
        Collections.sort(list, new Comparator<NVDeviceAlarmInfo>() {
            @Override
            public int compare(NVDeviceAlarmInfo a, NVDeviceAlarmInfo b) {
                // Compares rather than subtracts, so long times far apart cannot overflow; e.g.
                // times 5, 9, 7 sort to 9, 7, 5, and equal times keep their order because
                // Collections.sort is stable.
                return b.time == a.time ? 0 : (b.time > a.time ? 1 : -1);
            }
        });
    }

    public static void sortAlarms(List<NVDeviceAlarms> list) {
        Collections.sort(list, new Comparator<NVDeviceAlarms>() {
            @Override
            public int compare(NVDeviceAlarms a, NVDeviceAlarms b) {
                // Descending by alarmID, so the last element holds the smallest id, which
                // alarmListNext uses as its paging cursor.
                return b.alarmID == a.alarmID ? 0 : (b.alarmID > a.alarmID ? 1 : -1);
            }
        });
    }

    /** The day of an alarm info as the service takes it. */
    public static String dayOf(long date) {
        // Sent as the plain decimal string of the date value, with no formatting.
        return String.valueOf(date);
    }

    public void alarmListReset(long date) {
        // A from of 0 makes the result replace the list instead of extending it.
        requestAlarms(date, 0);
    }

    /** The next page: the alarms older than the last one held. */
    public void alarmListNext(long date) {
        // With ids 40 down to 26 held, the next request starts from 26; an empty list falls back
        // to 0 and so acts as a reset.
        requestAlarms(date, alarmList.isEmpty() ? 0 : alarmList.get(alarmList.size() - 1).alarmID);
    }

    private void requestAlarms(final long date, final long from) {
        // Copies the inherited deviceID now, so switching device before the answer does not
        // redirect this request.
        final long device = deviceID;
        new Job<List<NVDeviceAlarms>>(alarmCallBack) {
            @Override
            List<NVDeviceAlarms> work() throws NVAPIException {
                return NVRestFactory.getRestClient().getAlarms(device, dayOf(date), from, ALARM_LIMIT);
            }

            @Override
            void done(List<NVDeviceAlarms> res) {
                // Only the first page clears; later pages append, and the whole list is re-sorted
                // so pages arriving out of order still end newest first.
                if (from == 0) {
                    alarmList.clear();
                }
                alarmList.addAll(res);
                sortAlarms(alarmList);
                if (cb != null) {
                    cb.onUIGetListScuess();
                }
            }
        }.start();
    }

    /** The events of one alarm; the answer goes to the callback set when asking, alarmEventList() holds it then. */
    public void alarmEventListReset(final Long alarmId) {
        final long device = deviceID;
        new Job<List<NVDeviceEventV2>>(alarmEventCallBack) {
            @Override
            List<NVDeviceEventV2> work() throws NVAPIException {
                return NVRestFactory.getRestClient().getAlarmEvents(device, alarmId);
            }

            @Override
            void done(List<NVDeviceEventV2> res) {
                // A new list replaces the old, so a list got earlier from alarmEventList() is not
                // changed.
                alarmEventList = new ArrayList<NVDeviceEventV2>(res);
                if (cb != null) {
                    cb.onUIGetListScuess();
                }
            }
        }.start();
    }

    /** Deletes the given alarm infos (every alarm of that device and day). */
    public void deleteAlarmInfo(final List<NVDeviceAlarmInfo> infos, onRequstCallBack callBack) {
        // Groups days per camera, keeping first-seen camera order; e.g. (cam 1, day A), (cam 2,
        // day A), (cam 1, day B) become 1: [A, B] and 2: [A], i.e. two requests. A repeated info
        // repeats its day.
        final Map<Long, List<String>> days = new LinkedHashMap<Long, List<String>>();
        for (NVDeviceAlarmInfo info : infos) {
            if (!days.containsKey(info.cameraID)) {
                days.put(info.cameraID, new ArrayList<String>());
            }
            days.get(info.cameraID).add(dayOf(info.date));
        }
        new Job<Void>(callBack) {
            @Override
            Void work() throws NVAPIException {
                for (Map.Entry<Long, List<String>> e : days.entrySet()) {
                    // One request per camera; if one fails, those before it are already deleted,
                    // but no local list changes and failed runs.
                    NVRestFactory.getRestClient().deleteAlarmInfos(e.getKey(), e.getValue());
                }
                return null;
            }

            @Override
            void done(Void res) {
                // removeAll matches by equals, so only infos equal to those passed leave the list.
                alarmInfoList.removeAll(infos);
                // Clears the current info if it was deleted, so no screen keeps a deleted day
                // selected.
                if (currAlarmInfo != null && infos.contains(currAlarmInfo)) {
                    currAlarmInfo = null;
                }
                if (cb != null) {
                    cb.onUIDeleteScuess(infos);
                }
            }
        }.start();
    }

    /** Deletes whole alarms and single events of the current device's day. */
    public void deleteAlarmsAndEnvents(final List<NVDeviceEventV2> events, final List<NVDeviceAlarms> alarms, long date,
            onRequstCallBack callBack) {
        final long device = deviceID;
        final List<Long> alarmIDs = new ArrayList<Long>();
        for (NVDeviceAlarms a : alarms) {
            alarmIDs.add(a.alarmID);
        }
        final List<Long> eventIDs = new ArrayList<Long>();
        for (NVDeviceEventV2 e : events) {
            eventIDs.add(e.eventID);
        }
        new Job<Void>(callBack) {
            @Override
            Void work() throws NVAPIException {
                // Alarm and event ids go in one request; the local lists change only if it
                // succeeds.
                NVRestFactory.getRestClient().deleteAlarmsAndEvents(device, alarmIDs, eventIDs);
                return null;
            }

            @Override
            void done(Void res) {
                alarmList.removeAll(alarms);
                alarmEventList.removeAll(events);
                if (cb != null) {
                    // Only the event list is handed to the callback, not the alarms.
                    cb.onUIDeleteScuess(events);
                }
            }
        }.start();
    }

    public void cleanAlarm() {
        alarmList.clear();
        // alarmList is emptied in place but the event list is replaced, matching
        // alarmEventListReset.
        alarmEventList = new ArrayList<NVDeviceEventV2>();
        alarmCallBack = null;
        alarmEventCallBack = null;
    }

    /** Logout: forget everything. */
    public void cleanAll() {
        cleanAlarm();
        alarmInfoList.clear();
        currAlarmInfo = null;
        alarmInfoCallBack = null;
        requestGetAlarmInfoListCallBack = null;
        // clear() is inherited from NVDeviceEventManager and runs after this class's own state is
        // dropped.
        clear();
    }

    private class AlarmInfoJob extends Job<List<NVDeviceAlarmInfo>> {
        final RequestGetAlarmInfoListCallBack listCallBack;

        AlarmInfoJob(onRequstCallBack cb, RequestGetAlarmInfoListCallBack listCallBack) {
            super(cb);
            this.listCallBack = listCallBack;
        }

        @Override
        protected void onPreExecute() {
            // super reports onUIStart to cb first, then listCallBack gets onStart.
            super.onPreExecute();
            if (listCallBack != null) {
                listCallBack.onStart();
            }
        }

        @Override
        List<NVDeviceAlarmInfo> work() throws NVAPIException {
            // Device 0 asks for every camera's infos; the copy gives a list this job may sort
            // without touching the client's result.
            List<NVDeviceAlarmInfo> all = new ArrayList<NVDeviceAlarmInfo>(NVRestFactory.getRestClient().getAlarmInfoList(0));
            sortAlarmInfos(all);
            return all;
        }

        @Override
        void done(List<NVDeviceAlarmInfo> res) {
            // Refilled in place so the list object from getAlarmInfoList() stays current.
            alarmInfoList.clear();
            alarmInfoList.addAll(res);
            if (cb != null) {
                cb.onUIGetListScuess();
            }
            if (listCallBack != null) {
                listCallBack.onSuccess();
            }
        }

        @Override
        void failed(NVAPIException e) {
            // cb gets onUIError through super before listCallBack gets onError.
            super.failed(e);
            if (listCallBack != null) {
                listCallBack.onError(e);
            }
        }
    }

    /** One request: work() on the task pool, then done() or failed() on the UI thread. */
    private abstract class Job<R> extends AsyncTask<Void, Void, R> {
        final onRequstCallBack cb;
        /**
         * Set only by an NVAPIException; any other exception leaves it null, so failed can receive
         * null.
         */
        NVAPIException error;
        /**
         * True only once work() returned without throwing, which picks done or failed in
         * onPostExecute.
         */
        boolean ok;

        Job(onRequstCallBack cb) {
            this.cb = cb;
        }

        abstract R work() throws NVAPIException;

        abstract void done(R res);

        void failed(NVAPIException e) {
            if (cb != null) {
                cb.onUIError(e);
            }
        }

        void start() {
            // Runs on NVApp's task pool instead of AsyncTask's default executor.
            executeOnExecutor(NVApp.getTaskThreadPool());
        }

        @Override
        protected void onPreExecute() {
            if (cb != null) {
                cb.onUIStart();
            }
        }

        @Override
        protected R doInBackground(Void... params) {
            try {
                R res = work();
                ok = true;
                return res;
            } catch (NVAPIException e) {
                e.printStackTrace();
                error = e;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(R res) {
            // Runs on the UI thread, where every list update in done happens.
            if (ok) {
                done(res);
            } else {
                failed(error);
            }
        }
    }
}
