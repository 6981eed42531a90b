/*
 * Shows a map of nearby stores, lists of the stores that are in check-in range, and the user's
 * recent check-ins, all fed by POST requests queued through RequestManager. Location comes from
 * the fused provider in a fixed order: onCreateView waits for the map, onMapReady checks runtime
 * permission, connectLocationClient builds and connects the Play services client, and onConnected
 * asks for one fix. Any failure, denial or disabled setting falls back to useDefaultLocation.
 * Either path calls loadYakataList, whose reply feeds loadExternalLinks, whose reply feeds
 * showStoreMarkers. The map field must be assigned before configureMap, initLocationClient or
 * showStoreMarkers run, and one ProgressDialog is shared by every load.
 */
package app.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.model.MileHistory;
import app.model.Yakata;
import app.util.AppUtils;
import app.util.LogUtil;
import app.util.RequestManager;
import app.dialog.DialogHelper;
import app.view.HistoryItemViews;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.ne.brinonex.ModalActivity;
import jp.ne.brinonex.R;
import jp.ne.brinonex.TopActivity;
import jp.ne.brinonex.view.InScrollViewMapFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * マップ・チェックイン
 *
 */
public class CheckinFragment extends BaseFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener  {

    /**
     * Host activity, captured in onCreateView. Every request, dialog and preference call below
     * reads it, and the settings-error dialog casts it back to Activity to finish it.
     */
    private Context context;
    /**
     * One loading dialog shared by all loads. Each starter creates a new one only when none is
     * showing, so overlapping requests share it and the first reply to arrive dismisses it for all
     * of them.
     */
    private ProgressDialog progressDialog;

    /**
     * Assigned in onMapReady. configureMap, requestLocationUpdates and showStoreMarkers
     * dereference it, so they may only run after the map callback.
     */
    private GoogleMap map;
    /**
     * Static, so every instance of this fragment shares one request built with
     * LocationRequest.create() defaults. The same request is reused for the device settings check
     * after a fix arrives.
     */
    private final static LocationRequest locationRequest = LocationRequest.create();
    /**
     * Number of history rows shown. The request asks for one more than this, so a sixth row tells
     * the screen that the more button is needed.
     */
    final int historyLimit = 5;
    /**
     * Built lazily by initLocationClient and null until then, which is how connectLocationClient
     * tells a first connect from a reconnect. onSaveInstanceState disconnects it.
     */
    private GoogleApiClient googleApiClient;
    private View rootView;
    /**
     * Containers for store cells: stores in check-in range, frequent-use stores, and all remaining
     * stores. Each is emptied before it is refilled in showStoreMarkers.
     */
    private LinearLayout otherLayout, frequentLayout, checkinLayout;
    private CheckBox historyCheckBox;
    /**
     * Mirrors the history checkbox. It is written to preferences in onPause and read back in
     * onResume.
     */
    private boolean historyChecked = false;
    /**
     * Inflater kept from onCreateView and reused by createStoreCell for every store row.
     */
    private LayoutInflater layoutInflater;
    /**
     * Latest fix, or the default coordinates after a fallback. The settings callback reads it
     * again when deciding whether the map is visible.
     */
    private Location lastLocation = null;
    private final FusedLocationProviderApi fusedLocationClient = LocationServices.FusedLocationApi;
    /**
     * Set from the location settings check. The map is shown only when this is true and
     * lastLocation is not null.
     */
    private boolean locationSettingsOk = false;
    /**
     * True until the first onResume finishes. That first resume skips the location request because
     * onMapReady starts it instead.
     */
    private boolean firstResume;

    public CheckinFragment() {
        firstResume = true;
    }

    /**
     * Resets the map UI and camera, then builds the client only when Play services reports
     * SUCCESS; connecting later leads to onConnected or onConnectionFailed. Any other availability
     * code hides the map and shows the update dialog, and both of that dialog's buttons finish the
     * activity.
     */
    private void initLocationClient() {
        configureMap();
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
        if (code == ConnectionResult.SUCCESS) {
            // Google Api Client
            googleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            if (googleApiClient != null) {
                googleApiClient.connect();
            }
        }
        else {
            // Google Playサービスが最新ではない
            setMapVisible(false);
            showLocationSettingsError();
        }
    }

