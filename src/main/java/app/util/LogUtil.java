/*
 * Formats exceptions and Volley errors into one-line strings such as
 * prefix(File.java:42:IOException:message); logDebug and logError have empty bodies and discard
 * their input.
 */
package app.util;

import com.android.volley.VolleyError;

public class LogUtil {
    public static void logDebug(String tag, String message) {
    }

    public static void logError(String tag, String message) {
    }

    public static String describeException(Exception e, String prefix) {
        String string = prefix + "(";

        StackTraceElement[] st = e.getStackTrace();
        if (st != null && st.length >= 1) {
            String className;
            int lineNumber;
            // Picks the third stack frame when there are three or more, and otherwise the last
            // one: length 1 uses frame 0 and length 2 uses frame 1.
            if (st.length >= 3) {
                className = st[2].getFileName();
                lineNumber = st[2].getLineNumber();
            } else if (st.length < 2) {
                className = st[0].getFileName();
                lineNumber = st[0].getLineNumber();
            } else {
                className = st[1].getFileName();
                lineNumber = st[1].getLineNumber();
            }

            string += className + ":" + lineNumber + ":";
        }

        string += e.getClass().getSimpleName() + ":" + e.getMessage() + ")";

        return string;
    }

    public static String describeCaller(VolleyError vError, String prefix) {
        String string = prefix + "(";

        // Frame 0 of this new Throwable is describeCaller itself, so frame 1 is the method that
        // called it; vError's own stack trace is not read.
        Throwable t = new Throwable();
        StackTraceElement[] st = t.getStackTrace();
        if (st != null && st.length >= 2) {
            string += st[1].getFileName() + ":" + st[1].getLineNumber() + ":";
        }

        string += vError.getClass().getSimpleName() + ":" + vError.getMessage() + ")";

        return string;
    }
}
