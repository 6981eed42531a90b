/*
 * When the maintenance dialog from an add_info response is dismissed, sends add_info again with
 * the email and password that AddInfoListener kept, restarting the setup-time restore chain.
 */
package app.fragment;

import android.content.DialogInterface;

import app.dialog.DialogHelper;

class RestoreCallback implements DialogHelper.DismissListener {
    final MileRecoveryFragment2.AddInfoListener listener;

    RestoreCallback(MileRecoveryFragment2.AddInfoListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        MileRecoveryFragment2.callAddUserInfo(listener.fragment, listener.email, listener.password);
    }
}
