/*
 * Volley success callback for the address save. It dismisses the fragment's loading dialog, parses
 * return_info.status_code and picks one of three outcomes. Code 2000 shows a non-cancelable
 * confirmation whose OK closes the activity. Code 5031 shows the fragment's maintenance dialog,
 * which sends the request again when dismissed. Any other code shows the title and message
 * supplied by the server.
 */
package app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Gravity;
import android.widget.TextView;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.LogUtil;

class SaveResponseListener implements Response.Listener<String> {
    final DeliveryAddressCheckFragment fragment;
    /**
     * The mode passed to sendAddRequest, kept so RetryOnDismiss can resend with the same value.
     */
    final int insertOrUpdate;

    SaveResponseListener(final DeliveryAddressCheckFragment fragment, final int insertOrUpdate) {
        this.fragment = fragment;
        this.insertOrUpdate = insertOrUpdate;
    }

    @Override
    public void onResponse(final String response) {

        LogUtil.logDebug("volleySuccess","URL=" + "https://app-pay.example/api/payment_user/delivery_address_add");
        LogUtil.logDebug("response", response);

        // The dialog is dismissed before parsing, so it is gone whichever branch follows,
        // including the JSON error path.
        if(DeliveryAddressCheckFragment.progressDialogOf(fragment) != null && DeliveryAddressCheckFragment.progressDialogOf(fragment).isShowing()) {
            DeliveryAddressCheckFragment.progressDialogOf(fragment).dismiss();
        }

        try {
            //成功処理
            final JSONObject jObject = new JSONObject(response);
            final int statusCode = jObject.getJSONObject("return_info").getInt("status_code");

            if(statusCode == 2000){

                final TextView tv = new TextView(DeliveryAddressCheckFragment.contextOf(fragment));
                tv.setText("配送先住所を登録しました");
                tv.setPadding(30,80,30,80);
                tv.setGravity(Gravity.CENTER);
                final AlertDialog.Builder builder = new AlertDialog.Builder(DeliveryAddressCheckFragment.contextOf(fragment));
                builder.setView(tv);
                // Because the dialog can't be cancelled, OK is the only way out, and leaving
                // always goes through OkClickListener.
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new OkClickListener(this));//デリゲートの変数を渡す
                final Dialog resultDialog = builder.create();
                resultDialog.show();

            }else if(statusCode == 5031) { //サーバメンテ中

                // A maintenance response must carry display_error.url; if that key is missing a
                // JSONException is thrown and the catch block handles it.
                final String errorUrl = jObject.getJSONObject("return_info").getJSONObject("display_error").getString("url");

                fragment.displayMaintenanceDialog(errorUrl, new RetryOnDismiss(this));//デリゲートの変数を渡す

            }else {

                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                //エラー処理(タイトルとメッセージ)
                final String title = jObject.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                final String message = jObject.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                AppUtils.showAlertDialog(DeliveryAddressCheckFragment.contextOf(fragment), title, message);
            }
        } catch (final JSONException e) {
            e.printStackTrace();
            AppUtils.showNetworkError(DeliveryAddressCheckFragment.contextOf(fragment));
        }
    }

}
