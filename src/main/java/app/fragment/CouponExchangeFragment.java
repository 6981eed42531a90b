/*
 * Lets a user trade for a coupon through two POST calls to the coupon backend. Tapping the
 * exchange area runs loadCouponInfo, which fetches coupon details, stores the yen amount in
 * discountYen and walks the user through a warning dialog and then a confirmation dialog. Only the
 * confirmation's positive button calls requestExchange, whose success message reads that same
 * discountYen. Both requests share the same header set, empty JSON body, progress-dialog handling
 * and three-way status branch: success, maintenance, or server-supplied error text. The register
 * button instead offers to open an external sign-up page in the browser.
 */
package app.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.dialog.DialogHelper;
import app.util.AppUtils;
import app.util.LogUtil;
import app.util.RequestManager;

import jp.ne.brinonex.R;
import jp.ne.brinonex.TopActivity;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

public class CouponExchangeFragment extends BaseFragment {


    /**
     * Activity captured in onCreateView; every dialog, request and AppUtils call in this class
     * uses it, so none of them can work before the view has been created.
     */
    private Context context;

    /**
     * Holds the coupon's needed_yen from the info response. loadCouponInfo writes it on success
     * and requestExchange reads it for its success message, so it stays 0 until an info call has
     * succeeded.
     */
    private int discountYen;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View layout = inflater.inflate(R.layout.fragment_exchange_ticket_ilumine, container, false);

