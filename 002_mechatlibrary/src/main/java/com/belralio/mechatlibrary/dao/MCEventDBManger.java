/*
 * Saves and loads redirect, allocation and reallocation events in a SQLite table named by TAG plus
 * the current cookie. A single instance is built by init(Context) and then shared through
 * getInstance. Saving flattens each event subclass into one row, and the type string decides which
 * columns are filled. readMCEvent uses the same string to rebuild the right subclass. Paging
 * queries use the table's autoincrement Id to return the newest N rows or the N rows before a
 * given event id, in ascending order.
 */
package com.belralio.mechatlibrary.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belralio.mechatlibrary.bean.MCAllocationEvent;
import com.belralio.mechatlibrary.bean.MCEvent;
import com.belralio.mechatlibrary.bean.MCReAllocationEvent;
import com.belralio.mechatlibrary.bean.MCRedirectEvent;
import com.belralio.mechatlibrary.utils.LogUtils;
import com.belralio.mechatlibrary.utils.SpManager;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: 事件类型消息存储
 */
public class MCEventDBManger {
    /**
     * Volatile so the double-checked locking in init publishes a fully built instance to other
     * threads.
     */
    private static volatile MCEventDBManger mInstance;

    /**
     * The first call builds the instance. Later calls return that instance and ignore their
     * context argument.
     */
    public static MCEventDBManger init(Context context) {
        if (mInstance == null) {
            synchronized (MCEventDBManger.class) {
                if (mInstance == null) {
                    mInstance = new MCEventDBManger(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns null until init has run once.
     */
    public static MCEventDBManger getInstance() {
        return mInstance;
    }

    /**
     * Prefix of the table name, used with the cookie suffix, and also the log tag.
     */
    public static final String TAG = "MCEvent";
    public static final String _ID = "_id";
    public static final String _TYPE = "_type";
    public static final String _CREATED_TIME = "_createdTime";

    public static final String _USNAME = "usname";
    public static final String _USID = "usid";
    public static final String _AVATAR_URL = "avatarUrl";

    public static final String _REDIRECT_AVATAR_URL = "redirect_avatar_url";
    public static final String _REDIRECT_USNAME = "redirect_usname";
    public static final String _REDIRECT_USID = "redirect_usid";

    /**
     * Writable database opened once in the constructor and used by every query for the life of the
     * singleton.
     */
    private SQLiteDatabase db;
    private SpManager spManager;

    /**
     * Reads the cookie on every call, so saves and queries go to the current cookie's table. That
     * table must already exist, for example through DBHelper.
     */
    private String getTableName() {
        return TAG + spManager.getCookie();
    }

    /**
     * Opening the writable database here may run DBHelper.onCreate or onUpgrade first.
     */
    private MCEventDBManger(Context context) {
        DBHelper dbHelper = new DBHelper(context);
        this.spManager = new SpManager(context);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * @param mcEvent 需要保存的Message对象
     *
     * */
    public long saveMCEvent(MCEvent mcEvent) {
        // Returns the new row Id; SQLiteDatabase.insert returns -1 when the insert fails.
        ContentValues values = new ContentValues();
        values.put(_ID, mcEvent.getId());
        values.put(_TYPE, mcEvent.getType());
        values.put(_CREATED_TIME, mcEvent.getCreatedTime());

        // The type string picks the cast. An object whose type does not match its class throws
        // ClassCastException. Unknown types store only id, type and created time.
        if ("redirect".equals(mcEvent.getType())) {
            MCRedirectEvent mcRedirectEvent = (MCRedirectEvent) mcEvent;
            values.put(_USNAME, mcRedirectEvent.getUsname());
            values.put(_USID, mcRedirectEvent.getUsid());
            values.put(_AVATAR_URL, mcRedirectEvent.getAvatarUrl());

            values.put(_REDIRECT_AVATAR_URL, mcRedirectEvent.getRedirectAvatarUrl());
            values.put(_REDIRECT_USNAME, mcRedirectEvent.getRedirectUsname());
            values.put(_REDIRECT_USID, mcRedirectEvent.getRedirectUsid());
        } else if ("alloc_us".equals(mcEvent.getType())) {
            MCAllocationEvent mcAllocationEvent = (MCAllocationEvent) mcEvent;
            values.put(_USNAME, mcAllocationEvent.getUsname());
            values.put(_AVATAR_URL, mcAllocationEvent.getAvatarUrl());
            values.put(_USID, mcAllocationEvent.getUsid());
        } else if ("re_alloc_us".equals(mcEvent.getType())) {
            MCReAllocationEvent mcReAllocationEvent = (MCReAllocationEvent) mcEvent;
            values.put(_USNAME, mcReAllocationEvent.getUsname());
            // Logs the reallocated agent's nickname before it is stored.
            LogUtils.i(TAG, "save usname = " + mcReAllocationEvent.getUsname());
            values.put(_AVATAR_URL, mcReAllocationEvent.getAvatarUrl());
            values.put(_USID, mcReAllocationEvent.getUsid());
        }
        return db.insert(getTableName(), null, values);
    }

    /**
     * All inserts share one transaction. An exception rolls the whole batch back, but insert
     * returns -1 on a failed row rather than throwing, so the other rows still commit. Duplicates
     * are not checked here.
     */
    public void saveMCEventList(List<MCEvent> mcEventList) {
        db.beginTransaction();
        try {
            for (MCEvent mcEvent : mcEventList) {
                saveMCEvent(mcEvent);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns an open cursor over every row of the current table; the caller must close it.
     */
    public Cursor queryTheCursorForMCEvent() {
        String query = "SELECT * FROM " + getTableName();
        return db.rawQuery(query, null);
    }

    /**
     * Reads the cursor's current row, so the caller must have moved it onto a row. Returns null
     * for a type it does not know; redirect rows also fill the three redirect fields.
     */
    public MCEvent readMCEvent(Cursor c) {
        String type = c.getString(c.getColumnIndex(_TYPE));
        if ("redirect".equals(type)) {
            MCRedirectEvent mcRedirectEvent = new MCRedirectEvent();
            mcRedirectEvent.setId(c.getString(c.getColumnIndex(_ID)));
            mcRedirectEvent.setUsid(c.getString(c.getColumnIndex(_USID)));
            mcRedirectEvent.setType(c.getString(c.getColumnIndex(_TYPE)));

            mcRedirectEvent.setCreatedTime(c.getString(c.getColumnIndex(_CREATED_TIME)));

            mcRedirectEvent.setUsname(c.getString(c.getColumnIndex(_USNAME)));
            mcRedirectEvent.setAvatarUrl(c.getString(c.getColumnIndex(_AVATAR_URL)));

            mcRedirectEvent.setRedirectAvatarUrl(c.getString(c.getColumnIndex(_REDIRECT_AVATAR_URL)));
            mcRedirectEvent.setRedirectUsname(c.getString(c.getColumnIndex(_REDIRECT_USNAME)));
            mcRedirectEvent.setRedirectUsid(c.getString(c.getColumnIndex(_REDIRECT_USID)));
            return mcRedirectEvent;
        } else if ("alloc_us".equals(type)) {
            MCAllocationEvent mcAllocationEvent = new MCAllocationEvent();
            mcAllocationEvent.setId(c.getString(c.getColumnIndex(_ID)));
            mcAllocationEvent.setType(c.getString(c.getColumnIndex(_TYPE)));

            mcAllocationEvent.setCreatedTime(c.getString(c.getColumnIndex(_CREATED_TIME)));
            mcAllocationEvent.setUsname(c.getString(c.getColumnIndex(_USNAME)));
            mcAllocationEvent.setUsid(c.getString(c.getColumnIndex(_USID)));

            mcAllocationEvent.setAvatarUrl(c.getString(c.getColumnIndex(_AVATAR_URL)));


            return mcAllocationEvent;
        } else if ("re_alloc_us".equals(type)) {
            MCReAllocationEvent mcReAllocationEvent = new MCReAllocationEvent();
            mcReAllocationEvent.setId(c.getString(c.getColumnIndex(_ID)));
            mcReAllocationEvent.setType(c.getString(c.getColumnIndex(_TYPE)));

            mcReAllocationEvent.setCreatedTime(c.getString(c.getColumnIndex(_CREATED_TIME)));
            mcReAllocationEvent.setUsname(c.getString(c.getColumnIndex(_USNAME)));
            mcReAllocationEvent.setUsid(c.getString(c.getColumnIndex(_USID)));

            mcReAllocationEvent.setAvatarUrl(c.getString(c.getColumnIndex(_AVATAR_URL)));


            return mcReAllocationEvent;
        }
        return null;
    }


    /**
     * Returns true when at least one row has this event id, so a caller can check before saving to
     * skip duplicates.
     */
    public boolean findEvent(MCEvent mcEvent) {
        String query = "SELECT * FROM " + getTableName() + " WHERE " + _ID + "=?";
        boolean isExist = false;
        Cursor rs = db.rawQuery(query, new String[]{String.valueOf(mcEvent.getId())});
        if (rs != null && rs.moveToFirst()) {
            isExist = true;
        }
        rs.close();
        return isExist;
    }

    //查询表中数据的总条数
    private long getCount() {
        String sql = "select count(*) from " + getTableName();
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        long length = c.getLong(0);
        c.close();
        return length;
    }

    //查询最近的N条消息（也就是表中最新的N条）
    public List<MCEvent> getRecentMCEvents(int n) {
        // Assumes Ids run from 1 to count with no gaps. Example: count 10 and n 3 give startId 8,
        // so rows 8 to 10 come back oldest first. If n is larger than count, startId is zero or
        // less and all rows are returned. An entry is null when its type is unknown.
        List<MCEvent> mcEventList = new ArrayList<>();
        long count = getCount();    //查询表的数据总条数
        long startId = count - n + 1;

        //查询数据库，设置查询条件，从表给的最新数据的n个id值之内进行查询
        String sql = "select * from " + getTableName() + " where Id between " +
                startId + " and " + count + " order by Id";
        Cursor mCursor = db.rawQuery(sql, null);
        if (mCursor != null) {
            while (mCursor.moveToNext()) {
                MCEvent mcEvent = readMCEvent(mCursor);
                mcEventList.add(mcEvent);
            }
            mCursor.close();
        }
        return mcEventList;
    }

    //查询某条消息id的前N条消息
    public List<MCEvent> getMCEvents(String id, int n) {
        List<MCEvent> mcEventList = new ArrayList<>();

        //查询表中是否存在id值
        String idSql = "select Id from " + getTableName() + " where " + _ID + " = ?";
        Cursor mCursor = db.rawQuery(idSql, new String[]{String.valueOf(id)});
        String idStr = null;
        if (mCursor != null && mCursor.moveToFirst()) {
            // Only the first matching row is used if the event id appears more than once.
            idStr = mCursor.getString(0);   //如果查询到返回查询到的id值，返回值为Id值，而非传进来的id
            mCursor.close();
        } else {
            if (mCursor != null) {
                mCursor.close();
            }
            // An unknown event id gives an empty list, not an error.
            return mcEventList;
        }

        //查询数据库，设置查询条件，从id值之前的N条进行查询
        String sql = "select * from " + getTableName() + " where Id between " +
                (Integer.parseInt(idStr) - n) + " and " + (Integer.parseInt(idStr) - 1) + " order by Id";
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            MCEvent mcEvent = readMCEvent(cursor);
            mcEventList.add(mcEvent);
        }

        cursor.close();
        return mcEventList;
    }
}
