package app.db.sqlite;

import P.h_2;

import android.content.Context;

/**
 * Adds no behavior; context, name and callback pass straight to the base class.
 */
public class SqliteOpenHelper extends BaseSqliteOpenHelper {
    public SqliteOpenHelper(Context context, String name, h_2.a_2 callback) {
        super(context, name, callback);
    }
}
