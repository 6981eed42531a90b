/*
 * Holds an SQL string with positional arguments and binds them onto a BindingStatement by Java
 * type, mapping each value to a null, integer, real, text or blob binding.
 */
package db.sqlite;

public final class BindableQuery implements Query {
    private final String sql;
    private final Object[] bindArgs;

    public BindableQuery(String sql) {
        this(sql, (Object[])null);
    }

    public BindableQuery(String sql, Object[] bindArgs) {
        this.sql = sql;
        this.bindArgs = bindArgs;
    }

    /**
     * Integer, Short, Byte and Boolean all widen to long and Float widens to double, so a Float
     * 0.1f is bound as 0.10000000149011612, not 0.1. Types outside the list, such as Character or
     * BigDecimal, throw IllegalArgumentException.
     */
    private static void bindArg(BindingStatement stmt, int index, Object arg) {
        if (arg == null) {
            stmt.bindNull(index);
        } else if (arg instanceof byte[]) {
            stmt.bindBlob(index, (byte[])arg);
        } else if (arg instanceof Float) {
            stmt.bindDouble(index, (double)(Float)arg);
        } else if (arg instanceof Double) {
            stmt.bindDouble(index, (Double)arg);
        } else if (arg instanceof Long) {
            stmt.bindLong(index, (Long)arg);
        } else if (arg instanceof Integer) {
            long longVal = ((Integer)arg).longValue();
            stmt.bindLong(index, longVal);
        } else if (arg instanceof Short) {
            long longVal = ((Short)arg).longValue();
            stmt.bindLong(index, longVal);
        } else if (arg instanceof Byte) {
            long longVal = ((Byte)arg).longValue();
            stmt.bindLong(index, longVal);
        } else if (arg instanceof String) {
            stmt.bindString(index, (String)arg);
        } else {
            if (!(arg instanceof Boolean)) {
                throw new IllegalArgumentException("Cannot bind " + arg + " at index " + index + " Supported types: null, byte[], float, double, long, int, short, byte, string");
            }

            long longVal = (Boolean)arg ? 1L : 0L;
            stmt.bindLong(index, longVal);
        }
    }

    /**
     * A null array binds nothing; otherwise element i goes to index i + 1, so {"a", 5, true}
     * becomes bindString(1, "a"), bindLong(2, 5), bindLong(3, 1). An unsupported element stops the
     * loop with the earlier indexes already bound.
     */
    public static void bindAllArgs(BindingStatement stmt, Object[] bindArgs) {
        if (bindArgs != null) {
            int length = bindArgs.length;
            int i = 0;
            while (i < length) {
                Object arg = bindArgs[i];
                i++;
                // bind indexes start at 1
                bindArg(stmt, i, arg);
            }
        }
    }

    @Override
    public String getSql() {
        return this.sql;
    }

    @Override
    public void bindTo(BindingStatement statement) {
        bindAllArgs(statement, this.bindArgs);
    }
}
