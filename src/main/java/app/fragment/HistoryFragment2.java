/*
 * Shows one category's articles from the favorite-history endpoint as a list that grows ten rows
 * at a time, and opens a tapped entry in ModalActivity. onResume calls fetchHistory, which posts
 * the category, filters the returned articles and hands them to showPage. showPage appends the
 * current page's slice to the shared items list, attaches either the "more" footer or the end
 * footer, and rebuilds the adapter. onPause stores page and scroll position so the next showPage
 * can rebuild the same pages after the refetch. A tap on a notice link first fetches that notice
 * by id through fetchNotice; any other article opens directly.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.ne.brinonex.ModalActivity;
import jp.ne.brinonex.R;
import jp.ne.brinonex.TopActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;

import app.adapter.HistoryAdapter;
import app.model.Article;
import app.model.Notice;
import app.util.AppUtils;
import app.util.Category;
import app.util.ImageCache;
import app.util.LogUtil;
import app.util.RequestManager;

import app.dialog.DialogHelper;

/**
 * fetchHistory and showPage use context, listView, category, items and both footer views, which
 * onCreateView assigns, so onCreateView must run before the first onResume.
 */
public class HistoryFragment2 extends BaseFragment {

    /**
     * Set from getActivity() in onCreateView; used for dialogs, request headers, tracking and
     * adapters.
     */
    private Context context;
    private ListView listView;
    /**
     * Footer shown while articles remain beyond the current page; tapping it appends the next
     * page.
     */
    private View moreView;
    /**
     * Footer shown once the last page is displayed; showPage attaches at most one of the two
     * footers.
     */
    private View footerView;
    /**
     * Shared by both fetches. A dialog that is already showing is reused, so overlapping requests
     * do not stack dialogs; it is dismissed on response, error or pause.
     */
    private ProgressDialog progressDialog;

    private final int pageSize = 10;
    /**
     * Page count saved in onPause; it stays 0 until the first pause, so the first load does not
     * take the restore path.
     */
    private int savedPage = 0;
    /**
     * First visible row at the last pause, reapplied with setSelection after a refetch.
     */
    private int savedScrollPosition = 0;
    /**
     * One-based count of pages on screen; items holds the first page*pageSize articles, or fewer
     * on the last page.
     */
    private int page = 1;
    private Category category;
    /**
     * Accumulates the rows shown across pages; each new adapter is built over this same list.
     */
    private ArrayList<Article> items;

