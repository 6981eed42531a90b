/*
 * Sends the save request again when the maintenance dialog is dismissed, reusing the fragment and
 * the insert/update value held by the SaveResponseListener that created it.
 */
package app.fragment;

import android.content.DialogInterface;

import app.dialog.DialogHelper;

class RetryOnDismiss implements DialogHelper.DismissListener {
    final SaveResponseListener listener;

    RetryOnDismiss(SaveResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        DeliveryAddressCheckFragment.registerAddress(listener.fragment, listener.insertOrUpdate);
    }
}
