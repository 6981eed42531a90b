/*
 * Abstracts a statement's one-based positional bindings, one method per SQLite storage type,
 * closed when done.
 */
package db.sqlite;

import java.io.Closeable;

public interface BindingStatement extends Closeable {
    void bindNull(int index);

    void bindLong(int index, long value);

    void bindDouble(int index, double value);

    void bindString(int index, String value);

    void bindBlob(int index, byte[] value);
}
