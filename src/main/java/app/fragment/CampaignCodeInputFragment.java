/*
 * Builds a screen where the user types a campaign code, sends it to the server and sees the
 * result, along with a list of codes entered before. onCreateView binds the views and button
 * listeners. Each onResume runs initHistory, which shows a progress dialog, wires the history
 * checkbox and starts loadCodeHistory; that request's callback fills the history lists. The submit
 * button calls submitPresentCode, which reuses the same progressDialog field. Both requests POST
 * the same uuid and access-token headers plus one form field "data" holding JSON, and both branch
 * on return_info.status_code in the reply.
 */
package app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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
 * The network callbacks run after onCreateView, so they rely on the view fields it sets and look
 * up the other views through rootView.
 */
public class CampaignCodeInputFragment extends BaseFragment {

    /**
     * Inflated layout, kept so that callbacks can find views that have no field of their own.
     */
    private View rootView;
    /**
     * The hosting activity, captured in onCreateView and used later for dialogs, headers and the
     * request queue.
     */
    private Context context;
    private EditText codeEditText;
    private LinearLayout resultLayout;
    /**
     * Shared by initHistory and submitPresentCode: each creates a new dialog only when none is
     * showing, and every response or error dismisses whichever one is showing.
     */
    private ProgressDialog progressDialog;
    private CheckBox historyCheckBox;
    private TextView presentTitleView, presentMessageView;

    /**
     * Number of history rows drawn inline; loadCodeHistory asks the server for one more than this.
     */
    private final int historyLimit = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onPause() {
        // Whenever the activity's back stack has any entry, one entry is popped each time this
        // fragment pauses, before super.onPause.
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() != 0) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // History is requested on every onResume call, not once. Each call sends a new request and
        // rebuilds the lists.
        initHistory();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored for later use, because the callbacks need a Context after this method has
        // returned.
        context = getActivity();

        rootView = inflater.inflate(R.layout.fragment_campaign_code_input, container, false);
        TextView closeView = (TextView) rootView.findViewById(R.id.button_back);
        codeEditText = (EditText) rootView.findViewById(R.id.edittext_code);
        Button submitButton = (Button) rootView.findViewById(R.id.button_submit);
        resultLayout = (LinearLayout) rootView.findViewById(R.id.layout_result);
        historyCheckBox = (CheckBox) rootView.findViewById(R.id.title_code_history);
        presentTitleView = (TextView) rootView.findViewById(R.id.textview_present_title);
        presentMessageView = (TextView) rootView.findViewById(R.id.textview_present_message);
        TextView resetTextView = (TextView) rootView.findViewById(R.id.text_notice_mile_reset);

        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12; for example, MONTH 11 becomes
        // 12 and the notice turns red.
        Calendar calendar = Calendar.getInstance();
        Date today = new Date();
        calendar.setTime(today);

        int month = calendar.get(Calendar.MONTH) + 1;

        // The reset notice is red only in month 12 and gray in every other month, checked once
        // each time the view is created.
        if (month == 12) {
            resetTextView.setTextColor(Color.RED);
        } else {
            resetTextView.setTextColor(getResources().getColor(R.color.gray));
        }

        // A mode argument of 1 swaps in MypageFragment and a mode of 2 pops the back stack. With
        // no arguments, no mode key, or any other mode, the activity is finished and slides out to
        // the right.
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = getArguments();

