/*
 * Runs a screen that links the user's account to an external members ID by mail address, password
 * and present code, or removes that link. onCreateView wires the views and starts
 * fetchExternalLinkInfo. When that request succeeds, updateRegisteredView picks the linked or
 * unlinked layout, and fetchPresentCodeList then fills the matching history list. Linking and
 * unlinking each pass through a confirmation dialog before updateLinkInfo or deleteLinkInfo posts
 * to the server, and both close the activity once the user accepts the success message. Every
 * request posts a single data form field, adds the uuid and access token headers, shows a
 * non-cancelable progress dialog and branches on return_info.status_code.
 */
package app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.MileHistory;
import app.util.AppUtils;
import app.util.LogUtil;
import app.util.RequestManager;
import app.util.Screen;
import app.view.HistoryItemViews;
import jp.ne.brinonex.R;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

/**
 * Holds the views found in onCreateView. The three EditText fields are package-private so
 * LinkClickListener can read them when the link dialog is confirmed.
 */
public class AccountLinkFragment extends BaseFragment {

    // view
    private View rootView;
    private LinearLayout layoutToRegister;
    EditText emailField;
    EditText passwordField;
    EditText presentCodeField;
    private LinearLayout layoutRegistered;
    private TextView textId;
    /**
     * Set from getActivity() in onCreateView and used for dialogs, requests and tracking, so none
     * of those calls may run before onCreateView.
     */
    private Context context;


