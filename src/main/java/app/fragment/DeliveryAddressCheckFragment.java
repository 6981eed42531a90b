/*
 * Shows a delivery address for confirmation, then either posts it to the payment API or sends the
 * user back to the edit screen. The address and the insert/update value come from the fragment
 * arguments. onCreateView reads them, fills the text views and wires two buttons. The register
 * button calls sendAddRequest, and the Volley response goes to SaveResponseListener. That listener
 * and its helper classes reach this fragment's context and progress dialog through the static
 * accessors at the bottom, so onCreateView must have run before any request is sent.
 */
package app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import jp.ne.brinonex.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.DeliveryAddress;
import app.util.AppUtils;
import app.util.LogUtil;
import app.util.RequestManager;

public class DeliveryAddressCheckFragment extends BaseFragment {

    /**
     * Set from getActivity in onCreateView, and used afterwards for dialogs, request headers and
     * the request queue.
     */
    private Context context ;
    private View rootView;
    /**
     * One loading dialog shared by sendAddRequest, the error callback, SaveResponseListener and
     * onDestroyView; whichever of these runs first dismisses it.
     */
    private ProgressDialog progressDialog;

    private TextView nameView, denwaNoView, nameKanaView, addressView, zipCodeView ;

    /**
     * The first element of the argument list; both showAddressDetails and every send read from it.
     */
    DeliveryAddress deliveryAddress ;

    private final int defaultMode = -1;

