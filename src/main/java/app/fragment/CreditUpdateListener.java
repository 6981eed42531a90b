/*
 * Handles the update endpoint's reply at the end of the linking chain. It keeps the fragment and
 * both result maps that produced the request, so a maintenance retry can resend the same data
 * without calling the token API again. Status 2000 shows a success message and closes the activity
 * on OK. Status 5031 opens the maintenance dialog with an ErrorRetryListener. Any other status
 * shows the server's error dialog.
 */
package app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Map;

import jp.ne.brinonex.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.LogUtil;
import com.android.volley.Response;

class CreditUpdateListener implements Response.Listener<String>
{
    /**
     * Package-visible so ErrorRetryListener can read the fragment and both maps when it resends
     * the request.
     */
    final CreditCardFragment fragment;
    final Map tokenResult;
    final Map cardInfo;

    CreditUpdateListener(CreditCardFragment fragment, Map tokenResult, Map cardInfo)
    {
        this.fragment = fragment;
        this.tokenResult = tokenResult;
        this.cardInfo = cardInfo;
    }

    /**
     * Closes the activity with the slide-down animation; reached only from the success dialog's OK
     * button.
     */
    private void finishAfterSuccess(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        fragment.getActivity().finish();
        fragment.getActivity().overridePendingTransition(0, R.anim.activity_slide_down_out);
    }

    @Override
    public void onResponse(String response) {

        // ログ出力
        LogUtil.logDebug("volleySuccess", "URL=https://api.mall.example/user/update_credit_info2");
        LogUtil.logDebug("response", response);

        // ProgressDialog（くるくる）を閉じる
        if (CreditCardFragment.getProgressDialog(fragment) != null && CreditCardFragment.getProgressDialog(fragment).isShowing()) {
            CreditCardFragment.getProgressDialog(fragment).dismiss();
        }

        try {
            JSONObject json = new JSONObject(response);
            int statusCode = json.getJSONObject("return_info").getInt("status_code");
            if (statusCode == 2000) {
                // 正しく連携されました。のメッセージ取得・表示
                String message = json.getJSONObject("present_cd_master").getString("return_message");

                String showMessage = "";
                // A non-empty message is added below the fixed success line, separated by a
                // newline; an empty message leaves the fixed line alone.
                if (message != null && !message.equals("")) {
                    showMessage += "正しく連携されました。" + "\n";
                    showMessage += message;
                } else {
                    showMessage = "正しく連携されました。";
                }


                AlertDialog.Builder builder = new AlertDialog.Builder(CreditCardFragment.getFragmentContext(fragment));
                // Not cancelable, so OK and its activity finish are the only way out.
                builder.setCancelable(false);
                builder.setMessage(showMessage);
                builder.setPositiveButton("OK", (dialog2, which) -> finishAfterSuccess(dialog2, which));

                builder.create().show();

            } else if (statusCode == 5031) {
                // メンテナンス告知ページを表示
                String url = json.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                // The retry reuses this listener's fields, so the repeated request carries the
                // same token and hash.
                fragment.displayMaintenanceDialog(url, new ErrorRetryListener(this));

            } else {
                // 業務エラー：エラーダイアログを表示
                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                String errorTitle = json.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                String errorMessage = json.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                AppUtils.showAlertDialog(CreditCardFragment.getFragmentContext(fragment), errorTitle, errorMessage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showNetworkError(CreditCardFragment.getFragmentContext(fragment));
        }
    }
}
