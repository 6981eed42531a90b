package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * The maintenance dialog: shows the page at the server's display_error url in a WebView with a
 * close button. The DismissListener runs when it closes, by the button or by back.
 */
public class DialogHelper extends DialogFragment {

    public interface DismissListener {
        void onDismiss(DialogInterface dialog);
    }

    /**
     * Dialogs shown and not yet closed. A tab switch replaces the screen whose request opened
     * them, so onTabSwitched closes them without running their listeners.
     */
    private static final ArrayList<DialogHelper> openDialogs = new ArrayList<>();

    private DismissListener dismissListener;

    public static DialogHelper newInstance(String url) {
        DialogHelper dialog = new DialogHelper();
        Bundle args = new Bundle();
        args.putString("KEY_URL", url);
        dialog.setArguments(args);
        return dialog;
    }

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * Called by TopActivity before it puts another tab's screen in place. The listeners belong to
     * the screen being replaced, so they are dropped before the dialogs close.
     */
    public static void onTabSwitched() {
        ArrayList<DialogHelper> dialogs = new ArrayList<>(openDialogs);
        openDialogs.clear();
        for (DialogHelper dialog : dialogs) {
            dialog.dismissListener = null;
            if (dialog.isAdded()) {
                dialog.dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        openDialogs.add(this);

        WebView webView = new WebView(getActivity());
        // Links in the page open inside the dialog instead of handing off to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString("KEY_URL"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(webView);
        builder.setPositiveButton("閉じる", null);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        openDialogs.remove(this);
        if (dismissListener != null
                && !(getActivity() != null && getActivity().isChangingConfigurations())) {
            dismissListener.onDismiss(dialog);
        }
    }
}
