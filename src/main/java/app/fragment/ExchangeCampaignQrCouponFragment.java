/*
 * Shows a QR coupon screen: it posts the chosen coupons and ticket coupons to an issue endpoint,
 * then shows the returned QR image, coupon names and prices, and a five-minute countdown.
 * onCreateView reads the coupon code and flags from the arguments, wires the buttons and sends the
 * first request. issueQrCoupon builds the JSON body, merging ticket coupons through mergeTickets,
 * and fills the views when the request succeeds. The combine and ticket-issue modals report back
 * through onActivityResult under codes 1001 and 1002; each path cancels the running timer and
 * calls issueQrCoupon again with a new coupon set. While resumed, the window is kept secure and at
 * full brightness.
 */
package app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import app.model.Coupon;
import app.util.AppUtils;
import app.util.ImageCache;
import app.util.LogUtil;
import app.util.RequestManager;
import app.dialog.DialogHelper;
import ui.payment.CountdownTextTimer;

import jp.ne.brinonex.ModalActivity;
import jp.ne.brinonex.R;
import jp.ne.brinonex.TopActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;

public class ExchangeCampaignQrCouponFragment extends BaseFragment {

	/**
	 * Set from getActivity() in onCreateView; the dialogs, request headers and timer all use it,
	 * so issueQrCoupon must not run before onCreateView.
	 */
	private Context context;
	private View rootView;
	private ImageView qrImage;
	private TextView couponNameView, couponPriceView, combineButton, cancelCombineButton, ticketHakkenButton, ticketHakkenText;
	private LinearLayout singleCouponLayout, multiplePriceLayout, multipleNameLayout, multipleCouponLayout, sumPriceLayout, detailSquareLayout, detailSentencesLayout, hakkenOfunaLayout;

	/**
	 * Window brightness captured in onResume and written back in onPause.
	 */
	private float savedBrightness;
    /**
     * At most one timer should drive countDownView, so every path that reissues the QR code
     * cancels this first and sets it to null.
     */
    private CountdownTextTimer countDown;
	private TextView countDownView;

	private LayoutInflater inflater;

	/**
	 * The single coupon built from couponCd in onCreateView; it is the base coupon list for the
	 * first request and for each reissue.
	 */
	private ArrayList<Coupon> tickets;
	/**
	 * Both are read from the arguments with an empty-string default; a non-empty yakataMemo makes
	 * the ticket button show a confirmation dialog first.
	 */
	private String couponCd, yakataMemo;
    private boolean hakkenAvailable;
    private boolean showHakkenNoticeFlag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE stops screenshots and hides the window on non-secure displays. It is added
		// to the host activity's window and is never cleared here, so it lasts as long as that
		// activity.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Captured before anything else because issueQrCoupon, called at the end of this method,
		// needs it for the dialog and headers.
		context = getActivity();

		rootView = inflater.inflate(R.layout.fragment_exchange_campaign_qrcoupon, container, false);

		// メンバ変数に代入
		this.inflater = inflater;
        Bundle args = getArguments();
        couponCd = args.getString("KEY_COUPON_CD", "");
        yakataMemo = args.getString("KEY_YAKATA_MEMO", "");
        showHakkenNoticeFlag = args.getBoolean("KEY_SHOW_HAKKENKI_NOTICE_FLAG", false);
        hakkenAvailable = args.getBoolean("KEY_HAKKEN_AVAILABLE", false);
        qrImage = (ImageView) rootView.findViewById(R.id.qrcode);
		singleCouponLayout = (LinearLayout) rootView.findViewById(R.id.layout_single_coupon);
		couponNameView = (TextView) rootView.findViewById(R.id.coupon_name);
		couponPriceView = (TextView) rootView.findViewById(R.id.coupon_price);

		multipleCouponLayout = (LinearLayout) rootView.findViewById(R.id.layout_multiple_coupon);
		multipleNameLayout = (LinearLayout) rootView.findViewById(R.id.layout_multiple_name);
		multiplePriceLayout = (LinearLayout) rootView.findViewById(R.id.layout_multiple_price);
		sumPriceLayout = (LinearLayout) rootView.findViewById(R.id.layout_coupon_sum_price);

