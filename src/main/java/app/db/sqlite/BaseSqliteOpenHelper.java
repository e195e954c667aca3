/*
 * Wraps the open helper that FrameworkSQLiteOpenHelperFactory builds from one Configuration of
 * context, name and callback. Every method forwards to that delegate unchanged. As with the
 * framework helper, the file opens on the first getWritableDatabase or getReadableDatabase call,
 * and the callback's create or upgrade steps run then.
 */
package app.db.sqlite;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

/**
 * The framework SQLite open helper for one named database file: androidx.sqlite's, built from
 * context, name and callback.
 */
public class BaseSqliteOpenHelper implements SupportSQLiteOpenHelper {
    private final SupportSQLiteOpenHelper delegate;

    public BaseSqliteOpenHelper(Context context, String name, SupportSQLiteOpenHelper.Callback callback) {
        // The delegate is built once, here, and kept for this object's life.
        delegate = new FrameworkSQLiteOpenHelperFactory().create(
                SupportSQLiteOpenHelper.Configuration.builder(context).name(name).callback(callback).build());
    }

    @Override
    public String getDatabaseName() {
        return delegate.getDatabaseName();
    }

    @Override
    public void setWriteAheadLoggingEnabled(boolean enabled) {
        delegate.setWriteAheadLoggingEnabled(enabled);
    }

    @Override
    public SupportSQLiteDatabase getWritableDatabase() {
        return delegate.getWritableDatabase();
    }

    @Override
    public SupportSQLiteDatabase getReadableDatabase() {
        return delegate.getReadableDatabase();
    }

    @Override
    public void close() {
        // Closes the delegate's open database. A later get call reopens it.
        delegate.close();
    }
}
