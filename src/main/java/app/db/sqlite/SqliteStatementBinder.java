package app.db.sqlite;

import P.k_2;

import android.database.sqlite.SQLiteStatement;

class SqliteStatementBinder
        extends SqliteProgramBinder
        implements k_2 {
    /**
     * Kept as its own field because the execute methods exist only on SQLiteStatement.
     */
    private final SQLiteStatement statement;

    SqliteStatementBinder(SQLiteStatement statement) {
        super(statement);
        this.statement = statement;
    }

    @Override
    public int p() {
        return this.statement.executeUpdateDelete();
    }

    @Override
    public long y0() {
        // executeInsert returns the new row ID, or -1 if the insert failed.
        return this.statement.executeInsert();
    }
}
