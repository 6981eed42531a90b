/*
 * Lets the user pick coupons and tickets to use together, asking the server after each change
 * which items remain selectable. The coupon list from the arguments is posted at once; the first
 * 2000 reply, seen while the ListView has no adapter, builds allCoupons and the adapter, and later
 * replies only copy selectable flags into that list by code. A tap toggles the item's unusedFlag
 * and its membership in selectedCoupons, then posts the argument coupons plus the selection.
 * Confirm returns every flagged item, split into coupons and tickets, as the activity result.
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

import app.adapter.CouponAdapter;
import app.dialog.DialogHelper;
import app.model.Coupon;
import app.util.AppUtils;
import app.util.LogUtil;
import app.util.RequestManager;
import jp.ne.brinonex.R;
import jp.ne.brinonex.TopActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class CouponSelectFragment extends BaseFragment {

    private int counter = 0;
    private Context context;
    private View rootView;
    private LayoutInflater layoutInflater;
    /**
     * Coupons passed in through the arguments; every request sends them ahead of the current
     * selection.
     */
    private ArrayList<Coupon> coupons;
    /**
     * Items the user has toggled on, in tap order; its size drives the limit in canSelect.
     */
    private ArrayList<Coupon> selectedCoupons;

    /**
     * すべてのクーポン・チケットリスト
     */
    private ArrayList<Coupon> allCoupons;

    /**
     * ListView
     */
    private ListView listView;

    /**
     * ListViewのAdapter
     */
    private CouponAdapter adapter;

    /**
     * Shared by every request; a new dialog is created only when none is showing, so overlapping
     * requests reuse one.
     */
    private ProgressDialog progressDialog;

    public CouponSelectFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        context = getActivity();

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_combinable_list, container, false);

        layoutInflater = inflater;

        Bundle extras = getArguments();

        // Requires arguments carrying KEY_COUPON_CD_LIST and KEY_SELECT_TYPE; without arguments
        // extras is null and this line throws.
        coupons = (ArrayList)extras.getSerializable("KEY_COUPON_CD_LIST");
        final int selectType = extras.getInt("KEY_SELECT_TYPE");

        listView = rootView.findViewById(R.id.combinable_list);
        TextView buttonBack = rootView.findViewById(R.id.button_back);
        TextView buttonConfirm = rootView.findViewById(R.id.button_confirm);

        // 選択中のクーポン・チケット
        selectedCoupons = new ArrayList<>();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // 一定時間リストの操作を無効にする
                AppUtils.disableViewFor(500, adapterView);

                // 選択されたクーポンを取得
                Coupon coupon = (Coupon) adapterView.getAdapter().getItem(position);

                // クーポンを選択可能か判定する
                if (!canSelect(coupon)) {
                    // A refused tap changes neither the flag nor selectedCoupons and sends no
                    // request.
                    return;
                }

                // 選択/非選択に応じて処理を分ける
                boolean unusedFlag;
                // unusedFlag true marks an item as selected here, so a second tap on the same item
                // deselects it.
                if (coupon.unusedFlag) {
                    unusedFlag = false;
                    selectedCoupons.remove(coupon);
                } else {
                    unusedFlag = true;
                    selectedCoupons.add(coupon);
                }

                coupon.unusedFlag = unusedFlag;

                // QR API実行
                Vector vector = new Vector();
                // Combines the argument coupons with the selection, for example 2 passed-in
                // coupons and 1 selected give 3 entries; this local list shadows the allCoupons
                // field, which keeps the displayed items.
                vector.addAll(coupons);
                vector.addAll(selectedCoupons);
                ArrayList allCoupons = new ArrayList();
                allCoupons.addAll(vector);

                // The request runs asynchronously, so the refresh below shows the toggled flag at
                // once and the reply later updates the selectable flags and refreshes again.
                fetchCouponSelection(selectType, allCoupons);

                // クーポン・チケットリスト再描画
                adapter.notifyDataSetChanged();

            }
        });

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
            }
        });

        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ArrayList<Coupon> sendCoupons = new ArrayList<>();
                ArrayList<Coupon> sendTickets = new ArrayList<>();

                // adapter stays null until the first successful reply, and then nothing is
                // collected; otherwise every item, selected or not, gets status 1.
                if (adapter != null)
                    for (int i = 0; i < adapter.getCount(); i++) {
                        Coupon coupon = (Coupon) adapter.getItem(i);
                        coupon.status = 1;

                        if (coupon.unusedFlag) {
                            // Items of type 1 go to the coupon list and all other types to the
                            // ticket list.
                            if (coupon.type == 1) {
                                sendCoupons.add(coupon);
                            } else {
                                sendTickets.add(coupon);
                            }
                        }
                    }

                Intent i = new Intent();

                // RESULT_OK is set only when at least one item is flagged; otherwise
                // RESULT_CANCELED with an empty intent.
                if ( sendCoupons.size() >= 1  || sendTickets.size() >= 1 ) {
                    i.putExtra("KEY_COUPON_LIST", sendCoupons);
                    i.putExtra("KEY_TICKET_LIST", sendTickets);

                    getActivity().setResult(Activity.RESULT_OK, i);
                } else {
                    getActivity().setResult(Activity.RESULT_CANCELED, i);
                }

                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
            }
        });

        // The first request carries only the argument coupons; because the ListView has no adapter
        // yet, its reply builds the whole list.
        fetchCouponSelection(selectType, coupons);

        return rootView;
    }

    /**
     * クーポンの選択可否を判定する
     */
    private boolean canSelect(Coupon coupon) {

        // 選択済みが4枚以上の場合は、選択解除のみ可能
        boolean isOk = (selectedCoupons.size() < 4 || coupon.unusedFlag);

        // unusedFlag true means the item is already selected, so deselecting always passes; with 3
        // selected a new item is accepted and makes 4, and with 4 selected any unselected item is
        // refused and this alert is shown.
        if (!isOk) {
            AppUtils.showAlertDialog(context, "", "最大5枚まで併用可能です。");
        }

        return isOk;
    }

    private void fetchCouponSelection(final int selectType, final ArrayList<Coupon> selectCouponCdList) {

        // Reuses a dialog that is still showing, so a tap during a pending request does not stack
        // a second dialog.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }

        final String url = "https://shop.example/qrcoupon/qr_coupon_select";

        //POSTデータ用のヘッダー情報
        final Map<String, String> header = new HashMap<String, String>();
        // Uuid and token are read on each call and captured by getHeaders below.
        header.put("x-uuid", AppUtils.getUuid(context));
        header.put("x-access-token", AppUtils.getAccessToken(context));

        final JSONObject jSendBody = new JSONObject();
        try {
            final JSONArray selectTypeArray = new JSONArray();

            // select_type is sent as a one-element array, for example [2] for selectType 2.
            selectTypeArray.put(selectType);
            jSendBody.put("select_type", selectTypeArray);

            final JSONArray qrCoupon = new JSONArray();

            // With an empty list coupon_master is left out of the body entirely rather than sent
            // empty.
            if (selectCouponCdList.size() >= 1) {
                for (int i = 0; i < selectCouponCdList.size(); i++) {
                    Coupon coupon = selectCouponCdList.get(i);
                    JSONObject o = new JSONObject();
                    o.put("coupon_cd", coupon.code);
                    qrCoupon.put(o);
                }

                jSendBody.put("coupon_master", qrCoupon);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Method 1 is POST. The JSON body is sent as the form field "data" (see getParams()).
        StringRequest request = new StringRequest(1, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                LogUtil.logDebug("volleySuccess", "URL=" + url);
                LogUtil.logDebug("response", s);

                // Closed before parsing so it closes whatever the status code and also when
                // parsing fails.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    //読み込みに成功しても、通信自体は成功しているので、
                    //statusCodeで正しく処理が実行されているか確認する
                    JSONObject jsonObject = new JSONObject(s);
                    int statusCode = jsonObject.getJSONObject("return_info").getInt("status_code");
                    switch (statusCode) {
                        case 2000:
                            JSONArray couponArray = jsonObject.getJSONArray("qr_coupon_data");
                            JSONArray ticketArray = jsonObject.getJSONArray("user_ticket_coupon");

                            // The adapter is null only before the first successful reply, so the
                            // full list is built once; afterwards only the selectable flags
                            // change.
                            if (listView.getAdapter() == null) {
                                ArrayList list = new ArrayList();
                                for (int i = 0; i < ticketArray.length(); i++) {
                                    list.add(ticketArray.optJSONObject(i));
                                }

                                //500円超過チケットは500円ずつに分割する
                                ArrayList<JSONObject> ticketData = new ArrayList<>();
                                for (int i = 0; i < list.size(); i++) {
                                    JSONObject ticket = (JSONObject) list.get(i);

                                    // getInt throws when yen_balance is missing, which drops into
                                    // the network error below.
                                    int yenBalance = ticket.getInt("yen_balance");

                                    if (yenBalance > 500) {

                                        // For 1200 yen, limit is 2, giving two copies of 500 with
                                        // divided_seq 1 and 2 and no entry for the 200 left over;
                                        // a balance of 500 or less keeps the ticket as one entry.
                                        int limit = yenBalance / 500;
                                        for (int j = 0; j < limit; j++) {
                                            // Each copy is rebuilt from the ticket's JSON text, so
                                            // changing it leaves the original and the other copies
                                            // untouched.
                                            JSONObject t = new JSONObject(ticket.toString());
                                            t.put("yen_balance", 500);
                                            t.put("divided_seq", j + 1);
                                            ticketData.add(t);
                                        }
                                    } else {
                                        ticketData.add(ticket);
                                    }
                                }

                                ticketArray = new JSONArray(ticketData);

                                // The second argument is 1 for coupons and 2 for tickets; the
                                // confirm handler treats type 1 as coupon and anything else as
                                // ticket.
                                ArrayList<Coupon> couponList = Coupon.fromJsonArray(couponArray, 1);
                                ArrayList<Coupon> ticketList = Coupon.fromJsonArray(ticketArray, 2);

                                Vector vector = new Vector();
                                vector.addAll(couponList);
                                vector.addAll(ticketList);

                                allCoupons = new ArrayList();
                                allCoupons.addAll(vector);

                                //クーポン一覧の整列
                                Coupon.sortByActiveDue(allCoupons);

                                //クーポン一覧表示処理
                                adapter = new CouponAdapter(context, allCoupons);
                                listView.setAdapter(adapter);
                                // The adapter field is read back from the ListView and is what the
                                // item-click and confirm handlers use.
                                adapter = (CouponAdapter) listView.getAdapter();
                            } else {
                                ArrayList<Coupon> couponList = Coupon.fromJsonArray(couponArray, 1);

                                // Only qr_coupon_data is read on later replies; every item whose
                                // code equals a returned coupon's code takes its selectable value,
                                // and items with no match keep their previous value.
                                for (int i = 0; i < allCoupons.size(); i++) {
                                    for (int j = 0; j < couponList.size(); j++) {
                                        Coupon temp = allCoupons.get(i);
                                        Coupon temp2 = couponList.get(j);

                                        if (temp.code.equals(temp2.code)) {
                                            temp.selectable = temp2.selectable;
                                        }
                                    }
                                }

                                adapter.notifyDataSetChanged();
                            }

                            break;
                        // The maintenance dialog's dismissal switches to the my-page tab, but only
                        // when the host is TopActivity.
                        case 5031:
                            String url = (String) jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("url");

                            displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (getActivity() instanceof TopActivity) {
                                        ((TopActivity) getActivity()).selectMypageTab();
                                    }
                                }
                            });
                            break;
                        // Other codes show the server's title and message; a missing field throws
                        // and shows the network error instead.
                        default:
                            LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                            String title = (String) jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                            String message = (String) jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("message");

                            AppUtils.showAlertDialog(context, title, message);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showNetworkError(context);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Transport failures close the dialog and show a generic network error, leaving
                // the list and selection as they were.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                //読み込み→失敗時の処理
                LogUtil.logDebug("volleyError", "URL=" + url);
                AppUtils.showNetworkError(context);
            }
        }) {
            // リクエストヘッダーに認証情報を追加する
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Volley's default headers go in first, so the uuid and token entries win on any
                // shared name.
                params.putAll(super.getHeaders());
                params.putAll(header);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                String data = jSendBody.toString();
                params.put("data", data);
                return params;
            }
        };

        // Queues the request; the reply arrives later through the listeners above.
        RequestManager.getInstance(context).addRequest(request);
    }
}
