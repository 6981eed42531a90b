/*
 * Handles the reply to the notice-list request for StaffMessageFragment. It dismisses the loading
 * dialog and reads return_info.status_code, then takes one of three paths: hand the parsed
 * notice_list to the fragment, open a maintenance dialog whose dismissal refetches through
 * RetryDialogListener, or show the server's error text. Every branch works through the fragment's
 * package-level accessors, so the fragment's views must already exist when a reply arrives. A
 * parse failure, including a missing field, ends in the generic network-error alert.
 */
package app.fragment;

import android.view.View;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Response;

import app.model.MessageThread;
import app.util.AppUtils;
import app.util.LogUtil;

class NoticeResponseListener implements Response.Listener<String> {
    final StaffMessageFragment fragment;
    /**
     * Passed to MessageThread.fromJsonArray and, on retry, back to retryFetch, which uses it as
     * the fetch mode.
     */
    final int requestPage;

    NoticeResponseListener(StaffMessageFragment fragment, int requestPage) {
        this.fragment = fragment;
        this.requestPage = requestPage;
    }

    @Override
    public void onResponse(String response) {
        // Used only in the log line; the request itself is built in the fragment.
        String URLMessageList = "https://api.example/api/payment_notice/info_list";
        LogUtil.logDebug("volleySuccess", "URL=" + URLMessageList);
        LogUtil.logDebug("response", response);

        if (fragment.getProgressDialog() != null && fragment.getProgressDialog().isShowing())
            fragment.getProgressDialog().dismiss();

        try {
            JSONObject jsonObject = new JSONObject(response);
            // getInt throws if return_info or status_code is missing, which lands in the catch
            // below.
            int statusCode = jsonObject.getJSONObject("return_info").getInt("status_code");
            switch (statusCode) {
                case 2000:

                    JSONArray messageList = jsonObject.optJSONArray("notice_list");
                    // A missing or non-array notice_list counts as zero entries and shows the
                    // empty layout.
                    int messageCount = messageList == null ? 0 : messageList.length();
                    if (messageCount > 0) {
                        fragment.getZeroLayout().setVisibility(View.GONE);
                        fragment.getListView().setVisibility(View.VISIBLE);
                        ArrayList<MessageThread> noticeList = MessageThread.fromJsonArray(messageList, requestPage);
                        // false tells showItems this is a fresh load, so the pages saved in
                        // onPause are restored.
                        fragment.applyItems(noticeList, false);
                        StaffMessageFragment staffMessageFragment = fragment;
                        if (staffMessageFragment.getActivity() != null) {
                            fragment.schedulePendingModal();
                        }
                    } else {
                        fragment.getZeroLayout().setVisibility(View.VISIBLE);
                        fragment.getListView().setVisibility(View.GONE);
                    }
                    break;
                case 5031:
                    // The URL comes from display_error; if any of these fields is missing, control
                    // falls into the catch.
                    String maintenanceUrl = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                    fragment.displayMaintenanceDialog(maintenanceUrl, new RetryDialogListener(this));
                    break;
                default:
                    LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                    // Any other status shows the server's title and message and leaves the empty
                    // layout visible.
                    String title = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                    String message = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                    AppUtils.showAlertDialog(fragment.getFragmentContext(), title, message);
                    fragment.getZeroLayout().setVisibility(View.VISIBLE);
                    fragment.getListView().setVisibility(View.GONE);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showNetworkError(fragment.getFragmentContext());
        }
    }
}
