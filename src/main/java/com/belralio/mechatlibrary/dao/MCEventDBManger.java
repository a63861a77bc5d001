/*
 * Stores chat events of the types "redirect", "alloc_us" and "re_alloc_us" in a per-session SQLite
 * table and reads them back as MCEvent subclasses. One instance, created by init(Context), opens a
 * writable database through DBHelper and keeps it for every later call. getTableName builds the
 * table name on each call from the MD5 of the stored cookie plus the unit id, and DBHelper must
 * already have created that table. saveMCEvent writes a different set of columns for each event
 * type, and readMCEvent uses the stored _type to choose which subclass to build. The paging
 * queries assume the autoincrement Id runs 1..count, which delAllMCEvents restores by resetting
 * the sequence.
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
import com.belralio.mechatlibrary.utils.LogE;
import com.belralio.mechatlibrary.utils.LogUtils;
import com.belralio.mechatlibrary.utils.SpManager;
import com.belralio.mechatlibrary.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * MCEvent DB Manager
 */
public class MCEventDBManger {
    /**
     * TAG doubles as the table-name prefix in getTableName(). Renaming it moves every read and
     * write to a different table.
     */
    public static final String TAG = "MCEvent";

    /**
     * Column names shared with DBHelper's CREATE statements. Changing one here without the schema
     * breaks inserts and getColumnIndex lookups.
     */
    public static final String _ID = "_id";
    public static final String _TYPE = "_type";
    /**
     * The message table spells this column "_createTime", so rows cannot be copied between the two
     * tables column for column.
     */
    public static final String _CREATED_TIME = "_createdTime";
    public static final String _USNAME = "usname";
    public static final String _USID = "usid";
    public static final String _AVATAR_URL = "avatarUrl";
    /**
     * The three redirect columns are filled only for "redirect" events and stay NULL for the
     * allocation types.
     */
    public static final String _REDIRECT_AVATAR_URL = "redirect_avatar_url";
    public static final String _REDIRECT_USNAME = "redirect_usname";
    public static final String _REDIRECT_USID = "redirect_usid";

    /**
     * Opened once in the constructor and shared by every method, including the transaction in
     * saveMCEventList. Nothing in this class closes it.
     */
    private SQLiteDatabase db;
    private SpManager spManager;

    /**
     * Resolved on every call, so a changed cookie or unit id redirects all later queries to that
     * session's table, which must already exist.
     */
    private String getTableName() {
        // SQLite cannot bind identifiers, so the name goes into the SQL text as is rather than as
        // a "?" parameter.
        return TAG + Utils.stringToMD5(spManager.getCookie()) + spManager.getUnitid();
    }


    private static volatile MCEventDBManger mInstance;

