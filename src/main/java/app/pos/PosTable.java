/*
 * SQLite storage for module records: one table per module name and category, named
 * "<pos>_<category>", with columns id (primary key) and data. PosDatabase opens the "pos" database
 * on first use and reads the registry table pos_table, which lists each data table created. It
 * caches PosTable objects by table name. queryRecords and saveRecords run on the App db task, and
 * a save clears the table before inserting the list. ensureTable creates and registers a table the
 * first time it is used, and dumpTables writes all known tables for the shell dump.
 */
package app.pos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.Logger;

import ashy.earl.common.app.App;
import ashy.earl.common.task.CancelableTask;

import com.dorsazo.data.PosRecord;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PosTable {
    public final String name;
    public final String category;
    private final PosDatabase database;
    final String tableName;
    /**
     * True once the SQL table is known to exist, letting ensureTable skip its sqlite_master
     * lookup.
     */
    private boolean loaded;

    PosTable(String name, String category, PosDatabase database) {
        this.name = name;
        this.category = category;
        this.database = database;
        tableName = tableName(name, category);
    }

    /**
     * Example: module "a" with category "b" gives table "a_b".
     */
    public static String tableName(String pos, String category) {
        return pos + "_" + category;
    }

    /**
     * The callback runs on the db task thread, not on the caller's.
     */
    public void queryRecords(final QueryCallback callback) {
        App.getDbTask().post(new CancelableTask() {
            @Override
            public void run() {
                List<PosRecord> records = database.readRecords(PosTable.this);
                callback.onResult(records);
            }
        });
    }

    /**
     * Both the delete and the inserts run in one posted task, so the table ends up holding the
     * given list.
     */
    public void saveRecords(final List<PosRecord> records) {
        App.getDbTask().post(new CancelableTask() {
            @Override
            public void run() {
                database.clearTable(PosTable.this);
                database.insertRecords(PosTable.this, records);
            }
        });
    }

    static class PosDatabase {
        private SQLiteDatabase db;

        private HashMap tables = new HashMap();

        /**
         * synchronized so only one thread opens the database. After opening, each pos_table row
         * registers a PosTable already marked loaded.
         */
        private synchronized SQLiteDatabase openDatabase() {
            if (db != null)
                return db;

            // Version 1 database whose onCreate makes only the registry; data tables are created
            // on demand in ensureTable.
            SQLiteOpenHelper helper = new SQLiteOpenHelper(App.requireContext(), "pos", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase sqLiteDatabase) {
                    String createSql = String.format(Locale.CHINA,
                            "create table %s(_id integer primary key autoincrement, pos text, category text)",
                            "pos_table");
                    sqLiteDatabase.execSQL(createSql);
                    Logger.debug("HostStorage", createSql);

                }

                @Override
                public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

                }
            };
            db = helper.getWritableDatabase();
            // Register every table already recorded in pos_table.
            Cursor cursor = db.query("pos_table", null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                // Column 0 is _id, so pos and category are at 1 and 2, as created in onCreate.
                String pos = cursor.getString(1);
                String category = cursor.getString(2);
                PosTable table = new PosTable(pos, category, this);
                table.loaded = true;
                tables.put(table.tableName, table);
            }
            cursor.close();

            return db;
        }

        private static void writeFormatted(FileOutputStream stream, String fmt, Object... args) throws IOException {
            byte[] bytes = String.format(Locale.CHINA, fmt, args).getBytes();
            stream.write(bytes, 0, bytes.length);
        }

        /**
         * Rows are replaced on id conflict, so among duplicate ids in the list the last one wins.
         */
        public void insertRecords(PosTable table, List<PosRecord> records) {
            ensureTable(table);
            SQLiteDatabase db = openDatabase();
            for (PosRecord record : records) {
                ContentValues cv = new ContentValues();
                cv.put("id", record.id);
                cv.put("data", record.record);
                db.insertWithOnConflict(table.tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }

        public int clearTable(PosTable table) {
            ensureTable(table);
            SQLiteDatabase db = openDatabase();
            // Returns the number of rows deleted.
            return db.delete(table.tableName, null, null);
        }

        public void dumpTables(FileOutputStream stream) throws IOException {
            // Opening first loads the tables listed in pos_table into the cache; the loop then
            // walks a snapshot of that cache.
            openDatabase();
            for (PosTable table : new ArrayList<PosTable>(tables.values())) {
                List<PosRecord> records = readRecords(table);
                // Writes "\n<table>(<n> records)\n", then each record's data on its own line
                // indented by two spaces.
                writeFormatted(stream, "\n%s(%d records)\n", table.tableName, records == null ? 0 : records.size());
                if (records == null)
                    continue;
                for (PosRecord record : records) {
                    writeFormatted(stream, "  %s\n", record.record);
                }
            }
        }

        public List readRecords(PosTable table) {
            ensureTable(table);
            SQLiteDatabase db = openDatabase();
            Cursor cursor = db.query(table.tableName, null, null, null, null, null, null);
            List records = new ArrayList();
            while (cursor.moveToNext()) {
                // Column 0 is id and column 1 is data; an empty table gives an empty list.
                records.add(new PosRecord(cursor.getString(0), cursor.getString(1)));
            }
            cursor.close();
            return records;
        }

        /**
         * Only creates and caches the object; the SQL table is made later by ensureTable.
         */
        public synchronized PosTable getTable(String name, String category) {
            String tableName = PosTable.tableName(name, category);
            PosTable table = (PosTable) tables.get(tableName);
            if (table == null) {
                table = new PosTable(name, category, this);
                tables.put(tableName, table);
            }

            return table;
        }

        public void ensureTable(PosTable table) {
            // Locking on the table object keeps two threads from creating the same table at once.
            synchronized (table) {
                if (table.loaded)
                    return;

                SQLiteDatabase sqLiteDatabase = openDatabase();
                Cursor cursor = sqLiteDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                        new String[]{table.tableName});
                boolean exists = cursor.getCount() == 1;
                cursor.close();

                // A table that already exists, such as one made on an earlier run, only needs the
                // flag set.
                if (exists) {
                    table.loaded = true;
                    return;
                }

                String createSql = String.format(Locale.CHINA,
                        "create table if not exists %s(id text primary key, data text)",
                        table.tableName);
                sqLiteDatabase.execSQL(createSql);
                Logger.debug("HostStorage", createSql);
                ContentValues cv = new ContentValues();
                cv.put("pos", table.name);
                cv.put("category", table.category);
                // Records the new table in pos_table so later opens and dumps find it.
                sqLiteDatabase.insertWithOnConflict("pos_table", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                table.loaded = true;
            }
        }

    }

    public interface QueryCallback {
        void onResult(List<PosRecord> records);
    }
}
