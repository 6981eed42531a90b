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

import x0.p_2;
import x0.u_2;
import y0.i_2;
import y0.m_2;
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
    private Context context;
    private ImageView qrImageView;
    /**
     * This holds the window brightness saved in G0 and put back in B0.
     */
    private float originalBrightness;

    public ExchangeTicketFragment2() {
        timeFormat = new SimpleDateFormat("mm:ss", Locale.JAPAN);
    }

    @Override
    public void B0() {
        super.B0();

        // This restores the value captured in G0, so it relies on G0 having run first.
        WindowManager.LayoutParams layout = p().getWindow().getAttributes();
        layout.screenBrightness = originalBrightness;
        p().getWindow().setAttributes(layout);
    }

    @Override
    public void G0() {
        super.G0();

        WindowManager.LayoutParams layout = p().getWindow().getAttributes();
        // The current value is saved before it is overwritten. -1, which means follow the system
        // setting, round-trips unchanged.
        originalBrightness = layout.screenBrightness;
        // 1f is full brightness, which keeps the QR code readable for scanners.
        layout.screenBrightness = 1f;
        p().getWindow().setAttributes(layout);
    }

    @Override
    public void l0(final Bundle savedInstanceState) {
        super.l0(savedInstanceState);

        // スクリーンショット防止
        p().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public View p0(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {

        context = p();

        View view = inflater.inflate(R.layout.fragment_exchange_ticket_hakkenki, container, false);

        TextView backButton = (TextView) view.findViewById(R.id.button_back);
        qrImageView = (ImageView) view.findViewById(R.id.qrcode);

        // 戻る
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The result is set before finish(), because a result set afterwards is not
                // delivered.
                p().setResult(Activity.RESULT_OK, intent);
                p().finish();
                p().overridePendingTransition(0, R.anim.activity_slide_right_out);
            }
        });

        loadQrCode();

        return view;
    }

    // QRイメージ読み込み
    private void loadQrCode() {

        final ProgressDialog progressDialog = new ProgressDialog(context);
        // The dialog can't be cancelled, so it stays up until the success or error handler
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("読み込み中…");
        progressDialog.show();

        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));

        // The object is empty, so "{}" is what gets sent as the data field.
        final JSONObject body = new JSONObject();

        RequestManager.getInstance(context).addRequest(new m_2(
                1,
                "https://api.shop.example/user/qr_code",
                new p_2.b_2<String>() {

                    @Override
                    public void a(final String response) {
                        LogUtil.logDebug("volleySuccess", "URL=https://api.shop.example/user/qr_code");
                        LogUtil.logDebug("response", response);

                        Dialog dialog = progressDialog;
                        if (dialog != null && dialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        try {
                            JSONObject json = new JSONObject(response);
                            int statusCode = json.getJSONObject("return_info").getInt("status_code");
                            // 2000 shows the QR image. 5031 opens the maintenance dialog with a
                            // server-supplied URL. Any other code shows the server's own title and
                            // message.
                            if (statusCode == 2000) {
                                String qr_code_url = json.getJSONObject("user_master").getString("qr_code_url");
                                i_2 imageLoader = new i_2(RequestManager.getInstance(context).getRequestQueue(), ImageCache.getInstance(context));
                                i_2.h_2 listener = i_2.h(qrImageView, R.drawable.placeholder, R.drawable.placeholder);
                                imageLoader.d(qr_code_url, listener);
                            } else if (statusCode == 5031) {
                                String url = json.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                                displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // The tab switch only happens when the host is a
                                        // TopActivity.
                                        if (p() instanceof TopActivity) {
                                            ((TopActivity) p()).selectMypageTab();
                                        }
                                    }
                                });
                            } else {
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));

                                String errorTitle = json.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String errorMessage = json.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                AppUtils.showErrorDialog(context, errorTitle, errorMessage);
                            }
                        } catch (JSONException e) {
                            // A missing key in any branch also lands here and is reported as a
                            // connection error.
                            e.printStackTrace();
                            AppUtils.showConnectionErrorDialog(context);
                        }
                    }
                }, new p_2.a_2() {

                    @Override
                    public void b(final u_2 error) {
                        LogUtil.logDebug("volleyError", "URL=https://api.shop.example/user/qr_code");

                        AppUtils.showConnectionErrorDialog(context);

                        Dialog dialog = progressDialog;
                        if (dialog != null && dialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }) {

            @Override
            public Map<String, String> p() {

                Map<String, String> allHeaders = new HashMap<String, String>();
                // super's headers go in first, so the uuid and token replace any entry with the
                // same name.
                allHeaders.putAll(super.p());
                allHeaders.putAll(headers);

                return allHeaders;
            }

            @Override
            protected Map<String, String> r() {

                // BODYにJSONを添付
                Map<String, String> params = new HashMap<String, String>();
                // The JSON body travels as the single "data" parameter.
                params.put("data", body.toString());

                return params;
            }
        });
    }


}
