/*
 * Keeps a read-write SQLite database built from the mallapp.db asset bundled with the app and
 * stored in the app's files directory. The constructor copies the asset on first run, and copies
 * it again whenever the stored user version is not 5. copyDatabase stamps version 5 after each
 * copy, so later starts skip copying. getInstance shares one helper, and getDatabase hands out the
 * open connection.
 */
package app.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {
    private SQLiteDatabase database;
    private static DatabaseHelper instance;
    
    private final Context context;

    public DatabaseHelper(Context context) {
        super(context, "mallapp.db", null, 5);
        this.context = context;

        String databasePath = context.getFilesDir() + "/mallapp.db";

        try {
            // Nếu db chưa tồn tại thì tạo mới
            File fileDatabase = new File(databasePath);
            if (!fileDatabase.exists()) copyDatabase(databasePath);

            // Nếu có phiên bản mới thì cập nhật mới lại db
            database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
            // The version stamp written by copyDatabase is the marker; the old connection is
            // closed before its file is overwritten.
            if (database.getVersion() != 5) {
                database.close();
                copyDatabase(databasePath);
                database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
            }
        } catch (IOException e) {
            // On IOException the database field may stay null or keep a closed connection.
            Log.e("SQLiteHelper", e.getMessage());
        }
    }

    /**
     * Only the first caller's context is kept; contexts passed later are ignored.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) { }
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) { }

    /**
     * Copy database vào folder quy định trong ứng dụng
     */
    private void copyDatabase(String databasePath) throws IOException {
        InputStream input = context.getAssets().open("mallapp.db");
        OutputStream output = new FileOutputStream(databasePath);

        // Copies in 1024-byte chunks until read reports no more bytes.
        byte[] buffer = new byte[1024];
        int length;
        while ((length = input.read(buffer)) > 0) {
            output.write(buffer, 0, length);
        }

        output.flush();
        output.close();
        input.close();

        database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        database.setVersion(5);
        database.close();
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }
    
}
