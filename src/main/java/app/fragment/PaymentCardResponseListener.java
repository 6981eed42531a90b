/*
 * Handles the server's reply to CreditCardFormFragment.requestUpdatePaymentCard, which is the
 * registration step. After closing the shared progress dialog, it refreshes the fragment's link
 * state on both the 2000 path and the error path. It picks its dialogs from the fragment's
 * paymentCardRegistered flag. In a combined link-and-register run it first shows the link success,
 * with any present-code message, and only that dialog's OK button opens the registration result.
 * Status 5031 opens a maintenance dialog that resends the same registration through
 * RetryPaymentCardListener, using the maps kept here.
 */
package app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.LogUtil;

import com.android.volley.Response;

class PaymentCardResponseListener implements Response.Listener<String> {
    final CreditCardFormFragment fragment;
    /**
     * Kept only so RetryPaymentCardListener can resend requestUpdatePaymentCard with the same
     * arguments.
     */
    final java.util.Map tokenResult;
    final java.util.Map cardHashMap;

    PaymentCardResponseListener(CreditCardFormFragment fragment, java.util.Map tokenResult, java.util.Map cardHashMap) {
        this.fragment = fragment;
        this.tokenResult = tokenResult;
        this.cardHashMap = cardHashMap;
    }

    @Override
    public void onResponse(String response) {
        // リクエストが成功したときの処理
        LogUtil.logDebug("volleySuccess", "URL=https://api.mimosa.example/user2/update_payment_credit_info");
        LogUtil.logDebug("response", response);
        // ダイアログを閉じる
        if (this.fragment.progressDialog != null && this.fragment.progressDialog.isShowing()) {
            this.fragment.progressDialog.dismiss();
        }

        JSONObject jo;
        try {
            jo = new JSONObject(response);
            // A reply without return_info.status_code throws here and ends in the catch with the
            // network error.
            int statusCode = jo.getJSONObject("return_info").getInt("status_code");
            if (statusCode == 2000) {
                // Read from the top level of the reply, not from return_info. If it is absent,
                // getString throws and the catch shows the network error instead of any success
                // dialog.
                String return_message = jo.getString("return_message");
                // The refresh is queued before any dialog is shown, so the linked and registered
                // sections redraw behind it.
                this.fragment.requestExternalLinkInfo();
                if (!this.fragment.paymentCardRegistered) {

                    AppUtils.showAlertDialog(
                            this.fragment.context,
                            "ミモザカードWEB決済サービス用\nクレジットカード登録",
                            "登録に成功しました。\n\n" + return_message
                    );
                } else {
                    // 連携と登録の場合は連携成功を表示した後に登録成功を表示
                    TextView textView = new TextView(this.fragment.context);
                    textView.setText("ミモザマイル加算用クレジットカード連携");
                    textView.setTypeface(Typeface.DEFAULT_BOLD);
                    textView.setPadding(20, 40, 20, 40);
                    textView.setTextSize(15);
                    String message = "連携に成功しました。";
                    // presentCodeMessage was filled by CardLinkResponseListener earlier in the
                    // same run. An empty value adds nothing to the link message.
                    if (this.fragment.presentCodeMessage != null && !this.fragment.presentCodeMessage.isEmpty()) {
                        message += "\n" + this.fragment.presentCodeMessage;
                    }
                    TextView messageText = new TextView(this.fragment.context);
                    messageText.setText(message);
                    messageText.setPadding(30, 80, 30, 80);
                    messageText.setGravity(Gravity.CENTER);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.context);
                    builder.setCustomTitle(textView);
                    builder.setView(messageText);
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The registration success appears only after this dialog's OK, so the
                            // two results are shown in order.
                            showLinkSuccessDialog(return_message, dialog, which);
                        }

                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } else if (statusCode == 5031) {
                // メンテナンス表示（閉じたら再度リクエスト）
                String url = jo.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                // Dismissing the maintenance dialog resends the registration with the same token
                // and hash maps. This repeats while the server answers 5031.
                this.fragment.displayMaintenanceDialog(url, new RetryPaymentCardListener(this));
            } else {
                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                // エラーアラートを表示
                String title = jo.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                String message = jo.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                // 連携と登録の場合は連携成功を表示した後に登録エラーを表示
                this.fragment.requestExternalLinkInfo();
                // In a combined run, reaching this step means the link already returned 2000. So
                // the link success is still shown first, and its OK button then shows the server's
                // error message.
                if (this.fragment.paymentCardRegistered) {
                    TextView textView = new TextView(this.fragment.context);
                    textView.setText("ミモザマイル加算用クレジットカード連携");
                    textView.setTypeface(Typeface.DEFAULT_BOLD);
                    textView.setPadding(20, 40, 20, 40);
                    textView.setTextSize(15);
                    String titleMessage = "連携に成功しました。";
                    if (this.fragment.presentCodeMessage != null && !this.fragment.presentCodeMessage.isEmpty()) {
                        titleMessage += "\n" + this.fragment.presentCodeMessage;
                    }
                    TextView messageText = new TextView(this.fragment.context);
                    messageText.setText(titleMessage);
                    messageText.setPadding(30, 80, 30, 80);
                    messageText.setGravity(Gravity.CENTER);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.context);
                    builder.setCustomTitle(textView);
                    builder.setView(messageText);
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showLinkFailureDialog(message, dialog, which);
                        }

                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    // A registration-only failure shows the server message directly under the
                    // registration title.
                    TextView textView = new TextView(this.fragment.context);
                    textView.setText("ミモザカードWEB決済サービス用\nクレジットカード登録");
                    textView.setTypeface(Typeface.DEFAULT_BOLD);
                    textView.setPadding(20, 40, 20, 40);
                    textView.setTextSize(15);
                    TextView messageText = new TextView(this.fragment.context);
                    messageText.setText(message);
                    messageText.setPadding(30, 80, 30, 80);
                    messageText.setGravity(Gravity.CENTER);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.context);
                    builder.setCustomTitle(textView);
                    builder.setView(messageText);
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing key ends here. The progress dialog was closed before
            // parsing began.
            e.printStackTrace();
            AppUtils.showNetworkError(this.fragment.context);
        }
    }

    /**
     * Closes the link-success dialog, then shows the registration success with the server's
     * return_message appended.
     */
    private void showLinkSuccessDialog(String return_message, DialogInterface dialog, int which) {
        dialog.dismiss();

        AppUtils.showAlertDialog(
                this.fragment.context,
                "ミモザカードWEB決済サービス用\nクレジットカード登録",
                "登録に成功しました。\n\n" + return_message
        );
    }

    /**
     * Closes the link-success dialog, then shows the registration error message under the
     * registration title.
     */
    private void showLinkFailureDialog(String message, DialogInterface dialog, int which) {
        dialog.dismiss();

        AppUtils.showAlertDialog(
                this.fragment.context,
                "ミモザカードWEB決済サービス用\nクレジットカード登録",
                message
        );
    }
}
