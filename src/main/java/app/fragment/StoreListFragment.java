/*
 * Lets the user pick frequently used stores from a server list and saves the changes. On view
 * creation it builds a location client when Play services are present, and otherwise shows an
 * update dialog. Each resume connects the client, and onConnected posts the list request with the
 * last known location; ListResponseListener handles the reply. Pressing register works out which
 * stores' flags changed, resets saved article timestamps and posts one favourite update at a time,
 * closing the screen once the queue is empty.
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

import app.adapter.RegisterStoreCheckAdapter;
import app.model.Yakata;
import app.util.AppUtils;
import app.util.Category;
import app.util.LogUtil;
import app.util.RequestManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import jp.ne.brinonex.R;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreListFragment extends BaseFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Set in onCreateView from getActivity(); every request, dialog and the response listener use
     * it, so they all assume the view has already been created.
     */
    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Null when Play services are unavailable, in which case onResume connects nothing and the
     * list is never requested.
     */
    private GoogleApiClient apiClient;
    private ListView storeListView;
    private final FusedLocationProviderApi locationApi = LocationServices.FusedLocationApi;
    /**
     * Stores currently chosen. ListResponseListener fills it with those the server marks as
     * frequently used, and the register button compares it against the adapter items. It stays
     * null until the first successful list response.
     */
    private HashSet<Yakata> selectedItems;

    @Override
    public void onPause() {
        // Disconnect only when connected; onResume connects again, and each successful connection
        // fires onConnected, which requests the list anew.
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                apiClient.disconnect();
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        LogUtil.logDebug("onConnectionSuspended", "gps");
    }

    @Override
    public void onConnected(Bundle rawSavedInstance) {
        // Without location permission getLastLocation throws SecurityException; it is swallowed
        // and location stays null, so the request falls back to the fixed coordinates.
        Location location = null;
        try {
            location = locationApi.getLastLocation(apiClient);
        } catch (SecurityException e) {

        }
        if (location != null) {
            requestYakataList(location);
        } else {
            requestYakataList(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        LogUtil.logDebug("onConnectionFailed", "gps");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View v = inflater.inflate(R.layout.fragment_update_store, container, false);
        storeListView = (ListView) v.findViewById(R.id.listview_store);
        TextView registerButton = (TextView) v.findViewById(R.id.button_register);
        TextView cancelButton = (TextView) v.findViewById(R.id.button_cancel);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before any list response selectedItems is null, and the button simply closes the
                // screen.
                if (selectedItems != null) {
                    // Stores whose favourite flag differs from the loaded state
                    HashSet<Yakata> updateStoreList = new HashSet<Yakata>();
                    if (selectedItems != null) {
                        // First pass queues selected stores whose frequentUse is false; for
                        // example, a ticked store loaded as not frequent is queued.
                        for (Yakata model : selectedItems) {
                            if (!model.frequentUse) {
                                updateStoreList.add(model);
                            }
                        }
                    }
                    RegisterStoreCheckAdapter storeCheckAdapter = (RegisterStoreCheckAdapter) storeListView.getAdapter();
                    if (storeCheckAdapter != null) {
                        // Second pass queues listed stores flagged frequentUse that are no longer
                        // in the selection; contains relies on Yakata's equals and hashCode.
                        for (int i = 0; i < storeCheckAdapter.getCount(); i++) {
                            Yakata model = (Yakata) storeCheckAdapter.getItem(i);
                            if (!selectedItems.contains(model) && model.frequentUse) {
                                updateStoreList.add(model);
                            }
                        }
                    }
                    // Only when something changed are the timestamps reset and updates posted;
                    // returning skips the immediate close, which postFavoriteUpdates performs
                    // after the last update succeeds.
                    if (updateStoreList.size() > 0) {
                        clearArticleTimestamps();
                        postFavoriteUpdates(toItemList(updateStoreList));
                        return;
                    }
                }
                finishWithSlideOut();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSlideOut();
            }
        });
        // The client is only built here; onResume, which runs after onCreateView, makes the first
        // connection.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
            apiClient = new GoogleApiClient.Builder(getActivity()).addApi(LocationServices.API).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
        } else {
            showGooglePlayUpdateDialog();
        }
        return v;
    }

    /**
     * Shows a non-cancellable progress dialog and then posts user_master JSON with coordinates and
     * the screen id, sent as the form field "data" with uuid and access-token headers. The dialog
     * is local: ListResponseListener dismisses it on success, and the error listener below
     * dismisses it on failure.
     */
    private void requestYakataList(Location location) {
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setCancelable(false);
        progress.setMessage("読み込み中…");
        progress.show();
        Map<String, String> headerParams = new HashMap<>();
        headerParams.put("x-uuid", AppUtils.getUuid(context));
        headerParams.put("x-access-token", AppUtils.getAccessToken(context));
        final JSONObject parameters = new JSONObject();
        try {
            JSONObject userMasterJSON = new JSONObject();
            if (location != null) {
                userMasterJSON.put("last_checkin_latitude", location.getLatitude());
                userMasterJSON.put("last_checkin_longitude", location.getLongitude());
            } else {
                // Fixed fallback position when no location is known
                userMasterJSON.put("last_checkin_latitude", 35.681382);
                userMasterJSON.put("last_checkin_longitude", 139.766084);
            }
            // The same "frequent" string is passed to Yakata.parseAndCache when the response is
            // parsed.
            userMasterJSON.put("gamen_id", "frequent");
            parameters.put("user_master", userMasterJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringRequest eventRequest = new StringRequest(Request.Method.POST, "https://shop-app.example/yakata/list", new ListResponseListener(
                this,
                progress,
                location),
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        LogUtil.logDebug("volleyError", "URL=https://shop-app.example/yakata/list");
                        AppUtils.showNetworkError(context);
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("data", parameters.toString());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.putAll(super.getHeaders());
                map.putAll(headerParams);
                return map;
            }
        };
        RequestManager.getInstance(context).addRequest(eventRequest);
    }
    /**
     * Ends the host activity and swaps the exit animation for a slide-down;
     * overridePendingTransition has to follow finish to apply to this transition.
     */
    private void finishWithSlideOut() {
        getActivity().finish();
        getActivity().overridePendingTransition(0, R.anim.activity_slide_down_out);
    }

    /**
     * Sends only list.get(0); on success it removes that store and calls itself with the rest, so
     * updates go out in order, one request at a time. With three stores, three POSTs are made,
     * then a fourth call sees an empty list and closes the screen. A failed request stops the
     * chain, leaving the remaining stores unsent and the screen open.
     */
    private void postFavoriteUpdates(final ArrayList<Yakata> list) {
        if (list == null || list.size() == 0) {
            finishWithSlideOut();
            return;
        }
        // The field dialog is reused across the recursive calls, so one dialog stays up for the
        // whole chain instead of one per request.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("x-uuid", AppUtils.getUuid(context));
        headerParams.put("x-access-token", AppUtils.getAccessToken(context));
        final JSONObject parameters = new JSONObject();
        try {
            Yakata model = list.get(0);
            JSONObject userFrequentUseYakataJSON = new JSONObject();
            userFrequentUseYakataJSON.put("yakata_id", model.yakataId);
            // The flag sent is the store's current frequentUse value, 1 for true and 0 for false.
            userFrequentUseYakataJSON.put("frequent_use_yakata_flag", model.frequentUse ? 1 : 0);
            parameters.put("user_frequent_use_yakata", userFrequentUseYakataJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringRequest eventRequest = new StringRequest(Request.Method.POST, "https://shop-app.example/yakata/update_favorite", new Response.Listener<String>() {

            @Override
            public void onResponse(String string) {
                LogUtil.logDebug("volleySuccess", "URL=https://shop-app.example/yakata/update_favorite");
                LogUtil.logDebug("response", string);
                // remove(0) changes the same list that the next call receives, which is what
                // advances the queue.
                list.remove(0);
                // Dismissed before the final recursive call, which finds the list empty and
                // finishes the activity.
                if (list.size() == 0) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                // Send the remaining updates one by one
                postFavoriteUpdates(list);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.logDebug("volleyError", "URL=https://shop-app.example/yakata/update_favorite");
                AppUtils.showNetworkError(context);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("data", parameters.toString());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.putAll(super.getHeaders());
                map.putAll(headerParams);
                return map;
            }
        };
        RequestManager.getInstance(context).addRequest(eventRequest);
    }

    /**
     * Writes 1 under the article-list time key of each of four categories, each key being the
     * fixed prefix followed by that category's value.
     */
    private final void clearArticleTimestamps() {
        String key = "SP_LAST_TIME_ARTICLE_LIST" + Category.CATEGORY_SHOP_NEWS.getValue();
        AppUtils.saveLong(getContext(), key, 1L);

        key = "SP_LAST_TIME_ARTICLE_LIST" + Category.CATEGORY_INSTAGRAM.getValue();
        AppUtils.saveLong(getContext(), key, 1L);

        key = "SP_LAST_TIME_ARTICLE_LIST" + Category.CATEGORY_BLOG.getValue();
        AppUtils.saveLong(getContext(), key, 1L);

        key = "SP_LAST_TIME_ARTICLE_LIST" + Category.CATEGORY_LUMINE_NEWS.getValue();
        AppUtils.saveLong(getContext(), key, 1L);
    }

    /**
     * Non-cancellable, so one of the two buttons must be chosen. The positive button opens the
     * Play Store page for Play services and closes the activity; the negative button only closes
     * it.
     */
    private void showGooglePlayUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setMessage("Google Play開発者サービスをアップデートして下さい。\nお手数ですが、アップデート完了後に再度Sampleアプリを開いて下さい。");
        builder.setPositiveButton("アップデートする",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        Uri uri = Uri.parse("market://details?id=com.google.android.gms");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        ((Activity) context).finish();
                    }
                });
        builder.setNegativeButton("アプリを終了する",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        ((Activity) context).finish();
                    }
                });
        builder.show();
    }
    /**
     * Copies the set into a list in HashSet iteration order, which is unspecified; null yields an
     * empty list, which postFavoriteUpdates treats as nothing to send.
     */
    private ArrayList<Yakata> toItemList(HashSet<Yakata> items) {
        final ArrayList<Yakata> list = new ArrayList<Yakata>();
        if (items != null) {
            for (Yakata model : items) {
                list.add(model);
            }
        }
        return list;
    }

    /**
     * Package-level accessors through which ListResponseListener reaches this fragment's context,
     * list view and selection.
     */
    Context getHostContext() {
        return context;
    }

    ListView getStoreListView() {
        return storeListView;
    }

    HashSet<Yakata> getSelectedItems() {
        return selectedItems;
    }

    void setSelectedItems(HashSet<Yakata> selectedItems) {
        this.selectedItems = selectedItems;
    }

    /**
     * Called by ReloadOnDismissListener after the maintenance dialog closes; a null location again
     * gives the fallback coordinates.
     */
    void reloadYakataList(Location location) {
        requestYakataList(location);
    }
}
