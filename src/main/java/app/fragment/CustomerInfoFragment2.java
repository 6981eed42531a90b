/*
 * Shows one customer record (name, kana name, email, phone) and lets the user register, edit or
 * delete it. onResume calls loadCustomerInfo. Its GET response fills the four text views, switches
 * between the info layout and the no-info layout, and keeps the parsed record in customerList,
 * which the fix button hands to ModalActivity. The delete button asks for confirmation and then
 * calls deleteCustomerInfo, which POSTs and clears the views on success. Both requests share the
 * progressDialog field, send the same x-uuid and x-access-token headers, and branch on
 * return_info.status_code: 2000, 5031, or any other value.
 */
package app.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.ne.brinonex.ModalActivity;
import jp.ne.brinonex.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.DialogHelper;
import app.model.DeliveryAddress;
import app.util.AppUtils;
import app.util.LogUtil;
import app.util.RequestManager;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

/**
 * displayMaintenanceDialog is called unqualified in both response handlers and is not declared
 * here, so it comes from BaseFragment or one of its supertypes.
 */
public class CustomerInfoFragment2 extends BaseFragment {

    private TextView nameText, nameKanaText, emailText, phoneText;
    private LinearLayout customerInfoLayout, noCustomerInfoLayout;

    private ProgressDialog progressDialog;
    /**
     * Set to the host activity in onCreateView. Every dialog, header lookup and request queue
     * below uses it, so those calls rely on onCreateView having already run.
     */
    private Context context;
    /**
     * Holds a one-element list with the record parsed by the last successful load, or null when
     * that load found no record.
     */
    private ArrayList<DeliveryAddress> customerList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        // Captured once per view creation so the anonymous listeners and request callbacks can
        // build dialogs without calling getActivity again.
        context = getActivity();
        View v = inflater.inflate(R.layout.fragment_customer_info_inquiry, container, false);

        getArguments();

        nameText = (TextView) v.findViewById(R.id.name);
        nameKanaText = (TextView) v.findViewById(R.id.name_kana);
        emailText = (TextView) v.findViewById(R.id.email);
        phoneText = (TextView) v.findViewById(R.id.denwa_no);

        customerInfoLayout = (LinearLayout) v.findViewById(R.id.layout_customer_info);
        noCustomerInfoLayout = (LinearLayout) v.findViewById(R.id.layout_no_customer_info);

        final TextView fixButton = (TextView) v.findViewById(R.id.button_fix);
        final TextView registerButton = (TextView) v.findViewById(R.id.button_register);
        final TextView deleteButton = (TextView) v.findViewById(R.id.button_delete);

        TextView backButton = (TextView) v.findViewById(R.id.button_back);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
                // An enter animation of 0 means none, so only the outgoing slide-right animation
                // plays as the activity closes.
                getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppUtils.disableViewFor(500L, registerButton);

