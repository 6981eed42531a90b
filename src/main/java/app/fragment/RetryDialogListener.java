/*
 * Refetches when the maintenance dialog is dismissed, passing the listener's stored requestPage to
 * the fragment's retryFetch as the fetch mode.
 */
package app.fragment;

import android.content.DialogInterface;

import app.dialog.DialogHelper;

class RetryDialogListener implements DialogHelper.DismissListener {
    final NoticeResponseListener listener;

    RetryDialogListener(NoticeResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        listener.fragment.retryFetch(listener.requestPage);
    }
}
