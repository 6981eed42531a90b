/*
 * Requests the store list again when the maintenance dialog closes, using the fragment and
 * location held by the listener that opened the dialog.
 */
package app.fragment;

import android.content.DialogInterface;

import app.dialog.DialogHelper;

class ReloadOnDismissListener implements DialogHelper.DismissListener {
    final ListResponseListener listener;

    ReloadOnDismissListener(ListResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        listener.fragment.reloadYakataList(listener.location);
    }
}
