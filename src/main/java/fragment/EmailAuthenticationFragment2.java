/*
 * Shows a progress dialog that can't be cancelled, then sends a GET with the uuid and access-token
 * headers to fetch the user's payment account. Status 2000 with a user object replaces this
 * fragment in the modal container with an EmailAuthenticationFragment built from that user. Status
 * 2000 with an empty object shows an alert whose OK ends the activity. 5031 shows the maintenance
 * dialog and loads again when it is dismissed. Any other status shows the server's error title and
 * message. Bad JSON or a failed request shows the network error. The view itself is only an empty
 * FrameLayout.
 */
package fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.dialog.DialogHelper;
import app.fragment.BaseFragment;
import app.fragment.EmailAuthenticationFragment;
import app.model.DeliveryAddress;
import app.util.AppUtils;
import app.util.LogUtil;
import app.util.RequestManager;
import jp.ne.brinonex.R;

/**
 * The e-mail authentication opened from the side menu (mode 52, no extras): it loads the
 * registered customer info, then goes on as EmailAuthenticationFragment (mode 85) with it.
 */
public class EmailAuthenticationFragment2 extends BaseFragment {
    /**
     * Cached in onCreateView; the response callbacks use it to build dialogs after the request
     * returns.
     */
    private Context context;
    /**
     * One field shared by onPause and both callbacks so any of them can close the dialog; each
     * loadCustomerInfo call replaces it with a new one.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // The request is sent each time the view is created, so a recreated view loads again.
        loadCustomerInfo();
        return new FrameLayout(context);
    }

    @Override
    public void onPause() {
        // Dismissed on pause so it doesn't stay over a paused screen; a response arriving
        // afterwards finds it no longer showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    private void loadCustomerInfo() {
        progressDialog = new ProgressDialog(context);
        // Not cancelable: only a response, an error or onPause closes it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("読み込み中…");
        progressDialog.show();

        final Map<String, String> headerParams = new HashMap<>();
        headerParams.put("x-uuid", AppUtils.getUuid(context));
        headerParams.put("x-access-token", AppUtils.getAccessToken(context));
        final String url = "https://pay-api.example/api/payment_user/info";
        // Method 0 is Volley's GET.
        RequestManager.getInstance(context).addRequest(new StringRequest(0, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.logDebug("volleySuccess", "URL=" + url);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The fragment may have been removed while the request was running; without this
                // return, getParentFragmentManager would throw.
                if (!isAdded()) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject returnInfo = jsonObject.getJSONObject("return_info");
                    int statusCode = returnInfo.getInt("status_code");
                    if (statusCode == 2000) {
                        JSONObject userObject = jsonObject.optJSONObject("app_payment_user_master");
                        // A missing or empty app_payment_user_master means no registered customer;
                        // OK then finishes the activity with the slide-down exit.
                        if (userObject == null || userObject.length() == 0) {
                            new AlertDialog.Builder(context).setCancelable(false).setMessage(R.string.email_authentication_no_customer_info)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getActivity().finish();
                                            getActivity().overridePendingTransition(0, R.anim.activity_slide_down_out);
                                        }
                                    }).show();
                            return;
                        }
                        ArrayList<DeliveryAddress> customerList = new ArrayList<>();
                        // A single-entry list passed under both keys, as the info to fill in and
                        // as the registered info.
                        customerList.add(new DeliveryAddress(userObject));
                        Bundle b = new Bundle();
                        b.putSerializable("KEY_CUSTOMER_INFO_TO_INFLATE", customerList);
                        b.putSerializable("KEY_REGISTERED_CUSTOMER_INFO", customerList);
                        EmailAuthenticationFragment fragment = new EmailAuthenticationFragment();
                        fragment.setArguments(b);
                        // commitAllowingStateLoss lets the replace go through even when state was
                        // already saved before the response arrived.
                        getParentFragmentManager().beginTransaction().replace(R.id.container_activity_modal, fragment).commitAllowingStateLoss();
                    } else if (statusCode == 5031) {
                        // Dismissing the maintenance dialog calls loadCustomerInfo again, which
                        // shows a new progress dialog and repeats the request until another status
                        // comes back.
                        displayMaintenanceDialog(returnInfo.getJSONObject("display_error").getString("url"), new DialogHelper.DismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                loadCustomerInfo();
                            }
                        });
                    } else {
                        // A missing display_error, title or message throws JSONException and ends
                        // in the catch below.
                        JSONObject displayError = returnInfo.getJSONObject("display_error");
                        AppUtils.showAlertDialog(context, displayError.getString("title"), displayError.getString("message"));
                    }
                } catch (JSONException e) {
                    // A body without the expected fields is reported to the user as a network
                    // error.
                    e.printStackTrace();
                    AppUtils.showNetworkError(context);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.logDebug("volleyError", "URL=" + url);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                AppUtils.showNetworkError(context);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley's default headers are put first and the two auth headers after, so the
                // auth values win if a name is the same.
                Map<String, String> params = new HashMap<>();
                params.putAll(super.getHeaders());
                params.putAll(headerParams);
                return params;
            }
        });
    }
}
