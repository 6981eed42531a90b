/*
 * Positive-button handler for the sign-up dialog: it closes the dialog and starts an ACTION_VIEW
 * intent for the fixed sign-up page from the fragment, so a browser or other matching app opens
 * it.
 */
package app.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class RegisterClickListener implements DialogInterface.OnClickListener {

    final AccountLinkFragment fragment;

    RegisterClickListener(AccountLinkFragment fragment){
        this.fragment = fragment;
    }


    @Override
    public void onClick(DialogInterface dialog, @SuppressWarnings("UnusedParameters") int which) {
        dialog.dismiss();
        // 新規登録ページをブラウザで開く
        Uri uri = Uri.parse("https://members.shop-app.example/sign_up?utm_source=omniapp&utm_medium=app&utm_campaign=ShopApp&utm_content=linkage#contents");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        fragment.startActivity(intent);
    }//onClick
}//RegisterClickListener
