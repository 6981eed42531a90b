/*
 * Displays one customer's name, kana name, email and phone and, from a register button, posts them
 * to a payment-user API. onCreateView reads the customer list, the registered-customer list and an
 * email-edited flag from the fragment arguments, shows the first customer, and wires two buttons.
 * The register button calls one of two senders, chosen by that flag. The fix button reopens
 * ModalActivity in mode 81 with the same two lists. Both senders share one progress dialog field
 * and the context captured in onCreateView, and each answers a 5031 status by showing the
 * maintenance dialog and calling itself again once that dialog closes.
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.dialog.DialogHelper;
import app.model.DeliveryAddress;
import app.util.AppUtils;
import app.util.LogUtil;
import app.util.RequestManager;

import jp.ne.brinonex.ModalActivity;
import jp.ne.brinonex.R;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

/**
 * displayMaintenanceDialog is not declared here, so it comes from the BaseFragment chain;
 * everything else the two senders use is held in the fields below.
 */
public class CustomerInfoCheckFragment extends BaseFragment {

    private Context context;
    /**
     * Shared by both senders and dismissed by their response handlers, their error handlers and
     * onPause, so at most one spinner from these paths is showing at a time.
     */
    private ProgressDialog progressDialog;

    /**
     * Set to the first entry of customerInfoList in onCreateView; both request bodies and
     * showCustomerInfo read its fields, so none of them may run before onCreateView has set it.
     */
    DeliveryAddress customerInfo;

    private TextView nameText;
    private TextView nameKanaText;
    private TextView emailText;
    private TextView phoneText;

    /**
     * Kept exactly as received from the arguments and forwarded unchanged under
     * KEY_CUSTOMER_INFO_TO_INFLATE to both the mode 81 and mode 85 screens.
     */
    private ArrayList<DeliveryAddress> customerInfoList;
    /**
     * Never read in this class; it is only passed on under KEY_REGISTERED_CUSTOMER_INFO to the
     * next ModalActivity screen.
     */
    private ArrayList<DeliveryAddress> registeredCustomerInfoList;