    /**
     * Builds the JSON body from deliveryAddress and queues a form POST. mode is the insert/update
     * value from the arguments and is handed to SaveResponseListener, so a resend after the
     * maintenance dialog uses the same value.
     */
    private void sendAddRequest(final int mode) {

        // A new dialog is made only when none is showing, so a resend that starts while the
        // loading dialog is still up does not stack a second one.
        if(progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }

        final String url = "https://app-pay.example/api/payment_user/delivery_address_add";
        // The uuid and access token are read once, here, when the request is built, not when
        // Volley sends it.
        final Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));

        final JSONObject data = new JSONObject();
        try {

                JSONObject deliveryAddressMasterObject = new JSONObject();
                // mode 10 sends -1 as the id (new entry)
                if(mode == 10){
                    deliveryAddressMasterObject.put("delivery_address_id", -1);
                }else {
                    // Any other mode posts the stored id, so an address with id 12 goes out as
                    // delivery_address_id 12.
                    deliveryAddressMasterObject.put("delivery_address_id", deliveryAddress.deliveryAddressId);
                }
                deliveryAddressMasterObject.put("shimei_kanji_sei", deliveryAddress.shimeiKanjiSei);
                deliveryAddressMasterObject.put("shimei_kanji_mei", deliveryAddress.shimeiKanjiMei);
                deliveryAddressMasterObject.put("shimei_kana_sei", deliveryAddress.shimeiKanaSei);
                deliveryAddressMasterObject.put("shimei_kana_mei", deliveryAddress.shimeiKanaMei);
                deliveryAddressMasterObject.put("denwa_no", deliveryAddress.denwaNo);
                deliveryAddressMasterObject.put("zip_code", deliveryAddress.zipCode);
                deliveryAddressMasterObject.put("prefecture", deliveryAddress.prefecture);
                deliveryAddressMasterObject.put("city", deliveryAddress.city);
                deliveryAddressMasterObject.put("block", deliveryAddress.block);
                deliveryAddressMasterObject.put("building", deliveryAddress.building);
                deliveryAddressMasterObject.put("default_flg", deliveryAddress.defaultFlg);

            // Every address field is nested under the single delivery_address_master key.
            data.put("delivery_address_master", deliveryAddressMasterObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final StringRequest request = new StringRequest(
                Request.Method.POST,
                url,
                new SaveResponseListener(this, mode),
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(final VolleyError volleyError) {

                        LogUtil.logDebug("volleyError", "URL=" + url);

                        AppUtils.showNetworkError(context);

                        // A transport failure ends the request here, so the dialog must be closed
                        // here as well as in the success listener.
                        if(progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }
        )
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                final Map<String, String> map = new HashMap<>();
                // Volley's default headers go in first and these second, so x-uuid and
                // x-access-token win on any key clash.
                map.putAll(super.getHeaders());
                map.putAll(headers);
                return map;
            }

            @Override
            protected Map<String, String> getParams() {
                // The body is form-encoded with one field, data, whose value is the whole JSON
                // text.
                final Map<String, String> param = new HashMap<>();
                param.put("data", data.toString());
                return param;
            }
        };
        // The shared RequestManager is looked up on each call using this fragment's context.
        final RequestManager rm = RequestManager.getInstance(context);
        rm.addRequest(request);
    }

    /**
     * Joins the name parts with a space and the address parts with no separator, so prefecture,
     * city, block and building run together on one line. It needs deliveryAddress and the views to
     * be set, which is why onCreateView calls it last.
     */
    private void showAddressDetails() {
        //名前
        nameView.setText(deliveryAddress.shimeiKanjiSei+" "+deliveryAddress.shimeiKanjiMei);
        //カナ
        nameKanaView.setText(deliveryAddress.shimeiKanaSei+" "+deliveryAddress.shimeiKanaMei);
        //郵便番号
        zipCodeView.setText("〒"+deliveryAddress.zipCode);
        //住所
        addressView.setText(deliveryAddress.prefecture+deliveryAddress.city+deliveryAddress.block+deliveryAddress.building);
        //電話番号
        denwaNoView.setText(deliveryAddress.denwaNo);
    }

    @Override
    public void onDestroyView() {

        // Closing the dialog here stops it from outliving the view it was shown over when the user
        // leaves mid-request.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroyView();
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
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {


        // Stored before anything else, because sendAddRequest and the listener classes read this
        // field later.
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_delivery_address_check, container, false);

        Bundle bundle = getArguments();
        // The arguments must hold a non-empty list under this key. Only the first element is
        // shown, but the fix button passes the whole list on.
        final ArrayList<DeliveryAddress> addresses = (ArrayList<DeliveryAddress>) bundle.getSerializable("KEY_INPUT_DELIVERY_ADDRESS");
        deliveryAddress = addresses.get(0);
        // getInt gives 0 when the key is absent, and that 0 would then be sent as the mode.
        final int insertOrUpdate = bundle.getInt("KEY_INSERT_OR_UPDATE");


        //名前
        nameView = (TextView)rootView.findViewById(R.id.name);
        //カナ
        nameKanaView = (TextView)rootView.findViewById(R.id.name_kana);
        //郵便番号
        zipCodeView = (TextView)rootView.findViewById(R.id.zip_code);
        //住所
        addressView = (TextView)rootView.findViewById(R.id.address);
        //電話番号
        denwaNoView = (TextView)rootView.findViewById(R.id.denwa_no);
        //登録
        final TextView registerButton = (TextView)rootView.findViewById(R.id.button_register);
        //修正
        final TextView fixButton = (TextView)rootView.findViewById(R.id.button_fix);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The button is disabled for 500 ms so a double tap does not post the address
                // twice.
                AppUtils.disableViewFor(500L, registerButton);

                //送信
                sendAddRequest(insertOrUpdate);
            }
        });

        fixButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppUtils.disableViewFor(500L, fixButton);

                // Reopens the modal screen with mode 91 and the same list and insert/update value,
                // so editing starts from the address shown here.
                final Intent intent = new Intent(getActivity(), jp.ne.brinonex.ModalActivity.class);
                intent.putExtra("KEY_MODE", 91);
                intent.putExtra("KEY_INSERT_OR_UPDATE", insertOrUpdate);
                // With CLEAR_TOP, a ModalActivity already in the task is brought to the front and
                // the activities above it are closed, instead of a new one being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("KEY_SELECTED_DELIVERY_ADDRESS", addresses);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_slide_right_in, R.anim.activity_static);
            }
        });
        showAddressDetails();

        return rootView;
    }

    /**
     * The static accessors let the same-package listener classes read private state. They read the
     * field at call time, so they return whatever onCreateView stored.
     */
    static Context contextOf(final DeliveryAddressCheckFragment cls) {
        return cls.context;
    }

    static ProgressDialog progressDialogOf(final DeliveryAddressCheckFragment cls) {
        return cls.progressDialog;
    }

    /**
     * Entry point used by RetryOnDismiss to send the same address again.
     */
    static void registerAddress(final DeliveryAddressCheckFragment cls, final int mode) {
        cls.sendAddRequest(mode);
    }

}
