/*
 * Shows the user's delivery addresses fetched from the server, and lets the user open the register
 * or edit screen, make an address the default, or delete one. loadAddressList runs on every
 * onResume. It also runs after a successful delete or default change, and after the maintenance
 * dialog of any of the three requests is dismissed. So the list is rebuilt from a fresh server
 * response rather than edited locally. All three requests share one ProgressDialog field and
 * branch on return_info.status_code. onCreateView must run before any request, because it sets the
 * context and views that the callbacks use.
 */
package app.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.ne.brinonex.ModalActivity;
import jp.ne.brinonex.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.DeliveryAddressListAdapter;
import app.dialog.DialogHelper;
import app.listener.AddressActionListener;
import app.model.DeliveryAddress;
import app.util.AppUtils;
import app.util.LogUtil;
import app.util.RequestManager;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class DeliveryAddressListFragment extends BaseFragment {

    private View rootView;
    /**
     * Set from getActivity() in onCreateView, and used by every dialog, toast-style alert and
     * request below. It therefore stays null until the view has been created.
     */
    private Context context;

    // 画面部品.
    public AlertDialog deleteDialog;
    /**
     * Both confirmation dialogs are kept in fields so that the row button handlers can check
     * isShowing() and refuse to open a second dialog while one is still on screen.
     */
    public AlertDialog defaultDialog;
    /**
     * Made visible on each successful list load, whatever the count. Its tap handler decides
     * between navigating and showing the limit alert by reading maxAddressReached.
     */
    private TextView registerButton;
    private LinearLayout listLayout;
    /**
     * emptyLayout and listLayout are always switched as a pair in the success branch of
     * loadAddressList, so exactly one of them is visible after a successful response.
     */
    private LinearLayout emptyLayout;
    private ListView addressListView;
    // 通信処理.
    private ProgressDialog progressDialog;

    // 一覧.
    private ArrayList<DeliveryAddress> addressList;
    // Adapter.
    private DeliveryAddressListAdapter adapter;
    // 配送先登録数の上限フラグ.
    private boolean maxAddressReached;
    // 登録可能な配送先住所数.
    private final int maxAddressCount = 5;

    /**
     * 表示中のローディングを解除する
     */
    @Override
    public void onPause() {
        // Any loading dialog still up when the fragment pauses is closed here. onResume always
        // calls loadAddressList, which creates and shows a new one, so the spinner is not left
        // over a screen that is no longer in front.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    /**
     * Because this reloads on every resume, returning from ModalActivity after registering or
     * editing an address refreshes the list without any result callback.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 画面更新を行う.
        loadAddressList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the view, wires the back and register buttons, and stores the context. The list
     * itself is filled later by loadAddressList from onResume, which runs after this method.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Captured once here, so the request callbacks keep using this activity reference even
        // after the view is gone.
        this.context = getActivity();

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_delivery_address_list, container, false);

        getArguments();

        // 画面部品の取得.
        registerButton = (TextView) rootView.findViewById(R.id.button_register);
        addressListView = (ListView) rootView.findViewById(R.id.listview_delivery_address);
        // listLayout holds the ListView and emptyLayout the zero-address message. Neither is
        // toggled here, so their initial visibility comes from the layout file until the first
        // response arrives.
        listLayout = (LinearLayout) rootView.findViewById(R.id.layout_delivery_address);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.layout_delivery_address_zero);

        // 文言の出力.
        TextView noticeText = (TextView) rootView.findViewById(R.id.text_delivery_address_notice);
        // The limit appears here as literal text inside the HTML string. Changing maxAddressCount
        // does not change this notice.
        String noticeTextSource = "配送先住所は<font color=\"Red\">最大5件</font>まで登録することができます。";
        noticeText.setText(Html.fromHtml(noticeTextSource));

        // 戻るボタン.
        TextView backButton = (TextView) rootView.findViewById(R.id.button_back);
        // Closes the whole host activity, not just this fragment. An enter animation of 0 means
        // the screen underneath appears without animation while this one slides out to the right.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
            }
        });

        // 登録ボタン.
        registerButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick (View view){
                // 連続タップ防止
                AppUtils.disableViewFor(1000L, registerButton);

                // maxAddressReached starts false and is only updated by a successful list
                // response. A tap before the first load therefore navigates. After a load
                // returning 5 addresses, 5 >= maxAddressCount makes the flag true and this shows
                // the limit alert instead. With 4 addresses it navigates.
                if (maxAddressReached) {
                    // 配送先登録数が上限のため、遷移無し
                    AppUtils.showAlertDialog(context, "", "すでに配送先住所を" + maxAddressCount + "件登録済みです");
                } else {
                    // 配送先登録へ遷移
                    ArrayList<DeliveryAddress> selectedDeliveryAddressList = new ArrayList<>();
                    // The register path sends an empty address list with insert-or-update code 10,
                    // while the row's fix button sends a one-element list with code 20.
                    // ModalActivity tells the two cases apart by these extras.
                    Intent intent = new Intent(getActivity(), ModalActivity.class);
                    intent.putExtra("KEY_MODE", 91);
                    intent.putExtra("KEY_SELECTED_DELIVERY_ADDRESS", selectedDeliveryAddressList);
                    intent.putExtra("KEY_INSERT_OR_UPDATE", 10);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                }
            }
        });
        return rootView;
    }

    /**
     * 配送先住所のリスト情報取得
     */
    private void loadAddressList() {
        // ローディング
        if (progressDialog == null || !progressDialog.isShowing()) {
            // Only created when none is showing, so overlapping calls reuse the visible dialog. It
            // is not cancelable, so the user cannot dismiss it with back; only a response, an
            // error or onPause closes it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }
        // dt is never filled, so the data parameter is always the string {}. The request below is
        // created with method code 0, which is Volley's GET.
        final JSONObject dt = new JSONObject();
        // インスタンスを生成
        RequestManager rm = RequestManager.getInstance(context);

        // The uuid and access token are read when the request is built, not when it is sent. A
        // token that changes after the request is queued is therefore not picked up by it.
        final Map<String,String> headers = new HashMap<String,String>();

        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token",AppUtils.getAccessToken(context));

        // リクエストを追加 (GET)
        final String url = "https://api.store.example/api/payment_user/delivery_address_list";
        // getParams() supplies the form parameters and getHeaders() the headers. The delete
        // and default requests use the same pattern.
        rm.addRequest(new StringRequest(0, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Both the URL and the raw body go to the debug log before any parsing, so
                        // a malformed body is still visible in the log.
                        LogUtil.logDebug("volleySuccess", "URL=" + url);
                        LogUtil.logDebug("response", response);

                        // ローディング終了
                        if (progressDialog != null && progressDialog.isShowing()) {
                            // Dismissing before parsing means that any parse failure below still
                            // leaves no spinner behind.
                            progressDialog.dismiss();
                        }

                        try {
                            // A body that is not JSON, or that lacks return_info or its
                            // status_code, throws JSONException here and ends in the network error
                            // dialog at the catch.
                            JSONObject result = new JSONObject(response);
                            // リターンステータス取得
                            JSONObject returnInfo = result.getJSONObject("return_info");
                            int statusCode = returnInfo.getInt("status_code");

                            // 2000 fills the list, 5031 shows the maintenance dialog, and every
                            // other code shows the server-supplied error. The same three-way split
                            // is repeated in the delete and default callbacks.
                            if (statusCode == 2000) {// OK.
                                // 住所一覧取得.
                                JSONArray addressArrayList = result.optJSONArray("delivery_address_master");
                                // Shown on any successful response, including the zero-address
                                // case, so the user can always add a first address.
                                registerButton.setVisibility(View.VISIBLE);
                                // optJSONArray returns null when the key is missing or is not an
                                // array. Missing, non-array and empty arrays all fall to the zero
                                // branch. The limit check after the adapter uses
                                // addressArrayList.length(), so 5 or more entries sets
                                // maxAddressReached.
                                if (addressArrayList != null && addressArrayList.length() > 0) {
                                    // 一件以上の住所情報が存在する場合.
                                    emptyLayout.setVisibility(View.GONE);
                                    listLayout.setVisibility(View.VISIBLE);
                                    // The list and adapter are replaced wholesale on each load,
                                    // and the ListView gets a new adapter. Nothing is merged with
                                    // the previous result.
                                    addressList = DeliveryAddress.fromJsonArray(addressArrayList);
                                    // Adapterの作成.
                                    adapter = new DeliveryAddressListAdapter(context, addressList, new AddressActionListener() {
                                        // Dispatches on the id of the tapped view. The actionType
                                        // argument is not consulted, so a row button whose id
                                        // matches none of the three cases does nothing.
                                        @Override
                                        public void onAction(int actionType, View view, DeliveryAddress address) {
                                            // Copied into a final local so that the OK handlers of
                                            // the dialogs created below can still reach the tapped
                                            // address after onAction returns.
                                            final DeliveryAddress deleteAddress = address;
                                            // 住所リストのボタンタップイベント.
                                            final ArrayList<DeliveryAddress> selectedAddress = new ArrayList<>();
                                            // A one-element list holding the tapped row. Only the
                                            // fix case sends it on, as the selected-address extra.
                                            selectedAddress.add(address);
                                            switch (view.getId()) {
                                                // Opens the same ModalActivity and mode as the
                                                // register button. It passes the tapped address and
                                                // code 20 in place of the empty list and 10.
                                                case R.id.button_fix:
                                                    // 修正ボタン.
                                                    Intent intent = new Intent(getActivity(), ModalActivity.class);
                                                    intent.putExtra("KEY_MODE", 91);
                                                    intent.putExtra("KEY_SELECTED_DELIVERY_ADDRESS", selectedAddress);
                                                    intent.putExtra("KEY_INSERT_OR_UPDATE", 20);
                                                    startActivity(intent);
                                                    getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                                                    break;
                                                // The guard lets only one default-confirmation
                                                // dialog exist at a time. A second tap while it is
                                                // showing is ignored.
                                                case R.id.button_default:
                                                    // 通常の配送先住所に設定ボタン.
                                                    // 連続タップ防止
                                                    if (defaultDialog == null || !defaultDialog.isShowing()) {
                                                        // カスタムビューを設定
                                                        TextView defaultContent = new TextView(context);
                                                        defaultContent.setText("通常の配送先住所に\n設定してもよろしいですか？");
                                                        // The view is created in code, so padding is in raw
                                                        // pixels: 30 on the sides and 80 above and below the
                                                        // message.
                                                        defaultContent.setPadding(30, 80, 30, 80);
                                                        defaultContent.setGravity(Gravity.CENTER);
                                                        AlertDialog.Builder defaultBuilder = new AlertDialog.Builder(context);
                                                        defaultBuilder.setView(defaultContent);
                                                        // ボタン
                                                        defaultBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // Dismisses first, then starts the request. The list
                                                                // refresh and the confirmation alert come later,
                                                                // from that request's success branch.
                                                                dialog.dismiss();
                                                                setDefaultAddress(deleteAddress.deliveryAddressId);
                                                            }
                                                        });
                                                        defaultBuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                        // 無効化（キャンセルボタン以外でダイアログが消えないように）
                                                        defaultBuilder.setCancelable(false);
                                                        // Stored in the field so the isShowing() guard above
                                                        // sees this dialog on the next tap.
                                                        defaultDialog = defaultBuilder.create();
                                                        defaultDialog.show();
                                                        // 再描画.
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                    break;
                                                // Mirrors the default branch, with its own dialog
                                                // field and guard. The two confirmation dialogs can
                                                // therefore each be open once, independently of each
                                                // other.
                                                case R.id.button_delete:
                                                    // 削除ボタン.
                                                    // 連続タップ防止
                                                    if (deleteDialog == null || !deleteDialog.isShowing()) {
                                                        // カスタムビューを設定
                                                        TextView deleteContent = new TextView(context);
                                                        AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(context);

                                                        deleteContent.setText("この配送先住所を\n削除してもよろしいですか？");
                                                        deleteContent.setPadding(30, 80, 30, 80);
                                                        deleteContent.setGravity(Gravity.CENTER);
                                                        deleteBuilder.setView(deleteContent);

                                                        // ボタン
                                                        deleteBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                                // deleteAddress here is the final local
                                                                // DeliveryAddress, and the call resolves to the
                                                                // fragment's deleteAddress(int) method. Java keeps
                                                                // method and variable names apart, so both can share
                                                                // the name.
                                                                deleteAddress(deleteAddress.deliveryAddressId);
                                                            }
                                                        });
                                                        deleteBuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                        // 無効化（キャンセルボタン以外でダイアログが消えないように）
                                                        deleteBuilder.setCancelable(false);
                                                        // Kept in deleteDialog for the same isShowing()
                                                        // guard, and made non-cancelable so that only OK or
                                                        // Cancel close it.
                                                        deleteDialog = deleteBuilder.create();
                                                        deleteDialog.show();
                                                        // 再描画.
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                    break;
                                            }
                                        }
                                    });
                                    // 住所リストの表示.
                                    addressListView.setAdapter(adapter);
                                    // 登録個数の判定.
                                    if (addressArrayList.length() >= maxAddressCount) {
                                        // 上限に達している場合.
                                        maxAddressReached = true;
                                    } else {
                                        // 上限未満の場合.
                                        maxAddressReached = false;
                                    }
                                } else {
                                    // ゼロ件の場合.
                                    emptyLayout.setVisibility(View.VISIBLE);
                                    listLayout.setVisibility(View.GONE);
                                    // Removing the adapter clears any rows left from a previous
                                    // load. This matters after the last address is deleted and the
                                    // list comes back empty.
                                    addressListView.setAdapter(null);
                                    // With no addresses the register tap always navigates.
                                    maxAddressReached = false;
                                }
                            } else if (statusCode == 5031) {
                                // メンテナンス.
                                String maintenanceUrl = result.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                                // The URL comes from return_info.display_error.url. Once the
                                // maintenance dialog is dismissed the list request runs again, and
                                // can loop back here if the server still reports maintenance.
                                displayMaintenanceDialog(maintenanceUrl, new DialogHelper.DismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // ダイアログが閉じられた後にAPIを再度コール
                                        loadAddressList();
                                    }
                                });
                            } else { // エラーが発生した場合.
                                // For any other status code, title and message are both read from
                                // display_error. If either is missing, getString throws and the
                                // catch shows the generic network error instead.
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                                String erT = result.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String erM = result.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                AppUtils.showAlertDialog(context, erT, erM);
                            }
                        } catch (JSONException e) {
                            // Every JSON problem, from a non-JSON body to a missing display_error
                            // field, ends in the same network error dialog.
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.logDebug("volleyError", "URL=" + url);
                        // Any Volley failure, such as a timeout, no connection or an HTTP error
                        // status, shows the network error and then closes the spinner. No retry is
                        // made here.
                        AppUtils.showNetworkError(context);
                        // ローディング終了
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                })  {
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("data", dt.toString());
                return params;
            }

            // Volley's default headers are copied first and this request's headers second. An
            // x-uuid or x-access-token default is therefore overwritten by the value read when the
            // request was built.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.putAll(super.getHeaders());
                params.putAll(headers);
                return params;
            }
        });
    }

    /**
     * 配送先住所の削除
     */
    private void deleteAddress(final int targetId) {
        // ローディング
        if (progressDialog == null || !progressDialog.isShowing()) {
            // Uses the same shared progressDialog field as loadAddressList. Whichever request
            // responds first dismisses the spinner for all of them.
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }
        // インスタンスを生成
        RequestManager rm = RequestManager.getInstance(context);

        // Same header pair as the list request, read at build time.
        final Map<String,String> headers = new HashMap<String,String>();

        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token",AppUtils.getAccessToken(context));
        // 削除対象の住所idを設定.
        JSONObject addressObject = new JSONObject();
        // パラメータを設定
        final JSONObject dt = new JSONObject();
        // org.json's put only throws for a null name or a non-finite number. Neither can occur
        // with a fixed key and an int value, so dt is always filled before the request is queued.
        try {
            // リクエスト対象の住所idを設定.
            addressObject.put("delivery_address_id", targetId);
            // パラメータを設定.
            dt.put("delivery_address_master", addressObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // リクエストを追加 (POST)
        final String url = "https://api.store.example/api/payment_user/delivery_address_delete";
        // Method code 1 is Volley's POST, so the data parameter from getParams is sent as a
        // form-encoded body.
        rm.addRequest(new StringRequest(1, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.logDebug("volleySuccess", "URL=" + url);
                        LogUtil.logDebug("response", response);

                        // ローディング終了
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        try {
                            // Parsing and status handling follow the list request. Only the
                            // success branch differs.
                            JSONObject result = new JSONObject(response);
                            // リターンステータス取得
                            JSONObject returnInfo = result.getJSONObject("return_info");
                            int statusCode = returnInfo.getInt("status_code");

                            // The reload is started before the success alert is built. The new
                            // loading spinner and the "deleted" alert are both put on screen, the
                            // alert shown after it.
                            if (statusCode == 2000) {// OK.
                                // 再度APIをコールして一覧画面更新.
                                loadAddressList();
                                // カスタムビューを設定
                                TextView deleteContent = new TextView(context);
                                // Built in code with the same 30/80 pixel padding as the
                                // confirmation dialogs.
                                deleteContent.setText("配送先住所を削除しました");
                                deleteContent.setPadding(30, 80, 30, 80);
                                deleteContent.setGravity(Gravity.CENTER);
                                AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(context);
                                deleteBuilder.setView(deleteContent);
                                // ボタン
                                deleteBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                // Unlike the confirmation dialogs, this alert is not stored in a
                                // field and keeps the default cancelable behaviour, so back or an
                                // outside touch also closes it.
                                deleteBuilder.create().show();
                            } else if (statusCode == 5031) {
                                // メンテナンス.
                                String maintenanceUrl = result.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                                // After maintenance the list is reloaded, but the delete itself is
                                // not retried. The user has to tap delete again.
                                displayMaintenanceDialog(maintenanceUrl, new DialogHelper.DismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // ダイアログが閉じられた後にAPIを再度コール
                                        loadAddressList();
                                    }
                                });
                            } else { // エラーが発生した場合.
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                                // Same display_error lookup as the list request. A missing title
                                // or message falls through to the network error.
                                String erT = result.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String erM = result.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                AppUtils.showAlertDialog(context, erT, erM);
                            }
                        } catch (JSONException e) {
                            // A parse failure here says nothing about whether the server performed
                            // the delete. The list is not reloaded on this path.
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a transport failure the list is not reloaded either, so the screen
                        // keeps showing the address that was targeted.
                        LogUtil.logDebug("volleyError", "URL=" + url);
                        AppUtils.showNetworkError(context);
                        // ローディング終了
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                })  {
            // For targetId 12 the body parameter is
            // data={"delivery_address_master":{"delivery_address_id":12}}.
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("data", dt.toString());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.putAll(super.getHeaders());
                // Same merge order as the list request: the fragment's headers override same-named
                // defaults.
                params.putAll(headers);
                return params;
            }
        });
    }

    /**
     * 配送先住所のデフォルト設定
     */
    private void setDefaultAddress(int targetId) {
        // ローディング
        if (progressDialog == null || !progressDialog.isShowing()) {
            // Shares the single progressDialog field with the other two requests.
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }
        // インスタンスを生成
        RequestManager rm = RequestManager.getInstance(context);

        // Read at build time, like the other requests.
        final Map<String, String> headers = new HashMap<String, String>();

        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));

        // リクエスト対象の住所idを設定.
        JSONObject addressObject = new JSONObject();
        // パラメータを設定
        final JSONObject dt = new JSONObject();
        // Builds the same body shape as deleteAddress, so the two endpoints receive identical
        // parameters and differ only by URL.
        try {
            // リクエスト対象の住所idを設定.
            addressObject.put("delivery_address_id", targetId);
            // パラメータを設定.
            dt.put("delivery_address_master", addressObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // リクエストを追加 (POST)
        final String url = "https://api.store.example/api/payment_user/update_default_delivery_address";
        // Method code 1, Volley's POST, as for delete.
        rm.addRequest(new StringRequest(1, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.logDebug("volleySuccess", "URL=" + url);
                        LogUtil.logDebug("response", response);

                        // ローディング終了
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        try {
                            // Same parsing and three-way status split as the other two callbacks.
                            JSONObject result = new JSONObject(response);
                            // リターンステータス取得
                            JSONObject returnInfo = result.getJSONObject("return_info");
                            int statusCode = returnInfo.getInt("status_code");

                            // Reloads so the list shows which address the server now treats as
                            // default, then shows the success alert. The local variable names say
                            // delete but this is the default confirmation.
                            if (statusCode == 2000) {// OK.
                                // 再度APIをコールして一覧画面更新.
                                loadAddressList();
                                // カスタムビューを設定
                                TextView deleteContent = new TextView(context);
                                // Message shown after a successful default change. It uses the
                                // same 30/80 pixel padding as the other dialogs.
                                deleteContent.setText("通常の配送先住所に設定しました");
                                deleteContent.setPadding(30, 80, 30, 80);
                                deleteContent.setGravity(Gravity.CENTER);
                                AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(context);
                                deleteBuilder.setView(deleteContent);
                                // ボタン
                                deleteBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                // Not stored and cancelable by default, like the delete success
                                // alert.
                                deleteBuilder.create().show();
                            } else if (statusCode == 5031) {
                                // メンテナンス.
                                String maintenanceUrl = result.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                                // As with delete, maintenance leads only to a list reload. The
                                // default change is not resent.
                                displayMaintenanceDialog(maintenanceUrl, new DialogHelper.DismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // ダイアログが閉じられた後にAPIを再度コール
                                        loadAddressList();
                                    }
                                });
                            } else { // エラーが発生した場合.
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                                // A missing display_error title or message throws and falls to the
                                // network error dialog.
                                String erT = result.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String erM = result.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                AppUtils.showAlertDialog(context, erT, erM);
                            }
                        } catch (JSONException e) {
                            // On a parse failure the list is not reloaded, so the default shown
                            // may not match the server.
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A transport error shows the network dialog and leaves the list as it was
                        // before the tap.
                        LogUtil.logDebug("volleyError", "URL=" + url);
                        AppUtils.showNetworkError(context);
                        // ローディング終了
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // For targetId 3 this sends
                // data={"delivery_address_master":{"delivery_address_id":3}}.
                params.put("data", dt.toString());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.putAll(super.getHeaders());
                // Added last, so these two headers override any same-named defaults from Volley.
                params.putAll(headers);
                return params;
            }
        });
    }
}
