/*
 * Opens the SQLite file mechat.db at version 2 and creates two tables in it. One holds chat
 * messages and one holds events, and each table name ends with the cookie that SpManager returns.
 * Event column names come from MCEventDBManger constants, so that class writes and reads the same
 * schema this helper builds. Every statement uses CREATE TABLE IF NOT EXISTS, so onCreate,
 * onUpgrade and both public create methods can run again without error. They add only the tables
 * missing for the cookie stored at that moment.
 */
package com.belralio.mechatlibrary.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belralio.mechatlibrary.utils.SpManager;

/**
 * 创建数据库和表
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * onUpgrade compares the new version with 2 directly, so a change here needs a matching change
     * there.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "mechat.db";

    private Context ctx;
    /**
     * Read each time SQL is built, so table names follow whatever cookie is stored at that moment.
     */
    private SpManager spManager;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.ctx = context;
        spManager = new SpManager(ctx);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Example: cookie "abc" gives table MCMessageabc. A different cookie gets its own separate
        // message table.
        String sql = "CREATE TABLE IF NOT EXISTS MCMessage" + spManager.getCookie()
                + "("
                + "Id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "_id TEXT,"
                + "_type INTEGER,"
                + "_content TEXT,"
                + " TEXT,"
                + "_createTime TEXT,"
                + "_fromName TEXT,"
                + "_status TEXT,"
                + "_direction INTEGER,"
                + "_picUrl TEXT,"
                + "_voiceUrl TEXT"
                + ")";
        db.execSQL(sql);

        // Column names are the MCEventDBManger constants. Renaming one changes new tables only;
        // tables that already exist keep their old columns.
        String eventSql = "CREATE TABLE IF NOT EXISTS " + MCEventDBManger.TAG + spManager.getCookie()
                + "("
                + "Id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + MCEventDBManger._ID + " TEXT," //消息id
                + MCEventDBManger._TYPE + " TEXT,"
                + MCEventDBManger._CREATED_TIME + " TEXT,"
                + MCEventDBManger._USNAME + " TEXT,"
                + MCEventDBManger._USID + " TEXT,"
                + MCEventDBManger._REDIRECT_USID + " TEXT,"
                + MCEventDBManger._REDIRECT_AVATAR_URL + " TEXT,"
                + MCEventDBManger._REDIRECT_USNAME + " TEXT,"
                + MCEventDBManger._AVATAR_URL + " TEXT"
                + ")";
        db.execSQL(eventSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int antherVersion, int newVersion) {
        // Upgrading to 2 reruns onCreate. IF NOT EXISTS keeps existing tables and data, so a
        // version 1 file gains only the tables it lacks for the current cookie.
        if (newVersion == 2) {
            this.onCreate(db);
        }
    }

    /**
     * 创建表
     */
    public void createMCMessageTable() {

        // Same statement as in onCreate. Calling getWritableDatabase here may first run onCreate
        // or onUpgrade on a new or old file.
        String sql = "CREATE TABLE IF NOT EXISTS MCMessage" + spManager.getCookie()
                + "("
                + "Id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "_id TEXT,"
                + "_type INTEGER,"
                + "_content TEXT,"
                + " TEXT,"
                + "_createTime TEXT,"
                + "_fromName TEXT,"
                + "_status TEXT,"
                + "_direction INTEGER,"
                + "_picUrl TEXT,"
                + "_voiceUrl TEXT"
                + ")";
        getWritableDatabase().execSQL(sql);
    }

    /**
     * Same statement as the event table in onCreate. A caller can run it after the cookie changes
     * to get an event table for the new cookie.
     */
    public void createMCEventTable() {
        String sql = "CREATE TABLE IF NOT EXISTS " + MCEventDBManger.TAG + spManager.getCookie()
                + "("
                + "Id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + MCEventDBManger._ID + " TEXT," //消息id
                + MCEventDBManger._TYPE + " TEXT,"
                + MCEventDBManger._CREATED_TIME + " TEXT,"
                + MCEventDBManger._USNAME + " TEXT,"
                + MCEventDBManger._USID + " TEXT,"
                + MCEventDBManger._REDIRECT_USID + " TEXT,"
                + MCEventDBManger._REDIRECT_AVATAR_URL + " TEXT,"
                + MCEventDBManger._REDIRECT_USNAME + " TEXT,"
                + MCEventDBManger._AVATAR_URL + " TEXT"
                + ")";
        getWritableDatabase().execSQL(sql);
    }

}
