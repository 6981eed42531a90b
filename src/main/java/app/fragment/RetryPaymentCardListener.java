/*
 * Dismiss callback for the maintenance dialog shown by PaymentCardResponseListener. Closing that
 * dialog resends the registration update with the same token result and hash map.
 */
package app.fragment;

import android.content.DialogInterface;

import app.dialog.DialogHelper;

class RetryPaymentCardListener implements DialogHelper.DismissListener {
    final PaymentCardResponseListener listener;

    RetryPaymentCardListener(PaymentCardResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // 再度登録リクエストを呼び出す
        this.listener.fragment.requestUpdatePaymentCard(this.listener.tokenResult, this.listener.cardHashMap);
    }
}
