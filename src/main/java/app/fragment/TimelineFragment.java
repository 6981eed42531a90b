/*
 * Lists one category's articles, fetching page 1 and then each later page from article/list as the
 * last row comes into sight, and keeping all rows sorted newest first. onResume compares the
 * stored fetch time with fetchedTime to decide whether to fetch again, and the news page may
 * rebuild page 1 from notices saveNotices stored locally. The loading flag, page and lastPage keep
 * at most one list request out and stop paging after an empty page. Rows open through openArticle,
 * notices through fetchNotice, and the blog and Instagram pages send a building filter edited in
 * showStoreFilter.
 */
package app.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import app.adapter.HistoryAdapter;
import app.adapter.StoreFilterAdapter;
import app.dialog.DialogHelper;
import app.model.Article;
import app.model.Notice;
import app.model.Yakata;
import app.util.AppUtils;
import app.util.Category;
import app.util.LogUtil;
import app.util.RequestManager;

import jp.ne.brinonex.LumineApplication;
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

import com.android.volley.toolbox.StringRequest;

/**
 * One category's articles inside MenuPagerFragment (KEY_CATEGORY holds Category.getValue()),
 * newest first, a page at a time from article/list. SP_LAST_TIME_ARTICLE_LIST<category> holds when
 * the list was last fetched; the recovery flows and the favourite-store edits reset it, and the
 * list is fetched again then.
 */
public class TimelineFragment extends BaseFragment {
    /**
     * A notice row's url is this prefix followed by the notice id; openArticle and saveNotices
     * strip it to get the id, loadNotices builds it back.
     */
    private static final String NOTICE_PREFIX = "shop://notice/";

    private View rootView;
    private Context context;
    private ListView listView;
    private Space space;
    private ProgressDialog progressDialog;
    /**
     * Set by the pager; while null, swipes neither hide nor show the tab bar nor the space above
     * the list.
     */
    private FragmentCallback callback;

    /**
     * Decided from KEY_CATEGORY in onCreateView; it picks the preference keys, the request's
     * category_type and which buttons show.
     */
    private Category category;
    /**
     * SP_CACHE_BLOG_FILTER or SP_CACHE_INSTA_FILTER for the blog and Instagram pages, else null.
     */
    private String filterKey;
    private final ArrayList<Article> articles = new ArrayList<>();
    private HistoryAdapter adapter;
    /**
     * Pages shown so far; 0 until the first one is shown.
     */
    private int page = 0;
    /**
     * True from the moment fetchList sends until either listener runs, so scroll events and
     * onResume cannot send a second list request meanwhile.
     */
    private boolean loading = false;
    /**
     * Set by showArticles when a page comes back empty; from then on scrolling to the end asks for
     * nothing more, until a page 1 with rows clears it.
     */
    private boolean lastPage = false;
    /**
     * The SP_LAST_TIME_ARTICLE_LIST value the shown list belongs to.
     */
    private long fetchedTime = 0;
    /**
     * The y of the last down or up event; a swipe is judged by how far the up event lies from it.
     */
    private float lastTouchY = 0;

    public void setCallback(FragmentCallback callback) {
        this.callback = callback;
    }

