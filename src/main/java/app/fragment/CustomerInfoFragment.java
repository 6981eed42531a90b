/*
 * Shows the customer information screen, whose three rows each start a consent-status check before
 * opening the next screen. A row tap disables that row for 1000 ms and calls forwardClick with the
 * row view, which posts an empty JSON body to the consent endpoint; ConsentResponseListener reads
 * the reply and compares the view with the getters here to decide the extras for ModalActivity.
 * The progress dialog is shared: created here, closed by the listener, the error handler or
 * onPause.
 */
package app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.util.AppUtils;
import app.util.LogUtil;
import app.util.RequestManager;
import jp.ne.brinonex.R;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

//お客様情報画面
public class CustomerInfoFragment extends BaseFragment {

    private View rootView;

    /**
     * As shown, modeOn is true and modeOff false; the listener compares consent results with them
     * through the static getters.
     */
    private static boolean modeOn = true;
    private static boolean modeOff = false;

    private LinearLayout customerInfoInquiryLayout;
    private LinearLayout creditCardLayout;
    private LinearLayout deliveryAddressLayout;
    private Context context;

    private ProgressDialog progressDialog;

    public CustomerInfoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {

        // Any showing dialog is closed when the screen pauses; a reply arriving later finds it not
        // showing and skips the dismiss.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_customer_info_home, container, false);

        // Defaults to 1 when the argument is absent; 1 exits with a slide-down, any other value
        // with a slide-right.
        final int exitAnimationType = getArguments().getInt("KEY_EXIT_ANIMATION", 1);

        customerInfoInquiryLayout = rootView.findViewById(R.id.layout_customer_info_inquiry);
        creditCardLayout = rootView.findViewById(R.id.layout_credit_card);
        deliveryAddressLayout = rootView.findViewById(R.id.layout_delivery_address);

        TextView backButton = rootView.findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();

                if (exitAnimationType == 1) {
                    getActivity().overridePendingTransition(0, R.anim.activity_slide_down_out);
                } else {
                    getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
                }

            }
        });

        customerInfoInquiryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 一定時間操作を無効にする
                AppUtils.disableViewFor(1000, getInquiryLayout());

                forwardClick(getInquiryLayout());
            }
        });

        creditCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 一定時間操作を無効にする
                AppUtils.disableViewFor(1000, getCreditCardLayout());

                forwardClick(getCreditCardLayout());
            }
        });

        deliveryAddressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 一定時間操作を無効にする
                AppUtils.disableViewFor(1000, getDeliveryLayout());

                forwardClick(getDeliveryLayout());
            }
        });

        return rootView;
    }

    /**
     * Posts jSendBody, an empty JSONObject, as form field data, so apart from {} the request
     * content is the uuid and token headers.
     */
    private void requestConsentStatus(final View v) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }

        final String url = "https://members.example/api/payment_user/consent_status";

        //POSTデータ用のヘッダー情報
        final Map<String, String> header = new HashMap<String, String>();
        header.put("x-uuid", AppUtils.getUuid(context));
        header.put("x-access-token", AppUtils.getAccessToken(context));

        final JSONObject jSendBody = new JSONObject();

        // The tapped view goes into the listener so the reply can tell which row started the
        // request.
        StringRequest request = new StringRequest(1, url, new ConsentResponseListener(this, v), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //読み込み→失敗時の処理
                LogUtil.logDebug("volleyError", "URL=" + url);
                // On failure the network error is shown and the dialog is closed; no ModalActivity
                // is started.
                AppUtils.showNetworkError(context);

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }) {
            // リクエストヘッダーに認証情報を追加する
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
                String data = jSendBody.toString();
                params.put("data", data);
                return params;
            }
        };

        RequestManager.getInstance(context).addRequest(request);
    }

    static boolean isModeOn() {
        return modeOn;
    }

    static boolean isModeOff() {
        return modeOff;
    }

    /**
     * Package-private getters let ConsentResponseListener, in the same package, reach the context,
     * dialog and row views.
     */
    Context getCurrentContext() {
        return context;
    }

    ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    LinearLayout getCreditCardLayout() {
        return creditCardLayout;
    }

    LinearLayout getDeliveryLayout() {
        return deliveryAddressLayout;
    }

    LinearLayout getInquiryLayout() {
        return customerInfoInquiryLayout;
    }

    /**
     * Entry point for both row taps and ConsentDialogListener, so a retry after the maintenance
     * dialog repeats the request for the same row.
     */
    void forwardClick(final View v) {
        requestConsentStatus(v);
    }


}
