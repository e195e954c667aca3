package app.db.sqlite;

import P.i_2;

import android.database.sqlite.SQLiteProgram;

/**
 * Forwards each bind to the wrapped SQLiteProgram, whose parameter indexes start at 1.
 */
class SqliteProgramBinder implements i_2 {
    private final SQLiteProgram program;

    SqliteProgramBinder(SQLiteProgram program) {
        this.program = program;
    }

    @Override
    public void C(int index, long value) {
        this.program.bindLong(index, value);
    }

    @Override
    public void I(int index, byte[] value) {
        this.program.bindBlob(index, value);
    }

    @Override
    public void c0(int index) {
        // Use this for nulls, since bindString and bindBlob reject a null value.
        this.program.bindNull(index);
    }

    @Override
    public void close() {
        this.program.close();
    }

    @Override
    public void l(int index, String value) {
        this.program.bindString(index, value);
    }

    @Override
    public void t(int index, double value) {
        this.program.bindDouble(index, value);
    }
}