                if (args != null && args.containsKey("KEY_TRANSITION_MODE")) {

                    int mode = args.getInt("KEY_TRANSITION_MODE");

                    if (mode == 1) {
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container_activity_top, new MypageFragment()).commit();
                        return;
                    }
                    if (mode == 2) {
                        getActivity().getSupportFragmentManager().popBackStack();
                        return;
                    }
                }
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
            }
        });
        // The text is sent exactly as typed, without trimming and with no check for an empty
        // string; any validation is left to the server reply.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeEditText.getText().toString();
                submitPresentCode(code);
            }
        });
        return rootView;
    }

    /**
     * Shows the progress dialog, makes the checkbox toggle the history container, then starts the
     * history request with that dialog.
     */
    private void initHistory() {

        // If a dialog is already showing, for example one started by a submit still in flight, it
        // is reused rather than stacked.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener
                = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The id check keeps the toggle tied to the history checkbox, even though this
                // listener is set only on that box.
                if (compoundButton.getId() == R.id.title_code_history) {

                    rootView.findViewById(R.id.root_layout_code_history).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            }
        };
        // Looks up the same view as the historyCheckBox field, using a local variable of the same
        // name.
        CheckBox historyCheckBox = (CheckBox) rootView.findViewById(R.id.title_code_history);
        historyCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

        loadCodeHistory(progressDialog);

    }

    /**
     * The dialog passed in is the only one this request dismisses, whether the reply succeeds or
     * fails.
     */
    private void loadCodeHistory(final ProgressDialog volleyLoadingDialog) {
        // Headers are built once here and merged into the request in getHeaders below.
        final Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));
        JSONObject data = new JSONObject();
        try {
            JSONObject appInfo = new JSONObject();
            // one entry more than shown, so that the "more" button can be decided
            appInfo.put("x_limit", historyLimit + 1);
            data.put("app_input_info", appInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://api.service.example/user/present_cd_list";
        // A method value of 1 is Volley's POST, the method whose body getParams fills.
        StringRequest stringRequest = new StringRequest(1, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.logDebug("volleySuccess", "URL=" + "https://api.service.example/user/present_cd_list");
                        LogUtil.logDebug("response", response);
                        // The dialog is closed before parsing, so a malformed reply still leaves
                        // no spinner behind.
                        if (volleyLoadingDialog != null && volleyLoadingDialog.isShowing()) {
                            volleyLoadingDialog.dismiss();
                        }
                        try {
                            JSONObject json = new JSONObject(response);
                            // If return_info or status_code is missing, a JSONException is thrown
                            // and the catch below shows the generic network error.
                            int statusCode = json.getJSONObject("return_info").getInt("status_code");
                            if (statusCode == 2000) {
                                JSONArray historyJsonArray = json.getJSONArray("history");
                                // The checkbox is made visible only when the raw array has
                                // entries, and nothing here hides it again.
                                if (historyJsonArray.length() > 0) {
                                    historyCheckBox.setVisibility(View.VISIBLE);
                                }
                                ArrayList<MileHistory> histories = MileHistory.fromJsonArray(historyJsonArray, 7);

                                LinearLayout historyLayout = (LinearLayout) rootView.findViewById(R.id.layout_code_history_list);
                                // Clear first, because every onResume reload appends rows again.
                                historyLayout.removeAllViews();
                                // At most historyLimit rows are drawn; for example, 6 parsed
                                // entries draw 5 rows.
                                for (int i = 0; i < Math.min(historyLimit, histories.size()); i++) {
                                    MileHistory history = histories.get(i);
                                    historyLayout.addView(HistoryItemViews.create(context, history, 7));
                                }
                                // optJSONArray returns null when the key is absent, so shop group
                                // history is optional. When it is null or empty, the shop layout
                                // is left untouched, including any rows from an earlier load.
                                JSONArray shop_historyJsonArray = json.optJSONArray("shop_grp_history");
                                if (shop_historyJsonArray != null && shop_historyJsonArray.length() > 0) {

                                    ArrayList<MileHistory> shop_histories = MileHistory.fromJsonArray(shop_historyJsonArray, 7);
                                    LinearLayout historyShopLayout = (LinearLayout) rootView.findViewById(R.id.layout_history_shop);
                                    historyShopLayout.setVisibility(View.VISIBLE);
                                    historyShopLayout.removeAllViews();
                                    for (int i = 0; i < shop_histories.size(); i++) {
                                        MileHistory history = shop_histories.get(i);
                                        historyShopLayout.addView(HistoryItemViews.create(context, history, 7));
                                    }
                                }

                                // The more button opens ModalActivity with the full history and
                                // slides it in from the left.
                                final LinearLayout historyMoreButton = (LinearLayout) rootView.findViewById(R.id.button_code_history_more);
                                TextView historyZeroText = (TextView) rootView.findViewById(R.id.textview_code_history_zero);
                                historyMoreButton.setOnClickListener(new View.OnClickListener() {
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
                                // The server was asked for historyLimit + 1 entries, so 6 parsed
                                // entries show the more button. Zero entries show the zero text
                                // instead. Between 1 and 5 entries, the zero text is made
                                // INVISIBLE, which hides it but keeps its space in the layout.
                                if (histories.size() > historyLimit) {
                                    historyMoreButton.setVisibility(View.VISIBLE);
                                    historyZeroText.setVisibility(View.GONE);
                                } else if (histories.size() == 0) {
                                    historyMoreButton.setVisibility(View.GONE);
                                    historyZeroText.setVisibility(View.VISIBLE);
                                } else {
                                    historyMoreButton.setVisibility(View.GONE);
                                    historyZeroText.setVisibility(View.INVISIBLE);
                                }
                            } else if (statusCode == 5031) {
                                // For status 5031, the maintenance dialog is given the url from
                                // display_error; closing it switches to the mypage tab, but only
                                // when the host is TopActivity.
                                String url = json.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                                displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if (getActivity() instanceof TopActivity) {
                                            ((TopActivity) getActivity()).selectMypageTab();
                                        }
                                    }
                                });

                            } else {
                                // Any other status shows the title and message supplied by the
                                // server in display_error.
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                                String title = json.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String message = json.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                AppUtils.showAlertDialog(context, title, message);

                            }
                        } catch (JSONException e) {
                            // Parse failures of any kind are shown to the user as the same network
                            // error as a transport failure.
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a transport failure the error is shown first, then the dialog is dismissed.
                LogUtil.logDebug("volleyError", "URL=" + "https://api.service.example/user/present_cd_list");
                AppUtils.showNetworkError(context);
                if (volleyLoadingDialog != null && volleyLoadingDialog.isShowing()) {
                    volleyLoadingDialog.dismiss();
                }
            }
        }) {
            // Volley's default headers are copied first and ours second, so ours win when a key
            // appears in both.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                final Map<String, String> map = new HashMap<>();
                map.putAll(super.getHeaders());
                map.putAll(headers);
                return map;
            }

            // The body is a single form field "data" whose value is the JSON text built above, for
            // example {"app_input_info":{"x_limit":6}}.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("data", data.toString());
                return params;
            }
        };

        // RequestManager queues the request; the listeners above run later when the reply arrives.
        RequestManager.getInstance(context).addRequest(stringRequest);
    }

    @Override
    public void onStop() {

        super.onStop();
        // The keyboard is hidden only when getView() is not null.
        if (getView() != null) {
            ((InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getView()
                            .getWindowToken(), 2);
            getView().clearFocus();
        }
    }

    /**
     * Sends the code to the campaign endpoint and shows either the reward or a used-code message
     * in resultLayout.
     */
    private void submitPresentCode(String presentCode) {

        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }
        final Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));
        // The body wraps the code, for example {"present_cd_master":{"present_cd":"ABC"}}.
        JSONObject data = new JSONObject();
        try {
            JSONObject appInfo = new JSONObject();
            appInfo.put("present_cd", presentCode);

            data.put("present_cd_master", appInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://api.service.example/campaign/input_code";
        StringRequest stringRequest = new StringRequest(1, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.logDebug("volleySuccess", "URL=" + "https://api.service.example/campaign/input_code");
                        LogUtil.logDebug("response", response);
                        // This dismisses whatever dialog the field holds when the reply arrives,
                        // which may be one created by initHistory after this request started.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        try {
                            JSONObject json = new JSONObject(response);
                            int statusCode = json.getJSONObject("return_info").getInt("status_code");
                            if (statusCode == 2000) {
                                String title = json.getJSONObject("present_cd_master").getString("title");
                                String message = json.getJSONObject("present_cd_master").getString("present_message");
                                // optString returns an empty string when the key is absent. In
                                // that case the normal title and message are shown; otherwise the
                                // fixed used-code title and the server's duplicate message are
                                // shown.
                                String duplicate_message = json.getJSONObject("present_cd_master").optString("duplicate_input_message");
                                if (duplicate_message.isEmpty()) {
                                    presentTitleView.setText(title);
                                    presentMessageView.setText(message);
                                    resultLayout.setVisibility(View.VISIBLE);
                                } else {
                                    presentTitleView.setText("この特典コードは使用済みです。");
                                    presentMessageView.setText(duplicate_message);
                                    resultLayout.setVisibility(View.VISIBLE);
                                }

                            } else if (statusCode == 5031) {
                                // Same maintenance handling as in loadCodeHistory: the dialog gets
                                // the url from display_error, and closing it selects the mypage
                                // tab when the host is TopActivity.
                                String url = json.getJSONObject("return_info").getJSONObject("display_error").getString("url");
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
                                // Any other status shows the server's display_error title and
                                // message.
                                String title = json.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String message = json.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                AppUtils.showAlertDialog(context, title, message);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        } finally {
                            hideKeyboardAndFocus(context, codeEditText);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("volleyError", "URL=" + "https://api.service.example/campaign/input_code");
                // A transport failure shows the network error and closes the dialog, but leaves
                // the result area and the keyboard unchanged.
                AppUtils.showNetworkError(context);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Same header merge as the history request: defaults first, then uuid and token.
                final Map<String, String> map = new HashMap<>();
                map.putAll(super.getHeaders());
                map.putAll(headers);
                return map;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("data", data.toString());
                return params;
            }
        };

        RequestManager.getInstance(context).addRequest(stringRequest);
    }

}
