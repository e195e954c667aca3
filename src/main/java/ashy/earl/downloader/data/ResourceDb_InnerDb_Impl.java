/*
 * Builds the Room database behind the resource store. The open helper creates the single resource
 * table and Room's master table, checks the existing table against the expected columns on open,
 * and passes create, open and destructive-migration events to registered callbacks. clearAllTables
 * empties the table, checkpoints the WAL and vacuums. getStore lazily builds one ResourceDaoImpl
 * shared by all callers.
 */
package ashy.earl.downloader.data;

import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class ResourceDb_InnerDb_Impl extends ResourceDb.InnerDb {
    /**
     * volatile so that the unsynchronized fast path in getStore sees a fully built store.
     */
    private volatile ResourceDb.ResourceStore dao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version 2; the two hash strings let Room compare the stored schema identity with
        // the expected one.
        final RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Every column is NOT NULL, and id autoincrements, which pairs with the nullif in
                // the insert query.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `resource` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT NOT NULL, `etag` TEXT NOT NULL, `path` TEXT NOT NULL, `size` INTEGER NOT NULL, `md5` TEXT NOT NULL, `mime` TEXT NOT NULL, `encoding` TEXT NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Records the schema identity hash so that later opens can check it.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4c4ca14922bbd65d7d7325534ec94ef2')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Drops the data table, then tells registered callbacks about the destructive
                // migration.
                _db.execSQL("DROP TABLE IF EXISTS `resource`");
                if (mCallbacks != null && mCallbacks.size() > 0) {
                    for (RoomDatabase.Callback _callback : mCallbacks) {
                        _callback.onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null && mCallbacks.size() > 0) {
                    for (RoomDatabase.Callback _callback : mCallbacks) {
                        _callback.onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Keeps the opened database and starts invalidation tracking before callbacks run,
                // so they can rely on both.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null && mCallbacks.size() > 0) {
                    for (RoomDatabase.Callback _callback : mCallbacks) {
                        _callback.onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
                // Removes any FTS sync triggers once migrations finish.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsResource = new HashMap<>(8);
                // true marks the column NOT NULL, and 1 makes id the first primary-key column; the
                // others pass 0.
                _columnsResource.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsResource.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, 1));
                _columnsResource.put("etag", new TableInfo.Column("etag", "TEXT", true, 0, null, 1));
                _columnsResource.put("path", new TableInfo.Column("path", "TEXT", true, 0, null, 1));
                _columnsResource.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, 1));
                _columnsResource.put("md5", new TableInfo.Column("md5", "TEXT", true, 0, null, 1));
                _columnsResource.put("mime", new TableInfo.Column("mime", "TEXT", true, 0, null, 1));
                _columnsResource.put("encoding", new TableInfo.Column("encoding", "TEXT", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysResource = new HashSet<>(0);
                final HashSet<TableInfo.Index> _indicesResource = new HashSet<>(0);
                final TableInfo _infoResource = new TableInfo("resource", _columnsResource, _foreignKeysResource, _indicesResource);
                final TableInfo _existingResource = TableInfo.read(_db, "resource");
                // Any mismatch in columns, types, keys or indexes fails validation with both
                // descriptions, and Room reports it as an error on open.
                if (!_infoResource.equals(_existingResource)) {
                    return new RoomOpenHelper.ValidationResult(false, "resource(ashy.earl.downloader.data.Resource).\n"
                            + " Expected:\n" + _infoResource + "\n"
                            + " Found:\n" + _existingResource);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "4c4ca14922bbd65d7d7325534ec94ef2", "e156e538aac60f918ecb210547870e43");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(openHelper)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public void clearAllTables() {
        // Throws if called on the main thread.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `resource`");
            super.setTransactionSuccessful();
        } finally {
            // endTransaction runs even if the delete fails. VACUUM follows only when no outer
            // transaction is still open, because SQLite cannot vacuum inside one.
            super.endTransaction();
            // A full WAL checkpoint writes the deletions into the main database file before
            // vacuuming.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        // Tracks only the resource table, with no shadow or view tables.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "resource");
    }

    @Override
    public ResourceDb.ResourceStore getStore() {
        // Fast return once the store is built; otherwise it is built under this lock, so only one
        // store is ever created.
        if (dao != null) {
            return dao;
        }
        synchronized (this) {
            if (dao == null) {
                dao = new ResourceDaoImpl(this);
            }
            return dao;
        }
    }
}
