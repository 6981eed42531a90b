/*
 * Shows one staff message thread: the top notice, a payment button whose state follows the
 * notice's flags, and a list of replies. onCreateView reads the mode and thread id from the
 * arguments and binds the views. onResume then either calls fetchDetail or, when there is no
 * thread id, shows a dialog that closes the screen. A successful fetch fills the views and at once
 * calls updateThreadReadStatus, whose reply ReadStatusResponseListener handles. Both requests
 * share the progressDialog field; the listeners reach it, the context and the retry through the
 * package-private methods at the end.
 */
package app.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.ne.brinonex.ModalActivity;
import jp.ne.brinonex.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import app.model.MessageThread;
import app.adapter.ReplyListAdapter;
import app.util.AppUtils;
import app.util.LogUtil;
import app.util.RequestManager;
import app.dialog.DialogHelper;

// スタッフメッセージ詳細画面
public class StaffMessageDetailFragment extends BaseFragment {
	
	/**
	 * Compared by equals with MessageThread's string fields, so only the exact text "1" matches.
	 * The first decides whether the payment button is shown, the second whether payment counts as
	 * complete.
	 */
	private final String visibleFlagValue = "1";
	private final String enabledFlagValue = "1";
	
	/**
	 * Read from the arguments (getInt gives 0 when the key is absent) and passed into the
	 * MessageThread built from the top notice.
	 */
	private int messageMode;
	/**
	 * Null when the argument is missing, and onResume then sends no request. It is also the
	 * thread_id in the body of both requests.
	 */
	private String threadId;
	
	private Context context;
	private View rootView;
	/**
	 * Holds the most recent dialog; fetchDetail, updateThreadReadStatus, their listeners,
	 * ReadStatusResponseListener via getProgressDialog, and onDestroyView all use it.
	 */
	private ProgressDialog progressDialog;
	
	private TextView titleText;
	private TextView shopNameText;
	private TextView dateTimeText;
	private TextView messageText;
	private TextView paymentButton;
	
	private LinearLayout repliesLayout;
	private ListView repliesListView;
	/**
	 * Replaced by a new adapter on every successful fetch that has replies.
	 */
	private ReplyListAdapter replyAdapter;
	
