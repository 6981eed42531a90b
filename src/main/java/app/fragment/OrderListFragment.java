/*
 * onResume calls loadOrders, which shows a progress dialog and queues a form POST. Its response
 * listener parses the order_list array using the fragment's orderMode and passes the result to
 * showOrders, or switches the screen between the empty layout and the list. showOrders builds the
 * adapter's rows from the parsed list using currentPage, pendingPage and scrollPosition, which
 * onPause saves for the next load. Tapping a row opens ModalActivity for that order and disables
 * the list for one second.
 */
package app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.ne.brinonex.ModalActivity;
import jp.ne.brinonex.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.OrderListAdapter;
import app.dialog.DialogHelper;
import app.model.Order;
import app.util.AppUtils;
import app.util.LogUtil;
import app.util.RequestManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

/**
 * Lists orders from order_list and pages them locally, PAGE_SIZE at a time, behind a "more"
 * footer. The whole list is fetched again on every onResume.
 */
public class OrderListFragment extends BaseFragment {
    private View rootView;
    private Context context;
    /**
     * Backing rows for the adapter: every page shown so far. showOrders appends each new page to
     * it and clears it only when a saved page is being restored.
     */
    private ArrayList<Order> orders;

    /**
     * Read from the KEY_ORDER_MODE argument and used both to parse the response and to build the
     * adapter.
     */
    private int orderMode;

    private LinearLayout emptyLayout;
    private ListView listView;
    private OrderListAdapter adapter;
    /**
     * The more footer is attached only while rows remain beyond the current page.
     */
    private View moreFooter;
    private View footer;

    /**
     * currentPage is 1-based. onPause saves pendingPage and scrollPosition, and the next non-paging
     * showOrders applies them. A pendingPage of 0 means nothing was saved.
     */
    private final int PAGE_SIZE = 10;
    private int currentPage = 1;
    private int pendingPage = 0;

    private ProgressDialog dialog;

    /**
     * Index of the first visible row, saved by onPause and applied by the next non-paging
     * showOrders; its starting value of 0 opens the list at the top.
     */
    private int scrollPosition = 0;

    /**
     * Records the page and the scroll row so that the reload in onResume can rebuild the same
     * view; listView must already exist, so onCreateView has to have run.
     */
    @Override
    public void onPause() {
        pendingPage = currentPage;
        scrollPosition = listView.getFirstVisiblePosition();

        // アラートが閉じられていなければ、強制的に閉じる
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is fetched on every resume, including the first, so coming back from an order's
        // detail modal refreshes it.
        loadOrders();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_order_list, container, false);

        Bundle args = getArguments();
        orderMode = args.getInt("KEY_ORDER_MODE");
        orders = new ArrayList<>();

        emptyLayout = (LinearLayout) rootView.findViewById(R.id.layout_order_zero);
        listView = (ListView) rootView.findViewById(R.id.listview_order_status_list);

        // The footers are inflated without a parent, so they get no layout params until they are
        // attached to the list.
        moreFooter = inflater.inflate(R.layout.cell_more_history, null);
        footer = inflater.inflate(R.layout.footer, null);

