/*
 * Shows the user's combinable coupon tickets as a checklist and lets them pick up to five to pass
 * on to the modal screen. onCreateView wires the list, check-all, back and confirm handlers, then
 * calls loadCombinableTickets, which POSTs to the coupon API. On success that method splits any
 * ticket worth more than 500 yen into 500-yen pieces plus a remainder, fills the list adapter and
 * pre-ticks the first row. Selection state lives in two places that the handlers keep in step:
 * each Coupon's unusedFlag, which drives the row checkbox, and the selectedTickets list, whose
 * size enforces the five-ticket limit.
 */
package app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.adapter.CouponAdapter;
import app.dialog.DialogHelper;
import app.model.Coupon;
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
import jp.ne.brinonex.TopActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CombinableTicketFragment extends BaseFragment {
    /**
     * Reused across loads: a new dialog is created only when none is showing, and both the success
     * and error callbacks dismiss it.
     */
    private ProgressDialog loadingDialog;
    private View rootView;
    private LayoutInflater inflater;
    private ListView ticketListView;
    private CouponAdapter adapter;
    private Context context;
    /**
     * Holds the ticked coupons; its size is what the five-ticket limit counts, while the confirm
     * button reads unusedFlag from the adapter instead.
     */
    private ArrayList<Coupon> selectedTickets;
    /**
     * Yen value of each full piece when a ticket is split.
     */
    private final int splitAmount = 500;

    /**
     * Rejects a tap only when five tickets are already selected and the tapped coupon is not yet
     * ticked, so unticking is always allowed; on rejection it shows the alert and returns false.
     */
    private boolean isWithinSelectionLimit(Coupon coupon) {
        boolean limit = true;
        // Example: with five selected, tapping a ticked row passes (flag true), but tapping an
        // unticked row returns false.
        if (selectedTickets.size() >= 5) {
            if (!coupon.unusedFlag) {
                limit = false;
            }
        }
        if (limit == false) {
            AppUtils.showAlertDialog(context, "", "最大5枚まで併用可能です。");
        }
        return limit;
    }

    /**
     * Sends one POST with the device and token headers and the select type, then builds the list
     * from the response; the adapter field stays null until a status 2000 response arrives, so the
     * handlers that need it do nothing before then.
     */
    private void loadCombinableTickets(int selectType) {
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = new ProgressDialog(context);
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage("読み込み中…");
            loadingDialog.show();
        }

        // Final so the anonymous request subclass can read it in getHeaders.
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));


        // For selectType 0 the body is {"select_type":[0]}; if put fails the trace is printed and
        // the request goes out without that key.
        JSONObject param = new JSONObject();
        try {
            JSONArray selectTypeArray = new JSONArray();
            selectTypeArray.put(selectType);
            param.put("select_type", selectTypeArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final JSONObject data = param;


        String url = "https://coupon-api.example/qrcoupon/qr_coupon_select";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.logDebug("volleySuccess", "URL=https://coupon-api.example/qrcoupon/qr_coupon_select");
                LogUtil.logDebug("response", response);
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // A missing return_info or status_code throws JSONException, which the catch
                    // below reports as a network error.
                    int statusCode = responseJson.getJSONObject("return_info").getInt("status_code");
                    if (statusCode == 2000) {
                        JSONArray tickets = responseJson.getJSONArray("user_ticket_coupon");

                        //配列からListに変換
                        List<JSONObject> arrayList = new ArrayList<JSONObject>();
                        for (int i=0; i < tickets.length(); i++) {
                            arrayList.add(tickets.optJSONObject(i));
                        }
                        //その他の金券を500円毎に切り離す
                        List<JSONObject> splitArrayList = new ArrayList<JSONObject>();
                        for (int i=0; i < arrayList.size(); i++) {
                            JSONObject coupon = arrayList.get(i);
                            // getInt throws when yen_balance is missing or not numeric, so one bad
                            // ticket sends the whole response to the network-error path.
                            int balance = coupon.getInt("yen_balance");
                            // A balance above 500 becomes floor(balance / 500) copies of 500 each,
                            // with divided_seq 1..n, and any remainder follows as seq n+1.
                            // Example: 1200 becomes two 500 tickets and one 200 ticket, seq 1 to
                            // 3. A balance of 500 or less is kept as one entry.
                            if (balance > splitAmount) {
                                // Integer division, so 1700 / 500 gives 3 full pieces; the
                                // remainder of 200 is added below as seq 4.
                                int loopCount = (int) (balance / splitAmount);
                                for (int seq = 0; seq < loopCount; seq++) {
                                    // Copying through the JSON text gives each piece its own
                                    // object, so setting yen_balance and divided_seq on one piece
                                    // leaves the original and the other pieces untouched.
                                    JSONObject circleTicket = new JSONObject(coupon.toString());
                                    circleTicket.put("yen_balance", splitAmount);
                                    circleTicket.put("divided_seq", seq + 1);
                                    splitArrayList.add(circleTicket);
                                }
                                // The remainder becomes one more piece after the full ones.
                                int remainder = balance % splitAmount;
                                if (remainder > 0) {
                                    JSONObject circleTicket = new JSONObject(coupon.toString());
                                    circleTicket.put("yen_balance", remainder);
                                    circleTicket.put("divided_seq", loopCount + 1);
                                    splitArrayList.add(circleTicket);
                                }
                            } else {
                                // Exactly 500 is not split, so a 500 ticket keeps whatever
                                // divided_seq the server sent, if any.
                                splitArrayList.add(coupon);
                            }
                        }
                        //JsonArray型に変更
                        JSONArray split_tickets = new JSONArray(splitArrayList);

                        ArrayList<Coupon> couponList = Coupon.fromJsonArray(split_tickets, 2);
                        CouponAdapter couponAdapter = new CouponAdapter(context, couponList);
                        ticketListView.setAdapter(couponAdapter);
                        // The adapter field is set only here; after a later load it points at the
                        // new adapter, while coupons already in selectedTickets stay in that list.
                        adapter = (CouponAdapter)ticketListView.getAdapter();

                        //先頭1枚目をデフォルトでチェック済みとする
                        if (adapter.getCount() > 0) {
                            Coupon defaultCoupon = (Coupon) adapter.getItem(0);
                            defaultCoupon.unusedFlag = true;
                            selectedTickets.add(defaultCoupon);
                        }

                    } else if (statusCode == 5031) {
                        JSONObject errorJson = responseJson.getJSONObject("return_info");
                        String url = errorJson.getJSONObject("display_error").getString("url");
                        displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (CombinableTicketFragment.this.getActivity() instanceof TopActivity) {
                                    ((TopActivity) CombinableTicketFragment.this.getActivity()).selectMypageTab();
                                }
                            }
                        });
                    } else {
                        LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                        // Any other status shows the server's title and message; if display_error
                        // is missing the resulting JSONException leads to the network-error dialog
                        // instead.
                        String errorTitle = responseJson.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                        String errorMsg = responseJson.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                        AppUtils.showAlertDialog(context, errorTitle, errorMsg);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    AppUtils.showNetworkError(context);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley failure (timeout, no connection, error HTTP status) dismisses the loading
                // dialog before showing the network-error dialog.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                LogUtil.logDebug("volleyError", "URL=https://coupon-api.example/qrcoupon/qr_coupon_select");
                AppUtils.showNetworkError(context);

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Base headers are copied first and the custom ones second, so x-uuid and
                // x-access-token win if the base map already had either name.
                Map<String, String> newHeader=new HashMap<String, String>();
                newHeader.putAll(super.getHeaders());
                newHeader.putAll(headers);
                return newHeader;
            }
            @Override
            protected Map<String, String> getParams()
            {
                // The JSON body travels as a single form field named data, which Volley
                // form-encodes for this POST.
                Map<String, String> newParams=new HashMap<String, String>();
                newParams.put("data", data.toString());
                return newParams;
            }
        };
        // Volley delivers the listener callbacks above on the main thread, so they can touch the
        // views directly.
        RequestManager.getInstance(context).addRequest(stringRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Context is only set here, so the dialogs and request in loadCombinableTickets rely on
        // onCreateView having run first.
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_combinable_ticket, container, false);
        this.inflater = inflater;
        ticketListView = (ListView)rootView.findViewById(R.id.combinable_list);
        // Always 0 on this screen; it becomes the single element of select_type.
        int selectType = 0;

        TextView backButton = (TextView) rootView.findViewById(R.id.button_back);
        TextView confirmButton = (TextView) rootView.findViewById(R.id.button_confirm);
        LinearLayout checkAllLayout = (LinearLayout)rootView.findViewById(R.id.layout_checkAll);
        final CheckBox checkAll = (CheckBox)rootView.findViewById(R.id.checkAll);
        // Reset on each view creation so no selection or adapter from an earlier view survives
        // into the new one.
        selectedTickets = new ArrayList<>();
        adapter = null;

        // Tapping the row toggles check-all by hand, because the checkbox state is set here rather
        // than by its own click.
        checkAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // nothing to select until the list has been loaded
                if (adapter == null) {
                    return;
                }
                if (checkAll.isChecked()) {
                    checkAll.setChecked(false);
                    //選択をすべて解除
                    for (int i = 0; i < adapter.getCount(); i++) {
                        Coupon coupon = (Coupon) adapter.getItem(i);
                        coupon.unusedFlag = false;
                        selectedTickets.remove(coupon);
                    }
                } else  {
                    checkAll.setChecked(true);

                    // Cleared before re-adding so coupons that were already ticked are not added
                    // twice.
                    selectedTickets.clear();
                    //全チェックから5枚のみのチェックにする
                    int count = adapter.getCount();
                    // Example: with 8 rows, indexes 0 to 4 are ticked and 5 to 7 unticked, leaving
                    // five in selectedTickets; with 3 rows all three are ticked.
                    if (count > 5) {
                        for (int i = 0; i < count; i++) {
                            Coupon coupon = (Coupon) adapter.getItem(i);
                            if (i < 5) {
                                coupon.unusedFlag = true;
                                selectedTickets.add(coupon);
                            } else {
                                coupon.unusedFlag = false;
                                selectedTickets.remove(coupon);
                            }
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            Coupon coupon = (Coupon) adapter.getItem(i);
                            coupon.unusedFlag = true;
                            selectedTickets.add(coupon);
                        }
                    }
                }
                // Redraws the rows so each checkbox matches its coupon's unusedFlag.
                adapter.notifyDataSetChanged();
            }
        });

        ticketListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The clicked coupon comes from the list's own adapter, which is the one stored in
                // the adapter field.
                Coupon checked = (Coupon) adapterView.getAdapter().getItem(position);
                View layout = (View) adapterView.getAdapter().getView(position, null, adapterView);
                CheckBox check = (CheckBox)layout.findViewById(R.id.checkBox);

                // Runs before the toggle, so a rejected sixth tick leaves both the flag and the
                // list unchanged.
                boolean limit = isWithinSelectionLimit(checked);
                if (!limit) {
                    return;
                }
                if (checked.unusedFlag) {
                    selectedTickets.remove(checked);
                    checked.unusedFlag = false;
                    // Unticking any single row also clears check-all, since not every row is
                    // selected any more.
                    if (checkAll.isChecked()) {
                        checkAll.setChecked(false);
                    }
                } else {
                    selectedTickets.add(checked);
                    checked.unusedFlag = true;
                }
                adapter.notifyDataSetChanged();
            }
        });

        // Closes the host activity with a slide-to-the-right exit animation.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collects ticked coupons from the adapter flags in list order, so the result
                // follows the on-screen order, not the order of tapping.
                ArrayList<Coupon> tickets = new ArrayList<>();
                if (adapter != null) {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        Coupon coupon = (Coupon) adapter.getItem(i);
                        if (coupon.unusedFlag) {
                            tickets.add(coupon);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }

                //チェック済みのクーポンを添えてモーダル画面へ遷移
                if (tickets.size() >= 1) {
                    Intent intent = new Intent(getContext(), ModalActivity.class);
                    intent.putExtra("KEY_MODE", 24);
                    intent.putExtra("KEY_TICKET_LIST", tickets);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                } else {
                    //未チェックの場合は画面を閉じる
                    getActivity().finish();
                    getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
                }
            }
        });

        loadCombinableTickets(selectType);

        return rootView;
    }
}
