package app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.dialog.DialogHelper;
import app.model.Article;
import app.model.Notice;
import app.util.AppUtils;
import app.util.Category;
import app.util.ImageCache;
import app.util.LogUtil;
import app.util.RequestManager;

import jp.ne.brinonex.ModalActivity;
import jp.ne.brinonex.R;
import jp.ne.brinonex.TopActivity;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;

/**
 * onCreateView must run before onResume, which the fragment lifecycle ensures. The fetches and
 * their callbacks rely on context, rootView, inflater and imageLoader, and those are set only in
 * onCreateView.
 */
public class BookmarkFragment extends BaseFragment {
    //定数
    private final int maxPreviewCount = 3;              //各リストに表示する件数
    //ビュー
    private View rootView;
    /**
     * Holds the host activity, captured in onCreateView. Dialogs, the request queue, image cache
     * lookup and every AppUtils call go through it.
     */
    private Context context;
    /**
     * Holds the inflater passed to onCreateView, so fillArticleList can inflate cells later from
     * inside network callbacks that receive no inflater of their own.
     */
    private LayoutInflater inflater;
    /**
     * One dialog shared by every request of both fetch methods. A new one is built only when the
     * field is null or the current dialog is no longer showing. Any success or error callback
     * dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Rebuilt on each onCreateView over the RequestManager queue and the ImageCache from
     * getInstance. fillArticleList loads every cell thumbnail through it.
     */
    private ImageLoader imageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();

        // attachToRoot is false because the framework attaches the returned view to container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_bookmark, container, false);

        this.inflater = inflater;

        // Thumbnail requests use the same request queue as the JSON calls below.
        imageLoader = new ImageLoader(RequestManager.getInstance(context).getRequestQueue(), ImageCache.getInstance(context));

        //トラッキング
        AppUtils.trackContentSelect(context, "favorite", "screen", null);

        ImageView closeButton = (ImageView) rootView.findViewById(R.id.button_close);
        // The close button ends the whole host activity, not only this fragment.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
                // Called after finish to replace the default exit animation: 0 gives the incoming
                // screen no animation, and this one slides down.
                getActivity().overridePendingTransition(0, R.anim.activity_slide_down_out);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // A request still in flight leaves the dialog showing. It is closed here so it does not
        // stay on screen after the fragment's view is destroyed.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Fetching here instead of in onCreateView refreshes all five lists each time the screen
        // returns to the foreground, for example after a detail screen opened from a cell is
        // closed. fillArticleList clears each container first, so a refresh replaces the cells
        // instead of adding to them.
        super.onResume();

