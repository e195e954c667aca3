// The SQLite open-helper factory ResourceDb gives Room: the framework's read-write SQLite helpers.
package db

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class OnlyRWSqliteFactory : SupportSQLiteOpenHelper.Factory {
    /**
     * One framework factory is reused for every create call.
     */
    private val framework = FrameworkSQLiteOpenHelperFactory()

    /**
     * Passes the configuration through unchanged, so Room gets the framework helper for that
     * database name and callback.
     */
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
        return framework.create(configuration)
    }
}
