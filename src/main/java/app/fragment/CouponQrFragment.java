/*
 * Shows a coupon's QR code fetched from the server, with the screen forced to full brightness and
 * screenshots blocked. onCreateView reads the coupon code and notice flag from the arguments and
 * binds the views. It hides the notice text for NY codes, then calls requestCoupon, which posts
 * the code while a blocking progress dialog is up. A successful response fills the QR image, name
 * and detail, and for NY codes starts a countdown held in countDownTimer. Other statuses open a
 * maintenance or alert dialog. onResume and onPause save and restore brightness through
 * savedBrightness, and the back button or onDestroyView cancels the countdown.
 */
package app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.dialog.DialogHelper;
import app.util.AppUtils;
import app.util.ImageCache;
import app.util.LogUtil;
import app.util.RequestManager;

import jp.ne.brinonex.R;
import jp.ne.brinonex.TopActivity;

import org.json.JSONException;
import org.json.JSONObject;

import ui.payment.CountdownTextTimer;

public class CouponQrFragment extends BaseFragment {

    // ViewRoot
    private View rootView;

    /**
     * Assigned in onCreateView and used by the request, the dialogs and the image loader, so
     * requestCoupon must run after that assignment.
     */
    private Context context;

    // 画面表示前の輝度の保存
    private float savedBrightness;

