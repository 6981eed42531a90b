/*
 * Shows whether the user has a linked card and a registered payment card, each by its last four
 * digits. onCreateView inflates the layout, caches two pairs of alternative layouts and two number
 * fields, and wires the back, introduction and register buttons. onResume then calls
 * fetchLinkInfo, which shows a progress dialog and posts a form request through RequestManager.
 * The success listener reads return_info.status_code and either fills the views, or shows a
 * maintenance dialog whose dismissal fetches again, or shows the server's error. The
 * progressDialog field is shared by fetchLinkInfo, both listeners and onDestroyView.
 */
package app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.ne.brinonex.ModalActivity;
import jp.ne.brinonex.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.DialogHelper;
import app.util.AppUtils;
import app.util.LogUtil;
import app.util.RequestManager;
import ui.payment.BrowserLauncher;
import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

// クレジットカード紐付け情報画面
public class CreditCardInquiryFragment extends BaseFragment {
	
	/**
	 * Set from getActivity() in onCreateView and used by every later dialog, request and tracking
	 * call; the lifecycle runs onCreateView before onResume starts the first fetch.
	 */
	private Context context;
	private View rootView;
	/**
	 * Holds only the most recently created dialog; fetchLinkInfo, both response listeners and
	 * onDestroyView all read it.
	 */
	private ProgressDialog progressDialog;

	/**
	 * After a status 2000 response exactly one of these two is visible, chosen by whether the
	 * linked card's last-four string is non-empty.
	 */
	private LinearLayout cardLinkedLayout;
	private LinearLayout cardUnlinkedLayout;
	
	/**
	 * Same one-of-two rule as the card layouts, driven by the payment card digits instead.
	 */
	private LinearLayout paymentCardRegisteredLayout;
	private LinearLayout paymentCardUnregisteredLayout;
	
	private TextView linkedCardNumberText;
	private TextView registeredPaymentCardNumberText;
	
