/*
 * Re-sends the add_info registration request when the maintenance dialog closes, reusing the
 * fragment and isPosted flag held by the AddInfoListener that showed it.
 */
package app.fragment;

import android.content.DialogInterface;

import app.dialog.DialogHelper;

class RegisterRetryListener implements DialogHelper.DismissListener {
    final AddInfoListener addInfoListener;

    RegisterRetryListener(AddInfoListener addInfoListener) {
        this.addInfoListener = addInfoListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        RegisterFragment.sendUserInfoFor(this.addInfoListener.fragment, this.addInfoListener.isPosted);
    }
}
