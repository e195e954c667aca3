/*
 * Stores one menu record in a local SQLite table and reads it back, either directly or on the
 * app's database task. MenuStorage passes every call to its own HostStorage, which opens the
 * database lazily and owns the table. Because addUpdateRecord clears the table before inserting,
 * the table holds at most one row through this path, and reads return that row or null.
 */
package com.dorsazo.callnum.meituan.menu;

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
    /**
     * Each MenuStorage has its own HostStorage, and so its own database handle, opened on first
     * use.
     */
    private final HostStorage mHost = new HostStorage();

    MenuStorage() {
    }

    static class HostStorage {
        private static final String TAG = "HostStorage";
        private HashMap<String, MenuStorage> mStorages = new HashMap<>();

        private static final String TABLE_POS = "meituan_menu_table";

        private SQLiteDatabase mDb;

        /**
         * Opens the database once and caches the handle; synchronized so concurrent first calls
         * share one handle. onCreate runs only when the database file does not exist yet, which is
         * the only time the table is created.
         */
        private synchronized SQLiteDatabase getDb() {
            if (mDb != null) {
                return mDb;
            }

            mDb = new SQLiteOpenHelper(App.requireContext(),
                    "meituanmenu", null, 1) {

                @Override
                public void onCreate(SQLiteDatabase db) {
                    String sql = String.format(Locale.CHINA,
                            "create table %s(_id integer primary key autoincrement, pos text, category text)",
                            TABLE_POS);
                    db.execSQL(sql);
                    Logger.debug(TAG, sql);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            }.getWritableDatabase();

            return mDb;
        }

        private static void write(FileOutputStream fos, String fmt, Object... args) throws IOException {
            byte[] bytes = String.format(Locale.CHINA, fmt, args).getBytes();
            fos.write(bytes, 0, bytes.length);
        }

        public void addUpdateRecord(MenuStorage pos, MenuRecord record) {
            SQLiteDatabase db = getDb();
            ContentValues values = new ContentValues();
            // record.id goes into the pos column and record.record into category.
            values.put("pos", record.id);
            values.put("category", record.record);
            db.insertWithOnConflict(TABLE_POS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        /**
         * Returns the number of rows deleted; the null where-clause removes every row.
         */
        public int clearRecords() {
            return getDb().delete(TABLE_POS, null, null);
        }

        /**
         * Reads every row but returns only the first, or null when the table is empty. Columns 1
         * and 2 are pos and category because column 0 is _id.
         */
        public MenuRecord getAllRecords() {
            SQLiteDatabase db = getDb();
            String selection = null;

            Cursor c = db.query(TABLE_POS, null, selection, null, null, null, null);

            List<MenuRecord> list = new ArrayList<>();
            while (c.moveToNext()) {
                list.add(new MenuRecord(c.getString(1), c.getString(2)));
            }

            c.close();
            if (list.size() <= 0) return null;
            return list.get(0);
        }
    }

    /**
     * Gives the anonymous task in getAllRecordsAsync access to the instance's HostStorage.
     */
    static HostStorage getHost(MenuStorage store) {
        return store.mHost;
    }

    public void clearStorage() {
        mHost.clearRecords();
    }

    /**
     * Clears the table first so the new record replaces any earlier one; always returns 0.
     */
    public int addUpdateRecord(MenuRecord record) {
        mHost.clearRecords();
        mHost.addUpdateRecord(this, record);
        return 0;
    }

    public MenuRecord getAllRecords() {
        return mHost.getAllRecords();
    }

    /**
     * Runs the read inside a task posted to App.getDbTask and calls the listener from within that
     * task. The listener receives null when no record is stored.
     */
    public void getAllRecordsAsync(RecordsListener callback) {
        App.getDbTask().post(new CancelableTask() {
            @Override
            public void run() {

                MenuRecord data = getHost(MenuStorage.this).getAllRecords();
                callback.onRecodes(data);
            }
        });
    }

    public interface RecordsListener {
        void onRecodes(MenuRecord record);
    }
}
