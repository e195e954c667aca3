/*
 * Saves the most recently pushed menu in a SQLite table so it can be restored by onInit.
 * MenuStorage delegates to HostStorage, which opens a database named "httpserver" on first use,
 * holding one table with pos and category text columns. addUpdateRecord clears the table before
 * inserting, so a single row is expected, and reads return the first row or null.
 * getAllRecordsAsync runs the read on App's database task and calls the listener from that task.
 */
package com.dorsazo.callnum.httpserver;

import app.util.Logger;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ashy.earl.common.app.App;
import ashy.earl.common.task.CancelableTask;

import com.dorsazo.callnum.pelvatix.menu.MenuRecord;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MenuStorage {

    static class HostStorage {

        private static final String TAG = "HostStorage";

        private HashMap<String, MenuStorage> mStorages = new HashMap<>();
        private SQLiteDatabase mDb;

        /**
         * Synchronized, so concurrent first calls open the database only once.
         */
        private synchronized SQLiteDatabase getDb() {
            if (mDb != null) return mDb;
            // The schema is version 1, and onUpgrade does nothing.
            mDb = new SQLiteOpenHelper(App.requireContext(), "httpserver", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    String sql = String.format(Locale.CHINA,
                            "create table %s(" +
                                    "_id integer primary key autoincrement, " +
                                    "pos text, " +
                                    "category text" +
                                    ")", TABLE_POS);
                    db.execSQL(sql);
                    Logger.debug(TAG, sql);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {

                }
            }.getWritableDatabase();
            return mDb;
        }

        private static final String TABLE_POS = "httpserver_table";

        /**
         * Formats with Locale.CHINA and writes the bytes in the platform's default charset.
         */
        private static void write(FileOutputStream fos, String cmdTemp, Object... param) throws IOException {
            byte[] bytes = String.format(Locale.CHINA, cmdTemp, param).getBytes();
            fos.write(bytes, 0, bytes.length);
        }

        public void addUpdateRecord(MenuStorage device, MenuRecord mer) {
            SQLiteDatabase db = getDb();
            ContentValues contentValues = new ContentValues();
            // The record id is stored in pos and its content in category; _id is left to
            // autoincrement.
            contentValues.put("pos", mer.id);
            contentValues.put("category", mer.record);
            db.insertWithOnConflict(TABLE_POS, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        }

        public int clearRecords() {
            SQLiteDatabase db = getDb();
            return db.delete(TABLE_POS, null, null);
        }

        public MenuRecord getAllRecords() {
            SQLiteDatabase db = getDb();
            Cursor cs = db.query(TABLE_POS, null, null, null, null, null, null);
            List<MenuRecord> records = new ArrayList<>();
            while (cs.moveToNext()) {
                // Column 0 is _id, so columns 1 and 2 are pos and category.
                MenuRecord mer = new MenuRecord(cs.getString(1), cs.getString(2));
                records.add(mer);
            }
            cs.close();
            // Returns only the first row, or null when the table is empty.
            return records.size() <= 0 ? null : records.get(0);
        }

    }

    private final HostStorage mHost = new HostStorage();

    MenuStorage() {
    }

    /**
     * Clears the table before inserting, so only the newest record is kept; always returns 0.
     */
    public int addUpdateRecord(MenuRecord mr) {
        mHost.clearRecords();
        mHost.addUpdateRecord(this, mr);
        return 0;
    }
    public void clearStorage() {
        mHost.clearRecords();
    }

    public MenuRecord getAllRecords() {
        return mHost.getAllRecords();
    }

    public void getAllRecordsAsync(RecordsListener callback) {
        App.getDbTask().postTask(new CancelableTask() {
            @Override
            public void run() {
                final MenuRecord mrs = mHost.getAllRecords();
                callback.onRecodes(mrs);
            }
        });
    }

    public interface RecordsListener {
        void onRecodes(MenuRecord menuRecords);
    }
}
