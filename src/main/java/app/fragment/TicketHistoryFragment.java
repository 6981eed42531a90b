/*
 * Lists the user's ticket give-and-exchange history and reloads it from the server on every
 * onResume. onResume clears hasHistory and calls loadHistory, which shows a shared progress dialog
 * and POSTs with the device UUID and access token headers. loadHistory then converts the history
 * array with MileHistory.fromJsonArray, writes the entries through FileLogger and rebuilds the
 * list rows with HistoryItemViews.createTicket. After every response, and after a transport error,
 * updateListVisibility shows either the list or the zero-items text based on hasHistory.
 * onCreateView only inflates the layout and records a screen event.
 */
package app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.ne.brinonex.R;
import jp.ne.brinonex.TopActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.MileHistory;
import app.util.AppUtils;
import app.util.FileLogger;
import app.util.LogUtil;
import app.util.RequestManager;
import app.dialog.DialogHelper;
import app.view.HistoryItemViews;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class TicketHistoryFragment extends BaseFragment {
	
	private View rootView;
	private Context context;
	private ProgressDialog progressDialog;
	/**
	 * Becomes true only after a 2000 response with a non-empty history array. onResume resets it to
	 * false before each load.
	 */
	private boolean hasHistory;
	private FragmentCallback listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// onResume runs after onCreateView, so the hosting activity is stored here before
		// loadHistory first uses it.
		context = getActivity();
		
		rootView = inflater.inflate(R.layout.fragment_ticket_history_list, container, false);
		
		// Recorded once per view creation, not on each resume.
		AppUtils.trackContentSelect(context, "ticket_history", "screen", null);
		
		return rootView;
	}
	
	private void loadHistory() {
		// Reuses a dialog that is already showing instead of stacking a second one.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("読み込み中…");
			progressDialog.show();
		}
		
		final String url = "https://web.mall-app.example/user/give_and_exchange_history";
		
		final Map<String, String> headers = new HashMap<String, String>();
		headers.put("x-uuid", AppUtils.getUuid(context));
		headers.put("x-access-token", AppUtils.getAccessToken(context));
		
		// Never filled, so the POST form field data is sent as {}.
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
								//履歴情報取得成功
								JSONArray historyList = allResponse.getJSONArray("history");
								
								//加工
								ArrayList<MileHistory> history = MileHistory.fromJsonArray(historyList, 6);
								
								// The converted entries are passed to FileLogger before they are
								// drawn, in list order.
								FileLogger.writeEntries(history);
								
								//画面反映
								LinearLayout layout = (LinearLayout)rootView.findViewById(R.id.layout_ticket_history_list);
								// Clears the rows from the previous load so a repeat onResume call does
								// not duplicate them.
								layout.removeAllViews();
								for (int i = 0; i < history.size(); i++) {
									MileHistory h = history.get(i);
									layout.addView(HistoryItemViews.createTicket(context, h));
								}
								
								// The flag follows the raw JSON array's length, while the rows are
								// drawn from the converted list.
								if (historyList.length() > 0) {
									hasHistory = true;
								}
								
							} else if (statusCode == 5031) {
								String maintenanceUrl = allResponse.getJSONObject("return_info").getJSONObject("display_error").getString("url");
								
								displayMaintenanceDialog(maintenanceUrl, new DialogHelper.DismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										// There is no retry here. Dismissing the maintenance
										// dialog calls selectMypageTab when the host is
										// TopActivity and does nothing otherwise.
										if (TicketHistoryFragment.this.getActivity() instanceof TopActivity) {
											((TopActivity)TicketHistoryFragment.this.getActivity()).selectMypageTab();
										}
									}
								});
								
							} else {
								//その他のエラー
								LogUtil.logDebug("statusCode", String.valueOf(statusCode));
								// If display_error lacks title or message, the JSONException path
								// shows the network error instead.
								String title = allResponse.getJSONObject("return_info").getJSONObject("display_error").getString("title");
								String message = allResponse.getJSONObject("return_info").getJSONObject("display_error").getString("message");
								AppUtils.showAlertDialog(context, title, message);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							AppUtils.showNetworkError(context);
						} finally {
							// Runs after the success, maintenance, server-error and parse-failure
							// paths alike. On every path except success, hasHistory is still false
							// from onResume.
							updateListVisibility();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
						
						LogUtil.logDebug("volleyError", "URL=" + url);
						
						// hasHistory is still false from onResume, so a failed request shows the
						// zero-items text.
						updateListVisibility();
						
						AppUtils.showNetworkError(context);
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
	 * Toggles the list and the zero-items text as a pair, so exactly one of them is visible.
	 */
	private void updateListVisibility() {
		LinearLayout layout = (LinearLayout)rootView.findViewById(R.id.layout_ticket_history_list);
		TextView zeroText = (TextView)rootView.findViewById(R.id.textview_ticket_history_zero);
		if (hasHistory) {
			zeroText.setVisibility(View.GONE);
			layout.setVisibility(View.VISIBLE);
		} else {
			layout.setVisibility(View.GONE);
			zeroText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onPause() {
		// No spinner stays up while the fragment is paused; a response that arrives later still
		// updates the list.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reset before each load, so a failed or empty reload shows the zero-items text rather
		// than the rows from the previous load.
		hasHistory = false;
		loadHistory();
	}
	
	public void setListener(FragmentCallback listener) {
		this.listener = listener;
	}
}
