/*
 * Shows a screen where the user views and edits their gender and birthday, loading current values
 * from the user/info2 endpoint when the view is built and sending edits to user/update_info when
 * register is tapped. The radio group, the birthday label and the year, month and day fields carry
 * state between the date picker, the fetch callback and the update request. Both requests send the
 * same UUID and access-token headers and post one form field, "data", holding a JSON string. In
 * both handlers the response's return_info.status_code picks the branch: 2000 applies the result,
 * 5031 shows the maintenance dialog with a URL, and any other code shows the server-supplied title
 * and message.
 */
package app.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import jp.ne.brinonex.R;
import jp.ne.brinonex.TopActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.LogUtil;
import app.util.RequestManager;
import app.util.Sex;

import app.dialog.DialogHelper;

public class UserInfoFragment extends BaseFragment {

    /**
     * Set only in onCreateView and used by every dialog and request, so fetchUserInfo and
     * updateUserInfo must not run before the view is created.
     */
    private Context context;
    private RadioGroup genderRadioGroup;
    private TextView birthdayText;
    /**
     * The birthday fields hold a 1-based month, while DatePicker and Calendar use 0-based months,
     * so every hand-off adds or subtracts one. Until the user picks a date or the fetch returns
     * one, the picker opens on 1980-01-01.
     */
    private int year = 1980;
    private int month = 1;
    private int day = 1;

