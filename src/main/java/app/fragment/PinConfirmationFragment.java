/*
 * Shows the signed-in user's display ID and PIN, the payment code, and the installed app version
 * compared with the released one. onCreateView inflates the layout and wires several handlers:
 * tap-to-copy on the ID and PIN, a button that drafts both into a mail, a close button and a
 * tappable registration link. It then starts the user-info and release loads, while onResume
 * starts the payment-code load. Each of the three loaders sends the device UUID and access token
 * as headers through RequestManager and shares the one progressDialog field. Each fills its text
 * views from the JSON reply or shows an error or maintenance dialog. Status 5031 re-runs the same
 * loader after the maintenance dialog is dismissed.
 */
package app.fragment;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ne.brinonex.ModalActivity;
import jp.ne.brinonex.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.LogUtil;
import app.util.RequestManager;
import app.dialog.DialogHelper;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

//ID・PINコード確認画面
public class PinConfirmationFragment extends BaseFragment {	
	
	private View rootView;
	private Context context;
	/**
	 * Shared by all three loaders and by onPause. A loader only creates a new dialog when none is
	 * showing, and whichever response or error arrives first dismisses it.
	 */
	private ProgressDialog progressDialog;

	private TextView idText;
	private TextView pinText;
	private TextView versionText;
	private TextView versionCautionText;
	private TextView paymentCodeText;
	private TextView paymentCautionText;
	private LinearLayout paymentCodeLayout;
	
