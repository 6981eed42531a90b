/*
 * Dismiss callback for the maintenance dialog shown by CardLinkResponseListener. Closing that
 * dialog resends the card-link update with the token, hash and card settings the listener kept.
 */
package app.fragment;

import android.content.DialogInterface;

import app.dialog.DialogHelper;

class RetryLinkListener implements DialogHelper.DismissListener {
    final CardLinkResponseListener listener;

    RetryLinkListener(CardLinkResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // 再度連携リクエストを呼び出す
        this.listener.fragment.requestUpdateCreditLink(this.listener.tokenResult, this.listener.cardHashMap, this.listener.cardAuthInfo, this.listener.cardHashInfo);
    }
}