    @Override
    public void onPause() {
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
        // The activity is cached as the context before any listener or request below can use it.
        context = getActivity();
        View view = inflater.inflate(R.layout.fragment_user_info, container, false);

        AppUtils.trackContentSelect(context, "user_info", "screen", null);

        ImageView closeButton = (ImageView) view.findViewById(R.id.button_close);
        genderRadioGroup = (RadioGroup) view.findViewById(R.id.radio_gender);
        birthdayText = (TextView) view.findViewById(R.id.button_birthday);
        TextView registerButton = (TextView) view.findViewById(R.id.button_register);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing finishes the whole host activity rather than popping the fragment, and
                // the slide-down animation plays on the way out.
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.activity_slide_down_out);
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.trackContentSelect(context, "user_info", "tap", "006_register");
                // The tap only sends whatever the radio group and the birthday fields hold at that
                // moment. No local check runs first.
                updateUserInfo();
            }
        });

        birthdayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                        year = selectedYear;
                        // The picker reports month 0-11. For example, picking March gives
                        // selectedMonth 2, which is stored as 3 and shown as "3月".
                        month = selectedMonth + 1;
                        day = selectedDay;

                        // Once this text is set, the label no longer reads "（未登録）", so a birthday
                        // the user picks will be sent on the next update.
                        birthdayText.setText(year + "年　　" + month + "月　　" + day + "日");
                    }
                };

                // The picker opens on the stored date, with one subtracted from the month to match
                // its 0-based range.
                new DatePickerDialog(context, datePickerListener, year, month - 1, day).show();
            }
        });

        // The fetch starts on every view creation, so the fields fill in asynchronously after the
        // layout is returned.
        fetchUserInfo();
        return view;
    }

    private void fetchUserInfo() {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        // The dialog cannot be cancelled, so the screen stays blocked until the success or the
        // error listener dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("読み込み中…");
        progressDialog.show();

        final Map<String, String> header = new HashMap<>();
        header.put("x-uuid", AppUtils.getUuid(context));
        header.put("x-access-token", AppUtils.getAccessToken(context));

        // Nothing is added, so the posted "data" field is the string "{}".
        final JSONObject data = new JSONObject();

        RequestManager.getInstance(context).addRequest(
                new StringRequest(Request.Method.POST, "https://api.example/user/info2",
                        // 成功
                        new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {
                                LogUtil.logDebug("volleySuccess", "URL=https://api.example/user/info2");
                                LogUtil.logDebug("response", response);

                                // Both listeners dismiss the dialog, so the screen is released
                                // whether the request succeeds or fails.
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                try {
                                    JSONObject jsobj = new JSONObject(response);

                                    // A missing return_info or status_code throws JSONException,
                                    // which is handled the same way as unparseable text below.
                                    int statusCode = jsobj.getJSONObject("return_info").getInt("status_code");

                                    if (statusCode == 2000) {
                                        JSONObject userMaster = jsobj.getJSONObject("user_master");

                                        String tempBirthday = userMaster.getString("birthday");
                                        // Long.MIN_VALUE は誕生日未登録を表す
                                        long birthday = Long.MIN_VALUE;

                                        // An empty birthday string leaves the sentinel in place,
                                        // which later shows the placeholder text instead of a
                                        // date.
                                        if (!tempBirthday.isEmpty()) {
                                            birthday = AppUtils.parseIsoDateTimeJst(tempBirthday);
                                        }

                                        // If sex_type matches neither Sex value, no radio button
                                        // is checked here.
                                        int tempGender = userMaster.getInt("sex_type");
                                        if (tempGender == Sex.SEX_MAN.getValue()) {
                                            genderRadioGroup.check(R.id.radio_male);

                                        } else if (tempGender == Sex.SEX_WOMAN.getValue()) {
                                            genderRadioGroup.check(R.id.radio_female);
                                        }

                                        if (birthday == Long.MIN_VALUE) {
                                            birthdayText.setText("（未登録）");

                                        } else {
                                            // The timestamp from the JST parser is split into
                                            // fields with Calendar.getInstance(), which uses the
                                            // device's default time zone. The month read back is
                                            // 0-based, so one is added to match the picker
                                            // convention.
                                            Date date = new Date(birthday);

                                            Calendar calendar = Calendar.getInstance();
                                            calendar.setTime(date);

                                            year = calendar.get(Calendar.YEAR);
                                            month = calendar.get(Calendar.MONTH) + 1;
                                            day = calendar.get(Calendar.DAY_OF_MONTH);

                                            birthdayText.setText(year + "年　　" + month + "月　　" + day + "日");
                                        }

                                    } else if (statusCode == 5031) {
                                        // This branch reads display_error.url from the response.
                                        // Any missing key throws JSONException and falls into the
                                        // network-error path.
                                        String url = jsobj.getJSONObject("return_info").getJSONObject("display_error").getString("url");

                                        // メンテナンス画面を表示
                                        displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                // Dismissing the maintenance dialog repeats the
                                                // whole fetch, including a new blocking progress
                                                // dialog. The fetch can loop this way as long as the
                                                // server keeps returning 5031.
                                                fetchUserInfo();
                                            }
                                        });

                                    } else {
                                        LogUtil.logDebug("statusCode", String.valueOf(statusCode));

                                        // title and message are both read before the alert is
                                        // shown. If either is absent, only the network error
                                        // appears.
                                        String title = jsobj.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                        String message = jsobj.getJSONObject("return_info").getJSONObject("display_error").getString("message");

                                        AppUtils.showAlertDialog(context, title, message);
                                    }

                                } catch (JSONException e) {
                                    // This branch covers both a body that is not JSON and one that
                                    // lacks an expected key.
                                    e.printStackTrace();
                                    AppUtils.showNetworkError(context);
                                }
                            }
                        },
                        // エラー
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                LogUtil.logDebug("volleyError", "URL=https://api.example/user/info2");

                                // Failures at the transport level never reach the status-code
                                // branches and always show the generic network error.
                                AppUtils.showNetworkError(context);

                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        }
                ) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headerMap = new HashMap<>();
                        // The base headers are copied first, so an x-uuid or x-access-token entry
                        // from the base request would be replaced by the app's values.
                        headerMap.putAll(super.getHeaders());
                        headerMap.putAll(header);

                        return headerMap;
                    }

                    @Override
                    protected Map<String, String> getParams() {
                        // The server receives a single form field, "data", whose value is the JSON
                        // object serialised as a string.
                        Map<String, String> params = new HashMap<>();
                        // ポスト変数
                        params.put("data", data.toString());
                        return params;
                    }
                }
        );
    }

    /**
     * Unlike the fetch, this request shows no progress dialog, so the register button stays
     * tappable while the request is in flight.
     */
    private void updateUserInfo() {
        final Map<String, String> header = new HashMap<>();
        header.put("x-uuid", AppUtils.getUuid(context));
        header.put("x-access-token", AppUtils.getAccessToken(context));

        final JSONObject data = new JSONObject();

        try {
            JSONObject userMaster = new JSONObject();

            // Whether a birthday is sent depends on the label text: it is included only once the
            // label differs from the placeholder, which happens after a fetched birthday or a user
            // pick.
            if (!birthdayText.getText().toString().equals("（未登録）")) {
                // For example, year 1990 and month 4 build April, the month index 3 on
                // GregorianCalendar in the default time zone. That instant is then formatted as a
                // JST ISO date-time.
                Calendar calendar = new GregorianCalendar(year, month - 1, day);
                long time = calendar.getTime().getTime();
                String isoDateTime = AppUtils.formatIsoDateTimeJst(time);
                userMaster.put("birthday", isoDateTime);
            }

            // If neither button is checked, sex_type is left out of user_master.
            if (genderRadioGroup.getCheckedRadioButtonId() == R.id.radio_male) {
                userMaster.put("sex_type", Sex.SEX_MAN.getValue());
            } else if (genderRadioGroup.getCheckedRadioButtonId() == R.id.radio_female) {
                userMaster.put("sex_type", Sex.SEX_WOMAN.getValue());
            }

            // The body is always nested as {"user_master": {...}}, which can be empty when there
            // is no birthday and no gender.
            data.put("user_master", userMaster);

        } catch (JSONException e) {
            // If building the JSON fails, the request is still sent with whatever data holds at
            // that point.
            e.printStackTrace();
        }

        RequestManager.getInstance(context).addRequest(
                new StringRequest(Request.Method.POST, "https://api.example/user/update_info",
                        // 成功
                        new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {
                                LogUtil.logDebug("volleySuccess", "URL=https://api.example/user/update_info");
                                LogUtil.logDebug("response", response);

                                try {
                                    JSONObject jsobj = new JSONObject(response);

                                    int statusCode = jsobj.getJSONObject("return_info").getInt("status_code");

                                    // On success the user must press OK, since the dialog cannot
                                    // be cancelled. Pressing it closes the activity the same way
                                    // as the close button.
                                    if (statusCode == 2000) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setCancelable(false);
                                        builder.setMessage("登録しました。");
                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                getActivity().finish();
                                                getActivity().overridePendingTransition(0, R.anim.activity_slide_down_out);
                                            }
                                        });
                                        AlertDialog dialog = builder.create();
                                        dialog.show();

                                    } else if (statusCode == 5031) {
                                        // Unlike the fetch, dismissal here does not retry the
                                        // update. It only reacts through the listener below.
                                        String url = jsobj.getJSONObject("return_info").getJSONObject("display_error").getString("url");

                                        // メンテナンス画面を表示
                                        displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                // The tab switch happens only when getActivity() is a
                                                // TopActivity. Otherwise dismissal does nothing
                                                // further.
                                                if (getActivity() instanceof TopActivity) {
                                                    ((TopActivity) getActivity()).selectMypageTab();
                                                }
                                            }
                                        });

                                    } else {
                                        // Status codes other than 2000 and 5031 leave the screen
                                        // open, so the user can change values and press register
                                        // again.
                                        LogUtil.logDebug("statusCode", String.valueOf(statusCode));

                                        String title = jsobj.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                        String message = jsobj.getJSONObject("return_info").getJSONObject("display_error").getString("message");

                                        AppUtils.showAlertDialog(context, title, message);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // A malformed response shows the network error even though the
                                    // server may have applied the update.
                                    AppUtils.showNetworkError(context);
                                }
                            }
                        },
                        // エラー
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                LogUtil.logDebug("volleyError", "URL=https://api.example/user/update_info");

                                // No dialog needs dismissing here because this request never
                                // opened one.
                                AppUtils.showNetworkError(context);
                            }
                        }
                ) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headerMap = new HashMap<>();
                        // The headers are merged the same way as in the fetch request, with the
                        // app's x-uuid and x-access-token values taking precedence.
                        headerMap.putAll(super.getHeaders());
                        headerMap.putAll(header);

                        return headerMap;
                    }

                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        // ポスト変数
                        params.put("data", data.toString());
                        return params;
                    }
                }
        );
    }
}
