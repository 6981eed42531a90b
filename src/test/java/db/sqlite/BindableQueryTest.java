/*
 * Binds a BindableQuery's arguments into a statement compiled on an in-memory SQLite database and
 * reads back the type SQLite gave each one.
 */
package db.sqlite;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BindableQueryTest {

    @Test
    public void bindsEachArgumentWithItsSqliteType() {
        // create(null) opens an in-memory database.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // Expected: null binds as null, Integer as integer, Float as real, String as text, byte[]
        // as blob and true as the integer 1; reading ?2 back gives 7.
        Query query = new BindableQuery(
                "select typeof(?1)||','||typeof(?2)||','||typeof(?3)||','||typeof(?4)||','||typeof(?5)||','||?6||','||?2",
                new Object[]{null, 7, 1.5f, "s", new byte[]{1}, true});
        CompiledStatement statement = new CompiledStatement(db.compileStatement(query.getSql()));
        query.bindTo(statement);
        assertEquals("null,integer,real,text,blob,1,7", statement.simpleQueryForString());
        statement.close();
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAnUnsupportedType() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // An argument of a type with no bind method makes bindTo throw IllegalArgumentException.
        new BindableQuery("select ?", new Object[]{new Object()})
                .bindTo(new CompiledStatement(db.compileStatement("select ?")));
    }
}
