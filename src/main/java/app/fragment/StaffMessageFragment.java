/*
 * Shows a paged list of notice threads. onResume posts a Volley request, NoticeResponseListener
 * parses the reply and calls back through the package-level accessors, and showItems reveals the
 * list ten entries at a time behind a "more" footer row. onPause records how many pages were open
 * and the first visible row so the next reply restores the same depth and scroll. Tapping a row,
 * or finding a thread id left on the application object, opens ModalActivity for that thread. The
 * items list and page counter are shared state that successive showItems calls build on.
 */
package app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.ne.brinonex.LumineApplication;
import jp.ne.brinonex.ModalActivity;
import jp.ne.brinonex.R;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import com.android.volley.toolbox.StringRequest;

import app.adapter.MessageListAdapter;
import app.model.MessageThread;
import app.util.AppUtils;
import app.util.LogUtil;
import app.util.RequestManager;

public class StaffMessageFragment extends BaseFragment {
    private Context context;
    private View rootView;
    private LinearLayout zeroLayout;
    private ListView listView;
    private MessageListAdapter adapter;
    /**
     * Rows handed to the adapter; showItems appends one page at a time and clears it only when
     * restoring saved pages.
     */
    private ArrayList<MessageThread> items;
    private int messageMode;
    private final int pageSize = 10;
    /**
     * One-based count of pages currently shown; each page holds pageSize entries.
     */
    private int page = 1;
    private View moreView, footerView;
    private ProgressDialog progressDialog;

    /**
     * Recorded in onPause; a savedPage of 0 means no pause has happened yet, so showItems restores
     * nothing.
     */
    private int savedPage = 0, savedScrollPosition = 0;

    // Accessors used by NoticeResponseListener and RetryDialogListener
    ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    LinearLayout getZeroLayout() {
        return zeroLayout;
    }

    ListView getListView() {
        return listView;
    }

    Context getFragmentContext() {
        return context;
    }

    void applyItems(ArrayList<MessageThread> notices, boolean isClickMore) {
        showItems(notices, isClickMore);
    }

    void schedulePendingModal() {
        openPendingModal();
    }

