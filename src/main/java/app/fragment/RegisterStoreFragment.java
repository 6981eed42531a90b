/*
 * Shows a list of yakata for the user to mark as frequently used, uploads those marks and then
 * closes the host activity. On view creation it checks Play Services; if they are available it
 * builds a location client that onResume connects and onPause disconnects, and each connection
 * fetches the list with the last known location or fixed coordinates. YakataListListener handles
 * the list response: it fills the ListView adapter, shows an error, or opens a maintenance dialog
 * whose dismissal repeats the fetch. The register button sends the checked items one request at a
 * time and closes the screen when none remain; skip closes it at once.
 */
package app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.RegisterStoreListAdapter;
import app.dialog.DialogHelper;
import app.model.Yakata;
import app.util.AppUtils;
import app.util.LogUtil;
import app.util.RequestManager;

import jp.ne.brinonex.R;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationServices;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import com.google.android.gms.common.api.GoogleApiClient;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterStoreFragment extends BaseFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Set from getActivity() in onCreateView; the showUpdatePlayServicesDialog handlers cast it to
	 * Activity to finish it.
	 */
	private Context context;
	/**
	 * Holds the RegisterStoreListAdapter once YakataListListener sets it; until then the register
	 * button does nothing.
	 */
	private ListView listView;
	private final FusedLocationProviderApi locationApi = LocationServices.FusedLocationApi;
	/**
	 * Stays null when Play Services are unavailable, so the null checks in onResume and onPause
	 * skip connecting.
	 */
	private GoogleApiClient playServicesClient;
	/**
	 * Shared across the recursive updateFavoriteFlags calls, so a single dialog stays up for the
	 * whole chain of requests.
	 */
	private ProgressDialog progressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		context = getActivity();

		View view = inflater.inflate(R.layout.fragment_register_store, container, false);
		listView = (ListView) view.findViewById(R.id.listview_store);

		TextView registBtn = (TextView) view.findViewById(R.id.button_register);
		TextView skipBtn = (TextView) view.findViewById(R.id.button_skip);

		registBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only items whose frequentUse flag is set are sent, so unchecked items are never
				// uploaded.
				ArrayList<Yakata> favoriteYakatas = new ArrayList<Yakata>();
				RegisterStoreListAdapter adapter = (RegisterStoreListAdapter) listView.getAdapter();
				if (adapter != null) {
					for (int idx = 0; idx < adapter.getCount(); idx++) {
						Yakata yakata = (Yakata) adapter.getItem(idx);
						if (yakata.frequentUse) {
							favoriteYakatas.add(yakata);
						}
					}
					// An empty selection reaches updateFavoriteFlags as an empty list, which
					// closes the screen without sending any request.
					updateFavoriteFlags(favoriteYakatas);
				}
			}
		});
		skipBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishScreen();
			}
		});

		int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
		// 0 equals ConnectionResult.SUCCESS; any other status shows the update dialog and leaves
		// playServicesClient null.
		if (status == 0) {

			// Building does not connect; connection starts in onResume, and onConnected then
			// triggers the list fetch.
			playServicesClient = new GoogleApiClient.Builder(getActivity())
					.addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

		} else {

			showUpdatePlayServicesDialog();
		}

		return view;
	}

	private void fetchYakataList(final Location location) {
		// A local dialog, separate from the field; it is passed to YakataListListener, which
		// dismisses it on success.
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("読み込み中…");
		progressDialog.show();

		final Map<String, String> headers = new HashMap<String, String>();
		headers.put("x-uuid", AppUtils.getUuid(context));
		headers.put("x-access-token", AppUtils.getAccessToken(context));

		final String url = "https://api.example/yakata/list";
		JSONObject dataObject = new JSONObject();
		try {
			JSONObject userObject = new JSONObject();
			// A null location, such as when getLastLocation fails in onConnected, falls back to
			// fixed coordinates so the request is always sent.
			if (location != null) {
				userObject.put("last_checkin_latitude", location.getLatitude());
				userObject.put("last_checkin_longitude", location.getLongitude());
			} else {
				// default coordinates when no location is available
				userObject.put("last_checkin_latitude", 35.681382);
				userObject.put("last_checkin_longitude", 139.766084);
			}
			userObject.put("gamen_id", "frequent");
			dataObject.put("user_master", userObject);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Method 1 is Volley's POST, so getParams below supplies the body as form fields.
		RequestManager.getInstance(context).addRequest(new StringRequest(1, url,
				new YakataListListener(this, progressDialog, location), new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtil.logDebug("volleyError", "URL=" + url);
				AppUtils.showNetworkError(context);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				// Custom headers are added after the base headers, so they override any base
				// header with the same key.
				map.putAll(super.getHeaders());
				map.putAll(headers);
				return map;
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				// The whole JSON payload travels as a single form field named "data".
				map.put("data", dataObject.toString());
				return map;
			}
		});
	}

	@Override
	public void onConnected(Bundle bundle) {
		Location currentLocation = null;
		// getLastLocation may return null or throw SecurityException when location permission is
		// missing; both cases leave currentLocation null.
		try {
			currentLocation = locationApi.getLastLocation(playServicesClient);
		} catch (SecurityException e) {
		}
		// Both branches pass the same value, so fetchYakataList always runs once per connection.
		if (currentLocation != null) {
			fetchYakataList(currentLocation);
		} else {
			fetchYakataList(null);
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		LogUtil.logDebug("onConnectionFailed", "gps");
	}

	@Override
	public void onConnectionSuspended(int cause) {
		LogUtil.logDebug("onConnectionSuspended", "gps");
	}

	private void finishScreen() {

		getActivity().finish();
		// Enter animation 0 means none; only the slide-down exit animation plays.
		getActivity().overridePendingTransition(0, R.anim.activity_slide_down_out);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// sends the first item, then continues with the rest once the request succeeds
	private void updateFavoriteFlags(final ArrayList<Yakata> yakatas) {

		// Ends the chain: reached directly on an empty selection or after the last item succeeds.
		if (yakatas == null || yakatas.size() == 0) {
			finishScreen();
			return;
		}

		// Only the first call creates the dialog; later recursive calls find it still showing and
		// reuse it.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("読み込み中…");
			progressDialog.show();
		}

		final Map<String, String> headers = new HashMap<String, String>();
		headers.put("x-uuid", AppUtils.getUuid(context));
		headers.put("x-access-token", AppUtils.getAccessToken(context));

		final String url = "https://api.example/yakata/update_favorite";
		JSONObject dataObject = new JSONObject();
		try {
			// Each call sends only the head of the list. For three items that means three requests
			// in sequence, then finishScreen on the fourth call.
			Yakata yakata = yakatas.get(0);
			JSONObject userObject = new JSONObject();
			userObject.put("yakata_id", yakata.yakataId);
			// Items here were filtered on frequentUse, so the flag sent is 1 in practice.
			userObject.put("frequent_use_yakata_flag", yakata.frequentUse ? 1 : 0);
			dataObject.put("user_frequent_use_yakata", userObject);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		RequestManager.getInstance(context).addRequest(new StringRequest(1, url,
				new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				LogUtil.logDebug("volleySuccess", "URL=" + url);
				LogUtil.logDebug("response", response);
				// Removing the item that succeeded shrinks the shared list, so the recursive call
				// sends the next one.
				yakatas.remove(0);
				// The dialog is dismissed before the final recursion, which then finds the list
				// empty and closes the screen.
				if (yakatas.size() == 0) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				updateFavoriteFlags(yakatas);
			}
		}, new Response.ErrorListener() {
			// On failure the chain stops and the screen stays open; pressing register again
			// rebuilds the list from the adapter and resends every checked item.
			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtil.logDebug("volleyError", "URL=" + url);
				AppUtils.showNetworkError(context);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.putAll(super.getHeaders());
				map.putAll(headers);
				return map;
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("data", dataObject.toString());
				return map;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (playServicesClient != null) {
			// Because onPause disconnects, each resume reconnects and onConnected fetches the list
			// again.
			playServicesClient.connect();
		}
	}

	@Override
	public void onPause() {
		if (playServicesClient != null && playServicesClient.isConnected()) {
			playServicesClient.disconnect();
		}
		super.onPause();
	}

	/**
	 * Not cancelable, so the user must pick one of the two buttons, and both finish the activity.
	 */
	private void showUpdatePlayServicesDialog() {

		// ダイアログ生成
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// 詳細設定
		builder.setCancelable(false); // キャンセル不可（デフォルトはtrue）
		// メッセージ
		builder.setMessage("Google Play開発者サービスをアップデートして下さい。\nお手数ですが、アップデート完了後に再度SAMPLEアプリを開いて下さい。");

		// 「はい」ボタン
		builder.setPositiveButton("アップデートする", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Opens the Play Services page in the store app before the activity is finished.
				Uri uri = Uri.parse("market://details?id=" + "com.google.android.gms");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				((Activity) context).finish();
			}
		});

		// 「いいえ」ボタン
		builder.setNegativeButton("アプリを終了する", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				((Activity) context).finish();
			}
		});

		// ダイアログ表示
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Static and holding explicit references, so a retry can call back into the fragment with the
	 * same location and the fragment's own progress dialog.
	 */
	static class YakataListListener implements Response.Listener<String> {

		final RegisterStoreFragment fragment;
		final ProgressDialog progressDialog;
		final Location location;

		YakataListListener(RegisterStoreFragment fragment, ProgressDialog progressDialog, Location location) {
			this.fragment = fragment;
			this.progressDialog = progressDialog;
			this.location = location;
		}

		@Override
		public void onResponse(String jsonString) {
			LogUtil.logDebug("volleySuccess", "URL=https://api.example/yakata/list");
			LogUtil.logDebug("response", jsonString);
			// Dismissed first so that any error or maintenance dialog shown below is not hidden
			// behind it.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				JSONObject returnInfoObject = jsonObject.getJSONObject("return_info");
				int statusCode = returnInfoObject.getInt("status_code");

				// Only status 2000 replaces the adapter; every other status leaves the current
				// list unchanged.
				if (statusCode == 2000) {

					JSONArray yakataMasterArray = jsonObject.getJSONArray("yakata_master");
					JSONArray userFrequentUseYakataArray = jsonObject.getJSONArray("user_frequent_use_yakata");
					ArrayList<Yakata> yakataList = Yakata.parseAndCache(
							fragment.context,
							yakataMasterArray,
							userFrequentUseYakataArray,
							Boolean.FALSE,
							"frequent"
							);

					final RegisterStoreListAdapter adapter = new RegisterStoreListAdapter(fragment.context, yakataList);
					fragment.listView.setAdapter(adapter);

				} else if (statusCode == 5031) {

					// The URL comes from return_info.display_error; the retry callback makes
					// closing this dialog start a fresh fetch.
					String url = returnInfoObject.getJSONObject("display_error").getString("url");
					fragment.displayMaintenanceDialog(url, new RetryLocationCallback(this));
				} else {

					// For other statuses the title and message come from the same display_error
					// object; if either is missing, the JSONException branch shows the network
					// error instead.
					LogUtil.logDebug("statusCode", String.valueOf(statusCode));

					String title = returnInfoObject.getJSONObject("display_error").getString("title");
					String msg = returnInfoObject.getJSONObject("display_error").getString("message");

					AppUtils.showAlertDialog(fragment.context, title, msg);
				}
			} catch (JSONException e) {
				// Malformed JSON or a missing key lands here and shows the generic network error.
				e.printStackTrace();
				AppUtils.showNetworkError(fragment.context);
			}
		}

		class RetryLocationCallback implements DialogHelper.DismissListener {

			final YakataListListener listener;

			RetryLocationCallback(YakataListListener listener) {
				this.listener = listener;
			}

			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// Reuses the location from the failed fetch rather than asking for a new one.
				listener.fragment.fetchYakataList(listener.location);
			}

		}
	}

}
