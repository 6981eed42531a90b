/*
 * Shows the detail of one order. onCreateView reads the order id and mode from the arguments,
 * binds the views and calls loadOrderDetail, which shows a progress dialog and queues a form POST
 * through RequestManager. OrderDetailResponseListener takes the reply, closes the dialog and acts
 * on status_code in one of three ways. It fills the price, delivery, payment, refund and item-list
 * views; or it opens a maintenance dialog whose dismissal reruns loadOrderDetail through
 * ReloadListener; or it shows the server's error, whose OK button finishes the activity through
 * CloseDialogListener. The progress dialog field is shared by the fragment, these callbacks and
 * onPause.
 */
package app.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.OrderItemAdapter;
import app.dialog.DialogHelper;
import app.model.Order;
import app.util.AppUtils;
import app.util.LogUtil;
import app.util.RequestManager;

import jp.ne.brinonex.R;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

/**
 * The view fields are set only in onCreateView, so they stay null until then, and the response
 * listener writes into them directly.
 */
public class OrderDetailFragment extends BaseFragment {
    private View rootView;
    private Context context;
    /**
     * Progress dialog shared by loadOrderDetail, both network callbacks and onPause; each of them
     * dismisses it only while it is showing.
     */
    private ProgressDialog dialog;
    /**
     * Set from the KEY_ORDER_ID argument; loadOrderDetail takes the id as a parameter, and reloads
     * use the copy held by the response listener.
     */
    private String orderId;
    private TextView shopNameView;
    private TextView paymentDateView;
    private TextView shippingNameView;
    private TextView zipCodeView;
    private TextView deliveryAddressView;
    private TextView phoneNumberView;
    private TextView itemTotalPriceView;
    private TextView shippingAmountView;
    private TextView grossAmountView;
    private TextView cardNumberView;
    private TextView numberOfPaymentsView;
    private ListView itemList;
    /**
     * Replaced on each successful response by the rows parsed from item_list, together with a new
     * adapter.
     */
    private ArrayList<Order> orders;
    private OrderItemAdapter adapter;
    private TextView orderIdView;

    /**
     * Closing the progress dialog on pause keeps it from staying on screen while the fragment is
     * not in front.
     */
    @Override
    public void onPause() {
        // アラートが閉じられていなければ、強制的に閉じる
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity serves as the context for the dialogs, the auth header lookups and the
        // request queue.
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_order_detail, container, false);

        // The arguments must be set before the view is created: with none, getArguments returns
        // null and the next line throws.
        Bundle args = getArguments();
        final int orderMode = args.getInt("KEY_ORDER_MODE");
        orderId = args.getString("KEY_ORDER_ID");
        itemTotalPriceView = (TextView) rootView.findViewById(R.id.text_item_total_price);
        shippingAmountView = (TextView) rootView.findViewById(R.id.text_shipping_amount);
        grossAmountView = (TextView) rootView.findViewById(R.id.text_gross_amount);
        shopNameView = (TextView) rootView.findViewById(R.id.text_shop_name);
        paymentDateView = (TextView) rootView.findViewById(R.id.text_payment_date);
        shippingNameView = (TextView) rootView.findViewById(R.id.text_shipping_name);
        zipCodeView = (TextView) rootView.findViewById(R.id.text_zip_code);
        deliveryAddressView = (TextView) rootView.findViewById(R.id.text_delivery_address);
        phoneNumberView = (TextView) rootView.findViewById(R.id.text_phone_number);
        cardNumberView = (TextView) rootView.findViewById(R.id.text_card_number);
        numberOfPaymentsView = (TextView) rootView.findViewById(R.id.text_number_of_payment);
        orderIdView = (TextView) rootView.findViewById(R.id.text_order_id);

        itemList = (ListView) rootView.findViewById(R.id.listview_item_detail);

