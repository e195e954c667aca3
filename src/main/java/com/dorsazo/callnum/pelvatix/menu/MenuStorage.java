/*
 * Persists a single MenuRecord in a local SQLite table: saving clears the table and then inserts
 * one row, and reading returns the first row or null. The nested HostStorage owns the database,
 * opens it lazily on first use, and maps the record's id to the pos column and its text to the
 * category column. Reads can run synchronously, or be posted to the app's database task with a
 * callback.
 */
package com.dorsazo.callnum.pelvatix.menu;

import app.util.Logger;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ashy.earl.common.app.App;
import ashy.earl.common.task.CancelableTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MenuStorage {

    static class HostStorage {
        private static final String TAG = "HostStorage";

        private static final String TABLE_POS = "menu_table";

        private SQLiteDatabase mDb;
        private HashMap<String, MenuStorage> mStorages = new HashMap<String, MenuStorage>();

        /**
         * Synchronized so that concurrent first calls open the helper only once per HostStorage;
         * later calls reuse the cached writable database.
         */
        private synchronized SQLiteDatabase getDb() {
            if (mDb != null) {
                return mDb;
            }
            SQLiteOpenHelper helper = new SQLiteOpenHelper(App.requireContext(), "menu", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    String createSql = String.format(Locale.CHINA,
                            "create table %s"
                                    + "(_id integer primary key autoincrement, "
                                    + "pos text, "
                                    + "category text)",
                            TABLE_POS);
                    db.execSQL(createSql);
                    Logger.debug(TAG, createSql);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
            };
            return mDb = helper.getWritableDatabase();
        }

        private static void write(FileOutputStream fos, String fmt, Object ... args) throws IOException {
            byte[] data = String.format(Locale.CHINA, fmt, args).getBytes();
            fos.write(data, 0, data.length);
        }

        public void addUpdateRecord(MenuStorage priv, MenuRecord record) {
            SQLiteDatabase db = getDb();

            ContentValues values = new ContentValues();

            values.put("pos", record.id);
            values.put("category", record.record);

            db.insertWithOnConflict(TABLE_POS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        public int clearRecords() {
            return getDb().delete(TABLE_POS, null, null);
        }

        public MenuRecord getAllRecords() {
            SQLiteDatabase db = getDb();
            Cursor cursor = db.query(TABLE_POS, null, null, null, null, null, null);
            List<MenuRecord> posRecords = new ArrayList<>();

            while (cursor.moveToNext()) {
                // With a null projection, columns come back in table order, so index 1 is pos and
                // index 2 is category, skipping _id at index 0.
                MenuRecord record = new MenuRecord(
                        cursor.getString(1),
                        cursor.getString(2)
                );
                posRecords.add(record);
            }

            cursor.close();
            // An empty table yields null, and when there are several rows only the first one the
            // query returns is used.
            if(posRecords.size() <= 0){
                return null;
            }

            return posRecords.get(0);

        }

    }

    static HostStorage getHost(MenuStorage priv) {
        return priv.mHost;
    }

    private final HostStorage mHost = new HostStorage();

    public int addUpdateRecord(MenuRecord record) {
        // Clearing first leaves only the new row after each save through this method, so
        // getAllRecords sees the latest save; the return value is always 0.
        mHost.clearRecords();
        mHost.addUpdateRecord(this, record);
        return 0;
    }

    public void clearStorage() {
        mHost.clearRecords();
    }

    public MenuRecord getAllRecords() {
        return mHost.getAllRecords();
    }

    public interface RecordsListener {
        void onRecodes(MenuRecord posRecords);
    }

    public void getAllRecordsAsync(RecordsListener callback) {
        App.getDbTask().post(new CancelableTask() {
            @Override
            public void run() {
                // Runs inside the posted task, and the callback receives null when no record is
                // stored.
                MenuRecord records = getHost(MenuStorage.this).getAllRecords();
                callback.onRecodes(records);
            }
        });
    }
}
