/*
 * Lets a user restore an account by entering a credit card: once the fields pass digit checks and
 * the user confirms, a chain of POST requests runs. A device not yet set up is first registered
 * with add_info, and its returned uuid and token are saved before card_auth_info is called; a
 * device already set up calls card_auth_info directly. That response supplies the tokenization
 * endpoint and key plus hash settings. The card is sent to that endpoint, and the token and hash
 * outcomes are passed to update_account2 whether tokenization succeeded or not. One shared
 * progressDialog spans the chain, and each step reuses it while it is still showing.
 */
package app.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import analytics.Analytics;
import app.dialog.DialogHelper;
import jp.ne.brinonex.R;
import jp.ne.brinonex.TopActivity;
import app.util.AppUtils;
import app.util.Category;
import app.util.DeviceType;
import app.util.LogUtil;
import app.util.RequestManager;
import app.util.Screen;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardRecoveryFragment extends BaseFragment {

	/**
	 * Shared by the request steps. Each step that shows an indicator creates one only when none is
	 * showing, so a chained run keeps a single dialog. Error paths, UpdateAccountCallback and
	 * onPause dismiss it.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Set in onCreateView and used by every request method and callback, so no request may start
	 * before the view has been created.
	 */
	private Context context;

	private View rootView;

	/**
	 * These fields are read again when the token request, the hash and the last-four value are
	 * built. Edits made between confirming and the network callbacks therefore change what is
	 * sent.
	 */
	private EditText cardNumberInput;
	private EditText expireMonthInput;
	private EditText expireYearInput;
	private EditText securityCodeInput;

	@Override
	public void onPause() {
		// A running chain that later finds no indicator showing creates a new one in its next
		// step.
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		context = this.getActivity();

		rootView = inflater.inflate(R.layout.fragment_mile_recovery_credit, container, false);

		// The screen event is tagged by whether SP_SETUP_DONE is set, the same flag that later
		// picks the tap event and the request chain.
		if (!AppUtils.getBooleanPref(context, "SP_SETUP_DONE", false)) {
			AppUtils.trackContentSelect(context, "title", "screen", null);
		} else {
			AppUtils.trackContentSelect(context, "mile_recovery", "screen", null);
		}

		ImageView buttonClose = (ImageView) rootView.findViewById(R.id.button_close);

		cardNumberInput = (EditText) rootView.findViewById(R.id.edittext_number);
		expireMonthInput = (EditText) rootView.findViewById(R.id.edittext_expire_month);
		expireYearInput = (EditText) rootView.findViewById(R.id.edittext_expire_year);
		securityCodeInput = (EditText) rootView.findViewById(R.id.edittext_security_code);

		final TextView buttonRecovery = (TextView) rootView.findViewById(R.id.button_recovery);

		final LinearLayout scrollContainer = (LinearLayout) rootView.findViewById(R.id.scroll_container);
		// Lets the container hold focus in touch mode, so it can be the target passed to
		// hideKeyboardAndFocus.
		scrollContainer.setFocusableInTouchMode(true);
		scrollContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboardAndFocus(context, scrollContainer);
				// Returning false leaves the touch unconsumed, so scrolling and child views still
				// receive it.
				return false;
			}
		});

		securityCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					hideKeyboardAndFocus(context, scrollContainer);
				}
				// Returns true for every action, not just DONE, so the keyboard's default handling
				// of other actions is consumed as well.
				return true;
			}
		});

		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboardAndClearFocus(context, CreditCardRecoveryFragment.this.getView());
				// Closing only pops this fragment off the parent back stack, unlike the success
				// path, which finishes the whole activity.
				CreditCardRecoveryFragment.this.getParentFragmentManager().popBackStack();
			}
		});

		buttonRecovery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				hideKeyboardAndFocus(context, scrollContainer);

				// The button stays disabled only while this handler runs. It is re-enabled at the
				// end, before the confirmation dialog is answered, because builder.show() returns
				// at once.
				buttonRecovery.setClickable(false);
				buttonRecovery.setEnabled(false);

				//フィールドチェック
				String error_title = "";
				String error_message = "";

				// Fields are checked in the order card number, month, year, security code. Any
				// nonzero result shows that field's alert and skips the remaining checks and the
				// request; for example, a valid number with a bad month never has its year
				// checked.
				int result = AppUtils.validateDigits(cardNumberInput.getText().toString(), true, 0, 16);
				if (result != 0) {
					error_title = getString(R.string.error_validation_credit_number_title);
					error_message = getString(R.string.error_validation_credit_number_message);
					AppUtils.showAlertDialog(context, error_title, error_message);
				} else {

					// Month and year failures show the same expiry alert.
					result = AppUtils.validateDigits(expireMonthInput.getText().toString(), true, 0, 2);
					if (result != 0) {
						error_title = getString(R.string.error_validation_credit_expire_title);
						error_message = getString(R.string.error_validation_credit_expire_message);
						AppUtils.showAlertDialog(context, error_title, error_message);
					} else {

						result = AppUtils.validateDigits(expireYearInput.getText().toString(), true, 0, 2);
						if (result != 0) {
							error_title = getString(R.string.error_validation_credit_expire_title);
							error_message = getString(R.string.error_validation_credit_expire_message);
							AppUtils.showAlertDialog(context, error_title, error_message);
						} else {

							result = AppUtils.validateDigits(securityCodeInput.getText().toString(), true, 0, 4);
							if (result != 0) {
								error_title = getString(R.string.error_validation_credit_security_code_title);
								error_message = getString(R.string.error_validation_credit_security_code_message);
								AppUtils.showAlertDialog(context, error_title, error_message);
							} else {

								// Read again here rather than reused from onCreateView, so it
								// reflects the preference at the moment of the tap.
								boolean setup_done = AppUtils.getBooleanPref(context, "SP_SETUP_DONE", false);

								if (!setup_done) {
									AppUtils.trackContentSelect(context, "title", "tap", "000_restore_send_tap");
								} else {
									AppUtils.trackContentSelect(context, "mile_recovery", "tap", "006_mile_restore");
								}

								TextView contentView = new TextView(context);
								contentView.setText("復元注意事項をすべて確認の上、\nアカウントを復元しますか？");
								contentView.setPadding(30, 80, 30, 80);
								contentView.setGravity(Gravity.CENTER);
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setCancelable(true);
								builder.setView(contentView);

								final boolean finalSetup_done = setup_done;

								// 復元する
								builder.setPositiveButton("復元する", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// A device without SP_SETUP_DONE is registered first.
										// addUserInfo continues to requestCardAuthInfo only if
										// registration succeeds.
										if (!finalSetup_done) {
											addUserInfo();
										} else {
											requestCardAuthInfo();
										}
									}
								});

								// キャンセル
								builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});

								builder.show();
							}
						}
					}
				}

				buttonRecovery.setEnabled(true);
				buttonRecovery.setClickable(true);
			}
		});
		return rootView;
	}

	// インジケータを表示して共通APIのcard_auth_infoを呼び出す
	private void requestCardAuthInfo() {
		// Skips creating an indicator when one is already up, for example when called from
		// addUserInfo's success path, so only one dialog is shown.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("読み込み中…");
			progressDialog.show();
		}

		final Map<String, String> headers = new HashMap<>();
		headers.put("x-uuid", AppUtils.getUuid(context));
		headers.put("x-access-token", AppUtils.getAccessToken(context));

		// Sent as the data form field. Nothing is added to it, so the field carries {}.
		final JSONObject jsonObject = new JSONObject();

		final String URL = "https://api.example/other/card_auth_info";

		// Method 1 is Volley's POST, so the form parameters from getParams below become the body.
		// getHeaders merges the default headers with the uuid and access token.
		RequestManager.getInstance(context).addRequest(
				new StringRequest(1, URL, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtil.logDebug("volleySuccess", "URL=" + URL);
						LogUtil.logDebug("response", response);

						try {
							JSONObject jsonObject = new JSONObject(response);
							int statusCode = jsonObject.getJSONObject("return_info").getInt("status_code");

							// Only status_code 2000 continues. Its card_auth_info supplies the
							// tokenization endpoint and key that requestCardToken reads, and
							// card_hash_info is passed on for computeCardHash. The progress dialog
							// stays showing for the next step.
							if (statusCode == 2000) {

								JSONObject card_auth_info = jsonObject.getJSONObject("card_auth_info");
								JSONObject card_hash_info = jsonObject.getJSONObject("card_hash_info");

								requestCardToken(card_auth_info, card_hash_info);

							} else {
								// For 5031, the maintenance URL comes from display_error, and
								// dismissing the maintenance dialog retries this call. This branch
								// does not dismiss the progress dialog, and the retry reuses it if
								// it is still showing.
								if (statusCode == 5031) {
									String maintenanceUrl = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("url");
									displayMaintenanceDialog(maintenanceUrl, new DialogHelper.DismissListener() {
										@Override
										public void onDismiss(DialogInterface dialog) {
											requestCardAuthInfo();
										}
									});
								} else {
									LogUtil.logDebug("statusCode", String.valueOf(statusCode));

									// Any other code shows the server-supplied title and message
									// and ends the chain.
									String title = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("title");
									String message = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("message");
									AppUtils.showAlertDialog(context, title, message);

									if (progressDialog != null && progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
								}
							}
						} catch (JSONException e) {
							// A body that is not JSON, or that lacks any field read above,
							// including display_error, lands here and is reported as a network
							// error.
							e.printStackTrace();

							AppUtils.showNetworkError(context);

							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.logDebug("volleyError", "URL=" + URL);
						AppUtils.showNetworkError(context);

						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
				}) {
					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						Map<String, String> h = new HashMap<>();
						// Default headers go in first, so the uuid and token entries override any
						// header with the same name.
						h.putAll(super.getHeaders());
						h.putAll(headers);
						return h;
					}

					@Override
					protected Map<String, String> getParams() {
						Map<String, String> paramsMap = new HashMap<>();
						paramsMap.put("data", jsonObject.toString());
						return paramsMap;
					}
				});
	}

	// トークンを取得する
	// トークン取得のインジケータを表示
	private void requestCardToken(JSONObject cardAuthInfoObject, final JSONObject cardHashInfoObject) {

		// Normally the indicator is still showing from requestCardAuthInfo. A new one is created
		// only if it was dismissed in between, for example by onPause.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("読み込み中…");
			progressDialog.show();
		}

		try {
			final JSONObject jsonObject = new JSONObject();

			// getString throws if token_api_url or token_api_key is missing. The outer catch then
			// passes a failure to updateUserAccount without queuing any token request.
			String token_api_url = cardAuthInfoObject.getString("token_api_url");

			jsonObject.put("token_api_key", cardAuthInfoObject.getString("token_api_key"));
			jsonObject.put("card_number",cardNumberInput.getText().toString());
			jsonObject.put("card_expire", AppUtils.formatDatePair(expireMonthInput.getText(), expireYearInput.getText()));
			jsonObject.put("security_code", securityCodeInput.getText().toString());
			jsonObject.put("lang", "ja");

			// This request posts a JSON body rather than form parameters, because getBody and
			// getBodyContentType are overridden below.
			RequestManager.getCachedInstance(context).addCachedRequest(
					new StringRequest(1, token_api_url, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							LogUtil.logDebug("response", response);

							Map<String, String> tokenResult;
							try {

								JSONObject jsonObject = new JSONObject(response);
								tokenResult = new HashMap<>();

								// The token stays empty unless status is exactly success. Status
								// and message are copied whatever their value, so a response
								// missing either field falls into the catch.
								String cardOneTimeToken = "";

								if (jsonObject.getString("status").equals("success")) {
									cardOneTimeToken = jsonObject.getString("token");
								}

								tokenResult.put("status", jsonObject.getString("status"));
								tokenResult.put("message", jsonObject.getString("message"));
								tokenResult.put("card_one_time_token", cardOneTimeToken);

							} catch (JSONException e) {
								// A parse failure becomes a failure map with the same three keys,
								// so updateUserAccount can read every outcome the same way.
								String exceptionMessage = LogUtil.describeException(e, "トークンの取得に失敗しました。");

								tokenResult = new HashMap<>();
								tokenResult.put("status", "failure");
								tokenResult.put("message", exceptionMessage);
								tokenResult.put("card_one_time_token", "");
							}

							// ハッシュ値を作成
							Map<String, String> hashResult = AppUtils.computeCardHash(cardNumberInput.getText(), cardHashInfoObject);

							// Token failures do not stop the chain; update_account2 receives them
							// with status failure.
							updateUserAccount(tokenResult, hashResult);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {

							// Network errors are turned into the same failure map with an empty
							// token as parse failures.
							String message = LogUtil.describeCaller(error, "トークンの取得に失敗しました。");

							Map<String, String> tokenResult = new HashMap<>();
							tokenResult.put("status", "failure");
							tokenResult.put("message", message);
							tokenResult.put("card_one_time_token", "");

							// ハッシュ値を作成
							Map<String, String> hashResult = AppUtils.computeCardHash(cardNumberInput.getText(),
									cardHashInfoObject);

							updateUserAccount(tokenResult, hashResult);
						}
					}) {
						@Override
						public byte[] getBody() {
							return jsonObject.toString().getBytes();
						}

						@Override
						public String getBodyContentType() {
							return "application/json";
						}
					});
		} catch (JSONException e) {
			// Reached before any request is queued, so in this case updateUserAccount runs
			// synchronously inside requestCardToken.
			String message = LogUtil.describeException(e, "トークンの取得に失敗しました。");

			Map<String, String> tokenResult = new HashMap<>();
			tokenResult.put("status", "failure");
			tokenResult.put("message", message);
			tokenResult.put("card_one_time_token", "");

			// ハッシュ値を作成
			Map<String, String> hashResult = AppUtils.computeCardHash(cardNumberInput.getText(),
					cardHashInfoObject);

			updateUserAccount(tokenResult, hashResult);
		}
	}

	// トークンを元に共通APIのupdate_account2を呼び出す
	private void updateUserAccount(Map<String, String> tokenResult, Map<String, String> hashResult) {

		// インジケータを表示する
		if (progressDialog == null || !progressDialog.isShowing()) {
			// An indicator is created only if none is showing, for example after onPause dismissed
			// it, or on a maintenance retry after UpdateAccountCallback dismissed it.
			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("読み込み中…");
			progressDialog.show();
		}

		final Map<String, String> headers = new HashMap<>();
		headers.put("x-uuid", AppUtils.getUuid(context));
		headers.put("x-access-token", AppUtils.getAccessToken(context));

		// The status sent is success only when both maps report success. Otherwise the token
		// message is used when the token status is failure, and the hash message in every other
		// case. For example, token success with hash failure sends the hash message, and so does a
		// token status such as error.
		String status = "success";
		String message = "処理が正常に終了しました。";
		if (tokenResult.get("status").equals("success") && hashResult.get("status").equals("success")) {
			;
		} else {
			status = "failure";
			if (tokenResult.get("status").equals("failure")) {
				message = tokenResult.get("message");
			} else {
				message = hashResult.get("message");
			}
		}

		final JSONObject jsonObject = new JSONObject();
		try {
			JSONObject appInputInfo = new JSONObject();
			appInputInfo.put("status", status);
			appInputInfo.put("message", message);
			appInputInfo.put("card_one_time_token", tokenResult.get("card_one_time_token")); // トークン返却されていれば
			appInputInfo.put("gamen_id", Screen.GAMEN_CARD_FUKUGEN.getValue());
			jsonObject.put("app_input_info", appInputInfo);

			JSONObject userLinkMaster = new JSONObject();

			// 4桁未満なら先頭を0で埋める
			StringBuffer sb = new StringBuffer();
			for(int i = cardNumberInput.getText().length(); i < 4; i++){
				sb.append("0");
			}
			sb.append(cardNumberInput.getText());
			String csb = sb.toString();
			// For example, 123 is padded to 0123, 4111111111111111 gives 1111, and an empty field
			// gives 0000.
			String last4 = csb.substring(csb.length()-4);

			userLinkMaster.put("credit_card_no_hash", hashResult.get("credit_card_no_hash")); //カード番号（ハッシュ値）
			userLinkMaster.put("credit_card_no_last4digits", last4); //カード番号（末尾4文字）
			jsonObject.put("user_link_master", userLinkMaster);
		} catch (JSONException e) {
			// A JSON error here is only printed. The request still goes out with whatever had been
			// added before the failure.
			e.printStackTrace();
		}

		final String URL = "https://api.example/user/update_account2";

		// Success is handled by UpdateAccountCallback, which keeps the same token and hash maps so
		// a maintenance retry can resend them.
		RequestManager.getInstance(context).addRequest(
				new StringRequest(1, URL, new UpdateAccountCallback(this, tokenResult, hashResult), new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.logDebug("volleyError", "URL=" + URL);

						AppUtils.showNetworkError(context);

						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
				}) {
					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						Map<String, String> h = new HashMap<>();
						h.putAll(super.getHeaders());
						h.putAll(headers);
						return h;
					}

					@Override
					protected Map<String, String> getParams() {
						Map<String, String> paramsMap = new HashMap<>();
						paramsMap.put("data", jsonObject.toString());
						return paramsMap;
					}
				});
	}

	// 共通APIのadd_infoを呼び出す
	private void addUserInfo() {
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("読み込み中…");
			progressDialog.show();
		}

		// No uuid or token headers are added here, unlike the other calls; the response is what
		// supplies both values.
		final Map<String, String> headers = new HashMap<>();

		final JSONObject jsonObject = new JSONObject();
		try {
			JSONObject userMaster = new JSONObject();
			userMaster.put("device_type", 1);
			jsonObject.put("user_master", userMaster);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final String URL = "https://api.example/user/add_info";

		RequestManager.getInstance(context).addRequest(
				new StringRequest(1, URL, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtil.logDebug("volleySuccess", "URL=" + URL);
						LogUtil.logDebug("response", response);

						try {
							JSONObject jsonObject = new JSONObject(response);
							int statusCode = jsonObject.getJSONObject("return_info").getInt("status_code");

							if (statusCode == 2000) {
								String uuid = jsonObject.getJSONObject("user_master").getString("uuid");
								String device_access_token = jsonObject.getJSONObject("user_master").getString("device_access_token");

								// The saves come before fetchUserInfo and requestCardAuthInfo,
								// which build their x-uuid and x-access-token headers at call
								// time.
								AppUtils.saveString(context, "SP_UUID", uuid);
								AppUtils.saveString(context, "SP_ATOKEN", device_access_token);

								// fetchUserInfo is queued independently of the card chain and
								// never touches the progress dialog.
								fetchUserInfo();

								requestCardAuthInfo();

							} else {
								if (statusCode == 5031) {
									String maintenanceUrl = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("url");
									displayMaintenanceDialog(maintenanceUrl, new DialogHelper.DismissListener() {
										@Override
										public void onDismiss(DialogInterface dialog) {
											// Retrying after maintenance repeats registration. The
											// progress dialog was not dismissed in this branch, so
											// the retry reuses it if it is still showing.
											addUserInfo();
										}
									});
								} else {
									LogUtil.logDebug("statusCode", String.valueOf(statusCode));

									String title = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("title");
									String message = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("message");
									AppUtils.showAlertDialog(context, title, message);

									if (progressDialog != null && progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();

							AppUtils.showNetworkError(context);

							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.logDebug("volleyError", "URL=" + URL);

						AppUtils.showNetworkError(context);

						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
				}) {
					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						Map<String, String> h = new HashMap<>();
						h.putAll(super.getHeaders());
						h.putAll(headers);
						return h;
					}

					@Override
					protected Map<String, String> getParams() {
						Map<String, String> paramsMap = new HashMap<>();
						paramsMap.put("data", jsonObject.toString());
						return paramsMap;
					}
				});
	}

	// 共通APIのinfo2を呼び出す
	private void fetchUserInfo() {

		final Map<String, String> headers = new HashMap<>();
		headers.put("x-uuid", AppUtils.getUuid(context));
		headers.put("x-access-token", AppUtils.getAccessToken(context));

		final JSONObject jsonObject = new JSONObject();
		try {
			JSONObject userMaster = new JSONObject();
			userMaster.put("device_type", DeviceType.DEVICE_ANDROID.getValue());
			userMaster.put("app_version", AppUtils.getAppVersionName(context));
			jsonObject.put("user_master", userMaster);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final String URL = "https://api.example/user/info2";

		RequestManager.getInstance(context).addRequest(
				new StringRequest(1, URL, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtil.logDebug("volleySuccess", "URL=" + URL);
						LogUtil.logDebug("response", response);

						try {
							JSONObject jsonObject = new JSONObject(response);
							int statusCode = jsonObject.getJSONObject("return_info").getInt("status_code");
							if (statusCode == 2000) {
								// optInt yields 0 when for_display_user_id is absent, and that 0
								// is saved.
								int for_display_user_id = jsonObject.getJSONObject("user_master").optInt("for_display_user_id");
								AppUtils.saveInt(context, "SP_FOR_DISPLAY_USER_ID", for_display_user_id);
							} else {
								if (statusCode == 5031) {
									String maintenanceUrl = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("url");
									displayMaintenanceDialog(maintenanceUrl, new DialogHelper.DismissListener() {
										@Override
										public void onDismiss(DialogInterface dialog) {
											// After maintenance this call is not retried. It calls
											// selectMypageTab when the fragment is hosted by
											// TopActivity.
											if (CreditCardRecoveryFragment.this.getActivity() instanceof TopActivity) {
												((TopActivity) CreditCardRecoveryFragment.this.getActivity()).selectMypageTab();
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
							// Errors here show alerts but leave the progress dialog alone, since
							// the request steps manage it.
							e.printStackTrace();

							AppUtils.showNetworkError(context);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.logDebug("volleyError", "URL=" + URL);

						AppUtils.showNetworkError(context);
					}
				}) {
					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						Map<String, String> h = new HashMap<>();
						h.putAll(super.getHeaders());
						h.putAll(headers);
						return h;
					}

					@Override
					protected Map<String, String> getParams() {
						Map<String, String> paramsMap = new HashMap<>();
						paramsMap.put("data", jsonObject.toString());
						return paramsMap;
					}
				});
	}

	/**
	 * Success listener for update_account2. It is a static class holding the fragment and both
	 * result maps, so it and its nested listeners reach the fragment's dialog, context and
	 * updateUserAccount through that reference.
	 */
	static class UpdateAccountCallback implements Response.Listener<String> {
		final CreditCardRecoveryFragment	fragment;
		final Map 						tokenResult;
		final Map 						hashResult;

		UpdateAccountCallback(final CreditCardRecoveryFragment creditCardRecoveryFragment, final Map tokenResult, final Map hashResult) {
			fragment = creditCardRecoveryFragment;
			this.tokenResult = tokenResult;
			this.hashResult = hashResult;
		}

		@Override
		public void onResponse(final String response) {
			LogUtil.logDebug("volleySuccess", "URL=https://api.example/user/update_account2");
			LogUtil.logDebug("response", response);

			// The indicator is dismissed before any branch runs, so a maintenance retry creates a
			// fresh one in updateUserAccount.
			if ((fragment.progressDialog != null) && fragment.progressDialog.isShowing()) fragment.progressDialog.dismiss();

			try {
				final JSONObject jsonObject = new JSONObject(response);
				final int statusCode = jsonObject.getJSONObject("return_info").getInt("status_code");

				if (statusCode == 2000) {
					// Setup is marked done, and the returned uuid and token replace the stored
					// ones before fetchUserInfo builds its headers.
					AppUtils.saveBoolean(fragment.context, "SP_SETUP_DONE",   true);
					final String uuid =  jsonObject.getJSONObject("user_master").getString("uuid");
					final String property = jsonObject.getJSONObject("user_master").getString("device_access_token");
					AppUtils.saveString(fragment.context, "SP_UUID",   uuid);
					AppUtils.saveString(fragment.context, "SP_ATOKEN",  property);
					fragment.fetchUserInfo();

					Analytics.getInstance().setUserProperty("user_uuid", uuid);

					// 記事一覧の最終取得時刻をリセット
					for(int i=0; i<= Category.values().length; ++i) {

						// The loop runs from 0 through Category.values().length inclusive. With 5
						// categories it zeroes SP_LAST_TIME_ARTICLE_LIST0 through
						// SP_LAST_TIME_ARTICLE_LIST5, six keys in all.
						final String SP_LAST_TIME_ARTICLE_LIST = "SP_LAST_TIME_ARTICLE_LIST" + i;
						AppUtils.saveLong(fragment.context, SP_LAST_TIME_ARTICLE_LIST, 0L);
					}

					final TextView messageView = new TextView(fragment.context);
					messageView.setText("マイルを復元しました。");
					messageView.setPadding(30, 80, 30, 80);
					messageView.setGravity(Gravity.CENTER);
					final AlertDialog.Builder builder  = new AlertDialog.Builder(fragment.context);
					// Not cancelable, so the user can only leave through OK, which finishes the
					// activity.
					builder.setCancelable(false);
					builder.setView(messageView);
					builder.setPositiveButton("OK", new UpdateAccountCallback.FinishOnClickListener(this));

					final AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					if (statusCode == 5031) {
						final String maintenanceUrl = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("url");
						// Dismissing the maintenance dialog resends update_account2 with the same
						// token and hash rather than requesting a new token.
						fragment.displayMaintenanceDialog(maintenanceUrl, new UpdateAccountCallback.RetryClickListener(this));
					} else {
						LogUtil.logDebug("statusCode", String.valueOf(statusCode));

						final String title = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("title");
						final String message = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("message");
						AppUtils.showAlertDialog(fragment.context, title, message);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();

				AppUtils.showNetworkError(fragment.context);
			}
		}

		static class FinishOnClickListener implements DialogInterface.OnClickListener {
			final 	UpdateAccountCallback	callback;

			FinishOnClickListener(final UpdateAccountCallback updateAccountCallback) {
				callback = updateAccountCallback;
			}

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
				// Result code 200 is returned to the caller of this activity, which then finishes
				// with a slide-down exit animation.
				callback.fragment.getActivity().setResult(200, null);
				callback.fragment.getActivity().finish();
				callback.fragment.getActivity().overridePendingTransition(0, R.anim.activity_slide_down_out);
			}
		}

		static class RetryClickListener implements DialogHelper.DismissListener {
			final 	UpdateAccountCallback	callback;

			RetryClickListener(final UpdateAccountCallback updateAccountCallback) {
				callback = updateAccountCallback;
			}

			@Override
			public void onDismiss(final DialogInterface dialog) {
				// Reuses the maps captured when the callback was built, so the retry sends the
				// same status, message, token and hash as the first attempt.
				callback.fragment.updateUserAccount(callback.tokenResult, callback.hashResult);
			}
		}
	}



}
