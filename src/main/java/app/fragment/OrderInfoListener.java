/*
 * Handles the order info response and writes the results straight into the fragment's fields and
 * views. On status 2000 it fills the price, shop and order id texts and the item list, then calls
 * fetchDefaultDeliveryAddress. It builds the payment count spinner with a placeholder at index 0,
 * and when more membership sets are allowed than are shown, it builds them and wires the add
 * button. Status 5031 opens a maintenance dialog whose dismissal refetches the order. Any other
 * status opens a dialog whose OK closes the activity.
 */
package app.fragment;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import jp.ne.brinonex.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.OrderItemAdapter;
import app.adapter.PaymentCountAdapter;
import app.model.Order;
import app.util.AppUtils;
import app.util.LogUtil;

class OrderInfoListener implements com.android.volley.Response.Listener<String>{
    OrderConfirmationFragment fragment;
    /**
     * Kept so that a maintenance dismissal can request the same order again.
     */
    String threadId;

    OrderInfoListener(OrderConfirmationFragment fragment, String threadId) {
        this.fragment = fragment;
        this.threadId = threadId;
    }

    public void onResponse(String response) {
        LogUtil.logDebug("volleySuccess", "URL=https://checkout.store.example/api/payment_order/info");
        LogUtil.logDebug("response", response);
        if (fragment.progressDialog != null && fragment.progressDialog.isShowing() ) {
            fragment.progressDialog.dismiss();
        }
        try {
            JSONObject jsonObj = new JSONObject(response);
            int statusCode = jsonObj.getJSONObject("return_info").getInt("status_code");
            if (statusCode == 2000) {
                JSONObject orderInfoObj = jsonObj.optJSONObject("payment_order_info");
                JSONArray jpoListArray = jsonObj.optJSONArray("jpo_list");
                // optInt gives 0 when the key is absent, which skips the membership block below.
                fragment.membershipNumberMax = jsonObj.optInt("membership_number_max_count");
                // An absent or empty payment_order_info leaves the summary, the item list and the
                // address untouched, and skips the address fetch.
                if(orderInfoObj != null && orderInfoObj.length() > 0) {
                    fragment.paymentOrder = new Order(orderInfoObj, 0);
                    // The item total is gross minus shipping. For example, gross 3500 and shipping
                    // 500 display as ¥3,000, since %,d adds the default locale's grouping
                    // separators.
                    fragment.itemTotalPriceText.setText("¥" + String.format("%,d",  fragment.paymentOrder.grossAmount - fragment.paymentOrder.shippingAmount));
                    fragment.shippingAmountText.setText("¥" + String.format("%,d",  fragment.paymentOrder.shippingAmount));
                    fragment.grossAmountText.setText("¥" + String.format("%,d",  fragment.paymentOrder.grossAmount));
                    // Joins the shop name and branch name with a full-width space.
                    fragment.shopNameText.setText(fragment.paymentOrder.shopName + "　" + fragment.paymentOrder.branchName);
                    fragment.orderIdText.setText(fragment.paymentOrder.orderId);
                    JSONArray itemListArray = orderInfoObj.getJSONArray("item_list");
                    fragment.paymentItems = Order.parseList(itemListArray, 1);
                    fragment.itemAdapter = new OrderItemAdapter(fragment.context, fragment.paymentItems);
                    fragment.itemDetailList.setAdapter(fragment.itemAdapter);
                    fragment.deliveryAddressLayout.setVisibility(View.VISIBLE);
                    // The address is fetched only after the order summary is in place.
                    fragment.fetchDefaultDeliveryAddress();
                }
                if(jpoListArray != null && jpoListArray.length() > 0) {
                    fragment.paymentCountOptions = new ArrayList<Order>();
                    // A placeholder option with key 0 sits at index 0, and validatePaymentCount
                    // rejects index 0, so the user must pick a real count.
                    final String defaultValue = "{\"key\":\"0\", \"disp\":\"お支払い回数を選択する\"}";
                    final JSONObject first = new JSONObject(defaultValue);
                    final Order firstOrder = new Order(first, 4);
                    fragment.paymentCountOptions.add(firstOrder);
                    final ArrayList<Order> restOptions = Order.parseList(jpoListArray, 4);
                    fragment.paymentCountOptions.addAll(restOptions);
                    fragment.membershipAdapter = new PaymentCountAdapter(fragment.context, fragment.paymentCountOptions);
                    fragment.paymentSpinner.setAdapter(fragment.membershipAdapter);
                    // The spinner starts unfocusable; SpinnerItemSelectedListener makes it
                    // focusable on the first selection callback.
                    fragment.paymentSpinner.setFocusable(false);
                    fragment.paymentSpinner.setOnItemSelectedListener(new SpinnerItemSelectedListener(this));
                    fragment.paymentSpinner.setOnTouchListener(new SpinnerTouchListener(this));
                }

                //adjust shown portions for membership info
                if ( fragment.membershipNumberMax > fragment.membershipInfoShownCount ) {
                    fragment.addMembershipInfoFields();
                    final TextView addMembershipButton = fragment.rootView.findViewById(R.id.button_add_membership_info);
                    addMembershipButton.setEnabled(true);
                    addMembershipButton.setVisibility(View.VISIBLE);
                    addMembershipButton.setOnClickListener(new AddMembershipClickListener(this, addMembershipButton));
                }
            }
            else if ( statusCode == 5031 ) {
                String maintenanceUrl = jsonObj.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                // Dismissing the dialog reruns fetchOrderInfo with the same thread id.
                fragment.displayMaintenanceDialog(maintenanceUrl, new ExternalLinkDismissCallback(this));
            }
            else {
                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                final String errorTitle = jsonObj.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                final String errorMessage = jsonObj.getJSONObject("return_info").getJSONObject("display_error").getString("message");

                // The dialog is not cancelable, so it can only end through OK, which closes the
                // activity via FinishOnOkListener.
                TextView textView = new TextView(fragment.context);
                textView.setText(errorMessage);
                textView.setPadding(30, 80, 30, 80);
                textView.setGravity(Gravity.CENTER);

                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.context);
                builder.setCancelable(false);
                builder.setTitle(errorTitle);
                builder.setView(textView);
                builder.setPositiveButton("OK", new FinishOnOkListener(this));

                final AlertDialog alert = builder.create();
                alert.show();
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showNetworkError(fragment.context);
        }
    }
}