    // コンポーネント
    private ImageView qrImage;
    private TextView couponNameView;
    private TextView detailView;
    private TextView countDownView;
    /**
     * Only NY coupons get a timer; otherwise this stays null. It is kept in a field so the back
     * button and onDestroyView can cancel it before its callbacks write to countDownView.
     */
    private CountDownTimer countDownTimer;
    /**
     * Formats a remaining duration rather than a clock time; this works only because onCreateView
     * sets the zone to UTC, so 0 ms maps to 00:00 and 299000 ms to 04:59. Hours are not printed,
     * so durations must stay under an hour.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss", Locale.JAPAN);

    @Override
    public void onPause() {
        super.onPause();

        // 明るさを戻す
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Puts back the value onResume captured; if the window had no override, that value is the
        // default BRIGHTNESS_OVERRIDE_NONE (-1), which returns control to the system brightness
        // setting.
        attributes.screenBrightness = savedBrightness;
        window.setAttributes(attributes);
    }

    @Override
    public void onResume() {
        super.onResume();

        // 最大輝度になるようにする
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Saved before forcing full brightness; since onPause restores it first, each resume saves
        // the window's own value, never the forced 1.0.
        savedBrightness = attributes.screenBrightness;
        attributes.screenBrightness = 1.0f;
        window.setAttributes(attributes);
    }

    @Override
    public void onDestroyView() {
        // Cancelled before teardown because onTick and onFinish write to countDownView; nulling
        // the field lets the back button's null check skip a second cancel.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroyView();
    }

    /**
     * 発券機(Hakkenki)画面の表示処理
     *
     * @param couponCd クーポンコード
     */
    public void applyCouponType(String couponCd) {
        // Reads views from rootView, so this must be called only after onCreateView has inflated
        // it; couponCd must be non-null for startsWith.
        TextView titleView = (TextView) rootView.findViewById(R.id.textview_title);
        TextView hakkenkiNoticeView = (TextView) rootView.findViewById(R.id.text_hakkenki_notice);

        // NYクーポンの場合、タイトルと注意書きを非表示
        if (couponCd.startsWith("NY")) {
            // The title keeps its visibility with empty text, while the notice text is also set to
            // GONE.
            titleView.setText("");
            hakkenkiNoticeView.setText("");
            hakkenkiNoticeView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // スクリーンショットを禁止する
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // Set before any request is sent, so the timer's first tick already formats in UTC.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_exchange_coupon_hakkenki, container, false);

        // 引数
        Bundle arg = getArguments();
        // getArguments() must be non-null here. A missing code becomes the empty string, which
        // skips every NY branch and is still sent as coupon_cd; the notice defaults to shown.
        String couponCd = arg.getString("KEY_COUPON_CD", "");
        boolean showHakkenkiNotice = arg.getBoolean("KEY_SHOW_HAKKENKI_NOTICE_FLAG", true);

        // 戻るボタン
        TextView backButton = (TextView) rootView.findViewById(R.id.button_back);

        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.layout_hakkenki_notice);

        qrImage = (ImageView) rootView.findViewById(R.id.qrcode);

        couponNameView = (TextView) rootView.findViewById(R.id.coupon_name);
        detailView = (TextView) rootView.findViewById(R.id.coupon_detail_sentence);
        countDownView = (TextView) rootView.findViewById(R.id.count_down);

        // 発券機表示
        if (!showHakkenkiNotice) {
            // Hides the whole notice layout; applyCouponType hides only the inner notice text for
            // NY codes, and either one can hide the notice on its own.
            layout.setVisibility(View.GONE);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                //画面遷移アニメーション
                Intent data = new Intent();
                // Returns RESULT_OK with an empty Intent to the caller, so no coupon data goes
                // back.
                getActivity().setResult(getActivity().RESULT_OK,data);
                getActivity().finish();
                // Called after finish() so the closing transition has no enter animation and
                // slides this activity out to the right.
                getActivity().overridePendingTransition(0,R.anim.activity_slide_right_out);
            }
        });
        // Runs before the request so the NY title and notice are already cleared while the
        // progress dialog shows.
        applyCouponType(couponCd);
        // QRコード取得
        requestCoupon(couponCd);

        return rootView;
    }

    /**
     * データを取得
     */
    private void requestCoupon(String couponCd) {
        // Not cancelable, so the back key does not close it; the success and error listeners each
        // dismiss it, and those are the only places it closes.
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("読み込み中…");
        progressDialog.show();

        final String url = "https://api.example/user/campaign_coupon_exchange";

        final Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));

        // Builds {"coupon_master":{"coupon_cd":couponCd}}, which getParams() later serializes into
        // the form field data.
        JSONObject mainjson = new JSONObject();
        try {
            // JSON: params object
            JSONObject m = new JSONObject();
            m.put("coupon_cd", couponCd);
            // JSON: params
            mainjson.put("coupon_master", m);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A final copy so the anonymous request subclass can capture it in getParams().
        final JSONObject finalMainjson = mainjson;

        StringRequest myReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.logDebug("volleySuccess", "URL=" + url);
                LogUtil.logDebug("response", response);

                // Dismissed before parsing, so any alert or maintenance dialog opened below is not
                // stacked behind it.
                if (null != progressDialog && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }

                JSONObject json = null;
                try {
                    json = new JSONObject(response);

                    // Every branch below is chosen by return_info.status_code; if either key is
                    // missing, JSONException sends the flow to the network error in the catch.
                    int statusCode = json.getJSONObject("return_info").getInt("status_code");

                    if (statusCode == 2000) {
                        String qrcodeURL = json.getJSONObject("user_coupon").getString("qr_code_url");
                        //　画像の表示
                        ImageLoader imageLoader = new ImageLoader(RequestManager.getInstance(context).getRequestQueue(), ImageCache.getInstance(context));
                        // A new ImageLoader on the shared RequestManager queue and ImageCache
                        // loads the QR; placeholder shows both while loading and on failure.
                        imageLoader.get(qrcodeURL, ImageLoader.getImageListener(qrImage, R.drawable.placeholder, R.drawable.placeholder));

                        // NYカウントダウンクーポン発券時、カウントダウン表示
                        if (couponCd.startsWith("NY")) {
                            countDownView.setVisibility(View.VISIBLE);

                            long fiveMinutes = AppUtils.minutesToMillis(5);
                            // Counts down from AppUtils.minutesToMillis(5), ticking every
                            // CountdownTextTimer.DEFAULT_INTERVAL ms; with 150000 ms left the view
                            // reads 02:30.
                            countDownTimer = new CountDownTimer(fiveMinutes,CountdownTextTimer.DEFAULT_INTERVAL) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    countDownView.setText(timeFormat.format(millisUntilFinished));
                                }

                                @Override
                                public void onFinish() {
                                    // Only the text changes on expiry; the QR image stays on
                                    // screen.
                                    countDownView.setText(
                                            "QRコードの有効時間が切れました\n" +
                                                    "「戻る」を押して再度表示してください"
                                    );
                                }
                            };
                            countDownTimer.start();
                        }

                        // Name and detail come from the response's coupon_master, not from the
                        // arguments; a missing key throws after the QR load and timer have already
                        // started.
                        String couponName = json.getJSONObject("coupon_master").getString("coupon_name");
                        couponNameView.setText(couponName);
                        String detail = json.getJSONObject("coupon_master").getString("detail_sentence");
                        // An empty detail clears the view and sets it to GONE, so it takes no
                        // layout space.
                        if (detail != null && !detail.isEmpty()) {
                            detailView.setVisibility(View.VISIBLE);
                            detailView.setText(detail);
                        } else {
                            detailView.setVisibility(View.GONE);
                            detailView.setText("");
                        }
                    } else if (statusCode == 5031) {
                        // メンテナンス

                        // メンテナンス画面のURLを取得する
                        String modalUrl = json.getJSONObject("return_info").getJSONObject("display_error").getString("url");

                        // 5031のメンテナンス用ポップアップダイアログを呼び出す
                        displayMaintenanceDialog(modalUrl,new DialogHelper.DismissListener() {
                            // Runs when the maintenance dialog closes; only a TopActivity host is
                            // switched to its my-page tab, and other hosts get no follow-up.
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // メインアクティビティに処理を返す
                                if(getActivity() instanceof TopActivity) {
                                    ((TopActivity) getActivity()).selectMypageTab();
                                }
                            }
                        });

                    } else {

                        LogUtil.logDebug("statusCode", String.valueOf(statusCode));

                        // Any other status shows the server-supplied title and message; if either
                        // key is missing, the catch shows the network error instead.
                        String v1 = json.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                        String v2 = json.getJSONObject("return_info").getJSONObject("display_error").getString("message");

                        AppUtils.showAlertDialog(context, v1, v2);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showNetworkError(context);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("volleyError", "URL=" + url);
                // Unlike onResponse, the error alert is opened before the progress dialog is
                // dismissed.
                AppUtils.showNetworkError(context);

                if (null != progressDialog && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
            }
        }) {

            /** Passing some request headers* */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Entries from super.getHeaders() are added first. x-uuid and x-access-token are added
                // last, so they win on a duplicate key.
                Map<String, String> params = new HashMap<String, String>();
                params.putAll(super.getHeaders());
                params.putAll(headers);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The JSON goes out form-encoded under the single key data, not as a raw JSON
                // body.
                params.put("data", finalMainjson.toString());

                return params;
            }
        };

        // requestCoupon returns as soon as the request is queued; all UI updates happen later in
        // the listeners above.
        RequestManager.getInstance(context).addRequest(myReq);
    }

}
