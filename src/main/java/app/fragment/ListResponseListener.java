/*
 * Handles the body of the store list request. It parses the JSON and, on status 2000, builds the
 * store adapter and the fragment's set of preselected stores; on 5031 it shows a maintenance page
 * whose dismissal requests the list again; on any other status it shows the server's error title
 * and message. It reads and writes the fragment's selected set and list view through package-level
 * accessors. It keeps the request's location so that a reload can reuse it.
 */
package app.fragment;

import android.app.ProgressDialog;
import android.location.Location;

import app.adapter.RegisterStoreCheckAdapter;
import app.model.Yakata;
import app.util.AppUtils;
import app.util.LogUtil;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ListResponseListener implements Response.Listener<String> {
    final StoreListFragment fragment;
    final ProgressDialog progressDialog;
    /**
     * Location the list was requested with, possibly null; ReloadOnDismissListener passes it back
     * so a retry uses the same coordinates or the same fallback.
     */
    final Location location;

    ListResponseListener(StoreListFragment fragment, ProgressDialog progressDialog, Location location) {
        this.fragment = fragment;
        this.progressDialog = progressDialog;
        this.location = location;
    }

    @Override
    public void onResponse(String responseStr) {
        LogUtil.logDebug("volleySuccess", "URL=https://shop-app.example/yakata/list");
        LogUtil.logDebug("response", responseStr);
        // The dialog is dismissed before any parsing, so it closes on every path, including
        // malformed JSON that ends in the catch below.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        JSONObject response;
        try {
            response = new JSONObject(responseStr);
            int statusCode = response.getJSONObject("return_info").getInt(
                    "status_code");
            switch (statusCode) {
                case 2000:
                    JSONArray yakataMasterArr = response
                            .getJSONArray("yakata_master");
                    JSONArray frequentUseArr = response
                            .getJSONArray("user_frequent_use_yakata");
                    ArrayList<Yakata> data = Yakata.parseAndCache(
                            fragment.getHostContext(),
                            yakataMasterArr,
                            frequentUseArr,
                            false,
                            "frequent");
                    // A fresh set replaces any earlier selection, so after each load the selection
                    // holds exactly the stores the server marks as frequently used.
                    fragment.setSelectedItems(new HashSet<Yakata>());
                    for (Yakata model : data) {
                        if (model.frequentUse) {
                            fragment.getSelectedItems().add(model);
                        }
                    }
                    RegisterStoreCheckAdapter storeCheckAdapter = new RegisterStoreCheckAdapter(fragment.getHostContext(), data);
                    fragment.getStoreListView().setAdapter(storeCheckAdapter);
                    break;
                case 5031:
                    // Server maintenance: show the maintenance page, reload when it closes
                    String url = response.getJSONObject("return_info")
                            .getJSONObject("display_error")
                            .getString("url");
                    fragment.displayMaintenanceDialog(url, new ReloadOnDismissListener(this));
                    break;
                default:
                    LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                    // If display_error or one of its fields is missing, getJSONObject or getString
                    // throws JSONException, and the catch shows the generic network error instead
                    // of the server's message.
                    String title = response.getJSONObject("return_info")
                            .getJSONObject("display_error")
                            .getString("title");
                    String message = response.getJSONObject("return_info")
                            .getJSONObject("display_error")
                            .getString("message");
                    AppUtils.showAlertDialog(fragment.getHostContext(), title, message);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showNetworkError(fragment.getHostContext());
        }
    }
}
