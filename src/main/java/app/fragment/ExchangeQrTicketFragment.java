/*
 * Shows a time-limited QR code for the tickets and coupons the user has picked, fetched from one
 * issue endpoint and redrawn whenever the selection changes. onCreateView reads the ticket list
 * from the fragment arguments and calls requestQrCoupon right away. The buttons and
 * onActivityResult call it again with a new coupon list or ticket list, each first cancelling the
 * running countdown. requestQrCoupon builds a JSON payload and posts it; its response listener
 * fills either the single or the multi-row layout, loads the QR image and starts a five-minute
 * countdown. onResume raises the window to full brightness, onPause restores the saved value, and
 * onCreate sets the secure window flag.
 */
package app.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.model.Coupon;
import app.util.AppUtils;
import app.util.ImageCache;
import app.util.LogUtil;
import app.util.RequestManager;
import jp.ne.brinonex.ModalActivity;
import jp.ne.brinonex.R;
import jp.ne.brinonex.TopActivity;
import app.dialog.DialogHelper;
import ui.payment.CountdownTextTimer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;

/**
 * The view fields are bound once in onCreateView, and requestQrCoupon's listener writes to them.
 * They must be set before the first request, which onCreateView only sends after binding them all.
 */
public class ExchangeQrTicketFragment  extends BaseFragment {

    /**
     * Reused while it is still showing, so a request started before the previous one answers does
     * not stack a second dialog. Both Volley listeners dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * At most one is kept. Every path that sends a new request cancels and clears it first, the
     * success listener creates a fresh one, and onDestroyView and the back button also cancel it.
     */
    private CountdownTextTimer countDownTimer;
    private Context context;
    private View rootView;
    private TextView countDownView;

    private TextView ticketNameView;

    private TextView ticketPriceView;

    private TextView titleView;
    private TextView hakkenTextView;

    private TextView combineButton;
    private TextView cancelCombineButton;
    private TextView ticketHakkenButton;

    private ImageView qrCodeView;

    /**
     * The ticket list every later request sends. It is taken from the fragment arguments and
     * replaced after a 2001 result that returns no coupons.
     */
    private ArrayList<Coupon> selectedTickets;
    private ArrayList<Coupon> ticketList;

    private LinearLayout singleTicketLayout;
    private LinearLayout multipleTicketLayout;
    private LinearLayout multipleNameLayout;
    private LinearLayout multiplePriceLayout;
    private LinearLayout couponSumPriceLayout;
    private LinearLayout detailSentencesLayout;
    private LinearLayout hakkenOfunaLayout;
    private LinearLayout detailSquareLayout;
    private LayoutInflater layoutInflater;
    /**
     * Window brightness captured in onResume before it is forced to full, and written back in
     * onPause.
     */
    private float savedBrightness ;

