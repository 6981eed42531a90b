/*
 * Dismiss callback for the order info maintenance dialog; it requests the order info again using
 * the listener's saved thread id.
 */
package app.fragment;

import android.content.DialogInterface;

import app.dialog.DialogHelper;

class ExternalLinkDismissCallback implements DialogHelper.DismissListener {
    OrderInfoListener listener;

    @Override
    public void onDismiss(DialogInterface dialog) {
        listener.fragment.fetchOrderInfo(listener.threadId);
    }

    ExternalLinkDismissCallback(OrderInfoListener listener)  {
        this.listener = listener;
    }
}
