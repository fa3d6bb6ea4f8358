/*
 * Keeps one process-wide SQLite database with three tables: friend maps an account id to its last
 * notify time, pref is a plain string key/value store, and statistics logs named events with
 * millisecond timestamps. open() creates the single instance and get() hands it out afterwards, so
 * open must come first. Writers delete any existing row for the key before inserting, which keeps
 * one row per account or preference key, since neither index is unique. Statistics are appended
 * one row per event, read back grouped by event name, and pruned by timestamp.
 */
package im.yixin.gamesdk.inner.support.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import im.yixin.sdk.util.SDKLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class YXSdkDB extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "yx_game_sdk_fw.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Set by the first open() call and never replaced, so Context arguments passed to later open()
     * calls are ignored.
     */
    private static YXSdkDB sInstance;

    /**
     * <p>构造本数据库。</p>
     *
     * @param context context对象
     */
    private YXSdkDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    /**
     * @param context context对象
     * @return 数据库实例
     */
    public static YXSdkDB open(Context context) {
        if (sInstance == null) {
            sInstance = new YXSdkDB(context);
        }

        return sInstance;
    }
    
    /**
     * @return 数据库实例
     */
    public static YXSdkDB get() {
        // Returns null until open() has been called.
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs this only when the database file is first created, so every table
        // and index must be created here.
        db.execSQL(FriendColumns.create());
        db.execSQL(FriendColumns.createIndex());

        db.execSQL(PrefColumns.create());
        db.execSQL(PrefColumns.createIndex());

        db.execSQL(Statistics.create());
    }

    /**
     * While DATABASE_VERSION is 1 this is never called; raising the version would run this empty
     * body and leave the existing schema as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Fills the caller's map instead of returning one, so a value already there for the same
     * account id is overwritten and other entries are kept; an empty table leaves the map
     * unchanged.
     */
    public void fillAccountsNotifyTime(Map<String, Long> accountsNotifyTime) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(FriendColumns.T_NAME,
                null,
                null,
                null,
                null,
                null,
                null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String accountId = cursor.getString(cursor.getColumnIndex(FriendColumns.ACCOUNT_ID));
                    long lastNotifyTime = cursor.getLong(cursor.getColumnIndex(FriendColumns.LAST_NOTIFY_TIME));
                    accountsNotifyTime.put(accountId, lastNotifyTime);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * account_id has only a non-unique index and _id autoincrements, so there is no conflict to
     * replace: the account's old row is deleted first to keep a single row per account.
     */
    public void insertOrUpdateAccountNotifyTime(String accountId, long notifyTime) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(String.format("delete from %s where %s=?", FriendColumns.T_NAME, FriendColumns.ACCOUNT_ID),
                new Object[]{String.valueOf(accountId)});
        db.execSQL(String.format("replace into %s(%s,%s) values (?,?);",
                FriendColumns.T_NAME, FriendColumns.ACCOUNT_ID, FriendColumns.LAST_NOTIFY_TIME),
                new Object[]{String.valueOf(accountId), notifyTime});
    }

    /**
     * Each call appends a new row stamped with the current time in milliseconds, so repeated
     * events give repeated rows.
     */
    public void addStatisticsEvent(String event) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues(2);

        values.put(Statistics.EVENT, event);
        values.put(Statistics.TIMESTAMP, System.currentTimeMillis());

        db.insert(Statistics.T_NAME, null, values);
    }

    /**
     * Groups all statistics rows by event name: rows (a,10), (b,20), (a,30) give a mapped to [10,
     * 30] and b to [20], with each event's timestamps in cursor order. The ascending sort by event
     * does not carry over to the key order of the returned HashMap.
     */
    public HashMap<String, ArrayList<Long>> getStatistics() {
        SQLiteDatabase db = this.getWritableDatabase();
        HashMap<String,ArrayList<Long>> results = new HashMap<String,ArrayList<Long>>();
        String orderBy = Statistics.EVENT + " ASC";

        Cursor cursor = db.query(Statistics.T_NAME,
                null,
                null,
                null,
                null,
                null,
                orderBy);
        
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // The projection is null, so columns come back in table order (_id, event,
                    // time), and these fixed indexes 1 and 2 depend on that order.
                    String event = cursor.getString(1);//Statistics.EVENT
                    long timeStamp = cursor.getLong(2);//Statistics.TIMESTAMP
                    ArrayList<Long> timeStamps = results.get(event);
                    
                    if(timeStamps == null) {
                        timeStamps = new ArrayList<Long>();
                    }
                    
                    timeStamps.add(timeStamp);
                    
                    results.put(event, timeStamps);
                }
            } finally {
                cursor.close();
            }
        }
        
        return results;
    }

    public void saveAppSet(String key, String value) {
        SQLiteDatabase db = this.getWritableDatabase();

        // The delete and the insert share one transaction, so a failure between them rolls back
        // and keeps the previous value; the failure is logged and swallowed, and callers get no
        // signal.
        try {
            db.beginTransaction();

            // String.valueOf on a null key yields the text "null", so a null key is stored and
            // looked up under that literal.
            db.execSQL(String.format("delete from %s where %s=?",
                    PrefColumns.T_NAME,
                    PrefColumns.KEY),
                    new Object[]{String.valueOf(key)});
            db.execSQL(String.format("insert into %s(%s,%s) values (?,?);",
                    PrefColumns.T_NAME,
                    PrefColumns.KEY,
                    PrefColumns.VALUE),
                    new Object[]{String.valueOf(key), value});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            SDKLogger.e(YXSdkDB.class, "保存数据出错", e);
        } finally {
            db.endTransaction();
        }
    }

    public String queryAppSet(String key) {
        // Callers get an empty string, not null, for a missing key; YXPref's number getters treat
        // it like an unparseable value and fall back to their defaults.
        String value = "";
        SQLiteDatabase db = this.getReadableDatabase();
        final String [] projections = {PrefColumns.VALUE};
        final String selection = String.format("%s=?", PrefColumns.KEY);
        Cursor cursor = db.query(PrefColumns.T_NAME,
                projections, selection, new String[]{String.valueOf(key)}, null, null, null);

        if (cursor != null) {
            try {
                // Only the first match is read, since saveAppSet keeps one row per key.
                if (cursor.moveToFirst()) {
                    value = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }

        return value;
    }

    /**
     * Deletes every event whose time is at or before the cutoff, so clearStatistics(1000) also
     * removes a row stamped 1000; a negative cutoff deletes nothing.
     */
    public void clearStatistics(long beforeTimeStamp) {
        if(beforeTimeStamp < 0) {
            return;
        }
        
        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = Statistics.TIMESTAMP + "<=" + beforeTimeStamp;
        db.delete(Statistics.T_NAME, whereClause, null);
    }

    /**
     * Schema for friend: an autoincrement _id, account_id as text and a last_notify_time column,
     * plus a non-unique index on account_id.
     */
    static class FriendColumns implements BaseColumns {

        public static final String T_NAME = "friend";

        public static final String ACCOUNT_ID = "account_id";

        public static final String LAST_NOTIFY_TIME = "last_notify_time";

        public static String create() {
            StringBuilder builder = new StringBuilder();
            builder.append("create table ")
                    .append(T_NAME)
                    .append("(")
                    .append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT").append(",")
                    .append(ACCOUNT_ID).append(" TEXT").append(",")
                    .append(LAST_NOTIFY_TIME).append(" BITINT")
                    .append(");");

            return builder.toString();
        }

        public static String createIndex() {
            StringBuilder builder = new StringBuilder();
            builder.append("create index account_index")
                    .append(" on ")
                    .append(T_NAME)
                    .append("(")
                    .append(ACCOUNT_ID)
                    .append(")")
                    .append(";");

            return builder.toString();
        }
    }

    /**
     * Schema for pref: only key and value text columns, with a non-unique index on key; the
     * BaseColumns _id is not part of this table.
     */
    static class PrefColumns implements BaseColumns {

        public static final String T_NAME = "pref";

        public static final String KEY = "key";

        public static final String VALUE = "value";

        public static String create() {
            StringBuilder builder = new StringBuilder();
            builder.append("create table ")
                    .append(T_NAME)
                    .append("(")
                    .append(KEY).append(" TEXT").append(",")
                    .append(VALUE).append(" TEXT")
                    .append(");");

            return builder.toString();
        }

        public static String createIndex() {
            StringBuilder builder = new StringBuilder();
            builder.append("create index key_index")
                    .append(" on ")
                    .append(T_NAME)
                    .append("(")
                    .append(KEY)
                    .append(")")
                    .append(";");

            return builder.toString();
        }
    }

    /**
     * Schema for statistics: an autoincrement _id, event as text and a time column, with no index.
     */
    static class Statistics implements BaseColumns {
        public static final String T_NAME = "statistics";
        
        public static final String TIMESTAMP = "time";
        
        public static final String EVENT = "event";
        
        public static String create() {
            StringBuilder builder = new StringBuilder();
            builder.append("create table ")
                    .append(T_NAME)
                    .append("(")
                    .append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT").append(",")
                    .append(EVENT).append(" TEXT").append(",")
                    .append(TIMESTAMP).append(" BITINT")
                    .append(");");

            return builder.toString();
        }
    }
}
