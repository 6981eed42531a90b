/*
 * Builds a screen of campaign coupon cells, a ticket balance, premium service banners, two lists
 * of form banners and unused tickets grouped by expiry, all filled from five POST requests that
 * onResume sends at once. Each load method shows or reuses the shared progress dialog, sends the
 * UUID and access token as headers with a JSON body in the data form field, and on a reply
 * rebuilds only its own section inside rootView. Whatever the outcome, every callback sets its own
 * completion flag and calls notifyLoadFinished. Once all five flags are set,
 * updateSectionVisibility chooses between the section list and the empty-state layout.
 * onCreateView must run first, because the loads use the context, inflater and rootView it stores,
 * and setSession must have been called, or onResume leaves for SplashActivity.
 */
package app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import app.dialog.DialogHelper;
import app.model.MileHistory;
import app.util.AppUtils;
import app.util.DeviceType;
import app.util.FileLogger;
import app.util.ImageCache;
import app.util.LogUtil;
import app.util.RequestManager;

import jp.ne.brinonex.ModalActivity;
import jp.ne.brinonex.R;
import jp.ne.brinonex.SplashActivity;
import jp.ne.brinonex.TopActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;

/**
 * チケット一覧画面を表示するFragmentです。
 *
 */
public class TicketListFragment extends BaseFragment {
	/** 未設定の場合はスプラッシュ画面に戻ります */
	private MenuPagerFragment session;
	/** 読み込み中のダイアログです */
	private ProgressDialog loadingDialog;
	/**
	 * The activity captured in onCreateView. Dialogs, request headers, image loaders and intents
	 * all use it through getHostContext, so it is null until the view has been created.
	 */
	private Context context;
	/**
	 * The inflated fragment layout. Every response callback finds its section views through this
	 * field, so a response that arrives after the view was recreated writes into the newest
	 * layout.
	 */
	private View rootView;
	/**
	 * Kept from onCreateView so the response callbacks, which run later, can inflate cells through
	 * getInflater.
	 */
	private LayoutInflater inflater;
	/**
	 * Completion flags, one per load. They are reset in onResume and set once the matching load succeeds
	 * or fails.
	 */
	private boolean couponLoaded;
	private boolean infoLoaded;
	private boolean historyLoaded;
	private boolean bookingLoaded;
	private boolean formLoaded;

	/**
	 * Only whether the session is null is checked in this class. Leaving it unset makes onResume
	 * start SplashActivity and finish the host activity instead of loading.
	 */
	public void setSession(MenuPagerFragment session) {
		this.session = session;
	}