        //取得
        fetchTimeline(Category.CATEGORY_LUMINE_NEWS);
        // The five requests run concurrently and may finish in any order; each finished request
        // updates only its own section. The first call creates and shows the dialog, and the later
        // calls reuse it because it is still showing.
        fetchTimeline(Category.CATEGORY_BLOG);
        fetchTimeline(Category.CATEGORY_INSTAGRAM);
        fetchTimeline(Category.CATEGORY_DAILY_COORDINATE);
        fetchTimeline(Category.CATEGORY_COORDINATE);
    }

    /**
     * Requests one category's favorite history with offset 0 and limit maxPreviewCount + 1, which
     * is 4. The extra item lets onTimelineLoaded tell that more exist without a separate count. If
     * the server returns 4 items, 3 cells are built and the "more" button appears; if it returns
     * 3, no button is shown.
     */
    private void fetchTimeline(final Category category) {
        //PD再生成
        if (progressDialog == null || progressDialog.isShowing() == false) {
            // Reached only when no dialog is on screen. It is made non-cancelable so the user
            // cannot close it with back or an outside tap while the request is pending.
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }

        //取得
        final String URL = "https://api.shop.example/article/favorite_history";
        // Header values are read once, when the request is built. getHeaders below merges them
        // over Volley's own headers each time it is called.
        Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", AppUtils.getUuid(context)); //UUID
        headers.put("x-access-token", AppUtils.getAccessToken(context)); //アクセストークン
        JSONObject data = new JSONObject();
        try {
            JSONObject jo0 = new JSONObject();
            // The category is sent as its enum ordinal. Reordering the Category constants would
            // change the value sent here and in the KEY_TYPE extras below.
            jo0.put("category_type", category.ordinal()); //カテゴリ
            data.put("timeline", jo0);
            JSONObject jo1 = new JSONObject();
            jo1.put("x_offset", 0);
            jo1.put("x_limit", maxPreviewCount + 1); //取得する件数
            data.put("app_input_info", jo1);
        } catch (JSONException e) {
            // If building the payload throws, the exception is only printed and the request is
            // still sent with whatever data holds at that point.
            e.printStackTrace();
        }
        // Volley delivers both listeners on the main thread, which is why they can update views
        // and dialogs directly.
        RequestManager.getInstance(context).addRequest(new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                LogUtil.logDebug("volleySuccess", "URL=" + URL);
                LogUtil.logDebug("response", response);
                // The dialog is dismissed before parsing, so it closes whatever the outcome,
                // including a JSON failure.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                try {
                    JSONObject jo0 = new JSONObject(response);
                    // A body that is not JSON, or that lacks return_info or status_code, throws
                    // JSONException and ends in the generic network error below.
                    int statusCode = jo0.getJSONObject("return_info").getInt("status_code");
                    if (statusCode == 2000) {
                        // The parsed user_timeline array passes through Article.filterByCategory
                        // with the requested category before display. An absent user_timeline
                        // throws and is caught below.
                        ArrayList<Article> articles0 = Article.fromJsonArray(jo0.getJSONArray("user_timeline"));
                        ArrayList<Article> articles1 = Article.filterByCategory(articles0, category);
                        onTimelineLoaded(category, articles1);
                    } else if (statusCode == 5031) {
                        // In this branch display_error must carry a url; if it does not, the
                        // lookup throws and the catch shows the network error.
                        String url = jo0.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                        displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // After the dialog is dismissed, the mypage tab is selected only
                                // when the host is a TopActivity. Under any other host, dismissing
                                // does nothing more.
                                if (getActivity() instanceof TopActivity) {
                                    ((TopActivity) getActivity()).selectMypageTab();
                                }
                            }
                        });
                    } else {
                        LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                        // Any other status shows the title and message from display_error; if
                        // either is missing, the generic network error is shown instead.
                        String title = jo0.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                        String message = jo0.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                        AppUtils.showAlertDialog(context, title, message);
                    }
                } catch (JSONException e) {
                    // Covers every JSON lookup above, so malformed or incomplete bodies reach the
                    // user as the same network error as a transport failure.
                    e.printStackTrace();
                    AppUtils.showNetworkError(context);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.logDebug("volleyError", "URL=" + URL);
                // Timeouts, connection failures and HTTP error statuses land here. They show the
                // same error as a JSON failure, and the shared dialog is closed afterwards.
                AppUtils.showNetworkError(context);
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Volley's headers are copied first and the fixed ones second, so x-uuid and
                // x-access-token override any header of the same name.
                params.putAll(super.getHeaders());
                params.putAll(headers);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                // The whole JSON payload travels as one form field named "data". Volley
                // URL-encodes getParams into the POST body.
                params.put("data", data.toString());
                return params;
            }
        });
    }

    /**
     * Routes one category's articles to its section of the layout. It rebuilds the cells, rebinds
     * the "more" button to open the full list in ModalActivity, and sets the button and the empty
     * label from the item count.
     */
    private void onTimelineLoaded(Category category, ArrayList<Article> articles) {
        // Categories with no case here, such as CATEGORY_NEWS or CATEGORY_SHOP_NEWS, leave the
        // screen untouched even when their request succeeds.
        switch (category) {
            case CATEGORY_LUMINE_NEWS: {
                LinearLayout containerLayout = (LinearLayout) rootView.findViewById(R.id.layout_news_list);
                final LinearLayout moreButton = (LinearLayout) rootView.findViewById(R.id.button_news_more);
                // fillArticleList sets the button to VISIBLE or INVISIBLE. The checks below run
                // after it and overwrite that, so they decide the button's final state.
                fillArticleList(articles, containerLayout, moreButton); //取得した「よく行くショップ」を表示
                moreButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ModalActivity.class);
                        // Every section opens the same KEY_MODE 13 screen, told apart by KEY_TITLE
                        // and by the category ordinal in KEY_TYPE. The listener is replaced on
                        // each load.
                        intent.putExtra("KEY_MODE", 13);
                        intent.putExtra("KEY_TITLE", "よく行くショップ");
                        intent.putExtra("KEY_TYPE", Category.CATEGORY_LUMINE_NEWS.ordinal());
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                    }
                });
                TextView zeroTextView = (TextView) rootView.findViewById(R.id.textview_news_zero);
                // Three states: more than 3 items shows the button and removes the label; 0 items
                // hides the button and shows the label; 1 to 3 items hides both, but the label is
                // INVISIBLE so it still takes up space. For example, 4 fetched gives 3 cells plus
                // the button, and 2 fetched gives 2 cells and neither.
                if (articles.size() > maxPreviewCount) {
                    moreButton.setVisibility(View.VISIBLE);
                    zeroTextView.setVisibility(View.GONE);
                } else {
                    if (articles.size() == 0) {
                        moreButton.setVisibility(View.GONE);
                        zeroTextView.setVisibility(View.VISIBLE);
                    } else {
                        moreButton.setVisibility(View.GONE);
                        zeroTextView.setVisibility(View.INVISIBLE);
                    }
                }
            }
            break;
            // Same steps and visibility rules as the case above, using the blog view ids and
            // title.
            case CATEGORY_BLOG: {
                LinearLayout containerLayout = (LinearLayout) rootView.findViewById(R.id.layout_blog_list);
                final LinearLayout moreButton = (LinearLayout) rootView.findViewById(R.id.button_blog_more);
                fillArticleList(articles, containerLayout, moreButton); //取得した「おすすめブログ」を表示
                moreButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ModalActivity.class);
                        intent.putExtra("KEY_MODE", 13);
                        intent.putExtra("KEY_TITLE", "おすすめブログ");
                        intent.putExtra("KEY_TYPE", Category.CATEGORY_BLOG.ordinal());
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                    }
                });
                TextView zeroTextView = (TextView) rootView.findViewById(R.id.textview_blog_zero);
                if (articles.size() > maxPreviewCount) {
                    moreButton.setVisibility(View.VISIBLE);
                    zeroTextView.setVisibility(View.GONE);
                } else {
                    if (articles.size() == 0) {
                        moreButton.setVisibility(View.GONE);
                        zeroTextView.setVisibility(View.VISIBLE);
                    } else {
                        moreButton.setVisibility(View.GONE);
                        zeroTextView.setVisibility(View.INVISIBLE);
                    }
                }
            }
            break;
            // Same steps and visibility rules as the first case, using the instagram view ids and
            // title.
            case CATEGORY_INSTAGRAM: {
                LinearLayout containerLayout = (LinearLayout) rootView.findViewById(R.id.layout_instagram_list);
                final LinearLayout moreButton = (LinearLayout) rootView.findViewById(R.id.button_instagram_more);
                fillArticleList(articles, containerLayout, moreButton); //取得した「話題のインスタ」を表示
                moreButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ModalActivity.class);
                        intent.putExtra("KEY_MODE", 13);
                        intent.putExtra("KEY_TITLE", "話題のインスタ");
                        intent.putExtra("KEY_TYPE", Category.CATEGORY_INSTAGRAM.ordinal());
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                    }
                });
                TextView zeroTextView = (TextView) rootView.findViewById(R.id.textview_instagram_zero);
                if (articles.size() > maxPreviewCount) {
                    moreButton.setVisibility(View.VISIBLE);
                    zeroTextView.setVisibility(View.GONE);
                } else {
                    if (articles.size() == 0) {
                        moreButton.setVisibility(View.GONE);
                        zeroTextView.setVisibility(View.VISIBLE);
                    } else {
                        moreButton.setVisibility(View.GONE);
                        zeroTextView.setVisibility(View.INVISIBLE);
                    }
                }
            }
            break;
            // Same steps and visibility rules as the first case, using the daily view ids and
            // title.
            case CATEGORY_DAILY_COORDINATE: {
                LinearLayout containerLayout = (LinearLayout) rootView.findViewById(R.id.layout_daily_list);
                final LinearLayout moreButton = (LinearLayout) rootView.findViewById(R.id.button_daily_more);
                fillArticleList(articles, containerLayout, moreButton); //取得した「デイリーコーデ」を表示
                moreButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ModalActivity.class);
                        intent.putExtra("KEY_MODE", 13);
                        intent.putExtra("KEY_TITLE", "デイリーコーデ");
                        intent.putExtra("KEY_TYPE", Category.CATEGORY_DAILY_COORDINATE.ordinal());
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                    }
                });
                TextView zeroTextView = (TextView) rootView.findViewById(R.id.textview_daily_zero);
                if (articles.size() > maxPreviewCount) {
                    moreButton.setVisibility(View.VISIBLE);
                    zeroTextView.setVisibility(View.GONE);
                } else {
                    if (articles.size() == 0) {
                        moreButton.setVisibility(View.GONE);
                        zeroTextView.setVisibility(View.VISIBLE);
                    } else {
                        moreButton.setVisibility(View.GONE);
                        zeroTextView.setVisibility(View.INVISIBLE);
                    }
                }
            }
            break;
            // Same steps and visibility rules as the first case, using the staff view ids and
            // title, for CATEGORY_COORDINATE.
            case CATEGORY_COORDINATE: {
                LinearLayout containerLayout = (LinearLayout) rootView.findViewById(R.id.layout_staff_list);
                final LinearLayout moreButton = (LinearLayout) rootView.findViewById(R.id.button_staff_more);
                fillArticleList(articles, containerLayout, moreButton); //取得した「注目のスタッフコーデ」を表示
                moreButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ModalActivity.class);
                        intent.putExtra("KEY_MODE", 13);
                        intent.putExtra("KEY_TITLE", "注目のスタッフコーデ");
                        intent.putExtra("KEY_TYPE", Category.CATEGORY_COORDINATE.ordinal());
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                    }
                });
                TextView zeroTextView = (TextView) rootView.findViewById(R.id.textview_staff_zero);
                if (articles.size() > maxPreviewCount) {
                    moreButton.setVisibility(View.VISIBLE);
                    zeroTextView.setVisibility(View.GONE);
                } else {
                    if (articles.size() == 0) {
                        moreButton.setVisibility(View.GONE);
                        zeroTextView.setVisibility(View.VISIBLE);
                    } else {
                        moreButton.setVisibility(View.GONE);
                        zeroTextView.setVisibility(View.INVISIBLE);
                    }
                }
            }
            break;
        }
    }

    /**
     * Replaces the container's children with one cell_article view per article, up to
     * maxPreviewCount. It wires each cell's tap, thumbnail, title and age text, then sets the
     * "more" button's visibility.
     */
    private void fillArticleList(final ArrayList<Article> articles, LinearLayout containerLayout, final LinearLayout moreButton) {
        //初期化
        containerLayout.removeAllViews();
        // The min bound handles short lists; with 0 articles the loop does not run and the
        // container is left empty.
        for (int i = 0; i < Math.min(maxPreviewCount, articles.size()); ++i) {
            final Article article = articles.get(i);
            //cell_articleを読み込む
            View child = inflater.inflate(R.layout.cell_article, null);
            //Parts
            LinearLayout rootLayout = (LinearLayout) child.findViewById(R.id.rootLayout);
            // These ids are looked up inside the freshly inflated cell, so each closure below
            // refers to its own cell's article.
            ImageView imageView = (ImageView) child.findViewById(R.id.image);
            TextView titleView = (TextView) child.findViewById(R.id.title);
            TextView contentView = (TextView) child.findViewById(R.id.content);
            //クリックリスナー
            rootLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (article.url.startsWith("shop://notice/")) {
                        int id = Integer.parseInt(article.url.replace("shop://notice/", ""));
                        //トラッキング
                        AppUtils.trackContentSelect(context, "notice", "tap", "006_notice_detail");
                        AppUtils.trackSelectContent(context, "notice", "tap", "006_notice_detail", String.valueOf(id));
                        // The notice screen opens only after fetchNotice's request succeeds, not
                        // directly from this tap.
                        fetchNotice(id);
                    } else {
                        Intent intent = new Intent(getActivity(), ModalActivity.class);
                        // KEY_MODE follows the article's own category field. The news variants,
                        // daily and staff coordinates get 56; blog and instagram get 10. Any other
                        // category gets no KEY_MODE and is still started, with the article
                        // attached.
                        switch (article.category) {
                            case CATEGORY_LUMINE_NEWS:
                            case CATEGORY_NEWS:
                            case CATEGORY_SHOP_NEWS: {
                                AppUtils.trackContentSelect(context, "favorite_news", "tap", "006_news_detail");
                                AppUtils.trackSelectContent(context, "favorite_news", "tap", "006_news_detail", String.valueOf(article.id));
                                intent.putExtra("KEY_MODE", 56);
                            }
                            break;
                            case CATEGORY_BLOG: {
                                AppUtils.trackContentSelect(context, "favorite_blog", "tap", "006_blog_detail");
                                AppUtils.trackSelectContent(context, "favorite_blog", "tap", "006_blog_detail", String.valueOf(article.id));
                                intent.putExtra("KEY_MODE", 10);
                            }
                            break;
                            case CATEGORY_DAILY_COORDINATE: {
                                AppUtils.trackContentSelect(context, "favorite_coordinate_daily", "tap", "006_daily_detail");
                                AppUtils.trackSelectContent(context, "favorite_coordinate_daily", "tap", "006_daily_detail", String.valueOf(article.id));
                                intent.putExtra("KEY_MODE", 56);
                            }
                            break;
                            case CATEGORY_INSTAGRAM: {
                                AppUtils.trackContentSelect(context, "favorite_instagram", "tap", "006_instagram_detail");
                                AppUtils.trackSelectContent(context, "favorite_instagram", "tap", "006_instagram_detail", String.valueOf(article.id));
                                intent.putExtra("KEY_MODE", 10);
                            }
                            break;
                            case CATEGORY_COORDINATE: {
                                AppUtils.trackContentSelect(context, "favorite_coordinate_staff", "tap", "006_staff_detail");
                                AppUtils.trackSelectContent(context, "favorite_coordinate_staff", "tap", "006_staff_detail", String.valueOf(article.id));
                                intent.putExtra("KEY_MODE", 56);
                            }
                            break;
                        }
                        // The detail screen receives the whole Article under KEY_PARCELABLE,
                        // whichever mode was chosen.
                        intent.putExtra("KEY_PARCELABLE", article);
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                    }
                }
            });
            //imageView
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView, R.drawable.placeholder, R.drawable.placeholder);
            // The placeholder drawable is used both while the image loads and if it fails.
            imageLoader.get(article.imageUrl, listener);
            //Texts
            titleView.setText(article.title);
            //経過時間
            long daysOld = System.currentTimeMillis() / 86400000L - article.date / 86400000L;
            // The age counts UTC day boundaries crossed rather than elapsed 24-hour spans. For
            // example, now = 262,800,000 ms gives day 3, and date = 255,600,000 ms gives day 2, so
            // "1日前" is shown although only two hours have passed.
            contentView.setText(daysOld + "日前");
            // Cells are added in response order, so the first article of the list comes first in
            // the container.
            containerLayout.addView(child);
        }
        // INVISIBLE here keeps the button's space. onTimelineLoaded, which calls this method,
        // overwrites it with GONE whenever there are 3 or fewer items.
        if (articles.size() > maxPreviewCount) {
            moreButton.setVisibility(View.VISIBLE);
        } else {
            moreButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fetches one notice by id with the same request, header and dialog pattern as fetchTimeline.
     * On success it builds a Notice from user_notice and opens ModalActivity in KEY_MODE 14.
     */
    private void fetchNotice(int id) {
        //PD再生成
        if (progressDialog == null || progressDialog.isShowing() == false) {
            // Reuses the shared dialog if a timeline fetch still has it showing; whichever
            // response arrives first dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("読み込み中…");
            progressDialog.show();
        }

        //取得
        final String URL = "https://api.shop.example/notice/info";
        Map<String, String> headers = new HashMap<>();
        headers.put("x-uuid", AppUtils.getUuid(context)); //UUID
        headers.put("x-access-token", AppUtils.getAccessToken(context)); //アクセストークン
        JSONObject data = new JSONObject();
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
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                try {
                    JSONObject jo0 = new JSONObject(response);
                    int statusCode = jo0.getJSONObject("return_info").getInt("status_code");
                    if (statusCode == 2000) {
                        // A missing user_notice object, or any JSONException thrown while the
                        // Notice is built, falls through to the network error below.
                        JSONObject jo1 = jo0.getJSONObject("user_notice");
                        Notice notice = new Notice(jo1);
                        Intent intent = new Intent(getActivity(), ModalActivity.class);
                        // The Notice goes under the same KEY_PARCELABLE key that article cells
                        // use, and KEY_MODE 14 tells it apart.
                        intent.putExtra("KEY_MODE", 14);
                        intent.putExtra("KEY_PARCELABLE", notice);
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                    } else if (statusCode == 5031) {
                        String url = jo0.getJSONObject("return_info").getJSONObject("display_error").getString("url");
                        // Same dismiss behavior as the timeline request: the mypage tab is
                        // selected only under a TopActivity.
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
                        // As in fetchTimeline, a missing title or message turns this alert into
                        // the generic network error.
                        String title = jo0.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                        String message = jo0.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                        AppUtils.showAlertDialog(context, title, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed or incomplete bodies show the same error dialog as a transport
                    // failure.
                    AppUtils.showNetworkError(context);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.logDebug("volleyError", "URL=" + URL);
                // Transport failures show the generic error, then close the shared dialog.
                AppUtils.showNetworkError(context);
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The fixed headers are copied last so they override any default header of the
                // same name.
                params.putAll(super.getHeaders());
                params.putAll(headers);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                // The payload is sent as one URL-encoded form field named "data", as in
                // fetchTimeline.
                params.put("data", data.toString());
                return params;
            }
        });
    }

}
