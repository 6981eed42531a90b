/*
 * Shows a QR code image fetched from the server, on a screen held at full brightness and protected
 * from screenshots. When the view is created, loadQrCode posts a request carrying the device uuid
 * and access token. Depending on the response's status code, it then loads the returned image URL
 * into qrImageView through a Volley ImageLoader, opens a maintenance dialog, or shows the server's
 * error text. onResume saves the window brightness and forces it to maximum, and onPause writes
 * the saved value back, so the two run as a pair. The back button finishes the host activity with
 * RESULT_OK.
 */
package app.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.ne.brinonex.R;
import jp.ne.brinonex.TopActivity;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import app.dialog.DialogHelper;
import app.util.AppUtils;
import app.util.ImageCache;
import app.util.LogUtil;
import app.util.RequestManager;

/**
 *　QRコード表示　
 */
public class ExchangeTicketFragment2 extends BaseFragment {

    private SimpleDateFormat timeFormat;
    /**
     * The host activity, cached in onCreateView; the request callbacks use it for dialogs, error
     * messages and the image loader.
     */
    private Context context;
    /**
     * Assigned in onCreateView before loadQrCode runs, so the success callback always has a target
     * view for the downloaded image.
     */
    private ImageView qrImageView;
    /**
     * This holds the window brightness saved in onResume and put back in onPause.
     */
    private float originalBrightness;

    public ExchangeTicketFragment2() {
        timeFormat = new SimpleDateFormat("mm:ss", Locale.JAPAN);
    }

    @Override
    public void onPause() {
        super.onPause();

        // This restores the value captured in onResume, so it relies on onResume having run first.
        WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
        layout.screenBrightness = originalBrightness;
        getActivity().getWindow().setAttributes(layout);
    }

    @Override
    public void onResume() {
        super.onResume();

        WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
        originalBrightness = layout.screenBrightness;
        // 1f is full brightness for this window only. The saved value may be negative
        // (BRIGHTNESS_OVERRIDE_NONE), meaning follow the system setting, and restoring it in
        // onPause hands control back to that setting.
        layout.screenBrightness = 1f;
        getActivity().getWindow().setAttributes(layout);
    }

    /**
     * FLAG_SECURE is added to the host activity's window, so it covers the whole activity and not
     * just this fragment's view.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // スクリーンショット防止
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {

        context = getActivity();

        View view = inflater.inflate(R.layout.fragment_exchange_ticket_hakkenki, container, false);

        TextView backButton = (TextView) view.findViewById(R.id.button_back);
        qrImageView = (ImageView) view.findViewById(R.id.qrcode);

        // 戻る
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The result is set before finish so the caller receives RESULT_OK; the intent
                // carries no extras.
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                // overridePendingTransition must follow finish. Here 0 means no enter animation
                // for the screen underneath, and this one slides out to the right.
                getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
            }
        });

        // The request is sent every time onCreateView runs, so a recreated view fetches the QR
        // code again.
        loadQrCode();

        return view;
    }

    // QRイメージ読み込み
    private void loadQrCode() {

        final ProgressDialog progressDialog = new ProgressDialog(context);
        // The dialog cannot be cancelled by the user, so it stays until the success or error
        // listener dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("読み込み中…");
        progressDialog.show();

        // Built once here and captured by getHeaders, which Volley calls when it sends the
        // request.
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));

        // The body stays empty, so the posted "data" form parameter is always the string "{}".
        final JSONObject body = new JSONObject();

        // Method 1 is Volley's POST, which is why getParams below is sent as a form-encoded body.
        RequestManager.getInstance(context).addRequest(new StringRequest(
                1,
                "https://api.shop.example/user/qr_code",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(final String response) {
                        LogUtil.logDebug("volleySuccess", "URL=https://api.shop.example/user/qr_code");
                        LogUtil.logDebug("response", response);

                        Dialog dialog = progressDialog;
                        if (dialog != null && dialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        try {
                            JSONObject json = new JSONObject(response);
                            // A missing return_info, a missing key or a non-JSON response throws
                            // JSONException, which the catch below turns into the generic network
                            // error.
                            int statusCode = json.getJSONObject("return_info").getInt("status_code");
                            if (statusCode == 2000) {
                                String qr_code_url = json.getJSONObject("user_master").getString("qr_code_url");
                                // A new ImageLoader is built per response, but it shares the app's
                                // request queue and ImageCache. The placeholder is shown while
                                // loading and also if loading fails.
                                ImageLoader imageLoader = new ImageLoader(RequestManager.getInstance(context).getRequestQueue(), ImageCache.getInstance(context));
                                ImageLoader.ImageListener listener = ImageLoader.getImageListener(qrImageView, R.drawable.placeholder, R.drawable.placeholder);
                                imageLoader.get(qr_code_url, listener);
                            } else if (statusCode == 5031) {
                                // For status 5031 the URL comes from return_info.display_error.
                                // When that dialog is dismissed, the host switches to its mypage
                                // tab only if it is a TopActivity; any other host does nothing.
                                String url = json.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                                displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if (getActivity() instanceof TopActivity) {
                                            ((TopActivity) getActivity()).selectMypageTab();
                                        }
                                    }
                                });
                            } else {
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));

                                // Every other status code shows the server-supplied title and
                                // message; if display_error is missing, the catch block shows the
                                // network error instead.
                                String errorTitle = json.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String errorMessage = json.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                AppUtils.showAlertDialog(context, errorTitle, errorMessage);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        LogUtil.logDebug("volleyError", "URL=https://api.shop.example/user/qr_code");

                        // The error is shown before the progress dialog is dismissed, so the two
                        // dialogs are briefly on screen together.
                        AppUtils.showNetworkError(context);

                        Dialog dialog = progressDialog;
                        if (dialog != null && dialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> allHeaders = new HashMap<String, String>();
                // The default headers go in first, so the x-uuid and x-access-token values added
                // next win if a name clashes.
                allHeaders.putAll(super.getHeaders());
                allHeaders.putAll(headers);

                return allHeaders;
            }

            @Override
            protected Map<String, String> getParams() {

                // BODYにJSONを添付
                Map<String, String> params = new HashMap<String, String>();
                params.put("data", body.toString());

                return params;
            }
        });
    }


}