    /**
     * MenuPagerFragment calls this before it removes the page; the next page of this category
     * starts from here.
     */
    public void saveScrollPosition() {
        // Null before onCreateView has run, and then there is no position to keep; the index of
        // the first visible row is stored per category.
        if (listView != null) {
            AppUtils.saveInt(context, "SP_SCROLL_POSITION_ARTICLE_LIST" + category.getValue(), listView.getFirstVisiblePosition());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is kept because the request callbacks and dialogs need a context after the
        // view is built.
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_timeline, container, false);
        category = Category.fromValue(getArguments().getInt("KEY_CATEGORY"));

        // The shop news page sits under the tall tab bar.
        space = (Space) rootView.findViewById(category == Category.CATEGORY_SHOP_NEWS ? R.id.space_tall : R.id.space);
        // Shown from the start so the first rows are not covered by the tab bar; the touch
        // listener hides it again together with the bar.
        space.setVisibility(View.VISIBLE);

        // The pages of the frequently visited buildings edit them; blog and Instagram filter by them.
        TextView editStoreButton = (TextView) rootView.findViewById(R.id.button_edit_store);
        TextView filterButton = (TextView) rootView.findViewById(R.id.button_filter);
        if (category == Category.CATEGORY_SHOP_NEWS || category == Category.CATEGORY_LUMINE_NEWS) {
            editStoreButton.setVisibility(View.VISIBLE);
        }
        if (category == Category.CATEGORY_BLOG || category == Category.CATEGORY_INSTAGRAM) {
            // Each of the two pages keeps its own filter; for every other category filterKey stays
            // null and fetchList sends no yakata_filter.
            filterKey = category == Category.CATEGORY_BLOG ? "SP_CACHE_BLOG_FILTER" : "SP_CACHE_INSTA_FILTER";
            filterButton.setVisibility(View.VISIBLE);
        }
        editStoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ModalActivity.class);
                // The edit screen opens as a modal sliding up; when it changes the favourite
                // stores the fetch time is reset and onResume reloads the list.
                intent.putExtra("KEY_MODE", 17);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);
            }
        });
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStoreFilter();
            }
        });

        listView = (ListView) rootView.findViewById(R.id.listview);
        // The adapter shares the articles list itself, so showArticles edits it in place and only
        // needs notifyDataSetChanged.
        adapter = new HistoryAdapter(context, articles);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No header rows are added to this list, so the clicked position indexes articles
                // directly.
                openArticle(articles.get(position));
            }
        });
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The last row in sight asks for the next page, until a page comes back empty.
                if (page > 0 && !loading && !lastPage && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // For example, after page 1 with 20 rows, when rows 15 to 19 are visible 15 +
                    // 5 = 20 reaches the total and page 2 is asked for; page 0 blocks this until
                    // the first page is shown.
                    fetchList(page + 1);
                }
            }
        });
        // As in WebFragment: a swipe up hides the pager's tab bar, a swipe down brings it back.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // Returning false on every event leaves scrolling and row clicks to the list
                    // itself.
                    lastTouchY = motionEvent.getY();
                    return false;
                }
                if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                // Ten density-independent pixels in screen pixels: on a density of 3.0 the finger
                // must move more than 30 px.
                int threshold = (int) (getResources().getDisplayMetrics().density * 10); // swipe threshold in pixels
                float newTouchY = motionEvent.getY();
                // A smaller move leaves the bar as it is, but still becomes the new reference
                // point below.
                if (newTouchY - lastTouchY < -threshold) {
                    // up scroll
                    if (callback != null) {
                        space.setVisibility(View.GONE);
                        callback.animateTabBarOut();
                    }
                } else if (newTouchY - lastTouchY > threshold) {
                    // down scroll
                    if (callback != null) {
                        space.setVisibility(View.VISIBLE);
                        callback.animateTabBarIn();
                    }
                }
                lastTouchY = newTouchY;
                return false;
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A category that was never fetched reads 0 here.
        long lastTime = AppUtils.getLongPref(context, "SP_LAST_TIME_ARTICLE_LIST" + category.getValue(), 0);
        // The resets write 0 or 1. Otherwise the news page reads the notices it fetched in the last
        // 15 minutes back from the local store.
        if (page == 0 && category == Category.CATEGORY_LUMINE_NEWS && lastTime > 1
                && System.currentTimeMillis() - lastTime < AppUtils.minutesToMillis(15)) {
            // fetchedTime takes the stored time so that a later resume with the same stored value
            // does not fetch again; for example, stored at 10:00 and resumed at 10:10, 600000 ms
            // is under 15 minutes and the notices are read back.
            fetchedTime = lastTime;
            showArticles(loadNotices(), 1);
        } else if (page == 0 || lastTime != fetchedTime) {
            // Reached when nothing is shown yet, or when the stored time differs from fetchedTime
            // because a reset wrote 0 or 1 or another page of this category fetched since; a list
            // already shown with a matching time is left as it is.
            fetchList(1);
        }

        // A notice or questionnaire a launch asked for opens the news page (MypageFragment,
        // MenuPagerFragment); it is served here and cleared before the notice opens.
        LumineApplication app = (LumineApplication) getActivity().getApplication();
        if (category == Category.CATEGORY_LUMINE_NEWS && (app.noticeId != null || app.questionnaireId != null)) {
            // A notice id wins over a questionnaire id when both are set; both are cleared first
            // so a later resume does not open it again.
            String id = app.noticeId != null ? app.noticeId : app.questionnaireId;
            app.noticeId = null;
            app.questionnaireId = null;
            fetchNotice(Integer.parseInt(id));
        }
    }

    @Override
    public void onPause() {
        // Closing the dialog here keeps it from outliving the paused screen; the response still
        // runs and dismissProgress then finds nothing showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    /**
     * Page 1 replaces the list, a later page adds to it. The saved scroll position is restored
     * when the first list is shown.
     */
    private void showArticles(ArrayList<Article> list, int newPage) {
        // Page 1 clears first, so a reload after a filter change or a reset never keeps old rows.
        if (newPage == 1) {
            articles.clear();
        }
        articles.addAll(list);
        // The sort runs over all loaded pages, so a newer row that arrives on a later page moves
        // above older rows already shown.
        Collections.sort(articles, new Comparator<Article>() {
            @Override
            public int compare(Article a, Article b) {
                return Long.compare(b.date, a.date);
            }
        });
        // An empty page marks the end; a page 1 with rows clears the mark again.
        lastPage = list.isEmpty();
        adapter.notifyDataSetChanged();
        // page is still 0 only on the first show in this fragment, whether from the server or from
        // loadNotices, so the saved position is restored once and later reloads keep the user's
        // place.
        if (page == 0) {
            listView.setSelection(AppUtils.getIntPref(context, "SP_SCROLL_POSITION_ARTICLE_LIST" + category.getValue(), 0));
        }
        // Updated after the restore check above, which depends on the old value.
        page = newPage;
    }

    /**
     * The news page's notice rows go to the local store; a later page of this category reads them
     * back with loadNotices until the time is reset.
     */
    private void saveNotices(ArrayList<Article> list) {
        JSONArray notices = new JSONArray();
        try {
            for (Article article : list) {
                // Only notice rows are stored; the id comes from the url and the fields are
                // renamed to the names Notice reads, with the date written as an ISO time in JST.
                if (article.url.startsWith(NOTICE_PREFIX)) {
                    notices.put(new JSONObject().put("notice_id", article.url.replace(NOTICE_PREFIX, "")).put("title_content", article.title)
                            .put("image_url", article.imageUrl).put("posting_start_datetime", AppUtils.formatIsoDateTimeJst(article.date)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Called only after page 1 of the news page, so the store holds the notices of that first
        // page.
        Notice.saveAll(context, notices, true);
    }

    private ArrayList<Article> loadNotices() {
        // Each stored notice is turned back into an article-shaped JSON row so that
        // Article.fromJsonArray parses it like a server row.
        JSONArray rows = new JSONArray();
        try {
            for (Notice notice : Notice.loadAll(context)) {
                // The url is rebuilt with the notice prefix so openArticle sends the row through
                // fetchNotice again.
                rows.put(new JSONObject().put("article_id", notice.noticeId).put("title", notice.title).put("url", NOTICE_PREFIX + notice.noticeId)
                        .put("image_url", notice.imageUrl).put("posting_start_datetime", AppUtils.formatIsoDateTimeJst(notice.date))
                        .put("category_type", category.getValue()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // category_type is set to this page's category, so the rows belong to this page like the
        // server's.
        return Article.fromJsonArray(rows);
    }

    private void showProgress() {
        // While a dialog is already showing, the same one is kept, so a list request and a notice
        // request together show one dialog, which the first finished request closes.
        if (progressDialog == null || progressDialog.isShowing() == false) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void fetchList(final int requestPage) {
        // A request already out wins; the call is dropped instead of queued.
        if (loading) {
            return;
        }
        loading = true;
        showProgress();

        final String URL = "https://api.shop.example/article/list";
        final Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", AppUtils.getUuid(context)); //UUID
        headers.put("x-access-token", AppUtils.getAccessToken(context)); //アクセストークン
        final JSONObject data = new JSONObject();
        try {
            JSONObject jo0 = new JSONObject();
            jo0.put("category_type", category.getValue()); //カテゴリ
            // The page number asked for is kept in requestPage so the response knows whether to
            // replace or add.
            jo0.put("page", requestPage);
            // The blog and Instagram pages send the buildings chosen in the store filter.
            if (filterKey != null) {
                // The stored filter is a JSON array of yakata_id objects written by
                // showStoreFilter; with nothing stored an empty array is sent.
                jo0.put("yakata_filter", new JSONArray(AppUtils.getStringPref(context, filterKey, "[]")));
            }
            data.put("user_timeline", jo0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestManager.getInstance(context).addRequest(new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                LogUtil.logDebug("volleySuccess", "URL=" + URL);
                LogUtil.logDebug("response", response);
                // Cleared before parsing, so every outcome, success, maintenance or error, lets
                // the next request through; the maintenance retry below depends on this.
                loading = false;
                dismissProgress();
                try {
                    JSONObject jo0 = new JSONObject(response);
                    int statusCode = jo0.getJSONObject("return_info").getInt("status_code");
                    if (statusCode == 2000) {
                        ArrayList<Article> list = Article.filterByCategory(Article.fromJsonArray(jo0.getJSONArray("user_timeline")), category);
                        // Only page 1 records the fetch time and saves notices; later pages change
                        // neither.
                        if (requestPage == 1) {
                            fetchedTime = System.currentTimeMillis();
                            // Written to the same key onResume reads, so the next resume finds it
                            // equal to fetchedTime and does not fetch again.
                            AppUtils.saveLong(context, "SP_LAST_TIME_ARTICLE_LIST" + category.getValue(), fetchedTime);
                            if (category == Category.CATEGORY_LUMINE_NEWS) {
                                saveNotices(list);
                            }
                        }
                        // The rows are passed on even when empty, which is how showArticles learns
                        // that the last page was reached.
                        showArticles(list, requestPage);
                    } else if (statusCode == 5031) {
                        String url = jo0.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                        displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Closing the maintenance dialog asks for the same page again.
                                fetchList(requestPage);
                            }
                        });
                    } else {
                        LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                        String title = jo0.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                        String message = jo0.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                        // Any other status shows the server's title and message; page is
                        // unchanged, so scrolling to the end asks again.
                        AppUtils.showAlertDialog(context, title, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not the expected JSON is reported as a network error.
                    AppUtils.showNetworkError(context);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.logDebug("volleyError", "URL=" + URL);
                loading = false;
                // A transport failure shows the error and leaves the list and page as they were.
                AppUtils.showNetworkError(context);
                dismissProgress();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Volley's own headers go in first, so the uuid and token replace any of the same
                // name.
                params.putAll(super.getHeaders());
                params.putAll(headers);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                // Volley form-encodes these params as the POST body, so the JSON reaches the
                // server as the value of "data".
                params.put("data", data.toString());
                return params;
            }
        });
    }

    /**
     * Opens a row as BookmarkFragment does: a notice through notice/info, blog and Instagram posts
     * in mode 10, the other articles in mode 56.
     */
    private void openArticle(Article article) {
        if (article.url.startsWith(NOTICE_PREFIX)) {
            // The notice id is the part of the url after the prefix.
            fetchNotice(Integer.parseInt(article.url.replace(NOTICE_PREFIX, "")));
        } else {
            Intent intent = new Intent(getActivity(), ModalActivity.class);
            intent.putExtra("KEY_MODE", (article.category == Category.CATEGORY_BLOG || article.category == Category.CATEGORY_INSTAGRAM) ? 10 : 56);
            intent.putExtra("KEY_PARCELABLE", article);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
        }
    }

    private void fetchNotice(int id) {
        // Unlike fetchList there is no loading guard, so two taps can send two notice requests.
        showProgress();
        final String URL = "https://api.shop.example/notice/info";
        final Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", AppUtils.getUuid(context)); //UUID
        headers.put("x-access-token", AppUtils.getAccessToken(context)); //アクセストークン
        final JSONObject data = new JSONObject();
        try {
            JSONObject jo0 = new JSONObject();
            jo0.put("notice_id", id); //お知らせID
            data.put("user_notice", jo0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestManager.getInstance(context).addRequest(new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                LogUtil.logDebug("volleySuccess", "URL=" + URL);
                LogUtil.logDebug("response", response);
                dismissProgress();
                try {
                    JSONObject jo0 = new JSONObject(response);
                    int statusCode = jo0.getJSONObject("return_info").getInt("status_code");
                    if (statusCode == 2000) {
                        // The notice from the response is handed to ModalActivity in mode 14 as a
                        // parcelable.
                        Notice notice = new Notice(jo0.getJSONObject("user_notice"));
                        Intent intent = new Intent(getActivity(), ModalActivity.class);
                        intent.putExtra("KEY_MODE", 14);
                        intent.putExtra("KEY_PARCELABLE", notice);
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                    } else if (statusCode == 5031) {
                        String url = jo0.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                        displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // When the maintenance dialog closes, the notice is not retried;
                                // inside TopActivity the mypage tab is selected instead.
                                if (getActivity() instanceof TopActivity) {
                                    ((TopActivity) getActivity()).selectMypageTab();
                                }
                            }
                        });
                    } else {
                        LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                        String title = jo0.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                        String message = jo0.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                        // Any other status shows the server's title and message and nothing opens.
                        AppUtils.showAlertDialog(context, title, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showNetworkError(context);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.logDebug("volleyError", "URL=" + URL);
                // A transport failure shows the error and closes the dialog; nothing opens.
                AppUtils.showNetworkError(context);
                dismissProgress();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.putAll(super.getHeaders());
                params.putAll(headers);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("data", data.toString());
                return params;
            }
        });
    }

    /**
     * The buildings of the store filter come from the 15-minute "filter" cache, else from
     * yakata/list, flagged from the stored filter of this page.
     */
    private void openStoreFilter() {
        ArrayList<Yakata> cached = Yakata.loadCached(context, "filter", category);
        // A cache miss gives null and the list is fetched; a hit shows the dialog with no request
        // at all.
        if (cached != null) {
            showStoreFilter(cached);
            return;
        }
        showProgress();
        final String URL = "https://shop-app.example/yakata/list";
        final Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", AppUtils.getUuid(context));
        headers.put("x-access-token", AppUtils.getAccessToken(context));
        final JSONObject data = new JSONObject();
        try {
            JSONObject jo0 = new JSONObject();
            // The "filter" screen id, also the cache name used above.
            jo0.put("gamen_id", "filter");
            data.put("user_master", jo0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestManager.getInstance(context).addRequest(new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                LogUtil.logDebug("volleySuccess", "URL=" + URL);
                LogUtil.logDebug("response", response);
                dismissProgress();
                try {
                    JSONObject jo0 = new JSONObject(response);
                    int statusCode = jo0.getJSONObject("return_info").getInt("status_code");
                    if (statusCode == 2000) {
                        // Both the building master and the user's frequently used buildings go to
                        // Yakata.loadFilteredList, which gives the rows for the dialog.
                        showStoreFilter(Yakata.loadFilteredList(context, jo0.getJSONArray("yakata_master"), jo0.getJSONArray("user_frequent_use_yakata"), false, "filter", category));
                    } else if (statusCode == 5031) {
                        String url = jo0.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                        displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Closing the maintenance dialog tries the whole step again,
                                // starting with the cache.
                                openStoreFilter();
                            }
                        });
                    } else {
                        LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                        String title = jo0.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                        String message = jo0.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                        // Any other status shows the server's title and message and no filter
                        // dialog opens.
                        AppUtils.showAlertDialog(context, title, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showNetworkError(context);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.logDebug("volleyError", "URL=" + URL);
                // A transport failure shows the error and closes the progress dialog; no filter
                // dialog opens.
                AppUtils.showNetworkError(context);
                dismissProgress();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.putAll(super.getHeaders());
                params.putAll(headers);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("data", data.toString());
                return params;
            }
        });
    }

    /**
     * StoreFilterAdapter writes each check into its Yakata; OK stores the checked ones as this
     * page's filter and loads the list again.
     */
    private void showStoreFilter(final ArrayList<Yakata> yakatas) {
        // A ListView built for each opening, holding the same Yakata objects the OK handler reads
        // back.
        ListView storeListView = new ListView(context);
        storeListView.setAdapter(new StoreFilterAdapter(context, yakatas));
        new AlertDialog.Builder(context)
                .setTitle(R.string.timeline_filter_title)
                .setView(storeListView)
                .setNegativeButton(R.string.timeline_filter_cancel, null)
                .setPositiveButton(R.string.timeline_filter_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The filter is rebuilt from scratch from the checked rows, in the same
                        // shape fetchList sends as yakata_filter; an empty array when nothing is
                        // checked.
                        JSONArray filter = new JSONArray();
                        try {
                            for (Yakata yakata : yakatas) {
                                if (yakata.inFilter) {
                                    filter.put(new JSONObject().put("yakata_id", yakata.yakataId));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Overwrites this page's stored filter, so cancel leaves the saved filter
                        // unchanged.
                        AppUtils.saveString(context, filterKey, filter.toString());
                        // A fresh page 1 replaces the rows; page is already above 0, so the saved
                        // scroll position is not restored and the list stays where it was.
                        fetchList(1);
                    }
                })
                .show();
    }
}