	private void fetchDetail() {
		if(progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("読み込み中…");
			progressDialog.show();
		}
		
		Map<String, String> headers = new HashMap<>();
		headers.put("x-uuid", AppUtils.getUuid(context));
		headers.put("x-access-token", AppUtils.getAccessToken(context));
		
		// Builds {"user_notice":{"thread_id":...}}; if put throws, the exception is only printed
		// and the request is still sent.
		JSONObject data = new JSONObject();
		try{
			JSONObject userNotice = new JSONObject();
			userNotice.put("thread_id", threadId);
			data.put("user_notice",userNotice);
		}catch(JSONException e){
			e.printStackTrace();
		}		
		
		RequestManager.getInstance(context).addRequest(
				new StringRequest(Method.POST, 
						"https://pay.mall-app.example/api/payment_notice/info_detail", 
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								LogUtil.logDebug("volleySuccess", "URL=https://pay.mall-app.example/api/payment_notice/info_detail");
								LogUtil.logDebug("response", response);
		 
								// Dismissed first, so the read-status call below finds no dialog
								// showing and opens a new one for its own request.
								if (progressDialog != null && progressDialog.isShowing()){
									progressDialog.dismiss();
								}
								
								try {
									JSONObject jsonInfo = new JSONObject(response);
									JSONObject returnInfo = jsonInfo.getJSONObject("return_info"); 
									int statusCode = returnInfo.getInt("status_code");
									
									if (statusCode == 2000) {
										// The opt methods return null for a missing key instead of
										// throwing, so either part may be absent; both are
										// null-checked below.
										JSONObject topInfo = jsonInfo.optJSONObject("notice");
										JSONArray replies = jsonInfo.optJSONArray("replys");

										// A missing or empty notice leaves the header texts and
										// the payment button as they already were.
										if(topInfo != null && topInfo.length() > 0) {
											MessageThread topMessage = new MessageThread(topInfo, messageMode);

											// Runs on every successful fetch, including each
											// refetch on resume, before the views are filled.
											updateThreadReadStatus(topMessage.messageId);

											titleText.setText(topMessage.threadTitle);
											shopNameText.setText(topMessage.shopName + "　" + topMessage.shopLabel);
											dateTimeText.setText(topMessage.topSendDatetime);
											messageText.setText(topMessage.message);
											
											if(topMessage.paymentFlag.equals(StaffMessageDetailFragment.this.visibleFlagValue)) {
												paymentButton.setVisibility(View.VISIBLE);
												
												// Checked in order: cancellation, then refund, then
												// completion. A datetime counts as set only if it is
												// non-null, not the literal text "null" and
												// non-empty. For example, a cancel value of "null"
												// with a non-empty refund time gives the refunded
												// label.
												if(topMessage.orderCancelDatetime != null && !"null".equals(topMessage.orderCancelDatetime) && !topMessage.orderCancelDatetime.isEmpty()){
													paymentButton.setEnabled(false);
													paymentButton.setText("キャンセル済み");
												} else if(topMessage.refundDatetime != null && !"null".equals(topMessage.refundDatetime) && !topMessage.refundDatetime.isEmpty()){
													paymentButton.setEnabled(false);
													paymentButton.setText("返金済み");
												} else {
													// Reached only when neither datetime is set; the
													// button is enabled only when paymentCompleted is
													// not exactly "1".
													if(topMessage.paymentCompleted.equals(StaffMessageDetailFragment.this.enabledFlagValue)) {
														paymentButton.setEnabled(false);
														paymentButton.setText("お支払い済み");
													} else {
														paymentButton.setEnabled(true);
														paymentButton.setText("お支払い画面に進む");
													}
												}
											} else {
												paymentButton.setVisibility(View.GONE);
											}
										}

										if(replies != null && replies.length() > 0) {
											repliesLayout.setVisibility(View.VISIBLE);
											// A new adapter replaces the old one. With no replies
											// the adapter is cleared so that old rows are not left
											// on screen.
											ArrayList<MessageThread> threads = MessageThread.fromJsonArray(replies, 2);
											replyAdapter = new ReplyListAdapter(context, threads);
											repliesListView.setAdapter(replyAdapter);
										} else {
											repliesLayout.setVisibility(View.GONE);
											repliesListView.setAdapter(null);
										}
										
									} else if (statusCode == 5031) {
										final String maintenanceImageUrl = returnInfo.getJSONObject("display_error").getString("url");
										
										// Dismissing the maintenance dialog runs fetchDetail again
										// through refreshDetail.
										displayMaintenanceDialog(maintenanceImageUrl, new DialogHelper.DismissListener() {
											@Override
											public void onDismiss(DialogInterface dialog) {
												refreshDetail();
											}
										});
									} else {							
										LogUtil.logDebug("statusCode", String.valueOf(statusCode));
									
										// A missing display_error, title or message throws here,
										// and the catch shows the network error instead of this
										// dialog.
										String errorTitle = jsonInfo.getJSONObject("return_info").getJSONObject("display_error").getString("title");
										String errorMessage = jsonInfo.getJSONObject("return_info").getJSONObject("display_error").getString("message");
										
										TextView messageView = new TextView(context);
										messageView.setText(errorMessage);
										messageView.setPadding(30, 80, 30, 80);
										messageView.setGravity(Gravity.CENTER);
										
										AlertDialog.Builder builder = new AlertDialog.Builder(context);
										// Not cancelable, so OK is the only way out, and OK closes
										// the whole activity rather than leaving an empty detail
										// screen.
										builder.setCancelable(false);
										builder.setTitle(errorTitle);
										builder.setView(messageView);
										builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												
												// finish() comes before overridePendingTransition so
												// that the slide-right exit applies to this finish.
												getActivity().finish();
										        getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
											}
										});
										
										AlertDialog dialog = builder.create();
										dialog.show();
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
								LogUtil.logDebug("volleyError", "URL=https://pay.mall-app.example/api/payment_notice/info_detail");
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
				params.putAll(super.getHeaders());
				params.putAll(headers);
				return params;
			}
		});
	}
	
	/**
	 * Posts the read-status update with the same headers and thread_id body as fetchDetail.
	 * messageId is not put in the body; it goes to ReadStatusResponseListener, which keeps it for
	 * the maintenance retry through callUpdateThreadReadStatus.
	 */
	private void updateThreadReadStatus(final String messageId) {
		
		if(progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("読み込み中…");
			progressDialog.show();
		}

		Map<String, String> headers = new HashMap<>();
		headers.put("x-uuid", AppUtils.getUuid(context));
		headers.put("x-access-token", AppUtils.getAccessToken(context));

		JSONObject data = new JSONObject();
		try{
			JSONObject userNotice = new JSONObject();
			userNotice.put("thread_id", threadId);
			data.put("user_notice",userNotice);
		}catch(JSONException e){
			e.printStackTrace();
		}

		// Success handling lives in ReadStatusResponseListener, which reaches this fragment's
		// dialog and context through the package-private accessors; only the error path is written
		// inline.
		RequestManager.getInstance(context).addRequest(
				new StringRequest(Method.POST,
						"https://pay.mall-app.example/api/payment_notice/update_thread_read_status",
						new ReadStatusResponseListener(this, messageId),
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								LogUtil.logDebug("volleyError", "URL=https://pay.mall-app.example/api/payment_notice/update_thread_read_status");
								// A transport error shows the network error and dismisses the
								// dialog; no retry is scheduled.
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
						// The custom headers are added after Volley's defaults, so they replace
						// any default with the same name.
						params.putAll(super.getHeaders());
						params.putAll(headers);
						return params;
					}
				});
	}

	/**
	 * Used only when no thread id was passed. The builder stays cancelable, so Back can close this
	 * dialog without going through the OK path that finishes the activity.
	 */
	private void showLoadFailedDialog() {
		TextView messageView = new TextView(context);
		messageView.setText("お知らせの読み込みに失敗しました");
		messageView.setPadding(30, 80, 30, 80);
		messageView.setGravity(Gravity.CENTER);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(messageView);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	// このビュー内で利用するProgressDialogを解放。
	@Override
	public void onDestroyView() {
		// Only a dialog still on screen is dismissed; listeners that fire later check isShowing
		// again before they dismiss.
		if (progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from the payment activity fetches again and updates
		// the button state.
		if (threadId != null) {
			fetchDetail();
		} else {
			showLoadFailedDialog();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		context = getActivity();
		rootView = inflater.inflate(R.layout.fragment_staff_message_detail, container, false);
		
        Bundle args = getArguments();
        // getArguments() must be non-null. getInt gives 0 and getString gives null for missing
        // keys.
        messageMode = args.getInt("KEY_MESSAGE_MODE");
        threadId = args.getString("KEY_THREAD_ID");
        
        titleText = (TextView) rootView.findViewById(R.id.text_title);
        shopNameText = (TextView) rootView.findViewById(R.id.text_shop_name);
        dateTimeText = (TextView) rootView.findViewById(R.id.text_datetime);
        messageText = (TextView) rootView.findViewById(R.id.message);
        paymentButton = (TextView) rootView.findViewById(R.id.button_payment);
        
        repliesLayout = (LinearLayout) rootView.findViewById(R.id.layout_replies);
        repliesListView = (ListView) rootView.findViewById(R.id.listview_replies);
		
		TextView backButton = (TextView) rootView.findViewById(R.id.button_back);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
			}
		});
		
		paymentButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				AppUtils.disableViewFor(1000L, paymentButton);

				// The thread id is passed to the modal activity; when that activity finishes, this
				// fragment resumes and fetches again.
				Intent intent = new Intent(getActivity(), ModalActivity.class);
				intent.putExtra("KEY_MODE", 72);
				intent.putExtra("KEY_THREAD_ID", threadId);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
			}
		});
		

		return rootView;
	}

	private void refreshDetail(){
		fetchDetail();
	}

	/**
	 * Package-private hooks for ReadStatusResponseListener and RetryReadStatusListener, which
	 * share this package but cannot reach the private members.
	 */
	void callUpdateThreadReadStatus(String messageId) {
		updateThreadReadStatus(messageId);
	}

	/**
	 * Returns the live field, so callers get whichever dialog was created most recently.
	 */
	ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	Context getHostContext() {
		return context;
	}

}
