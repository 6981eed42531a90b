/*
 * Drives a screen that links a credit card to the user's account, shows the linked card's masked
 * last four digits and present-code history, and unlinks it. On creation it asks the server for
 * the current link state. A non-empty last-four value shows the registered layout; an empty one
 * shows the entry form. Linking runs as a chain: validate the fields, confirm, fetch the token API
 * settings, post the card details to the token URL from that reply, then send the result, card
 * hash, last four digits and present code to the update endpoint. The shared progressDialog field
 * keeps one spinner up across that chain. Every server call adds the x-uuid and x-access-token
 * headers and sends one form field, data, holding JSON.
 */
package app.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.ne.brinonex.R;
import app.model.MileHistory;
import app.view.HistoryItemViews;
import app.util.AppUtils;
import app.util.LogUtil;
import app.util.RequestManager;
import app.util.Screen;
import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.StringRequest;

public class CreditCardFragment extends BaseFragment {

    /**
     * Taken from getActivity() in onCreateView and used for every dialog, request queue and helper
     * call, so nothing here works before onCreateView has run.
     */
    private Context context;
    private View rootView;
    /**
     * Spinner shared by fetchCardAuthInfo, requestCardToken and updateCreditInfo. Each of them
     * creates a new one only when none is showing, so one spinner stays up from the first request
     * to the final response. fetchLinkInfo and deleteCreditInfo use their own local spinners
     * instead.
     */
    private ProgressDialog progressDialog;
    /**
     * Entry form. It is shown when no card is linked, and its visibility also decides which
     * container loadPresentCodeHistory fills.
     */
    private LinearLayout registerLayout;
    private LinearLayout registeredLayout;
    private EditText numberField;
    private EditText expireMonthField;
    private EditText expireYearField;
    private EditText securityCodeField;
    private EditText presentCodeField;
    private TextView numberText;

    /**
     * Package-level accessor so CreditUpdateListener can close the shared spinner when the update
     * response arrives.
     */
    static ProgressDialog getProgressDialog(CreditCardFragment fragment) {
        return fragment.progressDialog;
    }

    /**
     * Package-level accessor so CreditUpdateListener can build its dialogs on this fragment's
     * context.
     */
    static Context getFragmentContext(CreditCardFragment fragment) {
        return fragment.context;
    }

    /**
     * Resends the update call with the token result and hash maps from an earlier attempt.
     * ErrorRetryListener uses it after the maintenance dialog closes, so the card token API is not
     * called a second time.
     */
    static void handleCardResult(CreditCardFragment fragment, Map<String, String> cardResult, Map<String, String> cardAuthResult) {
        fragment.updateCreditInfo(cardResult, cardAuthResult);
    }

