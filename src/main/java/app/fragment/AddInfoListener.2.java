package app.fragment;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.LogUtil;
import x0.p_2;

/**
 * Handles the add_info response. On success the progress dialog stays up for the chained
 * updateAccount. It is dismissed only on an error code or a parse failure.
 */
class AddInfoListener implements p_2.b_2<String> {
    final MileRecoveryFragment2 fragment;
    final String email, password;

    AddInfoListener(MileRecoveryFragment2 fragment, String email, String password) {
        this.fragment = fragment;
        this.email = email;
        this.password = password;
    }

    @Override
    public void a(String response) {
        LogUtil.logDebug("volleySuccess", "URL=https://api.example/user/add_info");
        try {
            JSONObject jsonObj = new JSONObject(response);
            int statusCode = jsonObj.getJSONObject("return_info").getInt("status_code");
            if (statusCode == 2000) {
                // 正常

                String uuid = jsonObj.getJSONObject("user_master").getString("uuid");
                String accessToken = jsonObj.getJSONObject("user_master").getString("device_access_token");

                // アプリ内保存する
                AppUtils.saveString(MileRecoveryFragment2.getContext(fragment), "SP_UUID", uuid);
                AppUtils.saveString(MileRecoveryFragment2.getContext(fragment), "SP_ATOKEN", accessToken);

                // The new uuid and token are saved before these calls, which build their headers
                // when invoked. Both requests run at once, and only updateAccount's result ends
                // the flow.
                MileRecoveryFragment2.callFetchUserInfo(fragment);
                MileRecoveryFragment2.callUpdateAccount(fragment, email, password);
            } else if (statusCode == 5031) {
                // メンテナンス中
                String maintUrl = jsonObj.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                // The progress dialog stays showing, and RestoreCallback reuses it for the retry.
                fragment.displayMaintenanceDialog(maintUrl, new RestoreCallback(this));
            } else {
                LogUtil.logDebug("statusCode", String.valueOf(statusCode));

                String title = jsonObj.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                String message = jsonObj.getJSONObject("return_info").getJSONObject("display_error").getString("message");

                AppUtils.showAlertDialog(MileRecoveryFragment2.getContext(fragment), title, message);
                if (MileRecoveryFragment2.getProgressDialog(fragment) != null && MileRecoveryFragment2.getProgressDialog(fragment).isShowing()) {
                    MileRecoveryFragment2.getProgressDialog(fragment).dismiss();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showNetworkError(MileRecoveryFragment2.getContext(fragment));
            if (MileRecoveryFragment2.getProgressDialog(fragment) != null && MileRecoveryFragment2.getProgressDialog(fragment).isShowing()) {
                MileRecoveryFragment2.getProgressDialog(fragment).dismiss();
            }
        }
    }
}
