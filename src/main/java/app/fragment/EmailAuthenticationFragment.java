/*
 * Shows the email address from the passed customer info and collects an authentication code for
 * it. The next button posts the customer's name, phone, email and the entered code to add_info2.
 * The resend button first asks for confirmation, then posts only the email to update_auth_code.
 * The back button reopens ModalActivity with the same argument lists. Both requests share the
 * progressDialog field, send a JSON body as a single form field with uuid and token headers, and
 * branch on return_info.status_code the same way: 2000 succeeds, 5031 shows
 * displayMaintenanceDialog and re-sends when it is dismissed, and any other code shows the
 * server's display_error title and message.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.dialog.DialogHelper;
import app.model.DeliveryAddress;
import app.util.AppUtils;
import app.util.LogUtil;
import app.util.RequestManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import jp.ne.brinonex.ModalActivity;
import jp.ne.brinonex.R;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailAuthenticationFragment extends BaseFragment {
    /**
     * Shared by both requests and reused while one is already showing, so a second request started
     * mid-flight does not stack another spinner; onPause also dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Set in onCreateView to the first entry of KEY_CUSTOMER_INFO_TO_INFLATE; every field the two
     * requests send is read from it, so they rely on onCreateView having run.
     */
    DeliveryAddress customerInfo;
    private View rootView;
    private Context context;
    private TextView emailText;
    private LinearLayout rootLayout;
    private EditText authCodeEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_email_authentication, container, false);

        Bundle receivedBundle = this.getArguments();
        // The fragment must be created with arguments holding both lists; they are kept as
        // received and forwarded unchanged by the back button.
        final ArrayList<DeliveryAddress> customerInfoList = (ArrayList<DeliveryAddress>) receivedBundle.getSerializable("KEY_CUSTOMER_INFO_TO_INFLATE");
        final ArrayList<DeliveryAddress> registeredCustomerInfo = (ArrayList<DeliveryAddress>) receivedBundle.getSerializable("KEY_REGISTERED_CUSTOMER_INFO");
        // The list must hold at least one entry (get(0) throws on an empty list); only the first
        // is used.
        customerInfo = customerInfoList.get(0);

        emailText = rootView.findViewById(R.id.text_email);
        emailText.setText(customerInfo.email);

        authCodeEditText = rootView.findViewById(R.id.edittext_authentication_code);
        rootLayout = rootView.findViewById(R.id.root_layout);
        // Any touch on the background hides the keyboard; returning true consumes the event so it
        // goes no further.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboardAndFocus(context, rootLayout);
                return true;
            }
        });

        TextView nextButton = rootView.findViewById(R.id.button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboardAndClearFocus(context, getView());

                // Only emptiness is checked, so whitespace-only text passes and is sent as typed.
                if(!authCodeEditText.getText().toString().isEmpty()){
                    sendAddInfo();
                }else{
                    AppUtils.showAlertDialog(context, "", "認証コードを入力してください");
                }
            }
        });

        TextView resendButton = rootView.findViewById(R.id.button_resend);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboardAndFocus(context, rootLayout);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // タイトルを設定
                builder.setCustomTitle(AppUtils.createTitleTextView(context, "送信前にご確認ください"));

                // メッセージを設定
                String message = "複数回連続で送信に失敗するとメールが送信されなくなります。\n"
                        + "メールが届かない場合は、メールアドレスにお間違いないかご確認ください。\n"
                        + "お間違いない場合は、受信設定や迷惑メールフォルダをご確認ください。";
                // The confirmation warns that several failed sends in a row stop emails from being
                // sent, and asks the user to check the address and spam settings.
                builder.setView(AppUtils.createBodyTextView(context, message));

                // ダイアログを閉じられなくする
                builder.setCancelable(false);

                // [送信] ボタンを設定
                builder.setPositiveButton("送信", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirmation is closed first so that the progress dialog opened by
                        // sendUpdateAuthCode is the only dialog on screen.
                        dialog.dismiss();
                        sendUpdateAuthCode();
                    }
                });

                // [キャンセル] ボタン
                builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });

        TextView backButton = rootView.findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboardAndClearFocus(context, getView());

                Intent intent = new Intent(getActivity(), ModalActivity.class);
                // The extras repeat the arguments this fragment received plus an edited flag set
                // to true; FLAG_ACTIVITY_CLEAR_TOP brings back an existing ModalActivity in the
                // task and closes the activities above it instead of adding another copy.
                intent.putExtra("KEY_MODE", 82);
                intent.putExtra("KEY_CUSTOMER_INFO_TO_INFLATE", customerInfoList);
                intent.putExtra("KEY_REGISTERED_CUSTOMER_INFO", registeredCustomerInfo);
                intent.putExtra("KEY_EMAIL_EDITED_FLAG", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                // Must run after startActivity so the slide-in animation applies to the new screen.
                getActivity().overridePendingTransition(R.anim.activity_slide_right_in, R.anim.activity_static);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        // Hides the spinner when the screen leaves the foreground; the request itself keeps
        // running, and its listeners still dismiss or show dialogs when it finishes.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        super.onPause();
    }

    /**
     * Asks the server to send a new code to customerInfo.email; only a fixed confirmation is shown
     * on success and the screen stays open.
     */
    private void sendUpdateAuthCode() {
        final String url = "https://api.store.example/api/payment_user/update_auth_code";

        // ProgressDialog共通処理
        if(progressDialog == null || !progressDialog.isShowing()){
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }

        final Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));
        final JSONObject body = new JSONObject();

        try {
            JSONObject user = new JSONObject();
            user.put("email", customerInfo.email);
            body.put("app_payment_user_master", user);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Volley calls these listeners on the main thread, which is what lets them build and show
        // dialogs directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.logDebug("volleySuccess", "URL=" + url);
                LogUtil.logDebug("response", response);

                // Progress表示の終了
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    JSONObject result = new JSONObject(response);
                    // A missing return_info or status_code throws JSONException and is reported
                    // through the catch as a network error.
                    int statusCode = result.getJSONObject("return_info").getInt("status_code");
                    if(statusCode == 2000){
                        TextView textView = new TextView(context);
                        textView.setText("認証コードを再送しました。");
                        textView.setPadding(30, 80, 30, 80);
                        textView.setGravity(Gravity.CENTER);

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setView(textView);
                        builder.setCancelable(false);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }else if(statusCode == 5031){
                        String url = result.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                        displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                sendUpdateAuthCode();
                            }
                        });
                    }else{
                        // Any other code shows the server-supplied title and message; if either
                        // key is absent, the catch shows the network error instead.
                        String title = result.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                        String errMessage = result.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                        AppUtils.showAlertDialog(context, title, errMessage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showNetworkError(context);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers transport failures and non-2xx replies as Volley reports them; the user
                // sees the generic network error, not server text.
                LogUtil.logDebug("volleyError", "URL=" + url);
                AppUtils.showNetworkError(context);

                // Progress表示の終了
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<String, String>();
                headerMap.putAll(super.getHeaders());
                headerMap.putAll(headers);
                return headerMap;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("data", body.toString());

                return params;
            }
        };

        // Volley START
        RequestManager.getInstance(context).addRequest(stringRequest);
        // Volley END
    }

    /**
     * Submits the customer's details with the typed code; on success the activity closes, so this
     * is the last step of the flow.
     */
    private void sendAddInfo() {
        final String url = "https://api.store.example/api/payment_user/add_info2";

        // ProgressDialog共通処理
        if(progressDialog == null || !progressDialog.isShowing()){
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }

        final Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));
        final JSONObject body = new JSONObject();

        try {
            JSONObject user = new JSONObject();
            user.put("shimei_kanji_sei", customerInfo.shimeiKanjiSei);
            user.put("shimei_kanji_mei", customerInfo.shimeiKanjiMei);
            user.put("shimei_kana_sei", customerInfo.shimeiKanaSei);
            user.put("shimei_kana_mei", customerInfo.shimeiKanaMei);
            user.put("email", customerInfo.email);
            user.put("denwa_no", customerInfo.denwaNo);
            // The code is read when the request is built, so a retry after 5031 sends whatever the
            // field holds at that moment.
            user.put("auth_code", authCodeEditText.getText().toString());
            body.put("app_payment_user_master", user);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.logDebug("volleySuccess", "URL=" + url);
                LogUtil.logDebug("response", response);

                // Progress表示の終了
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    JSONObject result = new JSONObject(response);
                    int statusCode = result.getJSONObject("return_info").getInt("status_code");
                    if(statusCode == 2000){
                        // Unlike the resend path, the success text comes from the top-level
                        // message key; if it is missing, the catch reports a network error even
                        // though the status was 2000.
                        String message = result.getString("message");
                        TextView textView = new TextView(context);
                        textView.setText(message);
                        textView.setPadding(30, 80, 30, 80);
                        textView.setGravity(Gravity.CENTER);

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setView(textView);
                        builder.setCancelable(false);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Hides the keyboard before finish so it does not linger over the
                                // previous screen during the slide-out animation.
                                hideKeyboardAndClearFocus(context, getView());
                                dialog.dismiss();
                                getActivity().finish();
                                // Called after finish so the slide-out animation applies to the
                                // closing screen; 0 leaves the screen underneath without an entry
                                // animation.
                                getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
                            }
                        });
                        builder.create().show();
                    }else if(statusCode == 5031){
                        String url = result.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                        displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Re-sends with the same customer info and the current code text,
                                // reopening the spinner first.
                                sendAddInfo();
                            }
                        });
                    }else{
                        String title = result.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                        String errMessage = result.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                        AppUtils.showAlertDialog(context, title, errMessage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showNetworkError(context);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("volleyError", "URL=" + url);
                // The error alert is shown before the spinner is dismissed, the reverse of the
                // order in the success listener.
                AppUtils.showNetworkError(context);

                // Progress表示の終了
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<String, String>();
                // Same merge as in sendUpdateAuthCode: the defaults are overwritten by the uuid
                // and token headers.
                headerMap.putAll(super.getHeaders());
                headerMap.putAll(headers);
                return headerMap;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // The body is serialized when Volley asks for the params, so it sends the JSON
                // built above, including the auth code.
                params.put("data", body.toString());

                return params;
            }
        };

        // Volley START
        RequestManager.getInstance(context).addRequest(stringRequest);
        // Volley END
    }
}