    /**
     * Posts all six customer fields and branches on return_info.status_code: 2000 shows the
     * server's message and then finishes the activity, 5031 retries after the maintenance dialog,
     * and any other code shows the server's display_error title and message.
     */
    private void sendAddInfoRequest(){

        // A new dialog is built only when none is showing, so a send that starts while one is up
        // reuses it instead of stacking a second.
        if (progressDialog==null || !progressDialog.isShowing()){
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }

        // Headers are read each time this method runs, so every retry picks up the current uuid
        // and access token.
        final Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("x-uuid", AppUtils.getUuid(context));
        headerMap.put("x-access-token", AppUtils.getAccessToken(context));

        // The final shape is {"app_payment_user_master": {...}}, and getParams sends it as the
        // string value of a single form field named data.
        final JSONObject jsonData = new JSONObject();
        try {
            JSONObject jsonSubData = new JSONObject();
            // org.json drops a key whose value is null, so a null field such as denwaNo is
            // left out of the body instead of being sent as null.
            jsonSubData.put("shimei_kanji_sei", customerInfo.shimeiKanjiSei);
            jsonSubData.put("shimei_kanji_mei", customerInfo.shimeiKanjiMei);
            jsonSubData.put("shimei_kana_sei", customerInfo.shimeiKanaSei);
            jsonSubData.put("shimei_kana_mei", customerInfo.shimeiKanaMei);
            jsonSubData.put("email", customerInfo.email);
            jsonSubData.put("denwa_no", customerInfo.denwaNo);

            jsonData.put("app_payment_user_master", jsonSubData);

        } catch (JSONException e) {
            // A failure here is only logged; the request below is still sent with whatever keys
            // were added before the exception.
            e.printStackTrace();
        }

        RequestManager requestManager = RequestManager.getInstance(context);
        // Volley defines method code 1 as POST.
        StringRequest req = new StringRequest(1, "https://pay-api.example/api/payment_user/add_info2",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        LogUtil.logDebug("volleySuccess", "URL=https://pay-api.example/api/payment_user/add_info2");
                        LogUtil.logDebug("response", response);

                        // The spinner is dismissed before parsing, so it is gone whichever branch
                        // follows, including the parse-failure path.
                        if(progressDialog!=null && progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }

                        JSONObject responseJson = null;
                        try {
                            responseJson = new JSONObject(response);

                            // getJSONObject and getInt throw JSONException when return_info or
                            // status_code is missing or not an integer, which lands in the catch
                            // and shows the generic network error; for example, a body of {} ends
                            // there.
                            int statusCode = responseJson.getJSONObject("return_info").getInt("status_code");

                            if (statusCode == 2000) {
                                // message is read from the top level of the response, not from
                                // return_info, and a missing key also jumps to the catch.
                                String message = responseJson.getString("message");

                                TextView tv = new TextView(context);
                                tv.setText(message);
                                // setPadding takes pixels: 30 on the left and right, 80 on the top
                                // and bottom.
                                tv.setPadding(30, 80, 30, 80);
                                tv.setGravity(Gravity.CENTER);

                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setView(tv);
                                // Not cancelable, so OK is the only way out; it finishes the
                                // hosting activity with no enter animation (0) and a slide-right
                                // exit.
                                builder.setCancelable(false);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        getActivity().finish();
                                        getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
                                    }
                                });
                                builder.create().show();
                            }
                            else if (statusCode == 5031) {
                                // The URL comes from return_info.display_error.url; if
                                // display_error is absent, the catch shows the network error and
                                // no retry is scheduled.
                                String urlString = responseJson.getJSONObject("return_info").getJSONObject("display_error").getString("url");

                                // ダイアログが閉じられたら再送信する
                                displayMaintenanceDialog(urlString, new DialogHelper.DismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // This code sets no retry limit: each 5031 reply brings
                                        // another dialog and another send.
                                        sendAddInfoRequest();
                                    }
                                });
                            }

                            else {
                                // Both title and message must be present under display_error; if
                                // either is missing, the catch shows the generic network error
                                // instead.
                                String errorTitle = responseJson.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String errorMessage = responseJson.getJSONObject("return_info").getJSONObject("display_error").getString("message");

                                AppUtils.showAlertDialog(context, errorTitle, errorMessage);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("volleyError", "URL=https://pay-api.example/api/payment_user/add_info2");
                // A transport failure is not retried; the user has to tap register again to
                // resend.
                AppUtils.showNetworkError(context);

                if(progressDialog!=null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // super.getHeaders() is copied first, so x-uuid and x-access-token from headerMap
                // override any base header with the same name.
                params.putAll(super.getHeaders());
                params.putAll(headerMap);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Volley url-encodes this map into the POST body, so the JSON travels as form data
                // rather than as a JSON body.
                params.put("data", jsonData.toString());
                return params;
            }
        };
        requestManager.addRequest(req);
    }

    /**
     * Same flow as sendAddInfoRequest, but the body holds only the email, and a 2000 status leads
     * to ModalActivity mode 85 instead of finishing the activity.
     */
    private void sendUpdateAuthCodeRequest(){

        if (progressDialog==null || !progressDialog.isShowing()){
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }

        final Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("x-uuid", AppUtils.getUuid(context));
        headerMap.put("x-access-token", AppUtils.getAccessToken(context));

        final JSONObject jsonData = new JSONObject();
        try {
            JSONObject jsonSubData = new JSONObject();

            // Name and phone are not sent here; they reach the next screen only inside the lists
            // attached to the intent.
            jsonSubData.put("email", customerInfo.email);

            jsonData.put("app_payment_user_master", jsonSubData);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestManager requestManager = RequestManager.getInstance(context);
        StringRequest req = new StringRequest(1, "https://pay-api.example/api/payment_user/update_auth_code",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        LogUtil.logDebug("volleySuccess", "URL=https://pay-api.example/api/payment_user/update_auth_code");
                        LogUtil.logDebug("response", response);

                        if(progressDialog!=null && progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }

                        JSONObject responseJson = null;
                        try {
                            responseJson = new JSONObject(response);

                            int statusCode = responseJson.getJSONObject("return_info").getInt("status_code");

                            if (statusCode == 2000) {

                                // The text is fixed on the client; unlike sendAddInfoRequest, this
                                // branch does not read the response's message field.
                                String message = "ご入力いただいたメールアドレスに認証コードを送信しました。\n\n次の画面で認証コードを入力いただくことで会員 基本情報の登録が完了します。";

                                TextView tv = new TextView(context);
                                tv.setText(message);
                                tv.setPadding(30, 80, 30, 80);
                                tv.setGravity(Gravity.CENTER);

                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setView(tv);
                                builder.setCancelable(false);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Mode 85 receives both lists unchanged; CLEAR_TOP removes
                                        // any activities above an existing ModalActivity in the
                                        // task, and the current activity is not finished here.
                                        Intent intent = new Intent(getActivity(), ModalActivity.class);
                                        intent.putExtra("KEY_MODE", 85);
                                        intent.putExtra("KEY_CUSTOMER_INFO_TO_INFLATE", customerInfoList);
                                        intent.putExtra("KEY_REGISTERED_CUSTOMER_INFO", registeredCustomerInfoList);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                                    }
                                });

                                builder.create().show();
                            }
                            else if (statusCode == 5031) {
                                String urlString = responseJson.getJSONObject("return_info").getJSONObject("display_error").getString("url");

                                // ダイアログが閉じられたら再送信する
                                displayMaintenanceDialog(urlString, new DialogHelper.DismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // The retry works as in sendAddInfoRequest, resending only
                                        // the email with freshly read headers.
                                        sendUpdateAuthCodeRequest();
                                    }
                                });
                            }
                            else {
                                String errorTitle = responseJson.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String errorMessage = responseJson.getJSONObject("return_info").getJSONObject("display_error").getString("message");

                                AppUtils.showAlertDialog(context, errorTitle, errorMessage);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("volleyError", "URL=https://pay-api.example/api/payment_user/update_auth_code");
                AppUtils.showNetworkError(context);

                if(progressDialog!=null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.putAll(super.getHeaders());
                params.putAll(headerMap);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("data", jsonData.toString());
                return params;
            }
        };
        requestManager.addRequest(req);
    }

    /**
     * Joins family and given name with one space, for example sei "Abc" and mei "Def" give "Abc
     * Def"; a null part is printed as the text null by string concatenation.
     */
    private void showCustomerInfo(){

        nameText.setText(customerInfo.shimeiKanjiSei + " " + customerInfo.shimeiKanjiMei);
        nameKanaText.setText(customerInfo.shimeiKanaSei + " " + customerInfo.shimeiKanaMei);
        emailText.setText(customerInfo.email);

        // Only the phone has a fallback: null or empty shows the 未登録 placeholder instead of a
        // blank field.
        if (customerInfo.denwaNo!=null && !customerInfo.denwaNo.isEmpty()){
            phoneText.setText(customerInfo.denwaNo);
        }else{
            phoneText.setText("未登録");
        }
    }

    @Override
    public void onPause() {
        // The pending request is not cancelled; its listener can still run after pause and will
        // then find no showing dialog to dismiss.
        if (progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Both senders and all their callbacks use this context, so they rely on onCreateView having run
        // first.
        context = getActivity();
        final View view = inflater.inflate(R.layout.fragment_customer_info_check, container, false);

        Bundle bundle = getArguments();
        // getArguments() must be non-null here; the cast is unchecked, so a list holding some
        // other element type would only fail later, when an element is used as a DeliveryAddress.
        ArrayList<DeliveryAddress> incomingList = (ArrayList<DeliveryAddress>) bundle.getSerializable("KEY_CUSTOMER_INFO_TO_INFLATE");
        customerInfoList = incomingList;

        ArrayList<DeliveryAddress> incomingRegisteredList = (ArrayList<DeliveryAddress>) bundle.getSerializable("KEY_REGISTERED_CUSTOMER_INFO");
        registeredCustomerInfoList = incomingRegisteredList;

        // 一覧の先頭のお客様情報を表示対象にする
        customerInfo = customerInfoList.get(0);

        nameText = (TextView)view.findViewById(R.id.name);
        nameKanaText = (TextView)view.findViewById(R.id.name_kana);
        emailText = (TextView)view.findViewById(R.id.email);
        phoneText = (TextView)view.findViewById(R.id.denwa_no);

        // getBoolean returns false when the key is absent, so a missing flag selects
        // sendAddInfoRequest.
        final boolean emailEdited = bundle.getBoolean("KEY_EMAIL_EDITED_FLAG");

        final TextView registerButton = (TextView)view.findViewById(R.id.button_register);
        final TextView fixButton = (TextView)view.findViewById(R.id.button_fix);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.disableViewFor(500L, registerButton);

                // True sends only the email and, on a 2000 status, continues to the mode 85
                // screen; false posts the full record and finishes on a 2000 status.
                if (emailEdited){
                    sendUpdateAuthCodeRequest();
                }else{
                    sendAddInfoRequest();
                }
            }
        });

        fixButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.disableViewFor(500L, fixButton);

                Intent intent = new Intent(getActivity(), ModalActivity.class);
                // Mode 81 gets the same two lists as the register path, and this screen changes
                // nothing in them before forwarding; it slides in from the right, while mode 85
                // slides in from the left.
                intent.putExtra("KEY_MODE", 81);
                intent.putExtra("KEY_CUSTOMER_INFO_TO_INFLATE", customerInfoList);
                intent.putExtra("KEY_REGISTERED_CUSTOMER_INFO", registeredCustomerInfoList);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_slide_right_in, R.anim.activity_static);
            }
        });

        // Runs only after all four text views have been looked up, since showCustomerInfo writes
        // to each of them.
        showCustomerInfo();

        return view;
    }
}
