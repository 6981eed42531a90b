/*
 * Handles the response to the add_info POST that RegisterFragment.sendUserInfo sends. It dismisses
 * the progress dialog, reads return_info.status_code and branches three ways. On 2000 it stores
 * the setup flag, uuid and token, starts fetchUserInfo and replaces the register container with
 * RegisterStoreFragment. On 5031 it shows the maintenance dialog, whose dismissal re-sends
 * add_info through RegisterRetryListener. Otherwise it shows the server's error title and message,
 * and any parse or missing-key failure ends in a network-error dialog.
 */
package app.fragment;

import android.app.ProgressDialog;

import androidx.fragment.app.FragmentTransaction;

import jp.ne.brinonex.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.LogUtil;
import com.android.volley.Response;

class AddInfoListener implements Response.Listener<String> {
    final RegisterFragment fragment;
    final ProgressDialog progressDialog;
    /**
     * Not read in onResponse; it is kept so RegisterRetryListener can resend with the same choice
     * of posting birthday and sex or skipping them.
     */
    final boolean isPosted;

    AddInfoListener(RegisterFragment fragment, ProgressDialog progressDialog, boolean isPosted) {
        this.fragment = fragment;
        this.progressDialog = progressDialog;
        this.isPosted = isPosted;
    }

    @Override
    public void onResponse(String response) {
        LogUtil.logDebug("volleySuccess","URL=" + "https://api.portal.example/user/add_info");

        // Dismissed before parsing, so the blocking dialog closes on every outcome, including the
        // JSONException path.
        if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        try {
            JSONObject item = new JSONObject(response);
            int statusCode = item.getJSONObject("return_info").getInt("status_code");

            if (statusCode == 2000) {

                AppUtils.saveBoolean(RegisterFragment.contextOf(fragment), "SP_SETUP_DONE", true);

                String uuid = item.getJSONObject("user_master").getString("uuid");
                String accessToken = item.getJSONObject("user_master").getString("device_access_token");

                AppUtils.saveString(RegisterFragment.contextOf(fragment), "SP_UUID", uuid);
                AppUtils.saveString(RegisterFragment.contextOf(fragment), "SP_ATOKEN", accessToken);

                // Called only after the uuid and token are saved, so the user/info2 request it
                // queues builds its headers after that save.
                RegisterFragment.fetchUserInfoFor(fragment);

                analytics.Analytics.getInstance().setUserProperty("user_uuid", uuid);

                FragmentTransaction transaction = fragment.getParentFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.activity_slide_left_in, 0, 0, R.anim.activity_slide_right_out);
                transaction.replace(R.id.container_activity_register, new RegisterStoreFragment());
                transaction.commit();
            } else if(statusCode == 5031){
                String url = item.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                fragment.displayMaintenanceDialog(url, new RegisterRetryListener(this));
            } else {

                LogUtil.logDebug("statusCode", String.valueOf(statusCode));

                String dialogTitle = item.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                String dialogMsg   = item.getJSONObject("return_info").getJSONObject("display_error").getString("message");

                AppUtils.showAlertDialog(RegisterFragment.contextOf(fragment), dialogTitle, dialogMsg);
            }
        } catch (JSONException e){
            e.printStackTrace();
            AppUtils.showNetworkError(RegisterFragment.contextOf(fragment));
        }
    }
}
