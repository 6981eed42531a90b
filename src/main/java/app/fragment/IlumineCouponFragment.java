/*
 * Shows a coupon exchange screen whose coupon code, amount, expiry date and minimum purchase come
 * from the fragment arguments, and runs a two-step server exchange from it. Tapping the exchange
 * area calls startLinkedCheck, which posts to the linked-check endpoint. On status 2000 it shows a
 * warning dialog and then a confirmation dialog, and only the confirmation's positive button calls
 * requestCouponExchange. Both requests share one shape: a blocking progress dialog, x-uuid and
 * x-access-token headers, a form field named data holding JSON, and the same handling of 2000,
 * 5031 and other status codes. The other buttons close the host activity or offer to open a
 * sign-up page in an external browser.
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

import java.util.HashMap;
import java.util.Map;

import jp.ne.brinonex.R;
import jp.ne.brinonex.TopActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.DialogHelper;
import app.util.AppUtils;
import app.util.LogUtil;
import app.util.RequestManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class IlumineCouponFragment extends BaseFragment {

    /**
     * Set from getActivity() in onCreateView and reused by every dialog and request built later,
     * so none of the click handlers below can run before the view has been created.
     */
    private Context context;
    private String couponCode; //交換するクーポンコード
    private int neededYen;     //交換するクーポンの金額（円）
    /**
     * Passed unchanged to AppUtils.formatDate with the pattern yyyy/MM/dd when the confirmation
     * dialog is built; it is 0 when the argument is absent.
     */
    private long couponActiveDue;  //クーポンの有効期限
    private int minNeededPrice;   //最低何円以上の利用が必要か (税込価格)

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View v = inflater.inflate(R.layout.fragment_exchange_campaign_ilumine, container, false);

        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments bundle; each missing key falls back to an empty code or to 0.
        Bundle args = getArguments();
        couponCode = args.getString("KEY_ILUMINE_COUPON_CD", "");
        neededYen = args.getInt("KEY_NEEDED_YEN", 0);
        couponActiveDue = args.getLong("KEY_COUPON_ACTIVE_DUE", 0);
        minNeededPrice = args.getInt("KEY_MIN_NEEDED_PRICE", 0);

        // These three ids must exist in the inflated layout with these widget types, since the
        // casts and setOnClickListener calls run without checks.
        TextView backButton = (TextView) v.findViewById(R.id.button_back);
        LinearLayout exchangeButton = (LinearLayout) v.findViewById(R.id.layout_exchange);
        TextView registerButton = (TextView) v.findViewById(R.id.button_register);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // overridePendingTransition is called right after finish so the closing activity
                // slides out to the right with no enter animation for the screen beneath.
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
            }
        });

        // The exchange is not started here; it only begins after the linked check returns 2000 and
        // the user accepts two dialogs in turn.
        exchangeButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 連携状況をチェック
                    startLinkedCheck();
            }
        });

        registerButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The message is shown through a padded, centered TextView set as the dialog
                    // view rather than through setMessage, the same pattern every dialog in this
                    // class uses.
                    TextView tv = new TextView(getActivity());
                    tv.setText("SAMPLE APPから\n外部サイトへ移動しようとしています\n\nブラウザで開き、\nリンク先に移動しますか？");
                    tv.setPadding(30, 80, 30, 80);
                    tv.setGravity(Gravity.CENTER);

                    AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(context);
                    mAlertDialog.setView(tv);
                    mAlertDialog.setPositiveButton(
                        "はい",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // Only the positive button leaves the app: the URL is handed to
                                // ACTION_VIEW so a browser or other handler opens it, while the
                                // negative button just dismisses.
                                Uri uri = Uri.parse("https://signup.example/sign_up?utm_source=app&utm_medium=app&utm_campaign=SampleApp&utm_term=campaign&utm_content=coupon#contents");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                        }
                    );
                    mAlertDialog.setNegativeButton(
                        "いいえ",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }
                    );
                    mAlertDialog.create().show();
                }
            }
        );

        return v;
    }

    /**
     * Posts to the linked-check endpoint with an empty JSON object, so data is sent as {}; the
     * response decides whether the confirmation flow starts. The method returns at once, and
     * everything after it happens in the Volley listeners.
     */
    private void startLinkedCheck() {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        // Non-cancelable so the user cannot tap the exchange area again while the request is in
        // flight; only the two listeners below dismiss it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("読み込み中…");
        progressDialog.show();

        final Map<String, String> headersMap = new HashMap<>();
        // Header values are read once, when the request is built, not when Volley later calls
        // getHeaders.
        headersMap.put("x-uuid", AppUtils.getUuid(context));
        headersMap.put("x-access-token", AppUtils.getAccessToken(context));

        JSONObject paramsObject = new JSONObject();

        final String urlStr = "https://api.example/user/campaign_check_linked";

        RequestManager.getInstance(context).addRequest(new StringRequest(Request.Method.POST,
            urlStr,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    LogUtil.logDebug("volleySuccess", "URL=" + urlStr);
                    LogUtil.logDebug("response", response);

                    // Dismissed before parsing so the progress dialog never stays over the result,
                    // error or maintenance dialog that follows.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A body without return_info or status_code throws JSONException and ends
                        // in the network error dialog below, the same as malformed JSON.
                        int statusCode = jsonObject.getJSONObject("return_info").getInt("status_code");

                        if (statusCode == 2000) {
                            // Computed here, outside the click handler, so the nested confirmation
                            // dialog can capture it as a final local.
                            final String dueDate = AppUtils.formatDate(couponActiveDue, "yyyy/MM/dd"); //表示用のactiveのdatetime
                            final int color = IlumineCouponFragment.this.getResources().getColor(R.color.red);
                            // First of two dialogs: a red warning that must be acknowledged before
                            // the amount and conditions are shown.
                            String msgStr = "サンプルクーポンへの交換後、\n店舗利用への変更ができません。";

                            TextView tv = new TextView(getActivity());
                            tv.setText(msgStr);
                            tv.setTextColor(color);
                            tv.setPadding(30, 80, 30, 80);
                            tv.setGravity(Gravity.CENTER);

                            AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(context);
                            mAlertDialog.setView(tv);
                            mAlertDialog.setPositiveButton(
                                "確認しました",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();

                                        // With minNeededPrice 3000 the second line reads
                                        // 3,000円（税込）… where the default locale groups digits with
                                        // commas, and the title below formats neededYen the same
                                        // way, using the values read in onCreateView.
                                        String msgStr = "※有効期限は" + dueDate + "までです。\n※" + String.format("%,d", minNeededPrice) + "円（税込）以上のお買い物に対して利用できます。\n\nよろしいですか？";
                                        TextView tv = new TextView(context);
                                        tv.setText(msgStr);
                                        tv.setPadding(30, 80, 30, 80);
                                        tv.setGravity(Gravity.CENTER);

                                        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(context);
                                        mAlertDialog.setTitle(String.format("%,d", neededYen) + "円分のサンプルクーポンと交換します。");
                                        mAlertDialog.setView(tv);
                                        mAlertDialog.setPositiveButton(
                                            "交換する",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    dialog.dismiss();
                                                    // The only call site of requestCouponExchange,
                                                    // reached only after status 2000 and both positive
                                                    // buttons.
                                                    requestCouponExchange(couponCode, neededYen);
                                                }
                                            }
                                        );
                                        mAlertDialog.setNegativeButton(
                                            "キャンセル",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    dialog.dismiss();
                                                }
                                            }
                                        );
                                        mAlertDialog.create().show();
                                    }
                                }
                            );
                            // Cancelling the warning closes the whole screen, while cancelling the
                            // later confirmation only dismisses that dialog.
                            mAlertDialog.setNegativeButton(
                                "キャンセル",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        getActivity().finish();
                                        getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
                                    }
                                }
                            );
                            mAlertDialog.create().show();
                        } else {
                            // A 5031 response carries a url under display_error, which is handed
                            // to displayMaintenanceDialog. When that dialog is dismissed the
                            // Mypage tab is selected only if the host is a TopActivity; otherwise
                            // nothing happens.
                            if (statusCode == 5031) {
                                String url = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                                IlumineCouponFragment.this.displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        if (IlumineCouponFragment.this.getActivity() instanceof TopActivity) {
                                            ((TopActivity) IlumineCouponFragment.this.getActivity()).selectMypageTab();
                                        }
                                    }
                                });
                            } else {
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                                // Any other status must include display_error with both title and
                                // message; if either key is missing, the JSONException path shows
                                // the network error instead.
                                String title = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String message = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                AppUtils.showAlertDialog(context, title, message);
                            }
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
                    LogUtil.logDebug("volleyError", "URL=" + urlStr);
                    // Transport failures, timeouts and HTTP error statuses from Volley arrive here
                    // instead of onResponse, so no status_code is read.
                    AppUtils.showNetworkError(context);

                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.putAll(super.getHeaders());
                headers.putAll(headersMap);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("data", paramsObject.toString());
                return params;
            }
        });
    }

    /**
     * Posts the chosen coupon code to the exchange endpoint; on 2000 it shows the amount gained
     * and closes the screen when that dialog is closed. The neededYen parameter is final so the
     * success listener can read it, and inside this method it hides the field of the same name.
     */
    private void requestCouponExchange(String couponCd, final int neededYen) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("読み込み中…");
        progressDialog.show();

        final Map<String, String> headersMap = new HashMap<>();
        headersMap.put("x-uuid", AppUtils.getUuid(context));
        headersMap.put("x-access-token", AppUtils.getAccessToken(context));

        JSONObject paramsObject = new JSONObject();
        try {
            // The body sent as data has the form {"coupon_master":{"coupon_cd":"…"}}, holding the
            // code from the arguments or an empty string when that key was absent.
            JSONObject couponMaster = new JSONObject();
            couponMaster.put("coupon_cd", couponCd);
            paramsObject.put("coupon_master", couponMaster);
        } catch (JSONException e) {
            // If building the JSON fails, the error is only printed and the request still goes out
            // with whatever paramsObject holds at that point.
            e.printStackTrace();
        }

        final String urlStr = "https://api.example/user/campaign_exchange";

        RequestManager.getInstance(context).addRequest(new StringRequest(Request.Method.POST,
            urlStr,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    LogUtil.logDebug("volleySuccess", "URL=" + urlStr);
                    LogUtil.logDebug("response", response);

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int statusCode = jsonObject.getJSONObject("return_info").getInt("status_code");

                        if (statusCode == 2000) {
                            // With neededYen 1000 the text starts with 1,000円; at the single call
                            // site the value comes from the field read in onCreateView.
                            String msgStr = String.format("%,d", neededYen) + "円 クーポンゲット！\n獲得したサンプルクーポンは、サンプルのマイページをご確認ください";

                            TextView tv = new TextView(context);
                            tv.setText(msgStr);
                            tv.setPadding(30, 80, 30, 80);
                            tv.setGravity(Gravity.CENTER);

                            AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(context);
                            mAlertDialog.setView(tv);
                            mAlertDialog.setPositiveButton(
                                "閉じる",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Closing the success dialog finishes the host activity
                                        // with the same slide-out animation as the back button.
                                        dialog.dismiss();
                                        getActivity().finish();
                                        getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
                                    }
                                }
                            );
                            mAlertDialog.create().show();
                        } else {
                            // Error handling matches startLinkedCheck: 5031 leads to the
                            // maintenance dialog and possibly the Mypage tab, and other codes show
                            // the server's display_error title and message.
                            if (statusCode == 5031) {
                                String url = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                                IlumineCouponFragment.this.displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        if (IlumineCouponFragment.this.getActivity() instanceof TopActivity) {
                                            ((TopActivity) IlumineCouponFragment.this.getActivity()).selectMypageTab();
                                        }
                                    }
                                });
                            } else {
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                                String title = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String message = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                AppUtils.showAlertDialog(context, title, message);
                            }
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
                    LogUtil.logDebug("volleyError", "URL=" + urlStr);
                    // Unlike onResponse, this path shows its error dialog before the progress
                    // dialog is dismissed.
                    AppUtils.showNetworkError(context);

                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            }
        ) {
            // Header merging and the data form field work as in startLinkedCheck; only the JSON
            // held in paramsObject differs.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.putAll(super.getHeaders());
                headers.putAll(headersMap);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("data", paramsObject.toString());
                return params;
            }
        });
    }

}
