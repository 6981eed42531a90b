/*
 * Restores an account from an email and password the user enters. Tapping the recovery button asks
 * for confirmation. Then, depending on the saved SP_SETUP_DONE flag, it either posts add_info
 * first or posts update_account2 directly. With add_info, AddInfoListener stores the new uuid and
 * token, then chains user info and update_account2, and UpdateAccountListener handles the
 * update_account2 result. Every request goes through the shared RequestManager queue as a form
 * POST whose JSON travels in a single "data" field. The progressDialog field is shared across
 * chained requests: a request creates one only if none is showing, and the listeners or error
 * handlers dismiss it. context is assigned in onCreateView, so the request methods rely on the
 * view having been created.
 */
package app.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import app.dialog.DialogHelper;
import app.util.AppUtils;
import app.util.DeviceType;
import app.util.LogUtil;
import app.util.RequestManager;
import app.util.Screen;
import jp.ne.brinonex.R;
import jp.ne.brinonex.TopActivity;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class MileRecoveryFragment2 extends BaseFragment {

    private Context context;
    private View rootView;
    private ProgressDialog progressDialog;
    private EditText emailField;
    private EditText passwordField;

    /**
     * These static bridges let the listener and callback classes in this package read private
     * state and start the private requests, with the fragment instance always passed explicitly.
     */
    static Context getContext(MileRecoveryFragment2 fragment) {
        return fragment.context;
    }

    static ProgressDialog getProgressDialog(MileRecoveryFragment2 fragment) {
        return fragment.progressDialog;
    }

    static void callUpdateAccount(MileRecoveryFragment2 fragment, String email, String password) {
        fragment.updateAccount(email, password);
    }

    static void callAddUserInfo(MileRecoveryFragment2 fragment, String email, String password) {
        fragment.addUserInfo(email, password);
    }

    static void callFetchUserInfo(MileRecoveryFragment2 fragment) {
        fragment.fetchUserInfo();
    }

    /**
     * Posts the entered credentials to update_account2 with uuid and access token headers. The
     * body nests the screen id under app_input_info and the credentials under user_link_master.
     * Success and maintenance responses go to UpdateAccountListener, which also closes the
     * spinner.
     */
    private void updateAccount(final String email, final String password) {
        // A dialog that is still showing is reused, for example one left up by addUserInfo when
        // its listener chains here, so only one spinner is on screen; it cannot be dismissed by
        // the back key.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }

        String url = "https://api.example/user/update_account2";

        Map<String, String> mHeaders = new HashMap<>();
        mHeaders.put("x-uuid", AppUtils.getUuid(context));
        mHeaders.put("x-access-token", AppUtils.getAccessToken(context));

        final JSONObject data = new JSONObject();
        try {
            JSONObject appInputInfoJsonObj = new JSONObject();
            appInputInfoJsonObj.put("gamen_id", Screen.GAMEN_ILUMINE_FUKUGEN.getValue());

            data.put("app_input_info", appInputInfoJsonObj);

            // アカウント連携情報
            JSONObject userLinkMaster = new JSONObject();
            userLinkMaster.put("ilumine_mail_address", email);
            userLinkMaster.put("x_ilumine_password", password);

            data.put("user_link_master", userLinkMaster);
        } catch (JSONException e) {
            // A failure while building the JSON is only logged; the request is still sent with
            // whatever data holds at that point.
            e.printStackTrace();
        }

        // Access the RequestQueue
        RequestManager.getInstance(context).addRequest(new StringRequest(1, url,
                new UpdateAccountListener(this, email, password),
                new Response.ErrorListener() {
                    // This handler runs when Volley reports a failure instead of a response. It
                    // shows the generic network error and closes the spinner, because no success
                    // listener will run to do it.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.logDebug("volleyError", "URL=https://api.example/user/update_account2");
                        AppUtils.showNetworkError(context);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }) {
            // Volley's base headers are copied first, so any key also present in mHeaders
            // overrides the default value.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.putAll(super.getHeaders());
                params.putAll(mHeaders);
                return params;
            }

            // The body is a form with one field, data, holding the JSON text. data is read when
            // Volley builds the body, after this method has returned.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                String postData = data.toString();

                params.put("data", postData);
                return params;
            }
        });
    }

    /**
     * Creates a server user for a device that has not finished setup; no uuid or token headers are
     * sent. AddInfoListener saves the returned credentials, then calls updateAccount with the same
     * email and password, so the account link runs on the new user.
     */
    private void addUserInfo(final String email, final String password) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }

        String url = "https://api.example/user/add_info";

        Map<String, String> mHeaders = new HashMap<>();

        JSONObject data = new JSONObject();
        try {
            JSONObject userMasterJsonObj = new JSONObject();
            userMasterJsonObj.put("device_type", 1);
            data.put("user_master", userMasterJsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Access the RequestQueue
        RequestManager.getInstance(context).addRequest(new StringRequest(1, url,
                new AddInfoListener(this, email, password),
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Same failure handling as updateAccount: the chain stops here and the
                        // spinner is closed.
                        LogUtil.logDebug("volleyError", "URL=https://api.example/user/add_info");
                        AppUtils.showNetworkError(context);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.putAll(super.getHeaders());
                params.putAll(mHeaders);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                String postData = data.toString();

                params.put("data", postData);
                return params;
            }
        });
    }


    /**
     * Refreshes user info and stores the display user id. It runs with no progress dialog and is
     * queued by both listeners right after they save new credentials.
     */
    private void fetchUserInfo() {
        String url = "https://api.example/user/info2";

        Map<String, String> mHeaders = new HashMap<>();
        mHeaders.put("x-uuid", AppUtils.getUuid(context));
        mHeaders.put("x-access-token", AppUtils.getAccessToken(context));

        JSONObject data = new JSONObject();
        try {
            JSONObject userMasterJsonObj = new JSONObject();
            userMasterJsonObj.put("device_type", DeviceType.DEVICE_ANDROID.getValue());
            userMasterJsonObj.put("app_version", AppUtils.getAppVersionName(context));
            data.put("user_master", userMasterJsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Access the RequestQueue
        RequestManager.getInstance(context).addRequest(new StringRequest(1, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.logDebug("volleySuccess", "URL=https://api.example/user/info2");
                        LogUtil.logDebug("response", response);
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            int statusCode = jsonObj.getJSONObject("return_info").getInt("status_code");
                            // On the success code, optInt yields 0 when for_display_user_id is
                            // absent, so 0 is what gets saved in that case.
                            if (statusCode == 2000) {
                                // 正常

                                int forDisplayUserId = jsonObj.getJSONObject("user_master").optInt("for_display_user_id");
                                // アプリ内保存する
                                AppUtils.saveInt(context, "SP_FOR_DISPLAY_USER_ID", forDisplayUserId);
                            } else if (statusCode == 5031) {
                                // メンテナンス中
                                String maintUrl = jsonObj.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                                // After the maintenance dialog closes, the host switches to its
                                // my-page tab. This happens only when the fragment is attached to
                                // a TopActivity; otherwise nothing happens.
                                displayMaintenanceDialog(maintUrl, new DialogHelper.DismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        Context context = getActivity();
                                        if (!(context instanceof TopActivity)) {
                                            return;
                                        }
                                        ((TopActivity) context).selectMypageTab();
                                    }
                                });
                            } else {
                                // Any other status shows the server's display_error title and
                                // message. A missing field throws and lands in the catch below.
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                                String title = jsonObj.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String message = jsonObj.getJSONObject("return_info").getJSONObject("display_error").getString("message");

                                AppUtils.showAlertDialog(context, title, message);
                            }
                        } catch (JSONException e) {
                            // A response that cannot be parsed, or lacks a required field, is
                            // reported to the user as a network error.
                            e.printStackTrace();
                            AppUtils.showNetworkError(context);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.logDebug("volleyError", "URL=https://api.example/user/info2");
                        AppUtils.showNetworkError(context);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.putAll(super.getHeaders());
                params.putAll(mHeaders);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                String postData = data.toString();

                params.put("data", postData);
                return params;
            }
        });
    }


    @Override
    public void onPause() {
        // Closes the spinner when the screen leaves the foreground. A response arriving later
        // still runs its listener, and the isShowing checks there tolerate the dialog already
        // being gone.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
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
        // Every request and listener in this class uses this context, so none of them can run
        // before the view is created.
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_mile_recovery_ilumine, container, false);

        // The screen-view event is tracked under a different name before and after setup. The flag
        // defaults to false when it was never saved.
        if (!AppUtils.getBooleanPref(context, "SP_SETUP_DONE", false)) {
            // セットアップ完了前
            AppUtils.trackContentSelect(context, "title", "screen", null);
        } else {
            // セットアップ完了後
            AppUtils.trackContentSelect(context, "mile_recovery", "screen", null);
        }

        ImageView closeButton = rootView.findViewById(R.id.button_close);
        emailField = rootView.findViewById(R.id.edittext_email);
        passwordField = rootView.findViewById(R.id.edittext_password);
        final TextView recoveryButton = rootView.findViewById(R.id.button_recovery);

        rootView.setFocusableInTouchMode(true);
        // Any touch on the background hides the keyboard; returning false lets the touch continue
        // on to the views beneath.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboardAndFocus(context, rootView);
                return false;
            }
        });

        // Every editor action on the password field is consumed, but the keyboard is hidden only
        // for Done.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboardAndFocus(context, rootView);
                }
                return true;
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves by popping this fragment off the parent back stack; unlike the success
                // path, the activity result is left untouched.
                hideKeyboardAndClearFocus(context, getView());
                getParentFragmentManager().popBackStack();
            }
        });

        // ボタンを押した時
        recoveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hideKeyboardAndFocus(context, rootView);
                // The button is disabled while the confirmation is built. show returns without
                // waiting, so the button is enabled again as soon as the dialog appears.
                recoveryButton.setClickable(false);
                recoveryButton.setEnabled(false);


                boolean isSetupDone = AppUtils.getBooleanPref(context, "SP_SETUP_DONE", false);

                // The tap is tracked under the same setup-dependent screen name as the view event,
                // with its own label for each case.
                if (!isSetupDone) {
                    // セットアップ完了前
                    AppUtils.trackContentSelect(context, "title", "tap", "000_restore_send_tap");
                } else {
                    // セットアップ完了後
                    AppUtils.trackContentSelect(context, "mile_recovery", "tap", "006_mile_restore");
                }

                TextView recoveryNoticeTextView = new TextView(context);
                recoveryNoticeTextView.setText("復元注意事項をすべて確認の上、\nアカウントを復元しますか？");
                recoveryNoticeTextView.setPadding(30, 80, 30, 80);
                recoveryNoticeTextView.setGravity(Gravity.CENTER);

                // The setup state is fixed at tap time and carried into the positive-button
                // handler, so the chosen path cannot change while the dialog is open.
                final boolean setupDone = isSetupDone;

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(true);
                builder.setView(recoveryNoticeTextView);
                builder.setPositiveButton("復元する", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // All whitespace is stripped from the email, so " ab c " becomes "abc".
                        // The password is passed exactly as typed, spaces included.
                        String email = emailField.getText().toString().replaceAll("\\s", "");
                        String password = passwordField.getText().toString();

                        // Before setup there is no server user yet, so one is created first and
                        // the update follows from AddInfoListener. After setup, the existing user
                        // is updated directly.
                        if (!setupDone) {
                            // セットアップ完了前はユーザー作成から行う
                            addUserInfo(email, password);

                        } else {
                            // セットアップ完了後はアカウント連携を更新する
                            updateAccount(email, password);
                        }
                    }
                });

                // Cancelling only closes the dialog; no request is sent and the fields keep their
                // text.
                builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();
                recoveryButton.setEnabled(true);
                recoveryButton.setClickable(true);

            }
        });
        return rootView;
    }

