/*
 * Keeps one saved MenuRecord in a local SQLite table. save clears the table and inserts the record
 * on the calling thread. load posts a query to the app's database task and hands the first row, or
 * null, to a listener from inside that task. The nested MenuRecordDb opens the database lazily and
 * holds all the SQL.
 */
package com.dorsazo.callnum.keruyun.menu;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ashy.earl.common.app.App;
import ashy.earl.common.task.CancelableTask;

import app.util.Logger;

import com.dorsazo.callnum.pelvatix.menu.MenuRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MenuRecordRepository {
    static class MenuRecordDb {
        private static final String tableName = "keruyun_menu_table";
        private static final String dbName = "krymenu";
        private static final String posColumn = "pos";
        private static final String categoryColumn = "category";
        private SQLiteDatabase database;

        private HashMap cache = new HashMap();

        /**
         * Synchronized, so concurrent first calls open the database only once; later calls reuse
         * the stored handle.
         */
        private synchronized SQLiteDatabase getDatabase() {
            if (database != null) return database;

            database = new SQLiteOpenHelper(App.requireContext(), dbName, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    final String sql = String.format(Locale.CHINA,
                            "create table %s(_id integer primary key autoincrement, pos text, category text)",
                            tableName);
                    db.execSQL(sql);
                    Logger.debug("HostStorage", sql);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            }.getWritableDatabase();
            return database;
        }

        public void insertRecord(MenuRecordRepository hs, MenuRecord record) {
            SQLiteDatabase db = getDatabase();
            ContentValues values = new ContentValues();
            values.put(posColumn, record.id);
            values.put(categoryColumn, record.record);
            // Each insert gets a fresh autoincrement _id, so rows accumulate unless clearRecords
            // runs first.
            db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        public int clearRecords() {
            SQLiteDatabase db = getDatabase();
            return db.delete(tableName, null, null);
        }

        public MenuRecord queryRecord() {
            SQLiteDatabase db = getDatabase();
            Cursor cursor = db.query(tableName, null, null, null, null, null, null);
            List<MenuRecord> resultList = new ArrayList();
            while (cursor.moveToNext()) {
                // Column 0 is _id, so indexes 1 and 2 read back the pos and category values that
                // insertRecord wrote.
                MenuRecord record = new MenuRecord(cursor.getString(1), cursor.getString(2));
                resultList.add(record);
            }
            cursor.close();
            // Returns null when the table is empty; with several rows, the first row the query
            // returns wins.
            return resultList.size() > 0 ? resultList.get(0) : null;
        }
    }

    private final MenuRecordDb store = new MenuRecordDb();

    MenuRecordRepository() {
    }

    /**
     * Clearing before inserting leaves only this record in the table; the return value is always
     * 0.
     */
    public int save(MenuRecord record){
        store.clearRecords();
        store.insertRecord(MenuRecordRepository.this,record);
        return 0;
    }

    public void load(OnRecordsListener listener){
        App.getDbTask().post(new CancelableTask() {
            @Override
            public void run() {
                MenuRecord record = store.queryRecord();
                // The listener runs inside the posted task, not on the caller's thread, and
                // receives null when nothing has been saved.
                listener.onRecodes(record);
            }
        });
    }

    public interface OnRecordsListener{
        void onRecodes(MenuRecord record);
    }
}
