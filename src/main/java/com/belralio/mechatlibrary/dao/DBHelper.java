/*
 * Opens the mechat.db SQLite database at schema version 4 and creates a message table and an event
 * table. Each table name ends in values read from SpManager: the cookie, then the unit id.
 * onCreate and onUpgrade build the tables on the handle the framework passes in, and onUpgrade
 * also calls the two methods that take a handle. The no-argument variants open their own writable
 * handle. Every statement uses CREATE TABLE IF NOT EXISTS, so repeating a call leaves existing
 * tables and rows as they are.
 */
package com.belralio.mechatlibrary.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belralio.mechatlibrary.utils.LogE;
import com.belralio.mechatlibrary.utils.LogUtils;
import com.belralio.mechatlibrary.utils.SpManager;
import com.belralio.mechatlibrary.utils.Utils;

public class DBHelper extends SQLiteOpenHelper {
    private static final String TAG = "DBHelper";

    private static final String DATABASE_NAME = "mechat.db";
    /**
     * Raising this number makes the framework call onUpgrade on the next open, and onUpgrade
     * branches only on the new value.
     */
    private static final int DATABASE_VERSION = 4;

    private Context ctx;

    /**
     * Queried for the cookie and unit id every time a table name is built, not once at
     * construction.
     */
    private SpManager spManager;


    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.ctx = context;
        spManager = new SpManager(ctx);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Here the suffix is the cookie as stored, unhashed, then the unit id, so cookie abc and
        // unit id 7 give table MCMessageabc7. The methods below use the MD5 of the cookie instead,
        // so they create a separately named table unless the two spellings coincide.
        String tableMessageSql = "CREATE TABLE IF NOT EXISTS MCMessage" +
                spManager.getCookie() + spManager.getUnitid() + "(" +
                "Id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                "_id" + " TEXT," +
                "_type" + " INTEGER," +
                "_content" + " TEXT," +
                "_duration" + " INTEGER," +
                "_createTime" + " TEXT," +
                "_fromName" + " TEXT," +
                "_status" + " TEXT," +
                "_direction" + " INTEGER," +
                "_netUrl" + " TEXT," +
                "_localUrl" + " TEXT" + ")";

        // Column names come from MCEventDBManger constants, and all columns are TEXT apart from
        // the autoincrement Id key.
        String tableEventSql = "CREATE TABLE IF NOT EXISTS MCEvent" +
                spManager.getCookie() + spManager.getUnitid() + "(" +
                "Id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                MCEventDBManger._ID + " TEXT," +
                MCEventDBManger._TYPE + " TEXT," +
                MCEventDBManger._CREATED_TIME + " TEXT," +
                MCEventDBManger._USNAME + " TEXT," +
                MCEventDBManger._USID + " TEXT," +
                MCEventDBManger._REDIRECT_USID + " TEXT," +
                MCEventDBManger._REDIRECT_AVATAR_URL + " TEXT," +
                MCEventDBManger._REDIRECT_USNAME + " TEXT," +
                MCEventDBManger._AVATAR_URL + " TEXT" + ")";


        // Both statements run without a try, so a failure here propagates out of onCreate to the
        // framework's caller.
        db.execSQL(tableMessageSql);
        db.execSQL(tableEventSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.d(TAG, "oldVersion = " + oldVersion);
        LogUtils.d(TAG, "newVersion = " + newVersion);
        LogUtils.d(TAG, "cookie = " + Utils.stringToMD5(spManager.getCookie()));
        // Only newVersion is tested, so oldVersion chooses no path. With DATABASE_VERSION 4, every
        // upgrade, from 1, 2 or 3, takes this branch. It runs onCreate (raw-cookie names) and then
        // both handle-taking methods (hashed-cookie names). Versions 2 and 3 run only onCreate,
        // and any other value does nothing.
        if (newVersion == 4) {
            onCreate(db);
            createMCMessageTable(db);
            createMCEventTable(db);
        }
        if (newVersion == 3) {
            onCreate(db);
        }
        if (newVersion == 2) {
            onCreate(db);
        }
    }