    /**
     * couponCodeList chooses the issue type, the screen title and the hakken visibility.
     * ticketList is merged by ticket id before it is sent. The caller's ticket objects are left as
     * they are, because merging works on new Coupon objects built from them.
     */
    private void requestQrCoupon(ArrayList<Coupon> couponCodeList, ArrayList<Coupon> ticketList) {
        // A dialog that is already open is kept rather than replaced; setCancelable(false) blocks
        // back-dismissal until a listener closes it.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }

        // Captured by getHeaders below and sent on top of Volley's default headers.
        Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));
        JSONObject params = new JSONObject();
        try {
            final JSONArray couponCdArray = new JSONArray();
            final JSONArray ticketArray = new JSONArray();
            final JSONArray issueTypeArray = new JSONArray();

            // Each selected coupon becomes one coupon_master entry, and its status field is sent
            // as number_of_coupon.
            for(int i=0;i<couponCodeList.size();i++){
                Coupon coupon = couponCodeList.get(i);
                JSONObject couponJson = new JSONObject();
                couponJson.put("coupon_cd", coupon.code);
                couponJson.put("number_of_coupon", coupon.status);
                couponCdArray.put(couponJson);
            }

            // mergeTickets overwrites status and balance on the objects it is given, so it gets
            // fresh Coupon objects instead of the entries of the caller's list.
            ArrayList<Coupon> ticketList_temp = new ArrayList<>();
            for (Coupon coupon: ticketList) {
                ticketList_temp.add(new Coupon(coupon));
            }
            ArrayList<Coupon> updateList = mergeTickets(ticketList_temp);

            // Each merged ticket gives one entry: its summed balance goes out as use_yen and its
            // merged count as number_of_coupon.
            for(int i=0;i<updateList.size();i++){
                Coupon coupon = updateList.get(i);
                JSONObject couponJson = new JSONObject();
                couponJson.put("coupon_cd", coupon.code);
                couponJson.put("ticket_id", coupon.ticketId);
                couponJson.put("use_yen", coupon.balance);
                couponJson.put("number_of_coupon", coupon.status);
                ticketArray.put(couponJson);
            }

            int issueVal = 0;

            // Issue type by list sizes. Coupons and tickets both present gives 3 and sends both
            // arrays. Two or more coupons with no tickets gives 2. Tickets with no coupons gives
            // 1. Everything else, which is exactly one coupon with no tickets or both lists empty,
            // gives 0 and sends only coupon_master.
            if(couponCodeList.size()>=1 && updateList.size()>=1){
                issueVal = 3;
                params.put("coupon_master", couponCdArray);
                params.put("user_ticket_coupon", ticketArray);
            }else{
                if(couponCodeList.size()>=2 && updateList.size()==0){
                    //クーポンだけ
                    issueVal = 2;
                    params.put("coupon_master", couponCdArray);
                }else if(updateList.size()>=1 && couponCodeList.size()==0){
                    //チケットだけ
                    issueVal = 1;
                    params.put("user_ticket_coupon", ticketArray);
                }else{
                    // For example, one coupon and zero tickets fails the first three tests and
                    // lands here, sending a one-entry coupon_master.
                    issueVal = 0;
                    params.put("coupon_master", couponCdArray);
                }
            }

            // issue_type is sent as a one-element JSON array, not as a bare number.
            issueTypeArray.put(issueVal);
            params.put("issue_type", issueTypeArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // A POST whose body is form-encoded via getParams. The whole payload travels as the JSON
        // text of a single field.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://api.example/qrcoupon/qr_coupon_issue",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.logDebug("volleySuccess", "URL=https://api.example/qrcoupon/qr_coupon_issue");
                        LogUtil.logDebug("response", response);
                        // The dialog is dismissed before any parsing, so the alerts opened below
                        // are not shown beneath it.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        try {

                            JSONObject contents = new JSONObject(response);
                            // Only status 2000 draws the QR screen. 5031 and every other code take
                            // the dialog branches further down.
                            int statusCode = contents.getJSONObject("return_info").getInt("status_code");
                            if (statusCode == 2000) {
                                // The title depends only on whether coupons were requested, not on
                                // what the response contains.
                                if (couponCodeList.size() > 0) {
                                    titleView.setText("QRクーポン");
                                } else {
                                    titleView.setText("QRチケット");
                                }
                                setHakkenVisibility(couponCodeList, ticketList);
                                // total_yen is shown as the sum row in the multi-row layout and as
                                // the price in the single layout.
                                int sumYen = contents.getInt("total_yen");

                                // The countdown lasts five minutes and writes into countDownView.
                                // The previous timer was cancelled by whichever caller started
                                // this request.
                                long countDownTime = AppUtils.minutesToMillis(5);
                                countDownTimer = new CountdownTextTimer(countDownTime,
                                        CountdownTextTimer.DEFAULT_INTERVAL,
                                        countDownView,
                                        context,
                                        1);
                                countDownTimer.start();

                                String qrCodeImageUrl = contents.getString("qr_code_url");
                                // Uses the shared request queue and image cache. The placeholder
                                // drawable is shown both while loading and when loading fails.
                                ImageLoader imageLoader = new ImageLoader(
                                        RequestManager.getInstance(context).getRequestQueue(),
                                        ImageCache.getInstance(context));
                                imageLoader.get(qrCodeImageUrl,
                                        ImageLoader.getImageListener(qrCodeView,
                                                R.drawable.placeholder,
                                                R.drawable.placeholder));

                                // optInt falls back to 0, so a missing flag hides the combine
                                // button. The multi-row branch below makes the cancel button
                                // visible again, so with two or more entries it ends up shown
                                // whatever the flag says.
                                int combineAvailableFlag = contents.optInt("combine_available_flag", 0);
                                if (combineAvailableFlag == 1) {
                                    combineButton.setVisibility(View.VISIBLE);
                                    cancelCombineButton.setVisibility(View.GONE);
                                } else {
                                    combineButton.setVisibility(View.GONE);
                                }

                                // getJSONArray throws if coupon_master is missing, which sends
                                // control to the catch and shows the network error instead of the
                                // QR details.
                                JSONArray couponMasterArray = contents.getJSONArray("coupon_master");
                                ArrayList<JSONObject> couponMasterArrayList = new ArrayList<>();
                                for (int i = 0; i < couponMasterArray.length(); i++) {
                                    JSONObject jsonObject = couponMasterArray.optJSONObject(i);
                                    couponMasterArrayList.add(jsonObject);
                                }

                                // Two or more coupon_master entries use the multi-row layout. Zero
                                // or one use the single layout, which reads entry 0 when present.
                                if (couponMasterArrayList.size() >= 2) {
                                    //RemoveViews
                                    detailSentencesLayout.removeAllViewsInLayout();
                                    // These clears come first because every response adds new
                                    // TextViews. Without them, a second request would append its
                                    // rows under the first result.
                                    multipleNameLayout.removeAllViewsInLayout();
                                    multiplePriceLayout.removeAllViewsInLayout();
                                    couponSumPriceLayout.removeAllViewsInLayout();

                                    singleTicketLayout.setVisibility(View.GONE);
                                    multipleTicketLayout.setVisibility(View.VISIBLE);
                                    cancelCombineButton.setVisibility(View.VISIBLE);

                                    // A single wrap-content params object, used only for the sum
                                    // row.
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                                    Context sumPriceTextContext = getActivity();
                                    TextView sumPriceTextView = new TextView(sumPriceTextContext);
                                    sumPriceTextView.setLayoutParams(params);
                                    // "%,d" groups digits for the default locale; for example,
                                    // 12345 is shown as 12,345 where commas group thousands.
                                    sumPriceTextView.setText("合計    " + String.format("%,d", sumYen) + "円");
                                    sumPriceTextView.setTextSize(17);
                                    sumPriceTextView.setMaxLines(1);
                                    sumPriceTextView.setHorizontallyScrolling(true);
                                    sumPriceTextView.setEllipsize(TextUtils.TruncateAt.END);
                                    sumPriceTextView.setTypeface(Typeface.DEFAULT_BOLD);
                                    couponSumPriceLayout.addView(sumPriceTextView);

                                    // Each entry adds one name view and one price view to two
                                    // parallel column layouts, so row i in one column matches row
                                    // i in the other. It also adds one description view.
                                    for (int i = 0; i < couponMasterArrayList.size(); i++) {

                                        JSONObject couponMaster = couponMasterArrayList.get(i);
                                        String couponName = couponMaster.optString("coupon_name");
                                        int neededYen = couponMaster.optInt("needed_yen");
                                        String displayCouponName = couponName;

                                        // One exact coupon name is shown with the text passed to
                                        // replace removed. Every other name is shown exactly as
                                        // sent.
                                        if (couponName.equals("SAMPLE MALL お買い物券５００円")) {
                                            displayCouponName = couponName.replace("５００円", "");
                                        }

                                        //Name TextVew
                                        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        Context couponNameTextContext = getActivity();
                                        TextView couponNameTextView = new TextView(couponNameTextContext);
                                        couponNameTextView.setLayoutParams(params2);
                                        couponNameTextView.setText(displayCouponName);
                                        couponNameTextView.setTextSize(17);
                                        couponNameTextView.setMaxLines(1);
                                        couponNameTextView.setHorizontallyScrolling(true);
                                        couponNameTextView.setEllipsize(TextUtils.TruncateAt.END);
                                        couponNameTextView.setTypeface(Typeface.DEFAULT_BOLD);
                                        multipleNameLayout.addView(couponNameTextView);
                                        //Price TextVew
                                        Context couponPriceTextContext = getActivity();
                                        TextView couponPriceTextView = new TextView(couponPriceTextContext);
                                        couponPriceTextView.setLayoutParams(params2);
                                        // Rows show each entry's own needed_yen. optInt gives 0
                                        // when the field is absent.
                                        couponPriceTextView.setText(String.format("%,d", neededYen) + "円");
                                        couponPriceTextView.setTextSize(17);
                                        couponPriceTextView.setMaxLines(1);
                                        couponPriceTextView.setHorizontallyScrolling(true);
                                        couponPriceTextView.setTypeface(Typeface.DEFAULT_BOLD);
                                        multiplePriceLayout.addView(couponPriceTextView);

                                        String qrDescription = couponMaster.optString("coupon_qr_description");
                                        Context detailSentencesContext = getActivity();
                                        TextView descriptionTextView = new TextView(detailSentencesContext);
                                        // Every description except the last gets a trailing line
                                        // break, leaving a gap between consecutive entries and
                                        // none after the final one.
                                        if (i != couponMasterArrayList.size() - 1) {
                                            qrDescription = qrDescription + "\n";
                                        }
                                        descriptionTextView.setText(qrDescription);

                                        descriptionTextView.setTextSize(13);

                                        detailSentencesLayout.addView(descriptionTextView);
                                    }
                                } else {
                                    //RemoveViews
                                    detailSentencesLayout.removeAllViewsInLayout();
                                    // The multi-row child views are hidden here but not cleared;
                                    // the next multi-row response clears them before drawing.
                                    singleTicketLayout.setVisibility(View.VISIBLE);
                                    multipleTicketLayout.setVisibility(View.GONE);
                                    // With no entries, an empty object makes optString return
                                    // empty text, so name and description are blank while the
                                    // price still shows total_yen.
                                    JSONObject couponMaster = couponMasterArrayList.isEmpty() ? new JSONObject() : couponMasterArrayList.get(0);
                                    String couponName = couponMaster.optString("coupon_name");
                                    String displayCouponName = couponName;
                                    if (couponName.equals("SAMPLE MALL お買い物券５００円")) {
                                        displayCouponName = couponName.replace("５００円", "");
                                    }
                                    ticketNameView.setText(displayCouponName);
                                    // The single layout's price comes from total_yen, not from the
                                    // entry's needed_yen.
                                    ticketPriceView.setText(String.format("%,d", sumYen) + "円");
                                    String qrDescription = couponMaster.optString("coupon_qr_description");
                                    Context detailSentencesContext = getActivity();
                                    TextView descriptionTextView = new TextView(detailSentencesContext);
                                    descriptionTextView.setText(qrDescription);
                                    descriptionTextView.setTextSize(13);
                                    detailSentencesLayout.addView(descriptionTextView);

                                }

                            } else if (statusCode == 5031) {
                                // Status 5031 passes display_error.url to
                                // displayMaintenanceDialog. When that dialog is dismissed, the app
                                // switches to the mypage tab, but only when the host is a
                                // TopActivity.
                                String url = contents.getJSONObject("return_info").getJSONObject("display_error").getString("url");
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
                                // Any other status shows the title and message from display_error.
                                // The QR views keep whatever the previous response drew.
                                String title = contents.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String message = contents.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                AppUtils.showAlertDialog(context, title, message);
                            }

                        } catch (JSONException e) {
                            // A malformed or incomplete 2000 response also ends here, after some
                            // views may already have been updated.
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.logDebug("volleyError", "URL=https://api.example/qrcoupon/qr_coupon_issue");
                        // Transport failures show the generic network error and close the dialog;
                        // the screen keeps its previous state.
                        AppUtils.showNetworkError(context);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Defaults go in first and the custom headers second, so x-uuid and x-access-token
                // win on any key clash.
                Map<String, String> formHeaders = new HashMap<>();
                formHeaders.putAll(super.getHeaders());
                formHeaders.putAll(headers);
                return formHeaders;
            }

            @Override
            protected Map<String, String> getParams() {
                // params is read when Volley builds the body, by which point it is already fully
                // filled.
                Map<String, String> formParams = new HashMap<>();
                formParams.put("data", params.toString());
                return formParams;
            }
        };
        // Only queues the request. The views change later, in the listeners above.
        RequestManager.getInstance(context).addRequest(stringRequest);


    }

    /**
     * Only couponCodeList is read: the hakken text is shown when no coupons were requested and
     * hidden otherwise.
     */
    private void setHakkenVisibility(ArrayList<Coupon> couponCodeList, ArrayList<Coupon> ticketList){

        if(couponCodeList.size()>0){
            hakkenTextView.setVisibility(View.GONE);
        }else{
            hakkenTextView.setVisibility(View.VISIBLE);
        }

        // The layout copies the text view's visibility, so the two are always shown or hidden
        // together.
        hakkenOfunaLayout.setVisibility(hakkenTextView.getVisibility());
    }


    // Combines tickets with the same ticket id, summing their amounts and counts
    private ArrayList<Coupon> mergeTickets(ArrayList<Coupon> ticketList){
        // For example, input A(id 7, balance 300), B(id 7, balance 200), C(id 9, balance 100)
        // returns [A(500, status 2), C(100, status 1)]. The objects in the argument list are
        // changed in place, and the returned entries are those same objects.
        ArrayList<Coupon> updateList = new ArrayList<>();
        for(int k=0;k<ticketList.size();k++){

            Coupon coupon = ticketList.get(k);
            // Each input counts as one ticket, whatever status it arrived with, so the merged
            // status equals the number of tickets sharing that id.
            coupon.status = 1;

            boolean isExist = false;
            if(updateList.size()>0){
                for(int i=0;i<updateList.size();i++){

                    Coupon coup = updateList.get(i);

                    // The loop does not break, but updateList holds each ticket id only once, so
                    // at most one entry matches.
                    if(coup.ticketId == coupon.ticketId){
                        isExist = true;
                        coup.balance = coup.balance + coupon.balance;
                        coup.status = coup.status + coupon.status;
                    }
                }
            }

            // The first ticket with an id becomes the merged entry, so output order follows the
            // order in which each id first appears.
            if(!isExist){
                updateList.add(coupon);
            }

        }
        return updateList;
    }

    @Override
    public void onPause() {
        super.onPause();

        //Recover Brightness
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Puts back the value captured in onResume, including the window's default-brightness
        // setting if no override was set.
        layoutParams.screenBrightness = savedBrightness;
        window.setAttributes(layoutParams);

    }

    @Override
    public void onResume() {
        super.onResume();

        //Save the Brightness and Set Brightness to Max
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Saved before being overwritten so onPause can restore it. Resuming again re-saves the
        // restored value, not 1.0.
        savedBrightness = layoutParams.screenBrightness;
        layoutParams.screenBrightness = 1.0f;
        window.setAttributes(layoutParams);

    }

    /**
     * Stops the countdown before the views it writes to are torn down.
     */
    @Override
    public void onDestroyView() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroyView();
    }

    /**
     * 2001 comes from the combine button and 2002 from the ticket hakken button; other request
     * codes and cancelled results are ignored.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<Coupon> couponCodeList;
        ArrayList<Coupon> ticketList;
        if (requestCode == 2001) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                couponCodeList = (ArrayList<Coupon>) bundle.getSerializable("KEY_COUPON_LIST");
                ticketList = (ArrayList<Coupon>) bundle.getSerializable("KEY_TICKET_LIST");
                // selectedTickets is replaced only when the result carries no coupons, so later
                // cancel and 2002 requests reuse this ticket list.
                if (couponCodeList.isEmpty())
                    selectedTickets = ticketList;
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                // Requests with both returned lists, which gives issue type 3 when each is
                // non-empty.
                requestQrCoupon(couponCodeList, ticketList);
            }
        } else if (requestCode == 2002) {
            if (resultCode == Activity.RESULT_OK) {
                // An empty coupon list with selectedTickets makes this a ticket-only request,
                // issue type 1 when tickets exist.
                couponCodeList = new ArrayList<>();
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                requestQrCoupon(couponCodeList, selectedTickets);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set Screenshot disable
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored once here and used for the dialogs, the headers and the request queue in
        // requestQrCoupon.
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_exchange_qr_ticket, container, false);
        layoutInflater = inflater;

        titleView = rootView.findViewById(R.id.textview_title);

        Bundle bundle = getArguments();
        // Both fields are read from the same argument key. Only selectedTickets is reassigned
        // later, in onActivityResult.
        ticketList = (ArrayList<Coupon>) bundle.getSerializable("KEY_TICKET_LIST");
        selectedTickets = (ArrayList<Coupon>) bundle.getSerializable("KEY_TICKET_LIST");

        qrCodeView = (ImageView) rootView.findViewById(R.id.qrcode);
        singleTicketLayout = (LinearLayout) rootView.findViewById(R.id.layout_single_ticket);
        countDownView = (TextView) rootView.findViewById(R.id.count_down);
        ticketNameView = (TextView) rootView.findViewById(R.id.ticket_name);
        ticketPriceView = (TextView) rootView.findViewById(R.id.ticket_price);
        multipleTicketLayout = (LinearLayout) rootView.findViewById(R.id.layout_multiple_ticket);
        multipleNameLayout = (LinearLayout) rootView.findViewById(R.id.layout_multiple_name);
        multiplePriceLayout = (LinearLayout) rootView.findViewById(R.id.layout_multiple_price);
        couponSumPriceLayout = (LinearLayout) rootView.findViewById(R.id.layout_coupon_sum_price);
        hakkenOfunaLayout = (LinearLayout) rootView.findViewById(R.id.layout_hakken_ofuna);
        detailSquareLayout = (LinearLayout) rootView.findViewById(R.id.layout_detail_square);
        detailSentencesLayout = (LinearLayout) rootView.findViewById(R.id.detail_sentences);
        combineButton = (TextView) rootView.findViewById(R.id.button_combine_QR);
        cancelCombineButton = (TextView) rootView.findViewById(R.id.button_cancel_combine);
        ticketHakkenButton = (TextView) rootView.findViewById(R.id.button_ticket_hakken);
        hakkenTextView = (TextView) rootView.findViewById(R.id.text_ticket_hakken);
        TextView backButton = rootView.findViewById(R.id.button_back);

        ScrollView parentScrollView = (ScrollView)rootView.findViewById(R.id.parentScroll);
        ScrollView childScrollView = (ScrollView)rootView.findViewById(R.id.childScroll);


        // Touching the outer scroll view lets it intercept touch events again, undoing the request
        // made by the inner one.
        parentScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                ScrollView childScrollView = (ScrollView)rootView.findViewById(R.id.childScroll);

                childScrollView.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        // Touching the inner scroll view asks its parent not to intercept, so the inner content
        // scrolls instead of the whole page. Returning false keeps normal scrolling.
        childScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View ParentView, MotionEvent event) {
                ParentView.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });



        // Cancels the countdown before finishing, so it stops running once the screen closes, then
        // plays the slide-out animation.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
            }
        });

        // Opens the modal with the current ticket list under request code 2001, which
        // onActivityResult handles by requesting a combined QR.
        combineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ModalActivity.class);
                intent.putExtra("KEY_MODE", 37);
                intent.putExtra("KEY_COUPON_CD_LIST", selectedTickets);
                intent.putExtra("KEY_SELECT_TYPE", 2);
                getActivity().startActivityForResult(intent, 2001);
                getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
            }
        });
        // One empty list is shared by the cancel button and the first request. requestQrCoupon
        // never adds to it, so it stays empty.
        ArrayList<Coupon> emptyCouponCodeList = new ArrayList<>();
        cancelCombineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                // Cancelling the combine re-requests tickets only: issue type 1 when
                // selectedTickets is non-empty, otherwise 0.
                requestQrCoupon(emptyCouponCodeList, selectedTickets);
            }
        });

        ticketHakkenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the modal under request code 2002. On success, onActivityResult
                // re-requests with no coupons.
                Intent intent = new Intent(getActivity(), ModalActivity.class);
                intent.putExtra("KEY_MODE", 21);
                getActivity().startActivityForResult(intent, 2002);
                getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
            }
        });

        // The first request runs as soon as the views are bound: issue type 1 when the arguments
        // carried tickets, 0 when the list was empty.
        requestQrCoupon(emptyCouponCodeList, selectedTickets);



        return rootView;
    }

}
