/*
 * Runs an account deactivation screen as a fragment. Ticking a confirmation row enables a button,
 * and that button starts a chain of POST requests queued through RequestManager. fetchAccountInfo
 * checks whether any linked card, mail address, payment member or delivery address remains, and
 * only when none does it call fetchUserInfo. fetchUserInfo stores displayUserId on success and
 * opens showConfirmDialog, and confirming there calls deactivateAccount. A successful deactivation
 * clears the default SharedPreferences and, on OK, finishes the host activity with result 201; the
 * close button finishes it with 401 instead. The three request methods share the progressDialog
 * field, and onPause dismisses whichever one is showing.
 */
package app.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.DeviceType;
import app.util.LogUtil;
import app.util.RequestManager;
import jp.ne.brinonex.R;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

/**
 * Fields are filled in onCreateView, in the request methods or in a response handler, never in a
 * constructor, so no helper below may run before onCreateView has set context and rootView.
 */
public class AccountDeactivationFragment extends BaseFragment {
    /**
     * Taken from getActivity() in onCreateView; every dialog, TextView and request built later
     * uses it, so it must be set before any click handler can fire.
     */
    private Context context;
    private View rootView;
    private CheckBox deactivateCheckBox;
    private LinearLayout deactivateLayout;
    private TextView deactivateText;
    private TextView deactivateButton;
    /**
     * Written only by a 2000 response in fetchUserInfo, from user_master.for_display_user_id.
     * showConfirmDialog reads it to choose between showFailureDialog and deactivateAccount, and
     * deactivateAccount sends it as app_input_info.for_display_user_id.
     */
    private String displayUserId;
    /**
     * Holds only the most recently shown progress dialog. All three request methods share it, and
     * onPause dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * First network step after the deactivate button. It posts an empty JSON object as the data
     * parameter with uuid and access-token headers. On status 2000 it either continues to
     * fetchUserInfo, when every link and registration is already gone, or shows a dialog naming
     * what is still linked and stops there.
     */
    private void fetchAccountInfo() {
        // A dialog that is already showing is reused; otherwise the field is replaced with a fresh
        // one, so at most one spinner from these methods is on screen.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            // Not cancelable, so the user cannot back out while the request is pending; it closes
            // only in the response handlers below or in onPause.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }

        //URLを取得
        String requestUrl = "https://pay.shop.example/api/payment_user/account_info";
        //POSTパラメータを取得
        JSONObject postParameter = new JSONObject();
        //ヘッダーに設定する情報
        final HashMap<String, String> headerMap = new HashMap<String, String>() {{
            // Header values are read when this method runs, not when Volley later asks for
            // headers, so the request carries the uuid and token stored at the moment of the tap.
            put("x-uuid", AppUtils.getUuid(context));
            put("x-access-token", AppUtils.getAccessToken(context));
        }};

        // リクエストをバックグランドで実行する
        StringRequest request = new StringRequest(1, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.logDebug("volleySuccess", "URL=" + requestUrl);
                        LogUtil.logDebug("response", response);

                        // Dismissed before parsing, so every branch below, including the JSON
                        // failure path, leaves no spinner behind; it may already be gone if
                        // onPause ran while the request was in flight.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        try {
                            // statusCodeを取得　//Get statusCode
                            JSONObject rObj = new JSONObject(response);
                            // A body without return_info or status_code throws JSONException here
                            // and goes straight to the network error dialog in the catch, not to
                            // any status branch.
                            int statusCode = rObj.getJSONObject("return_info").getInt("status_code");
                            switch (statusCode) {
                                case 2000: {
                                    // ステータスコードが正常の場合
                                    JSONObject userLinkMaster = rObj.getJSONObject("user_link_master");
                                    String creditCardNoLast4 = userLinkMaster.getString("credit_card_no_last4digits");
                                    String mailAddress = userLinkMaster.getString("ilumine_mail_address");
                                    String paymentCreditCardNoLast4 = userLinkMaster.getString("payment_credit_card_no_last4digits");
                                    boolean appPaymentUserActive = rObj.getBoolean("app_payment_user_active");
                                    boolean existDeliveryAddress = rObj.getBoolean("exist_delivery_address_master");
                                    if (creditCardNoLast4 == null || mailAddress == null || paymentCreditCardNoLast4 == null) {
                                        AppUtils.showAlertDialog(
                                                context,
                                                "エラーが発生しました",
                                                "お時間をおいて再度お試しください。\n\n繰り返しエラーが発生する場合は、サンプルホームページからお問い合わせをお願いいたします。"
                                        );
                                        return;
                                    }

                                    // 連携状態が全て解除されている場合は、AppAPIを実行する
                                    if (creditCardNoLast4.isEmpty() &&
                                            mailAddress.isEmpty() &&
                                            paymentCreditCardNoLast4.isEmpty() &&
                                            !appPaymentUserActive &&
                                            !existDeliveryAddress) {

                                        // Reached only when all three strings are empty and both
                                        // flags are false, for example three "" values with
                                        // app_payment_user_active and
                                        // exist_delivery_address_master both false. The spinner
                                        // was dismissed above, so fetchUserInfo opens a new one.
                                        fetchUserInfo();
                                        return;
                                    }

                                    // ダイアログ表示の為にテキストを設定する
                                    TextView titleTextView = new TextView(context);
                                    titleTextView.setText("連携・登録解除されていません");
                                    titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
                                    titleTextView.setPadding(20, 40, 20, 40);
                                    titleTextView.setTextSize(15);
                                    TextView messageTextView = new TextView(context);
                                    // Each non-empty value or true flag adds one bullet line, in
                                    // the order the fields are checked, and the fixed explanation
                                    // is appended after the last one.
                                    if (!creditCardNoLast4.isEmpty()) {
                                        messageTextView.append("・サンプルマイル加算用クレジットカード");
                                    }
                                    if (!mailAddress.isEmpty()) {
                                        if (messageTextView.getText() != "") {
                                            messageTextView.append("\n");
                                        }
                                        messageTextView.append("・ アイサンプルID（メールアドレス）");
                                    }
                                    if (!paymentCreditCardNoLast4.isEmpty()) {
                                        if (messageTextView.getText() != "") {
                                            messageTextView.append("\n");
                                        }
                                        messageTextView.append("・ サンプルカードWEB決済サービス用クレジットカード");
                                    }
                                    if (appPaymentUserActive) {
                                        if (messageTextView.getText() != "") {
                                            messageTextView.append("\n");
                                        }
                                        messageTextView.append("・ サンプルカードWEB決済サービス用会員 基本情報");
                                    }
                                    if (existDeliveryAddress) {
                                        if (messageTextView.getText() != "") {
                                            messageTextView.append("\n");
                                        }
                                        messageTextView.append("・ サンプルカードWEB決済サービス用配送先住所");
                                    }
                                    messageTextView.append("\nが連携・登録されています。\n\n連携・登録された状態では退会（アカウントの削除）を行うことができません。\n左上メニューより、お客さまご自身で連携・登録の解除を行った上で、操作をお願いします。");
                                    messageTextView.setPadding(30, 80, 30, 80);
                                    messageTextView.setGravity(Gravity.CENTER);

                                    // Not cancelable, and OK only dismisses it, so the user stays
                                    // on this screen and deactivation is not started.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setCancelable(false);
                                    builder.setCustomTitle(titleTextView);
                                    builder.setView(messageTextView);

                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                    break;
                                }
                                // Status 5031 opens no dialog, and the spinner is already closed,
                                // so the screen simply returns to its idle state.
                                case 5031: {
                                    // このステータスコードでは何も表示しない
                                    break;
                                }
                                default: {
                                    // それ以外the rest statusCode
                                    LogUtil.logDebug("statusCode", String.valueOf(statusCode));

                                    // Any other status is expected to carry
                                    // return_info.display_error with both title and message; if
                                    // either is missing, getString throws and the generic network
                                    // error is shown instead of the server's text.
                                    String errorTitle = rObj.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                    String errorMessage = rObj.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                    AppUtils.showAlertDialog(context, errorTitle, errorMessage);
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            // Catches parse failures from every branch above, including keys
                            // missing inside the 2000 case, and turns them all into the same
                            // network error dialog.
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        }

                    }
                },
                // エラーだった場合
                // when error
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley calls this for transport failures and for HTTP status codes
                        // outside the 2xx range; the spinner is closed the same way as on success
                        // before the network error is shown.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        LogUtil.logDebug("volleyError", "URL=" + requestUrl);
                        AppUtils.showNetworkError(context);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Entries from super.getHeaders() go in first, so for a key present in both maps the value
                // from headerMap wins.
                params.putAll(super.getHeaders());
                params.putAll(headerMap);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Volley sends getParams as a form-encoded body only for POST or PUT requests, and
                // the 1 passed to the constructor is Request.Method.POST. The whole JSON object
                // therefore travels as a single form field named data.
                params.put("data", postParameter.toString());
                return params;
            }
        };

        // リクエストをキューに追加する
        RequestManager.getInstance(context).addRequest(request);
    }

    /**
     * Final request, reached only from showConfirmDialog's OK button when displayUserId is usable.
     * It posts {"app_input_info":{"for_display_user_id":id}} as the data field. On 2000 it wipes
     * stored preferences before showing the completion dialog, so local data is gone even if the
     * dialog is never confirmed.
     */
    private void deactivateAccount() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }

        //URLを取得
        String requestUrl = "https://web.shop.example/user2/account_inactivation";
        //POSTパラメータを取得
        JSONObject postParameter = new JSONObject();
        JSONObject appInputInfo = new JSONObject();
        try {
            // Built outside the request, so the id sent is the value displayUserId holds when OK
            // was pressed.
            appInputInfo.put("for_display_user_id", displayUserId);
            postParameter.put("app_input_info", appInputInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //ヘッダーに設定する情報
        final HashMap<String, String> headerMap = new HashMap<String, String>() {{
            put("x-uuid", AppUtils.getUuid(context));
            put("x-access-token", AppUtils.getAccessToken(context));
        }};

        // リクエストをバックグランドで実行する
        StringRequest request = new StringRequest(1, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.logDebug("volleySuccess", "URL=" + requestUrl);
                        LogUtil.logDebug("response", response);

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        try {
                            // statusCodeを取得　//Get statusCode
                            JSONObject rObj = new JSONObject(response);
                            int statusCode = rObj.getJSONObject("return_info").getInt("status_code");
                            switch (statusCode) {
                                case 2000: {
                                    // ステータスコードが正常の場合
                                    // SharedPreference内のデータを初期化する
                                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.clear();
                                    editor.commit();

                                    // アカウントの削除が完了ダイアログを表示
                                    TextView titleTextView = new TextView(context);
                                    titleTextView.setText("退会処理が完了しました");
                                    titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
                                    titleTextView.setPadding(20, 40, 20, 40);
                                    titleTextView.setTextSize(15);
                                    TextView messageTextView = new TextView(context);
                                    messageTextView.setText("アプリを終了します");
                                    messageTextView.setPadding(30, 80, 30, 80);
                                    messageTextView.setGravity(Gravity.CENTER);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    // Not cancelable, so OK is the only way out, and OK always
                                    // runs finishWithResult.
                                    builder.setCancelable(false);
                                    builder.setCustomTitle(titleTextView);
                                    builder.setView(messageTextView);

                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finishWithResult();
                                        }
                                    });

                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                    break;
                                }
                                // Status handling here matches fetchAccountInfo: 5031 shows
                                // nothing, and any other status shows the server's display_error
                                // title and message.
                                case 5031: {
                                    // このステータスコードでは何も表示しない
                                    break;
                                }
                                default: {
                                    // それ以外the rest statusCode
                                    LogUtil.logDebug("statusCode", String.valueOf(statusCode));

                                    String errorTitle = rObj.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                    String errorMessage = rObj.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                    AppUtils.showAlertDialog(context, errorTitle, errorMessage);
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        }

                    }
                },
                // エラーだった場合
                // when error
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed deactivation leaves SharedPreferences untouched and keeps the
                        // user on this screen with the button still usable.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        LogUtil.logDebug("volleyError", "URL=" + requestUrl);
                        AppUtils.showNetworkError(context);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Same merge order as fetchAccountInfo: the uuid and token from headerMap override
                // any entry of the same name from the base request.
                params.putAll(super.getHeaders());
                params.putAll(headerMap);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Same single data field as the other requests; here it carries the app_input_info
                // object built above.
                params.put("data", postParameter.toString());
                return params;
            }
        };

        // リクエストをキューに追加する
        RequestManager.getInstance(context).addRequest(request);
    }

    /**
     * Makes the whole row tappable. A tap flips the checkbox and restyles the row, and the
     * checkbox's change listener then mirrors its state onto deactivateButton's enabled flag.
     */
    private void setupListeners() {
        // アカウント削除するの文字列を選択できるようにする
        deactivateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setChecked fires onCheckedChanged below, so this one tap both restyles the row
                // here and updates the button there.
                deactivateCheckBox.setChecked(!deactivateCheckBox.isChecked());
                if (deactivateCheckBox.isChecked()) {
                    // Checked and unchecked use separate background drawables and text color
                    // lists; the two branches must stay paired so the row never shows the checked
                    // look while the box is clear.
                    deactivateLayout.setBackgroundResource(R.drawable.checkbox_background_checked_ellipse);
                    deactivateText.setTextColor(getResources().getColorStateList(R.color.checkbox_background_checked_ellipse_text_color));
                } else {
                    deactivateLayout.setBackgroundResource(R.drawable.checkbox_background_ellipse);
                    deactivateText.setTextColor(getResources().getColorStateList(R.color.checkbox_background_ellipse_text_color));
                }
            }
        });
        // チェックボックスが選択されたらボタンの有効化・無効化を処理する
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Switches on the view id so the one listener could serve several checkboxes; any
                // id other than the deactivate checkbox is ignored.
                switch (compoundButton.getId()) {
                    // アカウントを削除する
                    case R.id.checkbox_deactivate_account:
                        // The button is enabled exactly while the box is checked: one tap on the
                        // row checks it and enables the button, a second tap clears it and
                        // disables the button again.
                        deactivateButton.setEnabled(checked);
                        break;
                    default:
                        break;
                }
            }
        };
        deactivateCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    }

    private void finishWithResult() {
        // Does nothing when getActivity() returns null, so in that case OK only closes the dialog.
        if (getActivity() != null) {
            // 201 is set only on this path, after a 2000 deactivation response and OK, while the
            // close button sets 401, so the launching activity can tell the two exits apart by
            // result code.
            getActivity().setResult(201);
            getActivity().finish();
            // アニメーションを設定する
            getActivity().overridePendingTransition(0, R.anim.activity_slide_down_out);
        }
    }

    /**
     * Rebuilds the seventh notice so the phrase in linkTextPairs becomes a clickable span built by
     * AppUtils.createClickableText, pointing at the FAQ page.
     */
    private void setupNoticeLinks() {
        // 注意文章の中に、リンクが載っている
        TextView linkTextView = rootView.findViewById(R.id.text_deactivation_notice7);
        // Reading the text as a plain string drops any spans from an earlier call, so running this
        // again from onResume rebuilds the link rather than adding to it.
        String s = linkTextView.getText().toString();
        HashMap<String, String> linkTextPairs = new HashMap<String, String>() {{
            put("こちら", "https://www.shop.example/faq.html#faq01");
        }};
        linkTextView.setText(AppUtils.createClickableText(context, s, linkTextPairs));
        // LinkMovementMethod is what lets the spans receive taps. When the com.android.chrome
        // package is missing or disabled it is cleared, so the text still shows but tapping the
        // phrase opens nothing.
        if (AppUtils.isAppInstalled(context, "com.android.chrome") &&
                AppUtils.isAppEnabled(context, "com.android.chrome")) {
            linkTextView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            linkTextView.setMovementMethod(null);
        }
    }

    /**
     * Last confirmation before deactivation, opened only from fetchUserInfo's 2000 branch after
     * displayUserId has been stored.
     */
    private void showConfirmDialog() {
        TextView messageTextView = new TextView(context);
        messageTextView.setText("本当に退会してもよろしいですか？");
        messageTextView.setPadding(30, 80, 30, 80);
        messageTextView.setGravity(Gravity.CENTER);

        // ダイアログを作成し、応答状態にするための処理
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setView(messageTextView);

        // OKボタンを押した場合
        // Click OK button
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An id of null, "" or "0" ends in showFailureDialog without any request; any
                // other value, such as "123", is sent by deactivateAccount. The null test comes
                // after the empty-string test, but "".equals(null) is false, so the order causes
                // no exception.
                if ("".equals(displayUserId) || displayUserId == null || "0".equals(displayUserId)) {
                    showFailureDialog();
                } else {
                    deactivateAccount();
                }
            }
        });

        // cancelボタン
        // Cancel button
        builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shown only when showConfirmDialog finds no usable displayUserId. Nothing is sent, and OK
     * just closes it, leaving the user free to start again from the button.
     */
    private void showFailureDialog() {
        TextView messageTextView = new TextView(context);
        messageTextView.setText("お時間をおいて再度お試しください。\n\n繰り返しエラーが発生する場合は、サンプルホームページからお問い合わせをお願いいたします。");
        messageTextView.setPadding(30, 80, 30, 80);
        messageTextView.setGravity(Gravity.CENTER);

        // ダイアログを作成し、応答状態にするための処理
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle("退会に失敗しました");
        builder.setView(messageTextView);

        // OKボタンを押した場合
        // Click OK button
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Second step, reached only when fetchAccountInfo finds nothing still linked. It posts the
     * device type and app version under user_master, and on 2000 reads for_display_user_id before
     * opening showConfirmDialog; other statuses end the chain with the server's message or with
     * nothing.
     */
    private void fetchUserInfo() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }

        //URLを取得
        String requestUrl = "https://web.shop.example/user/info2";
        //POSTパラメータを取得
        JSONObject postParameter = new JSONObject();
        //ヘッダーに設定する情報
        final HashMap<String, String> headerMap = new HashMap<String, String>() {{
            put("x-uuid", AppUtils.getUuid(context));
            put("x-access-token", AppUtils.getAccessToken(context));
        }};

        try {
            JSONObject userMaster = new JSONObject();
            // デバイスタイプ（ANDROIDのみのため値を取得して設定）
            // Device type (Set value because only Android)
            userMaster.put("device_type", DeviceType.DEVICE_ANDROID.getValue());
            // アプリバージョン
            // app version
            userMaster.put("app_version", AppUtils.getAppVersionName(context));
            postParameter.put("user_master", userMaster);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // リクエストをバックグランドで実行する
        StringRequest request = new StringRequest(1, requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.logDebug("volleySuccess", "URL=" + requestUrl);
                LogUtil.logDebug("response", response);

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    JSONObject rObj = new JSONObject(response);
                    int statusCode = rObj.getJSONObject("return_info").getInt("status_code");
                    switch (statusCode) {
                        case 2000: {
                            JSONObject userMaster = rObj.getJSONObject("user_master");
                            // Overwrites any id from an earlier run through the chain, so
                            // showConfirmDialog always checks the value from this response.
                            displayUserId = userMaster.getString("for_display_user_id");
                            showConfirmDialog();
                            break;
                        }
                        case 5031: {
                            // このステータスコードでは何も表示しない
                            break;
                        }
                        default: {
                            // それ以外the rest statusCode
                            LogUtil.logDebug("statusCode", String.valueOf(statusCode));

                            String errorTitle = rObj.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                            String errorMessage = rObj.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                            AppUtils.showAlertDialog(context, errorTitle, errorMessage);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showNetworkError(context);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                LogUtil.logDebug("volleyError", "URL=" + requestUrl);
                AppUtils.showNetworkError(context);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.putAll(super.getHeaders());
                params.putAll(headerMap);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("data", postParameter.toString());
                return params;
            }
        };

        // リクエストをキューに追加する
        RequestManager.getInstance(context).addRequest(request);
    }

    @Override
    public void onPause() {
        // Dismisses a progress dialog still showing from a request in flight before passing on to
        // super.onPause(). A response arriving later finds it not showing and skips its own dismiss.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Both setup methods run every time onResume does. Setting a listener replaces the previous one,
        // so repeated calls do not stack handlers.
        super.onResume();
        // 注意画面にリンクを設定する
        setupNoticeLinks();
        // 各ボタンに動作を設定する
        setupListeners();
    }

    /**
     * 注意内容の本文をセットする。
     */
    public void setNoticeTexts() {
        // Looks the four views up in rootView, so it must run after inflation; onCreateView calls
        // it once, unlike the link text, which onResume rebuilds.
        TextView text8 = rootView.findViewById(R.id.text_deactivation_notice8);
        TextView text9 = rootView.findViewById(R.id.text_deactivation_notice9);
        TextView text10 = rootView.findViewById(R.id.text_deactivation_notice10);
        TextView text11 = rootView.findViewById(R.id.text_deactivation_notice11);
        // From API 28 (P) the bullet comes from AppUtils.createBulletText; older versions get a
        // plain ・ prefix instead, so a notice string "X" is shown as "・X".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            text8.setText(AppUtils.createBulletText(context, getString(R.string.deactivation_notice8)));
            text9.setText(AppUtils.createBulletText(context, getString(R.string.deactivation_notice9)));
            text10.setText(AppUtils.createBulletText(context, getString(R.string.deactivation_notice10)));
            text11.setText(AppUtils.createBulletText(context, getString(R.string.deactivation_notice11)));
        } else {
            text8.setText("・" + getString(R.string.deactivation_notice8));
            text9.setText("・" + getString(R.string.deactivation_notice9));
            text10.setText("・" + getString(R.string.deactivation_notice10));
            text11.setText("・" + getString(R.string.deactivation_notice11));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // context is the host activity and is assigned here rather than earlier, so it is null
        // until the first onCreateView; every dialog and request helper depends on this line
        // having run.
        context = getActivity();
        // レイアウトからビューを生成する
        rootView = inflater.inflate(R.layout.fragment_account_deactivation, container, false);
        getArguments();

        // 各ビューを取得する
        deactivateCheckBox = rootView.findViewById(R.id.checkbox_deactivate_account);
        deactivateLayout = rootView.findViewById(R.id.layout_deactivate_account);
        deactivateText = rootView.findViewById(R.id.text_deactivate_account);
        deactivateButton = rootView.findViewById(R.id.button_deactivate_account);
        // Must follow the rootView assignment above, since setNoticeTexts finds its TextViews
        // through rootView.
        setNoticeTexts();

        // 'x'ボタンを押した場合
        // Click 'x' button
        ImageView closeButton = rootView.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 401 marks a close without deactivation, in contrast to the 201 that
                // finishWithResult sets after a successful one.
                getActivity().setResult(401);
                getActivity().finish();
                // アニメーションを設定する
                getActivity().overridePendingTransition(0, R.anim.activity_slide_down_out);
            }
        });

        // 「アカウント削除する」ボタン
        // Click 'deactivate account' button
        deactivateButton.setOnClickListener(new View.OnClickListener() {
            // Starts the chain fetchAccountInfo, fetchUserInfo, showConfirmDialog,
            // deactivateAccount, where each step runs only on a 2000 status from the one before.
            // The button is passed to AppUtils.disableViewFor with 1000 ms first.
            @Override
            public void onClick(View v) {
                // ボタンを一定時間無効化する
                AppUtils.disableViewFor(1000L, deactivateButton);

                // アカウント情報を取得する
                fetchAccountInfo();
            }
        });
        return rootView;
    }
}
