/*
 * Shows one kind of user history as a list, fetched from a server and paged locally ten rows at a
 * time. onCreateView reads a mode and a title from the fragment arguments, builds the list and its
 * footer views, and calls loadHistory. loadHistory shows a progress dialog and starts one of five
 * POST requests, chosen by mode. Each success callback parses the JSON reply, appends MileHistory
 * items to historyItems and calls populateList. populateList copies the current page into
 * displayedItems and binds a new adapter. A "more" footer cell advances currentPage and calls
 * populateList again. historyItems, displayedItems and currentPage are shared by all of these
 * steps and are reset each time the view is built.
 */
package app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.ItemViewAdapter;
import app.adapter.ItemViewModeAdapter;
import app.dialog.DialogHelper;
import app.model.MileHistory;
import app.util.AppUtils;
import app.util.LogUtil;
import app.util.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.ne.brinonex.R;
import jp.ne.brinonex.TopActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class HistoryFragment extends BaseFragment {
    private ListView listView;
    private View footerView;
    private View moreView;
    private Context context;
    private ProgressDialog progressDialog;
    /**
     * The prefix of historyItems shown so far. Each populateList call adds one page to it, and
     * each new adapter is built over it.
     */
    private ArrayList<MileHistory> displayedItems;
    /**
     * Every item received for the current mode, in display order. populateList reads pages from it
     * by index.
     */
    private ArrayList<MileHistory> historyItems;
    /**
     * Page length used to slice historyItems. The last-page count in populateList also assumes ten
     * rows per page.
     */
    private final int pageSize = 10;
    /**
     * 1-based number of the last page added to displayedItems. Page p covers historyItems indices
     * (p-1)*10 through p*10-1.
     */
    private int currentPage = 1;


    /**
     * Adds page currentPage of historyItems to displayedItems, picks the footer and binds a new
     * adapter chosen by mode. With reset true it binds without restoring the scroll position. With
     * reset false it keeps the user near where they were after a "more" click. It expects
     * historyItems to be filled and currentPage to have advanced by exactly one since the previous
     * call.
     */
    private void populateList(final int mode, boolean reset) {
        int numberOfRecords = pageSize;
        // Drops the "more" cell left by the previous page so the footer chosen below is the only
        // one at the end of the list.
        if (listView.getFooterViewsCount() > 0) {
            listView.removeFooterView(moreView);
        }

        // Rows remain past this page, so a full page is added and the "more" cell is shown. Its
        // click moves to the next page and re-enters this method with reset false. Example: with
        // 23 items on page 1, 23 > 10, so items 0 to 9 are added.
        if (historyItems.size() > currentPage * pageSize) {
            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentPage++;
                    populateList(mode, false);
                }
            });
            listView.addFooterView(moreView);
        } else {
            // Last page: the count is whatever remains. With 23 items on page 3 this gives 23 - 20
            // = 3, covering indices 20 to 22. An exact multiple, such as 20 items on page 2, gives
            // 10. The end footer gets no click handler.
            numberOfRecords = historyItems.size() - (currentPage - 1) * 10;
            footerView.setOnClickListener(null);

            listView.addFooterView(footerView);
        }

        // Copies numberOfRecords items starting at index (currentPage-1)*pageSize. displayedItems
        // is not cleared here, so earlier pages stay above the new one.
        for (int i = 0; i < numberOfRecords; i++) {
            displayedItems.add(historyItems.get(i + (currentPage - 1) * pageSize));
        }


        // Mode 6, which the give-and-exchange request passes, uses ItemViewAdapter. Every other
        // mode uses ItemViewModeAdapter, which also receives the mode.
        if (mode == 6) {
            ItemViewAdapter adapter = new ItemViewAdapter(context, displayedItems);
            if (reset) {
                listView.setAdapter(adapter);
            } else {
                // setAdapter returns the list to its top. The first visible position plus one is
                // saved before rebinding and set as the selection afterwards, so the view stays
                // near the rows the user was reading when they tapped "more".
                int n = listView.getFirstVisiblePosition() + 1;
                listView.setAdapter(adapter);
                listView.setSelection(n);
            }
        } else {
            ItemViewModeAdapter adapter = new ItemViewModeAdapter(context, displayedItems, mode);
            if (reset) {
                listView.setAdapter(adapter);
            } else {
                // Same scroll-keeping step as the mode 6 branch.
                int n = listView.getFirstVisiblePosition() + 1;
                listView.setAdapter(adapter);
                listView.setSelection(n);
            }

        }
    }

    /**
     * Posts to the check-in history endpoint. On status 2000 it renders the user_checkin_history
     * array as mode 4. The callbacks dismiss the fragment's progressDialog field through
     * HistoryFragment.this.
     */
    private void requestCheckinHistory(ProgressDialog progressDialog) {
        String serverUrl = "https://api.shop.example/user/checkin_history";
        // The getHeaders override below captures these. The uuid and access token come from
        // AppUtils for the current context.
        final Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));

        JSONObject params = new JSONObject();
        try {
            // Body sent as {"app_input_info":{"x_offset":0,"x_limit":0}}. If put throws, params
            // stays an empty object and is still sent.
            params.put("app_input_info", new JSONObject().put("x_offset", 0).put("x_limit", 0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A final copy that the anonymous request subclass can read in getParams.
        final JSONObject finalParams = params;
        // Method 1 selects POST in Volley's method constants. The body comes from getParams() below.
        RequestManager.getInstance(context).addRequest(new StringRequest(1, serverUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.logDebug("volleySuccess", "URL=" + serverUrl);
                LogUtil.logDebug("response", response);
                // Closes the dialog before parsing, so it goes away even when parsing fails or an
                // error dialog follows.
                if (HistoryFragment.this.progressDialog != null && HistoryFragment.this.progressDialog.isShowing()) {
                    HistoryFragment.this.progressDialog.dismiss();
                }

                // Any JSONException ends in the generic network error. That includes a missing
                // return_info, status_code, list array or display_error field.
                try {
                    JSONObject jObject = new JSONObject(response);
                    int statusCode = jObject.getJSONObject("return_info").getInt("status_code");

                    // 2000 is handled as success. 5031 opens the maintenance dialog with the url
                    // from display_error. Any other code shows display_error's title and message.
                    if (statusCode == 2000) {
                        JSONArray checkinHistoriesArray = jObject.getJSONArray("user_checkin_history");

                        // An empty array removes the scroll listener and returns before
                        // populateList. No footer or adapter is set, and the list stays as it was.
                        if (checkinHistoriesArray.length() == 0) {
                            listView.setOnScrollListener(null);
                            return;
                        }

                        // Items are appended to historyItems and never cleared here. They start
                        // empty only because onCreateView creates new lists each time the view is built.
                        historyItems.addAll(MileHistory.fromJsonArray(checkinHistoriesArray, 4));

                        // reset true, because this is the first page and there is no scroll
                        // position to keep.
                        populateList(4, true);

                    } else if (statusCode == 5031) {
                        // The maintenance url sits under return_info.display_error. If it is
                        // missing, the JSONException path shows the network error instead of the
                        // dialog.
                        String url = jObject.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                        displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // The tab switch runs only when getActivity() returns a TopActivity.
                                // Otherwise dismissing the maintenance dialog does nothing more.
                                if (getActivity() instanceof TopActivity) {
                                    ((TopActivity) getActivity()).selectMypageTab();
                                }
                            }
                        });
                    } else {
                        // The code is logged before the display_error fields are read. If those
                        // fields are absent, the log still records which code arrived.
                        LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                        String title = jObject.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                        String message = jObject.getJSONObject("return_info").getJSONObject("display_error").getString("message");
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
                // Transport-level failures reach this listener instead of onResponse. The network
                // error is shown first, then the dialog is closed.
                LogUtil.logDebug("volleyError", "URL=" + serverUrl);
                AppUtils.showNetworkError(context);

                if (HistoryFragment.this.progressDialog != null && HistoryFragment.this.progressDialog.isShowing()) {
                    HistoryFragment.this.progressDialog.dismiss();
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
                Map<String, String> params = new HashMap<>();
                params.put("data", finalParams.toString());
                return params;
            }
        });
    }

    /**
     * Same flow as requestCheckinHistory, against the present CD endpoint. On status 2000 it reads
     * the history array and renders it as mode 7.
     */
    private void requestPresentCdHistory(ProgressDialog progressDialog) {
        String serverUrl = "https://api.shop.example/user/present_cd_list";
        final Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));

        JSONObject params = new JSONObject();
        try {
            params.put("app_input_info", new JSONObject().put("x_offset", 0).put("x_limit", 0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final JSONObject finalParams = params;
        RequestManager.getInstance(context).addRequest(new StringRequest(1, serverUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.logDebug("volleySuccess", "URL=" + serverUrl);
                LogUtil.logDebug("response", response);
                if (HistoryFragment.this.progressDialog != null && HistoryFragment.this.progressDialog.isShowing()) {
                    HistoryFragment.this.progressDialog.dismiss();
                }

                try {
                    JSONObject jObject = new JSONObject(response);
                    int statusCode = jObject.getJSONObject("return_info").getInt("status_code");

                    if (statusCode == 2000) {
                        JSONArray checkinHistoriesArray = jObject.getJSONArray("history");

                        // No rows: drop the scroll listener and leave the list untouched.
                        if (checkinHistoriesArray.length() == 0) {
                            listView.setOnScrollListener(null);
                            return;
                        }

                        // Items are appended to the list that onCreateView created fresh, then
                        // shown from page 1.
                        historyItems.addAll(MileHistory.fromJsonArray(checkinHistoriesArray, 7));

                        populateList(7, true);

                    } else if (statusCode == 5031) {
                        String url = jObject.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                        displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (getActivity() instanceof TopActivity) {
                                    ((TopActivity) getActivity()).selectMypageTab();
                                }
                            }
                        });
                    } else {
                        LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                        String title = jObject.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                        String message = jObject.getJSONObject("return_info").getJSONObject("display_error").getString("message");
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
                LogUtil.logDebug("volleyError", "URL=" + serverUrl);
                AppUtils.showNetworkError(context);

                if (HistoryFragment.this.progressDialog != null && HistoryFragment.this.progressDialog.isShowing()) {
                    HistoryFragment.this.progressDialog.dismiss();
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
                Map<String, String> params = new HashMap<>();
                params.put("data", finalParams.toString());
                return params;
            }
        });
    }

    /**
     * Same flow as requestCheckinHistory, against the mile history endpoint. On status 2000 it
     * reads user_mile_get_history and renders it as mode 1.
     */
    private void requestMileHistory(ProgressDialog progressDialog) {
        String serverUrl = "https://api.shop.example/user/mile_history";
        final Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));

        JSONObject params = new JSONObject();
        try {
            params.put("app_input_info", new JSONObject().put("x_offset", 0).put("x_limit", 0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final JSONObject finalParams = params;
        RequestManager.getInstance(context).addRequest(new StringRequest(1, serverUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.logDebug("volleySuccess", "URL=" + serverUrl);
                LogUtil.logDebug("response", response);
                if (HistoryFragment.this.progressDialog != null && HistoryFragment.this.progressDialog.isShowing()) {
                    HistoryFragment.this.progressDialog.dismiss();
                }

                try {
                    JSONObject jObject = new JSONObject(response);
                    int statusCode = jObject.getJSONObject("return_info").getInt("status_code");

                    if (statusCode == 2000) {
                        JSONArray checkinHistoriesArray = jObject.getJSONArray("user_mile_get_history");

                        // An empty mile list stops here, and no footer is added.
                        if (checkinHistoriesArray.length() == 0) {
                            listView.setOnScrollListener(null);
                            return;
                        }

                        // Converted with mode 1, the same value later passed to
                        // ItemViewModeAdapter through populateList.
                        historyItems.addAll(MileHistory.fromJsonArray(checkinHistoriesArray, 1));

                        populateList(1, true);

                    } else if (statusCode == 5031) {
                        String url = jObject.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                        displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (getActivity() instanceof TopActivity) {
                                    ((TopActivity) getActivity()).selectMypageTab();
                                }
                            }
                        });
                    } else {
                        LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                        String title = jObject.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                        String message = jObject.getJSONObject("return_info").getJSONObject("display_error").getString("message");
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
                LogUtil.logDebug("volleyError", "URL=" + serverUrl);
                AppUtils.showNetworkError(context);

                if (HistoryFragment.this.progressDialog != null && HistoryFragment.this.progressDialog.isShowing()) {
                    HistoryFragment.this.progressDialog.dismiss();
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
                Map<String, String> params = new HashMap<>();
                params.put("data", finalParams.toString());
                return params;
            }
        });
    }

    /**
     * Same request shape as the others, against the purchase history endpoint. On success it
     * merges three arrays, all converted with mode 0, into one list sorted by time.
     */
    private void requestPurchaseHistory(ProgressDialog progressDialog) {
        String serverUrl = "https://api.shop.example/user/purchase_history";
        final Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));

        JSONObject params = new JSONObject();
        try {
            params.put("app_input_info", new JSONObject().put("x_offset", 0).put("x_limit", 0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final JSONObject finalParams = params;
        RequestManager.getInstance(context).addRequest(new StringRequest(1, serverUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.logDebug("volleySuccess", "URL=" + serverUrl);
                LogUtil.logDebug("response", response);
                if (HistoryFragment.this.progressDialog != null && HistoryFragment.this.progressDialog.isShowing()) {
                    HistoryFragment.this.progressDialog.dismiss();
                }

                try {
                    JSONObject jObject = new JSONObject(response);
                    int statusCode = jObject.getJSONObject("return_info").getInt("status_code");

                    if (statusCode == 2000) {
                        // A local list first, so items from all three sources can be sorted
                        // together before joining historyItems.
                        ArrayList<MileHistory> purchaseHistories = new ArrayList<>();
                        // getJSONArray throws if any of the three keys is missing. The whole reply
                        // then goes to the network error path, even when the other arrays are
                        // present.
                        JSONArray checkinHistoriesArray1 = jObject.getJSONArray("leks_purchase_history_info");
                        purchaseHistories.addAll(MileHistory.fromJsonArray(checkinHistoriesArray1, 0));

                        JSONArray checkinHistoriesArray2 = jObject.getJSONArray("leks_purchase_history_info_ginren");
                        purchaseHistories.addAll(MileHistory.fromJsonArray(checkinHistoriesArray2, 0));

                        JSONArray checkinHistoriesArray3 = jObject.getJSONArray("ilumine_order_info");
                        purchaseHistories.addAll(MileHistory.fromJsonArray(checkinHistoriesArray3, 0));

                        // Stops only when all three arrays are empty. One non-empty array is
                        // enough to render.
                        if (checkinHistoriesArray1.length() == 0 && checkinHistoriesArray2.length() == 0 && checkinHistoriesArray3.length() == 0) {
                            listView.setOnScrollListener(null);
                            return;
                        }

                        // Sorting the merged list makes rows from the three sources interleave by
                        // time instead of appearing source by source.
                        MileHistory.sortByTime(purchaseHistories);
                        historyItems.addAll(purchaseHistories);

                        // Mode 0 selects ItemViewModeAdapter in populateList.
                        populateList(0, true);

                    } else if (statusCode == 5031) {
                        String url = jObject.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                        displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (getActivity() instanceof TopActivity) {
                                    ((TopActivity) getActivity()).selectMypageTab();
                                }
                            }
                        });
                    } else {
                        LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                        String title = jObject.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                        String message = jObject.getJSONObject("return_info").getJSONObject("display_error").getString("message");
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
                LogUtil.logDebug("volleyError", "URL=" + serverUrl);
                AppUtils.showNetworkError(context);

                if (HistoryFragment.this.progressDialog != null && HistoryFragment.this.progressDialog.isShowing()) {
                    HistoryFragment.this.progressDialog.dismiss();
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
                Map<String, String> params = new HashMap<>();
                params.put("data", finalParams.toString());
                return params;
            }
        });
    }

    /**
     * Same flow, against the give-and-exchange endpoint. loadHistory calls it for mode 2, but the
     * items are converted and rendered with mode 6, so populateList picks ItemViewAdapter for
     * them.
     */
    private void requestGiveAndExchangeHistory(ProgressDialog progressDialog) {
        String serverUrl = "https://api.shop.example/user/give_and_exchange_history";
        final Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));

        JSONObject params = new JSONObject();
        try {
            params.put("app_input_info", new JSONObject().put("x_offset", 0).put("x_limit", 0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final JSONObject finalParams = params;
        RequestManager.getInstance(context).addRequest(new StringRequest(1, serverUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.logDebug("volleySuccess", "URL=" + serverUrl);
                LogUtil.logDebug("response", response);
                if (HistoryFragment.this.progressDialog != null && HistoryFragment.this.progressDialog.isShowing()) {
                    HistoryFragment.this.progressDialog.dismiss();
                }

                try {
                    JSONObject jObject = new JSONObject(response);
                    int statusCode = jObject.getJSONObject("return_info").getInt("status_code");

                    if (statusCode == 2000) {
                        JSONArray checkinHistoriesArray = jObject.getJSONArray("history");

                        // An empty history array leaves the list as it was.
                        if (checkinHistoriesArray.length() == 0) {
                            listView.setOnScrollListener(null);
                            return;
                        }

                        // Converted with mode 6 to match the adapter choice in populateList.
                        historyItems.addAll(MileHistory.fromJsonArray(checkinHistoriesArray, 6));

                        populateList(6, true);

                    } else if (statusCode == 5031) {
                        String url = jObject.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                        displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (getActivity() instanceof TopActivity) {
                                    ((TopActivity) getActivity()).selectMypageTab();
                                }
                            }
                        });
                    } else {
                        LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                        String title = jObject.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                        String message = jObject.getJSONObject("return_info").getJSONObject("display_error").getString("message");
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
                LogUtil.logDebug("volleyError", "URL=" + serverUrl);
                AppUtils.showNetworkError(context);

                if (HistoryFragment.this.progressDialog != null && HistoryFragment.this.progressDialog.isShowing()) {
                    HistoryFragment.this.progressDialog.dismiss();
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
                Map<String, String> params = new HashMap<>();
                params.put("data", finalParams.toString());
                return params;
            }
        });
    }

    /**
     * Shows a progress dialog, then starts the request that matches mode. The requests are
     * asynchronous; the dialog is closed by their callbacks or by onPause.
     */
    private void loadHistory(int mode) {
        // A dialog that is already showing is reused, so repeated calls do not stack dialogs.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            // Not cancelable, so the user cannot dismiss it with back while the request runs.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }
        // 1 is mile history, 2 give-and-exchange, 0 purchase, 4 check-in and 7 present CD. Any
        // other value starts no request.
        switch (mode) {
            //get
            case 1:
                requestMileHistory(progressDialog);
                break;
            case 2: //give_and_exchange
                requestGiveAndExchangeHistory(progressDialog);
                break;
            case 0: //purchase
                requestPurchaseHistory(progressDialog);
                break;
            case 4:
                requestCheckinHistory(progressDialog);
                break;
            case 7:
                requestPresentCdHistory(progressDialog);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        // Closes the dialog when the fragment pauses. Later callbacks check isShowing before
        // dismissing, so closing it here does not disturb them.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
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
        // Every request, dialog and adapter here uses this context. It is set first, so
        // loadHistory must run after it.
        context = getActivity();

        View rootView = inflater.inflate(R.layout.fragment_hisotry_list, container, false);

        // The fragment must be created with arguments, because getString is called on this bundle
        // directly. A missing mode defaults to 0, the purchase history, and a missing title to an
        // empty string.
        Bundle bundle = getArguments();
        String title = bundle.getString("KEY_TITLE", "");
        int mode = bundle.getInt("KEY_HISTORY_MODE", 0);

        // Fresh lists and page 1 each time the view is built. A recreated view reloads from the
        // server and starts appending to empty lists.
        historyItems = new ArrayList<>();
        displayedItems = new ArrayList<>();
        currentPage = 1;

        TextView backButton = (TextView) rootView.findViewById(R.id.button_back);
        TextView titleLabel = (TextView) rootView.findViewById(R.id.title);
        TextView sectionTitle = (TextView) rootView.findViewById(R.id.section_title);

        listView = (ListView) rootView.findViewById(R.id.listview);
        // Back finishes the whole host activity, with a slide-right exit animation.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.activity_static, R.anim.activity_slide_right_out);
            }
        });

        // The same title fills both the header label and the section heading.
        titleLabel.setText(title);
        sectionTitle.setText(title);

        // Inflated with no parent so populateList can attach them to listView as footers.
        moreView = inflater.inflate(R.layout.cell_more_history, null);
        footerView = inflater.inflate(R.layout.footer, null);

        // Runs last because the response callbacks use listView, moreView and footerView, which
        // are all assigned above.
        loadHistory(mode);

        return rootView;
    }

}