	/**
	 * キャンペーンクーポンを読み込みます
	 */
	private void loadCouponList() {
		// One ProgressDialog is shared by all five loads. A new one is created only when none is
		// showing, and the first response or error to arrive dismisses it, even while the other
		// loads are still pending.
		if (loadingDialog == null || !loadingDialog.isShowing()) {
			loadingDialog = new ProgressDialog(context);
			// Cannot be cancelled by the user. Only the response and error callbacks or onPause dismiss
			// it.
			loadingDialog.setCancelable(false);
			loadingDialog.setMessage("読み込み中…");
			loadingDialog.show();
		}

		// The body object is filled only with user_master below. getParams turns it into a string
		// when the request body is built, so it must be complete before the request is queued.
		final JSONObject jsonObject = new JSONObject();
		final Map<String, String> headerParams = new HashMap<>();

		// The UUID and token are read when the load starts, so a token that changes afterwards is
		// not picked up by this request.
		headerParams.put("x-uuid", AppUtils.getUuid(context));
		headerParams.put("x-access-token", AppUtils.getAccessToken(context));

		try {
			JSONObject user_master = new JSONObject();
			// The coupon request sends this fixed app_version string, not the value from
			// getAppVersionName that loadUserInfo sends.
			user_master.put("app_version", "2.17.9");
			jsonObject.put("user_master", user_master);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		// Method 1 is Volley's POST, so the body comes from getParams and not from a JSON body.
		// The reply arrives as a raw string and is parsed by hand in onResponse.
		StringRequest arrayRequest = new StringRequest(1, "https://api.mall.example/user/campaign_coupon_list",
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					LogUtil.logDebug("volleySuccess", "URL=https://api.mall.example/user/campaign_coupon_list");
					LogUtil.logDebug("response", response);
					// Dismissed before any parsing, so the maintenance dialog, the alert or the
					// network error shown below never sits under the spinner.
					Dialog dialog = getLoadingDialog();
					if (dialog != null) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
					try {
						// 受信した生ペイロードをJSONObjectオブジェクトに変換します
						JSONObject jsonObject = new JSONObject(response);
						// getJSONObject and getInt throw JSONException when return_info or
						// status_code is missing. The catch then shows the generic network error,
						// and this section is left as it was.
						int status_code = jsonObject.getJSONObject("return_info").getInt("status_code");

						if (status_code == 2000) {
							// On status 2000, coupon_master is required. If it is missing, the
							// exception fires before removeAllViews, so cells from an earlier
							// round stay on screen.
							final JSONArray coupon_master = jsonObject.getJSONArray("coupon_master");
							final ArrayList<MileHistory> mileHistoryList = MileHistory.fromJsonArray(coupon_master, 5);

							final ArrayList<JSONObject> jsonCouponObjectList = new ArrayList<>();

							// 条件に該当するキャンペーンクーポンは表示から除外します
							Iterator<MileHistory> iterator = mileHistoryList.iterator();
							while (iterator.hasNext()) {
								MileHistory item = iterator.next();
								if (FileLogger.isTagEnabled(item.couponCode)) {
									iterator.remove();
								}
							}
							// Builds a filtered copy of the raw coupon JSON. The click handlers
							// read the exchange flags, codes and amounts from it, because
							// MileHistory does not carry those fields.
							for (int i = 0; i < coupon_master.length(); i++) {
								JSONObject couponObject = coupon_master.optJSONObject(i);
								if (!FileLogger.isTagEnabled(couponObject.optString("coupon_cd"))) {
									jsonCouponObjectList.add(couponObject);
								}
							}

							// Both views are looked up again on each reply instead of being
							// cached, so the lookup always targets the current rootView.
							TextView campaign_coupon = rootView.findViewById(R.id.textview_label_campaign_coupon);
							LinearLayout layout_campaign_coupon = rootView.findViewById(R.id.layout_campaign_coupon);
							// Cleared on every load so that a reload does not append a second copy
							// of the cells.
							layout_campaign_coupon.removeAllViews();

							// The size check is made on the filtered list. When every coupon is
							// filtered out, the label and container are hidden just as for an
							// empty reply, and updateSectionVisibility reads that as nothing to
							// show.
							if (mileHistoryList.size() > 0) {
								campaign_coupon.setVisibility(View.VISIBLE);
								layout_campaign_coupon.setVisibility(View.VISIBLE);
								for (int i = 0; i < mileHistoryList.size(); i++) {
									final MileHistory mileHistoryItem = mileHistoryList.get(i);
									// Inflated with a null parent, so the layout attributes on the
									// cell's root in XML are dropped, and the container's default
									// layout params apply when addView is called below.
									final View v = getInflater().inflate(R.layout.cell_campaign_coupon, null);
									final LinearLayout rootLayout = v.findViewById(R.id.rootLayout);
									final ImageView banner = v.findViewById(R.id.banner);
									// The banner is used only when displayFlag is 1 and a
									// non-empty URL is given. Otherwise the text layout is shown.
									if (mileHistoryItem.displayFlag == 1 && mileHistoryItem.bannerImage != null &&
										mileHistoryItem.bannerImage.length() > 0) {
										rootLayout.setVisibility(View.GONE);
										banner.setVisibility(View.VISIBLE);
										// A new ImageLoader is built for each cell, but every one
										// uses the request queue and the ImageCache instance
										// returned by the getInstance calls, so banners share one
										// queue and one cache.
										ImageLoader imageLoader = new ImageLoader(RequestManager.getInstance(getHostContext()).getRequestQueue(), ImageCache.getInstance(getHostContext()));
										// Volley's ImageLoader may call onResponse twice, first at
										// once with isImmediate true and a null bitmap when the
										// image is not cached, then again once the download
										// finishes.
										imageLoader.get(mileHistoryItem.bannerImage, new ImageLoader.ImageListener() {
											@Override
											public void onErrorResponse(VolleyError error) {
												// When the download fails, the cell falls back to
												// the text layout. The shared click listener is set
												// on both views, so the coupon can still be tapped.
												rootLayout.setVisibility(View.VISIBLE);
												banner.setVisibility(View.GONE);
											}

											@Override
											public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
												if (response.getBitmap() != null) {
													// 高さが150を超える画像は表示サイズを固定します。
													if (response.getBitmap().getHeight() > 150) {
														RelativeLayout.LayoutParams imgParam =
															new RelativeLayout.LayoutParams(
																RelativeLayout.LayoutParams.MATCH_PARENT,
																(int) AppUtils.dpToPx(getHostContext(), 110));
														// A bitmap taller than 150 pixels gets a fixed 110dp
														// height with 10dp side margins, and FIT_XY
														// stretches it to that box whatever its aspect
														// ratio. For example, a 600 by 300 bitmap is drawn
														// 110dp high across the full width less 20dp. A
														// bitmap of 150 pixels or less keeps the sizes from
														// the XML layout.
														imgParam.setMargins((int) AppUtils.dpToPx(getHostContext(), 10), 0, (int) AppUtils.dpToPx(getHostContext(), 10), 0);
														banner.setLayoutParams(imgParam);
														banner.setScaleType(ImageView.ScaleType.FIT_XY);
													}
													banner.setImageBitmap(response.getBitmap());
												} else if (!isImmediate) {
													// Reached only on a later delivery that still has no
													// bitmap. The immediate call with a null bitmap is
													// ignored, so the banner stays visible while its
													// image is loading.
													rootLayout.setVisibility(View.VISIBLE);
													banner.setVisibility(View.GONE);
												}
											}
										});
									} else {
										// With displayFlag other than 1, or a null or empty
										// bannerImage, no image request is made and the text
										// layout is shown at once.
										rootLayout.setVisibility(View.VISIBLE);
										banner.setVisibility(View.GONE);
									}
									final TextView header = v.findViewById(R.id.header);
									final TextView title = v.findViewById(R.id.title);
									final TextView content = v.findViewById(R.id.content);
									// All three text lines are clamped to one line with an
									// ellipsis at the end, so a long coupon text cannot make the
									// cell taller.
									header.setMaxLines(1);
									header.setHorizontallyScrolling(true);
									header.setEllipsize(TextUtils.TruncateAt.END);

									title.setMaxLines(1);
									title.setHorizontallyScrolling(true);
									title.setEllipsize(TextUtils.TruncateAt.END);

									content.setMaxLines(1);
									content.setHorizontallyScrolling(true);
									content.setEllipsize(TextUtils.TruncateAt.END);

									// The visible texts come from MileHistory. The tap handler
									// takes its values from the matching raw JSON object instead.
									header.setText(mileHistoryItem.title);
									title.setText(mileHistoryItem.subtitle);
									content.setText(mileHistoryItem.description);
									// Any value under 7, zero and negative values included, turns
									// the content line red. Each cell is inflated fresh on every
									// load, so the color never has to be reset on a reload.
									int daysUntilExpiry = MileHistory.daysUntilExpiry(mileHistoryItem);
									// 有効期限が近いクーポン系は文字を赤くする
									if (daysUntilExpiry < 7) {
										content.setTextColor(TicketListFragment.this.getResources().getColorStateList(R.color.red));
									}

									// Index i is used for both lists, so this relies on
									// mileHistoryList and jsonCouponObjectList lining up entry for
									// entry. Both are filtered with the same
									// FileLogger.isTagEnabled check, so a change to one filter has
									// to be made to the other as well.
									final JSONObject selectedCoupon = jsonCouponObjectList.get(i);
									final String couponCd = selectedCoupon.optString("coupon_cd");
									final String linkedCouponCd = selectedCoupon.optString("for_campaign_ilumine_coupon_cd");
									final int neededYen = selectedCoupon.optInt("needed_yen");
									// Parsed once when the list is built and passed to
									// ModalActivity as a long.
									final long couponActiveDUe = AppUtils.parseIsoDateTimeJst(selectedCoupon.optString("coupon_active_due"));
									final int minNeededPrice = selectedCoupon.optInt("min_needed_price");
									// optInt reads a missing or non-numeric flag as 0. A coupon
									// whose three flags are all missing therefore falls through
									// every branch below to the final return, and a tap on it does
									// nothing.
									final int qrCouponUseFlag = selectedCoupon.optInt("qr_coupon_use_flag");
									final int cashVoucherExchangeableFlag = selectedCoupon.optInt("cash_vaucher_exchangeable_flag");
									final int linkedCouponExchangeableFlag = selectedCoupon.optInt("ilumine_coupon_exchangeable_flag");
									final String memo = selectedCoupon.optString("memo");
									// One listener instance is shared by the text layout and the
									// banner, so whichever of the two is visible opens the same
									// screen with the same extras.
									final View.OnClickListener onClickListener = new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Checked again at tap time as well as when the list
											// is built, so a coupon that starts matching
											// FileLogger.isTagEnabled after rendering does nothing
											// when tapped.
											if (couponCd != null && FileLogger.isTagEnabled(couponCd)) {
												return;
											}
											// The intent is created before the branch chain so the
											// confirmation dialog's positive button can fill and
											// start this same instance later.
											Intent intent = new Intent(getActivity(), ModalActivity.class);
											// The branches run from the most specific flag
											// combination to the least, so reordering them would
											// let a broader case catch coupons meant for a
											// narrower one. For example, with all three flags at 1
											// the first branch applies (mode 30, switch 0), never
											// the qr-and-cash branch further down.
											if (qrCouponUseFlag == 1 &&
												cashVoucherExchangeableFlag == 1 &&
												linkedCouponExchangeableFlag == 1) {
												// Mode 30 carries the coupon code, the linked coupon
												// code, needed_yen, the parsed due time,
												// min_needed_price and the memo. The switch number
												// tells the three mode 30 branches apart: 0 here, 1
												// and 2 below.
												intent.putExtra("KEY_MODE", 30);
												intent.putExtra("KEY_COUPON_CD", couponCd);
												intent.putExtra("KEY_SWITCH_NUMBER", 0);
												intent.putExtra("KEY_ILUMINE_COUPON_CD", linkedCouponCd);
												intent.putExtra("KEY_NEEDED_YEN", neededYen);
												intent.putExtra("KEY_COUPON_ACTIVE_DUE", couponActiveDUe);
												intent.putExtra("KEY_MIN_NEEDED_PRICE", minNeededPrice);
												intent.putExtra("KEY_YAKATA_MEMO", memo);
												intent.putExtra("KEY_SHOW_HAKKENKI_NOTICE_FLAG", true);
												// Only the first branch and the qr-and-cash branch
												// can reach this with the cash flag at 1. In the
												// qr-and-linked and qr-only branches it always
												// evaluates to false.
												intent.putExtra("KEY_HAKKEN_AVAILABLE",
													cashVoucherExchangeableFlag == 1 ? true : false);
											} else if (qrCouponUseFlag == 1 && linkedCouponExchangeableFlag == 1) {
												// Reached when qr and the linked flag are 1 and the
												// cash flag is not 1, because the first branch has
												// already taken the case where all three are 1. The
												// notice flag is false here, unlike the first
												// branch.
												intent.putExtra("KEY_MODE", 30);
												intent.putExtra("KEY_COUPON_CD", couponCd);
												intent.putExtra("KEY_SWITCH_NUMBER", 1);
												intent.putExtra("KEY_ILUMINE_COUPON_CD", linkedCouponCd);
												intent.putExtra("KEY_NEEDED_YEN", neededYen);
												intent.putExtra("KEY_COUPON_ACTIVE_DUE", couponActiveDUe);
												intent.putExtra("KEY_MIN_NEEDED_PRICE", minNeededPrice);
												intent.putExtra("KEY_YAKATA_MEMO", memo);
												intent.putExtra("KEY_SHOW_HAKKENKI_NOTICE_FLAG", false);
												intent.putExtra("KEY_HAKKEN_AVAILABLE",
													cashVoucherExchangeableFlag == 1 ? true : false);
											} else if (cashVoucherExchangeableFlag == 1 && linkedCouponExchangeableFlag == 1) {
												// Reached with cash and linked at 1 and qr not 1.
												// Unlike the two branches above, no
												// KEY_HAKKEN_AVAILABLE extra is put, so the
												// receiving screen gets no value for that key from
												// this path.
												intent.putExtra("KEY_MODE", 30);
												intent.putExtra("KEY_COUPON_CD", couponCd);
												intent.putExtra("KEY_SWITCH_NUMBER", 2);
												intent.putExtra("KEY_ILUMINE_COUPON_CD", linkedCouponCd);
												intent.putExtra("KEY_NEEDED_YEN", neededYen);
												intent.putExtra("KEY_COUPON_ACTIVE_DUE", couponActiveDUe);
												intent.putExtra("KEY_MIN_NEEDED_PRICE", minNeededPrice);
												intent.putExtra("KEY_YAKATA_MEMO", memo);
												intent.putExtra("KEY_SHOW_HAKKENKI_NOTICE_FLAG", false);
											} else if (qrCouponUseFlag == 1 && cashVoucherExchangeableFlag == 1) {
												// Mode 35 sends only the coupon code and the memo.
												// It is reached with qr and cash at 1 and the linked
												// flag not 1, and the notice flag is set to true.
												intent.putExtra("KEY_MODE", 35);
												intent.putExtra("KEY_COUPON_CD", couponCd);
												intent.putExtra("KEY_YAKATA_MEMO", memo);
												intent.putExtra("KEY_SHOW_HAKKENKI_NOTICE_FLAG", true);
												intent.putExtra("KEY_HAKKEN_AVAILABLE",
													cashVoucherExchangeableFlag == 1 ? true : false);
											} else if (qrCouponUseFlag == 1) {
												// Same mode 35 extras as the branch above, but the
												// notice flag is false, because the cash flag is not
												// 1 on this path.
												intent.putExtra("KEY_MODE", 35);
												intent.putExtra("KEY_COUPON_CD", couponCd);
												intent.putExtra("KEY_YAKATA_MEMO", memo);
												intent.putExtra("KEY_SHOW_HAKKENKI_NOTICE_FLAG", false);
												intent.putExtra("KEY_HAKKEN_AVAILABLE",
													cashVoucherExchangeableFlag == 1 ? true : false);
											} else if (cashVoucherExchangeableFlag == 1) {
												// For cash-only coupons with a memo, a confirmation
												// dialog comes first. The early return skips the
												// shared startActivity at the bottom, and the
												// activity is started only from the positive button.
												if (memo != null && !memo.isEmpty()) {
													// The dialog text is the memo placed between two
													// string resources.
													String text = TicketListFragment.this.getString(R.string.hakkenYakataNotice1) + memo + TicketListFragment.this.getString(R.string.hakkenYakataNotice3);
													TextView textView = new TextView(getHostContext());
													textView.setText(text);
													// Padding is given in raw pixels, not dp, so its
													// size on screen changes with the display density.
													textView.setPadding(30, 80, 30, 80);
													textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
													AlertDialog.Builder builder = new AlertDialog.Builder(TicketListFragment.this.getHostContext());
													builder.setView(textView);
													builder.setPositiveButton("確認しました", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
															// Mode 31 sends only the coupon code and a false
															// notice flag. The memo is not passed on, unlike the
															// mode 30 and mode 35 branches.
															intent.putExtra("KEY_MODE", 31);
															intent.putExtra("KEY_COUPON_CD", couponCd);
															intent.putExtra("KEY_SHOW_HAKKENKI_NOTICE_FLAG", false);
															TicketListFragment.this.getActivity().startActivity(intent);
															TicketListFragment.this.getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
														}
													});
													builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
														}
													});

													AlertDialog dialog = builder.create();
													dialog.show();
													return;
												} else {
													// With a null or empty memo, the same mode 31 extras
													// are put at once, and the shared startActivity
													// below runs without a dialog.
													intent.putExtra("KEY_MODE", 31);
													intent.putExtra("KEY_COUPON_CD", couponCd);
													intent.putExtra("KEY_SHOW_HAKKENKI_NOTICE_FLAG", false);
												}
											} else if (linkedCouponExchangeableFlag == 1) {
												// Linked-only coupons use mode 32 and send no coupon
												// code, only the linked code, the amount, the parsed
												// due time and the minimum price.
												intent.putExtra("KEY_MODE", 32);
												intent.putExtra("KEY_ILUMINE_COUPON_CD", linkedCouponCd);
												intent.putExtra("KEY_NEEDED_YEN", neededYen);
												intent.putExtra("KEY_COUPON_ACTIVE_DUE", couponActiveDUe);
												intent.putExtra("KEY_MIN_NEEDED_PRICE", minNeededPrice);
											} else {
												// Every flag is something other than 1, so nothing
												// is opened, and neither the startActivity nor the
												// animation below runs.
												return;
											}
											// overridePendingTransition is called right after
											// startActivity so the slide-in animation applies to
											// this transition.
											TicketListFragment.this.getActivity().startActivity(intent);
											TicketListFragment.this.getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
										}
									};

									rootLayout.setOnClickListener(onClickListener);
									banner.setOnClickListener(onClickListener);

									// A 14dp spacer follows every cell, including the last one.
									Space space = new Space(getHostContext());
									layout_campaign_coupon.addView(v);
									layout_campaign_coupon.addView(space, new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										(int) AppUtils.dpToPx(getHostContext(), 14)));
								}
							} else {
								campaign_coupon.setVisibility(View.GONE);
								layout_campaign_coupon.setVisibility(View.GONE);
							}
						} else if (status_code == 5031) {
							// 5031 shows the maintenance dialog with the server's URL. When it is
							// dismissed, the Mypage tab is selected, but only if the host is a
							// TopActivity.
							String url = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("url");
							displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									// The check runs when the dialog is dismissed, not when it is
									// shown. If the fragment is detached by then, getActivity
									// returns null, the instanceof test is false and no tab is
									// selected.
									if (TicketListFragment.this.getActivity() instanceof TopActivity) {
										((TopActivity) TicketListFragment.this.getActivity()).selectMypageTab();
									}
								}
							});
						} else {
							// Any other status shows the title and message from
							// return_info.display_error. If either field is missing, a
							// JSONException results and the generic network error is shown
							// instead.
							LogUtil.logDebug("statusCode", String.valueOf(status_code));
							String title = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("title");
							String message = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("message");
							AppUtils.showAlertDialog(getHostContext(), title, message);
						}


					} catch (JSONException e) {
						// A parse failure anywhere in the status 2000 branch lands here after some
						// cells may already have been added, so a section can end up only partly
						// built.
						e.printStackTrace();
						AppUtils.showNetworkError(getHostContext());
					} finally {
						// Set in finally so that a JSONException, including one from a missing
						// display_error, still counts this load as finished.
						couponLoaded = true;
						notifyLoadFinished();
					}
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Dialog dialog = getLoadingDialog();
					if (dialog != null) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
					LogUtil.logDebug("volleyError", "URL=https://api.mall.example/user/campaign_coupon_list");
					// Network failures also count as finished. Otherwise updateSectionVisibility
					// would never switch the layout for this round.
					couponLoaded = true;
					notifyLoadFinished();
					// The flag and the layout switch are handled before the error alert, so the
					// empty-state decision is not held up by the alert.
					AppUtils.showNetworkError(getHostContext());
				}
			}
		) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				final Map<String, String> params = new HashMap<>();
				params.putAll(super.getHeaders());
				params.putAll(headerParams);
				return params;
			}

			@Override
			protected Map<String, String> getParams() {
				final Map<String, String> params = new HashMap<>();
				params.put("data", jsonObject.toString());
				return params;
			}
		};

		// Only queues the request. The callbacks above run later, after this method has returned
		// and usually after the other loads have been queued as well.
		RequestManager.getInstance(context).addRequest(arrayRequest);
	}

	/**
	 * イベント申し込みの一覧を読み込みます
	 */
	private void loadFormList() {
		// Same shared-dialog rule as loadCouponList: a dialog that is showing is reused, and
		// otherwise a new one is created and shown.
		if (loadingDialog == null || !loadingDialog.isShowing()) {
			loadingDialog = new ProgressDialog(context);
			loadingDialog.setCancelable(false);
			loadingDialog.setMessage("読み込み中…");
			loadingDialog.show();
		}

		// Nothing is put into this object, so unlike the coupon and user-info loads the data field
		// carries an empty JSON object.
		final JSONObject jsonObject = new JSONObject();
		final Map<String, String> headerParams = new HashMap<>();

		headerParams.put("x-uuid", AppUtils.getUuid(context));
		headerParams.put("x-access-token", AppUtils.getAccessToken(context));

		StringRequest request = new StringRequest(1, "https://api.mall.example/user/form_list",
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					LogUtil.logDebug("volleySuccess", "URL=https://api.mall.example/user/form_list");
					LogUtil.logDebug("response", response);
					Dialog dialog = getLoadingDialog();
					if (dialog != null) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
					try {
						// 受信した生ペイロードをJSONObjectオブジェクトに変換します
						JSONObject jsonObject = new JSONObject(response);
						int status_code = jsonObject.getJSONObject("return_info").getInt("status_code");

						if (status_code == 2000) {
							// Both arrays are required on status 2000. If form_answer is missing,
							// the exception fires before the section is touched and the earlier
							// cells stay.
							final JSONArray form_master = jsonObject.getJSONArray("form_master");
							final JSONArray form_answer = jsonObject.getJSONArray("form_answer");
							TextView event_application = rootView.findViewById(R.id.textview_label_event_application);
							LinearLayout layout_event_application = (LinearLayout) rootView.findViewById(R.id.layout_event_application);

							if (form_master.length() > 0) {
								// The cast assumes the label's parent gives it margin layout
								// params. The label's left, right and bottom margins are read from
								// it and written back unchanged.
								ViewGroup.MarginLayoutParams marginParam = (ViewGroup.MarginLayoutParams) event_application.getLayoutParams();
								int topMargin = 0;
								// This sits inside the length() > 0 branch, so topMargin stays 0
								// here.
								if (form_master.length() == 0) {
									topMargin = (int) AppUtils.dpToPx(getHostContext(), 10);
								}
								marginParam.setMargins(marginParam.leftMargin, topMargin, marginParam.rightMargin, marginParam.bottomMargin);
								event_application.setLayoutParams(marginParam);
								event_application.setVisibility(View.VISIBLE);
								layout_event_application.setVisibility(View.VISIBLE);
								// Cleared only in the non-empty case. When the array is empty the
								// section is hidden, so stale cells are not visible.
								layout_event_application.removeAllViews();
								for (int i = 0; i < form_master.length(); i++) {
									// Each form gets a fresh cell. A tap on its banner opens mode
									// 55 with the form id, whether or not the form has been
									// answered.
									final View v = getInflater().inflate(R.layout.cell_event_application, null);
									final ImageView banner = v.findViewById(R.id.banner);
									final ImageView stamp = v.findViewById(R.id.stamp);
									final JSONObject formMaster = form_master.getJSONObject(i);
									final String bannerUrl = formMaster.optString("banner_image");
									final int formId = formMaster.optInt("form_id");
									banner.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(getActivity(), ModalActivity.class);
											intent.putExtra("KEY_MODE", 55);
											intent.putExtra("KEY_FORM_ID", formId);
											getActivity().startActivity(intent);
											getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
										}
									});
									// Each form scans form_answer from the start and stops at the
									// first match, so n forms and m answers take at most n times m
									// comparisons. A form without form_id reads as 0 and matches
									// an answer that also lacks one.
									boolean bApplyFlag = false;
									for (int j = 0; j < form_answer.length(); j++) {
										JSONObject formAnswer = form_answer.getJSONObject(j);
										// 該当するフォームか判別します。
										if (formMaster.optInt("form_id") == formAnswer.optInt("form_id")) {
											bApplyFlag = true;
											break;
										}
									}

									// Copied to a final local so the image listener can read it.
									final boolean bApplyFlag1 = bApplyFlag;
									ImageLoader imageLoader = new ImageLoader(RequestManager.getInstance(TicketListFragment.this.getHostContext()).getRequestQueue(), ImageCache.getInstance(TicketListFragment.this.getHostContext()));
									imageLoader.get(bannerUrl, new ImageLoader.ImageListener() {
										@Override
										public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
											if (response.getBitmap() != null) {
												// 高さが150を超える画像は表示サイズを固定します。
												if (response.getBitmap().getHeight() > 150) {
													RelativeLayout.LayoutParams params =
														new RelativeLayout.LayoutParams(
															RelativeLayout.LayoutParams.MATCH_PARENT,
															(int) AppUtils.dpToPx(getHostContext(), 90));
													params.setMargins((int) AppUtils.dpToPx(getHostContext(), 10), 0, (int) AppUtils.dpToPx(getHostContext(), 10), 0);
													banner.setLayoutParams(params);
													banner.setScaleType(ImageView.ScaleType.FIT_XY);
												}
												banner.setImageBitmap(response.getBitmap());
												// The applied stamp and the faded banner appear only
												// after a bitmap arrives. With the placeholder, an
												// applied form looks the same as an unapplied one.
												if (bApplyFlag1) {
													stamp.setVisibility(View.VISIBLE);
													banner.setAlpha(0.2f);
												}
											} else {
												// Unlike the coupon section, a null bitmap is
												// handled on every delivery, the immediate one
												// included, so the placeholder shows while the real
												// image is still loading.
												banner.setImageResource(R.drawable.placeholder);
											}
										}

										@Override
										public void onErrorResponse(VolleyError error) {
											banner.setImageResource(R.drawable.placeholder);
										}
									});
									// A 14dp spacer follows each cell, the last one included, as
									// in the coupon section.
									Space space = new Space(getHostContext());
									layout_event_application.addView(v);
									layout_event_application.addView(space, new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										(int) AppUtils.dpToPx(getHostContext(), 14)));
								}
							} else {
								event_application.setVisibility(View.GONE);
								layout_event_application.setVisibility(View.GONE);
							}
						} else if (status_code == 5031) {
							String url = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("url");
							displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									if (TicketListFragment.this.getActivity() instanceof TopActivity) {
										((TopActivity) TicketListFragment.this.getActivity()).selectMypageTab();
									}
								}
							});
						} else {
							LogUtil.logDebug("statusCode", String.valueOf(status_code));
							String title = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("title");
							String message = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("message");
							AppUtils.showAlertDialog(getHostContext(), title, message);
						}


					} catch (JSONException e) {
						e.printStackTrace();
						AppUtils.showNetworkError(getHostContext());
					} finally {
						formLoaded = true;
						notifyLoadFinished();
					}
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Dialog dialog = getLoadingDialog();
					if (dialog != null) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
					LogUtil.logDebug("volleyError", "URL=https://api.mall.example/user/form_list");
					formLoaded = true;
					notifyLoadFinished();
					AppUtils.showNetworkError(getHostContext());
				}
			}
		) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				final Map<String, String> params = new HashMap<>();
				params.putAll(super.getHeaders());
				params.putAll(headerParams);
				return params;
			}

			@Override
			protected Map<String, String> getParams() {
				final Map<String, String> params = new HashMap<>();
				params.put("data", jsonObject.toString());
				return params;
			}
		};

		RequestManager.getInstance(context).addRequest(request);
	}

	/**
	 * イベント予約一覧を読み込みます
	 */
	private void loadBookingList() {
		if (loadingDialog == null || !loadingDialog.isShowing()) {
			loadingDialog = new ProgressDialog(context);
			loadingDialog.setCancelable(false);
			loadingDialog.setMessage("読み込み中…");
			loadingDialog.show();
		}

		// Sends the same empty body and headers as loadFormList. Only the endpoint, the layout ids
		// and the extra booked image differ.
		final JSONObject jsonObject = new JSONObject();
		final Map<String, String> headerParams = new HashMap<>();

		headerParams.put("x-uuid", AppUtils.getUuid(context));
		headerParams.put("x-access-token", AppUtils.getAccessToken(context));

		StringRequest request = new StringRequest(1, "https://api.mall.example/user/booking_list",
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					LogUtil.logDebug("volleySuccess", "URL=https://api.mall.example/user/booking_list");
					LogUtil.logDebug("response", response);
					Dialog dialog = getLoadingDialog();
					if (dialog != null) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
					try {
						// 受信した生ペイロードをJSONObjectオブジェクトに変換します
						JSONObject jsonObject = new JSONObject(response);
						int status_code = jsonObject.getJSONObject("return_info").getInt("status_code");

						if (status_code == 2000) {
							// The booking reply is read with the same form_master and form_answer
							// keys and the same matching on form_id as loadFormList.
							final JSONArray form_master = jsonObject.getJSONArray("form_master");
							final JSONArray form_answer = jsonObject.getJSONArray("form_answer");
							TextView event_booking = rootView.findViewById(R.id.textview_label_event_booking);
							LinearLayout layout_event_booking = (LinearLayout) rootView.findViewById(R.id.layout_event_booking);

							if (form_master.length() > 0) {
								ViewGroup.MarginLayoutParams marginParam = (ViewGroup.MarginLayoutParams) event_booking.getLayoutParams();
								int topMargin = 0;
								if (form_master.length() == 0) {
									topMargin = (int) AppUtils.dpToPx(getHostContext(), 10);
								}
								marginParam.setMargins(marginParam.leftMargin, topMargin, marginParam.rightMargin, marginParam.bottomMargin);
								event_booking.setLayoutParams(marginParam);
								event_booking.setVisibility(View.VISIBLE);
								layout_event_booking.setVisibility(View.VISIBLE);
								layout_event_booking.removeAllViews();
								for (int i = 0; i < form_master.length(); i++) {
									// Cells come from cell_event_booking, which also holds the
									// text_booked image that is shown only for forms with a
									// matching answer.
									final View v = getInflater().inflate(R.layout.cell_event_booking, null);
									final ImageView banner = v.findViewById(R.id.banner);
									final ImageView stamp = v.findViewById(R.id.stamp);
									final ImageView bookedText = v.findViewById(R.id.text_booked);
									final JSONObject formMaster = form_master.getJSONObject(i);
									final String bannerUrl = formMaster.optString("banner_image");
									final int formId = formMaster.optInt("form_id");
									banner.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(getActivity(), ModalActivity.class);
											// A tap opens the same mode 55 screen with the form id
											// as in the application list.
											intent.putExtra("KEY_MODE", 55);
											intent.putExtra("KEY_FORM_ID", formId);
											getActivity().startActivity(intent);
											getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
										}
									});
									boolean bApplyFlag = false;
									for (int j = 0; j < form_answer.length(); j++) {
										JSONObject formAnswer = form_answer.getJSONObject(j);
										// 該当するフォームか判別します。
										if (formMaster.optInt("form_id") == formAnswer.optInt("form_id")) {
											bApplyFlag = true;
											break;
										}
									}

									final boolean bApplyFlag1 = bApplyFlag;
									ImageLoader imageLoader = new ImageLoader(RequestManager.getInstance(TicketListFragment.this.getHostContext()).getRequestQueue(), ImageCache.getInstance(TicketListFragment.this.getHostContext()));
									imageLoader.get(bannerUrl, new ImageLoader.ImageListener() {
										@Override
										public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
											if (response.getBitmap() != null) {
												// 高さが150を超える画像は表示サイズを固定します。
												if (response.getBitmap().getHeight() > 150) {
													RelativeLayout.LayoutParams params =
														new RelativeLayout.LayoutParams(
															RelativeLayout.LayoutParams.MATCH_PARENT,
															(int) AppUtils.dpToPx(getHostContext(), 110));
													params.setMargins((int) AppUtils.dpToPx(getHostContext(), 10), 0, (int) AppUtils.dpToPx(getHostContext(), 10), 0);
													banner.setLayoutParams(params);
													banner.setScaleType(ImageView.ScaleType.FIT_XY);
												}
												banner.setImageBitmap(response.getBitmap());
												// A booked form also shows the "booked" image on top
												// of the stamp and the faded banner.
												if (bApplyFlag1) {
													bookedText.setVisibility(View.VISIBLE);
													stamp.setVisibility(View.VISIBLE);
													banner.setAlpha(0.2f);
												}
											} else {
												banner.setImageResource(R.drawable.placeholder);
											}
										}

										@Override
										public void onErrorResponse(VolleyError error) {
											banner.setImageResource(R.drawable.placeholder);
										}
									});
									Space space = new Space(getHostContext());
									layout_event_booking.addView(v);
									layout_event_booking.addView(space, new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										(int) AppUtils.dpToPx(getHostContext(), 14)));
								}
							} else {
								event_booking.setVisibility(View.GONE);
								layout_event_booking.setVisibility(View.GONE);
							}
						} else if (status_code == 5031) {
							String url = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("url");
							displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									if (TicketListFragment.this.getActivity() instanceof TopActivity) {
										((TopActivity) TicketListFragment.this.getActivity()).selectMypageTab();
									}
								}
							});
						} else {
							LogUtil.logDebug("statusCode", String.valueOf(status_code));
							String title = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("title");
							String message = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("message");
							AppUtils.showAlertDialog(getHostContext(), title, message);
						}


					} catch (JSONException e) {
						e.printStackTrace();
						AppUtils.showNetworkError(getHostContext());
					} finally {
						bookingLoaded = true;
						notifyLoadFinished();
					}
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Dialog dialog = getLoadingDialog();
					if (dialog != null) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
					LogUtil.logDebug("volleyError", "URL=https://api.mall.example/user/booking_list");
					bookingLoaded = true;
					notifyLoadFinished();
					AppUtils.showNetworkError(getHostContext());
				}
			}
		) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				final Map<String, String> params = new HashMap<>();
				params.putAll(super.getHeaders());
				params.putAll(headerParams);
				return params;
			}

			@Override
			protected Map<String, String> getParams() {
				final Map<String, String> params = new HashMap<>();
				params.put("data", jsonObject.toString());
				return params;
			}
		};

		RequestManager.getInstance(context).addRequest(request);
	}

	/**
	 * ユーザー情報を読み込みます
	 */
	private void loadUserInfo() {
		if (loadingDialog == null || !loadingDialog.isShowing()) {
			loadingDialog = new ProgressDialog(context);
			loadingDialog.setCancelable(false);
			loadingDialog.setMessage("読み込み中…");
			loadingDialog.show();
		}

		// リクエストヘッダーをセットします。
		final Map<String, String> headerParams = new HashMap<>();
		headerParams.put("x-uuid", AppUtils.getUuid(context));
		headerParams.put("x-access-token", AppUtils.getAccessToken(context));

		// device_type is sent only by this request. The app version in the body is read through
		// getAppVersionName when the load starts.
		final JSONObject jsonObject = new JSONObject();
		try {
			JSONObject user_master = new JSONObject();
			user_master.put("device_type", DeviceType.DEVICE_ANDROID.getValue());
			user_master.put("app_version", (AppUtils.getAppVersionName(context)));
			jsonObject.put("user_master", user_master);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// ユーザー情報を取得する
		StringRequest userInfoRequest = new StringRequest(1, "https://api.mall.example/user/info2",
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					LogUtil.logDebug("volleySuccess", "URL=https://api.mall.example/user/info2");
					LogUtil.logDebug("response", response);
					Dialog dialog = getLoadingDialog();
					if (dialog != null) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
					try {
						// 受信した生ペイロードをJSONObjectオブジェクトに変換します
						JSONObject jsonObject = new JSONObject(response);
						int status_code = jsonObject.getJSONObject("return_info").getInt("status_code");

						if (status_code == 2000) {
							JSONObject userMaster = jsonObject.getJSONObject("user_master");
							// getInt throws when yen_balance is missing or not numeric. Then
							// neither the ticket section nor the premium section below is updated
							// for this round.
							int yenBalance = userMaster.getInt("yen_balance");
							TextView textview_label_ticket = (TextView) rootView.findViewById(R.id.textview_label_lumine_ticket);
							LinearLayout layout_ticket = (LinearLayout) rootView.findViewById(R.id.layout_lumine_ticket);
							// The ticket section is shown only for a positive balance, formatted
							// with grouping, so 12345 is shown as "12,345".
							if (yenBalance > 0) {
								textview_label_ticket.setVisibility(View.VISIBLE);
								layout_ticket.setVisibility(View.VISIBLE);
								TextView yen = (TextView) rootView.findViewById(R.id.textview_yen);
								// String.format with %,d uses the device's default locale, so the
								// grouping separator follows that locale.
								yen.setText(String.format("%,d", yenBalance));
							} else {
								textview_label_ticket.setVisibility(View.GONE);
								layout_ticket.setVisibility(View.GONE);
							}
							// The listener is attached even when the balance is 0 or less, but the
							// layout is GONE then, so it cannot be tapped.
							layout_ticket.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The tap is recorded through trackContentSelect before the
									// mode 20 screen opens.
									AppUtils.trackContentSelect(getHostContext(), "ticket_list", "tap", "010_ticket");
									Intent intent = new Intent(getActivity(), ModalActivity.class);
									intent.putExtra("KEY_MODE", 20);
									getActivity().startActivity(intent);
									getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
								}
							});

							TextView premium_service = (TextView) rootView.findViewById(R.id.textview_label_premium_service);
							LinearLayout layout_premium_service = (LinearLayout) rootView.findViewById(R.id.layout_premium_service);

							// All three arrays are required. A missing one throws after the ticket
							// section has been updated but before the premium section is touched.
							final JSONArray originalServiceWinnerMaster = jsonObject.getJSONArray("original_service_winner_master");
							final JSONArray originalServiceMaster = jsonObject.getJSONArray("original_service_master");
							final JSONArray originalServiceAnswer = jsonObject.getJSONArray("original_service_answer");

							// The section is shown if either array has entries, even if every
							// entry is later skipped as expired.
							if (originalServiceMaster.length() > 0 || originalServiceWinnerMaster.length() > 0) {
								premium_service.setVisibility(View.VISIBLE);
								layout_premium_service.setVisibility(View.VISIBLE);
								layout_premium_service.removeAllViews();

								// Won services are added before applicable services. Each is added
								// only while its QR display end time has not passed.
								for (int i = 0; i < originalServiceWinnerMaster.length(); i++) {
									final View view = getInflater().inflate(R.layout.cell_premium_service, null);
									final ImageView banner = view.findViewById(R.id.banner);
									// 当選しているサービスの処理
									final JSONObject originalServiceWinnerMasterItem = originalServiceWinnerMaster.getJSONObject(i);
									final String originalServiceCd = originalServiceWinnerMasterItem.optString("original_service_cd");
									final String bannerImageUrl = originalServiceWinnerMasterItem.optString("banner_image_url");

									// The parsed value is compared with System.currentTimeMillis,
									// so it is used as epoch milliseconds. For a winner entry,
									// qr_code_display_end_datetime decides whether a cell is added
									// at all.
									long qrCodeDisplayEndDateTime = AppUtils.parseIsoDateTimeJst(
										originalServiceWinnerMasterItem.optString("qr_code_display_end_datetime"));
									// An end time equal to the current millisecond still counts as
									// current.
									if (qrCodeDisplayEndDateTime >= System.currentTimeMillis()) {
										// A won service opens mode 33, with original_service_cd
										// sent under KEY_COUPON_CD.
										banner.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View view) {
												Intent intent = new Intent(getActivity(), ModalActivity.class);
												intent.putExtra("KEY_MODE", 33);
												intent.putExtra("KEY_COUPON_CD", originalServiceCd);
												getActivity().startActivity(intent);
												getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
											}
										});

										ImageLoader loader = new ImageLoader(RequestManager.getInstance(getHostContext()).getRequestQueue(), ImageCache.getInstance(getHostContext()));
										// getImageListener shows the placeholder while the image
										// loads and again on error. Won services get no resizing
										// for tall bitmaps and no applied stamp.
										loader.get(bannerImageUrl, ImageLoader.getImageListener(banner, R.drawable.placeholder, R.drawable.placeholder));

										// Won-service cells are added without a spacer, unlike the
										// applicable-service cells below, which are each followed
										// by a 14dp Space.
										layout_premium_service.addView(view);
									}
								}

								for (int i = 0; i < originalServiceMaster.length(); i++) {
									final View view = getInflater().inflate(R.layout.cell_premium_service, null);
									final ImageView banner = view.findViewById(R.id.banner);
									final ImageView stamp = view.findViewById(R.id.stamp);

									final JSONObject originalServiceElement = originalServiceMaster.getJSONObject(i);
									final String bannerUrl = originalServiceElement.optString("banner_image");
									final String applyFormUrl = originalServiceElement.optString("apply_form_url");

									long displayEndDateTime = AppUtils.parseIsoDateTimeJst(originalServiceElement.optString("display_end_datetime"));
									// An expired service is skipped entirely: no cell, listener or
									// spacer is added.
									if (displayEndDateTime >= System.currentTimeMillis()) {
										banner.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// Asks for confirmation before leaving the app. The
												// browser intent is built only from the "はい" button.
												TextView text = new TextView(getActivity());
												String message = "EXAMPLE MALLから\n外部サイトへ移動しようとしています\n\nブラウザで開き、\nリンク先に移動しますか？";
												text.setText(message);
												text.setPadding(30, 80, 30, 80);
												text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
												AlertDialog.Builder dialog = new AlertDialog.Builder(getHostContext());
												dialog.setView(text);
												dialog.setPositiveButton("はい", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														Uri url = Uri.parse(applyFormUrl);
														Intent intentCheckPage = new Intent(Intent.ACTION_VIEW, url);
														// Started through the fragment's own startActivity
														// with no transition override, unlike the in-app
														// ModalActivity screens, which slide in.
														TicketListFragment.this.startActivity(intentCheckPage);
													}
												});
												dialog.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												});
												dialog.create().show();
											}
										});

										// An entry counts as applied when any answer has an equal
										// original_service_cd string. The scan stops at the first
										// match.
										boolean serviceApplied = false;
										for (int j = 0; j < originalServiceAnswer.length(); j++) {
											JSONObject originalServiceAnswerItem = originalServiceAnswer.getJSONObject(j);
											// 該当する申込の判別
											if (originalServiceElement.optString("original_service_cd").equals(originalServiceAnswerItem.optString("original_service_cd"))) {
												serviceApplied = true;
												break;
											}
										}

										// Copied to a final local so the image listener can read
										// it.
										final boolean bApplyFlag1 = serviceApplied;
										ImageLoader imageLoader = new ImageLoader(RequestManager.getInstance(getHostContext()).getRequestQueue(), ImageCache.getInstance(getHostContext()));
										imageLoader.get(bannerUrl, new ImageLoader.ImageListener() {
											@Override
											public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
												if (response.getBitmap() != null) {
													// 高さが150を超える画像は表示サイズを固定します。
													if (response.getBitmap().getHeight() > 150) {
														RelativeLayout.LayoutParams params =
															new RelativeLayout.LayoutParams(
																RelativeLayout.LayoutParams.MATCH_PARENT,
																(int) AppUtils.dpToPx(getHostContext(), 110));
														params.setMargins((int) AppUtils.dpToPx(getHostContext(), 10), 0, (int) AppUtils.dpToPx(getHostContext(), 10), 0);
														banner.setLayoutParams(params);
														banner.setScaleType(ImageView.ScaleType.FIT_XY);
													}
													banner.setImageBitmap(response.getBitmap());
													if (bApplyFlag1) {
														stamp.setVisibility(View.VISIBLE);
														banner.setAlpha(0.2f);
													}
												} else {
													banner.setImageResource(R.drawable.placeholder);
												}
											}

											@Override
											public void onErrorResponse(VolleyError error) {
												banner.setImageResource(R.drawable.placeholder);
											}
										});
										Space space = new Space(getHostContext());
										layout_premium_service.addView(view);
										layout_premium_service.addView(space, new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											(int) AppUtils.dpToPx(getHostContext(), 14)));
									}
								}
							} else {
								// With both arrays empty, the label goes GONE, which
								// updateSectionVisibility reads as nothing to show for this
								// section.
								premium_service.setVisibility(View.GONE);
								layout_premium_service.setVisibility(View.GONE);
							}

						} else if (status_code == 5031) {
							String url = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("url");
							displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									if (TicketListFragment.this.getActivity() instanceof TopActivity) {
										((TopActivity) TicketListFragment.this.getActivity()).selectMypageTab();
									}
								}
							});
						} else {
							LogUtil.logDebug("statusCode", String.valueOf(status_code));
							String title = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("title");
							String message = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("message");
							AppUtils.showAlertDialog(getHostContext(), title, message);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						AppUtils.showNetworkError(getHostContext());
					} finally {
						infoLoaded = true;
						notifyLoadFinished();
					}
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Dialog dialog = getLoadingDialog();
					if (dialog != null) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
					LogUtil.logDebug("volleyError", "URL=https://api.mall.example/user/info2");
					infoLoaded = true;
					notifyLoadFinished();
					AppUtils.showNetworkError(getHostContext());
				}
			}
		) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				final Map<String, String> params = new HashMap<>();
				params.putAll(super.getHeaders());
				params.putAll(headerParams);
				return params;
			}

			@Override
			protected Map<String, String> getParams() {
				final Map<String, String> params = new HashMap<>();
				params.put("data", jsonObject.toString());
				return params;
			}
		};

		RequestManager.getInstance(context).addRequest(userInfoRequest);
	}

	/**
	 * 未使用チケットの履歴を読み込みます
	 */
	private void loadTicketHistory() {
		if (loadingDialog == null || !loadingDialog.isShowing()) {
			loadingDialog = new ProgressDialog(context);
			loadingDialog.setCancelable(false);
			loadingDialog.setMessage("読み込み中…");
			loadingDialog.show();
		}

		// リクエストパラメータをセットします
		final Map<String, String> headerParams = new HashMap<>();
		// An empty JSON body, as in the two form loads. Only the headers identify the user.
		final JSONObject jsonObject = new JSONObject();
		headerParams.put("x-uuid", AppUtils.getUuid(context));
		headerParams.put("x-access-token", AppUtils.getAccessToken(context));

		StringRequest arrayRequest = new StringRequest(1, "https://api.mall.example/user/ticket_unused_history",
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {

					LogUtil.logDebug("volleySuccess", "URL=https://api.mall.example/user/ticket_unused_history");
					LogUtil.logDebug("response", response);
					Dialog dialog = getLoadingDialog();
					if (dialog != null) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
					try {
						// 受信した生ペイロードをJSONObjectオブジェクトに変換します
						JSONObject jsonObject = new JSONObject(response);
						int status_code = jsonObject.getJSONObject("return_info").getInt("status_code");
						if (status_code == 2000) {
							final JSONArray user_ticket_giving_history = jsonObject.getJSONArray("user_ticket_giving_history");
							// The MileHistory items built here supply expiryText, ticketName and
							// issueYen to the grouped rows, and title, subtitle and description to
							// the fallback rows.
							final ArrayList<MileHistory> ticketList = MileHistory.fromJsonArray(user_ticket_giving_history, 8);

							TextView ticket_expiration = (TextView) rootView.findViewById(R.id.textview_label_ticket_expiration);
							LinearLayout layout_ticket_expiration = (LinearLayout) rootView.findViewById(R.id.layout_ticket_expiration);

							// Cleared before the size check, so an empty reply also removes rows
							// from an earlier round, not just hides them.
							layout_ticket_expiration.removeAllViews();

							if (ticketList.size() > 0) {
								ticket_expiration.setVisibility(View.VISIBLE);
								layout_ticket_expiration.setVisibility(View.VISIBLE);

								// Streams and Collectors need API 24, which is
								// Build.VERSION_CODES.N. Devices below it take the fallback
								// branch, which has one row per ticket and no merging.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

									// Merges tickets that share an expiryText into one row. The
									// TreeMap orders the rows by the plain string order of
									// expiryText.
									Map<String, List<MileHistory>> groupBySanitaryZone =
										ticketList.stream().collect(Collectors.groupingBy(p -> p.expiryText));

									// Copying into a TreeMap fixes the row order. The map from
									// groupingBy has no defined order, so without the copy the
									// rows could change places between loads.
									TreeMap<String, List<MileHistory>> sortedMap =
										new TreeMap<>(groupBySanitaryZone);

									for (List<MileHistory> items : sortedMap.values()) {
										final View view = getInflater().inflate(R.layout.cell_ticket_expiration, null);
										TextView ticketTitleTextView = view.findViewById(R.id.textview_ticket_title),
											ticketYenTextView = view.findViewById(R.id.textview_ticket_yen),
											ticketExpirationDateTextView = view.findViewById(R.id.textview_ticket_expiration_date);
										// Unlike the fallback branch, no setMaxLines(1) is applied
										// here, so a merged name list can span several lines.
										ticketTitleTextView.setHorizontallyScrolling(false);
										ticketTitleTextView.setEllipsize(TextUtils.TruncateAt.END);
										ticketYenTextView.setMaxLines(1);
										ticketYenTextView.setHorizontallyScrolling(false);
										ticketYenTextView.setEllipsize(TextUtils.TruncateAt.END);
										ticketExpirationDateTextView.setMaxLines(1);
										ticketExpirationDateTextView.setHorizontallyScrolling(false);
										ticketExpirationDateTextView.setEllipsize(TextUtils.TruncateAt.END);
										// Both the text and the name list start empty for each
										// group, so names never carry over from one expiry row to
										// the next.
										String ticketName = new String();
										List<String> ticketNameHitory = new ArrayList<String>();
										// Every list produced by groupingBy has at least one item,
										// so get(0) is always present. All items in the group
										// share this text.
										String ticketExpirationDate = items.get(0).expiryText;
										int ticketYen = 0;
										for (int itemIndex = 0; itemIndex < items.size(); ++itemIndex) {
											MileHistory item = items.get(itemIndex);
											boolean history_include_flag = false;

											// Lists each distinct ticketName once, one per line,
											// in first-seen order. For example, names A, A, B give
											// "A\nB".
											if (ticketNameHitory.size() >= 1) {
												// The inner loop does not stop at a match, so it
												// compares against the whole name list for every
												// item. That only costs time, because the flag can
												// only change from false to true.
												for (int ticketNameHitoryIndex = 0; ticketNameHitoryIndex < ticketNameHitory.size(); ++ticketNameHitoryIndex) {
													if (ticketNameHitory.get(ticketNameHitoryIndex).equals(item.ticketName)) {
														history_include_flag = true;
													}
												}
											}
											if (!history_include_flag) {
												// A newline is added before every new name after the
												// first item. Because the very first item is always
												// new, no row starts with a blank line.
												if (itemIndex >= 1) {
													ticketName += "\n";
												}
												ticketName += item.ticketName;
												ticketNameHitory.add(item.ticketName);
											}

											// Yen is summed over every item, including those whose
											// name was a duplicate. For example, 1000 and 500 show
											// as "1,500YEN".
											ticketYen += item.issueYen;
										}
										ticketTitleTextView.setText(ticketName);
										// The total is an int formatted with grouping. For
										// example, three tickets of 1000, 1000 and 500 with the
										// same expiry give one row showing 2,500YEN.
										ticketYenTextView.setText(String.format("%,d", ticketYen) + "YEN");
										ticketExpirationDateTextView.setText(ticketExpirationDate + "まで");
										layout_ticket_expiration.addView(view);
									}
								} else {
									// Fallback path: one row per ticket in reply order, with texts
									// taken as they are from title, subtitle and description.
									// There are no totals and no removal of duplicate names.
									for (int i = 0; i < ticketList.size(); i++) {
										MileHistory item = ticketList.get(i);

										final View view = getInflater().inflate(R.layout.cell_ticket_expiration, null);
										TextView ticketTitleTextView = view.findViewById(R.id.textview_ticket_title),
											ticketYenTextView = view.findViewById(R.id.textview_ticket_yen),
											ticketExpirationDateTextView = view.findViewById(R.id.textview_ticket_expiration_date);

										ticketTitleTextView.setMaxLines(1);
										ticketTitleTextView.setHorizontallyScrolling(false);
										ticketTitleTextView.setEllipsize(TextUtils.TruncateAt.END);
										ticketYenTextView.setMaxLines(1);
										ticketYenTextView.setHorizontallyScrolling(false);
										ticketYenTextView.setEllipsize(TextUtils.TruncateAt.END);
										ticketExpirationDateTextView.setMaxLines(1);
										ticketExpirationDateTextView.setHorizontallyScrolling(false);
										ticketExpirationDateTextView.setEllipsize(TextUtils.TruncateAt.END);
										ticketTitleTextView.setText(item.title);
										ticketYenTextView.setText(item.subtitle);
										ticketExpirationDateTextView.setText(item.description);

										layout_ticket_expiration.addView(view);
									}
								}
							} else {
								// An empty ticket list hides both the label and the container, and
								// updateSectionVisibility reads the hidden label as nothing to
								// show.
								ticket_expiration.setVisibility(View.GONE);
								layout_ticket_expiration.setVisibility(View.GONE);
							}
						} else if (status_code == 5031) {
							String url = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("url");
							displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									if (TicketListFragment.this.getActivity() instanceof TopActivity) {
										((TopActivity) TicketListFragment.this.getActivity()).selectMypageTab();
									}
								}
							});
						} else {
							LogUtil.logDebug("statusCode", String.valueOf(status_code));
							String title = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("title");
							String message = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("message");
							AppUtils.showAlertDialog(getHostContext(), title, message);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						AppUtils.showNetworkError(getHostContext());
					} finally {
						historyLoaded = true;
						notifyLoadFinished();
					}
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Dialog dialog = getLoadingDialog();
					if (dialog != null) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
					LogUtil.logDebug("volleyError", "URL=https://api.mall.example/user/ticket_unused_history");
					historyLoaded = true;
					notifyLoadFinished();
					AppUtils.showNetworkError(getHostContext());
				}
			}
		) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				final Map<String, String> params = new HashMap<>();
				params.putAll(super.getHeaders());
				params.putAll(headerParams);
				return params;
			}
			@Override
			protected Map<String, String> getParams() {
				final Map<String, String> params = new HashMap<>();
				params.put("data", jsonObject.toString());
				return params;
			}
		};

		// キューに追加します。
		RequestManager.getInstance(context).addRequest(arrayRequest);
	}

	/**
	 * すべての読み込みが終わったら、表示する項目の有無に応じてレイアウトを切り替えます
	 */
	private void updateSectionVisibility() {
		// Runs its switch only once all five loads have reported, whether they succeeded, failed
		// on the network or failed to parse. Until then each call returns without touching the
		// layout.
		if (couponLoaded && infoLoaded && historyLoaded && bookingLoaded && formLoaded) {
			// A section whose load failed keeps the visibility it had before, either its XML
			// default or what the last successful round set. That visibility still counts in the
			// check below.
			TextView campaign_coupon = rootView.findViewById(R.id.textview_label_campaign_coupon);
			TextView label_ticket = rootView.findViewById(R.id.textview_label_lumine_ticket);
			TextView premium_service = rootView.findViewById(R.id.textview_label_premium_service);
			TextView event_booking = rootView.findViewById(R.id.textview_label_event_booking);
			TextView event_application = rootView.findViewById(R.id.textview_label_event_application);
			LinearLayout layoutZeroCouponTicket = (LinearLayout) rootView.findViewById(R.id.layout_coupon_ticket_zero);
			LinearLayout layoutCouponTicket = (LinearLayout) rootView.findViewById(R.id.layout_coupon_ticket);
			// Relies on each load having set its own label to GONE when it had nothing to show.
			// The empty-state layout appears only when all five labels are GONE.
			if (campaign_coupon.getVisibility() == View.GONE && label_ticket.getVisibility() == View.GONE &&
				premium_service.getVisibility() == View.GONE && event_booking.getVisibility() == View.GONE &&
				event_application.getVisibility() == View.GONE) {
				// Every label is GONE here, so the section list is hidden and the empty-state
				// layout is shown.
				layoutCouponTicket.setVisibility(View.GONE);
				layoutZeroCouponTicket.setVisibility(View.VISIBLE);
			} else {
				// At least one label is visible, so the empty-state layout is hidden and the
				// section list is shown.
				layoutZeroCouponTicket.setVisibility(View.GONE);
				layoutCouponTicket.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Every load and callback uses the context and inflater stored here, so this must run
		// before any load starts.
		context = getActivity();

		// レイアウトを生成します。
		rootView = inflater.inflate(R.layout.fragment_ticket_list, container, false);
		this.inflater = inflater;
		// A screen view is recorded each time the view is created, not each time the screen
		// resumes.
		AppUtils.trackContentSelect(context, "ticket_list", "screen", null);

		return rootView;
	}

	@Override
	public void onPause() {
		// Dismisses the shared loading dialog before handing over to the base class, so it does
		// not stay on screen after this point.
		Dialog dialog = getLoadingDialog();
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		// The base class is called only after the dialog is gone.
		super.onPause();
	}

	/**
	 * 各一覧を読み込み直します
	 */
	@Override
	public void onResume() {
		// onResume runs on every return to the foreground, so all five requests are sent again
		// each time and every section is rebuilt from the new replies.
		super.onResume();
		// Without a session nothing is loaded. The app returns to SplashActivity and finishes the
		// current activity.
		if (session == null) {
			// Uses the context stored in onCreateView to build the SplashActivity intent.
			Intent intent = new Intent(context, SplashActivity.class);
			getActivity().startActivity(intent);
			getActivity().finish();
			return;
		}

		// Cleared before the loads are issued, so flags left over from an earlier round cannot
		// trigger the layout switch before this round's responses arrive.
		couponLoaded = false;
		infoLoaded = false;
		historyLoaded = false;
		bookingLoaded = false;
		formLoaded = false;

		// All five requests are queued at once and may complete in any order. Each one only
		// touches its own section and its own flag.
		loadCouponList();
		// Only the first call creates a dialog. The next four find it showing and reuse it, so one
		// spinner covers the whole round until the first reply dismisses it.
		loadUserInfo();
		loadTicketHistory();
		loadBookingList();
		loadFormList();
	}

	/**
	 * Called by every load when it finishes, on both the success and the error paths.
	 */
	void notifyLoadFinished() {
		// Every call checks all five flags again, so only the call that completes a round changes
		// the layout. The four earlier calls return without any effect.
		updateSectionVisibility();
	}

	private LayoutInflater getInflater() {
		// Returns the inflater stored by onCreateView, which is null before the view is created.
		return inflater;
	}

	private Dialog getLoadingDialog() {
		// May be null before the first load, or a dialog that has already been dismissed. Every
		// caller therefore checks both null and isShowing before dismissing.
		return loadingDialog;
	}

	private Context getHostContext() {
		// Returns the activity captured in onCreateView, not a context looked up again, so a
		// callback that runs late still uses that same activity.
		return context;
	}
}