    /**
     * Builds the message table under the hashed-cookie name on a fresh writable handle.
     * Exceptions, including a failure to open, are logged and not rethrown.
     */
    public void createMCMessageTable() {
        SQLiteDatabase db = null;

        try {
            db = this.getWritableDatabase();

            String tableMessageSql = "CREATE TABLE IF NOT EXISTS MCMessage" +
                    Utils.stringToMD5(spManager.getCookie()) + spManager.getUnitid() + "(" +
                    "Id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "_id" + " TEXT," +
                    "_type" + " INTEGER," +
                    "_content" + " TEXT," +
                    "_duration" + " INTEGER," +
                    "_createTime" + " TEXT," +
                    "_fromName" + " TEXT," +
                    "_status" + " TEXT," +
                    "_direction" + " INTEGER," +
                    "_netUrl" + " TEXT," +
                    "_localUrl" + " TEXT" + ")";

            db.execSQL(tableMessageSql);

        } catch (Exception e) {
            LogE.e(TAG, "createMCMessageTable() error = " + e.toString());
        } finally {
            // db stays null when getWritableDatabase throws, and this check keeps finally from
            // dereferencing it.
            if (db != null) {
                db.close();
            }
        }

        LogUtils.d(TAG, "createMCMessageTable()");
    }


    /**
     * Same statement as the no-argument variant, but on a handle passed in. This lets onUpgrade
     * use it, since calling getWritableDatabase while the helper is already opening would fail.
     * Errors are logged, not thrown.
     */
    public void createMCMessageTable(SQLiteDatabase db) {

        try {

            String tableMessageSql = "CREATE TABLE IF NOT EXISTS MCMessage" +
                    Utils.stringToMD5(spManager.getCookie()) + spManager.getUnitid() + "(" +
                    "Id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "_id" + " TEXT," +
                    "_type" + " INTEGER," +
                    "_content" + " TEXT," +
                    "_duration" + " INTEGER," +
                    "_createTime" + " TEXT," +
                    "_fromName" + " TEXT," +
                    "_status" + " TEXT," +
                    "_direction" + " INTEGER," +
                    "_netUrl" + " TEXT," +
                    "_localUrl" + " TEXT" + ")";

            db.execSQL(tableMessageSql);

        } catch (Exception e) {
            LogE.e(TAG, "createMCMessageTable() error = " + e.toString());
        }
        // The passed-in db belongs to the caller and is left open here.

        LogUtils.d(TAG, "createMCMessageTable()");
    }

    /**
     * Same table as createMCEventTable(SQLiteDatabase), but it opens its own writable handle and
     * closes it in finally. Errors are only logged.
     */
    public void createMCEventTable() {
        SQLiteDatabase db = null;

        try {
            db = this.getWritableDatabase();

            String tableEventSql = "CREATE TABLE IF NOT EXISTS MCEvent" +
                    Utils.stringToMD5(spManager.getCookie()) + spManager.getUnitid() + "(" +
                    "Id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    MCEventDBManger._ID + " TEXT," +
                    MCEventDBManger._TYPE + " TEXT," +
                    MCEventDBManger._CREATED_TIME + " TEXT," +
                    MCEventDBManger._USNAME + " TEXT," +
                    MCEventDBManger._USID + " TEXT," +
                    MCEventDBManger._REDIRECT_USID + " TEXT," +
                    MCEventDBManger._REDIRECT_AVATAR_URL + " TEXT," +
                    MCEventDBManger._REDIRECT_USNAME + " TEXT," +
                    MCEventDBManger._AVATAR_URL + " TEXT" + ")";

            db.execSQL(tableEventSql);
        } catch (Exception e) {
            LogE.e(TAG, "createMCEventTable() error = " + e.toString());
        } finally {
            if (db != null) {
                db.close();
            }
        }

        LogUtils.d(TAG, "createMCEventTable()");
    }

    /**
     * Event counterpart used by onUpgrade on its handle: the table is named MCEvent plus the MD5
     * of the cookie plus the unit id, and errors are only logged.
     */
    public void createMCEventTable(SQLiteDatabase db) {

        try {


            String tableEventSql = "CREATE TABLE IF NOT EXISTS MCEvent" +
                    Utils.stringToMD5(spManager.getCookie()) + spManager.getUnitid() + "(" +
                    "Id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    MCEventDBManger._ID + " TEXT," +
                    MCEventDBManger._TYPE + " TEXT," +
                    MCEventDBManger._CREATED_TIME + " TEXT," +
                    MCEventDBManger._USNAME + " TEXT," +
                    MCEventDBManger._USID + " TEXT," +
                    MCEventDBManger._REDIRECT_USID + " TEXT," +
                    MCEventDBManger._REDIRECT_AVATAR_URL + " TEXT," +
                    MCEventDBManger._REDIRECT_USNAME + " TEXT," +
                    MCEventDBManger._AVATAR_URL + " TEXT" + ")";

            db.execSQL(tableEventSql);
        } catch (Exception e) {
            LogE.e(TAG, "createMCEventTable() error = " + e.toString());
        }
        // The passed-in db belongs to the caller and is left open here.

        LogUtils.d(TAG, "createMCEventTable()");
    }

}