/**
 * Handles the add_info response. On success it stores the new uuid and device_access_token, then
 * queues fetchUserInfo and updateAccount with the same credentials. The progress dialog is left
 * open for updateAccount to reuse and close. On maintenance the spinner also stays, and
 * RestoreCallback repeats add_info once the maintenance dialog is dismissed.
 */
static class AddInfoListener implements Response.Listener<String> {
    final MileRecoveryFragment2 fragment;
    /**
     * The credentials are kept for the chained update and for a retry after maintenance.
     */
    final String email, password;

    AddInfoListener(MileRecoveryFragment2 fragment, String email, String password) {
        this.fragment = fragment;
        this.email = email;
        this.password = password;
    }

    @Override
    public void onResponse(String response) {
        LogUtil.logDebug("volleySuccess", "URL=https://api.example/user/add_info");
        try {
            JSONObject jsonObj = new JSONObject(response);
            int statusCode = jsonObj.getJSONObject("return_info").getInt("status_code");
            if (statusCode == 2000) {
                // 正常

                String uuid = jsonObj.getJSONObject("user_master").getString("uuid");
                String accessToken = jsonObj.getJSONObject("user_master").getString("device_access_token");

                // アプリ内保存する
                AppUtils.saveString(MileRecoveryFragment2.getContext(fragment), "SP_UUID", uuid);
                AppUtils.saveString(MileRecoveryFragment2.getContext(fragment), "SP_ATOKEN", accessToken);

                // Both requests are queued one after the other; neither waits for the other's
                // response.
                MileRecoveryFragment2.callFetchUserInfo(fragment);
                MileRecoveryFragment2.callUpdateAccount(fragment, email, password);
            } else if (statusCode == 5031) {
                // メンテナンス中
                String maintUrl = jsonObj.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                fragment.displayMaintenanceDialog(maintUrl, new RestoreCallback(this));
            } else {
                LogUtil.logDebug("statusCode", String.valueOf(statusCode));

                String title = jsonObj.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                String message = jsonObj.getJSONObject("return_info").getJSONObject("display_error").getString("message");

                AppUtils.showAlertDialog(MileRecoveryFragment2.getContext(fragment), title, message);
                // An error status ends the chain, so the spinner is closed here; the parse-failure
                // path below does the same.
                if (MileRecoveryFragment2.getProgressDialog(fragment) != null && MileRecoveryFragment2.getProgressDialog(fragment).isShowing()) {
                    MileRecoveryFragment2.getProgressDialog(fragment).dismiss();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showNetworkError(MileRecoveryFragment2.getContext(fragment));
            if (MileRecoveryFragment2.getProgressDialog(fragment) != null && MileRecoveryFragment2.getProgressDialog(fragment).isShowing()) {
                MileRecoveryFragment2.getProgressDialog(fragment).dismiss();
            }
        }
    }
}
}
