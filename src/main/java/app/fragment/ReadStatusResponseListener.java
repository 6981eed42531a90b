/*
 * Handles the server reply to the read-status update that StaffMessageDetailFragment posts for a
 * thread. It dismisses the fragment's progress dialog, then branches on return_info.status_code.
 * On 2000 nothing more is done. On 5031 it shows the fragment's maintenance dialog with a
 * RetryReadStatusListener that sends the update again. Any other code shows the server's error
 * title and message, and a JSON parse failure shows the network error. The fragment and messageId
 * fields are package-visible so that the retry listener can reuse them.
 */
package app.fragment;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.LogUtil;
import com.android.volley.Response;

class ReadStatusResponseListener implements Response.Listener<String> {
    final StaffMessageDetailFragment fragment;
    final String messageId;
    ReadStatusResponseListener (StaffMessageDetailFragment fragment, String messageId) {
        this.fragment = fragment;
        this.messageId = messageId;
    }
    @Override
    public void onResponse(String response) {
        LogUtil.logDebug("volleySuccess", "URL=https://pay.mall-app.example/api/payment_notice/update_thread_read_status");
        LogUtil.logDebug("response", response);

        if (fragment.getProgressDialog() != null && fragment.getProgressDialog().isShowing()){
            fragment.getProgressDialog().dismiss();
        }

        try {
            JSONObject jsonInfo = new JSONObject(response);
            JSONObject returnInfo = jsonInfo.getJSONObject("return_info");
            int statusCode = returnInfo.getInt("status_code");

            if (statusCode == 2000) {
                // 読み取りステータス更新完了
            } else if (statusCode == 5031) {
                final String maintenanceImageUrl = returnInfo.getJSONObject("display_error").getString("url");

                // The retry listener keeps this object, which is how it later reaches both the
                // fragment and the messageId.
                fragment.displayMaintenanceDialog(maintenanceImageUrl, new RetryReadStatusListener(this));
            } else {
                LogUtil.logDebug("statusCode", String.valueOf(statusCode));

                String errorTitle = jsonInfo.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                String errorMessage = jsonInfo.getJSONObject("return_info").getJSONObject("display_error").getString("message");

                AppUtils.showAlertDialog(fragment.getHostContext(), errorTitle, errorMessage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showNetworkError(fragment.getHostContext());
        }
    }
}