    @Override
    public void onPause() {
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


    /*
    画面の生成
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Must come first, because the tracking call, the listeners and fetchExternalLinkInfo
        // below all read this field.
        context = getActivity();

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_ilumine, container, false);
        AppUtils.trackContentSelect(context, "ilumine_link", "screen", null);

        // view
        ImageView buttonClose = rootView.findViewById(R.id.button_close);
        layoutToRegister = rootView.findViewById(R.id.layout_to_register);
        emailField = rootView.findViewById(R.id.edittext_email);
        passwordField = rootView.findViewById(R.id.edittext_password);
        presentCodeField = rootView.findViewById(R.id.edittext_ilumine_present_code);
        TextView buttonLink = rootView.findViewById(R.id.button_link);
        TextView buttonRegister = rootView.findViewById(R.id.button_register);
        layoutRegistered = rootView.findViewById(R.id.layout_registered);
        textId = rootView.findViewById(R.id.textview_id);
        TextView buttonUnLink = rootView.findViewById(R.id.button_unlink);

        // キーボードを隠すためのタッチイベントを取得
        rootView.setFocusableInTouchMode(true);
        // Sends every touch on the root view to onRootTouch. Making the root focusable in touch
        // mode lets it take focus away from the text fields.
        rootView.setOnTouchListener((v, event) -> onRootTouch(v, event));

        // キーボードの完了ボタンでキーボードを隠す
        presentCodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only action id 6 hides the keyboard, yet returning true consumes every editor
                // action from this field, not just that one.
                if (actionId == 6){
                    // keyboardを閉じる処理
                    hideKeyboardAndFocus(context, rootView);
                }
                return true;
            }
        });

        //マイルリセットの注意書きの色を決定
        TextView textNoticeMileReset = rootView.findViewById(R.id.text_notice_mile_reset);
        // 現在月を取得
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // マイルリセット月の文字色を赤色に
        int nowMonth = calendar.get(Calendar.MONTH) + 1;
        // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12. In December MONTH is 11,
        // nowMonth becomes 12 and the notice turns red; in every other month it uses the gray
        // color resource.
        textNoticeMileReset.setTextColor((nowMonth == 12) ? Color.RED : getResources().getColor(R.color.gray));

        //tap
        // 閉じる
        buttonClose.setOnClickListener((view -> onCloseClicked(view)));
        //IDに連携
        buttonLink.setOnClickListener((view -> onLinkClicked(view)));
        //新規登録
        buttonRegister.setOnClickListener((view -> onRegisterClicked(view)));
        //連携解除
        buttonUnLink.setOnClickListener((view -> onUnlinkClicked(view)));

        //外部連携情報取得
        fetchExternalLinkInfo();

        // The layout is returned with both the register and registered sections as inflated.
        // fetchExternalLinkInfo decides which one is visible once its response arrives.
        return rootView;
    }


    /**
     * 外部連携情報を取得
     */
    private void fetchExternalLinkInfo() {

        // The user cannot cancel this progress dialog, so it stays up until one of the two
        // listeners below dismisses it. Each listener checks isShowing first.
        final Dialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        ((ProgressDialog) progressDialog).setMessage("読み込み中…");
        progressDialog.show();

        //リクエスト
        final String URL = "https://api.shop-app.example/user/external_link_info";
        // Captured by the getHeaders override below. The uuid and token are read once, here, when
        // the request is built.
        final Map<String, String> headers = new HashMap<>();
        //uuid
        headers.put("x-uuid", AppUtils.getUuid(context));

        //X-ACCESS-TOKEN追加
        headers.put("x-access-token", AppUtils.getAccessToken(context));
        // Left empty, so getParams sends the data field as the text {}.
        final JSONObject jsonObject = new JSONObject();

        //リクエストを追加（1 = POST）
        RequestManager.getInstance(context).addRequest(new StringRequest(1, URL,
                // 成功時リスナー
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        //ログ出力
                        LogUtil.logDebug("volleySuccess", "URL=" + URL);
                        LogUtil.logDebug("response", response);

                        // Dismissed before parsing, so the spinner goes away even when the body
                        // cannot be parsed.
                        if ((progressDialog != null) && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        JSONObject jsonObjectRes;
                        try {
                            jsonObjectRes = new JSONObject(response);

                            //ステータスコード
                            int statusCode = jsonObjectRes.getJSONObject("return_info").getInt("status_code");
                            if (statusCode == 2000) {
                                //登録している場合

                                //IDが取得できた場合は連携状態のビューにする
                                String linkedId = jsonObjectRes.getJSONObject("user_link_master").getString("ilumine_mail_address");
                                // Must run before fetchPresentCodeList, which reads the register
                                // layout's visibility to choose which history container to fill.
                                updateRegisteredView(linkedId);
                                //便変換やプレゼントコードを取得
                                fetchPresentCodeList();

                            } else if (statusCode == 5031) {
                                //メンテナンス（許容範囲）
                                String url = jsonObjectRes.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                                // The callback passed along with the maintenance URL calls
                                // fetchExternalLinkInfo again, so a new progress dialog and
                                // request start from scratch.
                                displayMaintenanceDialog(url, dialog -> fetchExternalLinkInfo());
                            } else {
                                //エラー（メッセージを表示）
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                                // Any other status shows the server-supplied display_error title
                                // and message, and no layout visibility is changed.
                                String title = jsonObjectRes.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String message = jsonObjectRes.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                AppUtils.showAlertDialog(context, title, message);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed body, or a missing key in whichever branch was taken, is
                            // reported as a network error, the same as a failed request.
                            AppUtils.showNetworkError(context);
                        }

                    }
                },
                // エラー時リスナー
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        //ログ出力
                        LogUtil.logDebug("volleyError", "URL=" + URL);

                        // Volley calls this for transport failures and for HTTP statuses outside
                        // 2xx alike, and the user sees the same network error as for a parse
                        // failure.
                        AppUtils.showNetworkError(context);
                        if ((progressDialog != null) && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                    }
                }) {
            // ヘッダ情報追加
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> _headers = new HashMap<>();
                // super.getHeaders() goes in first, so any key in headers with the same name
                // replaces the default value.
                _headers.putAll(super.getHeaders());
                _headers.putAll(headers);
                return _headers;
            }

            // POSTデータ追加
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The body is form-encoded with one data parameter holding the JSON text, not sent
                // as raw JSON.
                params.put("data", jsonObject.toString());
                return params;
            }
        });

    }//fetchExternalLinkInfo


    /**
     * ルートビューのタッチ時処理
     */
    private boolean onRootTouch(View v, MotionEvent event) {
        // キーボードを隠す処理
        hideKeyboardAndFocus(context, rootView);
        // Returning false leaves the touch unconsumed, so the root view's own touch handling still
        // runs after the keyboard is hidden.
        return false;
    }//onRootTouch


    /**
     * 閉じるタップ時処理
     */
    private void onCloseClicked(View view) {
        //キーボード隠す フォーカスが当たっている場合キーボードを閉じる
        if(getView()!=null){
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            // Hiding the keyboard and clearing focus happen before finish, and both are skipped
            // when the fragment has no view.
            getView().clearFocus();
        }
        //activityを終了してスライドで消す
        getActivity().finish();
        //画面遷移の種類（受け取り）
        if (getArguments() != null && getArguments().containsKey("KEY_TRANSITION_MODE") && getArguments().getInt("KEY_TRANSITION_MODE") == 1) {
            getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
        } else {
            getActivity().overridePendingTransition(0, R.anim.activity_slide_down_out);
        }
    }//onCloseClicked


    /**
     * 連携するボタンタップ時処理
     */
    private void onLinkClicked(View view) {
        // Tracked on every tap, before and regardless of the user's answer to the dialog.
        AppUtils.trackContentSelect(context, "ilumine_link", "tap", "006_ilumine_join");
        AlertDialog.Builder alertDialogBuilder;
        alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage("メンバーズIDと連携します。よろしいですか？");
        // Confirming hands off to LinkClickListener, which reads the three fields at that moment
        // and calls updateLinkInfo. Cancelling only dismisses the dialog.
        alertDialogBuilder.setPositiveButton("連携する", new LinkClickListener(this));
        alertDialogBuilder.setNegativeButton("キャンセル", new CancelClickListener(this));
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }//onLinkClicked


    /**
     * 新規登録ボタンタップ時処理
     */
    private void onRegisterClicked(@SuppressWarnings("unused") View view) {

        // Recorded before the user answers the dialog below.
        AppUtils.trackContentSelect(context, "ilumine_link", "tap", "006_ilumine_register");

        //新規登録ボタン押下時のダイアログを表示
        TextView textView = new TextView(getActivity());
        textView.setText("SHOP APPから\n外部サイトへ移動しようとしています\n\nブラウザで開き、\nリンク先に移動しますか？");
        // setPadding takes pixels, so the spacing around the message changes with screen density.
        textView.setPadding(30, 80, 30, 80);
        textView.setGravity(Gravity.CENTER);

        AlertDialog.Builder registerDialogBuilder = new AlertDialog.Builder(context);
        registerDialogBuilder.setView(textView);
        // The positive button opens the sign-up page through RegisterClickListener, and the
        // negative button only dismisses.
        registerDialogBuilder.setPositiveButton("はい", new RegisterClickListener(this));
        registerDialogBuilder.setNegativeButton("いいえ", AccountLinkFragment::onDismissClicked);
        AlertDialog registerAlertDialog = registerDialogBuilder.create();
        registerAlertDialog.show();

    }//onRegisterClicked


    /**
     * ダイアログを閉じる処理
     */
    @SuppressWarnings("UnusedParameters")
    private static void onDismissClicked(DialogInterface dialog, int which) {
        // Behaves the same as dismissDialog. Both are static so they can be passed as method
        // references.
        dialog.dismiss();
    }//onDismissClicked


    /**
     * 外部ID連携解除する
     */
    private void onUnlinkClicked(View view) {
        //アカウント連携解除
        AlertDialog.Builder UnLinkDialogBuilder = new AlertDialog.Builder(context);
        UnLinkDialogBuilder.setMessage("メンバーズIDとの連携を解除します。よろしいですか？");
        // Only the positive button leads to the delete request, through onUnlinkConfirmed. The
        // negative button just closes the dialog.
        UnLinkDialogBuilder.setPositiveButton("解除する", this::onUnlinkConfirmed);
        UnLinkDialogBuilder.setNegativeButton("キャンセル", AccountLinkFragment::dismissDialog);

        AlertDialog unLinkAlertDialog = UnLinkDialogBuilder.create();
        unLinkAlertDialog.show();

    }//onUnlinkClicked


    /**
     * 連携解除の確認（はい）
     */
    @SuppressWarnings("UnusedParameters")
    private void onUnlinkConfirmed(DialogInterface dialog, int which){
        //通信処理実行
        dialog.dismiss();
        // deleteLinkInfo shows its own progress dialog and handles the whole outcome, including
        // the success dialog and closing the activity.
        deleteLinkInfo();
    }//onUnlinkConfirmed


    /**
     *ダイアログを閉じる処理
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }


    /**
     * 連携済み表示に変更
     */
    private void updateRegisteredView(String Id) {

        // Id must not be null. An empty Id selects the unlinked layout and leaves textId
        // unchanged; any other value shows the linked layout with the Id as its text.
        if (Id.equals("")) {
            //連携なしビュー
            layoutToRegister.setVisibility(View.VISIBLE);
            layoutRegistered.setVisibility(View.GONE);
        } else {
            //連携済みビュー
            layoutToRegister.setVisibility(View.GONE);
            layoutRegistered.setVisibility(View.VISIBLE);
            textId.setText(Id);
        }

    }//updateRegisteredView


    /**
     * 便変換情報、プレゼントコードの取得
     */
    private void fetchPresentCodeList() {

        // Same request pattern as fetchExternalLinkInfo, but only the 2000 status is acted on.
        final Dialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        ((ProgressDialog) progressDialog).setMessage("読み込み中…");
        progressDialog.show();

        //リクエスト
        final String URL = "https://api.shop-app.example/user/present_cd_list";
        final Map<String, String> headers = new HashMap<>();
        //uuid
        headers.put("x-uuid", AppUtils.getUuid(context));
        //X-ACCESS-TOKEN追加
        headers.put("x-access-token", AppUtils.getAccessToken(context));
        final JSONObject jsonObject = new JSONObject();

        //リクエストを追加（1 = POST）
        RequestManager.getInstance(context).addRequest(new StringRequest(1, URL,
                // 成功時リスナー
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        //ログ出力
                        LogUtil.logDebug("volleySuccess", "URL=" + URL);
                        LogUtil.logDebug("response", response);

                        if ((progressDialog != null) && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        JSONObject jsonObjectRes;
                        try {
                            jsonObjectRes = new JSONObject(response);

                            //ステータスコード
                            int statusCode = jsonObjectRes.getJSONObject("return_info").getInt("status_code");
                            // Any other status is ignored without a message, and no history
                            // container is shown.
                            if (statusCode == 2000) {

                                //もらったデータ
                                Log.d("もらった", String.valueOf(jsonObjectRes));

                                // optJSONArray returns null when the key is missing or not an
                                // array. A missing or empty history therefore leaves both history
                                // containers untouched.
                                JSONArray jsonArray = jsonObjectRes.optJSONArray("ilumine_link_present_cd_history");
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    ArrayList<MileHistory> historyItems;
                                    historyItems = MileHistory.fromJsonArray(jsonArray, 7);
                                    //連携していないとき
                                    if (layoutToRegister.getVisibility() == View.VISIBLE) {

                                        // This container is used while the register layout is
                                        // visible, as set earlier by updateRegisteredView.
                                        // removeAllViews drops rows from any previous call before
                                        // the new ones are added.
                                        LinearLayout layoutHistory = rootView.findViewById(R.id.layout_history_ilumine);
                                        layoutHistory.setVisibility(View.VISIBLE);
                                        layoutHistory.removeAllViews();

                                        for (int i = 0; i < historyItems.size(); i++) {
                                            MileHistory mileHistory = historyItems.get(i);
                                            View view = HistoryItemViews.create(context, mileHistory, 7);
                                            layoutHistory.addView(view);
                                        }
                                    } else {
                                        //連携しているとき
                                        LinearLayout layoutHistory = rootView.findViewById(R.id.layout_history_ilumine_linked);
                                        // Otherwise the same rows go into the linked layout's
                                        // container. Each container becomes visible only when it
                                        // receives rows.
                                        layoutHistory.setVisibility(View.VISIBLE);
                                        layoutHistory.removeAllViews();

                                        for (int i = 0; i < historyItems.size(); i++) {
                                            MileHistory mileHistory = historyItems.get(i);
                                            View view = HistoryItemViews.create(context, mileHistory, 7);
                                            layoutHistory.addView(view);
                                        }
                                    }
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        }
                    }
                },
                // エラー時リスナー
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        //ログ出力
                        LogUtil.logDebug("volleyError", "URL=" + URL);

                        AppUtils.showNetworkError(context);
                        if ((progressDialog != null) && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }) {
            // ヘッダ情報追加
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> _headers = new HashMap<>();
                _headers.putAll(super.getHeaders());
                _headers.putAll(headers);
                return _headers;
            }

            // POSTデータ追加
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("data", jsonObject.toString());
                return params;

            }
        });


    }//fetchPresentCodeList


    /**
     * 外部ID連携解除
     */
    private void deleteLinkInfo() {

        // Called only from onUnlinkConfirmed and from its own maintenance retry.
        final Dialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        ((ProgressDialog) progressDialog).setMessage("読み込み中…");
        progressDialog.show();

        //リクエスト
        final String URL = "https://api.shop-app.example/user/delete_ilumine_info";
        final Map<String, String> headers = new HashMap<>();
        //uuid
        headers.put("x-uuid", AppUtils.getUuid(context));

        //X-ACCESS-TOKEN追加
        headers.put("x-access-token", AppUtils.getAccessToken(context));
        final JSONObject jsonObject = new JSONObject();

        //リクエストを追加（1 = POST）
        RequestManager.getInstance(context).addRequest(new StringRequest(1, URL,
                // 成功時リスナー
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        //ログ出力
                        LogUtil.logDebug("volleySuccess", "URL=" + URL);
                        LogUtil.logDebug("response", response);

                        if ((progressDialog != null) && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        JSONObject jsonObjectRes;
                        try {
                            jsonObjectRes = new JSONObject(response);

                            //ステータスコード
                            int statusCode = jsonObjectRes.getJSONObject("return_info").getInt("status_code");

                            if (statusCode == 2000) {
                                //正しく解除された場合
                                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                                // The user cannot close this dialog with back or an outside tap,
                                // so OK is the only way on. OK closes the activity instead of
                                // refreshing this screen.
                                alertDialogBuilder.setCancelable(false);
                                alertDialogBuilder.setMessage("連携を解除しました。");

                                alertDialogBuilder.setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                            //activityを終了してスライドで消す
                                            getActivity().finish();
                                            // Always slides down here, whatever
                                            // KEY_TRANSITION_MODE holds, unlike onCloseClicked.
                                            getActivity().overridePendingTransition(0, R.anim.activity_slide_down_out);
                                        }//onClick
                                    });//setPositiveButton

                                final AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();

                            } else if (statusCode == 5031) {
                                //メンテナンス（許容範囲）
                                String url = jsonObjectRes.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                                // The retry callback calls deleteLinkInfo again without asking for
                                // confirmation a second time.
                                displayMaintenanceDialog(url, dialog -> deleteLinkInfo());
                            } else {
                                //エラー（メッセージを表示）
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                                String title = jsonObjectRes.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String message = jsonObjectRes.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                AppUtils.showAlertDialog(context, title, message);                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        }

                    }
                },
                // エラー時リスナー
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        //ログ出力
                        LogUtil.logDebug("volleyError", "URL=" + URL);

                        AppUtils.showNetworkError(context);
                        if ((progressDialog != null) && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                    }
                }) {
            // ヘッダ情報追加
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> _headers = new HashMap<>();
                _headers.putAll(super.getHeaders());
                _headers.putAll(headers);
                return _headers;
            }

            // POSTデータ追加
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("data", jsonObject.toString());
                return params;
            }
        });

    }//deleteLinkInfo


    /**
     * 外部ID連携
     */
    void updateLinkInfo(String mailAddress, String pass, String presentCd) {


        // Package-private because LinkClickListener calls it. Its maintenance retry also calls it
        // again.
        final Dialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        ((ProgressDialog) progressDialog).setMessage("読み込み中…");
        progressDialog.show();

        //リクエスト
        final String URL = "https://api.shop-app.example/user/update_ilumine_info";
        final Map<String, String> headers = new HashMap<>();

        //uuid
        headers.put("x-uuid", AppUtils.getUuid(context));

        //X-ACCESS-TOKEN追加
        headers.put("x-access-token", AppUtils.getAccessToken(context));
        final JSONObject jsonObject = new JSONObject();
        //画面id追加
        try {

            // The body nests three objects: app_input_info with the screen id, user_link_master
            // with the mail address and password, and present_cd_master with the present code.
            JSONObject appJson = new JSONObject();
            appJson.put("gamen_id", Screen.GAMEN_ILUMINE_RENKEI.getValue());
            jsonObject.put("app_input_info", appJson);

            JSONObject linkMasterJson = new JSONObject();
            linkMasterJson.put("ilumine_mail_address", mailAddress);
            linkMasterJson.put("x_ilumine_password", pass);
            jsonObject.put("user_link_master", linkMasterJson);

            JSONObject presentCdJson = new JSONObject();
            presentCdJson.put("present_cd", presentCd);
            jsonObject.put("present_cd_master", presentCdJson);

        } catch (JSONException e) {
            // If building fails, the request still goes out with whatever keys were added before
            // the exception.
            e.printStackTrace();
        }

        //リクエストを追加（1 = POST）
        RequestManager.getInstance(context).addRequest(new StringRequest(1, URL,
                // 成功時リスナー
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        //ログ出力
                        LogUtil.logDebug("volleySuccess", "URL=" + URL);
                        LogUtil.logDebug("response", response);

                        if ((progressDialog != null) && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        JSONObject jsonObjectRes;
                        try {
                            jsonObjectRes = new JSONObject(response);

                            //ステータスコード
                            int statusCode = jsonObjectRes.getJSONObject("return_info").getInt("status_code");

                            if (statusCode == 2000) {
                                //正しく連携された場合

                                //メッセージ表示
                                String completedMessage = "正しく連携されました。";

                                //ステータスメッセージが返ってきた場合
                                String returnStatusMessage = jsonObjectRes.getJSONObject("present_cd_master").getString("return_message");
                                // getString throws rather than returning null when
                                // present_cd_master or return_message is missing, so that case
                                // reaches the catch. A non-empty message is added on a new line:
                                // for return_message X, the text becomes the fixed success
                                // sentence, a line break, then X.
                                if (returnStatusMessage != null && !returnStatusMessage.equals("")) {
                                    completedMessage += "\n";
                                    completedMessage += returnStatusMessage;
                                }

                                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                                // The user cannot cancel this dialog, so OK is the only exit, and
                                // it finishes the activity with the downward slide.
                                alertDialogBuilder.setCancelable(false);
                                alertDialogBuilder.setMessage(completedMessage);

                                alertDialogBuilder.setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                                //activityを終了してスライドで消す
                                                getActivity().finish();
                                                getActivity().overridePendingTransition(0, R.anim.activity_slide_down_out);
                                            }
                                        });//setPositiveButton

                                final AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();

                            } else if (statusCode == 5031) {
                                //メンテナンス（許容範囲）
                                String url = jsonObjectRes.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                                // The retry reuses the captured mail address, password and present
                                // code instead of rereading the fields, so edits made in the
                                // meantime are not sent.
                                displayMaintenanceDialog(url, dialog -> updateLinkInfo(mailAddress, pass, presentCd));
                            } else {

                                //エラー（メッセージを表示）
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                                String title = jsonObjectRes.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String message = jsonObjectRes.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                AppUtils.showAlertDialog(context, title, message);

                                // Only status 4004 clears the mail and password fields and focuses
                                // the mail field. The present code is kept, and the alert above is
                                // shown for every error status.
                                if (statusCode == 4004) {
                                    //失敗時入力をリセットする
                                    emailField.setText("");
                                    passwordField.setText("");

                                    // 失敗時フォーカスを当てる
                                    emailField.requestFocus();
                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        }

                    }
                },
                // エラー時リスナー
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        //ログ出力
                        LogUtil.logDebug("volleyError", "URL=" + URL);

                        AppUtils.showNetworkError(context);
                        if ((progressDialog != null) && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                    }
                }) {

            // ヘッダ情報追加
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> _headers = new HashMap<>();
                _headers.putAll(super.getHeaders());
                _headers.putAll(headers);
                return _headers;
            }

            // POSTデータ追加
            @Override
            protected Map<String, String> getParams() {
                // Same single data parameter as the other requests, here holding the three nested
                // objects built above.
                Map<String, String> params = new HashMap<>();
                params.put("data", jsonObject.toString());
                return params;
            }
        });

    }//updateLinkInfo
}//AccountLinkFragment