        // 戻るボタン
        TextView backButton = rootView.findViewById(R.id.button_back);
        // The back button finishes the hosting activity and plays the slide-out exit animation.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
            }
        });

        // load order detail
        loadOrderDetail(orderId, orderMode);

        // The fetch runs once each time the view is created, not on resume; the reply is handled
        // later by the listeners passed to the request.
        return rootView;
    }

    /**
     * Shows the progress dialog, builds the headers and the JSON body for one order id, and queues
     * a POST whose listeners fill the views or report the failure; orderMode only travels on to
     * the response listener.
     */
    private void loadOrderDetail(String orderId, final int orderMode) {
        // 処理中ダイアログを表示する。
        if (dialog == null || (dialog != null && !dialog.isShowing())) {
            dialog = new ProgressDialog(context);
            // The dialog can't be cancelled. Only the callbacks below or onPause close it.
            dialog.setCancelable(false);
            dialog.setMessage("\u8aad\u307f\u8fbc\u307f\u4e2d\u2026");
            dialog.show();
        }

        // 共通ヘッダ項目追加
        final Map<String, String> headers = new HashMap<>();
        // The headers are read here, once per call, and handed to Volley when it calls getHeaders
        // below.
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));

        final String url = "https://payment.example/api/payment_order/order_detail";
        // On a transport failure the screen shows the network error and closes the dialog, and the
        // views keep whatever they held before.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("volleyError", "URL=https://payment.example/api/payment_order/order_detail");
                AppUtils.showNetworkError(context);

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        };

        JSONObject param = new JSONObject();
        // Builds {"order_info":{"order_id":...}}; if a put throws, the trace is printed and the
        // request is still sent with whatever param already holds.
        try {
            JSONObject orderInfo = new JSONObject();
            orderInfo.put("order_id", orderId);
            param.put("order_info", orderInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 1: POST
        StringRequest request = new StringRequest(1, url,
                new OrderDetailResponseListener(this, orderMode, orderId), errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Base headers go in first and the two auth headers last. That way x-uuid and
                // x-access-token override any key of the same name from super.getHeaders().
                Map<String, String> merged = new HashMap<>();
                merged.putAll(super.getHeaders());
                merged.putAll(headers);
                return merged;
            }

            // For a POST, Volley form-encodes this map as the body, so the server receives a
            // single field, data, whose value is the JSON text built above.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("data", param.toString());

                return map;
            }
        };

        // The request goes into the queue of the RequestManager instance for this context; the
        // listeners run when it completes.
        RequestManager requestManager = RequestManager.getInstance(context);
        requestManager.addRequest(request);
    }

    /**
     * Static nested listener that keeps the fragment, mode and id, so ReloadListener can repeat
     * the same request and the callbacks can reach the fragment's views and dialog.
     */
    static class OrderDetailResponseListener implements Response.Listener<String> {
        final OrderDetailFragment fragment;
        final int orderMode;
        final String orderId;

        OrderDetailResponseListener(OrderDetailFragment f, int mode, String id) {
            fragment = f;
            orderMode = mode;
            orderId = id;
        }

        @Override
        public void onResponse(String response) {
            LogUtil.logDebug("volleySuccess", "URL=https://payment.example/api/payment_order/order_detail");
            LogUtil.logDebug("response", response);

            // The dialog is closed before parsing, so it is gone on every outcome, including a
            // parse failure.
            if (fragment.dialog != null && fragment.dialog.isShowing()) {
                fragment.dialog.dismiss();
            }

            try {
                JSONObject jsonObject = new JSONObject(response);
                // A missing return_info or status_code throws JSONException, which lands in the
                // catch at the end and shows the network error.
                int statusCode = jsonObject.getJSONObject("return_info").getInt("status_code");
                if (statusCode == 2000) {
                    JSONObject orderObj = jsonObject.optJSONObject("payment_order_info");
                    // When payment_order_info is missing or empty, nothing is filled and no
                    // message is shown.
                    if (null != orderObj && orderObj.length() > 0) {
                        Order order = new Order(orderObj, orderMode);
                        // The item total is derived rather than read: gross 5400 and shipping 600
                        // give 4800, which "%,d" formats as "4,800" after the fixed prefix.
                        fragment.itemTotalPriceView.setText("\u00A5"
                                + String.format("%,d", order.grossAmount - order.shippingAmount));
                        fragment.shippingAmountView.setText("\u00A5"
                                + String.format("%,d", order.shippingAmount));
                        fragment.grossAmountView.setText("\u00A5"
                                + String.format("%,d", order.grossAmount));

                        // Shop and branch names are joined by a fixed separator character.
                        fragment.shopNameView.setText(order.shopName + "\u3000" + order.branchName);
                        fragment.paymentDateView.setText(order.paymentDatetime);
                        fragment.orderIdView.setText(order.orderId);
                        fragment.shippingNameView.setText(order.deliveryLastNameKanji + " "
                                + order.deliveryFirstNameKanji);
                        fragment.zipCodeView.setText("\u3012" + order.deliveryZipCode);
                        // The address parts are joined in this order with no separator between
                        // them.
                        fragment.deliveryAddressView.setText(order.deliveryPrefecture
                                + order.deliveryCity
                                + order.deliveryBlock
                                + order.deliveryBuilding);
                        fragment.phoneNumberView.setText(order.deliveryPhone);
                        fragment.cardNumberView.setText(order.cardLast4Digits);
                        fragment.numberOfPaymentsView.setText(order.paymentMethod);

                        String refundDatetime = order.refundDatetime;
                        // The check against the literal text "null" covers a JSON null that
                        // arrived as a string; when no refund date is present, the refund layout
                        // keeps the visibility set in the layout file.
                        if (refundDatetime != null && !"null".equals(refundDatetime) && !refundDatetime.isEmpty()) {
                            LinearLayout refundLayout = fragment.rootView.findViewById(R.id.layout_refund);
                            refundLayout.setVisibility(View.VISIBLE);
                            TextView refundTextView = fragment.rootView.findViewById(R.id.refund_message);
                            refundTextView.setText("\u3053\u3061\u3089\u306e\u3054\u6ce8\u6587\u306f\n" + order.refundDatetime
                                    + "\u306b\u3054\u8fd4\u91d1\u6e08\u307f\u3067\u3059");
                        }

                        // getJSONArray throws if item_list is missing; the header fields set above
                        // stay filled, and the catch shows the network error.
                        JSONArray cartProducts = orderObj.getJSONArray("item_list");
                        // Item rows are parsed with a fixed mode of 1, independent of the
                        // orderMode used to parse the order header.
                        fragment.orders = Order.parseList(cartProducts, 1);
                        fragment.adapter = new OrderItemAdapter(fragment.context, fragment.orders);
                        fragment.itemList.setAdapter(fragment.adapter);
                    }
                } else if (statusCode == 5031) {
                    // Any missing key along this path throws into the catch; otherwise
                    // ReloadListener reruns loadOrderDetail, with a fresh progress dialog, when
                    // the maintenance dialog is dismissed.
                    String url = jsonObject.getJSONObject("return_info")
                            .getJSONObject("display_error")
                            .getString("url");
                    fragment.displayMaintenanceDialog(url, new ReloadListener(this));
                } else {
                    LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                    // The title and message come from display_error; if either key is missing, the
                    // catch shows the network error instead of this alert.
                    final String title = jsonObject.getJSONObject("return_info")
                            .getJSONObject("display_error")
                            .getString("title");
                    final String message = jsonObject.getJSONObject("return_info")
                            .getJSONObject("display_error")
                            .getString("message");

                    TextView titleTextView = new TextView(fragment.context);
                    titleTextView.setText(title);
                    titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
                    // setPadding takes pixels, while setTextSize below takes scaled pixels.
                    titleTextView.setPadding(20, 40, 20, 40);
                    titleTextView.setTextSize(15);
                    TextView bodyTextView = new TextView(fragment.context);
                    bodyTextView.setText(message);
                    bodyTextView.setPadding(30, 80, 30, 80);
                    bodyTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.context);
                    // The alert cannot be cancelled and has a single OK button, so pressing OK,
                    // which finishes the activity, is the only way to close it.
                    builder.setCancelable(false);
                    if (null != title && !title.isEmpty()) {
                        builder.setTitle(title);
                    }
                    builder.setCustomTitle(titleTextView);
                    builder.setView(bodyTextView);
                    builder.setPositiveButton("OK", new CloseDialogListener(this));

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            } catch (JSONException e) {
                // JSONのパースに失敗した場合はエラー表示
                e.printStackTrace();
                // Parse failures are reported to the user in the same way as network failures.
                AppUtils.showNetworkError(fragment.context);
            }
        }

        /**
         * Reruns the whole load with the stored id and mode when the maintenance dialog is
         * dismissed.
         */
        static class ReloadListener implements DialogHelper.DismissListener {
            final OrderDetailResponseListener responseListener;

            ReloadListener(OrderDetailResponseListener rl) {
                responseListener = rl;
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                // 画面リロード
                responseListener.fragment.loadOrderDetail(responseListener.orderId, responseListener.orderMode);
            }
        }

        /**
         * Handles OK on the error alert by closing the alert and then leaving the screen.
         */
        static class CloseDialogListener implements DialogInterface.OnClickListener {
            final OrderDetailResponseListener responseListener;

            CloseDialogListener(OrderDetailResponseListener rl) {
                responseListener = rl;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing the alert before finishing keeps it from remaining attached to an
                // activity that is closing; the finish uses the same slide-out exit as the back
                // button.
                dialog.dismiss();

                // モーダルを閉じる
                responseListener.fragment.getActivity().finish();

                // モーダル終了アニメーション設定
                responseListener.fragment.getActivity().overridePendingTransition(0,
                        R.anim.activity_slide_right_out);
            }
        }
    }
}
