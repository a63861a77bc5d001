/*
 * Stores chat messages in an SQLite table whose name is built on every call from the SpManager's
 * stored cookie and unit id, so each cookie and unit pair reads and writes its own table. One
 * instance, created by init, holds a single writable database and SpManager, which all methods
 * share. Messages are written from MCMessage beans, with extra URL, path and duration columns for
 * image (type 1) and voice (type 2) messages. They are read back into the matching bean subclass
 * by readMCMessage. Paging reads use an Id column, separate from the _id message id, as a sequence
 * number counting up from 1.
 */
package com.belralio.mechatlibrary.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belralio.mechatlibrary.bean.MCImageMessage;
import com.belralio.mechatlibrary.bean.MCMessage;
import com.belralio.mechatlibrary.bean.MCTextMessage;
import com.belralio.mechatlibrary.bean.MCVoiceMessage;
import com.belralio.mechatlibrary.utils.LogE;
import com.belralio.mechatlibrary.utils.LogUtils;
import com.belralio.mechatlibrary.utils.SpManager;
import com.belralio.mechatlibrary.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MCMessageDBManager {
    public static final String TAG = "MCMessage";

    /**
     * Column holding the message's own string id; every lookup, duplicate check and update matches
     * on this column.
     */
    public static final String _ID = "_id";
    public static final String _TYPE = "_type";

    public static final String _CONTENT = "_content";
    public static final String _CREATE_TIME = "_createTime";
    public static final String _FROM_NAME = "_fromName";
    public static final String _STATUS = "_status";
    public static final String _DIRECTION = "_direction";

    /**
     * Shared by two types: it holds the picture URL for image rows and the voice URL for voice
     * rows; text rows leave it unset.
     */
    public static final String _NET_URL = "_netUrl";
    public static final String _LOCAL_RUL = "_localUrl";

    public static final String _DURATION = "_duration";
    private SQLiteDatabase db;
    private SpManager spManager;
    /**
     * Volatile so that the double-checked locking in init never hands another thread a partly
     * built instance.
     */
    private static volatile MCMessageDBManager mInstance;

    /**
     * The first call builds the instance from the given context, and later calls return that same
     * instance and ignore their argument. getInstance returns null until this has run once.
     */
    public static MCMessageDBManager init(Context ctx) {
        if (mInstance == null) {
            synchronized (MCMessageDBManager.class) {
                if (mInstance == null) {
                    mInstance = new MCMessageDBManager(ctx);
                }
            }
        }
        return mInstance;
    }

    private String getTableName() {
        // Recomputed on every call, so changing the stored cookie or unit id sends the next read
        // or write to a different table. The cookie is hashed with MD5, and the unit id is
        // appended unchanged.
        return TAG + Utils.stringToMD5(spManager.getCookie()) + spManager.getUnitid();
    }

    public static MCMessageDBManager getInstance() {
        return mInstance;
    }

    private MCMessageDBManager(Context ctx) {
        DBHelper dbHelper = new DBHelper(ctx);
        db = dbHelper.getWritableDatabase();
        spManager = new SpManager(ctx);
    }

    /**
     * 全部删除消息
     */
    public void delAllMCMessages() {
        db.delete(getTableName(), null, null);
        // Resets the autoincrement counter recorded in sqlite_sequence for this table, so the next
        // inserted row gets Id 1 again. The paging queries depend on Ids running from 1 up to the
        // row count.
        db.execSQL("update sqlite_sequence SET seq = 0 where name = ?;", new Object[]{getTableName()});
    }

    /**
     * 当不存在消息对应的id时，保存消息
     */
    public long saveMCMessageForNoExist(MCMessage message) {
        LogUtils.d(TAG, "save id saveMCMessageForNoExist");

        // Duplicate check by _id; an already stored message is left untouched rather than
        // overwritten.
        boolean isSaved = findMessage(message);
        if (isSaved) {
            // Returns the fixed value 10 for an existing message instead of a row id, so callers
            // cannot tell this case from a new row that got row id 10.
            return 10l;
        }

        ContentValues cv = new ContentValues();
        cv.put(_ID, message.getId());
        cv.put(_TYPE, message.getType());
        cv.put(_CONTENT, message.getContent());
        cv.put(_CREATE_TIME, message.getCreatedTime());
        cv.put(_FROM_NAME, message.getFromName());
        cv.put(_STATUS, message.getStatus());
        cv.put(_DIRECTION, message.getDirection());

        // The casts assume the type number matches the bean class: type 1 must be an
        // MCImageMessage and type 2 an MCVoiceMessage, otherwise a ClassCastException is thrown.
        // Type 0 text rows fill only the common columns.
        if (1 == message.getType()) {
            cv.put(_NET_URL, ((MCImageMessage) message).getPicUrl());
            cv.put(_LOCAL_RUL, ((MCImageMessage) message).getLocalPath());
        }

        if (2 == message.getType()) {
            cv.put(_NET_URL, ((MCVoiceMessage) message).getVoiceUrl());
            cv.put(_LOCAL_RUL, ((MCVoiceMessage) message).getLocalPath());
            cv.put(_DURATION, ((MCVoiceMessage) message).getDuration());
        }

        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        return db.insert(getTableName(), null, cv);
    }

    /**
     * 保存消息list
     */
    public void saveMCMessageList(List<MCMessage> mcMessageList) {
        // All inserts commit together as one transaction. Messages whose _id is already stored are
        // skipped. An empty list commits nothing, and a message that throws rolls the batch back.
        db.beginTransaction();
        try {
            for (MCMessage mcMessage : mcMessageList) {
                saveMCMessageForNoExist(mcMessage);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 更新消息
     */
    public void updateMCMessage(MCMessage message) {
        String whereClause = _ID + "=?";
        // Matches the row on the message's current id and rewrites every column, including the
        // type-specific ones, from the bean.
        String[] whereArgs = {message.getId()};
        LogUtils.i("updateMCMessage ", " id = " + message.getId());
        ContentValues cv = new ContentValues();

        cv.put(_ID, message.getId());
        cv.put(_TYPE, message.getType());
        cv.put(_CONTENT, message.getContent());
        cv.put(_CREATE_TIME, message.getCreatedTime());
        cv.put(_FROM_NAME, message.getFromName());
        cv.put(_STATUS, message.getStatus());
        cv.put(_DIRECTION, message.getDirection());


        if (1 == message.getType()) {
            cv.put(_NET_URL, ((MCImageMessage) message).getPicUrl());
            cv.put(_LOCAL_RUL, ((MCImageMessage) message).getLocalPath());
        }

        if (2 == message.getType()) {
            cv.put(_NET_URL, ((MCVoiceMessage) message).getVoiceUrl());
            cv.put(_LOCAL_RUL, ((MCVoiceMessage) message).getLocalPath());
            cv.put(_DURATION, ((MCVoiceMessage) message).getDuration());
        }
        // An update failure is logged and swallowed, so the caller is not told whether the row
        // changed.
        try {
            db.update(getTableName(), cv, whereClause, whereArgs);
        } catch (Exception e) {
            LogUtils.e(TAG, "updateMCMessage() error = " + e.toString());
            e.printStackTrace();
        }
    }


    /**
     * Finds the row by the message's current id but writes the given id into _id. This renames a
     * stored message, for example from a local id to a new one, while keeping its Id position.
     * Unlike the one-argument version, exceptions propagate to the caller.
     */
    public void updateMCMessage(MCMessage message, String id) {
        String whereClause = _ID + "=?";
        String[] whereArgs = {message.getId()};
        LogUtils.i("updateMCMessage ", " id = " + message.getId());
        ContentValues cv = new ContentValues();

        cv.put(_ID, id);
        cv.put(_TYPE, message.getType());
        cv.put(_CONTENT, message.getContent());
        cv.put(_CREATE_TIME, message.getCreatedTime());
        cv.put(_FROM_NAME, message.getFromName());
        cv.put(_STATUS, message.getStatus());
        cv.put(_DIRECTION, message.getDirection());


        if (1 == message.getType()) {
            cv.put(_NET_URL, ((MCImageMessage) message).getPicUrl());
            cv.put(_LOCAL_RUL, ((MCImageMessage) message).getLocalPath());
        }

        if (2 == message.getType()) {
            cv.put(_NET_URL, ((MCVoiceMessage) message).getVoiceUrl());
            cv.put(_LOCAL_RUL, ((MCVoiceMessage) message).getLocalPath());
            cv.put(_DURATION, ((MCVoiceMessage) message).getDuration());
        }
        db.update(getTableName(), cv, whereClause, whereArgs);
    }


    /**
     * 判断消息是否已保存
     */
    public boolean findMessage(MCMessage message) {
        boolean isExist = false;
        String query = "SELECT * FROM " + getTableName() + " WHERE " + _ID + "=?";
        Cursor rs = null;
        try {
            rs = db.rawQuery(query, new String[]{message.getId()});
            // A row exists only if the cursor holds a first row. Any query error is logged and
            // reported as false, so a failed lookup lets saveMCMessageForNoExist try the insert.
            isExist = rs != null && rs.moveToFirst();
        } catch (Exception e) {
            LogE.e(TAG, "findMessage() error = " + e.toString());
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        return isExist;
    }

    /**
     * Returns an open cursor over the whole table; the caller owns it and must close it.
     */
    public Cursor queryTheCursorForMCMessage() {
        return db.rawQuery("SELECT * FROM " + getTableName(), null);
    }

    /**
     * 从Cursor中读取对象并返回
     */
    public MCMessage readMCMessage(Cursor c) {
        // Reads the row the cursor currently points at, so the caller must have moved the cursor
        // onto a row first. Type 0 builds a text message, 1 an image and 2 a voice message. Any
        // other type returns null, and that null is added as-is to the lists built by the paging
        // methods.
        int type = c.getInt(c.getColumnIndex(_TYPE));

        if (0 == type) {
            MCTextMessage textMessage = new MCTextMessage(null);
            textMessage.setId(c.getString(c.getColumnIndex(_ID)));
            textMessage.setType(c.getInt(c.getColumnIndex(_TYPE)));
            textMessage.setContent(c.getString(c.getColumnIndex(_CONTENT)));
            textMessage.setCreatedTime(c.getString(c.getColumnIndex(_CREATE_TIME)));
            textMessage.setFromName(c.getString(c.getColumnIndex(_FROM_NAME)));
            textMessage.setStatus(c.getString(c.getColumnIndex(_STATUS)));
            textMessage.setDirection(c.getInt(c.getColumnIndex(_DIRECTION)));
            return textMessage;
        }

        if (1 == type) {
            MCImageMessage imageMessage = new MCImageMessage();
            imageMessage.setId(c.getString(c.getColumnIndex(_ID)));
            imageMessage.setType(c.getInt(c.getColumnIndex(_TYPE)));
            imageMessage.setContent(c.getString(c.getColumnIndex(_CONTENT)));
            imageMessage.setCreatedTime(c.getString(c.getColumnIndex(_CREATE_TIME)));
            imageMessage.setFromName(c.getString(c.getColumnIndex(_FROM_NAME)));
            imageMessage.setStatus(c.getString(c.getColumnIndex(_STATUS)));
            imageMessage.setDirection(c.getInt(c.getColumnIndex(_DIRECTION)));
            imageMessage.setPicUrl(c.getString(c.getColumnIndex(_NET_URL)));
            imageMessage.setLocalPath(c.getString(c.getColumnIndex(_LOCAL_RUL)));
            return imageMessage;
        }

        if (2 == type) {
            MCVoiceMessage voiceMessage = new MCVoiceMessage();
            voiceMessage.setId(c.getString(c.getColumnIndex(_ID)));
            voiceMessage.setType(c.getInt(c.getColumnIndex(_TYPE)));
            voiceMessage.setContent(c.getString(c.getColumnIndex(_CONTENT)));
            voiceMessage.setCreatedTime(c.getString(c.getColumnIndex(_CREATE_TIME)));
            voiceMessage.setFromName(c.getString(c.getColumnIndex(_FROM_NAME)));
            voiceMessage.setStatus(c.getString(c.getColumnIndex(_STATUS)));
            voiceMessage.setDirection(c.getInt(c.getColumnIndex(_DIRECTION)));
            voiceMessage.setVoiceUrl(c.getString(c.getColumnIndex(_NET_URL)));
            voiceMessage.setLocalPath(c.getString(c.getColumnIndex(_LOCAL_RUL)));
            voiceMessage.setDuration(c.getInt(c.getColumnIndex(_DURATION)));
            return voiceMessage;
        }

        return null;
    }

    /**
     * 获取表的行数
     */
    private long getCount() {
        String sql = "select count(*) from " + getTableName();
        Cursor c = null;
        long length = 0L;
        try {
            c = db.rawQuery(sql, null);
            // With count(*) there is always exactly one row. Any error leaves the result at 0, and
            // that makes getRecentMCMessages ask for an empty range.
            c.moveToFirst();
            length = c.getLong(0);
        } catch (Exception e) {
            LogE.e(TAG, "getCount() error = " + e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return length;
    }

    /***
     * 获取最近的length个消息
     */
    public List<MCMessage> getRecentMCMessages(int length) {

        List<MCMessage> mcMessageList = new ArrayList<>();
        long totalCount = getCount();

        // The window is the last length Ids, oldest first. Example: 50 rows and length 20 give Ids
        // 31 to 50. When length exceeds the count, the lower bound goes to zero or below, and
        // every row is returned.
        String sql = "select * from " + getTableName() + " where Id between " + (totalCount - length + 1)
                + " and " + totalCount + " order by Id";
        Cursor mCursor = null;
        try {
            mCursor = db.rawQuery(sql, null);
            if (mCursor != null) {
                while (mCursor.moveToNext()) {
                    MCMessage message = readMCMessage(mCursor);
                    mcMessageList.add(message);
                }
            }
        } catch (Exception e) {
            LogE.e(TAG, "getRecentMCMessages(int length) error = " + e.toString());
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }

        return mcMessageList;
    }

    /***
     * 获取_id对应消息之前的length个消息
     */
    public List<MCMessage> getMessageList(String id, int length) {
        List<MCMessage> mcMessageList = new ArrayList<>();

        String idSql = "select " + "Id" + " from " + getTableName() + " where _id" + " = ?";
        Cursor mCursor = null;
        String idStr = null;
        try {
            mCursor = db.rawQuery(idSql, new String[]{id});
            // The message's Id position is needed to page backwards from it; an unknown _id gives
            // an empty list. The early return still closes the cursor through the finally block.
            if (mCursor != null && mCursor.moveToFirst()) {
                idStr = mCursor.getString(0);
            } else {
                return mcMessageList;
            }
        } catch (Exception e) {
            LogE.e(TAG, "getMessageList(String id, int length) id error = " + e.toString());
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        if (idStr == null) {
            return mcMessageList;
        }

        // Selects the length rows just before the anchor, excluding the anchor itself. Example: Id
        // 100 and length 20 give Ids 80 to 99, in ascending order. parseInt runs outside the try,
        // so a non-numeric Id would throw to the caller.
        String sql = "select * from " + getTableName() + " where Id" + " between " + (Integer.parseInt(idStr) - length)
                + " and " + (Integer.parseInt(idStr) - 1) + " order by Id";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                MCMessage message = readMCMessage(cursor);
                mcMessageList.add(message);
            }
        } catch (Exception e) {
            LogE.e(TAG, "getMessageList(String id, int length) error = " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mcMessageList;

    }


}
