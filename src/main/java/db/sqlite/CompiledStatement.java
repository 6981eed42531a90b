/*
 * Adapts an SQLiteStatement to the BindingStatement interface. Each bind call is passed on with
 * the same index and value. simpleQueryForString runs the statement and returns the first column
 * of its first row, so the arguments must be bound before it is called. close releases the wrapped
 * statement.
 */
package db.sqlite;

import android.database.sqlite.SQLiteStatement;

/**
 * A statement compiled by the database, into which a Query binds its arguments.
 */
public final class CompiledStatement implements BindingStatement {
    /**
     * The wrapped statement: every bind, the query and close act on it.
     */
    private final SQLiteStatement statement;

    public CompiledStatement(SQLiteStatement statement) {
        this.statement = statement;
    }

    @Override
    public void bindNull(int index) {
        statement.bindNull(index);
    }

    @Override
    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    @Override
    public void bindDouble(int index, double value) {
        statement.bindDouble(index, value);
    }

    @Override
    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        statement.bindBlob(index, value);
    }

    public String simpleQueryForString() {
        return statement.simpleQueryForString();
    }

    @Override
    public void close() {
        statement.close();
    }
}
