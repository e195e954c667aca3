/*
 * Adds the execution calls of SupportSQLiteStatement to the program binder. It keeps a typed
 * SQLiteStatement reference to the same object the superclass holds as a SQLiteProgram.
 */
package app.db.sqlite;

import android.database.sqlite.SQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

class SqliteStatementBinder
        extends SqliteProgramBinder
        implements SupportSQLiteStatement {
    private final SQLiteStatement statement;

    SqliteStatementBinder(SQLiteStatement statement) {
        // Passing the same statement to super means values bound through the inherited methods
        // apply to the statement executed here.
        super(statement);
        this.statement = statement;
    }

    @Override
    public int executeUpdateDelete() {
        return this.statement.executeUpdateDelete();
    }

    @Override
    public long executeInsert() {
        // Returns the row ID of the inserted row, or -1 on failure, as SQLiteStatement does.
        return this.statement.executeInsert();
    }

    @Override
    public void execute() {
        this.statement.execute();
    }

    @Override
    public long simpleQueryForLong() {
        return this.statement.simpleQueryForLong();
    }

    @Override
    public String simpleQueryForString() {
        return this.statement.simpleQueryForString();
    }
}
