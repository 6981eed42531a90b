/*
 * After the maintenance dialog closes, sends the read-status update again through the fragment,
 * using the messageId held by the ReadStatusResponseListener that created it.
 */
package app.fragment;

import android.content.DialogInterface;

import app.dialog.DialogHelper;

class RetryReadStatusListener implements DialogHelper.DismissListener {
    final ReadStatusResponseListener readStatusListener;
    RetryReadStatusListener(ReadStatusResponseListener readStatusListener) {this.readStatusListener = readStatusListener;}
    @Override
    public void onDismiss(DialogInterface dialog) {
        readStatusListener.fragment.callUpdateThreadReadStatus(readStatusListener.messageId);
    }
}