	private TextView registerCardButton;

	
	// このビュー内で利用するProgressDialogを解放。
	@Override
	public void onDestroyView() {
		// Only a dialog still on screen is dismissed; a listener that fires later checks isShowing
		// again before its own dismiss.
		if (progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, not only the first, so coming back from the registration activity
		// started below reloads the link state.
		fetchLinkInfo();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		context = getActivity();
		rootView = inflater.inflate(R.layout.fragment_credit_card_inquiry, container, false);
		
        // Defaults to 0 when the key is absent; only the value 1 picks the slide-down exit, any
        // other value slides right. getArguments() must be non-null here.
        int exitAnimation = getArguments().getInt("KEY_EXIT_ANIMATION", 0);

    	cardLinkedLayout = (LinearLayout) rootView.findViewById(R.id.layout_card_linked);
    	cardUnlinkedLayout = (LinearLayout) rootView.findViewById(R.id.layout_card_unlinked);
    	
    	paymentCardRegisteredLayout =(LinearLayout) rootView.findViewById(R.id.layout_payment_card_registered);
    	paymentCardUnregisteredLayout =(LinearLayout) rootView.findViewById(R.id.layout_payment_card_unregistered);
    	
    	linkedCardNumberText = (TextView) rootView.findViewById(R.id.text_linked_card_number);
    	registeredPaymentCardNumberText = (TextView) rootView.findViewById(R.id.text_registered_payment_card_number);
		
		TextView backButton = (TextView) rootView.findViewById(R.id.button_back);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish() comes first and overridePendingTransition right after it, which is the
				// order Android needs for the exit animation to apply.
				getActivity().finish();
		        if (exitAnimation == 1) {
		        	getActivity().overridePendingTransition(0, R.anim.activity_slide_down_out);
		        } else {
		        	getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
		        }
			}
		});
		
		TextView paymentIntroductionButton = (TextView) rootView.findViewById(R.id.button_introduction);
		paymentIntroductionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The tap is tracked on every press, before the external browser dialog is
				// requested.
				AppUtils.trackContentSelect(context, "credit_card_link", "tap", "006_site_link");
				
				BrowserLauncher.showExternalBrowserDialog(context, "https://www.mall-shop.example/card/", false);
			}
		});

		registerCardButton = (TextView) rootView.findViewById(R.id.button_register_card);
		registerCardButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				AppUtils.disableViewFor(1000L, registerCardButton);

				// When this activity finishes, the fragment resumes and onResume fetches the link
				// info again.
				Intent intent = new Intent(getActivity(), ModalActivity.class);
				intent.putExtra("KEY_MODE", 101);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
			}
		});

		return rootView;
	}

	private void fetchLinkInfo() {
		// Builds and shows a non-cancelable dialog only when none is showing; if one is already
		// visible it is kept and reused.
		if(progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("読み込み中…");
			progressDialog.show();
		}
		
		// Captured by getHeaders below; the uuid and access token are read once, when this request
		// is built.
		Map<String, String> headers = new HashMap<>();
		headers.put("x-uuid", AppUtils.getUuid(context));
		headers.put("x-access-token", AppUtils.getAccessToken(context));
		
		// Left empty, so getParams sends an empty JSON object as the data form field.
		JSONObject data = new JSONObject();

		RequestManager.getInstance(context).addRequest(
				new StringRequest(Method.POST, 
						"https://web.mall-app.example/user/external_link_info", 
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								LogUtil.logDebug("volleySuccess", "URL=https://web.mall-app.example/user/external_link_info");
								LogUtil.logDebug("response", response);
		 
								// Dismissed before parsing, so every branch below, including a
								// JSONException, starts with no progress dialog showing.
								if (progressDialog != null && progressDialog.isShowing()){
									progressDialog.dismiss();
								}
								
								try {
									JSONObject jsonInfo = new JSONObject(response);
									// getJSONObject and getInt throw JSONException when
									// return_info or status_code is missing; the catch then shows
									// the network error.
									JSONObject returnInfo = jsonInfo.getJSONObject("return_info");
									int statusCode = returnInfo.getInt("status_code");
									
									if (statusCode == 2000) {
										JSONObject userLinkMaster = jsonInfo.getJSONObject("user_link_master");
										
										// optString returns an empty string for a missing key, so
										// an absent field takes the unlinked branch instead of
										// throwing.
										String cardNumber = userLinkMaster.optString("credit_card_no_last4digits");
										String paymentCardNumber = userLinkMaster.optString("payment_credit_card_no_last4digits");
										
										if (cardNumber != null && !cardNumber.isEmpty()) {
											cardLinkedLayout.setVisibility(View.VISIBLE);
											cardUnlinkedLayout.setVisibility(View.GONE);
											// Only the last four digits come from the server; for
											// example "1234" is shown as "●●●● ●●●● ●●●● 1234".
											linkedCardNumberText.setText("●●●● ●●●● ●●●● " + cardNumber);
										} else {
											cardLinkedLayout.setVisibility(View.GONE);
											cardUnlinkedLayout.setVisibility(View.VISIBLE);
											linkedCardNumberText.setText("");
										}
										
										if (paymentCardNumber != null && !paymentCardNumber.isEmpty()) {
											paymentCardRegisteredLayout.setVisibility(View.VISIBLE);
											paymentCardUnregisteredLayout.setVisibility(View.GONE);
											registeredPaymentCardNumberText.setText("●●●● ●●●● ●●●● " + paymentCardNumber);
										} else {
											paymentCardRegisteredLayout.setVisibility(View.GONE);
											paymentCardUnregisteredLayout.setVisibility(View.VISIBLE);
											registeredPaymentCardNumberText.setText("");
										}
										
									} else if (statusCode == 5031) {
										final String maintenanceImageUrl = returnInfo.getJSONObject("display_error").getString("url");
										
										// Dismissing the maintenance dialog calls refreshLinkInfo,
										// which reruns the whole fetch, progress dialog included.
										displayMaintenanceDialog(maintenanceImageUrl, new DialogHelper.DismissListener() {
											@Override
											public void onDismiss(DialogInterface dialog) {
												refreshLinkInfo();
											}
										});
									} else {							
										LogUtil.logDebug("statusCode", String.valueOf(statusCode));
									
										// If display_error, title or message is missing this
										// throws, and the catch shows the generic network error
										// instead.
										String errorTitle = jsonInfo.getJSONObject("return_info").getJSONObject("display_error").getString("title");
										String errorMessage = jsonInfo.getJSONObject("return_info").getJSONObject("display_error").getString("message");
										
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
								LogUtil.logDebug("volleyError", "URL=https://web.mall-app.example/user/external_link_info");
								// A transport failure shows the network error and then dismisses
								// the dialog; no retry is scheduled.
								AppUtils.showNetworkError(context);
								if (progressDialog != null && progressDialog.isShowing()){
									progressDialog.dismiss();
								}
							}
						}) {
							
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("data", data.toString());
				return params;
			}
			
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<>();
				// Volley's default headers go in first and the custom ones second, so on a key
				// clash x-uuid and x-access-token win.
				params.putAll(super.getHeaders());
				params.putAll(headers);
				return params;
			}
		});
	}
	
	private void refreshLinkInfo(){
		fetchLinkInfo();
	}
}