	/**
	 * Wraps the first match of the regular expression pattern in text with a ClickableSpan that
	 * opens ModalActivity. If pattern has no match, start and end both stay 0, so the span covers
	 * the empty range at offset 0. The caller must also give the TextView a LinkMovementMethod, or
	 * taps never reach the span.
	 */
	public SpannableString makeClickableText(String text, String pattern) {
		SpannableString spannableContent = new SpannableString(text);
		// The pattern is compiled as a regex on each call; a literal such as 《登録はこちら》 contains no
		// regex metacharacters, so it matches itself.
		Pattern patternForClickableString = Pattern.compile(pattern);
		Matcher matcher = patternForClickableString.matcher(text);
		int startindex = 0;
		int endindex = 0;
		// Only the first occurrence is used; any later matches stay plain text.
		if (matcher.find()) {
			startindex = matcher.start();
			endindex = matcher.end();
		}
		ClickableSpan span = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				//アクティビティ移動
				Intent intent = new Intent(context, ModalActivity.class);
				intent.putExtra("KEY_MODE", 80);
				intent.putExtra("KEY_EXIT_ANIMATION", 2);
				startActivity(intent);
				// Replaces the default transition: the new activity slides in while this screen
				// stays still underneath.
				getActivity().overridePendingTransition(R.anim.activity_slide_left_in, 
						R.anim.activity_static);
			}
		};
		// The span is set on a new SpannableString that is returned as-is for the caller to place
		// in a TextView.
		spannableContent.setSpan(span, startindex, endindex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		return spannableContent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The hosting activity is kept for the network callbacks, the clipboard and the toasts.
		// The loaders start at the end of this method and in onResume, which runs after
		// onCreateView, so context is set before any of them.
		context = getActivity();
		
		rootView = inflater.inflate(R.layout.fragment_id_pin_confirmation, container, false);
		ImageView closeButton = (ImageView)rootView.findViewById(R.id.button_close);
		idText = (TextView)rootView.findViewById(R.id.textview_id);
		pinText = (TextView)rootView.findViewById(R.id.textview_pin);
		versionText = (TextView)rootView.findViewById(R.id.textview_version);
		versionCautionText = (TextView)rootView.findViewById(R.id.textview_version_caution);
		TextView copyButton = (TextView)rootView.findViewById(R.id.button_copy);
		
		paymentCodeLayout = (LinearLayout)rootView.findViewById(R.id.layout_payment_code);
		paymentCodeText = (TextView)rootView.findViewById(R.id.textview_payment_code);
		paymentCautionText = (TextView)rootView.findViewById(R.id.textview_payment_caution1);
		String text1 = "モールカードWEB決済サービスをご利用される際は「<font color=\"Red\">ID</font>」と「<font color=\"Red\">決済用コード</font>」をショップスタッフにお伝えください。PINコードではモールカードWEB決済サービスをご利用いただけません。";
		// Html.fromHtml turns the font tags into color spans, so the two key words render in red
		// within the caution text.
		Spanned span = Html.fromHtml(text1);
		paymentCautionText.setText(span);
		
		TextView paymentCautionText3 = (TextView)rootView.findViewById(R.id.textview_payment_caution3);
		// Reuses the text already defined in the layout and only makes the 《登録はこちら》 part tappable;
		// if the layout text lacks that marker, the span falls back to offset 0 as described in
		// makeClickableText.
		String text3 = paymentCautionText3.getText().toString();
		paymentCautionText3.setText(makeClickableText(text3, "《登録はこちら》"));
		// Without LinkMovementMethod the TextView does not route taps to ClickableSpan.
		paymentCautionText3.setMovementMethod(LinkMovementMethod.getInstance());
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The enter animation 0 means the screen underneath appears with no animation,
				// while this one slides down as it finishes.
				getActivity().finish();
				getActivity().overridePendingTransition(0,
						R.anim.activity_slide_down_out);
			}
		});
		
		//タップしたらIDをコピー
		idText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Copies the ID view's current text as plain text labelled text_data; until
				// loadUserInfo fills the view, this copies whatever text the layout started with.
				ClipData.Item item = new ClipData.Item(idText.getText());
				String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
				
				ClipData cd = new ClipData(new ClipDescription("text_data", clipDescription), item);
				ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setPrimaryClip(cd);
				
				Toast.makeText(context, "クリップボードにコピーしました。", Toast.LENGTH_SHORT).show();
			}
		});
		
		//タップしたらPINをコピー
		pinText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same copy steps as for the ID, using the PIN view's current text.
				ClipData.Item item = new ClipData.Item(pinText.getText());
				String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
				
				ClipData cd = new ClipData(new ClipDescription("text_data", clipDescription), item);
				ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setPrimaryClip(cd);
				
				Toast.makeText(context, "クリップボードにコピーしました。", Toast.LENGTH_SHORT).show();
			}
		});
		
		//タップしたらIDとPINをメールに送信
		copyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// ACTION_SENDTO with a bare mailto: URI is matched by mail apps; the subject is
				// fixed and the body carries the ID and PIN. If no app handles the intent,
				// startActivity throws ActivityNotFoundException.
				Intent i = new Intent(android.content.Intent.ACTION_SENDTO);
				i.setData(Uri.parse("mailto:"));
				i.putExtra(Intent.EXTRA_SUBJECT, "MALL APP");
				i.putExtra(Intent.EXTRA_TEXT, "ID: " + idText.getText() + "\nPIN: " + pinText.getText());
				
				startActivity(i);
			}
		});
		
		// The user info and release version load once per view creation. The payment code loads
		// separately on every onResume call.
		loadUserInfo();
		loadRelease();
		
		return rootView;
	}
	
	private void loadPinInfo() {
		// Up to three loads can run at once: two from onCreateView and one from onResume. This check
		// makes them share one dialog instead of stacking several.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(context);
			// Not cancelable, so Back does not close it; it goes away only on a response, an error
			// or onPause.
			progressDialog.setCancelable(false);
			progressDialog.setMessage("読み込み中…");
			progressDialog.show();
		}
		
		final String url = "https://pay.mall-app.example/api/payment_user/pin_info";
		
		final Map<String, String> headers = new HashMap<String, String>();
		// The same two headers are sent by all three loaders; getHeaders merges them over Volley's
		// defaults.
		headers.put("x-uuid", AppUtils.getUuid(context));
		headers.put("x-access-token", AppUtils.getAccessToken(context));
		
		final JSONObject jsonBody = new JSONObject();
		
		RequestManager.getInstance(context).addRequest(new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtil.logDebug("volleySuccess", "URL=" + url);
						
						// Dismissed before parsing, so the spinner is gone whether the branches
						// below succeed, open a dialog or throw.
						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
						
						try {
							JSONObject allResponse = new JSONObject(response);
							// Every branch depends on return_info.status_code; if that key is
							// missing, JSONException sends the flow to showNetworkError.
							int statusCode = allResponse.getJSONObject("return_info").getInt("status_code");
							if (statusCode == 2000) {
								String paymentCode = allResponse.getJSONObject("app_payment_user_master").getString("app_payment_pin_cd");
								// org.json's getString turns a JSON null into the text "null", so
								// that text and an empty string both show 未登録.
								if (paymentCode.equals("null") || paymentCode.equals(null) || paymentCode.isEmpty()) {
									paymentCodeText.setText("未登録");
								} else {
									paymentCodeText.setText(paymentCode);
								}
								
							} else if (statusCode == 5031) {
								// The maintenance URL comes from display_error. Dismissing that
								// dialog calls loadPinInfo again, so the request repeats as long
								// as the server keeps answering 5031 and the user keeps
								// dismissing.
								String maintenanceUrl = allResponse.getJSONObject("return_info").getJSONObject("display_error").getString("url");
								
								displayMaintenanceDialog(maintenanceUrl, new DialogHelper.DismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										loadPinInfo();
									}
								});
								
							} else {
								//その他のエラー
								LogUtil.logDebug("statusCode", String.valueOf(statusCode));
								// For other statuses this loader shows the server's own title and
								// message from display_error. loadRelease and loadUserInfo show
								// only the generic network error in this case.
								String title = allResponse.getJSONObject("return_info").getJSONObject("display_error").getString("title");
								String message = allResponse.getJSONObject("return_info").getJSONObject("display_error").getString("message");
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
						LogUtil.logDebug("volleyError", "URL=" + url);
						
						// Volley delivers timeouts and non-2xx HTTP replies here. There is no
						// retry, and the payment-code view keeps its previous text.
						AppUtils.showNetworkError(context);
						
						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				// Defaults go in first, so the x-uuid and x-access-token entries replace any
				// default header with the same name.
				params.putAll(super.getHeaders());
				params.putAll(headers);
				
				return params;
			}
			
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("data", jsonBody.toString());
				
				return params;
			}
		});
	}
	
	/**
	 * Compares the server's published Android version with the installed versionName and shows the
	 * result in versionText and versionCautionText.
	 */
	private void loadRelease() {
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("読み込み中…");
			progressDialog.show();
		}

		final String url = "https://web.mall-app.example/other/release";
		
		final Map<String, String> headers = new HashMap<String, String>();
		headers.put("x-uuid", AppUtils.getUuid(context));
		headers.put("x-access-token", AppUtils.getAccessToken(context));
		
		// jsonBody is never filled, so this POST sends the single form field data with the value
		// {}.
		final JSONObject jsonBody = new JSONObject();
		
		RequestManager.getInstance(context).addRequest(new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtil.logDebug("volleySuccess", "URL=" + url);
						LogUtil.logDebug("response", response);
						
						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
						
						try {
							JSONObject allResponse = new JSONObject(response);
							int statusCode = allResponse.getJSONObject("return_info").getInt("status_code");
							if (statusCode == 2000) {
								// release.android is compared with the installed versionName as
								// exact text, so "1.2" and "1.2.0" count as different.
								String releaseVersion = allResponse.getJSONObject("release").getString("android");
								String versionName = AppUtils.getAppVersionName(context);
								// Equal strings add the （最新版） suffix and hide the caution. Any
								// other value, older or newer than the installed one, shows the
								// caution.
								if (versionName.equals(releaseVersion)) {
									//最新版
									versionName += "（最新版）";
									
									versionCautionText.setVisibility(View.GONE);
								} else {
									versionCautionText.setVisibility(View.VISIBLE);
								}
								
								versionText.setText(versionName);

							} else if (statusCode == 5031) {
								String maintenanceUrl = allResponse.getJSONObject("return_info").getJSONObject("display_error").getString("url");
								
								displayMaintenanceDialog(maintenanceUrl, new DialogHelper.DismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										// Retries the same release check once the maintenance
										// dialog is dismissed.
										loadRelease();
									}
								});
								
							} else {
								//その他のエラー
								LogUtil.logDebug("statusCode", String.valueOf(statusCode));
								// Statuses other than 2000 and 5031 show only the generic network
								// error; display_error is not read here.
								AppUtils.showNetworkError(context);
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
						
						AppUtils.showNetworkError(context);
						
						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.putAll(super.getHeaders());
				params.putAll(headers);
				
				return params;
			}
			
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("data", jsonBody.toString());
				
				return params;
			}
		});
	}

	/**
	 * Fills the ID and PIN views from user_master. These are the same texts that the copy and mail
	 * handlers read later, so those actions reflect the last successful load.
	 */
	private void loadUserInfo() {
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("読み込み中…");
			progressDialog.show();
		}
		
		final String url = "https://web.mall-app.example/user/info2";
		
		final Map<String, String> headers = new HashMap<String, String>();
		headers.put("x-uuid", AppUtils.getUuid(context));
		headers.put("x-access-token", AppUtils.getAccessToken(context));
		
		final JSONObject jsonBody = new JSONObject();
		
		RequestManager.getInstance(context).addRequest(new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtil.logDebug("volleySuccess", "URL=" + url);
						
						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
						
						try {
							JSONObject allResponse = new JSONObject(response);
							int statusCode = allResponse.getJSONObject("return_info").getInt("status_code");
							if (statusCode == 2000) {
								JSONObject userMaster = allResponse.getJSONObject("user_master");
								// for_display_user_id is the value shown and copied as the ID;
								// pin_cd is shown and copied as the PIN.
								String userId = userMaster.getString("for_display_user_id");
								String userPin = userMaster.getString("pin_cd");
								
								idText.setText(userId);
								pinText.setText(userPin);
								
							} else if (statusCode == 5031) {
								String maintenanceUrl = allResponse.getJSONObject("return_info").getJSONObject("display_error").getString("url");
								
								displayMaintenanceDialog(maintenanceUrl, new DialogHelper.DismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										// Retries the user-info load after the maintenance dialog
										// is dismissed, in the same way as the other two loaders.
										loadUserInfo();
									}
								});
								
							} else {
								//その他のエラー
								LogUtil.logDebug("statusCode", String.valueOf(statusCode));
								AppUtils.showNetworkError(context);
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
						
						AppUtils.showNetworkError(context);
						
						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.putAll(super.getHeaders());
				params.putAll(headers);
				
				return params;
			}
			
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("data", jsonBody.toString());
				
				return params;
			}
		});
	}

	@Override
	public void onPause() {
		// Closes any open dialog before the fragment's own onPause, so no progress dialog stays on
		// screen after this point.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every onResume call, so the payment code is refetched each time, not only on the first
		// view.
		loadPinInfo();
	}
}