    /**
     * The value passed through is the message mode used by fetchNoticeList, which the response
     * listener stores as requestPage.
     */
    void retryFetch(int mode) {
        fetchNoticeList(mode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();

        rootView = inflater.inflate(R.layout.fragment_staff_message_list, container, false);

        // getArguments() must be non-null here; a missing key falls back to mode 0.
        messageMode = getArguments().getInt("KEY_MESSAGE_MODE", 0);
        items = new ArrayList<>();
        zeroLayout = rootView.findViewById(R.id.layout_staff_message_zero);
        listView = rootView.findViewById(R.id.listview_staff_message_list);
        // Inflated without a parent because it is attached later as a list footer.
        moreView = inflater.inflate(R.layout.cell_more_history, null);
        footerView = inflater.inflate(R.layout.footer_staff_notice, null);

        TextView buttonBack = rootView.findViewById(R.id.button_back);
        buttonBack.setOnClickListener(v -> {
            getActivity().finish();
            getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
        });

        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            // Disables the list for one second so a quick second tap cannot start another
            // ModalActivity.
            lockListBriefly(1000);
            MessageThread messageThread = (MessageThread) adapterView.getAdapter().getItem(i);
            Intent intent = new Intent(getActivity(), ModalActivity.class);
            intent.putExtra("KEY_MODE", 61);
            intent.putExtra("KEY_MESSAGE_MODE", 1);
            intent.putExtra("KEY_THREAD_ID", messageThread.threadId);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume, which is what lets showItems restore the state saved by
        // onPause.
        fetchNoticeList(messageMode);
    }

    @Override
    public void onPause() {
        savedPage = page;
        savedScrollPosition = listView.getFirstVisiblePosition();
        // Dismissed so the dialog does not outlive the paused screen; the next fetch creates a new
        // one.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onPause();
    }

    private void showItems(ArrayList<MessageThread> notices, boolean isClickMore) {
        // Only moreView is ever added as a footer, so removing it whenever any footer exists keeps
        // it from being added twice.
        if (listView.getFooterViewsCount() > 0) {
            listView.removeFooterView(moreView);
        }

        // Restore the pages that were shown before the fragment was paused
        if (isClickMore == false && savedPage > 0) {
            // Example with pageSize 10: savedPage 3 and 15 notices gives 15 < 20, so page drops to
            // 2; the first 10 notices are refilled here and the code below adds notices 10 to 14.
            page  = savedPage;
            while (notices.size() < pageSize * (page - 1))
                page -= 1;
            items.clear();
            if (page > 1) {
                for (int i = 0; i < pageSize * (page - 1); ++i) {
                    items.add(notices.get(i));
                }
            }
        }
        int count;
        // Another page exists beyond this one, so the footer is added and a full page is shown;
        // with 25 notices, pages 1 and 2 each add 10 and page 3 adds the remaining 5.
        if (notices.size() > pageSize * page) {
            moreView.setOnClickListener(basicOnClickListener -> {
                // Reuses the same notices list and appends the next slice to items instead of
                // rebuilding it.
                page++;
                showItems(notices, true);
            });
            listView.addFooterView(moreView);
            count = pageSize;
        }
        else {
            // Remainder for the last page: 25 notices on page 3 gives 25 - 20 = 5.
            count = notices.size() - pageSize * (page - 1);
            footerView.setOnClickListener(v -> {
            });

        }
        for (int i = 0; i < count; i++) {
            items.add(notices.get(i + (page - 1) * pageSize));
        }
        // A new adapter is built over the shared items list on every call.
        adapter = new MessageListAdapter(context, items);
        int scrollPosition = 0;
        if (!isClickMore) {
            listView.setAdapter(adapter);
            listView.setSelection(savedScrollPosition);
        }
        else {
            // Keeps the view one row past the previous first visible row after the adapter is
            // replaced, instead of jumping back to the top.
            scrollPosition = listView.getFirstVisiblePosition() + 1;
            listView.setAdapter(adapter);
            listView.setSelection(scrollPosition);
        }
    }

    private void fetchNoticeList(int mode) {

        // Skips creating a dialog when one is already showing, so overlapping fetches share one
        // dialog.
        if((progressDialog == null || !progressDialog.isShowing()) && !getActivity().isFinishing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));

        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject appInfo = new JSONObject();
            // Both offset and limit are sent as 0.
            appInfo.put("x_offset", 0);
            appInfo.put("x_limit", 0);
            jsonObject.put("app_input_info", appInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String URLMessageList = "https://api.example/api/payment_notice/info_list";
        NoticeResponseListener responseListener = new NoticeResponseListener(this, mode);
        // On failure the list is hidden and the empty layout shown, as for an empty reply.
        Response.ErrorListener errorListener = error -> {
            LogUtil.logDebug("volleyError", "URL=" + URLMessageList);
            AppUtils.showNetworkError(context);
            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            zeroLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        };
        // Method 1 is Volley's POST; the body is form-encoded from getParams with the JSON under
        // the data key.
        StringRequest volleyRequest = new StringRequest(1, URLMessageList, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("data", jsonObject.toString());
                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> newHeaders = new HashMap<>();
                // Base headers go in first, then the uuid and token headers, so the custom values
                // win on a key clash.
                newHeaders.putAll(super.getHeaders());
                newHeaders.putAll(headers);
                return newHeaders;
            }
        };

        RequestManager.getInstance(context).addRequest(volleyRequest);
    }

    private void openPendingModal() {
        // Runs 150 ms later and does nothing if the fragment is detached or the host is finishing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // Open the thread handed over through the application, if any
                String threadId = ((LumineApplication)(getActivity().getApplication())).pendingThreadId;
                // The id is cleared before the activity starts so a later call does not open the
                // same thread again.
                if (threadId != null) {
                    ((LumineApplication)(getActivity().getApplication())).pendingThreadId = null;
                    Intent intent = new Intent(getActivity(), ModalActivity.class);
                    intent.putExtra("KEY_MODE", 61);
                    intent.putExtra("KEY_MESSAGE_MODE", 1);
                    intent.putExtra("KEY_THREAD_ID", threadId);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                }
            }
        }, 150);
    }

    private void lockListBriefly(long time) {
        // While disabled, the list ignores item clicks; the delayed runnable re-enables it after
        // the given number of milliseconds.
        listView.setEnabled(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setEnabled(true);
            }
        }, time);
    }
}
