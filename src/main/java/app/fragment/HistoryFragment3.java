/*
 * Shows five history sections on one screen, each filled from its own POST request, and offers a
 * static helper that posts a purchase id with a user id. onResume calls loadHistories, which shows
 * one shared progress dialog, attaches the section toggle listener and queues the five load
 * requests. Each reply with status 2000 replaces its section's rows with at most pageLimit entries
 * and sets that section's more button and empty text. The load methods share rootView, context and
 * progressDialog, so onCreateView must have run before the first load. Status 5031 opens the
 * inherited maintenance dialog, other codes show an alert built from the reply, and parse or
 * transport failures show a network error.
 */
package app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.model.MileHistory;
import app.dialog.DialogHelper;
import app.view.HistoryItemViews;
import app.util.AppUtils;
import app.util.LogUtil;
import app.util.RequestManager;
import jp.ne.brinonex.ModalActivity;
import jp.ne.brinonex.R;
import jp.ne.brinonex.TopActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

/**
 * Besides the screen itself, the class offers a static helper that any code can call with its own
 * context. The listeners and callbacks created in the instance methods reach rootView, context and
 * progressDialog through the enclosing instance. They therefore see the field values current when
 * they run, not the values from when they were created.
 */
public class HistoryFragment3 extends BaseFragment {

    /**
     * Set in onCreateView and read by every 2000 branch and by the toggle listener. Views are
     * looked up by id when a reply arrives, not when the request is sent, so a handler always
     * works on whatever hierarchy this field holds at that moment.
     */
    private View rootView;
    /**
     * Shared by all five requests of a reload. Each reply and error handler reads this field, so
     * whichever handler runs first dismisses the dialog. The later handlers find it not showing
     * and skip the dismiss. The onPause override also dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Number of rows drawn per section. Requests ask for pageLimit + 1 = 6 entries so that a reply
     * can show whether there are more. With 6 entries, rows 0 to 4 are drawn and the more button
     * appears; with 5 or fewer, every entry is drawn and the button is hidden.
     */
    private final int pageLimit = 5;

    /**
     * The host activity, captured in onCreateView. It backs the progress dialog, the request queue
     * lookup, the header values, the row views and every alert, so all load methods depend on it
     * being set first.
     */
    private Context context;

    // Inflates the history screen and wires the close button
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The load methods use this stored context, so they rely on onCreateView having run before onResume.
        context = getActivity();

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself; passing true would add it here as well.
        rootView = inflater.inflate(R.layout.fragment_history, container, false);

        // Runs once per view creation, so a plain resume, which does reload the data, does not
        // record another event.
        AppUtils.trackContentSelect(context, "history", "screen", null);