                // The register path passes a fresh empty list under both extras, so the modal gets
                // no record to prefill, while the fix path passes the loaded customerList instead.
                ArrayList<DeliveryAddress> customerList = new ArrayList<>();
                Intent addCustomerIntent = new Intent(getActivity(), ModalActivity.class);
                addCustomerIntent.putExtra("KEY_MODE", 81);
                addCustomerIntent.putExtra("KEY_CUSTOMER_INFO_TO_INFLATE", customerList);
                addCustomerIntent.putExtra("KEY_REGISTERED_CUSTOMER_INFO", customerList);
                startActivity(addCustomerIntent);
                getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);

            }
        });

        fixButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppUtils.disableViewFor(500L, fixButton);

                ArrayList<DeliveryAddress> customerList = new ArrayList<>();
                Intent fixCustomerIntent = new Intent(getActivity(), ModalActivity.class);
                fixCustomerIntent.putExtra("KEY_MODE", 81);
                // Qualified with CustomerInfoFragment2.this because the local list declared just
                // above shadows the field. After a load that found no record, this value is null.
                fixCustomerIntent.putExtra("KEY_CUSTOMER_INFO_TO_INFLATE", CustomerInfoFragment2.this.customerList);
                fixCustomerIntent.putExtra("KEY_REGISTERED_CUSTOMER_INFO", CustomerInfoFragment2.this.customerList);
                startActivity(fixCustomerIntent);
                getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);

            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppUtils.disableViewFor(500L, deleteButton);

                // The confirmation body is a centered, padded TextView set as the dialog's view
                // rather than a plain message, and it warns that currently issued payment codes
                // become invalid.
                TextView view1 = new TextView(context);
                view1.setText("会員 基本情報を\n削除してもよろしいですか？\n" +
                        "※現在発行されている決済用コードは無効となります。");
                view1.setPadding(30, 80, 30, 80);
                view1.setGravity(Gravity.CENTER);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setView(view1);
                // Non-cancelable, so back or an outside tap cannot close it. Only OK, which
                // deletes, or the cancel button dismisses it.
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The dialog is dismissed first, so the progress dialog shown by
                        // deleteCustomerInfo does not appear on top of it.
                        deleteCustomerInfo();
                    }
                });
                builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        return v;
    }

    /**
     * Sends the delete request and updates the screen from its status code. In this class its only
     * caller is the OK button of the confirmation dialog, so no delete is sent without that step.
     */
    public void deleteCustomerInfo() {

        // A new progress dialog is made only when none is showing. If a load is still in flight,
        // its dialog is reused rather than stacked, and whichever response arrives first dismisses
        // the shared one.
        if(progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }

        // The uuid and token are read now, when the request is built, and getHeaders returns these
        // same values each time Volley asks for headers.
        final Map<String, String> headerParams = new HashMap<>();
        headerParams.put("x-uuid", AppUtils.getUuid(context));
        headerParams.put("x-access-token", AppUtils.getAccessToken(context));

        // Left empty, so getParams sends one form field, data, whose value is the text {}.
        final JSONObject jsonObject = new JSONObject();

        final String url = "https://pay-api.example/api/payment_user/delete";

        // method 1: POST
        RequestManager.getInstance(context).addRequest(new StringRequest(1, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        LogUtil.logDebug("volleySuccess", "URL=" + url);
                        LogUtil.logDebug("response", response);

                        // Dismissed before parsing so the spinner also goes away when parsing
                        // throws further down.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        JSONObject jsonObject;

                        try {
                            // A body that is not JSON, or one lacking return_info or status_code,
                            // throws JSONException and ends in the network-error alert. For
                            // example, {"ok":true} fails at the return_info lookup.
                            jsonObject = new JSONObject(response);

                            JSONObject statusObject = jsonObject.getJSONObject("return_info");
                            int statusCode = statusObject.getInt("status_code");

                            // 2000: request succeeded
                            if (statusCode == 2000) {

                                // On 2000 the screen shows the same state as a load that found no
                                // record: the no-info layout with all four text views emptied.
                                customerInfoLayout.setVisibility(View.GONE);
                                noCustomerInfoLayout.setVisibility(View.VISIBLE);

                                nameText.setText(null);
                                nameKanaText.setText(null);
                                emailText.setText(null);
                                phoneText.setText(null);

                                // Success is reported with an empty title, and nothing reloads
                                // here; the next onResume fetches the record again.
                                AppUtils.showAlertDialog(context, "", "会員 基本情報を削除しました");

                            } else if (statusCode == 5031) {
                                // show the returned URL, then reload the customer info
                                String displayUrl = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("url");

                                displayMaintenanceDialog(displayUrl, new DialogHelper.DismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        loadCustomerInfo();
                                    }
                                });
                            }else {
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                                // A missing display_error, title or message makes getString throw,
                                // so such a response reaches the catch and shows the network error
                                // instead.
                                String title = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String message = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("message");

                                // Only the server's message is shown, with an empty title, and the
                                // layouts stay as they were.
                                AppUtils.showAlertDialog(context, "", message);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        }

                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        LogUtil.logDebug("volleyError", "URL=" + url);
                        // Volley routes transport failures, timeouts and HTTP statuses outside 2xx
                        // here, so none of the status_code branches run for them.
                        AppUtils.showNetworkError(context);

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                    }

                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                params.putAll(super.getHeaders());
                params.putAll(headerParams);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("data", jsonObject.toString());
                return params;
            }
        });

    }

    /**
     * Fetches the user record. It runs every time onResume runs and after each 5031 maintenance dialog
     * is dismissed, so repeated 5031 answers keep reopening the dialog until another status
     * arrives.
     */
    public void loadCustomerInfo() {

        // Same reuse rule as in deleteCustomerInfo. A reload started from the maintenance dialog's
        // dismiss finds the old spinner already dismissed and shows a fresh one.
        if(progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }

        final Map<String, String> headerParams = new HashMap<>();
        headerParams.put("x-uuid", AppUtils.getUuid(context));
        headerParams.put("x-access-token", AppUtils.getAccessToken(context));

        final JSONObject jsonObject = new JSONObject();

        final String url = "https://pay-api.example/api/payment_user/info";
        // method 0: GET
        RequestManager.getInstance(context).addRequest(new StringRequest(0, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        LogUtil.logDebug("volleySuccess", "URL=" + url);
                        LogUtil.logDebug("response", response);

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        JSONObject jsonObject;

                        try {
                            jsonObject = new JSONObject(response);

                            JSONObject statusObject = jsonObject.getJSONObject("return_info");
                            int statusCode = statusObject.getInt("status_code");

                            // 2000: request succeeded
                            if (statusCode == 2000) {

                                // optJSONObject returns null when app_payment_user_master is
                                // absent or not an object, and length() screens out {}. Either
                                // case counts as no record, not as an error.
                                JSONObject userObject = jsonObject.optJSONObject("app_payment_user_master");

                                if (userObject != null && userObject.length() > 0) {

                                    customerInfoLayout.setVisibility(View.VISIBLE);
                                    noCustomerInfoLayout.setVisibility(View.GONE);

                                    // This parsed object goes both into the text views and,
                                    // through customerList, to the fix screen.
                                    DeliveryAddress da = new DeliveryAddress(userObject);

                                    // Each name line joins its two parts with one space. For
                                    // example, parts A and B display as "A B", and email is shown
                                    // unchanged.
                                    nameText.setText(da.shimeiKanjiSei + " " + da.shimeiKanjiMei);
                                    nameKanaText.setText(da.shimeiKanaSei + " " + da.shimeiKanaMei);
                                    emailText.setText(da.email);

                                    // When denwaNo is empty, the view shows the fixed text 未登録
                                    // instead of a blank.
                                    if (!da.denwaNo.isEmpty() && da.denwaNo != null) {
                                        phoneText.setText(da.denwaNo);
                                    } else {
                                        phoneText.setText("未登録");
                                    }

                                    // A new list is built on each successful load, so the fix
                                    // button sends the record from the latest response.
                                    customerList = new ArrayList<>();
                                    customerList.add(da);

                                } else {
                                    customerInfoLayout.setVisibility(View.GONE);
                                    noCustomerInfoLayout.setVisibility(View.VISIBLE);

                                    // Null here means the fix button will pass null extras to
                                    // ModalActivity until a load finds a record.
                                    customerList = null;
                                }

                            } else if (statusCode == 5031) {
                                // show the returned URL, then reload the customer info
                                String displayUrl = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("url");

                                displayMaintenanceDialog(displayUrl, new DialogHelper.DismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        loadCustomerInfo();
                                    }
                                });
                            }else {
                                // Any other status shows display_error's title and message, then
                                // falls back to the no-info layout, which hides any record text
                                // left from an earlier load.
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                                String title = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String message = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("message");

                                AppUtils.showAlertDialog(context, title, message);

                                customerInfoLayout.setVisibility(View.GONE);
                                noCustomerInfoLayout.setVisibility(View.VISIBLE);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // On a parse failure the layouts keep whatever state the previous load
                            // left.
                            AppUtils.showNetworkError(context);
                        }

                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        LogUtil.logDebug("volleyError", "URL=" + url);
                        AppUtils.showNetworkError(context);

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                    }

                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                params.putAll(super.getHeaders());
                params.putAll(headerParams);
                return params;
            }

            // Volley writes a request body only for methods such as POST and PUT, so for this GET
            // the data field built here is not sent.
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("data", jsonObject.toString());
                return params;
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, which also refreshes the screen after the register or fix modal
        // closes and this fragment comes back.
        loadCustomerInfo();
    }

    @Override
    public void onPause() {
        // Dismissed so the spinner does not stay up while the fragment is paused. A response that
        // arrives later finds it not showing and skips its own dismiss.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onPause();
    }

}
