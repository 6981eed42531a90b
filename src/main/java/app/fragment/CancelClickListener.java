/*
 * Negative-button handler for the link confirmation dialog in AccountLinkFragment; pressing it
 * only dismisses the dialog, so no request is sent.
 */
package app.fragment;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

    final AccountLinkFragment fragment;

    CancelClickListener(AccountLinkFragment fragment){
        this.fragment = fragment;
    }


    @Override
    public void onClick(DialogInterface dialog, @SuppressWarnings("UnusedParameters") int which) {
        dialog.dismiss();
    }//onClick
}//CancelClickListener
