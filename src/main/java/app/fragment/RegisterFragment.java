/*
 * Collects an optional birthday and sex on the registration screen and sends them to the
 * user/add_info endpoint as a form-encoded POST; when the user skips, only the device type is
 * sent. AddInfoListener handles the response and, on success, calls back through the static
 * accessors here to run fetchUserInfo, a second POST to user/info2 that stores the display user
 * id. RegisterRetryListener calls sendUserInfoFor again after a maintenance dialog. The chosen
 * date lives in year, month and day, with month kept 1-based and converted only where DatePicker
 * or java.util.Date need a zero-based month.
 */
package app.fragment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.ne.brinonex.R;
import jp.ne.brinonex.TopActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.DialogHelper;
import app.util.AppUtils;
import app.util.DeviceType;
import app.util.LogUtil;
import app.util.RequestManager;
import app.util.Sex;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class RegisterFragment extends BaseFragment {

    private Context context;
    private RadioGroup genderGroup;
    private TextView birthdayView;
    /**
     * month runs from 1 to 12 here, while DatePicker and Date use 0 to 11, so each crossing adds
     * or subtracts one.
     */
    private int year, month, day;

    public RegisterFragment() {
        // Defaults shown before the user picks anything: year 1980, month 1, day 1.
        year = 1980;
        month = 1;
        day = 1;
    }

    // Accessors used by AddInfoListener and RegisterRetryListener
    static Context contextOf(RegisterFragment fragment) {
        // Null until onCreateView has run, because context is assigned there.
        return fragment.context;
    }

    static void sendUserInfoFor(RegisterFragment fragment, boolean isPosted) {
        fragment.sendUserInfo(isPosted);
    }

    static void fetchUserInfoFor(RegisterFragment fragment) {
        fragment.fetchUserInfo();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();

        View view = inflater.inflate(R.layout.fragment_register, container, false);

        TextView backView = view.findViewById(R.id.button_back);
        genderGroup = view.findViewById(R.id.radio_gender);
        birthdayView = view.findViewById(R.id.button_birthday);
        TextView registerView = view.findViewById(R.id.button_register);
        TextView skipView = view.findViewById(R.id.button_skip);

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });

        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Register sends the birthday and any selected sex; the skip button below passes
                // false, which leaves both out.
                sendUserInfo(true);
            }
        });

        birthdayView.setText(year + "年　　" + month + "月　　" + day + "日");
        birthdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        RegisterFragment.this.year = year;
                        // DatePicker reports months from 0 to 11, so picking March gives 2, which
                        // is stored as 3.
                        RegisterFragment.this.month = month + 1;
                        RegisterFragment.this.day = day;
                        birthdayView.setText(RegisterFragment.this.year + "年　　" + RegisterFragment.this.month + "月　　" + RegisterFragment.this.day + "日");
                    }
                };

                DatePickerDialog datePickerDialog =
                        new DatePickerDialog(context, dateSetListener, RegisterFragment.this.year, RegisterFragment.this.month - 1, RegisterFragment.this.day);
                datePickerDialog.show();
            }
        });

        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendUserInfo(false);
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void sendUserInfo(boolean isPosted) {
        // Not cancelable, so the user cannot leave while the request runs; AddInfoListener or the
        // error listener dismisses it.
        final ProgressDialog builder = new ProgressDialog(context);
        builder.setCancelable(false);
        builder.setMessage("読み込み中…");
        builder.show();

        // Left empty: this request carries only the headers super.getHeaders() supplies, no x-uuid or
        // x-access-token.
        Map<String, String> customHeaders = new HashMap<>();

        JSONObject jsonGroup = new JSONObject();

        try{
            JSONObject json = new JSONObject();

            if(isPosted) {
                // The deprecated Date constructor takes years since 1900 and a zero-based month in
                // the device's time zone, so year 1980 and month 1 become the arguments 80 and 0.
                long birthday = new Date(year - 1900, month - 1, day).getTime();

                json.put("birthday", AppUtils.formatIsoDateTimeJst(birthday));

                int sexTypeId;

                // If neither radio button is checked, sex_type is left out of the payload.
                if (genderGroup.getCheckedRadioButtonId() == R.id.radio_male) {
                    sexTypeId = Sex.SEX_MAN.getValue();
                    json.put("sex_type", sexTypeId);
                } else if (genderGroup.getCheckedRadioButtonId() == R.id.radio_female) {
                    sexTypeId = Sex.SEX_WOMAN.getValue();
                    json.put("sex_type", sexTypeId);
                }
            }
            // Added in both branches, so a skipped registration still sends user_master with
            // device_type alone.
            json.put("device_type", 1);

            jsonGroup.put("user_master", json);
        } catch (JSONException e){
            e.printStackTrace();
        }

        String url = "https://api.portal.example/user/add_info";
        // Volley's method code 1 is POST, so the getParams map below becomes the form-encoded
        // body.
        RequestManager.getInstance(context).addRequest(new StringRequest(1,
                url, new AddInfoListener(RegisterFragment.this, builder, isPosted), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("volleyError","URL=" + url);
                AppUtils.showNetworkError(context);
                // Closes the blocking dialog after a transport error, as AddInfoListener does when
                // a response arrives.
                if(builder != null && builder.isShowing()) builder.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // super's headers are added first, so an entry in customHeaders with the same name
                // replaces them.
                headers.putAll(super.getHeaders());
                headers.putAll(customHeaders);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {

                Map<String, String>  bodyParams = new HashMap<>();
                // The whole payload travels as one form field named data that holds the JSON text,
                // for example {"user_master":{"device_type":1}} for a skip.
                bodyParams.put("data", jsonGroup.toString());

                return bodyParams;
            }
        });
    }

    private void fetchUserInfo() {

        Map<String, String> customHeaders = new HashMap<>();
        // Unlike add_info, this request carries the uuid and token that AppUtils returns;
        // AddInfoListener calls this only after saving SP_UUID and SP_ATOKEN.
        customHeaders.put("x-uuid", AppUtils.getUuid(context));
        customHeaders.put("x-access-token", AppUtils.getAccessToken(context));

        JSONObject jsonGroup = new JSONObject();

        try{
            JSONObject json = new JSONObject();
            json.put("device_type", DeviceType.DEVICE_ANDROID.getValue());

            String versionName = AppUtils.getAppVersionName(context);
            json.put("app_version", versionName);

            jsonGroup.put("user_master", json);
        } catch (JSONException e){
            e.printStackTrace();
        }

        String url = "https://api.portal.example/user/info2";
        // No progress dialog is shown for this request, so outcomes appear only as dialogs or
        // stored values.
        RequestManager.getInstance(context).addRequest(new StringRequest(1,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.logDebug("volleySuccess","URL=" + url);
                LogUtil.logDebug("response", response);

                try {
                    JSONObject item = new JSONObject(response);
                    int statusCode = item.getJSONObject("return_info").getInt("status_code");

                    if (statusCode == 2000) {
                        // optInt yields 0 when for_display_user_id is absent, so 0 is saved
                        // instead of the response being treated as a parse error.
                        int forDisplayUserId = item.getJSONObject("user_master").optInt("for_display_user_id");
                        AppUtils.saveInt(context, "SP_FOR_DISPLAY_USER_ID", forDisplayUserId);

                    } else if(statusCode == 5031) {
                        String maintenanceUrl = item.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                        // Unlike add_info, no retry follows this maintenance dialog; dismissing it
                        // only calls selectMypageTab when the host activity is a TopActivity.
                        displayMaintenanceDialog(maintenanceUrl, new DialogHelper.DismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (RegisterFragment.this.getActivity() instanceof TopActivity) {
                                    ((TopActivity) RegisterFragment.this.getActivity()).selectMypageTab();
                                }
                            }
                        });
                    } else {
                        LogUtil.logDebug("statusCode", String.valueOf(statusCode));

                        String dialogTitle = item.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                        String dialogMsg   = item.getJSONObject("return_info").getJSONObject("display_error").getString("message");

                        AppUtils.showAlertDialog(context, dialogTitle, dialogMsg);
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                    // Also reached when display_error or one of its keys is missing in the error
                    // branches.
                    AppUtils.showNetworkError(context);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("volleyError","URL=" + url);
                AppUtils.showNetworkError(context);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.putAll(super.getHeaders());
                headers.putAll(customHeaders);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {

                Map<String, String>  bodyParams = new HashMap<>();
                bodyParams.put("data", jsonGroup.toString());

                return bodyParams;
            }
        });
    }

}