    /**
     * fetchLinkInfo is sent from here, and loadPresentCodeHistory only once it has shown the link
     * state, so the history goes into the container of that state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_credit_card, container, false);
        // Records the screen view with no item id; the tap events further down reuse the same
        // content name with their own ids.
        AppUtils.trackContentSelect(context, "credit_card_link", "screen", null);

        ImageView closeButton = (ImageView) rootView.findViewById(R.id.button_close);
        TextView introductionButton = (TextView) rootView.findViewById(R.id.button_introduction);
        registerLayout = (LinearLayout) rootView.findViewById(R.id.layout_to_register);
        numberField = (EditText) rootView.findViewById(R.id.edittext_number);
        expireMonthField = (EditText) rootView.findViewById(R.id.edittext_expire_month);
        expireYearField = (EditText) rootView.findViewById(R.id.edittext_expire_year);
        securityCodeField = (EditText) rootView.findViewById(R.id.edittext_security_code);
        presentCodeField = (EditText) rootView.findViewById(R.id.edittext_credit_present_code);
        TextView registerButton = (TextView) rootView.findViewById(R.id.button_link);
        registeredLayout = (LinearLayout) rootView.findViewById(R.id.layout_registered);
        numberText = (TextView) rootView.findViewById(R.id.textview_number);
        TextView unlinkButton = (TextView) rootView.findViewById(R.id.button_unlink);
        TextView cardNotice2TextView = (TextView) rootView.findViewById(R.id.credit_card_notice2);



        // スクロール領域をタッチしたらキーボードを閉じる
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.scroll_container);
        // Lets the scroll container itself take focus in touch mode, so focus has somewhere to go
        // when it leaves the text fields.
        layout.setFocusableInTouchMode(true);
        // hideKeyboardOnTouch returns false, so the touch is not consumed and scrolling still
        // works after the keyboard closes.
        layout.setOnTouchListener((v, event) -> hideKeyboardOnTouch(layout, v, event));
        // OnEditorActionListener でキーボードの完了ボタンを押された時にキーボードを閉じる
        presentCodeField.setOnEditorActionListener((v, actionId, event) -> hideKeyboardOnAction(layout, v, actionId, event));



        // クレジットのマイルリセットの告知
        TextView mileResetCard = (TextView)rootView.findViewById(R.id.text_notice_mile_reset);
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Calendar.MONTH counts from 0, so one is added: December gives 11 + 1 = 12, which is the
        // only month that turns the notice red.
        int m = cal.get(Calendar.MONTH) + 1;
        if (m == 12) {
            // 12月だけ赤字
            mileResetCard.setTextColor(Color.RED);
        } else {
            // Every other month resets the colour to gray.
            mileResetCard.setTextColor(getResources().getColor(R.color.gray));
        }

        closeButton.setOnClickListener(this::onCloseClicked);
        // Each lambda passes its own button along so the handler can disable and re-enable it.
        introductionButton.setOnClickListener(v -> onLinkSiteClicked(introductionButton, v));
        registerButton.setOnClickListener(v -> onLinkClicked(registerButton, v));
        unlinkButton.setOnClickListener(v -> showUnlinkConfirm(unlinkButton, v));

        // 「こちら」をリンクにする
        Linkify.TransformFilter filter = (match, url) -> noLinkFilter(match, url);
        Pattern pattern = Pattern.compile("こちら");
        // Only the literal word matched by the pattern becomes a link; the null match filter
        // accepts every match.
        Linkify.addLinks(cardNotice2TextView, pattern, "https://www.mall.example/card/except/", null, filter);

        // 外部ウェブサイトのリンク情報を取得
        fetchLinkInfo();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only the shared spinner is dismissed here; the local spinners of fetchLinkInfo and
     * deleteCreditInfo close in their own response callbacks.
     */
    @Override
    public void onPause() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    /**
     * 外部連携を解除を押したときの処理
     */
    private void onUnlinkConfirmed(DialogInterface dialog, int which) {
        // The confirm dialog is closed before the request starts, so the request's own spinner is
        // the only thing left on screen.
        dialog.dismiss();
        deleteCreditInfo();
    }