    /**
     * Shared entry point for a granted permission, a later resume and the current-location button.
     * The first call goes through initLocationClient; later calls reconnect the existing client,
     * for example after onSaveInstanceState disconnected it.
     */
    private void connectLocationClient() {
        if (googleApiClient == null) {
            initLocationClient();
        } else {
            googleApiClient.connect();
        }
    }

    /**
     * Fetches recent check-ins and fills the history section. It runs on every resume, so the list
     * is rebuilt each time the fragment returns to the foreground.
     */
    private void loadCheckinHistory() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }
        String url = "https://api.example/user/checkin_history";
        Map<String, String> headers = new HashMap<>();
        // Carries the same two identity headers as every request in this class; getHeaders merges
        // them in below.
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));

        JSONObject params = new JSONObject();
        try {
            JSONObject appInput = new JSONObject();
            appInput.put("x_offset", 0);
            // Asks for six rows when historyLimit is 5. The extra row is never drawn and only
            // decides whether the more button appears.
            appInput.put("x_limit", historyLimit + 1);
            params.put("app_input_info", appInput);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringRequest request = new StringRequest(
                Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.logDebug("volleySuccess","URL="+url);
                        LogUtil.logDebug("response",response);

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        try {
                            JSONObject json = new JSONObject(response);
                            // Every reply carries return_info.status_code. Code 2000 takes the
                            // drawing branch, 5031 opens the maintenance dialog, and any other
                            // code shows an alert built from display_error.
                            int statusCode = json.getJSONObject("return_info").getInt("status_code");
                            if (statusCode == 2000) {
                                int rowCount = 4;
                                // Rows are parsed with a row count of 4, and the same value is
                                // passed to HistoryItemViews.create for each drawn row.
                                final ArrayList<MileHistory> histories = MileHistory.fromJsonArray(json.getJSONArray("user_checkin_history"), rowCount);
                                LinearLayout linearLayout = (LinearLayout)rootView.findViewById(R.id.layout_checkin_history_list);
                                // Old rows are cleared first because this method runs on every
                                // resume. Without this step, rows would pile up each time the
                                // fragment returns.
                                linearLayout.removeAllViews();
                                // Draws at most five rows. For example, if six are returned, only
                                // the first five appear.
                                for (int i=0;i<Math.min(historyLimit,histories.size());i++) {
                                    MileHistory history = histories.get(i);
                                    View historyView = HistoryItemViews.create(context, history, rowCount);
                                    linearLayout.addView(historyView);
                                }
                                LinearLayout moreButton = (LinearLayout) rootView.findViewById(R.id.button_checkin_history_more);
                                // The listener is set again on each successful load. It opens the
                                // modal screen in mode 12 with history mode 4.
                                moreButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(getActivity(), ModalActivity.class);
                                        intent.putExtra("KEY_MODE", 12);
                                        intent.putExtra("KEY_TITLE","チェックイン履歴");
                                        intent.putExtra("KEY_HISTORY_MODE", 4);
                                        getActivity().startActivity(intent);
                                        getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                                    }
                                });
                                TextView textViewZero = (TextView)rootView.findViewById(R.id.textview_checkin_history_zero);
                                // Worked cases: six rows returned shows the more button and hides
                                // the empty text; zero rows shows only the empty text; one to five
                                // rows hides both.
                                if(histories.size() > historyLimit){
                                    moreButton.setVisibility(View.VISIBLE);
                                    textViewZero.setVisibility(View.GONE);
                                }
                                else if(histories.size() == 0){
                                    moreButton.setVisibility(View.GONE);
                                    textViewZero.setVisibility(View.VISIBLE);
                                }
                                else{
                                    moreButton.setVisibility(View.GONE);
                                    textViewZero.setVisibility(View.GONE);
                                }
                            }else if(statusCode == 5031) {
                                // The maintenance reply carries a url under display_error for the
                                // dialog. Dismissing the dialog switches a TopActivity host to its
                                // my page tab.
                                String maintenanceUrl = json.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                                displayMaintenanceDialog(maintenanceUrl, new DialogHelper.DismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if (getActivity() instanceof TopActivity) {
                                            ((TopActivity) getActivity()).selectMypageTab();
                                        }
                                    }
                                });
                            } else {
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                                // If title or message is missing here, JSONException is thrown and
                                // the catch below shows the generic network error instead.
                                String title = json.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String message = json.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                AppUtils.showAlertDialog(context, title, message);
                            }
                        } catch (JSONException e) {
                            // Malformed JSON or a missing key anywhere above lands here, after the
                            // loading dialog has already been dismissed.
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.logDebug("volleyError","URL="+url);
                        // Transport or HTTP failure: shows the network error and closes the
                        // loading dialog so the screen can be used again.
                        AppUtils.showNetworkError(context);

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.putAll(super.getHeaders());
                map.putAll(headers);
                return map;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("data", params.toString());
                return map;
            }
        };
        // Queued through the shared RequestManager; the listeners above run later, when the reply
        // arrives.
        RequestManager.getInstance(context).addRequest(request);
    }

    /**
     * Second step of the store load: fetches the user's link settings, then turns the store arrays
     * from loadYakataList into Yakata objects and draws them. A cache value of true, passed only
     * after a real fix, selects Yakata.parseAndCache; false selects Yakata.parseList.
     */
    private void loadExternalLinks(final boolean cache, final JSONArray yakatas, final JSONArray frequentUseYakatas) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }

        String url = "https://api.example/user/external_link_info";
        Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));
        // Sent as an empty JSON object, so the data field carries no input for this endpoint.
        JSONObject params = new JSONObject();

        StringRequest request = new StringRequest(
                Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.logDebug("volleySuccess","URL="+url);
                        LogUtil.logDebug("response",response);

                        try {
                            // Dismissed before parsing, so a JSON error still leaves the screen
                            // unblocked.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            JSONObject json = new JSONObject(response);
                            int statusCode = json.getJSONObject("return_info").getInt("status_code");
                            if (statusCode == 2000) {
                                JSONObject userLink = json.getJSONObject("user_link_master");
                                // Only whether this address is empty is used. That result becomes
                                // the boolean argument of both parse calls below.
                                String mail_address = userLink.getString("ilumine_mail_address");

                                ArrayList<Yakata> externalLinks;
                                if(cache) {
                                    externalLinks = Yakata.parseAndCache(context, yakatas, frequentUseYakatas, !mail_address.isEmpty(), "checkin");
                                }
                                else {
                                    externalLinks = Yakata.parseList(context, yakatas, frequentUseYakatas, !mail_address.isEmpty(), "checkin");
                                }

                                // Redraws the map markers and all three store lists from the
                                // parsed list.
                                showStoreMarkers(externalLinks);
                            }else if(statusCode == 5031) {
                                String maintenanceUrl = json.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                                displayMaintenanceDialog(maintenanceUrl, new DialogHelper.DismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if (getActivity() instanceof TopActivity) {
                                            ((TopActivity) getActivity()).selectMypageTab();
                                        }
                                    }
                                });
                            } else {
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                                String title = json.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String message = json.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                AppUtils.showAlertDialog(context, title, message);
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
                        LogUtil.logDebug("volleyError","URL="+url);
                        AppUtils.showNetworkError(context);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.putAll(super.getHeaders());
                map.putAll(headers);
                return map;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("data", params.toString());
                return map;
            }
        };
        RequestManager.getInstance(context).addRequest(request);

    }

    /**
     * First step of the store load. It sends the given coordinates with the screen id checkin. The
     * location must not be null, because its latitude and longitude are read at once.
     */
    private void loadYakataList(final boolean cache, final Location location) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }

        String url = "https://api.example/yakata/list";
        Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));
        JSONObject params = new JSONObject();
        try {
            JSONObject appInput = new JSONObject();
            // The coordinates go out under the last_checkin keys even when they are the fallback
            // coordinates from useDefaultLocation.
            appInput.put("last_checkin_latitude", location.getLatitude());
            appInput.put("last_checkin_longitude", location.getLongitude());
            appInput.put("gamen_id", "checkin");

            params.put("user_master", appInput);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringRequest request = new StringRequest(
                Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.logDebug("volleySuccess","URL="+url);
                        LogUtil.logDebug("response",response);

                        try {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            JSONObject json = new JSONObject(response);
                            int statusCode = json.getJSONObject("return_info").getInt("status_code");
                            if (statusCode == 2000) {

                                // Both arrays must be present on success; if either is missing,
                                // JSONException leads to the network error and no stores are
                                // drawn.
                                JSONArray yakatasJson = json.getJSONArray("yakata_master");
                                JSONArray frequentUseYakatas = json.getJSONArray("user_frequent_use_yakata");
                                // The store list is a two-step load: this reply feeds the external
                                // link request, which in turn draws markers and rows. The loading
                                // dialog dismissed above is opened again by loadExternalLinks,
                                // unless the fragment has left its activity meanwhile.
                                if (isAdded()) {
                                    loadExternalLinks(cache, yakatasJson, frequentUseYakatas);
                                }
                            }else if(statusCode == 5031) {
                                String maintenanceUrl = json.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                                displayMaintenanceDialog(maintenanceUrl, new DialogHelper.DismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if (getActivity() instanceof TopActivity) {
                                            ((TopActivity) getActivity()).selectMypageTab();
                                        }
                                    }
                                });
                            } else {
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                                String title = json.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String message = json.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                AppUtils.showAlertDialog(context, title, message);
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
                        LogUtil.logDebug("volleyError","URL="+url);
                        AppUtils.showNetworkError(context);

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.putAll(super.getHeaders());
                map.putAll(headers);
                return map;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("data", params.toString());
                return map;
            }
        };

        RequestManager.getInstance(context).addRequest(request);
    }

    /**
     * Fallback for every failure path. It stores fixed coordinates as lastLocation, loads stores
     * with caching off, resets the camera and hides the map behind the disabled message.
     * configureMap needs the map to be assigned already.
     */
    private void useDefaultLocation() {
        // 現在位置を取得できなかった場合の処理
        Location defaultLocation = new Location("default");
        defaultLocation.setLatitude(35.681382);
        defaultLocation.setLongitude(139.766084);
        lastLocation = defaultLocation;
        // Passes cache as false, so the store list is built by parseList rather than
        // parseAndCache.
        loadYakataList(false, defaultLocation);
        configureMap();
        // The map is hidden without a settings check, but the store lists below it still fill once
        // the two requests return.
        setMapVisible(false);
    }

    /**
     * Requests a single fix. The callback removes itself on the first result and reads the
     * provider's last known location. With a fix, it loads stores with caching, centres the camera
     * at zoom 14 and runs a settings check that decides map visibility. With no fix, a missing
     * permission or location mode off, it falls back to useDefaultLocation.
     */
    private void requestLocationUpdates() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }

        // Permissions are checked only on API 23 and later, and both fine and coarse location must
        // be granted for the request to go ahead.
        boolean deny = Build.VERSION.SDK_INT >= 23 &&
                (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED);
        // locationEnabled returns false for sensors-only mode, so that mode also takes the
        // default-location branch.
        if (!deny && locationEnabled()) {
            fusedLocationClient.requestLocationUpdates(googleApiClient, locationRequest,
                    new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult result) {
                            // Removed at once so each call yields one result. Without this, every
                            // later fix would reload the stores and move the camera again.
                            fusedLocationClient.removeLocationUpdates(googleApiClient, this);

                            try {
                                // Reads getLastLocation rather than the locations in result. A
                                // null return falls through to the default branch below.
                                lastLocation = fusedLocationClient.getLastLocation(googleApiClient);

                            } catch (SecurityException e) {
                                // Permission was revoked between the check and this call, so the
                                // code treats it as having no fix.
                                lastLocation = null;

                            } finally {
                                if (lastLocation != null) {
                                    loadYakataList(true, lastLocation);
                                    CameraUpdate move = CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 14);
                                    map.moveCamera(move);

                                    // Checks the device settings against the same request. The
                                    // result of this check, not the fix itself, decides whether
                                    // the map container is shown.
                                    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                                            .addLocationRequest(locationRequest);
                                    PendingResult<LocationSettingsResult> pending = LocationServices.SettingsApi.
                                            checkLocationSettings(googleApiClient, builder.build());
                                    pending.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                                                                  @Override
                                                                  public void onResult(LocationSettingsResult settingsResult) {
                                                                      Status status = settingsResult.getStatus();
                                                                      if (status.getStatusCode() != LocationSettingsStatusCodes.SUCCESS)
                                                                          locationSettingsOk = false;
                                                                      else
                                                                          locationSettingsOk = true;

                                                                      // Both conditions must hold. A fix whose settings
                                                                      // check fails still leaves the disabled message in
                                                                      // place of the map.
                                                                      if (locationSettingsOk && lastLocation != null)
                                                                          setMapVisible(true);
                                                                      else
                                                                          setMapVisible(false);
                                                                  }
                                                              }
                                    );

                                } else {
                                    useDefaultLocation();
                                    return;
                                }
                            }
                        }
                    },
                    null);

        } else {
            // 権限がないか位置情報が無効な場合は既定の位置を使う
            useDefaultLocation();
        }
    }

    /**
     * Inflates one store row. Tapping the row opens the modal screen in mode 11 with the Yakata
     * passed as a parcelable. Every list uses this method, so one store can appear in more than
     * one list.
     */
    private View createStoreCell(final Yakata yk) {
        View footerView = layoutInflater.inflate(R.layout.cell_store, null);
        LinearLayout rootLayout = footerView.findViewById(R.id.rootLayout);
        TextView textView = footerView.findViewById(R.id.textview_name);
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), ModalActivity.class);
                intent.putExtra("KEY_MODE", 11);
                intent.putExtra("KEY_PARCELABLE", yk);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
            }
        });
        textView.setText(yk.yakataName);
        return footerView;
    }

    /**
     * Rebuilds every store view from one list. In-range stores get up to four markers and one
     * arrow-tagged row each. The frequent and other lists then split every store, whatever its
     * range, by frequentUse.
     */
    private void showStoreMarkers(ArrayList<Yakata> yakatas) {
        // Colour tables indexed by a store's position among in-range stores, so a marker and an
        // arrow with the same index share a colour.
        final int sizeMarker[] = new int[]{R.drawable.pin_red, R.drawable.pin_blue,
                R.drawable.pin_green, R.drawable.pin_yellow};
        final int sizeArrow[] = new int[]{R.drawable.arrow_red, R.drawable.arrow_blue,
                R.drawable.arrow_green, R.drawable.arrow_yellow};

        int icon = 0;
        // Removes the markers from any earlier load before new ones are added.
        map.clear();

        /**
         * 地図にマーカーを表示
         */
        for (Yakata yakata : yakatas) {
            if (!yakata.inRange) {
                continue;
            } else {
                // Index among in-range stores, taken modulo four. Stores out of range do not
                // advance it.
                int s = icon % 4;
                map.addMarker(new MarkerOptions()
                        .draggable(false)
                        .icon(BitmapDescriptorFactory.fromResource(sizeMarker[s]))
                        .position(new LatLng(yakata.latitude, yakata.longitude))
                        .title(yakata.yakataName)
                );

                icon++;
                // Caps the map at four markers. For example, with six in-range stores, only the
                // first four get pins, coloured red, blue, green and yellow.
                if (icon == 4) {
                    break;
                }
            }
        }


        /**
         * チェックインエリアに店舗を追加
         */
        checkinLayout.removeAllViews();
        icon = 0;
        for (Yakata yakata : yakatas) {
            if (!yakata.inRange) {
                continue;
            } else {
                View footerView = createStoreCell(yakata);
                ImageView iconArrow = footerView.findViewById(R.id.imageview_arrow);
                // Unlike the markers, every in-range store gets a row. With six stores, the arrows
                // run red, blue, green, yellow, red, blue, so rows after the fourth have no
                // matching pin.
                iconArrow.setImageResource(sizeArrow[icon % 4]);
                icon++;
                checkinLayout.addView(footerView);
            }
        }


        /**
         * よく使う施設エリアに店舗を追加
         */
        frequentLayout.removeAllViews();
        // The frequent and other lists ignore inRange and together hold every store, so an
        // in-range store also appears in one of them.
        for (Yakata yakata : yakatas) {
            if (!yakata.frequentUse) {
                continue;
            } else {
                View footerView = createStoreCell(yakata);
                frequentLayout.addView(footerView);
            }
        }

        /**
         * よく使う施設以外エリアに店舗を追加
         */
        otherLayout.removeAllViews();
        for (Yakata yakata : yakatas) {
            if (yakata.frequentUse) {
                continue;
            } else {
                View footerView = createStoreCell(yakata);
                otherLayout.addView(footerView);
            }
        }
    }

    /**
     * Called from onMapReady. On API 23 and later, if either permission is missing, it requests
     * both with request code 1 and stops, leaving onRequestPermissionsResult to continue.
     * Otherwise it connects at once.
     */
    private void checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION};
            boolean granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                // ユーザーに許可を求める
                requestPermissions(permissions, 1);
                return;
            }
        }

        connectLocationClient();
    }

    /**
     * Swaps the map container with the disabled-message container. It opens the shared dialog only
     * when none is showing and dismisses it at the end, so a loading dialog already open for a
     * pending request is closed here too.
     */
    private void setMapVisible(boolean visible) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }
        LinearLayout mapLayout = (LinearLayout) rootView.findViewById(R.id.map_able);
        LinearLayout mapDisableLayout = (LinearLayout) rootView.findViewById(R.id.map_disable);
        if (visible) {
            mapDisableLayout.setVisibility(View.GONE);
            mapLayout.setVisibility(View.VISIBLE);
        } else {
            mapLayout.setVisibility(View.GONE);
            mapDisableLayout.setVisibility(View.VISIBLE);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Sets gestures and controls and moves the camera to the default coordinates at zoom 14. It
     * runs before each first connect and in the fallback, so any earlier camera position is reset.
     */
    private void configureMap() {
        MapsInitializer.initialize(context);
        // 地図のUI設定
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setIndoorLevelPickerEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(true);
        map.getUiSettings().setScrollGesturesEnabled(true);
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.getUiSettings().setZoomGesturesEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(false);
        try {
            // Turns on the my-location layer. Without location permission this throws
            // SecurityException, which is caught, and the map stays usable without the layer.
            map.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // 既定の位置を表示
        CameraUpdate move = CameraUpdateFactory.newLatLngZoom(new LatLng(35.681382, 139.766084), 14);
        map.moveCamera(move);
    }

    /**
     * Non-cancelable dialog with two buttons: one opens the Play services store page and one does
     * not. Both finish the host activity, so the screen cannot continue without an update.
     */
    private void showLocationSettingsError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setMessage("Google Play開発者サービスをアップデートして下さい。\nお手数ですが、アップデート完了後に再度Exampleアプリを開いて下さい。");
        builder.setPositiveButton("アップデートする", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse("market://details?id=com.google.android.gms");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
                ((Activity) context).finish();
            }
        });
        builder.setNegativeButton("アプリを終了する", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((Activity) context).finish();
            }
        });
        builder.show();
    }

    /**
     * Dismisses the shared dialog so none stays over the paused screen, then saves the history
     * checkbox state that onResume reads back.
     */
    @Override
    public void onPause() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        AppUtils.saveBoolean(context, "SP_LAST_TIME_CHECKIN_HISTORY_CHECKED", historyChecked);

        super.onPause();
    }

    /**
     * Only grantResults[0], the fine permission given its order in checkLocationPermission,
     * decides the outcome. An empty result array returns with no fallback, while a denial or
     * another request code falls through to useDefaultLocation.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 1){
            if (grantResults.length == 0) {
                return;
            }

            if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                connectLocationClient();
                return;
            }
        }

        useDefaultLocation();
    }

    /**
     * The first resume only restores the checkbox and loads history, because onMapReady starts
     * location. Later resumes ask for a new fix if the client is still connected, or reconnect it
     * after onSaveInstanceState disconnected it.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!firstResume) {
            if(googleApiClient != null && googleApiClient.isConnected()){
                requestLocationUpdates();
            }
            else{
                connectLocationClient();
            }
        }

        // When the saved value differs from the box's current state, the change listener fires,
        // updating historyChecked and showing or hiding the history section to match.
        historyCheckBox.setChecked(AppUtils.getBooleanPref(context, "SP_LAST_TIME_CHECKIN_HISTORY_CHECKED", false));

        loadCheckinHistory();
        // Cleared last, so the check at the top of this method still saw true on the first run.
        firstResume = false;
    }

    /**
     * Disconnects the location client when state is saved. The next onResume then finds it
     * disconnected and reconnects through connectLocationClient.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if(googleApiClient != null && googleApiClient.isConnected()){
            googleApiClient.disconnect();
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Reads the system location mode. Returns true only for high accuracy or battery saving;
     * sensors-only, off, or a missing setting all return false.
     */
    public boolean locationEnabled() {
        try {
            int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            return ((mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) || ((mode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING)));
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A suspended connection falls back to the default coordinates: stores load without caching
     * and the map is hidden.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        LogUtil.logDebug("onConnectionSuspended", "gps");
        useDefaultLocation();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * A failed connection takes the same fallback as a suspension, with no attempt to resolve the
     * failure.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        LogUtil.logDebug("onConnectionFailed", "gps");
        useDefaultLocation();
    }

    /**
     * Binds views and listeners, then registers the map callback that starts the location chain.
     * The context is captured first because every later helper reads it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_checkin, container, false);
        layoutInflater = inflater;

        AppUtils.trackContentSelect(context, "checkin", "screen", null);

        ImageView menuButton = rootView.findViewById(R.id.button_menu);
        ImageView searchButton = rootView.findViewById(R.id.button_search);
        ScrollView scrollView = rootView.findViewById(R.id.scrollview);
        checkinLayout = rootView.findViewById(R.id.layout_checkin);
        frequentLayout = rootView.findViewById(R.id.layout_frequent);
        otherLayout = rootView.findViewById(R.id.layout_other);


        historyCheckBox = rootView.findViewById(R.id.title_checkin_history);
        // Shows or hides the history section and copies the state into historyChecked for onPause.
        historyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                historyChecked = isChecked;
                if (isChecked) {
                    rootView.findViewById(R.id.root_layout_checkin_history).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.root_layout_checkin_history).setVisibility(View.GONE);
                }
            }
        });


        // Needs a TopActivity host, because the handler casts to it to call toggleLeftDrawer.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TopActivity)getActivity()).toggleLeftDrawer();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.trackContentSelect(context, "ilumine_cart", "tap", null);
                Intent intent = new Intent(getActivity(), ModalActivity.class);
                intent.putExtra("KEY_MODE", 15);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);
            }
        });

        ImageButton currentLocationButton = rootView.findViewById(R.id.btn_current_position);
        // Makes the same choice as onResume: a connected client asks for a new fix; otherwise the
        // client is connected, or built first.
        currentLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (googleApiClient != null && googleApiClient.isConnected()) {
                    requestLocationUpdates();
                }
                else
                {
                    connectLocationClient();
                }
            }
        });

        TextView mapDisableText = rootView.findViewById(R.id.message_map_disable);
        SpannableString spanString = new SpannableString("端末および本アプリへの位置情報サービスが有効であることをご確認ください。\n\n詳しくはよくある質問をご覧ください。");
        // Tapping the linked phrase opens the modal screen in mode 54 with the FAQ page and exit
        // animation 2.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {

                Intent intent = new Intent(getActivity(), ModalActivity.class);
                intent.putExtra("KEY_MODE", 54);
                intent.putExtra("KEY_URL", "https://faq.example/faq.html#error_android");
                intent.putExtra("KEY_EXIT_ANIMATION", 2);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
            }

            @Override
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#000000"));
                ds.setUnderlineText(true);
                ds.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            }
        };
        // Indexes 42 to 48 cover the six characters of the FAQ phrase in the second paragraph.
        // Editing the message text means moving these indexes too.
        spanString.setSpan(clickableSpan, 42, 48, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mapDisableText.setText(spanString);
        // LinkMovementMethod is what lets the ClickableSpan receive taps in this TextView.
        mapDisableText.setMovementMethod(LinkMovementMethod.getInstance());

        // The child map fragment is given the enclosing ScrollView. The cast assumes the layout
        // declares an InScrollViewMapFragment under mapview.
        final InScrollViewMapFragment mapFragment = (InScrollViewMapFragment)getChildFragmentManager().findFragmentById(R.id.mapview);
        mapFragment.setScrollView(scrollView);
        mapFragment.setOnMapReadyCallback(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // The map is stored before anything else, because checkLocationPermission leads to
                // configureMap, which reads this field.
                CheckinFragment.this.map = map;
                if (CheckinFragment.this.map == null) {
                    setMapVisible(false);
                    showLocationSettingsError();
                }

                checkLocationPermission();
            }
        });
        return rootView;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The client is connected: request one fix, which then drives the store load and the map's
        // visibility.
        requestLocationUpdates();
    }

}