        // The cast requires button_close to be an ImageView in fragment_history; any other view
        // type throws ClassCastException here.
        ImageView closeButton = (ImageView) rootView.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing the host activity closes the whole screen, not just this fragment. The
                // next call replaces the transition: 0 gives the activity underneath no enter
                // animation while this one leaves with activity_slide_down_out.
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.activity_slide_down_out);
            }
        });

        // The same view is kept in rootView, which the load methods search after onResume.
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Reloads all history sections
    @Override
    public void onResume() {
        // The framework requires this super call; the reload runs only after it.
        super.onResume();
        // Every onResume requests all five sections again and replaces their rows when the replies
        // arrive.
        loadHistories();
    }

    /**
     * Starts one reload: makes sure a progress dialog is up, attaches one shared toggle listener
     * to the five title checkboxes and queues five requests. It returns as soon as the requests
     * are queued, and each reply later changes only its own section's views.
     */
    private void loadHistories() {

        // A new dialog is made only when none is showing, so running onResume again while requests are
        // pending keeps the current dialog instead of stacking another. It is not cancelable, so
        // it stays until a reply, an error or onPause dismisses it.
        if (progressDialog == null || !progressDialog.isShowing()) {
            // Assigning the field here means replies still pending from an earlier reload will act
            // on this new dialog, since every handler reads the field rather than holding a dialog
            // of its own.
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }

        // Each title checkbox shows or hides its section
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each title id maps to one section's root layout: a checked box sets VISIBLE and
                // an unchecked one sets GONE, so a hidden section also gives up its space. An id
                // not listed matches no case and changes nothing. Attaching the listener does not
                // fire it, so the starting visibility comes from the layout, not from the boxes'
                // states.
                switch (buttonView.getId()) {
                    case R.id.title_mile_history:
                        rootView.findViewById(R.id.root_layout_mile_history).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        break;
                    case R.id.title_ticket_history:
                        rootView.findViewById(R.id.root_layout_ticket_history).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        break;
                    case R.id.title_purchase_history:
                        rootView.findViewById(R.id.root_layout_purchase_history).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        break;
                    case R.id.title_checkin_history:
                        rootView.findViewById(R.id.root_layout_checkin_history).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        break;
                    case R.id.title_code_history:
                        rootView.findViewById(R.id.root_layout_code_history).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        break;
                }
            }
        };

        ((CheckBox)rootView.findViewById(R.id.title_mile_history)).setOnCheckedChangeListener(listener);
        ((CheckBox)rootView.findViewById(R.id.title_ticket_history)).setOnCheckedChangeListener(listener);
        ((CheckBox)rootView.findViewById(R.id.title_purchase_history)).setOnCheckedChangeListener(listener);
        ((CheckBox)rootView.findViewById(R.id.title_checkin_history)).setOnCheckedChangeListener(listener);
        ((CheckBox)rootView.findViewById(R.id.title_code_history)).setOnCheckedChangeListener(listener);

        // All five requests are queued at once and their replies may come back in any order. Since
        // each handler writes only to its own section's views, the order of these calls does not
        // decide what appears where. Each call reads the uuid and access token afresh, so values
        // changed since the last resume are used.
        loadPurchaseHistory(progressDialog);
        loadMileHistory(progressDialog);
        loadTicketHistory(progressDialog);
        loadCheckinHistory(progressDialog);
        loadCodeHistory(progressDialog);
    }

    /**
     * Queues the mile history request. A 2000 reply is parsed from user_mile_get_history with type
     * 1 and drawn with HistoryItemViews.create, and its more button opens ModalActivity with
     * history mode 1. A 5031 reply opens the inherited maintenance dialog; any other code shows
     * the reply's own error title and message.
     */
    private void loadMileHistory(ProgressDialog dialog) {

        // The header values are read once, here. getHeaders copies this map each time Volley asks
        // for headers, so every send of this request uses the same uuid and token.
        final Map<String, String> postHeaders = new HashMap<>();
        postHeaders.put("x-uuid", AppUtils.getUuid(context));
        postHeaders.put("x-access-token", AppUtils.getAccessToken(context));

        final JSONObject reqJson = new JSONObject();

        // With pageLimit 5 the body is {"app_input_info":{"x_limit":6}}. The request goes out as
        // method 1, which is Volley's POST, so this JSON is sent through getParams as the form
        // field data. A JSONException is only printed, and the request is still queued.
        try {
            final JSONObject input = new JSONObject();
            input.put("x_limit", pageLimit + 1);
            reqJson.put("app_input_info", input);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // リクエストキューに追加
        RequestManager.getInstance(context).addRequest(
                new StringRequest(1,
                        "https://api.mall.example/user/mile_history",
                        new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {

                                LogUtil.logDebug("volleySuccess", "URL=https://api.mall.example/user/mile_history");
                                LogUtil.logDebug("response", response);

                                // Runs before parsing, so the dialog closes even when the body is
                                // malformed or carries an error code. Because the five sections
                                // share this field, the first reply to arrive closes it while the
                                // other requests may still be pending.
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                try {
                                    // Every reply must be a JSON object holding
                                    // return_info.status_code as an int. If the body is not JSON
                                    // or either key is missing, the JSONException goes to the
                                    // catch below and the user sees the network error rather than
                                    // an alert.
                                    JSONObject resJson = new JSONObject(response);
                                    int statusCode = resJson.getJSONObject("return_info")
                                            .getInt("status_code");

                                    if (statusCode == 2000) {
                                        // getJSONArray throws when the key is missing, and it runs
                                        // before removeAllViews, so a 2000 reply without this
                                        // array leaves the previous rows on screen.
                                        JSONArray array = resJson.getJSONArray("user_mile_get_history");
                                        // The type 1 given here is also passed to
                                        // HistoryItemViews.create and sent as KEY_HISTORY_MODE
                                        // below.
                                        ArrayList<MileHistory> histories = MileHistory.fromJsonArray(array, 1);

                                        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.layout_mile_history_list);
                                        // Old rows are removed first because this callback runs on
                                        // every reload. Without it, each onResume would append another
                                        // set of rows below the previous ones.
                                        layout.removeAllViews();

                                        // Math.min caps drawing at pageLimit. With 6 parsed
                                        // entries, i runs 0 to 4 and the sixth entry only tells
                                        // the code that the more button is needed. With 2 entries
                                        // the loop stops after i = 1, and with none it does not
                                        // run.
                                        for (int i = 0; i < Math.min(pageLimit, histories.size());i++) {
                                            MileHistory history = histories.get(i);
                                            View v = HistoryItemViews.create(context, history, 1);
                                            layout.addView(v);
                                        }

                                        // The cast requires button_mile_history_more to be a
                                        // LinearLayout; it is kept as a plain View since only its
                                        // listener and visibility are set. setOnClickListener
                                        // replaces any earlier listener, so repeated reloads leave
                                        // exactly one.
                                        View moreButton = (LinearLayout) rootView.findViewById(R.id.button_mile_history_more);
                                        moreButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                                // getActivity() is read when the button is clicked,
                                                // not when the reply arrived. Every section's more
                                                // button sends KEY_MODE 12; only the title and
                                                // KEY_HISTORY_MODE differ between them.
                                                Intent intent = new Intent(getActivity(), ModalActivity.class);
                                                intent.putExtra("KEY_MODE", 12);
                                                intent.putExtra("KEY_TITLE", "マイル獲得履歴");
                                                intent.putExtra("KEY_HISTORY_MODE", 1);
                                                getActivity().startActivity(intent);
                                                // activity_slide_left_in is used for the incoming
                                                // modal, while activity_static is used for this
                                                // screen as it stays underneath.
                                                getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                                            }
                                        });

                                        // There are three outcomes. More than pageLimit (6
                                        // entries) shows the button and removes the empty text; 0
                                        // entries hides the button and shows the empty text. For 1
                                        // to 5 entries both are hidden, but the text is set
                                        // INVISIBLE so it keeps its space, whereas GONE in the
                                        // first case gives the space up.
                                        View zeroText = (TextView) rootView.findViewById(R.id.textview_mile_history_zero);
                                        if (histories.size() > pageLimit) {
                                            moreButton.setVisibility(View.VISIBLE);
                                            zeroText.setVisibility(View.GONE);
                                        } else {
                                            if (histories.size() == 0) {
                                                moreButton.setVisibility(View.GONE);
                                                zeroText.setVisibility(View.VISIBLE);
                                            } else {
                                                moreButton.setVisibility(View.GONE);
                                                zeroText.setVisibility(View.INVISIBLE);
                                            }
                                        }
                                    } else if (statusCode == 5031) {
                                        // The URL is read from return_info.display_error.url; if
                                        // any part is missing, the throw reaches the catch and the
                                        // network error appears instead of the maintenance dialog.
                                        String url = resJson.getJSONObject("return_info")
                                                .getJSONObject("display_error").getString("url");
                                        displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                // getActivity() is checked when the dialog is dismissed, not
                                                // when the reply arrived. The tab switch happens
                                                // only when it is a TopActivity; otherwise dismissal
                                                // does nothing more.
                                                if (getActivity() instanceof TopActivity) {
                                                    ((TopActivity) getActivity()).selectMypageTab();
                                                }
                                            }
                                        });
                                    } else {
                                        // Reached for any code other than 2000 and 5031. The code
                                        // is logged before the alert is built, so it shows in the
                                        // debug log even when display_error turns out to be
                                        // missing.
                                        LogUtil.logDebug("statusCode", String.valueOf(statusCode));

                                        String title = resJson.getJSONObject("return_info")
                                                .getJSONObject("display_error").getString("title");
                                        String message = resJson.getJSONObject("return_info")
                                                .getJSONObject("display_error").getString("message");
                                        // The title and message come from the reply. Each section
                                        // that fails this way opens its own alert, so one reload
                                        // can raise up to five of them.
                                        AppUtils.showAlertDialog(context, title, message);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();

                                    // Parse failures use the same network error display as
                                    // transport failures, so the user cannot tell a malformed body
                                    // from a dropped connection.
                                    AppUtils.showNetworkError(context);
                                }
                            }
                        },
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {

                                LogUtil.logDebug("volleyError", "URL=https://api.mall.example/user/mile_history");
                                // Nothing in this handler touches rootView, so after a transport
                                // failure the section keeps whatever rows and button states it had
                                // before the reload.
                                AppUtils.showNetworkError(context);

                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        }
                ) {
                    // Request headers: defaults plus the session headers
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Starting from super.getHeaders() keeps whatever headers the base request
                        // supplies. Adding postHeaders last means x-uuid and x-access-token win
                        // over any base header of the same name.
                        Map<String, String> headers = new HashMap<>();
                        headers.putAll(super.getHeaders());
                        headers.putAll(postHeaders);
                        return headers;
                    }

                    // POST parameters
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        // Volley form-encodes this map into the POST body, so the server receives
                        // one field named data holding the JSON text built above.
                        params.put("data", reqJson.toString());
                        return params;
                    }
                });
    }

    /**
     * Queues the purchase history request. Its flow matches the mile section except in the 2000
     * branch, which merges three arrays and sorts them. It uses type 0 for parsing, for row views
     * and as the more button's history mode.
     */
    private void loadPurchaseHistory(ProgressDialog dialog) {

        final Map<String, String> postHeaders = new HashMap<>();
        postHeaders.put("x-uuid", AppUtils.getUuid(context));
        postHeaders.put("x-access-token", AppUtils.getAccessToken(context));

        final JSONObject reqJson = new JSONObject();

        try {
            final JSONObject input = new JSONObject();
            input.put("x_limit", pageLimit + 1);
            reqJson.put("app_input_info", input);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // リクエストキューに追加
        RequestManager.getInstance(context).addRequest(
                new StringRequest(1,
                        "https://api.mall.example/user/purchase_history",
                        new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {

                                LogUtil.logDebug("volleySuccess", "URL=https://api.mall.example/user/purchase_history");
                                LogUtil.logDebug("response", response);

                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                try {
                                    JSONObject resJson = new JSONObject(response);
                                    int statusCode = resJson.getJSONObject("return_info")
                                            .getInt("status_code");

                                    if (statusCode == 2000) {
                                        // All three arrays must be present in a 2000 reply: any
                                        // missing one throws before removeAllViews, leaving the
                                        // previous rows. Each array is parsed with type 0 and
                                        // added to this one list.
                                        ArrayList<MileHistory> histories = new ArrayList<MileHistory>();

                                        JSONArray array = resJson.getJSONArray("leks_purchase_history_info");
                                        histories.addAll(MileHistory.fromJsonArray(array, 0));

                                        array = resJson.getJSONArray("leks_purchase_history_info_ginren");
                                        histories.addAll(MileHistory.fromJsonArray(array, 0));

                                        array = resJson.getJSONArray("ilumine_order_info");
                                        histories.addAll(MileHistory.fromJsonArray(array, 0));

                                        // Sorting after the merge makes the drawn rows the first
                                        // five of the combined list in sortByTime's order, not
                                        // five from each source. With 4, 2 and 3 entries the list
                                        // holds 9, rows 0 to 4 are drawn, and the more button
                                        // shows since 9 > 5.
                                        MileHistory.sortByTime(histories);

                                        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.layout_purchase_history_list);
                                        layout.removeAllViews();

                                        // The merged list can hold more than six entries, but the
                                        // cap still draws only the first pageLimit.
                                        for (int i = 0; i < Math.min(pageLimit, histories.size());i++) {
                                            MileHistory history = histories.get(i);
                                            View v = HistoryItemViews.create(context, history, 0);
                                            layout.addView(v);
                                        }

                                        // The more decision below uses the merged size, so the
                                        // button can appear even when no single array returned
                                        // more than pageLimit entries.
                                        View moreButton = (LinearLayout) rootView.findViewById(R.id.button_purchase_history_more);
                                        moreButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                                Intent intent = new Intent(getActivity(), ModalActivity.class);
                                                intent.putExtra("KEY_MODE", 12);
                                                intent.putExtra("KEY_TITLE", "お買い物履歴・アンケート");
                                                intent.putExtra("KEY_HISTORY_MODE", 0);
                                                getActivity().startActivity(intent);
                                                getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                                            }
                                        });

                                        View zeroText = (TextView) rootView.findViewById(R.id.textview_purchase_history_zero);
                                        if (histories.size() > pageLimit) {
                                            moreButton.setVisibility(View.VISIBLE);
                                            zeroText.setVisibility(View.GONE);
                                        } else {
                                            if (histories.size() == 0) {
                                                moreButton.setVisibility(View.GONE);
                                                zeroText.setVisibility(View.VISIBLE);
                                            } else {
                                                moreButton.setVisibility(View.GONE);
                                                zeroText.setVisibility(View.INVISIBLE);
                                            }
                                        }

                                    } else if (statusCode == 5031) {
                                        String url = resJson.getJSONObject("return_info")
                                                .getJSONObject("display_error").getString("url");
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

                                        String title = resJson.getJSONObject("return_info")
                                                .getJSONObject("display_error").getString("title");
                                        String message = resJson.getJSONObject("return_info")
                                                .getJSONObject("display_error").getString("message");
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

                                LogUtil.logDebug("volleyError", "URL=https://api.mall.example/user/purchase_history");
                                AppUtils.showNetworkError(context);

                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        }
                ) {
                    // Request headers: defaults plus the session headers
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>();
                        headers.putAll(super.getHeaders());
                        headers.putAll(postHeaders);
                        return headers;
                    }

                    // POST parameters
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("data", reqJson.toString());
                        return params;
                    }
                });
    }


    /**
     * Queues the ticket history request. A 2000 reply is read from the array named history with
     * type 6 and drawn with HistoryItemViews.createTicket, the only section here that does not use
     * create.
     */
    private void loadTicketHistory(ProgressDialog dialog) {

        final Map<String, String> postHeaders = new HashMap<>();
        postHeaders.put("x-uuid", AppUtils.getUuid(context));
        postHeaders.put("x-access-token", AppUtils.getAccessToken(context));

        final JSONObject reqJson = new JSONObject();

        try {
            final JSONObject input = new JSONObject();
            input.put("x_limit", pageLimit + 1);
            reqJson.put("app_input_info", input);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // リクエストキューに追加
        RequestManager.getInstance(context).addRequest(
                new StringRequest(1,
                        "https://api.mall.example/user/give_and_exchange_history",
                        new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {

                                LogUtil.logDebug("volleySuccess", "URL=https://api.mall.example/user/give_and_exchange_history");
                                LogUtil.logDebug("response", response);

                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                try {
                                    JSONObject resJson = new JSONObject(response);
                                    int statusCode = resJson.getJSONObject("return_info")
                                            .getInt("status_code");

                                    if (statusCode == 2000) {
                                        // The code section reads an array with the same key, but
                                        // each section reads it from its own reply, so the two
                                        // lists never mix.
                                        JSONArray array = resJson.getJSONArray("history");
                                        ArrayList<MileHistory> histories = MileHistory.fromJsonArray(array, 6);

                                        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.layout_ticket_history_list);
                                        layout.removeAllViews();

                                        for (int i = 0; i < Math.min(pageLimit, histories.size());i++) {
                                            MileHistory history = histories.get(i);
                                            View v = HistoryItemViews.createTicket(context, history);
                                            layout.addView(v);
                                        }

                                        // Both views are looked up before the listener is set. The
                                        // order does not matter, since neither step depends on the
                                        // other.
                                        View moreButton = (LinearLayout) rootView.findViewById(R.id.button_ticket_history_more);
                                        View zeroText = (TextView) rootView.findViewById(R.id.textview_ticket_history_zero);
                                        moreButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                                Intent intent = new Intent(getActivity(), ModalActivity.class);
                                                intent.putExtra("KEY_MODE", 12);
                                                intent.putExtra("KEY_TITLE", "ルミネチケット・クーポン履歴");
                                                // The history mode sent here is 2, not the type 6
                                                // used for parsing above; only this value reaches
                                                // ModalActivity.
                                                intent.putExtra("KEY_HISTORY_MODE", 2);
                                                getActivity().startActivity(intent);
                                                getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                                            }
                                        });
                                        if (histories.size() > pageLimit) {
                                            moreButton.setVisibility(View.VISIBLE);
                                            zeroText.setVisibility(View.GONE);
                                        } else {
                                            if (histories.size() == 0) {
                                                moreButton.setVisibility(View.GONE);
                                                zeroText.setVisibility(View.VISIBLE);
                                            } else {
                                                moreButton.setVisibility(View.GONE);
                                                zeroText.setVisibility(View.INVISIBLE);
                                            }
                                        }

                                    } else if (statusCode == 5031) {
                                        // Only the URL under display_error is read on this branch;
                                        // the title and message used by the alert branch are not
                                        // needed.
                                        String url = resJson.getJSONObject("return_info")
                                                .getJSONObject("display_error").getString("url");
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

                                        String title = resJson.getJSONObject("return_info")
                                                .getJSONObject("display_error").getString("title");
                                        String message = resJson.getJSONObject("return_info")
                                                .getJSONObject("display_error").getString("message");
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

                                LogUtil.logDebug("volleyError", "URL=https://api.mall.example/user/give_and_exchange_history");
                                // Here the network error is shown before the dismiss check, while
                                // the reply handler dismisses first.
                                AppUtils.showNetworkError(context);

                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        }
                ) {
                    // Request headers: defaults plus the session headers
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>();
                        headers.putAll(super.getHeaders());
                        headers.putAll(postHeaders);
                        return headers;
                    }

                    // POST parameters
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("data", reqJson.toString());
                        return params;
                    }
                });
    }


    /**
     * Queues the check-in history request. The value 4 is used for parsing, for row views and as
     * the more button's history mode.
     */
    private void loadCheckinHistory(ProgressDialog dialog) {

        final Map<String, String> postHeaders = new HashMap<>();
        postHeaders.put("x-uuid", AppUtils.getUuid(context));
        postHeaders.put("x-access-token", AppUtils.getAccessToken(context));

        final JSONObject reqJson = new JSONObject();

        try {
            final JSONObject input = new JSONObject();
            input.put("x_limit", pageLimit + 1);
            reqJson.put("app_input_info", input);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // リクエストキューに追加
        RequestManager.getInstance(context).addRequest(
                new StringRequest(1,
                        "https://api.mall.example/user/checkin_history",
                        new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {

                                LogUtil.logDebug("volleySuccess", "URL=https://api.mall.example/user/checkin_history");
                                LogUtil.logDebug("response", response);

                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                try {
                                    JSONObject resJson = new JSONObject(response);
                                    int statusCode = resJson.getJSONObject("return_info")
                                            .getInt("status_code");

                                    if (statusCode == 2000) {
                                        // A 2000 reply must contain user_checkin_history even when
                                        // there is nothing to show. An empty array gives no rows
                                        // and leaves the empty text VISIBLE.
                                        JSONArray array = resJson.getJSONArray("user_checkin_history");
                                        ArrayList<MileHistory> histories = MileHistory.fromJsonArray(array, 4);

                                        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.layout_checkin_history_list);
                                        layout.removeAllViews();

                                        for (int i = 0; i < Math.min(pageLimit, histories.size());i++) {
                                            MileHistory history = histories.get(i);
                                            View v = HistoryItemViews.create(context, history, 4);
                                            layout.addView(v);
                                        }

                                        View moreButton = (LinearLayout) rootView.findViewById(R.id.button_checkin_history_more);
                                        moreButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                                Intent intent = new Intent(getActivity(), ModalActivity.class);
                                                intent.putExtra("KEY_MODE", 12);
                                                intent.putExtra("KEY_TITLE", "チェックイン履歴");
                                                intent.putExtra("KEY_HISTORY_MODE", 4);
                                                getActivity().startActivity(intent);
                                                getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                                            }
                                        });

                                        View zeroText = (TextView) rootView.findViewById(R.id.textview_checkin_history_zero);
                                        if (histories.size() > pageLimit) {
                                            moreButton.setVisibility(View.VISIBLE);
                                            zeroText.setVisibility(View.GONE);
                                        } else {
                                            if (histories.size() == 0) {
                                                moreButton.setVisibility(View.GONE);
                                                zeroText.setVisibility(View.VISIBLE);
                                            } else {
                                                moreButton.setVisibility(View.GONE);
                                                zeroText.setVisibility(View.INVISIBLE);
                                            }
                                        }

                                    } else if (statusCode == 5031) {
                                        String url = resJson.getJSONObject("return_info")
                                                .getJSONObject("display_error").getString("url");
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

                                        String title = resJson.getJSONObject("return_info")
                                                .getJSONObject("display_error").getString("title");
                                        String message = resJson.getJSONObject("return_info")
                                                .getJSONObject("display_error").getString("message");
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

                                LogUtil.logDebug("volleyError", "URL=https://api.mall.example/user/checkin_history");
                                AppUtils.showNetworkError(context);

                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        }
                ) {
                    // Request headers: defaults plus the session headers
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>();
                        headers.putAll(super.getHeaders());
                        headers.putAll(postHeaders);
                        return headers;
                    }

                    // POST parameters
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("data", reqJson.toString());
                        return params;
                    }
                });
    }

    /**
     * Queues the code history request. Like the ticket section it reads an array named history,
     * but it parses that array with type 7, draws rows with HistoryItemViews.create and sends 7 as
     * the more button's history mode.
     */
    private void loadCodeHistory(ProgressDialog dialog) {

        final Map<String, String> postHeaders = new HashMap<>();
        postHeaders.put("x-uuid", AppUtils.getUuid(context));
        postHeaders.put("x-access-token", AppUtils.getAccessToken(context));

        final JSONObject reqJson = new JSONObject();

        try {
            final JSONObject input = new JSONObject();
            input.put("x_limit", pageLimit + 1);
            reqJson.put("app_input_info", input);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // リクエストキューに追加
        RequestManager.getInstance(context).addRequest(
                new StringRequest(1,
                        "https://api.mall.example/user/present_cd_list",
                        new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {

                                LogUtil.logDebug("volleySuccess", "URL=https://api.mall.example/user/present_cd_list");
                                LogUtil.logDebug("response", response);

                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                try {
                                    JSONObject resJson = new JSONObject(response);
                                    int statusCode = resJson.getJSONObject("return_info")
                                            .getInt("status_code");

                                    if (statusCode == 2000) {
                                        JSONArray array = resJson.getJSONArray("history");
                                        ArrayList<MileHistory> histories = MileHistory.fromJsonArray(array, 7);

                                        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.layout_code_history_list);
                                        // Cleared only after the array was read, so a 2000 reply
                                        // without history keeps the old rows.
                                        layout.removeAllViews();

                                        for (int i = 0; i < Math.min(pageLimit, histories.size());i++) {
                                            MileHistory history = histories.get(i);
                                            View v = HistoryItemViews.create(context, history, 7);
                                            layout.addView(v);
                                        }

                                        View moreButton = (LinearLayout) rootView.findViewById(R.id.button_code_history_more);
                                        View zeroText = (TextView) rootView.findViewById(R.id.textview_code_history_zero);

                                        moreButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                                Intent intent = new Intent(getActivity(), ModalActivity.class);
                                                intent.putExtra("KEY_MODE", 12);
                                                intent.putExtra("KEY_TITLE", "特典コード入力履歴");
                                                intent.putExtra("KEY_HISTORY_MODE", 7);
                                                getActivity().startActivity(intent);
                                                getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                                            }
                                        });

                                        // Same three outcomes as the other sections: for example,
                                        // 6 entries show the button, 0 show the empty text, and 3
                                        // hide both with the text kept INVISIBLE.
                                        if (histories.size() > pageLimit) {
                                            moreButton.setVisibility(View.VISIBLE);
                                            zeroText.setVisibility(View.GONE);
                                        } else {
                                            if (histories.size() == 0) {
                                                moreButton.setVisibility(View.GONE);
                                                zeroText.setVisibility(View.VISIBLE);
                                            } else {
                                                moreButton.setVisibility(View.GONE);
                                                zeroText.setVisibility(View.INVISIBLE);
                                            }
                                        }

                                    }  else if (statusCode == 5031) {
                                    String url = resJson.getJSONObject("return_info")
                                            .getJSONObject("display_error").getString("url");
                                    displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            if (getActivity() instanceof TopActivity) {
                                                ((TopActivity) getActivity()).selectMypageTab();
                                            }
                                        }
                                    });
                                }  else {
                                        LogUtil.logDebug("statusCode", String.valueOf(statusCode));

                                        String title = resJson.getJSONObject("return_info")
                                                .getJSONObject("display_error").getString("title");
                                        String message = resJson.getJSONObject("return_info")
                                                .getJSONObject("display_error").getString("message");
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

                                LogUtil.logDebug("volleyError", "URL=https://api.mall.example/user/present_cd_list");
                                // A transport failure leaves this section's rows, more button and
                                // empty text as they were.
                                AppUtils.showNetworkError(context);

                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        }
                ) {
                    // Request headers: defaults plus the session headers
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>();
                        headers.putAll(super.getHeaders());
                        headers.putAll(postHeaders);
                        return headers;
                    }

                    // POST parameters
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("data", reqJson.toString());
                        return params;
                    }
                });
    }



    // Dismisses a still visible progress dialog
    @Override
    public void onPause() {
        // The isShowing check skips a dialog that a reply already closed. The dismiss happens
        // before super.onPause() runs.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onPause();
    }


    /**
     * Reports a purchase to the update_nps_count endpoint with the given user id. Being static, it
     * uses only its arguments: no progress dialog, no view, and nothing in the fragment's fields.
     * Only failures reach the user, through an alert or the network error.
     */
    public static void updateNpsCount(final Context context, final MileHistory item, final int userId) {

        // Header values come from the passed context, not the fragment's field, which lets the
        // method run without an instance.
        final Map<String, String> postHeaders = new HashMap<>();
        postHeaders.put("x-uuid", AppUtils.getUuid(context));
        postHeaders.put("x-access-token", AppUtils.getAccessToken(context));

        final JSONObject reqJson = new JSONObject();

        try {
            final JSONObject input = new JSONObject();
            input.put("for_display_user_id", userId);
            // item.purchaseId is put as given; a null item throws NullPointerException here,
            // before any request is queued.
            input.put("purchase_id", item.purchaseId);
            reqJson.put("app_input_info", input);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // リクエストキューに追加
        RequestManager.getInstance(context).addRequest(
                new StringRequest(1,
                        "https://api.mall.example/user/update_nps_count",
                        new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {

                                LogUtil.logDebug("volleySuccess", "URL=https://api.mall.example/user/update_nps_count");
                                LogUtil.logDebug("response", response);

                                try {
                                    JSONObject resJson = new JSONObject(response);
                                    int statusCode = resJson.getJSONObject("return_info")
                                            .getInt("status_code");

                                    // 2000 and 5031 both end quietly, so unlike the load methods a
                                    // 5031 reply here opens no maintenance dialog. Any other code
                                    // shows the reply's display_error title and message.
                                    if (statusCode == 2000) {
                                        // do nothing
                                    }  else if (statusCode == 5031) {
                                        // do nothing
                                    }  else {
                                        LogUtil.logDebug("statusCode", String.valueOf(statusCode));

                                        String title = resJson.getJSONObject("return_info")
                                                .getJSONObject("display_error").getString("title");
                                        String message = resJson.getJSONObject("return_info")
                                                .getJSONObject("display_error").getString("message");
                                        // The alert opens on the context the caller passed, so it
                                        // appears wherever that context belongs.
                                        AppUtils.showAlertDialog(context, title, message);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();

                                    // A body that is not JSON or lacks return_info.status_code
                                    // ends here with the network error.
                                    AppUtils.showNetworkError(context);
                                }
                            }
                        },
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {

                                LogUtil.logDebug("volleyError", "URL=https://api.mall.example/user/update_nps_count");
                                // This method shows no dialog, so nothing needs dismissing after
                                // the error display.
                                AppUtils.showNetworkError(context);

                            }
                        }
                ) {
                    // Request headers: defaults plus the session headers
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>();
                        headers.putAll(super.getHeaders());
                        headers.putAll(postHeaders);
                        return headers;
                    }

                    // POST parameters
                    @Override
                    protected Map<String, String> getParams() {
                        // Same single data field as the load requests, here carrying the user id
                        // and purchase id instead of x_limit.
                        Map<String, String> params = new HashMap<>();
                        params.put("data", reqJson.toString());
                        return params;
                    }
                });



    }
}
