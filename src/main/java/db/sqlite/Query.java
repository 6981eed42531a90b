/*
 * Pairs an SQL string with a step that binds its arguments onto a statement.
 */
package db.sqlite;

public interface Query {
    String getSql();

    void bindTo(BindingStatement statement);
}
