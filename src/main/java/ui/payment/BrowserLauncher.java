/*
 * Opens a URL in an external app through an ACTION_VIEW intent, either at once or after a yes/no
 * confirmation dialog. When asked, it attaches the app's uuid and access token as x-uuid and
 * x-access-token request headers through Browser.EXTRA_HEADERS.
 */
package ui.payment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.Gravity;
import android.widget.TextView;

import app.util.AppUtils;

import jp.ne.brinonex.R;

public class BrowserLauncher {

    // 外部ブラウザ起動の警告ダイアログを表示
    public static void showExternalBrowserDialog(final Context context, final String url, final boolean bHeaders) {
        // A plain TextView makes up the dialog's whole view, padded 30 px at the sides and 80 px
        // at top and bottom; the buttons read "はい" (yes) and "いいえ" (no).
        final TextView window = new TextView(context);
        window.setText(R.string.ext_browser_dialog_message);
        window.setPadding(30, 80, 30, 80);
        window.setGravity(Gravity.CENTER);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(window);
        builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                final Uri uri = Uri.parse(url);
                // The headers travel as a Bundle of name/value strings, and the receiving browser
                // decides whether to send them. Without bHeaders the intent carries only the URI.
                if (bHeaders) {
                    final Bundle headers = new Bundle();
                    headers.putString("x-uuid", AppUtils.getUuid(context));
                    headers.putString("x-access-token", AppUtils.getAccessToken(context));
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.putExtra(Browser.EXTRA_HEADERS, headers);
                    context.startActivity(intent);

                } else {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                }
            }
        });
        builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }


    // 外部ブラウザを起動
    public static void openUrl(Context context, String url, boolean bHeaders) {
        // Launches the same way as the dialog's yes branch, with no confirmation. startActivity
        // throws ActivityNotFoundException when no installed app handles the URI.
        final Uri uri = Uri.parse(url);
        if(bHeaders) {
            final Bundle headers = new Bundle();
            headers.putString("x-uuid", AppUtils.getUuid(context));
            headers.putString("x-access-token", AppUtils.getAccessToken(context));
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.putExtra(Browser.EXTRA_HEADERS, headers);
            context.startActivity(intent);

        } else {
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        }
    }
}
