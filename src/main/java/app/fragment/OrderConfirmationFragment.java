/*
 * Drives an order confirmation screen from first load to payment. onCreateView binds the views and
 * calls fetchOrderInfo, whose response OrderInfoListener turns into the order summary before it
 * calls fetchDefaultDeliveryAddress; fetchExternalLinkInfo, run from onResume, loads the
 * registered card. Address and card state feed updatePlaceOrderEnabled. The place order button
 * runs validatePaymentCount and then submitPayment, whose returned HTML goes to a modal activity
 * that onActivityResult handles. All requests share one ProgressDialog and one context, and the
 * helper listener classes in this package read and write the fragment's package-private fields
 * directly.
 */
package app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.ne.brinonex.ModalActivity;
import jp.ne.brinonex.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.OrderItemAdapter;
import app.adapter.PaymentCountAdapter;
import app.model.DeliveryAddress;
import app.model.Order;
import app.util.AppUtils;
import app.util.LogUtil;
import app.util.RequestManager;

import app.dialog.DialogHelper;

/**
 * OrderInfoListener and the helper listeners in this package read or write the package-private
 * fields here, so changing one of those fields means checking those classes too.
 */
public class OrderConfirmationFragment extends BaseFragment {

    /**
     * Both MPI_M_STATUS and CARD_M_STATUS from the modal must equal this value before
     * onActivityResult goes on to card registration.
     */
    private final String successValue = "success";
    private final String failureValue = "failure";
    /**
     * Shown when the payment response has empty content, or when the modal's two statuses are not
     * both successValue.
     */
    private final String paymentFailureMessage = "支払処理に失敗しました。繰り返し失敗する場合はショップにお問い合わせください。";
    /**
     * Filled from membership_number_max_count in the order info response; optInt leaves it 0 when
     * that key is absent. It is the highest membership set index, and it bounds
     * addMembershipInfoFields, the add button and the loop in submitPayment.
     */
    public int membershipNumberMax = 0;
    /**
     * Index of the highest visible membership set. It starts at 1 because addMembershipInfoFields
     * does not build set 1, and each add click raises it by one to reveal the set with that
     * suffix.
     */
    int membershipInfoShownCount = 1;
    /**
     * Set to getActivity() in onCreateView before any request is made; every request, dialog and
     * adapter here uses it.
     */
    Context context;
    View rootView;
    ArrayList<Order> paymentItems;
    Order paymentOrder;
    /**
     * Kept next to deliveryAddress so that fetchDeliveryAddressList can find the same address
     * again by id after the selector is cancelled.
     */
    private int deliveryAddressId;
    private DeliveryAddress deliveryAddress;
    /**
     * Both values come from the external link info response and are sent with the payment. The
     * last four digits also decide which card block shows and whether the place order button is
     * enabled.
     */
    private String cardNumberLast4;
    private String cardId;
    /**
     * Index 0 holds a placeholder with key 0 that OrderInfoListener adds; the real options from
     * jpo_list start at index 1.
     */
    ArrayList<Order> paymentCountOptions;
    PaymentCountAdapter membershipAdapter;
    OrderItemAdapter itemAdapter;

    TextView itemTotalPriceText, shippingAmountText, grossAmountText, shopNameText, shippingNameText, zipCodeText, shippingAddressText, phoneNumberText, cardNumberText, orderIdText;
    Spinner paymentSpinner;
    LinearLayout shippingAddressLayout, cardRegisteredLayout, cardUnregisteredLayout;
    RelativeLayout deliveryAddressLayout;
    private TextView placeOrderButton;
    ListView itemDetailList;
    LinearLayout rootLayout;
    /**
     * One dialog serves every request. Each fetch creates and shows a new one only when none is
     * showing, and every response or error dismisses it, so with two requests in flight the first
     * one to finish closes it.
     */
    ProgressDialog progressDialog;

