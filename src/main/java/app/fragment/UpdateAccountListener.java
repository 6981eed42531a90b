/*
 * Handles the update_account2 response that completes a restore. The progress dialog is closed
 * first, so every outcome, a parse failure included, leaves it gone. On the success code it marks
 * setup as done, stores the returned uuid and token, refreshes user info and resets the article
 * list timestamps. It then shows a completion dialog whose OK ends the activity through
 * FinishClickListener. On maintenance, it waits for the dialog to close and retries through
 * RetryCallback.
 */
package app.fragment;

import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import analytics.Analytics;
import app.util.AppUtils;
import app.util.Category;
import app.util.LogUtil;
import com.android.volley.Response;

class UpdateAccountListener implements Response.Listener<String> {
    final MileRecoveryFragment2 fragment;
    /**
     * The credentials are kept so that RetryCallback can resend the identical request after
     * maintenance.
     */
    final String email, password;

    UpdateAccountListener(MileRecoveryFragment2 fragment, String email, String password) {
        this.fragment = fragment;
        this.email = email;
        this.password = password;
    }

    @Override
    public void onResponse(String response) {
        LogUtil.logDebug("volleySuccess", "URL=https://api.example/user/update_account2");
        if (MileRecoveryFragment2.getProgressDialog(fragment) != null && MileRecoveryFragment2.getProgressDialog(fragment).isShowing()) {
            MileRecoveryFragment2.getProgressDialog(fragment).dismiss();
        }
        try {
            JSONObject jsonObj = new JSONObject(response);
            int statusCode = jsonObj.getJSONObject("return_info").getInt("status_code");
            if (statusCode == 2000) {
                // 正常

                // "setup_done" を true に変更
                AppUtils.saveBoolean(MileRecoveryFragment2.getContext(fragment), "SP_SETUP_DONE", true);

                String uuid = jsonObj.getJSONObject("user_master").getString("uuid");
                String accessToken = jsonObj.getJSONObject("user_master").getString("device_access_token");

                // アプリ内保存する
                AppUtils.saveString(MileRecoveryFragment2.getContext(fragment), "SP_UUID", uuid);
                AppUtils.saveString(MileRecoveryFragment2.getContext(fragment), "SP_ATOKEN", accessToken);

                MileRecoveryFragment2.callFetchUserInfo(fragment);

                // The analytics user property is set to the uuid that was just saved.
                Analytics.getInstance().setUserProperty("user_uuid", uuid);

                // 記事リストの最終取得時刻をリセットする
                for (int j = 0; j <= Category.values().length; j++) {
                    String keyName = "SP_LAST_TIME_ARTICLE_LIST" + j;
                    AppUtils.saveLong(MileRecoveryFragment2.getContext(fragment), keyName, 0L);
                }

                TextView mileRecoveryTextView = new TextView(MileRecoveryFragment2.getContext(fragment));
                mileRecoveryTextView.setText("マイルを復元しました。");
                mileRecoveryTextView.setPadding(30, 80, 30, 80);
                mileRecoveryTextView.setGravity(Gravity.CENTER);

                AlertDialog.Builder builder = new AlertDialog.Builder(MileRecoveryFragment2.getContext(fragment));
                // The dialog cannot be cancelled, so the only way out is OK, which finishes the
                // activity with result 200.
                builder.setCancelable(false);

                builder.setView(mileRecoveryTextView);
                builder.setPositiveButton("OK", new FinishClickListener(this));
                AlertDialog recoveryDialog = builder.create();
                recoveryDialog.show();

            } else if (statusCode == 5031) {
                // メンテナンス中
                String maintUrl = jsonObj.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                fragment.displayMaintenanceDialog(maintUrl, new RetryCallback(this));
            } else {
                LogUtil.logDebug("statusCode", String.valueOf(statusCode));

                String title = jsonObj.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                String message = jsonObj.getJSONObject("return_info").getJSONObject("display_error").getString("message");

                // Other statuses show the server's message and leave the screen open for another
                // attempt.
                AppUtils.showAlertDialog(MileRecoveryFragment2.getContext(fragment), title, message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showNetworkError(MileRecoveryFragment2.getContext(fragment));
        }
    }
}
