/*
 * Stores treasure tasks in a one-table SQLite database, opened through one shared helper instance
 * that is created on first use. Each row is keyed by task_key. Writes go through insertTask, which
 * replaces any row with the same key, so a key maps to at most one stored task. Every read and
 * write is synchronized on the singleton, so calls from different threads run one at a time.
 */
package com.elvenor.advlib.__remote__.business.treasurebox;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvenor.advlib.__remote__.core.proto.utils.ContextUtils;

public class TreasureBoxDao extends SQLiteOpenHelper {
    private static TreasureBoxDao sDao;

    public static class TreasureTask {
        public String key;
        public int status;
        public String content;
    }

    private TreasureBoxDao() {
        // This is version 1; raising it runs onUpgrade, which drops the table and every stored
        // task.
        super(ContextUtils.getAppContext(), "treasure_box.db", null, 1);
    }

    public static synchronized TreasureBoxDao getInstance() {
        if (sDao == null) {
            sDao = new TreasureBoxDao();
        }
        return sDao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE treasure_task (task_key TEXT PRIMARY KEY, status INTEGER, content TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS treasure_task");
        onCreate(db);
    }

    public synchronized TreasureTask queryTask(String key) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT status, content FROM treasure_task WHERE task_key = ?", new String[]{key})) {
            // No row for the key gives null rather than an empty task.
            if (!cursor.moveToFirst()) {
                return null;
            }
            TreasureTask task = new TreasureTask();
            task.key = key;
            // Indexes 0 and 1 follow the column order of the SELECT above.
            task.status = cursor.getInt(0);
            task.content = cursor.getString(1);
            return task;
        }
    }

    public synchronized void insertTask(TreasureTask task) {
        ContentValues values = new ContentValues();
        values.put("task_key", task.key);
        values.put("status", task.status);
        values.put("content", task.content);
        getWritableDatabase().insertWithOnConflict("treasure_task", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** 写入整条任务，与 insertTask 先后颠倒时库里仍是内存的最新状态；内存里没有的任务（null）不写 */
    public synchronized void updateTaskStatus(TreasureTask task) {
        if (task != null) {
            insertTask(task);
        }
    }
}