    /**
     * クレジットカード情報を削除
     */
    private void deleteCreditInfo() {

        // ProgressDialog（くるくる）の準備
        final ProgressDialog loading = new ProgressDialog(context);
        // Not cancelable, so the user cannot go back while the request is in flight; both
        // callbacks below dismiss it.
        loading.setCancelable(false);
        loading.setMessage("読み込み中…");
        loading.show();

        // HTTPヘッダにUUIDとアクセストークンを付与
        final Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));

        // 引数データを構築
        final JSONObject param = new JSONObject();

        // API呼び出し（POST）
        StringRequest request = new StringRequest(1,
                "https://api.mall.example/user/delete_credit_info",
                response -> {

                    // ログ出力
                    LogUtil.logDebug("volleySuccess", "URL=https://api.mall.example/user/delete_credit_info");
                    LogUtil.logDebug("response", response);

                    // ProgressDialog（くるくる）を閉じる
                    if (loading != null && loading.isShowing()) {
                        loading.dismiss();
                    }

                    try {
                        JSONObject json = new JSONObject(response);
                        int statusCode = json.getJSONObject("return_info").getInt("status_code");
                        // Status 2000 is the success branch. Its dialog cannot be cancelled, so
                        // the only way out is OK, which closes the whole activity with a
                        // slide-down animation.
                        if (statusCode == 2000) {
                            // 成功：解除完了ダイアログを表示

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setCancelable(false);
                            builder.setMessage("連携を解除しました。");
                            builder.setPositiveButton("OK", (dialog, which) -> {
                                // AlertDialogを閉じる
                                dialog.dismiss();

                                // 画面を閉じて
                                getActivity().finish();
                                getActivity().overridePendingTransition(0, R.anim.activity_slide_down_out);
                            });

                            builder.create().show();

                        } else if (statusCode == 5031) {
                            // Status 5031 reads a URL for the maintenance dialog. Its dismiss
                            // listener calls deleteCreditInfo again, so the retry repeats the
                            // whole request with a fresh spinner.
                            String url = json.getJSONObject("return_info").getJSONObject("display_error").getString("url");

                            // メンテナンス告知ページを表示
                            displayMaintenanceDialog(url, dialog -> deleteCreditInfo());

                        } else {
                            // 業務エラー：エラーダイアログを表示
                            LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                            // Any other status shows the server's title and message. If
                            // display_error or either key is missing, getString throws and the
                            // catch below shows the network error instead.
                            String errorTitle = json.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                            String errorMessage = json.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                            AppUtils.showAlertDialog(context, errorTitle, errorMessage);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AppUtils.showNetworkError(context);
                    }
                }, error -> {

            // ログ出力
            LogUtil.logDebug("volleyError", "URL=https://api.mall.example/user/delete_credit_info");

            // ネットワークエラーダイアログを表示
            AppUtils.showNetworkError(context);

            // ProgressDialog（くるくる）を閉じる
            if (loading != null && loading.isShowing()) {
                loading.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<>();
                headerMap.putAll(super.getHeaders());
                headerMap.putAll(headers);
                return headerMap;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> paramMap = new HashMap<>();
                paramMap.put("data", param.toString());
                return paramMap;
            }
        };
        // Enqueued asynchronously; this method returns at once and all further work happens in the
        // callbacks above.
        RequestManager.getInstance(context).addRequest(request);
    }

    /**
     * カード連携ボタンを押したときの処理
     */
    private void onLinkConfirmed(DialogInterface dialog, int which) {
        // AlertDialogを閉じて
        dialog.dismiss();

        // クレジットカード情報を連携サーバから取得
        fetchCardAuthInfo();
    }

    /**
     * クレジットカード情報を連携サーバから取得
     */
    private void fetchCardAuthInfo() {

        // ProgressDialog（くるくる）の準備
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }

        // HTTPヘッダにUUIDとアクセストークンを付与
        final Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));

        // 引数データを構築
        final JSONObject param = new JSONObject();

        // API呼び出し（POST）
        // カード連携情報取得API
        StringRequest request = new StringRequest(1,
                "https://api.mall.example/other/card_auth_info",
                response -> {

                    // ログ出力
                    LogUtil.logDebug("volleySuccess", "URL=https://api.mall.example/other/card_auth_info");
                    LogUtil.logDebug("response", response);

                    try {
                        JSONObject json = new JSONObject(response);
                        int statusCode = json.getJSONObject("return_info").getInt("status_code");
                        // On success the spinner is deliberately left up and both objects go
                        // straight to requestCardToken. card_auth_info must carry token_api_url
                        // and token_api_key; card_hash_info is only passed through to
                        // AppUtils.computeCardHash.
                        if (statusCode == 2000) {
                            // 成功：カードトークンを取得
                            JSONObject cardAuthInfo = json.getJSONObject("card_auth_info");
                            JSONObject cardHashInfo = json.getJSONObject("card_hash_info");
                            requestCardToken(cardAuthInfo, cardHashInfo);

                        } else if (statusCode == 5031) {
                            // メンテナンス告知ページを表示
                            String url = json.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                            // The maintenance branch does not dismiss the spinner, so the retry
                            // through fetchCardAuthInfo finds it still showing and reuses it.
                            displayMaintenanceDialog(url, dialog -> fetchCardAuthInfo());

                        } else {
                            // 業務エラー：エラーダイアログを呼び出し
                            LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                            String errorTitle = json.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                            String errorMessage = json.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                            // Only the error, parse-failure and network-failure paths close the
                            // shared spinner in this method.
                            AppUtils.showAlertDialog(context, errorTitle, errorMessage);

                            // ProgressDialog（くるくる）を閉じる
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AppUtils.showNetworkError(context);

                        // ProgressDialog（くるくる）を閉じる
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                },
                error -> {

                    // ログ出力
                    LogUtil.logDebug("volleyError", "URL=https://api.mall.example/other/card_auth_info");

                    // ネットワークエラー
                    AppUtils.showNetworkError(context);

                    // ProgressDialog（くるくる）を閉じる
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<>();
                headerMap.putAll(super.getHeaders());
                headerMap.putAll(headers);
                return headerMap;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> paramMap = new HashMap<>();
                paramMap.put("data", param.toString());
                return paramMap;
            }
        };
        RequestManager.getInstance(context).addRequest(request);
    }

    /**
     * 外部APIにリクエストを投げてワンタイムトークンを取得
     */
    private void requestCardToken(JSONObject cardAuthInfo, JSONObject cardHashInfo) {
        // ProgressDialog（くるくる）の準備
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }

        // API呼び出し(外部)
        try {
            // リクエストボディを構築
            JSONObject params = new JSONObject();
            // The target URL comes from the previous response, not from a constant, so changing
            // the token provider needs no app change.
            String zeusApiUrl = cardAuthInfo.getString("token_api_url");

            params.put("token_api_key", cardAuthInfo.getString("token_api_key"));         // クレジットカードトークン取得用のAPIキー
            params.put("card_number", numberField.getText().toString());            // カード番号
            // Month and year are read separately and combined by AppUtils.formatDatePair; the
            // field order here is month first, then year.
            params.put("card_expire", AppUtils.formatDatePair(expireMonthField.getText(), expireYearField.getText()));  // クレジットカード有効期限
            params.put("security_code", securityCodeField.getText().toString());    // セキュリティコード
            params.put("lang", "ja");                                               // 言語設定。日本語指定
            // Unlike the other calls, this one sends a raw JSON body through the getBody and
            // getBodyContentType overrides instead of form parameters, and adds no auth headers.
            StringRequest request = new StringRequest(1,
                    zeusApiUrl,
                    response -> {

                        try {
                            JSONObject json = new JSONObject(response);
                            // Stays empty unless status is exactly success, so a failure reply
                            // still produces a map with an empty token.
                            String token = "";

                            // ステータスがsuccessの場合「token」部分の値を取得
                            if (json.getString("status").equals("success")) {
                                token = json.getString("token");
                            }

                            // 一時変数にレスポンスの内容を格納
                            Map<String, String> cardResult = new HashMap<>();
                            // The reply must contain status and message even on failure. If either
                            // is missing, the catch below builds a failure map instead.
                            cardResult.put("status", json.getString("status"));
                            cardResult.put("message", json.getString("message"));
                            cardResult.put("card_one_time_token", token);

                            // API(内部)を呼び出して連携を完了
                            Map<String, String> cardAuthResult = AppUtils.computeCardHash(numberField.getText(), cardHashInfo);
                            updateCreditInfo(cardResult, cardAuthResult);

                        } catch (JSONException e) {
                            // 例外の内容を変数に格納
                            String errorMessage = LogUtil.describeException(e, "トークンの取得に失敗しました。");
                            Map<String, String> cardResult = new HashMap<>();
                            cardResult.put("status", "failure");
                            cardResult.put("message", errorMessage);
                            cardResult.put("card_one_time_token", "");

                            // API(内部)を呼び出して連携を完了
                            Map<String, String> cardAuthResult = AppUtils.computeCardHash(numberField.getText(), cardHashInfo);
                            updateCreditInfo(cardResult, cardAuthResult);
                        }

                    }, error -> {

                // エラーの内容を変数に格納
                String errorMessage = LogUtil.describeCaller(error, "トークンの取得に失敗しました。");
                Map<String, String> cardResult = new HashMap<>();
                cardResult.put("status", "failure");
                cardResult.put("message", errorMessage);
                cardResult.put("card_one_time_token", "");

                // API(内部)を呼び出して連携を完了
                Map<String, String> cardAuthResult = AppUtils.computeCardHash(numberField.getText(), cardHashInfo);
                updateCreditInfo(cardResult, cardAuthResult);

            }) {
                @Override
                public byte[] getBody() {
                    // リクエストボディのデータを設定
                    return params.toString().getBytes();
                }

                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            };
            // Queued on the cached RequestManager instance through addCachedRequest, while every
            // other call in this screen uses getInstance and addRequest.
            RequestManager.getCachedInstance(context).addCachedRequest(request);

        } catch (JSONException e) {
            // 例外の内容を変数に格納
            String errorMessage = LogUtil.describeException(e, "トークンの取得に失敗しました。");
            Map<String, String> cardResult = new HashMap<>();
            cardResult.put("status", "failure");
            cardResult.put("message", errorMessage);
            cardResult.put("card_one_time_token", "");

            // API(内部)を呼び出して連携を完了
            Map<String, String> cardAuthResult = AppUtils.computeCardHash(numberField.getText(), cardHashInfo);
            updateCreditInfo(cardResult, cardAuthResult);
        }
    }

    /**
     * クレジットカード情報を更新
     */
    private void updateCreditInfo(
            Map<String, String> cardResult,     // カードトークン情報
            Map<String, String> cardAuthResult  // カード連携情報
    ) {

        // ProgressDialog（くるくる）を準備
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }

        // HTTPヘッダにUUIDとアクセストークンを付与
        final Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));

        // 処理コード、処理メッセージを取得
        String procStatus;      // 処理コード
        String procMessage;     // 処理メッセージ
        // Success is reported only when both maps say success. Otherwise the message comes from
        // the token result if that one failed, else from the hash result. For example, token
        // success with hash failure sends the hash result's message.
        if (cardResult.get("status").equals("success") && cardAuthResult.get("status").equals("success")) {
            procStatus = "success";
            procMessage = "処理が正常に終了しました。";
        } else {
            procStatus = "failure";
            procMessage = cardResult.get("status").equals("failure") ? cardResult.get("message") : cardAuthResult.get("message");
        }

        // リクエストパラメータを構築
        final JSONObject param = new JSONObject();
        try {
            JSONObject app_input_info = new JSONObject();
            app_input_info.put("status", procStatus);           // 処理コード：アプリ側で処理した結果。(成功: success、失敗: failure)
            app_input_info.put("message", procMessage);         // 処理メッセージ：アプリ側で処理した結果。
            // Empty when the token step failed, because every failure map above stores an empty
            // token.
            app_input_info.put("card_one_time_token", cardResult.get("card_one_time_token"));   // クレジットカードワンタイムトークン
            app_input_info.put("gamen_id", Screen.GAMEN_CARD_RENKEI.getValue());                // 画面ID。クレジットカード連携画面のID

            param.put("app_input_info", app_input_info);

            JSONObject user_link_master = new JSONObject();
            StringBuffer tmpNumber = new StringBuffer();
            // Left-pads the number with zeros to at least four characters, then keeps the last
            // four. For example, 4111111111111111 gives 1111, 12 gives 0012, and an empty field
            // gives 0000, so substring never gets a negative start.
            for (int i = numberField.getText().length(); i < 4; i++) {
                tmpNumber.append("0");
            }
            // Reads the field as it is now, not as it was at validation time.
            tmpNumber.append(numberField.getText());
            String last4digits = tmpNumber.toString().substring(tmpNumber.length()-4);
            user_link_master.put("credit_card_no_hash", cardAuthResult.get("credit_card_no_hash"));    // クレジットカード番号のハッシュ
            user_link_master.put("credit_card_no_last4digits",  last4digits);               // クレジットカード番号下4桁
            param.put("user_link_master", user_link_master);

            JSONObject present_cd_master = new JSONObject();
            // The present code is sent as typed; it is not among the fields onLinkClicked
            // validates.
            present_cd_master.put("present_cd",  presentCodeField.getText().toString());
            param.put("present_cd_master", present_cd_master);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // API呼び出し（POST）
        // クレジットカード情報更新API
        StringRequest request = new StringRequest(1,
                "https://api.mall.example/user/update_credit_info2",
                new CreditUpdateListener(this, cardResult, cardAuthResult),
                error -> {

            // ログ出力
            LogUtil.logDebug("volleyError", "URL=https://api.mall.example/user/update_credit_info2");

            // ネットワークエラー
            AppUtils.showNetworkError(context);

            // ProgressDialog（くるくる）を閉じる
            if (progressDialog != null && progressDialog.isShowing()) {
                // The network-error path closes the shared spinner here; all other outcomes close
                // it in CreditUpdateListener.
                progressDialog.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<>();
                headerMap.putAll(super.getHeaders());
                headerMap.putAll(headers);
                return headerMap;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> paramMap = new HashMap<>();
                paramMap.put("data", param.toString());
                return paramMap;
            }
        };
        RequestManager.getInstance(context).addRequest(request);
    }

    /**
     * Loads the current link state and switches the screen between the entry form and the
     * registered view. It is called from onCreateView and again by its own maintenance retry.
     */
    private void fetchLinkInfo() {

        // ProgressDialog（くるくる）を準備
        final ProgressDialog loading = new ProgressDialog(context);
        loading.setCancelable(false);
        loading.setMessage("読み込み中…");
        loading.show();

        // HTTPヘッダにUUIDとアクセストークンを付与
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));

        // 引数データを構築
        final JSONObject param = new JSONObject();

        // API呼び出し（POST）
        // 外部リンク情報取得API
        StringRequest request = new StringRequest(1,
                "https://api.mall.example/user/external_link_info",
                response -> {

            // ログ出力
            LogUtil.logDebug("volleySuccess", "URL=https://api.mall.example/user/external_link_info");
            LogUtil.logDebug("response", response);

            // ProgressDialog（くるくる）を閉じる
            if (loading != null && loading.isShowing()) {
                loading.dismiss();
            }

            try {
                JSONObject json = new JSONObject(response);
                int statusCode = json.getJSONObject("return_info").getInt("status_code");
                // On success the masked number is shown before the history is requested, because
                // loadPresentCodeHistory picks its container from the layout visibility that
                // showRegisteredNumber sets.
                if (statusCode == 2000) {
                    // JSONの中から下四ケタを抽出し表示
                    String numberPartial = json.getJSONObject("user_link_master").getString("credit_card_no_last4digits");
                    showRegisteredNumber(numberPartial);
                    // クレジットカードプレゼントコードの利用履歴情報を取得
                    loadPresentCodeHistory(progressDialog);

                } else if (statusCode == 5031) {
                    // メンテナンス告知ページを表示
                    String url = json.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                    // The retry reloads the link state from the start, and a successful retry
                    // requests the history again.
                    displayMaintenanceDialog(url, dialog -> fetchLinkInfo());

                } else {
                    // 業務エラー：エラーダイアログを表示
                    LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                    String errorTitle = json.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                    String errorMessage = json.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                    AppUtils.showAlertDialog(context, errorTitle, errorMessage);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                AppUtils.showNetworkError(context);
            }
        }, error -> {

            // ログ出力
            LogUtil.logDebug("volleyError", "URL=https://api.mall.example/user/external_link_info");

            // ネットワークエラーダイアログを表示
            AppUtils.showNetworkError(context);

            // ProgressDialog（くるくる）を閉じる
            if (loading != null && loading.isShowing()) {
                loading.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<>();
                headerMap.putAll(super.getHeaders());
                headerMap.putAll(headers);
                return headerMap;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> paramMap = new HashMap<>();
                paramMap.put("data", param.toString());
                return paramMap;
            }
        };
        RequestManager.getInstance(context).addRequest(request);
    }

    /*  Initial Screen  */
    private static String noLinkFilter(Matcher match, String url) {
        return "";
    }

    /**
     * An empty last-four value means no card is linked. Otherwise the twelve hidden digits are
     * drawn as bullets, so 1234 displays as three groups of four bullets followed by 1234.
     */
    private void showRegisteredNumber(String numberPartial) {
        if (numberPartial.isEmpty()) {
            registerLayout.setVisibility(View.VISIBLE);
            registeredLayout.setVisibility(View.GONE);
        } else {
            registerLayout.setVisibility(View.GONE);
            registeredLayout.setVisibility(View.VISIBLE);
            numberText.setText("●●●● ●●●● ●●●● " + numberPartial);
        }
    }

    /*  Events  */
    private void onCloseClicked(View v) {
        //キーボード等をたたむ
        if(getView() != null){
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            getView().clearFocus();
        }

        // overridePendingTransition has to follow finish() directly to replace the default exit
        // animation.
        getActivity().finish();
        Bundle bundle = getArguments();
        // 遷移モードに応じて閉じるアニメーションを選ぶ
        int anim_id = R.anim.activity_slide_down_out;
        // Arguments are optional. Only a KEY_TRANSITION_MODE of exactly 1 slides out to the right;
        // a missing bundle, a missing key or any other value slides down.
        if(bundle != null && bundle.containsKey("KEY_TRANSITION_MODE") && bundle.getInt("KEY_TRANSITION_MODE") == 1){
            anim_id = R.anim.activity_slide_right_out;
        }
        getActivity().overridePendingTransition(0, anim_id);
    }

    private void onLinkSiteClicked(TextView introductionButton, View v) {
        // 二連タップ防止のためにボタン自体を一旦無効化
        introductionButton.setClickable(false);
        introductionButton.setEnabled(false);

        // デジタルデータ計測タグ “006_site_link”：外部サイトリンクをタップ/クリック
        AppUtils.trackContentSelect(context, "credit_card_link", "tap", "006_site_link");

        // AlertDialogにTextViewを設定して
        TextView textView = new TextView(getActivity());
        textView.setText("MALL APPから\n外部サイトへ移動しようとしています\n\nブラウザで開き、\nリンク先に移動しますか？");
        // setPadding takes raw pixels, so the spacing does not scale with screen density.
        textView.setPadding(30, 80, 30, 80);
        textView.setGravity(Gravity.CENTER);

        // 確認ダイアログを表示
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(textView);
        // Only the positive button leaves the app; the negative one just closes the dialog.
        builder.setPositiveButton("はい", (dialog, which) -> openCardSite(dialog, which));
        builder.setNegativeButton("いいえ", (dialog, which) -> {
            // AlertDialogを閉じる
            dialog.dismiss();
        });

        builder.create().show();

        // ボタン（選択肢）を有効化
        introductionButton.setEnabled(true);
        introductionButton.setClickable(true);
    }

    private void openCardSite(DialogInterface dialog, int which) {
        // AlertDialogを閉じて
        dialog.dismiss();

        // 外部ブラウザで開く
        Uri uri = Uri.parse("https://www.mall.example/card/");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Hands the address to whatever app handles ACTION_VIEW for it, usually the browser.
        startActivity(intent);
    }


    private void onLinkClicked(TextView registerButton, View v) {
        // 二連タップ防止のためにボタン自体を一旦無効化
        registerButton.setClickable(false);
        registerButton.setEnabled(false);

        // クレジットカード番号のバリデーション
        if (AppUtils.validateDigits(numberField.getText().toString(), true, 0, 16) != 0) {
            String errorTitle = getString(R.string.error_validation_credit_number_title);
            String errorMessage = getString(R.string.error_validation_credit_number_message);
            AppUtils.showAlertDialog(context, errorTitle, errorMessage);
        }
        // 有効期限（月）のバリデーション
        else if (AppUtils.validateDigits(expireMonthField.getText().toString(), true, 0, 2) != 0) {
            String errorTitle = getString(R.string.error_validation_credit_expire_title);
            String errorMessage = getString(R.string.error_validation_credit_expire_message);
            AppUtils.showAlertDialog(context, errorTitle, errorMessage);
        }
        // 有効期限（年）のバリデーション
        else if (AppUtils.validateDigits(expireYearField.getText().toString(), true, 0, 2) != 0) {
            String errorTitle = getString(R.string.error_validation_credit_expire_title);
            String errorMessage = getString(R.string.error_validation_credit_expire_message);
            AppUtils.showAlertDialog(context, errorTitle, errorMessage);
        }
        // セキュリティコードのバリデーション
        else if (AppUtils.validateDigits(securityCodeField.getText().toString(), true, 0, 4) != 0) {
            String errorTitle = getString(R.string.error_validation_credit_security_code_title);
            String errorMessage = getString(R.string.error_validation_credit_security_code_message);
            AppUtils.showAlertDialog(context, errorTitle, errorMessage);
        }
        // 確認ダイアログを表示
        else {
            // デジタルデータ計測タグ “006_credit_link”：クレジットカード連携ボタンをタップ/クリック
            AppUtils.trackContentSelect(context, "credit_card_link", "tap", "006_credit_link");

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("クレジットカードを連携してよろしいですか？");
            // Confirming starts the chain at fetchCardAuthInfo; cancelling only closes the dialog.
            builder.setPositiveButton("連携する", (dialog, which) -> onLinkConfirmed(dialog, which));
            builder.setNegativeButton("キャンセル", (dialog, which) -> dismissLinkDialog(dialog, which));

            builder.create().show();
        }

        // ボタン（選択肢）を有効化
        registerButton.setEnabled(true);
        registerButton.setClickable(true);
    }

    private static void dismissLinkDialog(DialogInterface dialog, int which) {
        // AlertDialogを閉じて
        dialog.dismiss();
    }

    private static void dismissUnlinkDialog(DialogInterface dialog, int which) {
        // AlertDialogを閉じて
        dialog.dismiss();
    }

    /**
     * Shows the unlink confirmation; only the positive button reaches deleteCreditInfo through
     * onUnlinkConfirmed.
     */
    private void showUnlinkConfirm(TextView unlinkButton, View v) {
        // 二連タップ防止のためにボタン自体を一旦無効化
        unlinkButton.setClickable(false);
        unlinkButton.setEnabled(false);

        // 確認ダイアログを表示
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("クレジットカード連携を解除します。よろしいですか？");
        builder.setPositiveButton("解除する", (dialog, which) -> onUnlinkConfirmed(dialog, which));
        builder.setNegativeButton("キャンセル", (dialog, which) -> dismissUnlinkDialog(dialog, which));

        builder.create().show();

        // ボタン（選択肢）を有効化
        unlinkButton.setEnabled(true);
        unlinkButton.setClickable(true);
    }

    /**
     * Hides the keyboard only for the Done action but returns true for every action, so the
     * editor's default handling of other actions is skipped too.
     */
    private boolean hideKeyboardOnAction(LinearLayout layout, TextView v, int actionId, KeyEvent event) {
        // キーボードの完了ボタンを押された時にキーボードを閉じる
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboardAndFocus(context, layout);
        }
        return true;
    }

    /**
     * Runs on every touch event the container receives, not only on the first touch.
     */
    private boolean hideKeyboardOnTouch(LinearLayout layout, View v, MotionEvent event) {
        // ソフトキーボードを閉じる
        hideKeyboardAndFocus(context, layout);

        // Returning false leaves the event unconsumed, so the container still handles it after the
        // keyboard closes.
        return false;
    }

    /**
     * The parameter shadows the field of the same name, so the callbacks dismiss whatever dialog
     * fetchLinkInfo passed in. Unlike the other calls, statuses other than 2000 are ignored here
     * with no dialog.
     */
    private void loadPresentCodeHistory(ProgressDialog progressDialog) {
        // HTTPヘッダにUUIDとアクセストークンを付与
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));

        // 引数データを構築
        final JSONObject param = new JSONObject();

        // API呼び出し（POST）
        // クレジット連携プレゼントコード利用履歴API
        StringRequest request = new StringRequest(1,
                "https://api.mall.example/user/present_cd_list",
                response -> {

                    // ログ出力
                    LogUtil.logDebug("volleySuccess", "URL=https://api.mall.example/user/present_cd_list");
                    LogUtil.logDebug("response", response);

                    // ProgressDialog（くるくる）を閉じる
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    try {
                        JSONObject json = new JSONObject(response);
                        int statusCode = json.getJSONObject("return_info").getInt("status_code");
                        if (statusCode == 2000) {
                            // 成功：クレジットカード連携プレゼントコード利用履歴リスト取得
                            JSONArray ca = json.optJSONArray("credit_link_present_cd_history");
                            if (ca != null && ca.length() > 0) {
                                // The same value 7 is passed to the list parser and to the view
                                // factory below.
                                ArrayList<MileHistory> list = MileHistory.fromJsonArray(ca, 7);
                                LinearLayout historyLayout;
                                // The form being visible means no card is linked, so history goes
                                // under the form; otherwise it goes into the linked-state
                                // container.
                                if (registerLayout.getVisibility() == View.VISIBLE) {
                                    historyLayout = rootView.findViewById(R.id.layout_history_credit);
                                    historyLayout.setVisibility(View.VISIBLE);
                                    // Clearing first means a reload, such as a maintenance retry
                                    // of fetchLinkInfo, replaces the rows instead of appending
                                    // duplicates.
                                    historyLayout.removeAllViews();
                                } else {
                                    historyLayout = rootView.findViewById(R.id.layout_history_credit_linked);
                                    historyLayout.setVisibility(View.VISIBLE);
                                    historyLayout.removeAllViews();
                                }
                                // Rows are added in the order MileHistory.fromJsonArray returns
                                // them.
                                for (int i = 0; i < list.size(); i++) {
                                    MileHistory mr = list.get(i);
                                    historyLayout.addView(HistoryItemViews.create(context, mr, 7));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // Any missing or malformed field in the reply shows the network error
                        // dialog; the spinner was already dismissed above.
                        e.printStackTrace();
                        AppUtils.showNetworkError(context);
                    }
                }, error -> {

            // ログ出力
            LogUtil.logDebug("volleyError", "URL=https://api.mall.example/user/present_cd_list");

            // ネットワークエラーダイアログを表示
            AppUtils.showNetworkError(context);

            // ProgressDialog（くるくる）を閉じる
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<>();
                headerMap.putAll(super.getHeaders());
                headerMap.putAll(headers);
                return headerMap;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> paramMap = new HashMap<>();
                paramMap.put("data", param.toString());
                return paramMap;
            }
        };
        RequestManager.getInstance(context).addRequest(request);

    }
}
