/*
 * Implements the resource store on a Room database. save inserts or replaces a row, the two
 * queries map every column of the matching rows back to Resource objects, and the deletes remove
 * rows by id. Each write runs in a transaction begun and ended in try/finally, so an exception
 * leaves it unmarked and it rolls back. Each read acquires a pooled RoomSQLiteQuery and closes the
 * cursor and releases the query in finally.
 */
package ashy.earl.downloader.data;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import engine.factory.Resource;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.List;

public final class ResourceDaoImpl implements ResourceDb.ResourceStore {
    private final RoomDatabase __db;

    /**
     * Prepared INSERT OR REPLACE statement, reused for each save.
     */
    private final EntityInsertionAdapter<Resource> __insertionAdapterOfResource;

    /**
     * Prepared delete statement keyed on id alone.
     */
    private final EntityDeletionOrUpdateAdapter<Resource> __deletionAdapterOfResource;

    public ResourceDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfResource = new EntityInsertionAdapter(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a fresh autoincrement
                // id. For example, a Resource with id 0 gets the next free id, while one with id 7
                // replaces row 7.
                return "INSERT OR REPLACE INTO `resource` (`id`,`url`,`etag`,`path`,`size`,`md5`,`mime`,`encoding`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Object value) {
                bindResource(stmt, (Resource) value);
            }

            // Binds fields in the query's column order, starting at index 1; a null string binds
            // SQL NULL.
            public void bindResource(SupportSQLiteStatement stmt, Resource value) {
                stmt.bindLong(1, value.id);
                if (value.url == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.url);
                }
                if (value.etag == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.etag);
                }
                if (value.path == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.path);
                }
                stmt.bindLong(5, value.size);
                if (value.md5 == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.md5);
                }
                if (value.mime == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.mime);
                }
                if (value.encoding == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.encoding);
                }
            }
        };
        this.__deletionAdapterOfResource = new EntityDeletionOrUpdateAdapter(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `resource` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Object value) {
                bindResource(stmt, (Resource) value);
            }

            // Only the id matters for deletion; the other fields are ignored.
            public void bindResource(SupportSQLiteStatement stmt, Resource value) {
                stmt.bindLong(1, value.id);
            }
        };
    }

    @Override
    public long save(Resource res) {
        // Room's check that this blocking call is not made inside a suspending transaction.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Returns the row id of the inserted or replaced row.
            long _result = __insertionAdapterOfResource.insertAndReturnId(res);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            // If setTransactionSuccessful did not run, endTransaction rolls the write back.
            __db.endTransaction();
        }
    }

    @Override
    public List<Resource> getAll() {
        final String _sql = "select * from resource";
        // Pooled query with zero bind arguments; it must be released after use.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // false means the cursor is not copied into memory first, and null means no cancellation
        // signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column indexes are looked up by name once, throwing if a column is missing, so the
            // loop reads by index.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
            final int _cursorIndexOfEtag = CursorUtil.getColumnIndexOrThrow(_cursor, "etag");
            final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
            final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
            final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
            final int _cursorIndexOfMime = CursorUtil.getColumnIndexOrThrow(_cursor, "mime");
            final int _cursorIndexOfEncoding = CursorUtil.getColumnIndexOrThrow(_cursor, "encoding");
            // Sized to the row count; an empty table gives an empty list, not null.
            final List<Resource> _result = new ArrayList<Resource>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Resource _item;
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final String _tmpUrl;
                _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
                final String _tmpEtag;
                _tmpEtag = _cursor.getString(_cursorIndexOfEtag);
                final String _tmpPath;
                _tmpPath = _cursor.getString(_cursorIndexOfPath);
                final long _tmpSize;
                _tmpSize = _cursor.getLong(_cursorIndexOfSize);
                final String _tmpMd5;
                _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
                final String _tmpMime;
                _tmpMime = _cursor.getString(_cursorIndexOfMime);
                final String _tmpEncoding;
                _tmpEncoding = _cursor.getString(_cursorIndexOfEncoding);
                _item = new Resource(_tmpId, _tmpUrl, _tmpEtag, _tmpPath, _tmpSize, _tmpMd5, _tmpMime, _tmpEncoding);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Resource> getByUrl(String url) {
        // LIKE treats % and _ in url as wildcards, and SQLite's LIKE ignores ASCII case by
        // default, so several rows can match.
        final String _sql = "select * from resource where url like ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (url == null) {
            // A null url binds NULL; LIKE against NULL matches no row, so the result is an empty
            // list.
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, url);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
            final int _cursorIndexOfEtag = CursorUtil.getColumnIndexOrThrow(_cursor, "etag");
            final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
            final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
            final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
            final int _cursorIndexOfMime = CursorUtil.getColumnIndexOrThrow(_cursor, "mime");
            final int _cursorIndexOfEncoding = CursorUtil.getColumnIndexOrThrow(_cursor, "encoding");
            // Same mapping as getAll, applied only to the rows the pattern matched.
            final List<Resource> _result = new ArrayList<Resource>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Resource _item;
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final String _tmpUrl;
                _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
                final String _tmpEtag;
                _tmpEtag = _cursor.getString(_cursorIndexOfEtag);
                final String _tmpPath;
                _tmpPath = _cursor.getString(_cursorIndexOfPath);
                final long _tmpSize;
                _tmpSize = _cursor.getLong(_cursorIndexOfSize);
                final String _tmpMd5;
                _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
                final String _tmpMime;
                _tmpMime = _cursor.getString(_cursorIndexOfMime);
                final String _tmpEncoding;
                _tmpEncoding = _cursor.getString(_cursorIndexOfEncoding);
                _item = new Resource(_tmpId, _tmpUrl, _tmpEtag, _tmpPath, _tmpSize, _tmpMd5, _tmpMime, _tmpEncoding);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void delete(Resource res) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Deletes the row with res.id; an id with no row changes nothing.
            __deletionAdapterOfResource.handle(res);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int deleteAll(List<Resource> resources) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Deletes each resource in turn and returns the total number of rows removed, all
            // committed or rolled back together. For example, three resources where one id is
            // unknown return 2.
            int _total = __deletionAdapterOfResource.handleMultiple(resources);
            __db.setTransactionSuccessful();
            return _total;
        } finally {
            __db.endTransaction();
        }
    }
}