		hakkenOfunaLayout = (LinearLayout) rootView.findViewById(R.id.layout_hakken_ofuna);
		detailSquareLayout = (LinearLayout) rootView.findViewById(R.id.layout_detail_square);
		detailSentencesLayout = (LinearLayout) rootView.findViewById(R.id.detail_sentences);

		combineButton = (TextView) rootView.findViewById(R.id.button_combine_QR);
		cancelCombineButton = (TextView) rootView.findViewById(R.id.button_cancel_combine);

        ticketHakkenButton = (TextView) rootView.findViewById(R.id.button_ticket_hakken);
        ticketHakkenText = (TextView) rootView.findViewById(R.id.text_ticket_hakken);

		TextView backButton = (TextView) rootView.findViewById(R.id.button_back);

		countDownView = (TextView) rootView.findViewById(R.id.count_down);

		//スクロールの親子判定
		final ScrollView parentScroll = (ScrollView) rootView.findViewById(R.id.parentScroll);
		final ScrollView childScroll = (ScrollView) rootView.findViewById(R.id.childScroll);
		// Any touch on the outer scroll view lets parents intercept again, undoing a block left by
		// the inner view. Returning false leaves normal scrolling in place.
		parentScroll.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent arg1) {
				rootView.findViewById(R.id.childScroll).getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}
		});
		childScroll.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// A touch inside the inner scroll view stops its parent from taking the gesture,
				// so the inner content scrolls instead of the whole page.
				arg0.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		//戻るとき
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// 戻るとき
				if (countDown != null) {
					// タイマーをキャンセルする
					countDown.cancel();
					countDown=null;
				}
				// アクティビティを終了する
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
			}
		});

		// チケットクーポンを移す
		JSONArray tempArray = new JSONArray();
		// A one-element JSON array holding only coupon_cd is passed through Coupon.fromJsonArray
		// to get a Coupon list in the same form the modals return.
		try {
			JSONObject temp = new JSONObject();
			temp.put("coupon_cd", couponCd);
			tempArray.put(temp);
			tickets = Coupon.fromJsonArray(tempArray, 1);
			for (int i = 0; i < tickets.size(); i++) {
				// status is sent as number_of_coupon in the request, so each base coupon counts
				// once.
				tickets.get(i).status = 1;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// QRクーポン合流モーダルへの遷移
		combineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mode 36 opens the combine modal and gets the current tickets list. On RESULT_OK,
				// the coupons and ticket coupons it returns are merged with tickets for the next
				// request.
				Intent intent = new Intent(getContext(), ModalActivity.class);
				intent.putExtra("KEY_MODE", 36);
				intent.putExtra("KEY_COUPON_CD_LIST", tickets);
				intent.putExtra("KEY_SELECT_TYPE", 2);
				// The result comes back to onActivityResult under request code 1001.
				getActivity().startActivityForResult(intent, 1001);
				getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
			}
		});

		// 合流を取り消してQRコードを再発行する
		cancelCombineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reissues with the base coupon only and no ticket coupons, which takes the screen
                // back to issue type 0, a single coupon.
                ArrayList<Coupon> ticketsCoupons = new ArrayList<>();
				if (countDown != null) {
					countDown.cancel();
					countDown = null;
				}
				// QRコード生成のリクエスト処理
				issueQrCoupon(tickets, ticketsCoupons);
			}
		});

		// チケットクーポンの発券のモーダル(modal_31)への遷移
		ticketHakkenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(yakataMemo != null && !yakataMemo.isEmpty()) {
					// 現在の処理：Dialogで確認モーダル追加
					String yakata_modal = getString(R.string.hakkenYakataNotice1) + yakataMemo + getString(R.string.hakkenYakataNotice3);
					TextView httpModal = new TextView(context);
					httpModal.setText(yakata_modal);
					httpModal.setPadding(30,80,30,80);
					httpModal.setGravity(Gravity.CENTER);
					AlertDialog.Builder ab = new AlertDialog.Builder(context);
					ab.setView(httpModal);
					ab.setPositiveButton("確認しました", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							openCouponModalWithFlag(couponCd, showHakkenNoticeFlag);
						}
					});
					ab.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
					ab.create().show();
				} else {
					openCouponModalWithFlag(couponCd, showHakkenNoticeFlag);
				}
			}
		});

		// The first request has no ticket coupons, so with one base coupon it goes out as issue
		// type 0.
		ArrayList<Coupon> ticketsCoupons = new ArrayList<>();

		// Volley送信
		issueQrCoupon(tickets, ticketsCoupons);

		return rootView;
	}

	// 他画面の結果を受け取る
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
		ArrayList<Coupon> ticketCoupons;
		ArrayList<Coupon> couponsCoupons;
		// Requests that are not OK, or come with other codes, change nothing and leave the current
		// QR code and timer as they are.
		if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
			// 合流処理結果
			Bundle bundle = data.getExtras();

			ArrayList<Coupon> addCouponsCoupons = (ArrayList<Coupon>) bundle.getSerializable("KEY_COUPON_LIST");
			ArrayList<Coupon> addTicketCoupons = (ArrayList<Coupon>) bundle.getSerializable("KEY_TICKET_LIST");

			// Order is kept: the base coupon comes first, then the coupons returned by the combine
			// modal. The Vector is only an intermediate before copying into an ArrayList.
			Vector<Coupon> coupons = new Vector<>();
			coupons.addAll(tickets);
			coupons.addAll(addCouponsCoupons);
			couponsCoupons = new ArrayList<>();
			couponsCoupons.addAll(coupons);
			// Ticket coupons come straight from the modal and are merged by ticketId later, in
			// issueQrCoupon.
			ticketCoupons = addTicketCoupons;

            if (countDown != null) {
                countDown.cancel();
                countDown = null;
            }
			// QRコード生成のリクエスト処理
			issueQrCoupon(couponsCoupons, ticketCoupons);
		} else if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            // チケット発券モーダル結果
            ticketCoupons = new ArrayList<>();
            // After the ticket-issue modal succeeds, the QR code is reissued for the base coupon
            // alone, the same as cancelling a combine.
            couponsCoupons = tickets;
            if (countDown != null) {
                countDown.cancel();
                countDown = null;
            }
            // QRコード生成のリクエスト処理
            issueQrCoupon(couponsCoupons, ticketCoupons);
		}
		
	}

	/**
	 * Groups ticket coupons by ticketId. The first coupon seen for an id is kept, its balance gets
	 * the balances of later ones added, and status becomes the count. Example: A(id 7, balance
	 * 300), B(id 7, 200), C(id 9, 100) gives A with balance 500, status 2, and C with balance 100,
	 * status 1. The kept objects are the caller's own, so their balance and status change in the
	 * input list too. An empty input gives an empty list.
	 */
	private ArrayList<Coupon> mergeTickets(ArrayList<Coupon> tickets) {
		// +------------------------------------------------------------+
		// | 仕様：チケットクーポンを 合流 してリクエストする           		  |
		// | 入力：チケットクーポン(ArrayList)                        	  |
		// | 出力：合流されたチケットクーポン(ArrayList)               	  |
		// +------------------------------------------------------------+
		ArrayList<Coupon> temp = new ArrayList<>();

		for (int i = 0; i < tickets.size(); i++) {
			Coupon ticket = tickets.get(i);
			boolean flag = false;
			// チケットクーポンの合流
			ticket.status = 1;
			if (temp.size() > 0) {
				for (int j = 0; j < temp.size(); j++) {
					Coupon tm = temp.get(j);

                    if (tm.ticketId == ticket.ticketId) {
						tm.balance += ticket.balance;
						tm.status += ticket.status;
						flag = true;
					}
				}
			}
			// Only a coupon whose ticketId is not yet in temp becomes a new entry; matches have
			// already been folded in.
			if (!flag) {
				temp.add(ticket);
			}
		}
		return temp;
	}
	
	private void issueQrCoupon(final ArrayList<Coupon> coupons, final ArrayList<Coupon> tcoupons) {
		// QRコード生成のリクエスト処理
		final ProgressDialog progress = new ProgressDialog(context);
		progress.setCancelable(false);
		progress.setMessage("読み込み中…");
		progress.show();

		final Map<String, String> headers = new HashMap<>();
		headers.put("x-uuid", AppUtils.getUuid(context));
		headers.put("x-access-token", AppUtils.getAccessToken(context));

		final JSONObject obj = new JSONObject();
		try {
			JSONArray coupon_master = new JSONArray();
			JSONArray user_ticket_coupon = new JSONArray();

			// Every plain coupon is written to coupon_master with its status as number_of_coupon,
			// even when the chosen issue type leaves that array out of the body.
			for (int i = 0; i < coupons.size(); i++) {
				Coupon temp = coupons.get(i);

				JSONObject couponJson = new JSONObject();
				couponJson.put("coupon_cd", temp.code);
				couponJson.put("number_of_coupon", temp.status);
				coupon_master.put(couponJson);
			}

			ArrayList<Coupon> mergedTickets = mergeTickets(tcoupons);
			for (int i = 0; i < mergedTickets.size(); i++) {
				Coupon temp = mergedTickets.get(i);

				JSONObject couponJson = new JSONObject();
				couponJson.put("coupon_cd", temp.code);
                couponJson.put("ticket_id", temp.ticketId);
				couponJson.put("use_yen", temp.balance);
				couponJson.put("number_of_coupon", temp.status);
				user_ticket_coupon.put(couponJson);
			}

			// Picked from the list sizes before merging. Both lists non-empty gives 3; two or more
			// coupons and no tickets gives 2; tickets and no coupons gives 1; anything else gives
			// 0, including one coupon alone or both lists empty. Example: one base coupon plus two
			// returned ticket coupons gives 3, and both arrays are sent.
			int type; // QRクーポンの種類
			if (coupons.size() >= 1 && tcoupons.size() >= 1) {
				// タイプ:チケットとクーポン
				obj.put("coupon_master", coupon_master);
				obj.put("user_ticket_coupon", user_ticket_coupon);
				type = 3;
			} else if (coupons.size() >= 2) {
				// タイプ:クーポンが２枚以上
				obj.put("coupon_master", coupon_master);
				type = 2;
			} else if (tcoupons.size() >= 1 && coupons.size() == 0) {
				// タイプ:チケットが１枚以上
				obj.put("user_ticket_coupon", user_ticket_coupon);
				type = 1;
			} else {
				// タイプ:クーポンが1枚
				obj.put("coupon_master", coupon_master);
				type = 0;
			}

			// issue_type is sent as a JSON array with one element, not as a bare number.
			JSONArray obj_type = new JSONArray();
			obj_type.put(type);
			obj.put("issue_type", obj_type);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Method 1 is Volley's POST. The JSON body goes as a form field through getParams below.
		StringRequest request = new StringRequest(1, "https://service.example/qrcoupon/qr_coupon_issue",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						LogUtil.logDebug("volleySuccess", "URL=https://service.example/qrcoupon/qr_coupon_issue");
						LogUtil.logDebug("response", response);
						// The progress dialog is dismissed before parsing, so it closes whether
						// the body parses or not.
						if (progress != null && progress.isShowing()) {
							progress.dismiss();
						}

		                try {
		                	JSONObject responseObj = new JSONObject(response);

		                	JSONObject returnObj = responseObj.getJSONObject("return_info");
		                	final int statusCode = returnObj.getInt("status_code");

		                	// 2000 is handled as success; 5031 shows a maintenance dialog; any
		                	// other code shows the server's title and message.
		                	if (statusCode == 2000) {
								// Uses the coupon lists sent in this request, not the response, to
								// decide whether the ticket-issue controls appear.
								updateHakkenVisibility(coupons, tcoupons);//発券情報の表示・非表示選択

                                ///////////////////////////////////////////////////////////
                                //カウントダウンタイマー
                                //////////////////////////////////////////////////////////
                                // 合計金額(total_yen)を取得
                                int sumNeededPrice = responseObj.getInt("total_yen");
								// A new five-minute countdown starts on every successful issue;
								// any earlier timer was cancelled by the caller before the
								// request.
								long start = AppUtils.minutesToMillis(5);
								long interval = CountdownTextTimer.DEFAULT_INTERVAL;
								countDown = new CountdownTextTimer(start, interval, countDownView, context, 1);
                                countDown.start();
                                ///////////////////////////////////////////////////////////
                                //QRコード生成
                                //////////////////////////////////////////////////////////
		                		final String qrUrl = responseObj.getString("qr_code_url");
								RequestQueue requestQueue = RequestManager.getInstance(context).getRequestQueue();
								ImageCache imageCache = ImageCache.getInstance(context);
								// The QR image is fetched through the shared request queue and
								// image cache; the placeholder shows while loading and if the load
								// fails.
								ImageLoader imageLoader = new ImageLoader(requestQueue, imageCache);
								imageLoader.get(qrUrl,
										ImageLoader.getImageListener(qrImage, R.drawable.placeholder, R.drawable.placeholder));
		                		
		                		
		                		// 合流可能なら合流ボタンを表示する
		                		int combine_available_flag= responseObj.optInt("combine_available_flag", 0);
		                		// The cancel button is hidden here but shown again below whenever
		                		// the response lists two or more coupons.
		                		if(combine_available_flag==1) {
		                			combineButton.setVisibility(View.VISIBLE);
		                			cancelCombineButton.setVisibility(View.GONE);
	            					
		                		}else {
		                			combineButton.setVisibility(View.GONE);
		                			cancelCombineButton.setVisibility(View.GONE);
                                }
	                			
		                		JSONArray couponObjects = responseObj.getJSONArray("coupon_master");
		                		ArrayList<JSONObject> couponMasters = new ArrayList<JSONObject>();
		                		for (int i = 0; i < couponObjects.length(); i++) {
		                			// optJSONObject puts null in the list for any element that is
		                			// not an object.
		                			couponMasters.add(couponObjects.optJSONObject(i));
		                		}
                                //////////////////////////////////////////////////////////////////////////////////////////////
		                		// 複数クーポンがある場合
                                //////////////////////////////////////////////////////////////////////////////////////////////
		                		if (couponMasters.size() >= 2) {
									detailSentencesLayout.removeAllViewsInLayout();
		                			multipleNameLayout.removeAllViewsInLayout();
		                			multiplePriceLayout.removeAllViewsInLayout();
		                			sumPriceLayout.removeAllViewsInLayout();
		                			singleCouponLayout.setVisibility(View.GONE);
		                			multipleCouponLayout.setVisibility(View.VISIBLE);
		                			cancelCombineButton.setVisibility(View.VISIBLE);
		                			
		                			// 合計を表示
		                			LinearLayout.LayoutParams sumLayouParams = new LinearLayout.LayoutParams(
		                					LinearLayout.LayoutParams.WRAP_CONTENT,
		                					LinearLayout.LayoutParams.WRAP_CONTENT);
		                			TextView sumPrice = new TextView(getActivity());
		                			sumPrice.setLayoutParams(sumLayouParams);
		                			// "%,d" groups the digits with the locale's separator, e.g.
		                			// 12345 becomes "12,345" when the separator is a comma,
		                			// followed by the yen sign.
		                			sumPrice.setText("合計" + "    " + String.format("%,d", sumNeededPrice) + "円");
		                			sumPrice.setTextSize(17.0f);
		                			sumPrice.setMaxLines(1);
		                			sumPrice.setHorizontallyScrolling(true);
		                			sumPrice.setEllipsize(TextUtils.TruncateAt.END);
		                			sumPrice.setTypeface(Typeface.DEFAULT_BOLD);
		                			sumPriceLayout.addView(sumPrice);
		                			
		                			// 個別の必要ポイントを表示
		                			for (int i = 0; i < couponMasters.size(); i++) {
		                				JSONObject oneCoupon = couponMasters.get(i);
		                				String couponName = oneCoupon.optString("coupon_name");
		                				int neededPrice = oneCoupon.optInt("needed_yen");
		                				
		                				// For this one coupon name, the full-width price suffix is
		                				// removed, since the amount is shown in the price column.
		                				if (couponName.equals("ACME お買い物券５００円")) {
		                					couponName = couponName.replace("５００円","");
		                				}

		                				//クーポンnameを表示
		                				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		                						LinearLayout.LayoutParams.WRAP_CONTENT,
		                						LinearLayout.LayoutParams.WRAP_CONTENT);
		                				TextView tv1 = new TextView(getActivity());
		                				tv1.setLayoutParams(lp);
		                				tv1.setText(couponName);
		                				tv1.setTextSize(17.0f);
		                				tv1.setMaxLines(1);
		                				tv1.setHorizontallyScrolling(true);
		                				tv1.setEllipsize(TextUtils.TruncateAt.END);
		                				tv1.setTypeface(Typeface.DEFAULT_BOLD);
		                				multipleNameLayout.addView(tv1);
		                				//個別の必要ポイントを表示
		                				TextView tv2 = new TextView(getActivity());
		                				tv2.setLayoutParams(lp);
		                				tv2.setText( String.format("%,d", neededPrice) + "円");
		                				tv2.setTextSize(17.0f);
		                				tv2.setMaxLines(1);
		                				tv2.setHorizontallyScrolling(true);
		                				tv2.setTypeface(Typeface.DEFAULT_BOLD);
		                				multiplePriceLayout.addView(tv2);

		                				//クーポンコードテキストを表示
		                				String couponCodeText = oneCoupon.optString("coupon_qr_description");
		                				if (!couponCodeText.isEmpty()) {
											TextView tv3 = new TextView(getActivity());
											// A newline is added to every description but the
											// last, so consecutive descriptions are spaced apart
											// with no gap after the final one.
											if(i != couponMasters.size() - 1) {
												couponCodeText += "\n";
											}
		                					tv3.setText(couponCodeText);
		                					tv3.setTextSize(13.0f);
		                					detailSentencesLayout.addView(tv3);
		                				}
		                			}
		                    		//////////////////////////////////////////////////////////////////////////////////////////////
		                		} else {
									detailSentencesLayout.removeAllViewsInLayout();
									singleCouponLayout.setVisibility(View.VISIBLE);
									multipleCouponLayout.setVisibility(View.GONE);
		                			// The single view shows the response's total_yen as the price,
		                			// not the entry's own needed_yen.
		                			JSONObject oneCoupon = couponMasters.get(0);
		                			String couponName = oneCoupon.optString("coupon_name");
		                			if (couponName.equals("ACME お買い物券５００円")) {
		                				couponName = couponName.replace("５００円","");
		                			}
		                			couponNameView.setText(couponName);
		                			//単数商品の価格
		                			couponPriceView.setText(String.format("%,d", sumNeededPrice) + "円");
									//クーポンコードテキストを表示
									String couponCodeText = oneCoupon.optString("coupon_qr_description");
									TextView tv = new TextView(getActivity());
									tv.setText(couponCodeText);
									tv.setTextSize(13.0f);
									detailSentencesLayout.addView(tv);
		                		}
		                		//////////////////////////////////////////////////////////////////////////////////////////////
		                	} else if (statusCode == 5031) {
		                		// On dismissal of the maintenance dialog, the host switches to its
		                		// my-page tab, but only when it is a TopActivity.
		                		String url = returnObj.getJSONObject("display_error").getString("url");
		                		displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
		                			@Override
		                            public void onDismiss(DialogInterface dialog) {
		                				if (getActivity() instanceof  TopActivity) {
											((TopActivity) getActivity()).selectMypageTab();
										}
		                			}
		                		});
		                	} else {
            					LogUtil.logDebug("statusCode", String.valueOf(statusCode));
				                String title = returnObj.getJSONObject("display_error").getString("title");
				                String message = returnObj.getJSONObject("display_error").getString("message");
				                AppUtils.showAlertDialog(context, title, message);
		                	}

		                } catch (JSONException e) {
							e.printStackTrace();
							AppUtils.showNetworkError(context);
				        }
						
					}	
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.logDebug("volleyError", "URL=https://service.example/qrcoupon/qr_coupon_issue");
						AppUtils.showNetworkError(context);
						// The progress dialog is only dismissed if still showing, which guards
						// against a second dismissal.
						if (progress != null && progress.isShowing()) {
							progress.dismiss();
						}
					}
		}) {
			// 共通ヘッダーに認証ヘッダーを追加する
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Headers from the base request are copied first, so the uuid and access token
				// entries replace any with the same name.
				Map<String, String> map = new HashMap<>();
				map.putAll(super.getHeaders());
				map.putAll(headers);
				return map;
			}

			// リクエストJSONを"data"パラメータとして送る
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<>();
				// The whole request is sent as a single form parameter named data, holding the
				// JSON text.
				map.put("data", obj.toString());
				return map;
			}
		};

		RequestManager.getInstance(context).addRequest(request);
	}

    /**
     * The ticket text is shown when the memo contains a given marker, but it is hidden again
     * whenever more than one coupon is involved. Otherwise the ticket layout follows
     * hakkenAvailable. Example: one coupon, no tickets and hakkenAvailable true shows the layout;
     * two coupons hide both views whatever the flags are.
     */
    private void updateHakkenVisibility(ArrayList<Coupon> coupons, ArrayList<Coupon> ticketCoupons) {
        boolean containsOboshiki = yakataMemo.contains("サンプルモール");
        if (containsOboshiki) {
            ticketHakkenText.setVisibility(View.VISIBLE);
        }
        if ((coupons.size() + ticketCoupons.size()) > 1) {
            ticketHakkenText.setVisibility(View.GONE);
            hakkenOfunaLayout.setVisibility(View.GONE);
        } else {
            if (!hakkenAvailable) {
                hakkenOfunaLayout.setVisibility(View.GONE);
            } else {
                hakkenOfunaLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelled here so the timer does not write to countDownView after the view hierarchy is
        // gone.
        if (countDown != null) {
            countDown.cancel();
            countDown = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // This runs on every pause, including when a modal opens, and onResume raises the
        // brightness again on return.
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        // Puts back the value saved in onResume.
        layoutParams.screenBrightness = savedBrightness; // 起動時の輝度に戻す
        getActivity().getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onResume() {
        super.onResume();

        WindowManager.LayoutParams layoutParams =getActivity().getWindow().getAttributes();
        // The current brightness is saved before it is overwritten so onPause can put it back. The
        // window default of -1 means no override, i.e. the system setting.
        savedBrightness = layoutParams.screenBrightness;
        layoutParams.screenBrightness = 1f; // 輝度を最大に
        getActivity().getWindow().setAttributes(layoutParams);
    }
	/**
	 * Mode 31 opens the ticket-issue modal with the coupon code and notice flag; on RESULT_OK the
	 * QR code is reissued for the base coupon alone.
	 */
	private void openCouponModalWithFlag(String couponCd, boolean showHakkenNoticeFlag) {
		Intent intent = new Intent(getActivity(), ModalActivity.class);
		intent.putExtra("KEY_MODE", 31);
		intent.putExtra("KEY_COUPON_CD", couponCd);
		intent.putExtra("KEY_SHOW_HAKKENKI_NOTICE_FLAG", showHakkenNoticeFlag);
		// The result comes back to onActivityResult under request code 1002.
		getActivity().startActivityForResult(intent, 1002);
		getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
	}
}
