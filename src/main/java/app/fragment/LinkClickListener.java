/*
 * Positive-button handler for the link confirmation dialog: closes it, reads the fragment's three
 * fields and passes them to updateLinkInfo.
 */
package app.fragment;

import android.content.DialogInterface;

class LinkClickListener implements DialogInterface.OnClickListener {

    final AccountLinkFragment fragment;

    LinkClickListener(AccountLinkFragment fragment){
        this.fragment = fragment;
    }


    @Override
    public void onClick(DialogInterface dialog, @SuppressWarnings("UnusedParameters") int which) {
        dialog.dismiss();
        // All whitespace is stripped from the mail address; password and present code go as typed.
        String email = fragment.emailField.getText().toString().replaceAll("\\s", "");
        String password = fragment.passwordField.getText().toString();
        String presentCode = fragment.presentCodeField.getText().toString();
        fragment.updateLinkInfo(email, password, presentCode);
    }//onClick
}//LinkClickListener
