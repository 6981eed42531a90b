/*
 * Shows the user's saved delivery addresses and lets them pick one to hand back to the calling
 * activity, edit one, or add a new one. onCreateView binds the views and the back and register
 * buttons. onResume calls loadAddresses, which sends a Volley request carrying the device uuid and
 * access token. Its response callback switches between the list and empty layouts, builds the row
 * adapter and sets maxReached, which the register button checks later. The progress dialog is
 * shared by loadAddresses and onDestroyView, which dismisses it when the view goes away.
 */
package app.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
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

import app.adapter.DeliveryAddressSelectAdapter;
import app.dialog.DialogHelper.DismissListener;
import app.listener.AddressActionListener;
import app.model.DeliveryAddress;
import app.util.AppUtils;
import app.util.LogUtil;
import app.util.RequestManager;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class DeliveryAddressSelectFragment extends BaseFragment {

    private View rootView;
    private ProgressDialog progressDialog;
    private ArrayList<DeliveryAddress> addresses;
    private DeliveryAddressSelectAdapter adapter;
    private ListView listView;
    private LinearLayout addressLayout, emptyLayout;
    private TextView registerButton;
    private Context context;
    /**
     * Written only by a successful load, so it stays false until the first list arrives and keeps
     * its last value if a later load fails.
     */
    private boolean maxReached;
    /**
     * Used for both the size check on the response and the number in the register alert; the
     * notice text in onCreateView writes its limit separately.
     */
    private final int maxAddressCount = 5;

    /**
     * Opens a new progress dialog only when none is showing, so a retry started from the
     * maintenance dialog, or a fast resume, does not stack a second dialog.
     */
    private void loadAddresses() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }
        // Declared final so the anonymous request subclass below can read it in getHeaders.
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));

        // Left empty, so the "data" parameter built in getParams is always the string "{}".
        final JSONObject requestData = new JSONObject();

        String url = "https://service.example/api/payment_user/delivery_address_list";
        // The first argument 0 is Volley's GET method constant.
        StringRequest request = new StringRequest(
                0,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.logDebug("volleySuccess", "URL=https://service.example/api/payment_user/delivery_address_list");
                        LogUtil.logDebug("response", response);
                        // Dismissed before parsing, so the dialog closes whatever the status code
                        // is and even when the body is not valid JSON.
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        try {
                            JSONObject responseJSON = new JSONObject(response);
                            JSONObject returnInfo = responseJSON.getJSONObject("return_info");
                            int statusCode = returnInfo.getInt("status_code");
                            // The status code picks one of three paths: 2000 shows the list, 5031
                            // shows a maintenance dialog that retries, and any other code shows
                            // the server's error title and message.
                            if (statusCode == 2000) {
                                JSONArray jsonAddressList = responseJSON.optJSONArray("delivery_address_master");
                                // Shown for every success, including an empty list, so the user
                                // can add a first address.
                                registerButton.setVisibility(View.VISIBLE);
                                if (jsonAddressList != null && jsonAddressList.length() > 0) {
                                    emptyLayout.setVisibility(View.GONE);
                                    addressLayout.setVisibility(View.VISIBLE);
                                    // Replaces the field with a fresh list on each load; the
                                    // adapter below is also rebuilt rather than updated.
                                    addresses = DeliveryAddress.fromJsonArray(jsonAddressList);
                                    // Receives taps on a row's buttons together with that row's
                                    // address, which is wrapped in a one-element list because the
                                    // next screens read it as a list extra.
                                    adapter = new DeliveryAddressSelectAdapter(context, addresses, new AddressActionListener() {
                                        @Override
                                        public void onAction(int position, View view, DeliveryAddress objAddr) {
                                            DeliveryAddress addr = objAddr;
                                            ArrayList<DeliveryAddress> addresses = new ArrayList<>();
                                            addresses.add(addr);
                                            // Blocks the tapped button for 1000 ms so a double tap
                                            // cannot finish the activity or start the modal twice.
                                            AppUtils.disableViewFor(1000L, view);
                                            Intent intent = null;
                                            switch (view.getId()) {
                                                //選択する
                                                case R.id.button_select:
                                                    intent = new Intent();
                                                    // Returns RESULT_OK with the one-element list under
                                                    // "KEY_DELIVERY_ADDRESS" and closes this screen with
                                                    // a slide-right exit.
                                                    intent.putExtra("KEY_DELIVERY_ADDRESS", addresses);
                                                    getActivity().setResult(Activity.RESULT_OK, intent);
                                                    getActivity().finish();
                                                    getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
                                                    break;

                                                //修正する
                                                case R.id.button_fix:
                                                    // Opens ModalActivity in mode 91 with the chosen
                                                    // address and the value 20 under
                                                    // "KEY_INSERT_OR_UPDATE"; when the user comes back,
                                                    // onResume reloads the list.
                                                    intent = new Intent(getActivity(), ModalActivity.class);
                                                    intent.putExtra("KEY_MODE", 91);
                                                    intent.putExtra("KEY_SELECTED_DELIVERY_ADDRESS", addresses);
                                                    intent.putExtra("KEY_INSERT_OR_UPDATE", 20);
                                                    startActivity(intent);
                                                    getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                                                    break;
                                            }
                                        }
                                    });
                                    listView.setAdapter(adapter);
                                    //jsonAddressList.length()が5以上の時に"登録は済み"というアラートを出すためのフラグ
                                    if (jsonAddressList.length() >= maxAddressCount) {
                                        maxReached = true;
                                    } else {
                                        maxReached = false;
                                    }
                                } else {
                                    // A missing or empty array lands here: the adapter is cleared
                                    // so rows from an earlier load disappear, and the limit flag
                                    // is reset.
                                    emptyLayout.setVisibility(View.VISIBLE);
                                    addressLayout.setVisibility(View.GONE);
                                    listView.setAdapter(null);
                                    maxReached = false;
                                }
                            } else if (statusCode == 5031) {
                                // If "display_error" or its "url" is missing, getString or
                                // getJSONObject throws, and the catch below shows the network
                                // error instead.
                                JSONObject jsonDisplayError = responseJSON.getJSONObject("return_info").getJSONObject("display_error");
                                String maintenanceURL = jsonDisplayError.getString("url");
                                displayMaintenanceDialog(maintenanceURL, new DismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // Each dismissal starts a new load, so the maintenance
                                        // dialog keeps returning for as long as the server answers
                                        // 5031.
                                        loadAddresses();
                                    }
                                });
                            } else {
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                                // The path to "display_error" is read twice, once for the title
                                // and once for the message; a missing key falls through to the
                                // JSONException handler.
                                String alertTitle = responseJSON.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String alertMessage = responseJSON.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                AppUtils.showAlertDialog(context, alertTitle, alertMessage);
                            }
                        } catch (JSONException e) {
                            // Reached for a non-JSON body, a missing "return_info" or
                            // "status_code", or missing error fields, and each case shows the
                            // generic network error.
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.logDebug("volleyError", "URL=https://service.example/api/payment_user/delivery_address_list");
                        AppUtils.showNetworkError(context);
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> baseHeaders = new HashMap<>();
                baseHeaders.putAll(super.getHeaders());
                baseHeaders.putAll(headers);
                return baseHeaders;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("data", requestData.toString());
                return params;
            }
        };
        // Only queues the request; one of the two listeners runs later on the main thread, after
        // this method has returned.
        RequestManager.getInstance(context).addRequest(request);
    }

    @Override
    public void onDestroyView() {
        // Closes the dialog before the view is torn down so its window is not left attached to a
        // leaving activity.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, including a return from the edit or register modal, so the list
        // and maxReached reflect changes made there.
        loadAddresses();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cached here and used by loadAddresses; the lifecycle calls onCreateView before onResume,
        // so it is set before the first load.
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_delivery_address_select, container, false);

        getArguments();

        listView = (ListView) rootView.findViewById(R.id.listview_delivery_address);
        addressLayout = (LinearLayout) rootView.findViewById(R.id.layout_delivery_address);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.layout_delivery_address_zero);
        registerButton = (TextView) rootView.findViewById(R.id.button_register);

        ((TextView) rootView.findViewById(R.id.text_delivery_address_notice)).setText(Html.fromHtml("配送先住所は<font color=\"Red\">最大5件</font>まで登録することができます。"));

        ((TextView) rootView.findViewById(R.id.button_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button returns RESULT_CANCELED with no address and closes with a
                // slide-down exit, unlike the slide-right exit used after a selection.
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().setResult(Activity.RESULT_CANCELED, intent);
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.activity_slide_down_out);
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, a last successful load with 5 addresses makes this true and shows
                // "5件登録済み"; with 4 addresses the modal opens instead.
                if (maxReached) {
                    AppUtils.showAlertDialog(context, "", "すでに配送先住所を" + String.valueOf(maxAddressCount) + "件登録済みです");
                } else {
                    AppUtils.disableViewFor(1000L, registerButton);
                    // An empty list means no address is preselected; the value 10 under
                    // "KEY_INSERT_OR_UPDATE" separates this from the edit path, which passes 20.
                    ArrayList<DeliveryAddress> addresses = new ArrayList<>();
                    Intent intent = new Intent(getActivity(), ModalActivity.class);
                    intent.putExtra("KEY_MODE", 91);
                    intent.putExtra("KEY_SELECTED_DELIVERY_ADDRESS", addresses);
                    intent.putExtra("KEY_INSERT_OR_UPDATE", 10);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                }
            }
        });

        return rootView;
    }
}