    /**
     * articles is the full filtered list from one fetch. more is false after a fetch and true
     * after a "more" tap; only the false path restores the saved page.
     */
    private void showPage(final ArrayList<Article> articles, boolean more) {

        // Both footers are removed before one is re-added, so repeated calls never leave two
        // footers on the list.
        if (listView.getFooterViewsCount() > 0) {
            listView.removeFooterView(footerView);
            listView.removeFooterView(moreView);
        }

        if (!more) {
            // Restoring after a pause. While the new list is shorter than the pages before the
            // current one, step back one page. For example, savedPage 3 with 15 articles: 15 < 20,
            // so page becomes 2.
            if (this.savedPage > 0) {
                this.page = savedPage;
                // 前の画面が残っていた場合
                while (articles.size() < (page-1)*pageSize) {
                    page = page-1;
                }

                // Items is refilled with every page before the current one, so the slice appended
                // below completes the current page. Example: page 2 with 25 articles puts indexes
                // 0 to 9 here, and the loop below adds 10 to 19.
                items.clear();
                if (page > 1) {
                    for (int i=0; i<(page-1)*pageSize; i++) {
                        items.add(articles.get(i));
                    }
                }
            }
        }

        int max = 0;

        // More pages remain when the list is longer than the pages shown so far. Example: 25
        // articles at page 2 gives 25 > 20, so the "more" footer and a full slice of 10.
        if (articles.size() > page*pageSize) {
            // The listener captures this call's articles, so the tap pages through the same list.
            // page is raised before the call, so showPage appends the next slice.
            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    page = page + 1;
                    showPage(articles, true) ;
                }
            });
            listView.addFooterView(moreView);
            max = pageSize;
        } else {
            // Last page: take only what is left. Example: 25 articles at page 3 gives 25 - 20 = 5;
            // an empty list at page 1 gives 0 and just the end footer.
            max = articles.size() - (page-1)*pageSize;

            // With a listener the footer takes its own taps, so they do not reach the list's item
            // click handler, which casts every item to Article.
            footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // フッターのタップは無視する
                }
            });

            listView.addFooterView(footerView);
        }

        for (int i = 0; i<max; i++) {
            // The slice starts at index (page-1)*pageSize, right after the rows already in items.
            items.add(articles.get((page-1)*pageSize + i));
        }
        HistoryAdapter adapter = new HistoryAdapter(context, items);
        // After a fetch the list returns to the saved row (0 before any pause). After "more", the
        // row just below the previous first visible row is placed at the top.
        if (!more) {
            listView.setAdapter(adapter);
            listView.setSelection(savedScrollPosition);
        } else {
            int pos = listView.getFirstVisiblePosition()+1;
            listView.setAdapter(adapter);
            listView.setSelection(pos);
        }

    }


    /**
     * Posts the notice id; on success opens the notice in ModalActivity, otherwise shows the
     * server's maintenance or error dialog.
     */
    private void fetchNotice(int adId) {

        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }
        // The device uuid and access token from AppUtils go out as headers on every call of this
        // request.
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));

        // The body is {"user_notice":{"notice_id":adId}}, sent as the form field "data" by
        // getParams.
        final JSONObject json = new JSONObject();
        try {
            JSONObject json2 = new JSONObject();
            json2.put("notice_id", adId);

            json.put("user_notice", json2);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/notice/info",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.logDebug("volleySuccess", "URL=https://api.example/notice/info");
                        LogUtil.logDebug("response", response);
                        // The dialog is dismissed before any branch, so it never stays over the
                        // modal or an alert.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        try {
                            JSONObject res = new JSONObject(response);
                            // Every branch needs return_info.status_code; if it is missing,
                            // JSONException is thrown, caught below and reported as a network
                            // error.
                            int statusCode = res.getJSONObject("return_info").getInt("status_code");

                            // Status 2000: user_notice is parsed into a Notice and passed as the
                            // parcelable extra with mode 14.
                            if (statusCode == 2000) {
                                JSONObject data = res.getJSONObject("user_notice");
                                Notice notice = new Notice(data);
                                Intent intent = new Intent(getActivity(), ModalActivity.class);
                                intent.putExtra("KEY_MODE", 14);
                                intent.putExtra("KEY_PARCELABLE", notice);
                                getActivity().startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                            } else if (statusCode == 5031){
                                String message = res.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                                displayMaintenanceDialog(message, new DialogHelper.DismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if (getActivity() instanceof TopActivity) {
                                            ((TopActivity)getActivity()).selectMypageTab();
                                        }
                                    }
                                });
                            } else {
                                // Any other status shows the title and message from
                                // return_info.display_error.
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                                String title = res.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String message = res.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                                AppUtils.showAlertDialog(context, title, message);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed body gets the same network error message as a failed
                            // request.
                            AppUtils.showNetworkError(context);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("volleyError", "URL=https://api.example/notice/info");
                AppUtils.showNetworkError(context);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.putAll(super.getHeaders());
                map.putAll(headers);
                return map;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("data", json.toString());
                return map;
            }
        };
        // Add the request to the RequestQueue.
        RequestManager.getInstance(context).addRequest(stringRequest);
    }

    /**
     * Posts the category and shows the filtered result through showPage with restore enabled;
     * error handling mirrors fetchNotice.
     */
    private void fetchHistory(final Category category) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));

        final JSONObject json = new JSONObject();
        try {
            JSONObject json2 = new JSONObject();
            // category_type is the enum's ordinal, so reordering Category's constants changes the
            // value sent.
            json2.put("category_type", category.ordinal());

            json.put("timeline", json2);

            JSONObject json3 = new JSONObject();
            // Offset and limit are both sent as 0; paging happens on the client in showPage over
            // whatever list comes back.
            json3.put("x_offset", 0);
            json3.put("x_limit", 0);

            json.put("app_input_info", json3);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/article/favorite_history",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.logDebug("volleySuccess", "URL=https://api.example/article/favorite_history");
                        LogUtil.logDebug("response", response);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        try {
                            JSONObject res = new JSONObject(response);
                            int statusCode = res.getJSONObject("return_info").getInt("status_code");

                            if (statusCode == 2000) {

                                JSONArray array = res.getJSONArray("user_timeline");
                                // An empty timeline clears the list's scroll listener.
                                if (array.length() == 0) {
                                    listView.setOnScrollListener(null);
                                }

                                final ArrayList<Article> articles = Article.fromJsonArray(array);
                                // This local list shadows the items field. It becomes showPage's
                                // articles argument, while the field keeps holding only the rows
                                // on screen.
                                ArrayList<Article> items = Article.filterByCategory(articles, category);

                                // Passing false makes showPage restore the page and scroll
                                // position saved in onPause.
                                showPage(items, false);

                            } else if (statusCode == 5031){
                                String message = res.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                                displayMaintenanceDialog(message, new DialogHelper.DismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if (getActivity() instanceof TopActivity) {
                                            ((TopActivity)getActivity()).selectMypageTab();
                                        }
                                    }
                                });
                            } else {
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                                String title = res.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                                String message = res.getJSONObject("return_info").getJSONObject("display_error").getString("message");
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
                LogUtil.logDebug("volleyError", "URL=https://api.example/article/favorite_history");
                AppUtils.showNetworkError(context);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.putAll(super.getHeaders());
                map.putAll(headers);
                return map;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("data", json.toString());
                return map;
            }
        };
        // Add the request to the RequestQueue.
        RequestManager.getInstance(context).addRequest(stringRequest);
    }

    /**
     * コンストラクタ
     */
    public HistoryFragment2() {
    }

    /**
     * The page and the first visible row are saved before the view pauses; onResume's refetch
     * feeds them back through showPage.
     */
    @Override
    public void onPause() {

        this.savedPage = page;
        this.savedScrollPosition = listView.getFirstVisiblePosition();

        // A dialog left showing here would outlive the paused screen, because a response arriving
        // later is the only other place that dismisses it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onPause();
    }

    /**
     * Every resume, including the first display, refetches and redraws the whole list.
     */
    @Override
    public void onResume() {
        super.onResume();
        fetchHistory(category);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.context = getActivity();

        View view = inflater.inflate(R.layout.fragment_hisotry_list, container, false);
        ImageLoader imageLoader = new ImageLoader( RequestManager.getInstance(context).getRequestQueue(), ImageCache.getInstance(context));

        // getArguments() must be non-null with KEY_TITLE and KEY_TYPE; a missing KEY_TYPE reads as
        // 0 before Category.fromValue.
        String sectionName = this.getArguments().getString("KEY_TITLE", "");
        this.category = Category.fromValue(this.getArguments().getInt("KEY_TYPE"));
        // A fresh list on each view creation, so a recreated view starts empty and is refilled by
        // the next showPage.
        this.items = new ArrayList<>();

        TextView backButton = (TextView) view.findViewById(R.id.button_back);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView sectionTitle = (TextView) view.findViewById(R.id.section_title);
        listView = (ListView) view.findViewById(R.id.listview);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes the whole host activity with a slide-out animation rather than
                // popping the fragment.
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.activity_static, R.anim.activity_slide_right_out);
            }
        });
        title.setText(sectionName + " 記事一覧");

        sectionTitle.setText(sectionName + " 記事一覧");

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Footer taps are taken by the footers' own listeners, so the item at this
                // position is expected to be an Article.
                Article article = (Article)parent.getAdapter().getItem(position);
                if (article.url.startsWith("shop://notice/")) {
                    int adId = Integer.parseInt(article.url.replace("shop://notice/", ""));
                    // Each tap is tracked twice, the second call also carrying the id.
                    AppUtils.trackContentSelect(context, "notice", "tap", "006_notice_detail");
                    AppUtils.trackSelectContent(context, "notice", "tap", "006_notice_detail", String.valueOf(adId));

                    fetchNotice(adId);

                } else {
                    Intent intent = new Intent(getActivity(), ModalActivity.class);
                    // The category picks the tracking names and KEY_MODE. A category not listed
                    // here still opens ModalActivity, but with no KEY_MODE extra.
                    switch (article.category) {
                        case CATEGORY_COORDINATE:
                            AppUtils.trackContentSelect(context, "favorite_coordinate_staff",  "tap", "006_staff_detail");
                            AppUtils.trackSelectContent(context, "favorite_coordinate_staff",  "tap", "006_staff_detail",  String.valueOf(article.id));
                            intent.putExtra("KEY_MODE", 56);
                            break;
                        case CATEGORY_DAILY_COORDINATE:
                            AppUtils.trackContentSelect(context, "favorite_coordinate_daily",  "tap", "006_daily_detail");
                            AppUtils.trackSelectContent(context, "favorite_coordinate_daily",  "tap", "006_daily_detail",  String.valueOf(article.id));
                            intent.putExtra("KEY_MODE", 56);
                            break;
                        case CATEGORY_BLOG:
                            AppUtils.trackContentSelect(context, "favorite_blog",  "tap", "006_blog_detail");
                            AppUtils.trackSelectContent(context, "favorite_blog",  "tap", "006_blog_detail",  String.valueOf(article.id));
                            intent.putExtra("KEY_MODE", 10);
                            break;
                        case CATEGORY_NEWS:
                        case CATEGORY_SHOP_NEWS:
                        case CATEGORY_LUMINE_NEWS:
                            AppUtils.trackContentSelect(context, "favorite_news",  "tap", "006_news_detail");
                            AppUtils.trackSelectContent(context, "favorite_news",  "tap", "006_news_detail",  String.valueOf(article.id));
                            intent.putExtra("KEY_MODE", 56);
                            break;
                        case CATEGORY_INSTAGRAM:
                            AppUtils.trackContentSelect(context, "favorite_instagram",  "tap", "006_instagram_detail");
                            AppUtils.trackSelectContent(context, "favorite_instagram",  "tap", "006_instagram_detail",  String.valueOf(article.id));
                            intent.putExtra("KEY_MODE", 10);
                            break;
                    }
                    // The tapped Article itself is passed as the parcelable for the modal to show.
                    intent.putExtra("KEY_PARCELABLE", article);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                }
            }
        });

        // Both footers are inflated with no parent and attached to the list only by showPage.
        moreView = inflater.inflate(R.layout.cell_more_history, null);
        footerView = inflater.inflate(R.layout.footer , null);

        return view;
    }

    /**
     * Only delegates to the base class; all setup happens in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
