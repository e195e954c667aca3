/*
 * Thin subclass that passes the context, database name and callback straight to
 * BaseSqliteOpenHelper and adds no behaviour.
 */
package app.db.sqlite;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

public class SqliteOpenHelper extends BaseSqliteOpenHelper {
    public SqliteOpenHelper(Context context, String name, SupportSQLiteOpenHelper.Callback callback) {
        super(context, name, callback);
    }
}
