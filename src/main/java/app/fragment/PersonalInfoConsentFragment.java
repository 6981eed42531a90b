/*
 * Shows the personal information consent screen and, when the user agrees, posts both consent
 * flags to update_consent. The agree button runs updateConsent, which shows a progress dialog and
 * queues a Volley POST. The response either opens ModalActivity in the chosen next mode and closes
 * this activity, opens a maintenance dialog whose close sends the consent again, or shows the
 * server's error. The back button closes the activity without sending anything.
 */
package app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import app.dialog.DialogHelper;
import app.util.AppUtils;
import app.util.LogUtil;
import app.util.RequestManager;
import jp.ne.brinonex.ModalActivity;
import jp.ne.brinonex.R;

//個人情報の取り扱い（同意）画面
public class PersonalInfoConsentFragment extends BaseFragment {

    /**
     * The mode opened after agreeing (83, 90, 100 or 60). 99999 (the side menu) opens nothing and
     * only closes this screen.
     */
    private int nextTransitionPageId;
    /**
     * The activity, kept for the dialogs, preferences and request queue used after the view is
     * built.
     */
    private Context context;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_personal_info_consent, container, false);
        // Read once per view creation; the success handler uses it to choose the next screen.
        nextTransitionPageId = getArguments().getInt("KEY_NEXT_TRANSITION_PAGE_ID");

        TextView backButton = rootView.findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving by back sends nothing and plays the slide-down exit instead of the
                // slide-left one used after agreeing.
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.activity_slide_down_out);
            }
        });

        Button agreeButton = rootView.findViewById(R.id.button_agree);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.disableViewFor(1000, v);
                updateConsent();
            }
        });
        return rootView;
    }

    @Override
    public void onPause() {
        // A showing progress dialog is closed when the screen pauses; the response handlers check
        // isShowing, so they do not dismiss it a second time.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    /**
     * Records both consents that consent_status reports, then opens the next screen.
     */
    private void updateConsent() {
        // Not cancelable, so the user waits for the response instead of tapping agree again behind
        // the dialog.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("読み込み中…");
        progressDialog.show();

        final String url = "https://members.example/api/payment_user/update_consent";
        final Map<String, String> header = new HashMap<String, String>();
        header.put("x-uuid", AppUtils.getUuid(context));
        header.put("x-access-token", AppUtils.getAccessToken(context));

        // Both flags are always sent as true; the body travels as the form field "data" in
        // getParams.
        final JSONObject jSendBody = new JSONObject();
        try {
            JSONObject master = new JSONObject();
            master.put("certified_first_time", true);
            master.put("certified_after_update", true);
            jSendBody.put("app_payment_user_master", master);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Method 1 is Volley's POST.
        StringRequest request = new StringRequest(1, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                LogUtil.logDebug("volleySuccess", "URL=" + url);
                // The dialog is closed before the isAdded check so it does not stay up when the
                // fragment has already gone.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Once detached, getActivity would give null for the finish and startActivity
                // calls below, so the response is dropped.
                if (!isAdded()) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    JSONObject returnInfo = jsonObject.getJSONObject("return_info");
                    int statusCode = returnInfo.getInt("status_code");
                    if (statusCode == 2000) {
                        // The next screen is started before finish so it opens on top while this
                        // activity closes, as the side menu case with 99999 only closes.
                        if (nextTransitionPageId != 99999) {
                            Intent i = new Intent(context, ModalActivity.class);
                            i.putExtra("KEY_MODE", nextTransitionPageId);
                            startActivity(i);
                        }
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                    } else if (statusCode == 5031) {
                        // Each close of the maintenance dialog runs updateConsent again, which
                        // shows a new progress dialog and sends the same body.
                        displayMaintenanceDialog(returnInfo.getJSONObject("display_error").getString("url"), new DialogHelper.DismissListener() {
                            @Override
                            public void onDismiss(android.content.DialogInterface dialog) {
                                updateConsent();
                            }
                        });
                    } else {
                        // Any other status shows the title and message the server put in
                        // display_error.
                        JSONObject displayError = returnInfo.getJSONObject("display_error");
                        AppUtils.showAlertDialog(context, displayError.getString("title"), displayError.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not the expected JSON is reported as a network error.
                    AppUtils.showNetworkError(context);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("volleyError", "URL=" + url);
                // On a transport failure the error is shown and the progress dialog closed; the
                // screen stays so agree can be tapped again.
                AppUtils.showNetworkError(context);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Volley's own headers go in first, so the uuid and token replace any header of
                // the same name.
                params.putAll(super.getHeaders());
                params.putAll(header);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Volley form-encodes these params as the POST body, so the JSON reaches the
                // server as the value of "data".
                params.put("data", jSendBody.toString());
                return params;
            }
        };
        RequestManager.getInstance(context).addRequest(request);
    }
}
