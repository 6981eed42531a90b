/*
 * Appends to files in a mallapp folder on external storage, one file per name passed to writeLine.
 * writeEntries names those files after each non-empty coupon code in a MileHistory list. isEnabled
 * returns false as written, so writeLine returns without touching storage, and isTagEnabled also
 * reports off for every tag.
 */
package app.util;

import android.os.Environment;

import app.model.MileHistory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class FileLogger {
    /**
     * Resolved once, when the class loads, from the external storage root.
     */
    static File logDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/mallapp");

    /**
     * Returns null only when the folder is missing and mkdirs fails; writeLine ignores the result.
     */
    private static File ensureDirectory() {
        if (!logDirectory.exists()) {
            if (logDirectory.mkdirs()) {
                return logDirectory;
            }
            return null;
        }

        return logDirectory;
    }

    public static boolean isTagEnabled(String tag) {
        return false;
    }

    public static boolean isEnabled() {
        return false;
    }

    public static void writeLine(String file) {
        if (isEnabled()) {
            if (!logDirectory.exists()) {
                ensureDirectory();
            }

            File logFile = new File(logDirectory + "/" + file);
            logFile.getParentFile().mkdir();

            try {
                // The second argument true opens the file in append mode, so existing content is
                // kept.
                FileOutputStream storage = new FileOutputStream(logFile, true);
                OutputStreamWriter dataWr = new OutputStreamWriter(storage, "UTF-8");
                BufferedWriter bw = new BufferedWriter(dataWr);
                bw.write("");
                bw.flush();
                bw.close();
            } catch (Exception e) {
            }
        }
    }

    public static void writeEntries(ArrayList<MileHistory> m) {
        for (MileHistory s : m) {
            String code = s.couponCode;
            if (code != null && !code.isEmpty()) {
                writeLine(s.couponCode);
            }
        }
    }
}
