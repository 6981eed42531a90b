package app.adapter;

import android.graphics.drawable.Drawable;

/**
 * One row of the share dialog: an app's label and icon, and the package that receives the text.
 */
public class ShareTarget {
    public final String label;
    public final Drawable icon;
    public final String packageName;

    public ShareTarget(String label, Drawable icon, String packageName) {
        this.label = label;
        this.icon = icon;
        this.packageName = packageName;
    }
}
