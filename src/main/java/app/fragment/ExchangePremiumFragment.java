/*
 * Shows the QR code and the text for one coupon, whose code comes from the fragment arguments.
 * onCreateView binds the views and then calls loadQrCode. That method shows a progress dialog and
 * posts a Volley request with the device UUID and access token as headers and the coupon code
 * inside a JSON form field. The response listener either fills the image and text views or shows a
 * maintenance or alert dialog, depending on the returned status code. The request and the dialog
 * are kept in fields so onDestroyView can cancel the pending request and close the dialog when the
 * view goes away.
 */
package app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import app.dialog.DialogHelper;
import app.util.AppUtils;
import app.util.ImageCache;
import app.util.LogUtil;
import app.util.RequestManager;

import jp.ne.brinonex.R;
import jp.ne.brinonex.TopActivity;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;

/**
 * A simple {@link Fragment} subclass.
 */
public class ExchangePremiumFragment extends BaseFragment {

    /**
     * Set from getActivity in onCreateView; loadQrCode and all its callbacks read it, so
     * loadQrCode must run after that assignment.
     */
    private Context context;
    private ImageView qrCodeView;
    private TextView couponNameView;
    private TextView couponDetailView;
    /**
     * Only the most recent request is kept, so onDestroyView can cancel just that one.
     */
    private StringRequest qrCodeRequest;
    /**
     * Same object as the local progressDialog in loadQrCode, kept so onDestroyView can dismiss it
     * when the view is destroyed before a response arrives.
     */
    private ProgressDialog loadingDialog;

    private void loadQrCode(final String couponCd) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        // The back key cannot cancel it, so it closes only in the two response listeners or in
        // onDestroyView.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("読み込み中…");
        progressDialog.show();
        loadingDialog = progressDialog;
        String url = "https://web.shop.example/original_service/qr_code";
        final String uuid = AppUtils.getUuid(context);
        final String accessToken = AppUtils.getAccessToken(context);
        // Copied over Volley's default headers in getHeaders below.
        final Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", uuid);
        headers.put("x-access-token", accessToken);

        // Builds {"original_service_master":{"original_service_cd":couponCd}}; for couponCd "A1"
        // the inner value is "A1". If a put throws, the partly built object is still sent.
        final JSONObject data = new JSONObject();
        try {
            JSONObject serviceMaster = new JSONObject();
            serviceMaster.put("original_service_cd", couponCd);
            data.put("original_service_master", serviceMaster);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Method 1 is Volley's POST, so the map from getParams below becomes the form-encoded
        // body.
        StringRequest request = new StringRequest(1, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.logDebug("volleySuccess", "URL="+"https://web.shop.example/original_service/qr_code");
                        LogUtil.logDebug("response", response);
                        // Closed before parsing so the dialog also goes away when parsing throws.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        try {
                            JSONObject resObject = new JSONObject(response);
                            // A missing return_info or status_code throws JSONException, which the
                            // catch below turns into the generic network error.
                            int statusCode = resObject.getJSONObject("return_info").getInt("status_code");

                            // Only 2000 takes the success path. Each lookup below can still throw
                            // after earlier views were set, leaving the screen partly filled.
                            if (statusCode == 2000) {
                                String qrCodeUrl = resObject.getJSONObject("original_service_transaction_data").getString("qr_code_url");

                                // A new ImageLoader is made per response, sharing the
                                // RequestManager queue and the ImageCache; the placeholder shows
                                // while loading and on failure.
                                ImageLoader imageLoader = new ImageLoader(
                                        RequestManager.getInstance(context).getRequestQueue(),
                                        ImageCache.getInstance(context));

                                imageLoader.get(qrCodeUrl, ImageLoader.getImageListener(qrCodeView, R.drawable.placeholder, R.drawable.placeholder));

                                String couponName = resObject.getJSONObject("original_service_transaction_data").getJSONObject("original_service_master").getString("service_name");

                                // A fixed suffix is appended to the service name from the server.
                                couponNameView.setText(couponName + "特典");

                                String couponDetail = resObject.getJSONObject("original_service_transaction_data").getJSONObject("original_service_master").getJSONObject("original_service_winner_master").getString("description");

                                couponDetailView.setText(couponDetail);
                            } else if(statusCode == 5031) {
                                // This local url shadows the request URL and holds the address the
                                // server sends in display_error.
                                final String url = resObject.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                                displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // After the dialog closes, the host switches to the mypage
                                        // tab only if it is a TopActivity; other hosts stay as
                                        // they are.
                                        if (getActivity() instanceof TopActivity) {
                                            ((TopActivity)getActivity()).selectMypageTab();
                                        }
                                    }
                                });
                            } else {
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                                // Any other status shows the title and message that the server
                                // supplies in display_error.
                                String displayTitle = resObject.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String displayMsg = resObject.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                AppUtils.showAlertDialog(context, displayTitle, displayMsg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.logDebug("volleyError", "URL="+"https://web.shop.example/original_service/qr_code");
                        // Volley calls this for transport failures and HTTP error statuses; the
                        // user sees the generic network error and the dialog is closed.
                        AppUtils.showNetworkError(context);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> allHeaders = new HashMap<String, String>();
                // Defaults go in first, so x-uuid and x-access-token replace any default header
                // with the same name.
                allHeaders.putAll(super.getHeaders());
                allHeaders.putAll(headers);
                return allHeaders;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String,String> map = new HashMap<String,String>();
                // The whole JSON payload travels as the single form field "data".
                map.put("data", data.toString());
                return map;
            }
        };
// Add the request to the RequestQueue.
        qrCodeRequest = request;
        RequestManager.getInstance(context).addRequest(request);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // A cancelled Volley request delivers to neither listener, so no callback touches views of
        // the destroyed view.
        if (qrCodeRequest != null) {
            qrCodeRequest.cancel();
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        context = getActivity();
        View view = inflater.inflate(R.layout.fragment_exchange_premium_service, container, false);
        // getArguments must not be null here; a missing key gives an empty code, which is still
        // sent.
        final String couponCd = getArguments().getString("KEY_COUPON_CD", "");

        TextView backButton = (TextView) view.findViewById(R.id.button_back);
        qrCodeView = (ImageView) view.findViewById(R.id.qrcode);
        couponNameView = (TextView) view.findViewById(R.id.coupon_name);
        couponDetailView = (TextView) view.findViewById(R.id.coupon_detail_sentence);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the whole host activity, not just this fragment, and plays a
                // slide-right exit animation.
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
            }
        });

        loadQrCode(couponCd);

        return view;

    }
}
