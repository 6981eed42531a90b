/*
 * Lets the user pick which coupons and shopping tickets to combine, then hands the picks back to
 * the host activity as its result. onCreateView reads the preselected list and the select type
 * from the arguments and posts them to the coupon selection endpoint. The first reply builds the
 * list: it splits each user ticket's balance into 500-yen pieces, marks the pieces that match the
 * preselected ones and puts them after the QR coupons. Each tap checks the five-item limit,
 * toggles the item through select or deselect, which keep usedCoupons and selectCount in step, and
 * posts usedCoupons again so that later replies only refresh selectable flags.
 */
package app.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import jp.ne.brinonex.R;
import jp.ne.brinonex.TopActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.CouponAdapter;
import app.dialog.DialogHelper;
import app.model.Coupon;
import app.util.AppUtils;
import app.util.LogUtil;
import app.util.RequestManager;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class CombinableCouponFragment extends BaseFragment {
    private Context context;
    private LayoutInflater inflater;
    private View rootView;

    /**
     * Items currently marked selected, in the order they were picked. The whole list is sent as
     * the request's coupon list on every tap, and checkSelectLimit keeps it at five items or
     * fewer.
     */
    private ArrayList<Coupon> usedCoupons;
    private ArrayList<Coupon> couponList; //　引数で渡された選択済みクーポンリスト
    /**
     * The list the adapter shows, with QR coupons first and the split user tickets after them. Its
     * Coupon objects are changed in place, so notifyDataSetChanged is enough to show new flags.
     */
    private ArrayList<Coupon> selectedCoupons;
    /**
     * Raised when preselected tickets are matched in the first reply and by select, and lowered by
     * deselect; only items of type 0 are counted.
     */
    private int selectCount = 0; //　お買い物券選択枚数
    private ListView listView;
    /**
     * Shared by every request. A new dialog is made only when none is showing, so overlapping taps
     * reuse the visible one and whichever reply arrives first dismisses it.
     */
    private ProgressDialog progressDialog;
    private CouponAdapter couponAdapter;

    /**
     * Balances above this value are split into pieces of this size plus one remainder piece; see
     * the first-reply branch.
     */
    private final int unitAmount = 500; //分割の単位

    // 選択上限チェック
    private boolean checkSelectLimit(Coupon record) {
        // Blocks only the adding of a sixth item. With five selected, tapping an unselected coupon
        // shows the alert and fails, but tapping a selected one passes so that it can still be
        // deselected.
        boolean result = !(usedCoupons.size() >= 5 && !record.unusedFlag);
        if (!result) {
            AppUtils.showAlertDialog(context, "", "最大5枚まで併用可能です。");
        }
        return result;
    }

    // 選択処理
    private boolean select(Coupon record) {
        // Adds the item without further checks, because checkSelectLimit has already run; this
        // method always returns true.
        usedCoupons.add(record);
        record.unusedFlag = true;
        if (record.type == 0) { // お買い物券の場合
            selectCount++;
        }
        return true;
    }

    // 選択解除処理
    private boolean deselect(Coupon record) {
        // Keeps at least one type 0 item selected. With selectCount at 1, deselecting a type 0
        // item shows the alert and changes nothing, while items of other types can always be
        // removed.
        if (selectCount <= 1 && record.type == 0) { // お買い物券選択枚数1枚以下
            AppUtils.showAlertDialog(context, "", "お買い物券は1件以上選択してください");
            return false;
        }

        usedCoupons.remove(record);
        record.unusedFlag = false;
        if (record.type == 0) { // お買い物券の場合
            selectCount--;
        }

        return true;
    }


    private void loadSelectedCoupons(final int selectType, final ArrayList<Coupon> records) {
        // The dialog is made non-cancelable, so the back key cannot close it; only the reply or
        // error listener below dismisses it.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }

        final Map<String, String> headerParams = new HashMap<>();
        headerParams.put("x-uuid", AppUtils.getUuid(context));
        headerParams.put("x-access-token", AppUtils.getAccessToken(context));

        // Builds {"select_type":[selectType],"coupon_master":[{"coupon_cd":code},...]}. An empty
        // records list gives an empty coupon_master array. A JSONException is only printed, and
        // the request is still sent with whatever was built.
        final JSONObject jsonObject = new JSONObject();
        try {
            JSONArray selectTypeArray = new JSONArray();
            selectTypeArray.put(selectType);

            jsonObject.put("select_type", selectTypeArray);

            JSONArray couponMasterArray = new JSONArray();
            for (int i = 0; i < records.size(); i++) {
                Coupon coupon = records.get(i);
                JSONObject itemObject = new JSONObject();
                itemObject.put("coupon_cd", coupon.code);
                couponMasterArray.put(itemObject);
            }

            jsonObject.put("coupon_master", couponMasterArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Method 1 is Volley's POST. The JSON goes out as the single form field data from
        // getParams, and getHeaders adds the device uuid and access token on top of Volley's
        // default headers.
        StringRequest request = new StringRequest(1, "https://api.example/qrcoupon/qr_coupon_select", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.logDebug("volleySuccess", "URL=https://api.example/qrcoupon/qr_coupon_select");
                LogUtil.logDebug("response", response);

                // The dialog is closed before parsing, so a reply that fails to parse still clears
                // it.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    JSONObject json = new JSONObject(response);
                    // A reply that is not JSON or lacks return_info or status_code throws
                    // JSONException, which the catch at the end reports as a network error.
                    final int statusCode = json.getJSONObject("return_info").getInt("status_code");

                    if (statusCode == 2000) {
                        JSONArray qrCouponData = json.getJSONArray("qr_coupon_data");
                        JSONArray userTicketCouponData = json.getJSONArray("user_ticket_coupon");

                        // 初回リクエスト
                        if (listView.getAdapter() == null) {
                            //　ユーザ持ちクーポンリストを分割リストにする

                            // JSONArray -> ArrayList<JSONObject>
                            ArrayList<JSONObject> dividedList = new ArrayList<>();
                            // This branch runs only while no adapter is set, which means on the
                            // first 2000 reply; every later reply takes the refresh branch. A null
                            // entry from optJSONObject makes getInt below throw, which ends in the
                            // network error path.
                            for (int i = 0; i < userTicketCouponData.length(); i++) {
                                JSONObject ticketJson = userTicketCouponData.optJSONObject(i);
                                dividedList.add(ticketJson);
                            }

                            // 分割
                            ArrayList<JSONObject> tmpList = new ArrayList<>();
                            for (int i = 0; i < dividedList.size(); i++) {
                                JSONObject userCouponJson = dividedList.get(i);

                                // Example: a yen_balance of 1200 gives dividedNum 2, so two copies
                                // with yen_balance 500 and divided_seq 1 and 2, then a remainder
                                // copy of 200 with divided_seq 3. A balance of 1000 gives two
                                // pieces and no remainder. A balance of 500 or less keeps the
                                // original object, with no divided_seq added.
                                int yen_balance = userCouponJson.getInt("yen_balance");
                                if (yen_balance > unitAmount) {
                                    // 分割枚数
                                    int dividedNum = yen_balance / unitAmount;
                                    for (int j = 0; j < dividedNum; j++) {
                                        // Each piece is parsed again from the source's string
                                        // form, so setting its balance and sequence changes
                                        // neither the source nor its sibling pieces.
                                        JSONObject dividedJson = new JSONObject(userCouponJson.toString()); //deep copy

                                        // 分割金額
                                        dividedJson.put("yen_balance", unitAmount);

                                        // 分割連番(1スタート）
                                        dividedJson.put("divided_seq", j + 1);

                                        tmpList.add(dividedJson);
                                    }
                                    // 端数
                                    int remainder = yen_balance % unitAmount;
                                    if (remainder > 0) {
                                        JSONObject remainderJson = new JSONObject(userCouponJson.toString()); //deep copy
                                        remainderJson.put("yen_balance", remainder);
                                        remainderJson.put("divided_seq", dividedNum + 1);
                                        tmpList.add(remainderJson);
                                    }
                                } else {
                                    tmpList.add(userCouponJson);
                                }
                            }
                            // ArrayList<JSONObject> -> JSONArray
                            userTicketCouponData = new JSONArray(tmpList);

                            //ArrayList<Coupon>に変換
                            ArrayList<Coupon> qrCoupons = Coupon.fromJsonArray(qrCouponData, 1);
                            ArrayList<Coupon> userTicketCoupons = Coupon.fromJsonArray(userTicketCouponData, 2);

                            //ティケットリストを順に選択済みに設定
                            for (Coupon userCoupon : userTicketCoupons) {
                                for (Coupon coupon : records) {
                                    // A preselected piece is found only when sequence,
                                    // dividedSequence and ticketId all match, so a split ticket is
                                    // restored piece by piece. Each match is marked, added to
                                    // usedCoupons and counted in selectCount.
                                    if (coupon.sequence == userCoupon.sequence && coupon.dividedSequence == userCoupon.dividedSequence && coupon.ticketId == userCoupon.ticketId) {
                                        userCoupon.unusedFlag = true;
                                        usedCoupons.add(userCoupon);
                                        selectCount++;
                                    }
                                }
                            }

                            //QRコードクーポンとユーザのクーポンをマージする
                            Vector<Coupon> listAll = new Vector<>();
                            // The order of these two calls fixes the order on screen: QR coupons
                            // first, then ticket pieces in the order of the reply.
                            listAll.addAll(qrCoupons);
                            listAll.addAll(userTicketCoupons);

                            //選択中のクーポンリストに設定する
                            selectedCoupons = new ArrayList<>();
                            selectedCoupons.addAll(listAll);

                            CouponAdapter adapter = new CouponAdapter(context, selectedCoupons);
                            listView.setAdapter(adapter);

                            // Kept so that item clicks and later replies can call
                            // notifyDataSetChanged. couponAdapter stays null until this line runs.
                            couponAdapter = (CouponAdapter) listView.getAdapter();
                        } else {
                            //　2回目以降のリクエストではqr_coupon_dataの選択可否だけを更新する
                            ArrayList<Coupon> currentList = Coupon.fromJsonArray(qrCouponData, 1);

                            // Every displayed item whose code equals the code of a returned QR
                            // coupon takes that coupon's selectable flag. unusedFlag and
                            // usedCoupons stay as the taps left them.
                            for (int i = 0; i < selectedCoupons.size(); i++) {
                                for (int j = 0; j < currentList.size(); j++) {
                                    Coupon selectedCoupon = selectedCoupons.get(i);
                                    Coupon nowCoupon = currentList.get(j);

                                    if (selectedCoupon.code.equals(nowCoupon.code)) {
                                        selectedCoupon.selectable = nowCoupon.selectable;
                                    }
                                }
                            }

                            couponAdapter.notifyDataSetChanged();
                        }
                    } else if (statusCode == 5031) {
                        // Status 5031 carries a display_error url shown in the maintenance dialog.
                        // Dismissing it switches to the my-page tab only when getActivity() is a
                        // TopActivity.
                        final String displayErrorUrl = json.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                        displayMaintenanceDialog(displayErrorUrl, new DialogHelper.DismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (getActivity() instanceof TopActivity) {
                                    ((TopActivity) getActivity()).selectMypageTab();
                                }
                            }
                        });
                    } else {
                        // Any other status is expected to carry display_error with a title and a
                        // message for the alert. If those keys are missing, the JSONException path
                        // shows the network error instead.
                        LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                        String title = json.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                        String message = json.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                        AppUtils.showAlertDialog(context, title, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showNetworkError(context);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On a transport error only the dialog is cleared. The list keeps the flags the
                // tap already changed locally.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                LogUtil.logDebug("volleyError", "URL=https://api.example/qrcoupon/qr_coupon_select");

                AppUtils.showNetworkError(context);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The default headers are copied first, so the uuid and token entries replace any
                // default header with the same name.
                headers.putAll(super.getHeaders());
                headers.putAll(headerParams);

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> body = new HashMap<>();
                body.put("data", jsonObject.toString());

                return body;
            }
        };
        // Nothing waits for the request here; its reply is handled only by the listeners above.
        RequestManager.getInstance(context).addRequest(request);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // context is the host activity and is also used for every dialog and alert, so the
        // fragment must be attached when its view is created.
        context = getActivity();

        rootView = inflater.inflate(R.layout.fragment_combinable_list, container, false);
        this.inflater = inflater;

        //　Intent引数
        Bundle bundle = getArguments();
        // The arguments bundle must be present and hold both keys. couponList is sent with the
        // first request and is also the list matched against the first reply.
        couponList = (ArrayList<Coupon>) bundle.getSerializable("KEY_COUPON_CD_LIST");
        final int selectType = bundle.getInt("KEY_SELECT_TYPE");

        //　View
        listView = (ListView) rootView.findViewById(R.id.combinable_list);
        TextView backButton = (TextView) rootView.findViewById(R.id.button_back);
        TextView okButton = (TextView) rootView.findViewById(R.id.button_confirm);

        // 選択中のクーポン
        usedCoupons = new ArrayList<>();

        // クーポンリスト選択時
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
                AppUtils.disableViewFor(500L, parent);

                // Items come from the adapter, so they are the same objects held in
                // selectedCoupons and usedCoupons; changing their flags changes those lists too.
                final Coupon listItem = (Coupon) parent.getAdapter().getItem(position);

                // 選択上限チェック
                if (!checkSelectLimit(listItem)) {
                    return;
                }

                if (listItem.unusedFlag) {// 選択⇒選択解除の場合
                    if (!deselect(listItem)) { // お買い物券選択解除不可
                        return;
                    }
                } else { // 未選択⇒選択の場合
                    if (!select(listItem)) {
                        return;
                    }
                }

                //クーポンリストを更新
                loadSelectedCoupons(selectType, usedCoupons);
                // Later replies only refresh selectable flags, so the local change is redrawn at
                // once instead of waiting for the reply.
                couponAdapter.notifyDataSetChanged();
            }
        });

        // 戻る
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back closes the activity without calling setResult, so the caller receives the
                // default canceled result.
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
            }
        });

        // 決定
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<Coupon> couponList = new ArrayList<>();
                ArrayList<Coupon> ticketList = new ArrayList<>();

                // 各クーポンのステータスを更新し、選択中のものを振り分ける
                if (couponAdapter != null) {
                    // couponAdapter is null until the first reply has built the list; a tap before
                    // that leaves both lists empty and leads to RESULT_CANCELED. status is set to
                    // 1 on every displayed item, whether or not it is selected.
                    for (int i = 0; i < couponAdapter.getCount(); i++) {
                        Coupon coupon = (Coupon) couponAdapter.getItem(i);
                        coupon.status = 1;
                        //選択済みの場合だけ返す
                        if (coupon.unusedFlag) {
                            // Type 1 goes to the coupon list; every other type, including 0, goes
                            // to the ticket list.
                            if (coupon.type == 1) {
                                couponList.add(coupon);
                            } else {
                                ticketList.add(coupon);
                            }
                        }
                    }
                }

                Intent intent = new Intent();
                // The result is canceled only when nothing is selected; otherwise both lists are
                // sent back, and one of them may be empty.
                if (couponList.size() < 1
                        && ticketList.size() < 1) {
                    getActivity().setResult(Activity.RESULT_CANCELED, intent);
                } else {
                    intent.putExtra("KEY_COUPON_LIST", couponList);
                    intent.putExtra("KEY_TICKET_LIST", ticketList);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                }
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
            }
        });

        //　クーポンリスト読み込み
        loadSelectedCoupons(selectType, couponList);

        // The first request has already been queued with the argument list by this point; the
        // adapter is set later, when its reply arrives.
        return rootView;
    }
}
