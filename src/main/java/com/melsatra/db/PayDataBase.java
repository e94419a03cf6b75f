/*
 * Keeps one SQLite row per user and device in pay.db, holding the last service info stored and two
 * notice flags. Every write goes through put, which updates the row and inserts it only when none
 * matched, so service-info writes leave the flags untouched and flag writes leave the service info
 * as it was. getInstanc keeps one instance built on the application context. SQL errors surface as
 * NVDbException.
 */
package com.melsatra.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.device.NVServiceInfo;
import com.melsatra.sqlite.NVDbException;

/** the service info of each user's devices, and whether a plan notice may show again */
public class PayDataBase extends SQLiteOpenHelper {
    public static final int    NO_SHOW_TRIAL   = -1;
    public static final int    NO_SHOW_SERVICE = -2;
    static final String        TABLE           = "service_info";
    static PayDataBase         instance;

    /**
     * Lazily creates the instance; synchronized so two threads cannot build two helpers over the
     * same file.
     */
    public static synchronized PayDataBase getInstanc(Context context) {
        if (instance == null)
            instance = new PayDataBase(context.getApplicationContext());
        return instance;
    }

    PayDataBase(Context context) {
        super(context, "pay.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite key (uid, device_id) lets several users hold the same device id; both
        // flags default to 0, meaning the notice may show.
        db.execSQL("CREATE TABLE " + TABLE + " (uid INTEGER NOT NULL, device_id INTEGER NOT NULL, trial_on INTEGER, trial_expire INTEGER,"
            + " service_on INTEGER, service_expire INTEGER, no_show_trial INTEGER DEFAULT 0, no_show_service INTEGER DEFAULT 0,"
            + " updated INTEGER, PRIMARY KEY (uid, device_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, so all stored service info and notice flags are
        // lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** stores the service info of the user's device */
    public void ayncUpdateNVServiceInfo(NVServiceInfo info, Long uid, NVDeviceNode node) throws NVDbException {
        ContentValues v = new ContentValues();
        v.put("trial_on", info.trialOn ? 1 : 0);
        v.put("trial_expire", info.trialExpire);
        v.put("service_on", info.serviceOn ? 1 : 0);
        v.put("service_expire", info.serviceExpire);
        v.put("updated", System.currentTimeMillis());
        put(uid, node.deviceID, v);
    }

    /** kind NO_SHOW_TRIAL or NO_SHOW_SERVICE: that notice is not shown again for the user's device */
    public void setNoShow(long uid, long deviceID, int kind) throws NVDbException {
        ContentValues v = new ContentValues();
        // Any kind other than NO_SHOW_TRIAL sets the service flag.
        v.put(kind == NO_SHOW_TRIAL ? "no_show_trial" : "no_show_service", 1);
        put(uid, deviceID, v);
    }

    /** kind if that notice is off for the user's device, else 0 */
    public int getNoShow(long uid, long deviceID, int kind) throws NVDbException {
        try {
            Cursor c = getReadableDatabase().query(TABLE, new String[] {kind == NO_SHOW_TRIAL ? "no_show_trial" : "no_show_service"},
                "uid=? AND device_id=?", new String[] {"" + uid, "" + deviceID}, null, null, null);
            try {
                // No row, or a flag other than 1, gives 0; e.g. a stored 1 asked with kind
                // NO_SHOW_SERVICE returns -2.
                return c.moveToFirst() && c.getInt(0) == 1 ? kind : 0;
            } finally {
                c.close();
            }
        } catch (SQLException e) {
            throw new NVDbException("read notice flag", e);
        }
    }

    void put(long uid, long deviceID, ContentValues v) throws NVDbException {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // update returns the number of rows changed; 0 means the pair is new, so the keys are
            // added to v and the row inserted, with unset columns taking their defaults.
            if (db.update(TABLE, v, "uid=? AND device_id=?", new String[] {"" + uid, "" + deviceID}) == 0) {
                v.put("uid", uid);
                v.put("device_id", deviceID);
                db.insertOrThrow(TABLE, null, v);
            }
        } catch (SQLException e) {
            throw new NVDbException("write service info", e);
        }
    }
}
