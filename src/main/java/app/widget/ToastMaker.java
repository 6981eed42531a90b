package app.widget;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

/**
 * A toast whose content is a whole layout and which stays up for the given time. Toast itself only
 * knows a short and a long duration, so the toast is cancelled after ms milliseconds.
 */
public class ToastMaker {

    private final Toast toast;
    private final long ms;

    private ToastMaker(Toast toast, long ms) {
        this.toast = toast;
        this.ms = ms;
    }

    public static ToastMaker make(Context context, int layoutRes, long ms) {
        View view = LayoutInflater.from(context).inflate(layoutRes, null);
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        return new ToastMaker(toast, ms);
    }

    public void show() {
        toast.show();
        final Toast shown = toast;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                shown.cancel();
            }
        }, ms);
    }
}
