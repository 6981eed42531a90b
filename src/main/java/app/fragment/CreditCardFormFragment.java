/*
 * This form screen links a credit card for mile accrual, registers a card for web payment, or does
 * both, and can remove either one. onCreateView wires the views, and each onResume fetches the
 * current link state. The action button validates the inputs and then starts a callback chain:
 * fetch the card auth settings, get a one-time token from the token API, and post the link or
 * registration to the server. CardLinkResponseListener and PaymentCardResponseListener handle
 * those replies. All requests share progressDialog, and paymentCardRegistered and
 * presentCodeMessage carry state from the link step to the registration step.
 */
package app.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.validation.DigitCountRule;
import app.validation.MaxLengthRule;
import app.validation.PhoneNumberRule;
import app.validation.RequiredRule;
import app.validation.Validator;
import app.validation.ValidationRules;

import app.listener.CardExpirationListener;
import ui.payment.CardExpirationDialog;

import app.dialog.DialogHelper;
import app.view.HistoryItemViews;

import app.model.MileHistory;
import app.util.AppUtils;
import app.util.LogUtil;
import app.util.RequestManager;
import app.util.Screen;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jp.ne.brinonex.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

public class CreditCardFormFragment
  extends BaseFragment
  implements View.OnFocusChangeListener, CardExpirationListener {
  private final String titleText = "ミモザマイル加算用クレジットカード連携";
  private final String noticeText = "ミモザカードWEB決済サービス用\nクレジットカード登録";

  private final String linkSuccessMessage = "連携に成功しました。";
  private final String linkFailureMessage = "連携に失敗しました。";
  private final String registerSuccessPrefix = "登録に成功しました。\n\n";
  private final String registerFailureMessage = "登録に失敗しました。";

  /**
   * Shared by every request here and by both response listener classes. A request creates one only
   * when none is showing, and the reply or error handlers dismiss it.
   */
  ProgressDialog progressDialog;
  /**
   * True only after a 2000 reply to requestExternalLinkInfo. While it is false, updateActionButton
   * leaves the action button untouched.
   */
  private boolean hasCardLinked = false;
  /**
   * These mirror the two checkboxes. The checked-change listener in setupClickListeners keeps them
   * in step, and the update*View methods clear them when the server reports that the card is
   * already linked or registered.
   */
  private boolean creditLinkChecked = false;
  private boolean paymentRegisterChecked = false;
  /**
   * Set only when validateCardNumber passes. Both token requests, the card hash and the
   * last-four-digit logic read it.
   */
  private String cardNumber;
  /**
   * Set only by onExpirationSelected and 0 until a date is picked. They are also handed back to the picker as
   * its starting value.
   */
  private int expiryMonth;
  private int expiryYear;
  /**
   * Set only when validateSecurityCode passes; both token requests send it.
   */
  private String securityCode;

  private EditText cardNumberEdit;
  private TextView expiryButton;
  private EditText securityCodeEdit;
  private EditText campaignCodeEdit;
  private EditText cardHolderEdit;
  private TextView cardNumberError;
  private TextView expiryError;
  private TextView securityCodeError;
  private TextView cardHolderError;
  private LinearLayout rootLayout;
  private LinearLayout creditLinkLayout;
  private CheckBox creditLinkCheckBox;
  private TextView creditLinkText;
  private LinearLayout paymentRegisterLayout;
  private CheckBox paymentRegisterCheckBox;
  private TextView paymentRegisterText;
  private LinearLayout linkedCardLayout;
  private TextView linkedCardNumberText;
  private TextView unlinkButton;
  private LinearLayout registeredCardLayout;
  private TextView registeredCardNumberText;
  private TextView unregisterButton;
  private TextView actionButton;
  private View rootView;
  /**
   * Set only when validateCardHolder passes. That check runs only when registration is checked,
   * and registration is the only flow that reads this value.
   */
  private String cardHolderName;

  // サーバーから取得したクレジットカード連携状態を画面に反映
  private void updateCreditLinkView(boolean isLinked) {
    if (isLinked) {
      // 連携済みの場合：チェックボックスを非表示・非活性に
      creditLinkLayout.setVisibility(View.GONE);
      creditLinkCheckBox.setEnabled(false);
      // setChecked(false) fires the checked-change listener only if the box was checked, so the
      // flag is also cleared directly to cover the already-unchecked case.
      creditLinkCheckBox.setChecked(false);
      creditLinkChecked = false;
      creditLinkLayout.setEnabled(false);
      creditLinkText.setEnabled(false);
      // 連携済みカード（表示）
      linkedCardLayout.setVisibility(View.VISIBLE);
    } else {
      // 未連携の場合：チェックボックス表示
      creditLinkLayout.setVisibility(View.VISIBLE);
      // The checked state is left as it was, so a selection made before a refresh survives it.
      creditLinkCheckBox.setEnabled(true);

      creditLinkLayout.setEnabled(true);
      creditLinkText.setEnabled(true);
      // 連携済みカード（非表示）
      linkedCardLayout.setVisibility(View.GONE);
    }
  }

  // サーバーから取得したクレジットカード支払登録状態を画面に反映
  private void updatePaymentRegisterView(boolean isRegistered) {
    if (isRegistered) {
      // 登録済みの場合：チェックボックスを非表示・非活性に
      paymentRegisterLayout.setVisibility(View.GONE);
      paymentRegisterCheckBox.setEnabled(false);
      // As in the link view, the flag is cleared directly because setChecked(false) does not call
      // the listener when the box was already unchecked.
      paymentRegisterCheckBox.setChecked(false);
      paymentRegisterChecked = false;

      paymentRegisterLayout.setEnabled(false);
      paymentRegisterText.setEnabled(false);
      // 登録済みカード（表示）
      registeredCardLayout.setVisibility(View.VISIBLE);
    } else {
      // 未登録の場合：チェックボックス表示
      paymentRegisterLayout.setVisibility(View.VISIBLE);
      paymentRegisterCheckBox.setEnabled(true);

      paymentRegisterLayout.setEnabled(true);
      paymentRegisterText.setEnabled(true);
      // 登録済みカード（非表示）
      registeredCardLayout.setVisibility(View.GONE);
    }
  }

  // 「決定」ボタンの活性化／非活性化
  private void updateActionButton() {
    // Example: creditLinkChecked false and paymentRegisterChecked true enables the button, while
    // both false disables it. Before the first 2000 link-state reply, the button keeps whatever
    // state the layout gave it.
    if (hasCardLinked) {
      actionButton.setEnabled(creditLinkChecked || paymentRegisterChecked);
    }
  }

  /**
   * Called on every onResume. Each setter replaces the previous listener, so repeated calls do not
   * stack handlers.
   */
  private void setupClickListeners() {
    creditLinkLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Toggling here fires checkBoxListener, which updates the flags. This block only switches
        // the row between its checked and unchecked look.
        creditLinkCheckBox.setChecked(!creditLinkCheckBox.isChecked());
        if (creditLinkCheckBox.isChecked()) {
          creditLinkLayout.setBackgroundResource(R.drawable.checkbox_background_checked_ellipse);
          creditLinkText.setTextColor(getResources().getColorStateList(R.color.checkbox_background_checked_ellipse_text_color));
        } else {
          creditLinkLayout.setBackgroundResource(R.drawable.checkbox_background_ellipse);
          creditLinkText.setTextColor(getResources().getColorStateList(R.color.checkbox_background_ellipse_text_color));
        }
      }
    });
    paymentRegisterLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        paymentRegisterCheckBox.setChecked(!paymentRegisterCheckBox.isChecked());
        if (paymentRegisterCheckBox.isChecked()) {
          paymentRegisterLayout.setBackgroundResource(R.drawable.checkbox_background_checked_ellipse);
          paymentRegisterText.setTextColor(getResources().getColorStateList(R.color.checkbox_background_checked_ellipse_text_color));
        } else {
          paymentRegisterLayout.setBackgroundResource(R.drawable.checkbox_background_ellipse);
          paymentRegisterText.setTextColor(getResources().getColorStateList(R.color.checkbox_background_ellipse_text_color));
        }
      }
    });
    // One listener serves both boxes and tells them apart by view id. An unknown id returns before
    // updateActionButton runs.
    CompoundButton.OnCheckedChangeListener checkBoxListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        int id = compoundButton.getId();
        // The campaign code row is visible only while linking is selected, and the card holder row
        // only while registering is selected. Each is the extra input its flow sends.
        if (id == R.id.checkbox_credit_card_link) {
          // クレジットカード連携チェックボックス
          rootView.findViewById(R.id.layout_campaign_code)
            .setVisibility(isChecked ? View.VISIBLE : View.GONE);
          creditLinkChecked = isChecked;
        } else if (id == R.id.checkbox_payment_card_register) {
          // クレジットカード登録チェックボックス
          rootView.findViewById(R.id.layout_card_holder)
            .setVisibility(isChecked ? View.VISIBLE : View.GONE);
          paymentRegisterChecked = isChecked;
        } else {
          return;
        }
        updateActionButton();
      }
    };
    creditLinkCheckBox.setOnCheckedChangeListener(checkBoxListener);
    paymentRegisterCheckBox.setOnCheckedChangeListener(checkBoxListener);
  }


  /**
   * Set from getActivity() in onCreateView. Every request, dialog and helper call below uses it,
   * so none of them should run before the view has been created.
   */
  Context context;

  @Override
  public void onPause() {
    // Closes a progress dialog left open by an unfinished request. Reply handlers check
    // isShowing() before dismissing, so a later reply does not dismiss it twice.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    super.onPause();
  }

  /**
   * requestCardAuthInfo resets it to empty, CardLinkResponseListener fills it from the link reply,
   * and PaymentCardResponseListener appends it to the link-success dialog in the combined flow.
   */
  String presentCodeMessage;

  /**
   * プレゼントコード履歴一覧取得
   */
  private void requestPresentCodeList() {
    // ダイアログの表示
    if (progressDialog == null || !progressDialog.isShowing()) {
      // A dialog that is already showing is reused, so chained requests keep one spinner on screen
      // instead of stacking several.
      progressDialog = new ProgressDialog(context);
      progressDialog.setCancelable(false);
      progressDialog.setMessage("読み込み中…");
      progressDialog.show();
    }
    String uuid = AppUtils.getUuid(context);
    String accessToken = AppUtils.getAccessToken(context);
    // These two entries are merged into the request headers by getHeaders below.
    Map<String, String> header = new HashMap<>();
    header.put("x-uuid", uuid);
    header.put("x-access-token", accessToken);
    JSONObject jsonParams = new JSONObject();

    String requestURL = "https://api.mimosa.example/user/present_cd_list";
    RequestManager.getInstance(context).addRequest(new StringRequest(Request.Method.POST, requestURL,
      new Response.Listener<String>() {
       @Override
       public void onResponse(String response) {
        // リクエストが成功したときの処理
        LogUtil.logDebug("volleySuccess", "URL=" + requestURL);
        LogUtil.logDebug("response", response);
        // ダイアログを閉じる
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
        JSONObject jo;
        try {
          jo = new JSONObject(response);
          // Other status codes, and a missing or empty history array, leave the history section as
          // it was and show no message.
          if (jo.getJSONObject("return_info").getInt("status_code") == 2000) {
            // optJSONArray returns null when the key is absent or not an array, and the null check
            // covers that case.
            JSONArray presentCdHistory = jo.optJSONArray("credit_link_present_cd_history");
            if (presentCdHistory != null && presentCdHistory.length() > 0) {
              ArrayList<MileHistory> historyList = MileHistory.fromJsonArray(presentCdHistory, 7);
              LinearLayout todayLayout = (LinearLayout) rootView.findViewById(R.id.layout_present_code_history);
              todayLayout.setVisibility(View.VISIBLE);
              // Old rows are removed first because this list is fetched again after every
              // link-state refresh. Without this, entries would repeat.
              todayLayout.removeAllViews();
              for (int i = 0; i < historyList.size(); i++) {
                MileHistory item = historyList.get(i);
                View publicView = HistoryItemViews.create(context, item, 9);
                todayLayout.addView(publicView);
              }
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
        // リクエストがエラーになったときの処理
        LogUtil.logDebug("volleyError", "URL=" + requestURL);
        AppUtils.showNetworkError(context);
        // ダイアログを閉じる
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
      }
    }) {
      // Volley's default headers are copied first and x-uuid and x-access-token are added after
      // them, so these two override any default with the same key.
      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        Map<String, String> superHeaders = super.getHeaders();
        headers.putAll(superHeaders);
        headers.putAll(header);
        return headers;
      }

      // The JSON is sent as a single form field named data. For this call the object is empty.
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("data", jsonParams.toString());
        return params;
      }
    });
  }

  /**
   * 外部連携状態取得
   */
  void requestExternalLinkInfo() {
    // ダイアログの表示
    if (progressDialog == null || !progressDialog.isShowing()) {
      progressDialog = new ProgressDialog(context);
      progressDialog.setCancelable(false);
      progressDialog.setMessage("読み込み中…");
      progressDialog.show();
    }
    // Cleared before the request, so the action button is not re-evaluated against stale state
    // until a 2000 reply sets it again.
    hasCardLinked = false;

    String uuid = AppUtils.getUuid(context);
    String accessToken = AppUtils.getAccessToken(context);
    Map<String, String> header = new HashMap<String, String>();
    header.put("x-uuid", uuid);
    header.put("x-access-token", accessToken);
    JSONObject jsonParams = new JSONObject();

    String requestURL = "https://api.mimosa.example/user/external_link_info";
    RequestManager.getInstance(context).addRequest(new StringRequest(Request.Method.POST, requestURL,
      new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
          // リクエストが成功したときの処理
          LogUtil.logDebug("volleySuccess", "URL=" + requestURL);
          LogUtil.logDebug("response", response);
          // ダイアログを閉じる
          if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
          JSONObject jo;
          try {
            jo = new JSONObject(response);
            // A reply without return_info.status_code throws and ends in the catch with the
            // network error.
            int statusCode = jo.getJSONObject("return_info").getInt("status_code");
            if (statusCode == 2000) {
              hasCardLinked = true;
              JSONObject userLink = jo.getJSONObject("user_link_master");
              // optString yields an empty string when the key is missing, so a missing value and
              // an empty value both select the unlinked or unregistered view.
              String cardNumber = userLink.optString("credit_card_no_last4digits");
              String paymentCardNumber = userLink.optString("payment_credit_card_no_last4digits");
              if (cardNumber != null && !cardNumber.isEmpty()) {
                // Only the last four digits come from the server; the masked prefix is fixed text.
                linkedCardNumberText.setText("●●●● ●●●● ●●●● " + cardNumber);
                updateCreditLinkView(true);
              } else {
                updateCreditLinkView(false);
              }
              if (paymentCardNumber != null && !paymentCardNumber.isEmpty()) {
                registeredCardNumberText.setText("●●●● ●●●● ●●●● " + paymentCardNumber);
                updatePaymentRegisterView(true);
              } else {
                updatePaymentRegisterView(false);
              }
              // Runs after both views are updated, so it sees the flags they may have just
              // cleared.
              updateActionButton();
              // The history list is fetched only after the link state has loaded with 2000, which
              // chains the two requests.
              requestPresentCodeList();
            } else if (statusCode == 5031) {
              // メンテナンス表示（閉じたら再度リクエスト）
              String url = jo.getJSONObject("return_info").getJSONObject("display_error").getString("url");
              // Dismissing the maintenance dialog calls this method again. It keeps repeating
              // while the server answers 5031.
              displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                  // 再度外部連携状態取得を呼び出す
                  requestExternalLinkInfo();
                }
              });
            } else {
              LogUtil.logDebug("statusCode", String.valueOf(statusCode));
              // エラーアラートを表示
              String title = jo.getJSONObject("return_info").getJSONObject("display_error").getString("title");
              String message = jo.getJSONObject("return_info").getJSONObject("display_error").getString("message");
              AppUtils.showAlertDialog(context, title, message);
            }
          } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showNetworkError(context);
          }
        }
      }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        // リクエストがエラーになったときの処理
        LogUtil.logDebug("volleyError", "URL=" + requestURL);
        AppUtils.showNetworkError(context);
        // ダイアログを閉じる
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
      }
    }) {
      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        Map<String, String> superHeaders = super.getHeaders();
        headers.putAll(superHeaders);
        headers.putAll(header);
        return headers;
      }

      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("data", jsonParams.toString());
        return params;
      }
    });
  }

  /**
   * カード認証情報取得
   */
  private void requestCardAuthInfo() {
    // ダイアログの表示
    if (progressDialog == null || !progressDialog.isShowing()) {
      progressDialog = new ProgressDialog(context);
      progressDialog.setCancelable(false);
      progressDialog.setMessage("読み込み中…");
      progressDialog.show();
    }

    // ヘッダとパラメータの構成
    String uuid = AppUtils.getUuid(context);
    String accessToken = AppUtils.getAccessToken(context);
    Map<String, String> header = new HashMap<String, String>();
    header.put("x-uuid", uuid);
    header.put("x-access-token", accessToken);
    JSONObject jsonParams = new JSONObject();
    // リクエストのURL
    String requestURL = "https://api.mimosa.example/other/card_auth_info";
    RequestManager.getInstance(context).addRequest(new StringRequest(Request.Method.POST, requestURL,
      new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
          // リクエストが成功したときの処理
          LogUtil.logDebug("volleySuccess", "URL=" + requestURL);
          LogUtil.logDebug("response", response);
          // ダイアログを閉じる
          if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
          JSONObject jo;
          try {
            jo = new JSONObject(response);
            int statusCode = jo.getJSONObject("return_info").getInt("status_code");
            // Both fields are reset on every successful reply, so an earlier run cannot leave the
            // combined flag or an old present-code message behind.
            if (statusCode == 2000) {
              paymentCardRegistered = false;
              presentCodeMessage = "";
              // 後続する処理を行う
              if (creditLinkChecked && paymentRegisterChecked) {
                // ①連携と登録の両方が選択されたら連携→登録の順に実施
                paymentCardRegistered = true;
                // The combined case starts with the link. CardLinkResponseListener reads
                // paymentCardRegistered and starts registration only after the link reply returns
                // 2000. If neither box is checked, no follow-up request is sent.
                requestCardToken(jo.getJSONObject("card_auth_info"), jo.getJSONObject("card_hash_info"));
              } else if (creditLinkChecked) {
                // ②連携のみが選択されたら連携のみ実施
                requestCardToken(jo.getJSONObject("card_auth_info"), jo.getJSONObject("card_hash_info"));
              } else if (paymentRegisterChecked)  {
                // ③登録のみが選択されたら登録のみ実施
                requestPaymentCardToken(jo.getJSONObject("card_auth_info"), jo.getJSONObject("card_hash_info"));
              }
            } else if (statusCode == 5031) {
              // メンテナンス表示（閉じたら再度リクエスト）
              String url = jo.getJSONObject("return_info").getJSONObject("display_error").getString("url");
              // Dismissing the dialog fetches the auth settings again. The checkbox flags are read
              // at that moment, not at the first attempt.
              displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                  // 再度クレジットカード認証情報取得を呼び出す
                  requestCardAuthInfo();
                }
              });
            } else {
              // エラーアラートを表示
              LogUtil.logDebug("statusCode", String.valueOf(statusCode));
              String title = jo.getJSONObject("return_info").getJSONObject("display_error").getString("title");
              String message = jo.getJSONObject("return_info").getJSONObject("display_error").getString("message");
              AppUtils.showAlertDialog(context, title, message);
              // ダイアログを閉じる
              if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
              }
            }
          } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showNetworkError(context);
            // ダイアログを閉じる
            if (progressDialog != null && progressDialog.isShowing()) {
              progressDialog.dismiss();
            }
          }
        }
      }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        // リクエストがエラーになったときの処理
        LogUtil.logDebug("volleyError", "URL=" + requestURL);
        AppUtils.showNetworkError(context);
        // ダイアログを閉じる
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
      }
    }) {
      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        Map<String, String> superHeaders = super.getHeaders();
        headers.putAll(superHeaders);
        headers.putAll(header);
        return headers;
      }

      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("data", jsonParams.toString());
        return params;
      }
    });
  }

  /**
   * トークン取得
   */
  private void requestCardToken(final JSONObject cardAuth, final JSONObject cardHash) {
    // ダイアログの表示
    if (progressDialog == null || !progressDialog.isShowing()) {
      progressDialog = new ProgressDialog(context);
      progressDialog.setCancelable(false);
      progressDialog.setMessage("読み込み中…");
      progressDialog.show();
    }

    // ヘッダとパラメータの構成
    try {
      // The URL and key of the external token API come from the card_auth_info object. A missing
      // token_api_url or token_api_key throws into the outer catch, which still reports a failure
      // to the server.
      JSONObject params = new JSONObject();
      String url;
      url = cardAuth.getString("token_api_url");
      params.put("token_api_key", cardAuth.getString("token_api_key"));
      params.put("card_number", cardNumber);
      // Both parts are zero-padded: month 3 and year 7 give 03/07. Both are 0 if no date was ever
      // picked, but validateExpiry blocks that case before the chain starts.
      params.put("card_expire", String.format("%02d", expiryMonth) + "/" + String.format("%02d", expiryYear));
      params.put("security_code", securityCode);
      params.put("lang", "ja");
      // This uses the cached RequestManager instance and a raw JSON body (getBody and
      // getBodyContentType below), instead of the data form field the app's own API calls use.
      RequestManager.getCachedInstance(context).addCachedRequest(new StringRequest(Request.Method.POST, url,
        new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            // Every outcome ends in requestUpdateCreditLink with a map of status, message and
            // card_one_time_token: success, a non-success status, unparsable JSON, a network error
            // or a setup error. So the server hears the result either way.
            try {
              JSONObject joError = new JSONObject(response);
              // The token stays empty unless status is exactly success. A non-success status
              // passes the API's own message on.
              String cardToken = "";
              if (joError.getString("status").equals("success")) {
                cardToken = joError.getString("token");
              }
              Map<String, String> result = new HashMap<String, String>();
              result.put("status", joError.getString("status"));
              result.put("message", joError.getString("message"));
              result.put("card_one_time_token", cardToken);
              // カード番号ハッシュ化処理
              Map<String, String> hash = AppUtils.computeCardHash(cardNumber, cardHash);
              requestUpdateCreditLink(result, hash, cardAuth, cardHash);
            } catch (JSONException e1) {
              // エラーメッセージを作成
              String message = LogUtil.describeException(e1, "トークンの取得に失敗しました。");
              Map<String, String> result = new HashMap<String, String>();
              result.put("status", "failure");
              result.put("message", message);
              result.put("card_one_time_token", "");
              // カード番号ハッシュ化処理
              Map<String, String> hash = AppUtils.computeCardHash(cardNumber, cardHash);
              requestUpdateCreditLink(result, hash, cardAuth, cardHash);
            }
          }
        }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          // エラーメッセージを作成
          String message = LogUtil.describeCaller(error, "トークンの取得に失敗しました。");
          Map<String, String> result = new HashMap<String, String>();
          result.put("status", "failure");
          result.put("message", message);
          result.put("card_one_time_token", "");
          // カード番号ハッシュ化処理
          Map<String, String> hash = AppUtils.computeCardHash(cardNumber, cardHash);
          requestUpdateCreditLink(result, hash, cardAuth, cardHash);
        }
      }) {
        @Override
        public byte[] getBody() {
          // String.getBytes() without arguments uses the platform default charset, which is UTF-8
          // on Android.
          return params.toString().getBytes();
        }

        @Override
        public String getBodyContentType() {
          return "application/json";
        }
      });
    } catch (JSONException e) {
      // エラーメッセージを作成
      String message = LogUtil.describeException(e, "トークンの取得に失敗しました。");
      Map<String, String> result = new HashMap<String, String>();
      result.put("status", "failure");
      result.put("message", message);
      result.put("card_one_time_token", "");
      // カード番号ハッシュ化処理
      Map<String, String> hash = AppUtils.computeCardHash(cardNumber, cardHash);
      requestUpdateCreditLink(result, hash, cardAuth, cardHash);
    }
  }

  // 連携と登録の両方を実施中かどうか
  boolean paymentCardRegistered = false;

  /**
   * 支払用カード情報トークン取得
   */
  void requestPaymentCardToken(final JSONObject cardAuth, final JSONObject cardHash) {
    // ダイアログの表示
    if (progressDialog == null || !progressDialog.isShowing()) {
      progressDialog = new ProgressDialog(context);
      progressDialog.setCancelable(false);
      progressDialog.setMessage("読み込み中…");
      progressDialog.show();
    }
    // ヘッダとパラメータの構成
    try {
      JSONObject params = new JSONObject();
      String url;
      url = cardAuth.getString("token_api_url");
      // Uses the same token API URL as the link flow, but sends the payment key and the card
      // holder name as well.
      params.put("token_api_key", cardAuth.getString("payment_token_api_key"));
      params.put("card_number", cardNumber);
      params.put("card_expire", String.format("%02d", expiryMonth) + "/" + String.format("%02d", expiryYear));
      params.put("security_code", securityCode);
      params.put("cardholder_name", cardHolderName);
      params.put("lang", "ja");
      RequestManager.getCachedInstance(context).addCachedRequest(new StringRequest(Request.Method.POST, url,
        new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            // As in the link flow, parse failures, network errors and setup errors are all packed
            // into a failure map and still reported through requestUpdatePaymentCard.
            try {
              JSONObject joError = new JSONObject(response);
              String cardToken = "";
              if (joError.getString("status").equals("success")) {
                cardToken = joError.getString("token");
              }
              Map<String, String> result = new HashMap<String, String>();
              result.put("status", joError.getString("status"));
              result.put("message", joError.getString("message"));
              result.put("card_one_time_token", cardToken);
              // カード番号ハッシュ化処理
              Map<String, String> hash = AppUtils.computeCardHash(cardNumber, cardHash);
              requestUpdatePaymentCard(result, hash);
            } catch (JSONException e1) {
              // エラーメッセージを作成
              String message = LogUtil.describeException(e1, "トークンの取得に失敗しました。");
              Map<String, String> result = new HashMap<String, String>();
              result.put("status", "failure");
              result.put("message", message);
              result.put("card_one_time_token", "");
              // カード番号ハッシュ化処理
              Map<String, String> hash = AppUtils.computeCardHash(cardNumber, cardHash);
              requestUpdatePaymentCard(result, hash);
            }
          }
        }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          // エラーメッセージを作成
          String message = LogUtil.describeCaller(error, "トークンの取得に失敗しました。");
          Map<String, String> result = new HashMap<String, String>();
          result.put("status", "failure");
          result.put("message", message);
          result.put("card_one_time_token", "");
          // カード番号ハッシュ化処理
          Map<String, String> hash = AppUtils.computeCardHash(cardNumber, cardHash);
          requestUpdatePaymentCard(result, hash);
        }
      }) {
        @Override
        public byte[] getBody() {
          return params.toString().getBytes();
        }

        @Override
        public String getBodyContentType() {
          return "application/json";
        }
      });
    } catch (JSONException e) {
      // エラーメッセージを作成
      String message = LogUtil.describeException(e, "トークンの取得に失敗しました。");
      Map<String, String> result = new HashMap<String, String>();
      result.put("status", "failure");
      result.put("message", message);
      result.put("card_one_time_token", "");
      // カード番号ハッシュ化処理
      Map<String, String> hash = AppUtils.computeCardHash(cardNumber, cardHash);
      requestUpdatePaymentCard(result, hash);
    }
  }

  // 支払用カードの注意書きの「こちら」にリンクをつける
  private void setupNoticeLinks() {
    TextView noticeText = rootView.findViewById(R.id.text_payment_card_notice5);
    String text = noticeText.getText().toString();
    Map<String, String> links = new HashMap<>();
    links.put("こちら", "https://www.mimosa.example/webpay/#linkShoplist");
    // The map pairs the phrase to be made tappable with its target address.
    // AppUtils.createClickableText builds the styled text from it.
    CharSequence clickableText = AppUtils.createClickableText(context, text, links);
    noticeText.setText(clickableText);

    // The link responds to taps only when the browser package named here is installed and enabled.
    // Otherwise the movement method is cleared and the text stays inert.
    if (AppUtils.isAppInstalled(context, "com.android.chrome")&&AppUtils.isAppEnabled(context, "com.android.chrome")) {
      noticeText.setMovementMethod(LinkMovementMethod.getInstance());
    } else {
      noticeText.setMovementMethod(null);
    }
  }

  /**
   * WEB決済サービス用クレジットカード支払登録情報削除
   */
  private void requestDeletePaymentCard() {
    // ダイアログの表示
    if (progressDialog == null || !progressDialog.isShowing()) {
      progressDialog = new ProgressDialog(context);
      progressDialog.setCancelable(false);
      progressDialog.setMessage("読み込み中…");
      progressDialog.show();
    }

    String uuid = AppUtils.getUuid(context);
    String accessToken = AppUtils.getAccessToken(context);
    Map<String, String> header = new HashMap<String, String>();
    header.put("x-uuid", uuid);
    header.put("x-access-token", accessToken);
    JSONObject jsonParams = new JSONObject();
    try {
      JSONObject info = new JSONObject();
      // The Screen value is sent as gamen_id. If building this throws, the request still goes out
      // with whatever jsonParams holds.
      info.put("gamen_id", Screen.GAMEN_ID_CARD_PAYMENT.getValue());
      jsonParams.put("app_input_info", info);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    String requestURL = "https://api.mimosa.example/user2/delete_payment_credit_info";
    RequestManager.getInstance(context).addRequest(new StringRequest(Request.Method.POST, requestURL,
      new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
          // リクエストが成功したときの処理
          LogUtil.logDebug("volleySuccess", "URL=" + requestURL);
          LogUtil.logDebug("response", response);
          // ダイアログを閉じる
          if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
          JSONObject jo;
          try {
            jo = new JSONObject(response);
            int statusCode = jo.getJSONObject("return_info").getInt("status_code");
            if (statusCode == 2000) {
              // Only the row's click listener sets the checked look. So the row is reset here
              // before the refreshed state shows the register row again.
              paymentRegisterLayout.setBackgroundResource(R.drawable.checkbox_background_ellipse);
              paymentRegisterText.setTextColor(getResources()
                      .getColorStateList(R.color.checkbox_background_ellipse_text_color));
              // The refresh redraws both sections and also reloads the present-code history. The
              // alert is shown without waiting for it.
              requestExternalLinkInfo();
              AppUtils.showAlertDialog(context, "", "ミモザカードWEB決済サービス用クレジットカード登録を解除しました");
            } else if (statusCode == 5031) {
              // メンテナンス表示（閉じたら再度リクエスト）
              String url = jo.getJSONObject("return_info").getJSONObject("display_error").getString("url");
              displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                  // Dismissing the maintenance dialog retries the deletion. This repeats while the
                  // server answers 5031.
                  requestDeletePaymentCard();
                }
              });
            } else {
              LogUtil.logDebug("statusCode", String.valueOf(statusCode));
              // エラーアラートを表示
              String title = jo.getJSONObject("return_info").getJSONObject("display_error").getString("title");
              String message = jo.getJSONObject("return_info").getJSONObject("display_error").getString("message");
              AppUtils.showAlertDialog(context, title, message);
            }
          } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showNetworkError(context);
          }
        }
      }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        // リクエストがエラーになったときの処理
        LogUtil.logDebug("volleyError", "URL=" + requestURL);
        AppUtils.showNetworkError(context);
        // ダイアログを閉じる
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
      }
    }) {
      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        Map<String, String> superHeaders = super.getHeaders();
        headers.putAll(superHeaders);
        headers.putAll(header);
        return headers;
      }

      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("data", jsonParams.toString());
        return params;
      }
    });
  }

  /**
   * クレジットカード連携情報削除
   */
  private void requestDeleteCreditLink() {
    // ダイアログの表示
    if (progressDialog == null || !progressDialog.isShowing()) {
      progressDialog = new ProgressDialog(context);
      progressDialog.setCancelable(false);
      progressDialog.setMessage("読み込み中…");
      progressDialog.show();
    }

    String uuid = AppUtils.getUuid(context);
    String accessToken = AppUtils.getAccessToken(context);
    Map<String, String> header = new HashMap<String, String>();
    header.put("x-uuid", uuid);
    header.put("x-access-token", accessToken);
    JSONObject jsonParams = new JSONObject();

    String requestURL = "https://api.mimosa.example/user/delete_credit_info";
    RequestManager.getInstance(context).addRequest(new StringRequest(Request.Method.POST, requestURL,
      new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
          // リクエストが成功したときの処理
          LogUtil.logDebug("volleySuccess", "URL=" + requestURL);
          LogUtil.logDebug("response", response);
          // ダイアログを閉じる
          if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
          JSONObject jo;
          try {
            jo = new JSONObject(response);
            int statusCode = jo.getJSONObject("return_info").getInt("status_code");
            if (statusCode == 2000) {
              // Restyles the link row for the same reason as the payment deletion: unchecking
              // elsewhere never restyles it.
              creditLinkLayout.setBackgroundResource(R.drawable.checkbox_background_ellipse);
              creditLinkText.setTextColor(getResources()
                      .getColorStateList(R.color.checkbox_background_ellipse_text_color));
              requestExternalLinkInfo();
              AppUtils.showAlertDialog(context, "", "ミモザマイル加算用クレジットカード連携を解除しました");
            } else if (statusCode == 5031) {
              // メンテナンス表示（閉じたら再度リクエスト）
              String url = jo.getJSONObject("return_info").getJSONObject("display_error").getString("url");
              displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                  // Dismissing the maintenance dialog retries the unlink. This repeats while the
                  // server answers 5031.
                  requestDeleteCreditLink();
                }
              });
            } else {
              LogUtil.logDebug("statusCode", String.valueOf(statusCode));
              // エラーアラートを表示
              String title = jo.getJSONObject("return_info").getJSONObject("display_error").getString("title");
              String message = jo.getJSONObject("return_info").getJSONObject("display_error").getString("message");
              AppUtils.showAlertDialog(context, title, message);
            }
          } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showNetworkError(context);
          }
        }
      }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        // リクエストがエラーになったときの処理
        LogUtil.logDebug("volleyError", "URL=" + requestURL);
        AppUtils.showNetworkError(context);
        // ダイアログを閉じる
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
      }
    }) {
      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        Map<String, String> superHeaders = super.getHeaders();
        headers.putAll(superHeaders);
        headers.putAll(header);
        return headers;
      }

      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("data", jsonParams.toString());
        return params;
      }
    });
  }

  /**
   * クレジットカード連携情報設定
   */
  void requestUpdateCreditLink(final Map<String, String> token, final Map<String, String> hash, final JSONObject cardAuth, final JSONObject cardHash) {
    // ダイアログの表示
    if (progressDialog == null || !progressDialog.isShowing()) {
      progressDialog = new ProgressDialog(context);
      progressDialog.setCancelable(false);
      progressDialog.setMessage("読み込み中…");
      progressDialog.show();
    }

    // ヘッダとパラメータの構成
    String uuid = AppUtils.getUuid(context);
    String accessToken = AppUtils.getAccessToken(context);
    Map<String, String> header = new HashMap<String, String>();
    header.put("x-uuid", uuid);
    header.put("x-access-token", accessToken);

    String strStatus = "success";
    String strMessage;
    // Success is reported only if both the token and the local hash succeeded. Example: token
    // success with hash failure gives failure with the hash message. A token status of failure
    // uses the token message, and any other non-success token status falls back to the hash
    // message.
    if (token.get("status").equals("success") && hash.get("status").equals("success")) {
      strMessage = "処理が正常に終了しました。";
    } else {
      strStatus = "failure";
      strMessage = token.get("status").equals("failure") ? token.get("message") : hash.get("message");
    }

    JSONObject jsonParams = new JSONObject();
    try {
      JSONObject info = new JSONObject();
      info.put("status", strStatus);
      info.put("message", strMessage);
      // Empty when no token was obtained; in that case it travels with the failure status.
      info.put("card_one_time_token", token.get("card_one_time_token"));
      info.put("gamen_id", Screen.GAMEN_CARD_RENKEI.getValue());
      jsonParams.put("app_input_info", info);

      JSONObject json = new JSONObject();
      // 4桁未満なら0埋めして下4桁を取り出す
      StringBuffer sb = new StringBuffer();
      // Example: 4111111111111111 skips the loop and yields 1111, and a 3-digit 123 becomes 0123.
      // cardNumber is non-null only after validateCardNumber has passed, which the action button
      // ensures.
      for (int i = cardNumber.length(); i < 4; i++) {
        sb.append("0");
      }
      sb.append(cardNumber);
      String last4Digits = sb.substring(sb.length() - 4);
      json.put("credit_card_no_hash", hash.get("credit_card_no_hash"));
      json.put("credit_card_no_last4digits", last4Digits);
      jsonParams.put("user_link_master", json);

      json = new JSONObject();
      // The campaign code is sent as typed, and is empty if the row was never shown or filled.
      json.put("present_cd", campaignCodeEdit.getText().toString());
      jsonParams.put("present_cd_master", json);
    } catch (JSONException e) {
      // On a JSON error the request still goes out with whatever was put into jsonParams before
      // the failure.
      e.printStackTrace();
    }

    String requestURL = "https://api.mimosa.example/user/update_credit_info2";
    // CardLinkResponseListener handles the reply. It receives cardAuth and cardHash for the
    // registration step, and the token and hash maps for a maintenance retry.
    RequestManager.getInstance(context).addRequest(new StringRequest(Request.Method.POST, requestURL,
      new CardLinkResponseListener(this, cardAuth, cardHash, token, hash),
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          // リクエストがエラーになったときの処理
          LogUtil.logDebug("volleyError", "URL=" + requestURL);
          AppUtils.showNetworkError(context);
          // ダイアログを閉じる
          if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
        }
      }) {
      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        Map<String, String> superHeaders = super.getHeaders();
        headers.putAll(superHeaders);
        headers.putAll(header);
        return headers;
      }

      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("data", jsonParams.toString());
        return params;
      }
    });
  }


  /**
   * クレジットカード登録情報設定
   */
  void requestUpdatePaymentCard(final Map<String, String> token, final Map<String, String> hash) {
    // ダイアログの表示
    if (progressDialog == null || !progressDialog.isShowing()) {
      progressDialog = new ProgressDialog(context);
      progressDialog.setCancelable(false);
      progressDialog.setMessage("読み込み中…");
      progressDialog.show();
    }

    // ヘッダとパラメータの構成
    String uuid = AppUtils.getUuid(context);
    String accessToken = AppUtils.getAccessToken(context);
    Map<String, String> header = new HashMap<String, String>();
    header.put("x-uuid", uuid);
    header.put("x-access-token", accessToken);

    String strStatus = "success";
    String strMessage;
    // Same status and message rules as requestUpdateCreditLink. Example: token failure always
    // reports the token's message.
    if (token.get("status").equals("success") && hash.get("status").equals("success")) {
      strMessage = "処理が正常に終了しました。";
    } else {
      strStatus = "failure";
      strMessage = token.get("status").equals("failure") ? token.get("message") : hash.get("message");
    }

    JSONObject jsonParams = new JSONObject();
    try {
      JSONObject info = new JSONObject();
      info.put("status", strStatus);
      info.put("message", strMessage);
      info.put("card_one_time_token", token.get("card_one_time_token"));
      // The app_input_info block has the same shape as in the link call; only the screen value
      // differs.
      info.put("gamen_id", Screen.GAMEN_ID_CARD_PAYMENT.getValue());
      jsonParams.put("app_input_info", info);

      JSONObject json = new JSONObject();
      // 4桁未満なら0埋めして下4桁を取り出す
      StringBuffer sb = new StringBuffer();
      for (int i = cardNumber.length(); i < 4; i++) {
        sb.append("0");
      }
      sb.append(cardNumber);
      String last4Digits = sb.substring(sb.length() - 4);
      // The hash map key is credit_card_no_hash in both flows; only the outgoing field names carry
      // the payment prefix.
      json.put("payment_credit_card_no_hash", hash.get("credit_card_no_hash"));
      json.put("payment_credit_card_no_last4digits", last4Digits);
      json.put("payment_credit_card_holder_name", cardHolderName);
      jsonParams.put("user_link_master", json);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    String requestURL = "https://api.mimosa.example/user2/update_payment_credit_info";
    // PaymentCardResponseListener keeps token and hash, so a maintenance retry can resend this
    // call with the same arguments.
    RequestManager.getInstance(context).addRequest(new StringRequest(Request.Method.POST, requestURL,
      new PaymentCardResponseListener(this, token, hash), new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        // リクエストがエラーになったときの処理
        LogUtil.logDebug("volleyError", "URL=" + requestURL);
        AppUtils.showNetworkError(context);
        // ダイアログを閉じる
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
      }
    }) {
      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        Map<String, String> superHeaders = super.getHeaders();
        headers.putAll(superHeaders);
        headers.putAll(header);
        return headers;
      }

      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("data", jsonParams.toString());
        return params;
      }
    });
  }

  /**
   * Returns true when there is an error. On success it copies the field into cardHolderName; on
   * failure the previous value stays.
   */
  private boolean validateCardHolder() {
    boolean hasError = false;
    Validator v = new Validator(context);

    // カードの名義人：必須 / 20字以内
    ValidationRules rules = new ValidationRules();
    rules.add(new RequiredRule());
    rules.add(new MaxLengthRule(20, 0));
    v.validate(cardHolderEdit, rules);

    List<String> messages = v.getErrors();
    if (!messages.isEmpty()) {
      hasError = true;
      cardHolderError.setVisibility(View.VISIBLE);
      // Only the first message is shown, even when several rules fail.
      cardHolderError.setText(messages.get(0));
    } else {
      // INVISIBLE rather than GONE keeps the label's space, so the form does not shift as errors
      // come and go.
      cardHolderError.setVisibility(View.INVISIBLE);
      cardHolderError.setText("");
      cardHolderName = cardHolderEdit.getText().toString();
    }

    Log.d("カードの名義人一覧", messages.toString());
    return hasError;
  }

  private boolean validateCardNumber() {
    boolean hasError = false;
    Validator v = new Validator(context);

    // クレジット番号：必須 / 16字 / 数字のみ
    ValidationRules rules = new ValidationRules();
    rules.add(new RequiredRule());
    // The number must pass all four rules, which are applied in this order by Validator.
    rules.add(new DigitCountRule(16, 2));
    rules.add(new MaxLengthRule(16, 2));
    rules.add(new PhoneNumberRule());
    v.validate(cardNumberEdit, rules);

    List<String> messages = v.getErrors();
    if (!messages.isEmpty()) {
      hasError = true;
      cardNumberError.setVisibility(View.VISIBLE);
      cardNumberError.setText(messages.get(0));
    } else {
      cardNumberError.setVisibility(View.INVISIBLE);
      cardNumberError.setText("");
      // Stored only after every rule passes, so cardNumber keeps the last valid entry if later
      // input fails.
      cardNumber = cardNumberEdit.getText().toString();
    }

    Log.d("クレジット番号エラー一覧", messages.toString());
    return hasError;
  }

  private boolean validateExpiry() {
    boolean hasError = false;
    // The button text stays empty until onExpirationSelected writes the zero-padded date into it,
    // so non-empty text means a date was chosen.
    if (expiryButton.getText().equals("")) {
      hasError = true;
      expiryError.setVisibility(View.VISIBLE);
      expiryError.setText("有効期限を選択してください。");
    } else {
      expiryError.setVisibility(View.INVISIBLE);
      expiryError.setText("");
    }
    return hasError;
  }

  private boolean validateSecurityCode() {
    // Both branches below assign hasError, so the starting value never reaches the return.
    boolean hasError = true;
    Validator v = new Validator(context);

    // セキュリティーコード：必須 / 3〜4字 / 数字のみ
    ValidationRules rules = new ValidationRules();
    rules.add(new RequiredRule());
    rules.add(new DigitCountRule(3, 1));
    rules.add(new MaxLengthRule(4, 1));
    rules.add(new PhoneNumberRule());
    v.validate(securityCodeEdit, rules);

    List<String> messages = v.getErrors();
    if (!messages.isEmpty()) {
      hasError = true;
      securityCodeError.setVisibility(View.VISIBLE);
      securityCodeError.setText(messages.get(0));
    } else {
      hasError = false;
      securityCodeError.setVisibility(View.INVISIBLE);
      securityCodeError.setText("");
      // Stored only on success, as with the card number.
      securityCode = securityCodeEdit.getText().toString();
    }

    Log.d("セキュリティコードエラー一覧", messages.toString());
    return hasError;
  }

 @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume, so the notice link, the click listeners and the link state are
    // refreshed each time the screen comes back.
    setupNoticeLinks();
    setupClickListeners();
    requestExternalLinkInfo();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onExpirationSelected(int month, int year) {
    expiryMonth = month;
    expiryYear = year;
    // Example: month 4 and year 27 show 04/27. validateExpiry then clears the error because the
    // text is no longer empty.
    expiryButton.setText(String.format("%02d", expiryMonth) + "/" + String.format("%02d", expiryYear));
    validateExpiry();
  }

  @Override
  public void onExpirationCancelled() {
    // Re-runs the check, so cancelling without ever choosing a date shows the error.
    validateExpiry();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onFocusChange(View view, boolean hasFocus) {
    // Validation runs only when focus leaves a field. The action button re-runs every check
    // anyway.
    if (!hasFocus) {
      // フォーカスが外れたらバリデーションし、エラーメッセージの表示／非表示を切り替え
      if (view.equals(cardNumberEdit)) {
        validateCardNumber();
      } else if (view.equals(expiryButton)) {
        validateExpiry();
      } else if (view.equals(securityCodeEdit)) {
        validateSecurityCode();
      } else if (view.equals(cardHolderEdit)) {
        validateCardHolder();
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Must be set before any request or dialog code runs, because all of them use context.
    context = getActivity();
    rootView = inflater.inflate(R.layout.fragment_credit_card_form, container, false);

    getArguments();

    rootLayout = rootView.findViewById(R.id.root_layout_form);
    cardNumberEdit = rootView.findViewById(R.id.edittext_credit_number);
    expiryButton = rootView.findViewById(R.id.button_expiration);
    securityCodeEdit = rootView.findViewById(R.id.edittext_security_code);
    campaignCodeEdit = rootView.findViewById(R.id.edittext_campaign_code);
    cardHolderEdit = rootView.findViewById(R.id.edittext_card_holder);
    cardNumberError = rootView.findViewById(R.id.error_text_credit_number);
    expiryError = rootView.findViewById(R.id.error_text_expiration);
    securityCodeError = rootView.findViewById(R.id.error_text_security_code);
    cardHolderError = rootView.findViewById(R.id.error_text_card_holder);
    creditLinkLayout = rootView.findViewById(R.id.layout_credit_card_link);
    creditLinkCheckBox = rootView.findViewById(R.id.checkbox_credit_card_link);
    creditLinkText = rootView.findViewById(R.id.text_credit_card_link);
    paymentRegisterLayout = rootView.findViewById(R.id.layout_payment_card_register);
    paymentRegisterCheckBox = rootView.findViewById(R.id.checkbox_payment_card_register);
    paymentRegisterText = rootView.findViewById(R.id.text_payment_card_register);
    linkedCardLayout = rootView.findViewById(R.id.layout_credit_card_linked);
    linkedCardNumberText = rootView.findViewById(R.id.text_linked_card_number);
    unlinkButton = rootView.findViewById(R.id.button_unlink_card);
    registeredCardLayout = rootView.findViewById(R.id.layout_payment_card_registered);
    registeredCardNumberText = rootView.findViewById(R.id.text_registered_card_number);
    unregisterButton = rootView.findViewById(R.id.button_unregister_card);
    actionButton = rootView.findViewById(R.id.button_do_action);
    TextView backButton = rootView.findViewById(R.id.button_back);

    //region クレジットカードの登録
    TextView paymentCardNotice1 = rootView.findViewById(R.id.text_payment_card_notice1);
    TextView paymentCardNotice2 = rootView.findViewById(R.id.text_payment_card_notice2);
    paymentCardNotice1.setText(Html.fromHtml("※<font color=\"Red\">ミモザカード</font>（ビューカード）がご登録いただけます。ミモザカードでお支払いの場合、5%オフ適用となります。（ミモザカード10％オフキャンペーン期間中は、10％オフでご利用いただけます）"));
    paymentCardNotice2.setText(Html.fromHtml("※ご登録いただけるクレジットカードは<font color=\"Red\">1枚</font>のみです。"));
    TextView noticeText = rootView.findViewById(R.id.credit_card_notice1);
    Pattern pattern = Pattern.compile("こちら");
    // The filter turns the matched phrase into an empty string, so the link target is the given
    // base address alone.
    Linkify.TransformFilter filter = (matcher, url) -> "";
    Linkify.addLinks(noticeText, pattern, "https://www.mimosa.example/card/except/", null, filter);
    TextView mileResetText = rootView.findViewById(R.id.text_notice_mile_reset);
    Date today = new Date();
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(today);
    // 12月はマイルリセットの注意書きを赤字にする
    if (calendar.get(Calendar.MONTH) + 1 == 12) {
      mileResetText.setTextColor(Color.RED);
    } else {
      mileResetText.setTextColor(getResources().getColor(R.color.gray));
    }
    //endregion

    // 戻るボタン押下で閉じる
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        hideKeyboardAndClearFocus(context, getView());
        getActivity().finish();
        // Passing 0 means no enter animation; only the slide-out is played as the activity closes.
        getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
      }
    });

    // レイアウトへのタッチイベントでキーボード消す
    rootLayout.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        hideKeyboardAndFocus(context, rootLayout);
        // Returning true consumes the touch after hiding the keyboard and clearing focus.
        return true;
      }
    });

    // 有効期限タップで日付選択ダイアログ表示
    expiryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AppUtils.disableViewFor(1000, expiryButton);
        // The current month and year are passed as the picker's start value; they are 0 before the
        // first selection.
        DialogFragment dialog = new CardExpirationDialog(expiryMonth, expiryYear);
        dialog.setCancelable(false);
        dialog.show(getChildFragmentManager(), "CreditCardExpirationPicker");
      }
    });

    // フォーカス監視
    cardNumberEdit.setOnFocusChangeListener(this);
    securityCodeEdit.setOnFocusChangeListener(this);
    cardHolderEdit.setOnFocusChangeListener(this);

    // キーボードの「完了」ボタン押下
    cardHolderEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          hideKeyboardAndFocus(context, rootLayout);
        }
        // Returns true for every action, not only Done, so the editor never falls through to its
        // default handling.
        return true;
      }
    });

    // クレジットカード連携解除ボタン
    unlinkButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Asks for confirmation first. Only OK sends requestDeleteCreditLink, and the dialog
        // cannot be cancelled from outside its buttons.
        AppUtils.disableViewFor(1000, unlinkButton);
        TextView messageText = new TextView(context);
        messageText.setText("ミモザマイル加算用クレジットカード連携を\n解除してもよろしいですか？");
        messageText.setPadding(30, 80, 30, 80);
        messageText.setGravity(Gravity.CENTER);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(messageText);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            requestDeleteCreditLink();
          }
        });
        builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
      }
    });

    // クレジットカード登録解除ボタン
    unregisterButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Same confirmation pattern as unlinking. OK sends requestDeletePaymentCard.
        AppUtils.disableViewFor(1000, unregisterButton);
        TextView messageText = new TextView(context);
        messageText.setText("ミモザカードWEB決済サービス用クレジットカード登録を解除してもよろしいですか？\n※現在発行されている決済用コードは無効となります。");
        messageText.setPadding(30, 80, 30, 80);
        messageText.setGravity(Gravity.CENTER);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(messageText);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            requestDeletePaymentCard();
          }
        });
        builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
      }
    });

    // 「決定」ボタンが押されたらバリデーションし、成功ならカード認証情報取得／失敗ならアラート表示
    actionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AppUtils.disableViewFor(500, actionButton);
        // キーボードを隠す
        hideKeyboardAndFocus(context, rootLayout);

        // Each validator runs regardless of earlier failures, so every error label updates in one
        // tap. A true entry means that check failed.
        ArrayList<Boolean> results = new ArrayList<>();
        results.add(validateCardNumber());
        results.add(validateExpiry());
        results.add(validateSecurityCode());
        // The card holder is checked only when registration is selected, because registration is
        // the only flow that sends it.
        if (paymentRegisterChecked) {
          results.add(validateCardHolder());
        }

        if (results.contains(true)) {
          // どこかでエラーあり→アラート表示
          AppUtils.showAlertDialog(context, "", getString(R.string.error_form_validation_general));
        } else {
          // バリデーション完了
          requestCardAuthInfo();
        }
      }
    });
    return rootView;
  }
}
