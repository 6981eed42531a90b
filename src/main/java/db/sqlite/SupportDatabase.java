/*
 * Declares an SQLite database handle: raw and Query-based cursors with optional cancellation,
 * plain and argument-bearing statements, explicit transaction control, compiled statements, and
 * the path, open state and attached databases.
 */
package db.sqlite;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.util.Pair;

import java.io.Closeable;
import java.util.List;

public interface SupportDatabase extends Closeable {

    void execSQLWithArgs(String sql, Object[] bindArgs);

    Cursor rawQuery(String sql);

    Cursor query(Query query);

    Cursor queryWithCancellation(Query query, CancellationSignal cancellationSignal);

    boolean isOpen();

    List<Pair<String, String>> getAttachedDbs();

    String getPath();

    void execSQL(String sql);

    void beginTransaction();

    boolean inTransaction();

    void setTransactionSuccessful();

    void endTransaction();

    CompiledStatement compileStatement(String sql);
}
