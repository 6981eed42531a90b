/*
 * Handles the server's reply to the card-link update that
 * CreditCardFormFragment.requestUpdateCreditLink sends. It first closes the fragment's shared
 * progress dialog and then branches on return_info.status_code. On 2000, a combined
 * link-and-register run goes on to the payment-card token step; otherwise it refreshes the link
 * state and shows a success alert. On 5031 it shows a maintenance dialog that resends the same
 * update through RetryLinkListener. Any other code shows the server's error message.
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

class CardLinkResponseListener implements Response.Listener<String> {
    /**
     * The fragment that sent the update. The listener reads and writes its progressDialog, its
     * paymentCardRegistered flag and its presentCodeMessage, and calls its request methods.
     */
    final CreditCardFormFragment fragment;
    /**
     * Card settings from the card_auth_info reply. They are handed unchanged to
     * requestPaymentCardToken in the combined flow and kept for a retry.
     */
    final org.json.JSONObject cardAuthInfo;
    final org.json.JSONObject cardHashInfo;
    /**
     * Raw maps that built the original request. RetryLinkListener passes them back to
     * requestUpdateCreditLink as they are.
     */
    final java.util.Map tokenResult;
    final java.util.Map cardHashMap;

    CardLinkResponseListener(CreditCardFormFragment fragment, org.json.JSONObject cardAuthInfo, org.json.JSONObject cardHashInfo, java.util.Map tokenResult, java.util.Map cardHashMap) {
        this.fragment = fragment;
        this.cardAuthInfo = cardAuthInfo;
        this.cardHashInfo = cardHashInfo;
        this.tokenResult = tokenResult;
        this.cardHashMap = cardHashMap;
    }

    @Override
    public void onResponse(String response) {
        // リクエストが成功したときの処理
        LogUtil.logDebug("volleySuccess", "URL=https://api.mimosa.example/user/update_credit_info2");
        LogUtil.logDebug("response", response);
        // ダイアログを閉じる
        if (this.fragment.progressDialog != null && this.fragment.progressDialog.isShowing()) {
            this.fragment.progressDialog.dismiss();
        }

        JSONObject jo;
        try {
            jo = new JSONObject(response);
            // A reply without return_info.status_code throws here and ends in the catch, which
            // shows the network error.
            int statusCode = jo.getJSONObject("return_info").getInt("status_code");
            if (statusCode == 2000) {
                // requestCardAuthInfo sets paymentCardRegistered to true only when both boxes are
                // checked. So registration starts only after the link step has returned 2000.
                if (this.fragment.paymentCardRegistered) {
                    // 連携と登録の場合には引き続き登録処理を実行
                    // presentCodeMessageを更新
                    String presentCdMessage = jo.getJSONObject("present_cd_master").getString("return_message");
                    if (presentCdMessage != null && !presentCdMessage.equals("")) {
                        // Saved on the fragment so that PaymentCardResponseListener can append it
                        // to the link-success dialog it shows after registration.
                        this.fragment.presentCodeMessage = presentCdMessage;
                    }
                    this.fragment.requestPaymentCardToken(this.cardAuthInfo, this.cardHashInfo);
                } else {
                    // 連携のみの場合には連携状態を再取得して結果を表示
                    this.fragment.requestExternalLinkInfo();
                    String present_cd_master = jo.getJSONObject("present_cd_master").getString("return_message");
                    String message = "連携に成功しました。";
                    if (present_cd_master != null && !present_cd_master.equals("")) {
                        message += "\n" + present_cd_master;
                    }
                    AppUtils.showAlertDialog(this.fragment.context, "ミモザマイル加算用クレジットカード連携", message);
                }
            } else if (statusCode == 5031) {
                // メンテナンス表示（閉じたら再度リクエスト）
                String url = jo.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                // Dismissing the maintenance dialog resends this same update with the kept
                // arguments. This repeats for as long as the server answers 5031.
                this.fragment.displayMaintenanceDialog(url, new RetryLinkListener(this));
            } else {
                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                // エラーアラートを表示
                String title = jo.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                String message = jo.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                TextView textView = new TextView(this.fragment.context);
                textView.setText("ミモザマイル加算用クレジットカード連携");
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
        } catch (JSONException e) {
            // Malformed JSON or a missing key anywhere above ends here. The progress dialog was
            // already closed before parsing began.
            e.printStackTrace();
            AppUtils.showNetworkError(this.fragment.context);
        }
    }
}
