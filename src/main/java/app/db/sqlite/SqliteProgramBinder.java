/*
 * Adapts a platform SQLiteProgram to the androidx SupportSQLiteProgram interface, so code written
 * against the support API can bind arguments to it. Every method forwards to the wrapped program
 * unchanged.
 */
package app.db.sqlite;

import android.database.sqlite.SQLiteProgram;

import androidx.sqlite.db.SupportSQLiteProgram;

class SqliteProgramBinder implements SupportSQLiteProgram {
    private final SQLiteProgram program;

    SqliteProgramBinder(SQLiteProgram program) {
        this.program = program;
    }

    @Override
    public void bindLong(int index, long value) {
        // Indices are 1-based, as in SQLite, and are passed through without any check here.
        this.program.bindLong(index, value);
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        this.program.bindBlob(index, value);
    }

    @Override
    public void bindNull(int index) {
        this.program.bindNull(index);
    }

    @Override
    public void close() {
        // Closing releases the wrapped program, so this binder must not be used afterwards.
        this.program.close();
    }

    @Override
    public void bindString(int index, String value) {
        this.program.bindString(index, value);
    }

    @Override
    public void bindDouble(int index, double value) {
        this.program.bindDouble(index, value);
    }

    @Override
    public void clearBindings() {
        // Resets all bound values so the same program can be bound again for another run.
        this.program.clearBindings();
    }
}