        // 戻るボタン
        TextView backButton = rootView.findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                 getActivity().finish();
                 getActivity().overridePendingTransition(0, R.anim.activity_slide_down_out);
            }
        });

        // リストタップ時の処理
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores further taps for 1000 ms so a double tap cannot open the modal twice.
                disableListFor(1000);

                // The parent's adapter is used because, once a footer is attached, ListView wraps
                // the adapter, and this adapter's positions match the click position.
                Order order = (Order) parent.getAdapter().getItem(position);
                Intent intent = new Intent(getActivity(), ModalActivity.class);
                // The modal gets fixed mode values, and the tapped row supplies the order id.
                intent.putExtra("KEY_MODE", 71);
                intent.putExtra("KEY_ORDER_MODE", 3);
                intent.putExtra("KEY_ORDER_ID", order.orderId);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
            }
        });

        return rootView;
    }

    /**
     * Same request pattern as the detail screen: progress dialog, auth headers, a JSON body in the
     * data form field, and a queued POST whose listeners fill or empty the list.
     */
    private void loadOrders() {

        // 処理中ダイアログを表示する。
        if (dialog == null || (dialog != null && !dialog.isShowing())) {
            dialog = new ProgressDialog(context);
            dialog.setCancelable(false);
            dialog.setMessage("\u8aad\u307f\u8fbc\u307f\u4e2d\u2026");
            dialog.show();
        }

        // 共通ヘッダ項目追加
        final Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));

        final String url = "https://payment.example/api/payment_order/order_list";
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.logDebug("volleySuccess", "URL=https://payment.example/api/payment_order/order_list");
                LogUtil.logDebug("response", response);

                // The dialog is closed first, so it is gone on every branch, including a parse
                // failure.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int statusCode = jsonObject.getJSONObject("return_info").getInt("status_code");
                    if (statusCode == 2000) {
                        // optJSONArray returns null when the key is missing, so a missing array
                        // and an empty array both show the empty layout.
                        JSONArray jsonArray = jsonObject.optJSONArray("order_list");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            emptyLayout.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);

                            // Each load parses the full list; paging happens locally in
                            // showOrders, on the rows parsed here.
                            ArrayList<Order> orderList = Order.parseList(jsonArray, orderMode);
                            showOrders(orderList, false);
                        } else {
                            emptyLayout.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        }
                    } else if (statusCode == 5031) {
                        String url = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                        // Dismissing the maintenance dialog reruns the whole load.
                        displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // 画面リロード
                                loadOrders();
                            }
                        });
                    } else {
                        LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                        // A missing title or message throws into the catch, which shows the
                        // network error instead; otherwise the alert is followed by the empty
                        // layout.
                        final String title = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                        final String message = jsonObject.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                        AppUtils.showAlertDialog(context, title, message);
                        emptyLayout.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    // JSONのパースに失敗した場合はエラー表示
                    e.printStackTrace();
                    AppUtils.showNetworkError(context);
                }
            }
        };
        // On a transport failure the network error is shown and the empty layout replaces the
        // list.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("volleyError", "URL=https://payment.example/api/payment_order/order_list");
                AppUtils.showNetworkError(context);

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                emptyLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        };

        JSONObject param = new JSONObject();
        try {
            JSONObject appInput = new JSONObject();
            // Both values are sent as 0; the list comes back in one response and is split into
            // pages on the device.
            appInput.put("x_offset", 0);
            appInput.put("x_limit", 0);

            param.put("app_input_info", appInput);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 1: POST
        StringRequest stringRequest = new StringRequest(1, url, responseListener, errorListener) {
            // The auth headers are added after the base headers, so they replace any entry with
            // the same key.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> merged = new HashMap<>();
                merged.putAll(super.getHeaders());
                merged.putAll(headers);
                return merged;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("data", param.toString());

                return map;
            }
        };

        // submit request
        RequestManager requestManager = RequestManager.getInstance(context);
        requestManager.addRequest(stringRequest);
    }

    /**
     * Fills orders with the rows up to and including currentPage from the full parsed list.
     * isPaging is false after a load, where a saved page is restored, and true after a tap on the
     * more footer, where one page is appended.
     */
    private void showOrders(final ArrayList<Order> orderList, boolean isPaging) {
        // The more footer is removed first so it is never attached twice; it is added back below
        // only when more rows remain.
        if(listView.getFooterViewsCount() > 0) {
            listView.removeFooterView(moreFooter);
        }

        // paging
        if (!isPaging) {
            // Example: saved page 3 and 15 orders. 15 < 20, so currentPage drops to 2, rows 0-9
            // are copied, and rows 10-14 follow below. Pages are dropped until the earlier pages fit.
            if (pendingPage > 0) {
                currentPage = pendingPage;
                int size = orderList.size();
                while (size < (currentPage - 1) * PAGE_SIZE) {
                    currentPage--;
                }
                // Clearing drops the rows kept from before the pause, so the rebuilt list matches
                // the fresh response.
                orders.clear();
                // Page 1 copies nothing here; page N copies rows 0 to (N-1)*10-1, and the loop
                // below adds the rows of page N itself.
                if (currentPage > 1) {
                    for (int i = 0; i < (currentPage - 1) * PAGE_SIZE; i++) {
                        orders.add(orderList.get(i));
                    }
                }
            }
        }

        int itemCount = 0;
        // With 25 orders on page 2, 25 > 20, so 10 rows (indices 10-19) are added along with the
        // more footer; on page 3, 25 > 30 is false, so itemCount is 25 - 20 = 5 (indices 20-24)
        // and no footer is added.
        if (orderList.size() > PAGE_SIZE * currentPage) {
            itemCount = PAGE_SIZE;

            moreFooter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap moves to the next page and re-enters with isPaging true, which skips
                    // the restore and appends that page's rows to orders.
                    currentPage++;
                    showOrders(orderList, true);
                }
            });

            listView.addFooterView(moreFooter);
        } else {
            itemCount = orderList.size() - (currentPage - 1) * PAGE_SIZE;

            footer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

        }

        for (int i = 0; i < itemCount; i++) {
            orders.add(orderList.get((currentPage - 1) * PAGE_SIZE + i));
        }

        // A new adapter is built on every call over the same orders list.
        adapter = new OrderListAdapter(context, orders, orderMode);

        if (!isPaging) {
            listView.setAdapter(adapter);
            // After a load, the list jumps to the row saved by onPause.
            listView.setSelection(scrollPosition);
        } else {
            // オリジナルのリスト先頭位置
            int currentPos = listView.getFirstVisiblePosition() + 1;
            listView.setAdapter(adapter);
            listView.setSelection(currentPos);
        }
    }

    // 連打防止のため一定時間リストを無効にする
    private void disableListFor(long l) {
        listView.setEnabled(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setEnabled(true);
            }
        }, l);
    }
}