    /**
     * Double-checked locking on a volatile field. Only the first Context is used, and later calls
     * return the same instance.
     */
    public static MCEventDBManger init(Context ctx) {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from each building an instance.
        if (mInstance == null) {
            synchronized (MCEventDBManger.class) {
                if (mInstance == null) {
                    mInstance = new MCEventDBManger(ctx);
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns null until init(Context) has run.
     */
    public static MCEventDBManger getInstance() {
        return mInstance;
    }

    // private 构造函数 有单例模式
    private MCEventDBManger(Context ctx) {
        // getWritableDatabase runs DBHelper's onCreate or onUpgrade when needed, before the handle
        // comes back. The helper itself is not kept.
        DBHelper dbHelper = new DBHelper(ctx);
        spManager = new SpManager(ctx);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * 删除所有的MCEvent数据
     */
    public void delAllMCEvents() {
        // Resetting sqlite_sequence makes the next insert get Id 1 again. The Id-range queries
        // below rely on Ids running 1..count.
        db.delete(getTableName(), null, null);
        //将Id的值归0
        db.execSQL("update sqlite_sequence SET seq = 0 where name = '" + getTableName() + "';");
    }

    /**
     * 保存MCEvent数据
     *
     * @param mcEvent MCEvent
     * @return Id in MCEvent table
     */
    public long saveMCEvent(MCEvent mcEvent) {
        ContentValues cv = new ContentValues();
        // Id, type and creation time are written for every event. The columns that depend on the
        // type are added below.
        cv.put(_ID, mcEvent.getId());
        cv.put(_TYPE, mcEvent.getType());
        cv.put(_CREATED_TIME, mcEvent.getCreatedTime());
        // The casts rely on the type string matching the subclass. A "redirect" event that is not
        // an MCRedirectEvent throws ClassCastException.
        if ("redirect".equals(mcEvent.getType())) {
            MCRedirectEvent mcRedirectEvent = (MCRedirectEvent) mcEvent;
            cv.put(_USNAME, mcRedirectEvent.getUsname());
            cv.put(_USID, mcRedirectEvent.getUsid());
            cv.put(_AVATAR_URL, mcRedirectEvent.getAvatarUrl());
            cv.put(_REDIRECT_AVATAR_URL, mcRedirectEvent.getRedirectAvatarUrl());
            cv.put(_REDIRECT_USNAME, mcRedirectEvent.getRedirectUsname());
            cv.put(_REDIRECT_USID, mcRedirectEvent.getRedirectUsid());
        } else if ("alloc_us".equals(mcEvent.getType())) {
            MCAllocationEvent event = (MCAllocationEvent) mcEvent;
            cv.put(_USNAME, event.getUsname());
            cv.put(_AVATAR_URL, event.getAvatarUrl());
            cv.put(_USID, event.getUsid());
        } else if ("re_alloc_us".equals(mcEvent.getType())) {
            MCReAllocationEvent event = (MCReAllocationEvent) mcEvent;
            cv.put(_USNAME, event.getUsname());
            LogUtils.i(TAG, "save usname = " + event.getUsname());
            cv.put(_AVATAR_URL, event.getAvatarUrl());
            cv.put(_USID, event.getUsid());
        }
        // Returns the new row Id, or -1 if the insert fails. An event with any other type is
        // stored with only its three base columns.
        return db.insert(getTableName(), null, cv);
    }


    /**
     * 保存MCEvent 列表
     *
     * @param mcEventList MCEvent list
     */
    public void saveMCEventList(List<MCEvent> mcEventList) {
        // One transaction avoids a commit per row, and an exception rolls back the whole batch. A
        // failed insert returns -1 without throwing, so that row is skipped while the rest still
        // commit.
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
     * 获得MCEvent表的游标
     *
     * @return MCEvent cursor
     */
    public Cursor queryTheCursorForMCEvent() {
        // The caller owns the returned cursor and must close it. With no ORDER BY, SQLite does not
        // guarantee the row order.
        return db.rawQuery("SELECT * FROM "
                + getTableName(), null);
    }

    /**
     * 读取游标数据
     *
     * @param c Cursor
     * @return MCEvent
     */
    public MCEvent readMCEvent(Cursor c) {
        String eventType = c.getString(c.getColumnIndex(_TYPE));
        // Any other type, including NULL, falls through and gives null.
        if ("redirect".equals(eventType)) {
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
        } else if ("alloc_us".equals(eventType)) {
            MCAllocationEvent mcAllocationEvent = new MCAllocationEvent();
            mcAllocationEvent.setId(c.getString(c.getColumnIndex(_ID)));
            mcAllocationEvent.setType(c.getString(c.getColumnIndex(_TYPE)));
            mcAllocationEvent.setCreatedTime(c.getString(c.getColumnIndex(_CREATED_TIME)));
            mcAllocationEvent.setUsname(c.getString(c.getColumnIndex(_USNAME)));
            mcAllocationEvent.setUsid(c.getString(c.getColumnIndex(_USID)));
            mcAllocationEvent.setAvatarUrl(c.getString(c.getColumnIndex(_AVATAR_URL)));

            return mcAllocationEvent;
        } else if ("re_alloc_us".equals(eventType)) {
            MCReAllocationEvent mcReAllocationEvent = new MCReAllocationEvent();
            mcReAllocationEvent.setId(c.getString(c.getColumnIndex(_ID)));
            mcReAllocationEvent.setType(c.getString(c.getColumnIndex(_TYPE)));
            mcReAllocationEvent.setCreatedTime(c.getString(c.getColumnIndex(_CREATED_TIME)));
            mcReAllocationEvent.setUsname(c.getString(c.getColumnIndex(_USNAME)));
            mcReAllocationEvent.setUsid(c.getString(c.getColumnIndex(_USID)));
            mcReAllocationEvent.setAvatarUrl(c.getString(c.getColumnIndex(_AVATAR_URL)));

            return mcReAllocationEvent;
        }
        // The list methods add this null without checking, so their results can contain null
        // entries.
        return null;
    }


    /**
     * 判断事件是否已经存在
     *
     * @param event 事件
     * @return 是否存在
     */
    public boolean findEvent(MCEvent event) {
        boolean isExist;
        // The id is bound as a parameter, not pasted into the SQL text.
        String query = "SELECT * FROM " + getTableName() + " WHERE " + _ID + "=" + "?";
        Cursor rs = null;
        try {
            rs = db.rawQuery(query, new String[]{event.getId()});
            // moveToFirst is true when at least one row matches, so duplicate ids still give true.
            isExist = rs != null && rs.moveToFirst();
        } catch (Exception e) {
            // A query error is reported the same way as "not found".
            isExist = false;
            LogE.e(TAG, "findEvent() error = " + e.toString());
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return isExist;
    }


    /**
     * Returns 0 when the query fails.
     */
    private long getCount() {
        String sql = "select count(*) from " + getTableName();
        Cursor c = null;
        long result = 0;
        try {
            c = db.rawQuery(sql, null);
            // count(*) always yields exactly one row, so moveToFirst needs no check.
            c.moveToFirst();
            result = c.getLong(0);
        } catch (Exception e) {
            result = 0;
            LogE.e(TAG, "getCount() error = " + e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Treats Ids as contiguous from 1. With count 50 and len 20, this reads Ids 31..50 in
     * ascending order. If len exceeds count, start drops to 0 or below, and every row up to count
     * is returned.
     */
    public List<MCEvent> getRecentMCEvents(int len) {
        List<MCEvent> mcEventList = new ArrayList<>();

        long count = getCount();
        long start = count - len + 1; // 开始Id号
        long end = count;  // 末尾Id号

        // start and end are longs placed into the SQL text. With count 0 and len 20, the range is
        // -19..0 and matches no rows, giving an empty list.
        String sql = "select * from " + getTableName() + " where " + "Id" + " between " + start + " and " + end + " order by Id";
        Cursor mCursor = null;
        try {
            mCursor = db.rawQuery(sql, null);
            if (mCursor != null) {
                while (mCursor.moveToNext()) {
                    // Rows whose type readMCEvent does not recognise become null entries.
                    MCEvent mcEvent = readMCEvent(mCursor);
                    mcEventList.add(mcEvent);
                }
            }
        } catch (Exception e) {
            LogE.e(TAG, "getRecentMCEvents() error = " + e.toString());
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return mcEventList;
    }

    /**
     * Returns up to len events stored just before the event with this _id, excluding that event.
     * For Id 100 and len 20, it reads Ids 80..99. An unknown id gives an empty list.
     */
    public List<MCEvent> getMCEvents(String id, int len) {
        List<MCEvent> mcEventList = new ArrayList<>();
        String idStr = null;

        String idQuery = "select Id from " + getTableName() + " where " + _ID + " = ?";
        Cursor mCursor = null;
        try {
            mCursor = db.rawQuery(idQuery, new String[]{id});
            if (mCursor != null && mCursor.moveToFirst()) {
                // If several rows share this _id, the first row returned supplies the Id.
                idStr = mCursor.getString(0);
            } else {
                // Returning inside try still runs finally, so the cursor is closed.
                return mcEventList;
            }
        } catch (Exception e) {
            // On error idStr stays null, and the check below returns the empty list.
            LogE.e(TAG, "getMCEvents() id error = " + e.toString());
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }

        if (idStr == null) {
            return mcEventList;
        }

        // With len 0, start is Id and end is Id-1, an empty range. For Id 1, end is 0 and no rows
        // match.
        int start = Integer.parseInt(idStr) - len;
        int end = Integer.parseInt(idStr) - 1;

        String sql = "select * from " + getTableName() + " where " + "Id" + " between " + start + " and " + end + " order by Id";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            // No null check is needed here, because a failed rawQuery throws into the catch
            // instead of returning null.
            while (cursor.moveToNext()) {
                MCEvent mcEvent = readMCEvent(cursor);
                mcEventList.add(mcEvent);
            }
        } catch (Exception e) {
            LogE.e(TAG, "getMCEvents() error = " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mcEventList;
    }

}
