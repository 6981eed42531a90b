/*
 * When the maintenance dialog from an update_account2 response is dismissed, sends update_account2
 * again with the same email and password held by UpdateAccountListener.
 */
package app.fragment;

import android.content.DialogInterface;

import app.dialog.DialogHelper;

class RetryCallback implements DialogHelper.DismissListener {
    final UpdateAccountListener listener;

    RetryCallback(UpdateAccountListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        MileRecoveryFragment2.callUpdateAccount(listener.fragment, listener.email, listener.password);
    }
}