    /**
     * Builds hidden membership sets 2 through membershipNumberMax under
     * layout_additional_membership_info. Each set is a vertical layout holding a separator, a name
     * label and field, and a number label and field. Every view is tagged with its index so that
     * other code can find it with findViewWithTag. With a maximum below 2 the loop adds nothing;
     * with a maximum of 3 it appends sets 2 and 3.
     */
    void addMembershipInfoFields () {
        // Sizes are in dp and are converted to pixels with AppUtils.dpToPx wherever they are used.
        int paddingTop = 5;
        int nameAndNumberMarginTop = 15;
        LinearLayout additionalInfoLayout = rootView.findViewById(R.id.layout_additional_membership_info);
        for(int i = 2; i <= membershipNumberMax; i ++) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.bottomMargin = (int)AppUtils.dpToPx(getActivity(), 20);
            LinearLayout membershipInfoLayout = new LinearLayout(getActivity());
            // AddMembershipClickListener looks up this tag using the new shown count, so the
            // prefix and the numbering must stay in step with that class.
            membershipInfoLayout.setTag("layout_membership_info" + i);
            membershipInfoLayout.setOrientation(LinearLayout.VERTICAL);
            membershipInfoLayout.setLayoutParams(layoutParams);
            // Stays GONE, taking no space, until the add button reveals it.
            membershipInfoLayout.setVisibility(View.GONE);

            //separator line
            ViewGroup.LayoutParams lineParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)AppUtils.dpToPx(context, 1));
            // context and getActivity() refer to the same activity here, because context is
            // assigned from getActivity() in onCreateView.
            View line = new View(context);
            line.setLayoutParams(lineParam);
            // A 1 dp gray rule at the top of each set separates it from the set above.
            line.setBackgroundColor(Color.parseColor("#cccccc"));
            membershipInfoLayout.addView(line);

            LinearLayout.LayoutParams layoutParamForName = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamForName.topMargin = (int)AppUtils.dpToPx(getActivity(),nameAndNumberMarginTop);
            TextView membershipNameText = new TextView(getActivity());
            membershipNameText.setTag("text_membership_name" + i);
            membershipNameText.setLayoutParams(layoutParamForName);
            membershipNameText.setText("名称");
            membershipNameText.setTypeface(Typeface.DEFAULT_BOLD);
            // Text sizes use setTextSize's default unit, scaled pixels.
            membershipNameText.setTextSize(16);
            membershipInfoLayout.addView(membershipNameText);

            // The name field and the number field share this one LayoutParams object (40 dp high,
            // 5 dp top margin), so editing it changes both.
            LinearLayout.LayoutParams layoutParamForEditText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)AppUtils.dpToPx(getActivity(),40));
            layoutParamForEditText.topMargin = (int)AppUtils.dpToPx(getActivity(),paddingTop);
            int leftRightPadding = (int)AppUtils.dpToPx(getActivity(),(float)10);
            int topBottomPadding = (int)AppUtils.dpToPx(getActivity(),(float)paddingTop);
            EditText membershipNameEdit = new EditText(getActivity());
            membershipNameEdit.setTag("edittext_membership_name" + i);
            membershipNameEdit.setLayoutParams(layoutParamForEditText);
            membershipNameEdit.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
            membershipNameEdit.setGravity(Gravity.CENTER_VERTICAL);
            membershipNameEdit.setBackgroundResource(R.drawable.edittext_selected);
            membershipNameEdit.setHint("入力例：●●ポイントカード");
            membershipNameEdit.setHintTextColor(getResources().getColorStateList(R.color.light_gray_hint_color));
            membershipNameEdit.setTextSize(18);
            membershipNameEdit.setSingleLine();
            // Caps the membership name at 50 characters.
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] =  new InputFilter.LengthFilter(50);
            membershipNameEdit.setFilters(FilterArray);
            membershipInfoLayout.addView(membershipNameEdit);

            LinearLayout.LayoutParams layoutParamForNumber = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamForNumber.topMargin = (int)AppUtils.dpToPx(getActivity(),nameAndNumberMarginTop);
            TextView membershipNumberText = new TextView(getActivity());
            membershipNumberText.setTag("text_membership_number" + i);
            membershipNumberText.setLayoutParams(layoutParamForNumber);
            membershipNumberText.setText("番号");
            membershipNumberText.setTypeface(Typeface.DEFAULT_BOLD);
            membershipNumberText.setTextSize(16);
            membershipInfoLayout.addView(membershipNumberText);

            EditText membershipNumberEdit = new EditText(getActivity());
            // submitPayment reads this field and the matching name field by these tags, for
            // indexes 1 through membershipNumberMax.
            membershipNumberEdit.setTag("edittext_membership_number" + i);
            membershipNumberEdit.setLayoutParams(layoutParamForEditText);
            membershipNumberEdit.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
            membershipNumberEdit.setGravity(Gravity.CENTER_VERTICAL);
            membershipNumberEdit.setBackgroundResource(R.drawable.edittext_selected);
            membershipNumberEdit.setHint("入力例 : 0123456789");
            membershipNumberEdit.setHintTextColor(getResources().getColorStateList(R.color.light_gray_hint_color));
            membershipNumberEdit.setTextSize(18);
            membershipNumberEdit.setSingleLine();
            // Caps the membership number at 32 characters.
            InputFilter[] FilterArrayForNumber = new InputFilter[1];
            FilterArrayForNumber[0] =  new InputFilter.LengthFilter(32);
            membershipNumberEdit.setFilters(FilterArrayForNumber);
            membershipInfoLayout.addView(membershipNumberEdit);

            // Sets are appended in index order, so they appear in the same order the add button
            // reveals them.
            additionalInfoLayout.addView(membershipInfoLayout);
        }
    }

    /**
     * Loads the registered card and switches between the registered and unregistered card blocks.
     * onResume calls it every time, so a newly registered card shows up on return.
     */
    private void fetchExternalLinkInfo () {
        // Reuses a dialog that is already showing instead of stacking another. For example, the
        // one fetchOrderInfo opened during the first onCreateView and onResume pass is reused
        // here.
        if ( progressDialog == null || progressDialog.isShowing() == false ) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }
        // The headers are fixed when the request is built and are merged in getHeaders below.
        final Map<String, String> header = new HashMap<>();
        header.put("x-uuid", AppUtils.getUuid(context));
        header.put("x-access-token", AppUtils.getAccessToken(context));
        // Nothing is added to this object, so getParams posts the form field data with the text
        // {}.
        final JSONObject requestData = new JSONObject();
        String url = "https://account.store.example/user/external_link_info";
        RequestManager.getInstance(context).addRequest(new StringRequest(Request.Method.POST, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.logDebug("volleySuccess", "URL=https://account.store.example/user/external_link_info");
                        LogUtil.logDebug("response", response);
                        if (progressDialog != null && progressDialog.isShowing() ) {
                            progressDialog.dismiss();
                        }
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            // A missing return_info or status_code throws JSONException, which the
                            // catch below turns into the generic network error.
                            int statusCode = jsonObj.getJSONObject("return_info").getInt("status_code");
                            if ( statusCode == 2000 ) {
                                JSONObject responseObj = jsonObj.getJSONObject("user_link_master");
                                // optString returns an empty string when the key is absent, and
                                // the empty check below treats that as no card.
                                cardNumberLast4 = responseObj.optString("payment_credit_card_no_last4digits");
                                cardId = responseObj.optString("payment_credit_card_id");
                                // No registered card: show the unregistered block and clear any
                                // digits left over from an earlier response.
                                if ( cardNumberLast4 == null || cardNumberLast4 == "null" || cardNumberLast4.isEmpty() ) {
                                    cardRegisteredLayout.setVisibility(View.GONE);
                                    cardUnregisteredLayout.setVisibility(View.VISIBLE);
                                    cardNumberText.setText("");
                                }
                                else {
                                    cardRegisteredLayout.setVisibility(View.VISIBLE);
                                    cardUnregisteredLayout.setVisibility(View.GONE);
                                    cardNumberText.setText(cardNumberLast4);
                                }
                                // Re-evaluated after each card update, because the button needs
                                // both a card and a delivery address.
                                updatePlaceOrderEnabled();
                            }
                            else if ( statusCode == 5031 ) {
                                String maintenanceUrl = jsonObj.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                                displayMaintenanceDialog(maintenanceUrl, new DialogHelper.DismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        fetchExternalLinkInfo();
                                    }
                                });
                            }
                            else {
                                // Any other status shows the server's title and message and leaves
                                // the card blocks and the button as they were.
                                LogUtil.logDebug("statusCode",  String.valueOf(statusCode));
                                String errorTitle = jsonObj.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String errorMessage = jsonObj.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                AppUtils.showAlertDialog(context, errorTitle, errorMessage);
                            }
                        }
                        catch (org.json.JSONException e) {
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("volleyError", "URL=https://account.store.example/user/external_link_info");
                // Transport failures show the generic error with no retry, and the dialog is
                // dismissed after the error appears.
                AppUtils.showNetworkError(context);
                if (progressDialog != null && progressDialog.isShowing() ) {
                    progressDialog.dismiss();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.putAll(super.getHeaders());
                params.putAll(header);
                return params;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // data holds requestData as JSON text, and Volley sends it as a form-encoded body
                // for this POST.
                params.put("data", requestData.toString());
                return params;
            }
        });
    }

    /**
     * Loads the default delivery address. OrderInfoListener calls it once the order details are
     * shown, and a 5031 dismissal calls it again. On success it sets deliveryAddress and
     * deliveryAddressId, refreshes the summary and re-evaluates the place order button.
     */
    void fetchDefaultDeliveryAddress() {
        if ( progressDialog == null || progressDialog.isShowing() == false ) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }
        final Map<String, String> header = new HashMap<>();
        header.put("x-uuid", AppUtils.getUuid(context));
        header.put("x-access-token", AppUtils.getAccessToken(context));
        final JSONObject requestData = new JSONObject();
        String url = "https://checkout.store.example/api/payment_user/default_delivery_address";
        // This is a GET request. Volley writes getParams into a body only for methods that carry
        // one, so the data field below is not sent here.
        RequestManager.getInstance(context).addRequest(new StringRequest(Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.logDebug("volleySuccess", "URL=https://checkout.store.example/api/payment_user/default_delivery_address");
                        LogUtil.logDebug("response", response);
                        if (progressDialog != null && progressDialog.isShowing() ) {
                            progressDialog.dismiss();
                        }
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            int statusCode = jsonObj.getJSONObject("return_info").getInt("status_code");
                            if (statusCode == 2000) {
                                // optJSONObject returns null when the key is missing or holds
                                // something other than an object, and in that case the shipping
                                // block is hidden.
                                JSONObject deliveryAddressObj = jsonObj.optJSONObject("delivery_address_master");
                                if(deliveryAddressObj != null) {
                                    shippingAddressLayout.setVisibility(View.VISIBLE);
                                    deliveryAddress = new DeliveryAddress(deliveryAddressObj);
                                    // The id is also stored on its own, for the list refresh that
                                    // runs when the selector is cancelled.
                                    deliveryAddressId = deliveryAddress.deliveryAddressId;
                                    updateSummaryViews();
                                }
                                else {
                                    // No default address: the shipping block stays hidden until
                                    // the user picks an address with the selector.
                                    shippingAddressLayout.setVisibility(View.GONE);
                                }
                                updatePlaceOrderEnabled();
                            }
                            else if ( statusCode == 5031 ) {
                                String maintenanceUrl = jsonObj.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                                displayMaintenanceDialog(maintenanceUrl, new DialogHelper.DismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        fetchDefaultDeliveryAddress();
                                    }
                                });
                            }
                            else {
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                                String errorTitle = jsonObj.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String errorMessage = jsonObj.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                AppUtils.showAlertDialog(context, errorTitle, errorMessage);
                            }
                        }
                        catch (org.json.JSONException e) {
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("volleyError", "URL=https://checkout.store.example/api/payment_user/default_delivery_address");
                AppUtils.showNetworkError(context);
                if (progressDialog != null && progressDialog.isShowing() ) {
                    progressDialog.dismiss();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.putAll(super.getHeaders());
                params.putAll(header);
                return params;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("data", requestData.toString());
                return params;
            }
        });
    }

    /**
     * Returns the optionKey of the chosen payment count. The spinner's selected item is cast to
     * int and used as an index into paymentCountOptions, so the adapter must return Integer
     * positions. For example, an item of 2 returns the key of the second jpo_list entry, because
     * index 0 is the placeholder.
     */
    private String getSelectedJpo() {
        String jpo = "";
        int selectedIndex = (int)paymentSpinner.getSelectedItem();
        Order selectedItem = paymentCountOptions.get(selectedIndex);
        jpo = selectedItem.optionKey;
        return jpo;
    }

    /**
     * Posts the payment for paymentOrder with the chosen payment count, the delivery address id,
     * the card id and last four digits, and any filled membership sets. deliveryAddress must be
     * non-null here; updatePlaceOrderEnabled enables the button only when it is set. A 2000
     * response with content opens the modal whose result returns under 9001.
     */
    private void submitPayment() {
        if ( progressDialog == null || progressDialog.isShowing() == false ) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }
        final Map<String, String> header = new HashMap<>();
        header.put("x-uuid", AppUtils.getUuid(context));
        // Sends the same uuid and access token headers as every other request in this class.
        header.put("x-access-token", AppUtils.getAccessToken(context));
        final JSONObject requestData = new JSONObject();
        try {
            JSONArray membershipArray = new JSONArray();
            // Walks sets 1 to membershipNumberMax by tag and keeps a set when its name or its
            // number is non-empty. For example, with a maximum of 3, set 1 holding only a name,
            // set 2 empty and set 3 filled give two entries. Sets that were never revealed stay
            // empty and are skipped.
            for (int index = 1; index <= membershipNumberMax; index++) {
                EditText membershipNameText = rootView.findViewWithTag("edittext_membership_name" + index);
                EditText membershipNumberText = rootView.findViewWithTag("edittext_membership_number" + index);
                String membershipName = membershipNameText.getText().toString();
                String membershipNumber = membershipNumberText.getText().toString();
                if ( membershipName.isEmpty() == false || membershipNumber.isEmpty() == false )
                {
                    JSONObject membershipInfoObject = new JSONObject();
                    membershipInfoObject.put("membership_card_name", membershipName);
                    membershipInfoObject.put("membership_card_number", membershipNumber);
                    membershipArray.put(membershipInfoObject);
                }
            }
            // Wrapped under order_info and posted as the data form field by getParams.
            JSONObject dataObject = new JSONObject();
            dataObject.put("order_id", paymentOrder.orderId);
            dataObject.put("jpo", getSelectedJpo());
            dataObject.put("delivery_address_id", deliveryAddress.deliveryAddressId);
            dataObject.put("card_id", cardId);
            dataObject.put("card_number_last4digits", cardNumberLast4);
            dataObject.put("membership_cards", membershipArray);
            requestData.put("order_info", dataObject);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // Posted as the data form field, like the other requests.
        String url = "https://checkout.store.example/api/payment_order/payment";
        RequestManager.getInstance(context).addRequest(new StringRequest(Request.Method.POST, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.logDebug("volleySuccess", "URL=https://checkout.store.example/api/payment_order/payment");
                        LogUtil.logDebug("response", response);
                        if (progressDialog != null && progressDialog.isShowing() ) {
                            progressDialog.dismiss();
                        }
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            int statusCode = jsonObj.getJSONObject("return_info").getInt("status_code");
                            if (statusCode == 2000) {
                                // getJSONObject throws if mpi_authorize_response_dto is absent, so
                                // a 2000 response without it shows the network error from the
                                // catch.
                                JSONObject mpiResponseObject = jsonObj.getJSONObject("mpi_authorize_response_dto");
                                String resultContents = mpiResponseObject.optString("res_response_contents");
                                // Empty content leaves nothing for the modal to show, so the
                                // payment failure message appears instead.
                                if (resultContents == null || resultContents.isEmpty()) {
                                    AppUtils.showAlertDialog(context, "エラー", paymentFailureMessage);
                                }
                                else {
                                    Intent intent = new Intent(context, ModalActivity.class);
                                    // The modal's result is read under request code 9001 in onActivityResult;
                                    // the two codes must match.
                                    intent.putExtra("KEY_MODE", 58);
                                    intent.putExtra("KEY_ALWAYS_CLOSE_ENABLE", true);
                                    intent.putExtra("KEY_3D_SECURE_HTML", resultContents);
                                    startActivityForResult(intent, 9001);
                                    getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static); // params : new enter, current exit
                                }
                            }
                            else if ( statusCode == 5031 ) {
                                String maintenanceUrl = jsonObj.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                                displayMaintenanceDialog(maintenanceUrl, new DialogHelper.DismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // The retry calls submitPayment again, which reads the
                                        // membership fields and the spinner afresh.
                                        submitPayment();
                                    }
                                });
                            }
                            else {
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                                String errorTitle = jsonObj.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String errorMessage = jsonObj.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                AppUtils.showAlertDialog(context, errorTitle, errorMessage);
                            }
                        }
                        catch (org.json.JSONException e) {
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("volleyError", "URL=https://checkout.store.example/api/payment_order/payment");
                AppUtils.showNetworkError(context);
                if (progressDialog != null && progressDialog.isShowing() ) {
                    progressDialog.dismiss();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.putAll(super.getHeaders());
                params.putAll(header);
                return params;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("data", requestData.toString());
                return params;
            }
        });
    }

    /**
     * Refetches all delivery addresses and replaces deliveryAddress with the entry whose id
     * matches deliveryAddressId, so edits made in a cancelled selector show up in the summary.
     * When no id matches, the current address stays unchanged. With duplicate ids, each match runs
     * updateSummaryViews and the last one is kept.
     */
    private void fetchDeliveryAddressList() {
        if ( progressDialog == null || progressDialog.isShowing() == false ) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }
        final Map<String, String> header = new HashMap<>();
        header.put("x-uuid", AppUtils.getUuid(context));
        header.put("x-access-token", AppUtils.getAccessToken(context));
        final JSONObject requestData = new JSONObject();
        String url = "https://checkout.store.example/api/payment_user/delivery_address_list";
        RequestManager.getInstance(context).addRequest(new StringRequest(Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.logDebug("volleySuccess", "URL=https://checkout.store.example/api/payment_user/delivery_address_list");
                        LogUtil.logDebug("response", response);
                        if (progressDialog != null && progressDialog.isShowing() ) {
                            progressDialog.dismiss();
                        }
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            int statusCode = jsonObj.getJSONObject("return_info").getInt("status_code");
                            if (statusCode == 2000) {
                                // optJSONArray returns null when the key is missing or holds
                                // something other than an array.
                                JSONArray addressListArray = jsonObj.optJSONArray("delivery_address_master");
                                ArrayList<DeliveryAddress> addressList = DeliveryAddress.fromJsonArray(addressListArray);

                                for ( int i = 0; i < addressList.size(); i++ )
                                {
                                    DeliveryAddress address = addressList.get(i);
                                    // Matching is by id only; the list's copy of the address
                                    // replaces the one held here.
                                    if (deliveryAddressId == address.deliveryAddressId) {
                                        deliveryAddress = address;
                                        deliveryAddressId = deliveryAddress.deliveryAddressId;
                                        updateSummaryViews();
                                    }
                                }
                            }
                            else if ( statusCode == 5031 ) {
                                String maintenanceUrl = jsonObj.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                                displayMaintenanceDialog(maintenanceUrl, new DialogHelper.DismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        fetchDeliveryAddressList();
                                    }
                                });
                            }
                            else {
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                                String errorTitle = jsonObj.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String errorMessage = jsonObj.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                AppUtils.showAlertDialog(context, errorTitle, errorMessage);
                            }
                        }
                        catch (org.json.JSONException e) {
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("volleyError", "URL=https://checkout.store.example/api/payment_user/delivery_address_list");
                AppUtils.showNetworkError(context);
                if (progressDialog != null && progressDialog.isShowing() ) {
                    progressDialog.dismiss();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.putAll(super.getHeaders());
                params.putAll(header);
                return params;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("data", requestData.toString());
                return params;
            }
        });
    }

    /**
     * Copies deliveryAddress into the shipping texts, or hides the shipping block when there is no
     * address.
     */
    private void updateSummaryViews() {
        if (deliveryAddress != null) {
            shippingAddressLayout.setVisibility(View.VISIBLE);
            // Joins the two name fields with a single space.
            shippingNameText.setText(deliveryAddress.shimeiKanjiSei + " " + deliveryAddress.shimeiKanjiMei);
            // Prefixes the zip code with the postal mark 〒.
            zipCodeText.setText("〒" + deliveryAddress.zipCode);
            // Parts are joined without separators, e.g. prefecture + city + block + building as
            // one string.
            shippingAddressText.setText(deliveryAddress.prefecture + deliveryAddress.city + deliveryAddress.block + deliveryAddress.building);
            phoneNumberText.setText(deliveryAddress.denwaNo);
        }
        else {
            shippingAddressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Requests the order details for the thread id. OrderInfoListener handles the response and
     * keeps the thread id, so ExternalLinkDismissCallback can call this method again after a
     * maintenance dialog; the method is package-private for that reason.
     */
    void fetchOrderInfo(final String threadId) {
        if ( progressDialog == null || progressDialog.isShowing() == false ) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }
        final Map<String, String> header = new HashMap<>();
        header.put("x-uuid", AppUtils.getUuid(context));
        header.put("x-access-token", AppUtils.getAccessToken(context));
        // The body goes out as the data form field, holding order_info with the thread_id inside
        // it.
        final JSONObject requestData = new JSONObject();
        try {
            JSONObject dataObject = new JSONObject();
            dataObject.put("thread_id", threadId);
            requestData.put("order_info", dataObject);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "https://checkout.store.example/api/payment_order/info";
        RequestManager.getInstance(context).addRequest(new StringRequest(Request.Method.POST, url,
                new OrderInfoListener(this, threadId), new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("volleyError", "URL=https://checkout.store.example/api/payment_order/info");
                AppUtils.showNetworkError(context);
                if (progressDialog != null && progressDialog.isShowing() ) {
                    progressDialog.dismiss();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.putAll(super.getHeaders());
                params.putAll(header);
                return params;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("data", requestData.toString());
                return params;
            }
        });
    }

    /**
     * The chosen address comes back under request code 8001 in onActivityResult.
     */
    private void openAddressSelector() {
        Intent intent = new Intent(context, ModalActivity.class);
        intent.putExtra("KEY_MODE", 93);
        startActivityForResult(intent, 8001);
        getActivity().overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static); // params : new enter, current exit
    }

    /**
     * Opened after a successful modal result under 9001. It is started without a request code, so
     * nothing comes back to onActivityResult; when this fragment resumes, onResume reloads the
     * card info.
     */
    private void openCardRegistration() {
        Intent intent = new Intent(context, ModalActivity.class);
        intent.putExtra("KEY_MODE", 73);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static); // params : new enter, current exit
    }

    /**
     * Returns true when the selection is invalid, not when it passes. A value of 0, the
     * placeholder's index, shows a non-cancelable dialog and returns true. Any other value returns
     * false and shows nothing.
     */
    private boolean validatePaymentCount(int selectedValue) {
        boolean isInvalid = false;
        if (selectedValue == 0) {
            TextView textView = new TextView(context);
            textView.setText("お支払い回数を選択してください");
            // This padding is in raw pixels, not dp.
            textView.setPadding(30, 80, 30, 80);
            textView.setGravity(Gravity.CENTER);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(textView);
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
            isInvalid = true;
        }
        return isInvalid;
    }

    /**
     * Enables placing the order only when an address is held and the card digits are non-null,
     * non-empty and not the text null. It runs after each address or card change.
     */
    private void updatePlaceOrderEnabled() {
        if ( deliveryAddress != null && cardNumberLast4 != "null" && cardNumberLast4 != null && cardNumberLast4.isEmpty() == false ) {
            placeOrderButton.setEnabled(true);
        }
        else {
            placeOrderButton.setEnabled(false);
        }
    }

    @Override
    public void onPause() {
        // Dismissed here so the dialog does not outlive the visible screen. A response that
        // arrives later finds it closed and skips its own dismiss.
        if (progressDialog != null && progressDialog.isShowing() ) {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs on the first resume, right after onCreateView started fetchOrderInfo; while
        // that dialog is still showing, this request reuses it.
        fetchExternalLinkInfo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 8001 is the address selector. OK takes its first address, and cancel
        // refreshes the current address from the server. The button is re-evaluated for any result
        // code, even before a cancel's refresh has answered.
        if (requestCode == 8001) {
            if ( resultCode == Activity.RESULT_OK ) {
                // The extra is a serialized list and only its first element is used, so an OK
                // result must carry it in data.
                ArrayList<DeliveryAddress> addressList = (ArrayList<DeliveryAddress>) data.getExtras().getSerializable("KEY_DELIVERY_ADDRESS");
                // Replaces any earlier address, including the default loaded at start.
                deliveryAddress = addressList.get(0);
                deliveryAddressId = deliveryAddress.deliveryAddressId;
                updateSummaryViews();
            }
            else if ( resultCode == Activity.RESULT_CANCELED ) {
                fetchDeliveryAddressList();
            }
            updatePlaceOrderEnabled();
        }
        else if ( requestCode == 9001 ) {
            if ( resultCode == Activity.RESULT_OK ) {
                Bundle bundle = data.getExtras();
                String mpiStatus = bundle.getString("MPI_M_STATUS");
                String cardStatus = bundle.getString("CARD_M_STATUS");
                // Goes on only when both statuses equal successValue. A null, empty or different
                // value in either one shows the payment failure message.
                if (mpiStatus != null && mpiStatus.isEmpty() == false && cardStatus != null && cardStatus.isEmpty() == false && mpiStatus.equals(successValue) && cardStatus.equals(successValue)) {
                    openCardRegistration();
                }
                else {
                    AppUtils.showAlertDialog(context, "エラー", paymentFailureMessage);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned first because the fetches and listeners below use it.
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_order_confirmation, container, false);
        itemTotalPriceText = rootView.findViewById(R.id.text_item_total_price);
        shippingAmountText = rootView.findViewById(R.id.text_shipping_amount);
        grossAmountText = rootView.findViewById(R.id.text_gross_amount);
        shopNameText = rootView.findViewById(R.id.text_shop_name);
        shippingNameText = rootView.findViewById(R.id.text_shipping_name);
        zipCodeText = rootView.findViewById(R.id.text_zip_code);
        shippingAddressText = rootView.findViewById(R.id.text_shipping_address);
        phoneNumberText = rootView.findViewById(R.id.text_phone_number);
        cardNumberText = rootView.findViewById(R.id.text_card_number);
        paymentSpinner = rootView.findViewById(R.id.spinner_number_of_payment);
        orderIdText = rootView.findViewById(R.id.text_order_id);
        shippingAddressLayout = rootView.findViewById(R.id.layout_shipping_address_registered);
        deliveryAddressLayout = rootView.findViewById(R.id.layout_button_delivery_address);
        cardRegisteredLayout = rootView.findViewById(R.id.layout_payment_card_registered);
        cardUnregisteredLayout = rootView.findViewById(R.id.layout_payment_card_unregistered);
        placeOrderButton = rootView.findViewById(R.id.button_place_order);
        itemDetailList = rootView.findViewById(R.id.listview_item_detail);
        rootLayout = rootView.findViewById(R.id.root_layout);

        // The arguments must carry the thread id, which is passed to fetchOrderInfo below.
        String threadId = getArguments().getString("KEY_THREAD_ID");

        TextView receiveNoticeText = rootView.findViewById(R.id.text_delivery_address_notice);
        receiveNoticeText.setText(Html.fromHtml("※住所にお間違いないかご確認ください。<font color=\"Red\">転送・再配送を行う場合は追加の送料をご負担いただく</font>可能性がございます。"));

        // Any touch on the background hides the keyboard, and returning true consumes the event.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboardAndFocus(context, rootLayout);
                return true;
            }
        } );

        TextView topCloseButton = rootView.findViewById(R.id.button_back);
        topCloseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideKeyboardAndClearFocus(context, getView());
                // Closes the host activity with the slide-out transition, the same exit
                // FinishOnOkListener uses.
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
            }
        });

        TextView selectDeliveryButton = rootView.findViewById(R.id.button_select_delivery_address);
        selectDeliveryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.disableViewFor(1000L, selectDeliveryButton);
                hideKeyboardAndClearFocus(context, getView());
                openAddressSelector();
            }
        });

        // Card registration opens without a request code. On return, onResume refetches the card
        // info, which updates the card blocks and the button.
        TextView registerCreditCardButton = rootView.findViewById(R.id.button_register_card);
        registerCreditCardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.disableViewFor(1000L, registerCreditCardButton);
                hideKeyboardAndClearFocus(context, getView());
                Intent intent = new Intent(getActivity(), ModalActivity.class);
                intent.putExtra("KEY_MODE", 100);
                intent.putExtra("KEY_EXIT_ANIMATION", 1);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static); // params : new enter, current exit
            }
        });

        // Starts the load chain: first the order info, then, from its response, the default
        // delivery address.
        fetchOrderInfo(threadId);

        placeOrderButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.disableViewFor(1000L, placeOrderButton);
                hideKeyboardAndClearFocus(context, getView());
                // The adapter item is the option's index. Index 0 is the placeholder, which
                // validatePaymentCount rejects before submitPayment can run.
                int selectedValue = (int)paymentSpinner.getSelectedItem();
                if ( validatePaymentCount(selectedValue) == false )
                {
                    submitPayment();
                }
            }
        });
        return rootView;
    }

}