        TextView buttonBack = (TextView) layout.findViewById(R.id.button_back);
        LinearLayout layoutExchange = (LinearLayout) layout.findViewById(R.id.layout_exchange);
        TextView buttonRegister = (TextView) layout.findViewById(R.id.button_register);

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the hosting activity rather than popping a fragment, and the slide-right
                // exit animation is applied right after finish.
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
            }
        });
        layoutExchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCouponInfo();
            }
        });
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The prompt is a padded, centered TextView set as the dialog's view rather than a
                // plain message, so the multi-line text sits centered in the dialog.
                TextView textView = new TextView(getActivity());
                String message =
                        "MALL APPから\n" +
                                "外部サイトへ移動しようとしています\n\n" +
                                "ブラウザで開き、\n" +
                                "リンク先に移動しますか？";
                textView.setText(message);
                textView.setPadding(30, 80, 30, 80);
                textView.setGravity(Gravity.CENTER);
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setView(textView);
                alert.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Only the positive button leaves the app; the query parameters tag the
                        // visit for campaign tracking, and the fragment part jumps to the page's
                        // contents anchor.
                        Uri uri = Uri.parse("https://partner.mall.example/sign_up?utm_source=mallapp&utm_medium=app&utm_campaign=MallApp&utm_term=rankup&utm_content=coupon#contents");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                });
                alert.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                alert.create().show();
            }
        });
        return layout;
    }


    /**
     * Fetches the coupon details and drives the two-step confirmation. A non-cancelable progress
     * dialog blocks input until either listener dismisses it. The response's
     * return_info.status_code picks the branch: 2000 reads coupon_master and shows the warning
     * dialog, 5031 shows the maintenance dialog, and any other code shows display_error's title
     * and message. A parse failure or a missing key lands in the catch and is reported as a
     * network error.
     */
    private void loadCouponInfo() {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("読み込み中…");
        progressDialog.show();
        // The uuid and access token are read once here, when the request is built, and getHeaders
        // below merges this map in when the request is sent.
        final Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));
        // Left empty, so the body always carries data={}.
        final JSONObject params = new JSONObject();
        // Method 1 is Volley's POST, which is why getParams below supplies the form body.
        RequestManager.getInstance(context).addRequest(new StringRequest(
                1, "https://api.mall.example/coupon/partner_info",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.logDebug("volleySuccess", "URL=https://api.mall.example/coupon/partner_info");
                        LogUtil.logDebug("response", response);
                        // The progress dialog is dismissed before parsing so it is gone on every
                        // outcome, including a parse failure.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        try {
                            JSONObject result = new JSONObject(response);
                            int statusCode = result.getJSONObject("return_info").getInt("status_code");
                            if (statusCode == 2000) {
                                JSONObject couponInfo = result.getJSONObject("coupon_master");
                                discountYen = couponInfo.getInt("needed_yen");
                                int minPrice = couponInfo.getInt("min_needed_price");
                                // The expiry string is turned into a long by AppUtils and then
                                // formatted as yyyy/MM/dd for the confirmation text.
                                long activeDue = AppUtils.parseIsoDateTimeJst(couponInfo.getString("x_active_due"));
                                String activeDuteStr = AppUtils.formatDate(activeDue, "yyyy/MM/dd");
                                // First dialog: a red warning that must be acknowledged before the
                                // amount and conditions are shown; cancelling it closes the
                                // activity instead.
                                int color = getResources().getColor(R.color.red);
                                TextView textView = new TextView(getActivity());
                                textView.setText("モールプラスクーポンへの交換後、\n店舗利用への変更ができません。");
                                textView.setTextColor(color);
                                textView.setPadding(30, 80, 30, 80);
                                textView.setGravity(Gravity.CENTER);
                                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                alert.setView(textView);
                                alert.setPositiveButton("確認しました", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // Second dialog: the title shows discountYen, and the body
                                        // shows the expiry and the minimum spend. With a
                                        // comma-grouping locale, a discountYen of 1500 and a
                                        // minPrice of 3000 render as 1,500 and 3,000.
                                        TextView textView = new TextView(context);
                                        textView.setText(
                                                "※有効期限は" + activeDuteStr + "までです。\n" +
                                                        "※" + String.format("%,d", minPrice) + "円（税込）以上のお買い物に対して利用できます。\n\n" +
                                                        "よろしいですか？"
                                        );
                                        textView.setPadding(30, 80, 30, 80);
                                        textView.setGravity(Gravity.CENTER);
                                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                        alert.setTitle(String.format("%,d", discountYen) + "円分のモールプラスクーポンと交換します。");
                                        alert.setView(textView);
                                        alert.setPositiveButton("交換する", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                // This is the only path to requestExchange, so
                                                // discountYen has already been set from this
                                                // response when the exchange runs.
                                                requestExchange();
                                            }
                                        });
                                        alert.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                        alert.create().show();
                                    }
                                });
                                alert.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // Cancelling the warning leaves the screen entirely rather
                                        // than returning to it.
                                        getActivity().finish();
                                        getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
                                    }
                                });
                                alert.create().show();

                            } else if (statusCode == 5031) {
                                //メンテナンス
                                String url = result.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                                // Maintenance branch: display_error.url is passed to the dialog,
                                // and a missing url throws into the catch below.
                                displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // The tab switch only happens when getActivity() is a TopActivity.
                                        // Otherwise dismissal does nothing more.
                                        if (getActivity() instanceof TopActivity) {
                                            ((TopActivity) getActivity()).selectMypageTab();
                                        }
                                    }
                                });

                            } else {
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                                // Fallback for any other status code: the title and message both
                                // come from the server's display_error, so the alert shows
                                // whatever text the server sends.
                                String errorTitle = result.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String errorMessage = result.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                AppUtils.showAlertDialog(context, errorTitle, errorMessage);
                            }

                        } catch (JSONException e) {
                            // Reached when the body is not valid JSON or a required key is absent
                            // in any branch; the user sees the same error as for a failed request.
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.logDebug("volleyError", "URL=https://api.mall.example/coupon/partner_info");
                        // Every Volley failure, such as no response, a timeout or an HTTP error
                        // status, shows the same generic network error.
                        AppUtils.showNetworkError(context);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }
        ) {
            // Headers are added after super.getHeaders(), so on a duplicate key the values from headers
            // win.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.putAll(super.getHeaders());
                params.putAll(headers);
                return params;
            }


            @Override
            protected Map<String, String> getParams() {
                // The JSON body is wrapped as a single form field named data.
                Map<String, String> map = new HashMap<>();
                map.put("data", params.toString());
                return map;
            }
        });
    }


    /**
     * Performs the exchange with the same request shape as loadCouponInfo. On status 2000 it shows
     * a success message built from discountYen, and closing that message finishes the activity.
     * Status 5031 and other codes are handled exactly as in loadCouponInfo. It depends on
     * loadCouponInfo having set discountYen first.
     */
    private void requestExchange() {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("読み込み中…");
        progressDialog.show();
        final Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));
        final JSONObject params = new JSONObject();
        RequestManager.getInstance(context).addRequest(new StringRequest(
                1, "https://api.mall.example/coupon/partner_exchange",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.logDebug("volleySuccess", "URL=https://api.mall.example/coupon/partner_exchange");
                        LogUtil.logDebug("response", response);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        try {
                            JSONObject result = new JSONObject(response);
                            int statusCode = result.getJSONObject("return_info").getInt("status_code");
                            if (statusCode == 2000) {
                                TextView textView = new TextView(context);
                                // Example: a discountYen of 1500 gives 1,500円 クーポンゲット！, followed
                                // by where to check the coupon.
                                textView.setText(String.format("%,d", discountYen) + "円 クーポンゲット！\n獲得したモールプラスクーポンは、モールプラスのマイページをご確認ください");
                                textView.setPadding(30, 80, 30, 80);
                                textView.setGravity(Gravity.CENTER);
                                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                alert.setView(textView);
                                alert.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // Closing the success dialog ends the activity, so the
                                        // screen is not left open for a repeat exchange.
                                        getActivity().finish();
                                        getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
                                    }
                                });
                                alert.create().show();

                            } else if (statusCode == 5031) {
                                //メンテナンス
                                String url = result.getJSONObject("return_info").getJSONObject("display_error").getString("url");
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
                                String errorTitle = result.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String errorMessage = result.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                AppUtils.showAlertDialog(context, errorTitle, errorMessage);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.logDebug("volleyError", "URL=https://api.mall.example/coupon/partner_exchange");
                        AppUtils.showNetworkError(context);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }
        ) {
            // Merged the same way as in loadCouponInfo: the captured x-uuid and x-access-token
            // replace any base header of the same name.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.putAll(super.getHeaders());
                params.putAll(headers);
                return params;
            }


            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("data", params.toString());
                return map;
            }
        });
    }

}
