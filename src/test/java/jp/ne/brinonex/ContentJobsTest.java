/*
 * Robolectric tests that sign in the seeded demo user, launch the top activity or a modal activity
 * against the stub server that AppTest starts, and drive them as a user would through taps, swipes
 * and followed intents, checking pager tabs, timelines, paging, article detail, favourites,
 * notices and web pages. Two pieces of state are shared across each test: a counter of requests in
 * flight on the main request queue, which lets the after-hook wait for every answer, and the
 * analytics event list, which is cleared before each test and read later through reflection. Many
 * tests change the server's seed or a user's JSON directly, before launch or between steps, so the
 * app's next fetch sees different data. A test must sign in before it launches an activity, which
 * is why most tests start with top().
 */
package jp.ne.brinonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.fragment.ArticleFragment;
import app.fragment.EventFragment;
import app.fragment.HistoryFragment2;
import app.fragment.NoticeFragment;
import app.fragment.TimelineFragment;
import app.fragment.WebFragment;
import app.model.Article;
import app.model.Notice;
import app.util.AppUtils;
import app.util.RequestManager;

/** Content jobs 14 to 19: pager tabs, timelines, articles, favourites, notices and web pages. */
public class ContentJobsTest extends AppTest {
    /**
     * The seeded user that signInDemo also uses, so the server state for favourites, notices and
     * read marks is looked up under this id.
     */
    private static final String UUID = "demo-uuid-0001";

    /**
     * A one-element array so the listener lambda can change it: queued events add one and finished
     * events subtract one, which makes zero mean no request on the main queue is still waiting.
     * The cached queue is not counted.
     */
    private final int[] inFlight = {0};

    /**
     * JUnit runs the superclass's before-hook first, so the singletons are already reset and
     * getInstance builds this test's fresh queue. The listener is attached to that queue, and the
     * event list is cleared because it is reached through Analytics.getInstance and is not among
     * the fields AppTest resets.
     */
    @Before
    public void clearEventsAndCountRequests() throws Exception {
        events().clear();
        RequestManager.getInstance(context).getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) inFlight[0]++;
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) inFlight[0]--;
        });
    }

    /** Lets the requests a test started finish before its server stops. */
    @After
    public void settle() {
        // The subclass after-hook runs before AppTest's stopServer, so answers arrive before the
        // queues are cancelled and the server stops. If a request never finishes, waitFor fails
        // the test after its ten-second limit.
        waitFor(() -> inFlight[0] == 0);
    }

    @SuppressWarnings("unchecked")
    private static List<String> events() throws Exception {
        // The field is private, so it is opened through reflection. The list returned is the
        // object held by the singleton itself, so clear() and contains() act on the live events.
        Field f = analytics.Analytics.class.getDeclaredField("events");
        f.setAccessible(true);
        return (List<String>) f.get(analytics.Analytics.getInstance());
    }

    /** Adds n articles of a category and store to the server, newest last. */
    private void addArticles(int n, int category, String store) throws Exception {
        // The seed array is extended in place. Each id is 1000 plus the array's length at that
        // moment, so with eight seeded articles two added rows get ids 1008 and 1009, and a later
        // batch continues from the last one. Dates cycle through days 1 to 28 (i % 28), so within
        // one batch of 28 or fewer the later rows are newer.
        JSONArray all = server.state().seed.getJSONArray("articles");
        for (int i = 0; i < n; i++)
            all.put(new JSONObject().put("article_id", String.valueOf(1000 + all.length())).put("category_type", category).put("yakata_id", store)
                    .put("title", "記事" + (i + 1)).put("url", "https://www.mall.example/a/" + i).put("image_url", "")
                    .put("posting_start_datetime", String.format("2024-06-%02d 10:00:00", 1 + i % 28)));
    }

    private TopActivity top() throws Exception {
        // Credentials must be stored before the activity starts, because it reads them while it is
        // being set up.
        signIn(UUID);
        return launch(TopActivity.class, new Intent(context, TopActivity.class));
    }

    /** A finger on a view moving from y0 to y1 (a tap when they are equal). */
    private static void swipe(View v, float y0, float y1) {
        // DOWN and UP share one x at mid-width, 50 ms apart, so the only difference is the
        // vertical distance y1 - y0. Advancing the main looper by 400 ms then runs any delayed
        // work the gesture posted before the test makes its checks.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static void tap(View v) {
        swipe(v, v.getHeight() / 2f, v.getHeight() / 2f);
    }

    private static Fragment shown(FragmentActivity a, int container) {
        return a.getSupportFragmentManager().findFragmentById(container);
    }

    private static ViewPager pager(FragmentActivity a) {
        // Throws if the top container shows no fragment or the fragment has no view yet; callers
        // that may run before the pager exists wait with waitFor first.
        return shown(a, R.id.container_activity_top).getView().findViewById(R.id.viewpager);
    }

    private static Fragment page(FragmentActivity a, int i) {
        // Whatever the adapter's getItem returns for position i; the tests read that fragment's
        // view directly.
        return ((FragmentStatePagerAdapter) pager(a).getAdapter()).getItem(i);
    }

    /**
     * The left tab is always included. The center tab is included only if it was laid out with a
     * width above zero, and the right tab only if it is VISIBLE. For example, a hidden right tab
     * and a zero-width center tab give just the left text, while all three present give "L|C|R".
     */
    private static String tabs(Activity a) {
        String s = text(a, R.id.tab_left);
        if (((View) a.findViewById(R.id.tab_center)).getWidth() > 0) s += "|" + text(a, R.id.tab_center);
        if (a.findViewById(R.id.tab_right).getVisibility() == View.VISIBLE) s += "|" + text(a, R.id.tab_right);
        return s;
    }

    /** The titles a timeline or history list shows, once it shows at least n rows. */
    private static List<String> rows(Fragment f, int n) {
        // Waits up to ten seconds for the view, its adapter and at least n rows. It returns every
        // Article row, so the list can be longer than n, and rows that are not Article items, such
        // as a footer, are skipped.
        waitFor(() -> f.getView() != null && ((ListView) f.getView().findViewById(R.id.listview)).getAdapter() != null
                && ((ListView) f.getView().findViewById(R.id.listview)).getAdapter().getCount() >= n);
        ListView lv = f.getView().findViewById(R.id.listview);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItem(i) instanceof Article) titles.add(((Article) lv.getAdapter().getItem(i)).title);
        return titles;
    }

    private static List<String> cells(Activity a, int id) {
        ViewGroup g = a.findViewById(id);
        List<String> titles = new ArrayList<>();
        // Each child must contain a TextView with the id title, otherwise this throws.
        for (int i = 0; i < g.getChildCount(); i++) titles.add(((TextView) g.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    private static String loaded(View root, int id) {
        // Robolectric records the last URL passed to loadUrl; the result is null if the WebView
        // loaded nothing.
        return shadowOf((WebView) root.findViewById(id)).getLastLoadedUrl();
    }

    /**
     * Depth first: the view itself is checked before its children, and the first match in child
     * order wins.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /** Job 14: the shop/news tab and the ranking tab build their pages. */
    @Test
    public void shopNewsAndRankingTabsShowTheirPages() throws Exception {
        TopActivity top = top();
        click(top, R.id.grandmenu_shop_news);
        // Three tabs; the newlines come from the tab texts themselves. Page 0 is the list, pages 1
        // and 2 are web pages.
        assertEquals("よく行くサンプル\nニュース|アイサンプル\nニュース|アイサンプル\n先行予約特集", tabs(top));
        // the shop news of the favourite store (Y001) only
        assertEquals(List.of("新作入荷のお知らせ"), rows(page(top, 0), 1));
        assertTrue(loaded(page(top, 1).getView(), R.id.webView).startsWith("https://shop.example/shopnews"));
        // Tapping the right tab moves the pager to its last page, index 2.
        click(top, R.id.tab_right);
        assertEquals(2, pager(top).getCurrentItem());
        assertTrue(loaded(page(top, 2).getView(), R.id.webView).startsWith("https://shop.example/preorders"));

        click(top, R.id.grandmenu_ranking);
        assertEquals("アイテムランキング|コーデランキング", tabs(top));
        assertTrue(loaded(page(top, 0).getView(), R.id.webView).startsWith("https://shop.example/ranking"));
        click(top, R.id.tab_right);
        assertEquals(1, pager(top).getCurrentItem());
        assertTrue(loaded(page(top, 1).getView(), R.id.webView).startsWith("https://shop.example/coordinates?sort=ranking"));
    }

    /** The pager's tabs for each code list my page opens; /event_page/list2 adds the event tab or not. */
    @Test
    public void pagerTabsFollowCodesAndEventList() throws Exception {
        TopActivity top = top();
        tap(top.findViewById(R.id.layout_mypgmenu_lumine_news));
        // The pager exists only after the event list has been answered, so the test waits for it
        // and its adapter before counting tabs.
        waitFor(() -> pager(top) != null && pager(top).getAdapter() != null);
        assertEquals(3, pager(top).getAdapter().getCount());
        assertEquals("よく行くサンプル|夏のフェア|スタイルマガジン", tabs(top));
        // the server's priority_display 1 opens the event page
        assertEquals(1, pager(top).getCurrentItem());
        assertTrue(page(top, 1) instanceof EventFragment);
        assertEquals("https://www.mall.example/event/summer", loaded(page(top, 1).getView(), R.id.webView));
        assertEquals("https://www.mall.example/style", loaded(page(top, 2).getView(), R.id.webView));

        // no event running: two tabs, the right one falls back to the style page
        server.state().seed.put("events", new JSONArray());
        // Each my-page row is reached from the my page menu, so the test returns there before
        // tapping the next one.
        click(top, R.id.grandmenu_mypage);
        tap(top.findViewById(R.id.layout_mypgmenu_lumine_news));
        waitFor(() -> pager(top) != null && pager(top).getAdapter() != null);
        assertEquals(2, pager(top).getAdapter().getCount());
        assertEquals("よく行くサンプル|サンプルスタイル", tabs(top));
        assertEquals(0, pager(top).getCurrentItem());
        assertTrue(loaded(page(top, 1).getView(), R.id.webView).startsWith("https://style.example/"));

        click(top, R.id.grandmenu_mypage);
        tap(top.findViewById(R.id.layout_mypgmenu_shop_sns));
        assertEquals("おすすめブログ|話題のインスタ", tabs(top));
        // Both pages of the social tab are timelines.
        assertTrue(page(top, 0) instanceof TimelineFragment && page(top, 1) instanceof TimelineFragment);

        // left code 11 drops the daily coordinates: one tab only
        click(top, R.id.grandmenu_mypage);
        tap(top.findViewById(R.id.layout_mypgmenu_coordinate));
        assertEquals("注目のスタッフコーデ", tabs(top));
        assertEquals(1, pager(top).getAdapter().getCount());
        assertTrue(page(top, 0) instanceof WebFragment);

        click(top, R.id.grandmenu_mypage);
        tap(top.findViewById(R.id.layout_mypgmenu_ticket));
        assertEquals("クーポン・チケット一覧|獲得・利用履歴", tabs(top));
    }

    /** A swipe up on a page hides the pager's tab bar, a swipe down or a page change brings it back. */
    @Test
    public void tabBarHidesOnScroll() throws Exception {
        TopActivity top = top();
        click(top, R.id.grandmenu_shop_news);
        Fragment news = page(top, 0);
        rows(news, 1);
        View bar = top.findViewById(R.id.radio_group_tab);
        assertTrue(bar.getHeight() > 0);
        swipe(news.getView().findViewById(R.id.listview), 300, 100);
        assertEquals(-bar.getHeight(), bar.getTranslationY(), 0.5);
        assertEquals(View.GONE, news.getView().findViewById(R.id.space_tall).getVisibility());
        swipe(news.getView().findViewById(R.id.listview), 100, 300);
        assertEquals(0, bar.getTranslationY(), 0.5);
        assertEquals(View.VISIBLE, news.getView().findViewById(R.id.space_tall).getVisibility());
        // a short move changes nothing
        swipe(news.getView().findViewById(R.id.listview), 300, 295);
        assertEquals(0, bar.getTranslationY(), 0.5);

        // a web page of the ranking tab does the same, and selecting another page shows the bar
        click(top, R.id.grandmenu_ranking);
        View bar2 = top.findViewById(R.id.radio_group_tab);
        Fragment web = page(top, 0);
        swipe(web.getView().findViewById(R.id.webView), 300, 100);
        assertEquals(-bar2.getHeight(), bar2.getTranslationY(), 0.5);
        assertEquals(View.GONE, web.getView().findViewById(R.id.space).getVisibility());
        click(top, R.id.tab_right);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(0, bar2.getTranslationY(), 0.5);
    }

    /** Job 15: the blog timeline, its store filter, and a row opening the article. */
    @Test
    public void blogTimelineFiltersByStoreAndOpensArticle() throws Exception {
        // Maintenance is switched on before launch, so the pages' first article-list requests
        // already get the maintenance answer.
        server.setMaintenance("/article/list", true);
        TopActivity top = top();
        tap(top.findViewById(R.id.layout_mypgmenu_shop_sns));
        Fragment blog = page(top, 0);
        // maintenance: each page shows the dialog, and closing it asks again
        waitFor(() -> blog.getParentFragmentManager().getFragments().stream().filter(f -> f instanceof DialogFragment).count() == 2);
        // Maintenance is turned off before the dialogs are dismissed, so the request each
        // dismissal repeats now succeeds and the two blog rows arrive.
        server.setMaintenance("/article/list", false);
        for (Fragment f : blog.getParentFragmentManager().getFragments()) if (f instanceof DialogFragment) ((DialogFragment) f).dismiss();
        assertEquals(List.of("スタッフブログ：小物特集", "スタッフブログ：春コーデ"), rows(blog, 2));
        assertEquals(View.VISIBLE, blog.getView().findViewById(R.id.button_filter).getVisibility());

        blog.getView().findViewById(R.id.button_filter).performClick();
        // A page's progress dialog may open after the filter dialog, so look among all shown.
        waitFor(() -> filterDialog() != null);
        AlertDialog dialog = filterDialog();
        ListView stores = find(dialog.getWindow().getDecorView(), ListView.class);
        // The filter offers three stores, with the first row's checkbox labelled by its store
        // name.
        assertEquals(3, stores.getAdapter().getCount());
        CheckBox tokyo = stores.getChildAt(0).findViewById(R.id.checkBox);
        assertEquals("東京駅前店", tokyo.getText().toString());
        tokyo.setChecked(true);
        // Confirming reloads the timeline with the chosen store only, so two rows drop to one, and
        // the choice is stored as a JSON array of store ids in the preference checked below.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(blog, 1).size() == 1);
        assertEquals(List.of("スタッフブログ：春コーデ"), rows(blog, 1));
        assertEquals("[{\"yakata_id\":\"Y001\"}]", AppUtils.getStringPref(context, "SP_CACHE_BLOG_FILTER", ""));

        ListView blogList = blog.getView().findViewById(R.id.listview);
        blogList.performItemClick(blogList.getChildAt(0), 0, 0);
        // Peek leaves the intent queued, so follow can still launch it on the next line.
        Intent opened = shadowOf(top).peekNextStartedActivity();
        assertEquals(10, opened.getIntExtra("KEY_MODE", 0));
        Activity article = follow(top);
        assertEquals("スタッフブログ：春コーデ", text(article, R.id.textview_title));
    }

    private static AlertDialog filterDialog() {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && find(d.getWindow().getDecorView(), ListView.class) != null) return (AlertDialog) d;
        }
        return null;
    }

    /** Paging: a timeline asks for the next page at its last row; history shows ten at a time. */
    @Test
    public void longListsArePaged() throws Exception {
        // Twenty-five more rows plus the one seeded shop news row of Y001 make 26; the first page
        // shows 20.
        addArticles(25, 9, "Y001");
        TopActivity top = top();
        click(top, R.id.grandmenu_shop_news);
        Fragment news = page(top, 0);
        assertEquals(20, rows(news, 20).size());
        ListView lv = news.getView().findViewById(R.id.listview);
        // Selecting row 19 brings the last row into view, which makes the timeline ask for the
        // next page; 20 + 6 = 26.
        lv.setSelection(19);
        assertEquals(26, rows(news, 26).size());

        addArticles(25, 3, "Y001");
        // With the 25 earlier rows added first, this batch's ids run 25 higher, from 1033 to 1057,
        // so all 25 new category-3 articles become the user's favourites.
        for (int i = 0; i < 25; i++) server.state().user(UUID).getJSONArray("fav_articles").put(new JSONObject().put("article_id", String.valueOf(1033 + i)));
        Intent intent = new Intent().putExtra("KEY_TITLE", "おすすめブログ").putExtra("KEY_TYPE", 3);
        // The controller is kept so the activity can later be paused and resumed.
        ActivityController<ModalActivity> favourites = Robolectric.buildActivity(ModalActivity.class, intent.setClass(context, ModalActivity.class).putExtra("KEY_MODE", 13)).setup();
        ModalActivity history = favourites.get();
        Fragment list = shown(history, R.id.container_activity_modal);
        assertEquals(10, rows(list, 10).size());
        ListView hv = list.getView().findViewById(R.id.listview);
        // The view for the adapter's last position is built and clicked, which loads ten more
        // rows: 10, then 20, then the remaining 5 for 25.
        hv.getAdapter().getView(hv.getAdapter().getCount() - 1, null, hv).performClick();
        assertEquals(20, rows(list, 20).size());
        hv.getAdapter().getView(hv.getAdapter().getCount() - 1, null, hv).performClick();
        assertEquals(25, rows(list, 25).size());
        // 18 of them unmarked meanwhile: back on the list, the pages that no longer fit go
        JSONArray fav = server.state().user(UUID).getJSONArray("fav_articles");
        // Removing 18 favourites from the end leaves 7 of the 25 on the server.
        for (int i = 0; i < 18; i++) fav.remove(fav.length() - 1);
        // Resuming makes the list load again. Its row count, footer excluded, must shrink to 7, so
        // the pages it had loaded beyond that are dropped.
        favourites.pause().resume();
        waitFor(() -> hv.getAdapter().getCount() - hv.getFooterViewsCount() == 7);
    }

    /** Job 16: an article from the timeline: its page, share, and the favourite toggle on the server. */
    @Test
    public void articleDetailSharesAndTogglesFavourite() throws Exception {
        TopActivity top = top();
        click(top, R.id.grandmenu_shop_news);
        Fragment news = page(top, 0);
        rows(news, 1);
        ListView newsList = news.getView().findViewById(R.id.listview);
        newsList.performItemClick(newsList.getChildAt(0), 0, 0);
        Activity a = follow(top);
        assertEquals(56, a.getIntent().getIntExtra("KEY_MODE", 0));
        assertTrue(shown((FragmentActivity) a, R.id.container_activity_modal) instanceof ArticleFragment);
        assertEquals("新作入荷のお知らせ", text(a, R.id.textview_title));
        assertEquals("https://www.mall.example/shopnews/101", loaded(a.getWindow().getDecorView(), R.id.webview));
        assertEquals(View.VISIBLE, a.findViewById(R.id.webview_controller).getVisibility());

        click(a, R.id.button_share);
        // The share dialog lists five choices; it is dismissed so the next click reaches the
        // activity.
        assertEquals(5, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // The first click adds the article on the server and in the local favourite preference;
        // the second removes it again on the server. The history preference keeps the title from
        // having viewed the article.
        click(a, R.id.button_add_favorite);
        waitFor(() -> server.state().favouriteArticles(UUID).contains("101"));
        assertTrue(AppUtils.getStringPref(context, "SP_ARTICLE_FAVORITE", "").contains("新作入荷のお知らせ"));
        click(a, R.id.button_add_favorite);
        waitFor(() -> server.state().favouriteArticles(UUID).isEmpty());
        assertTrue(AppUtils.getStringPref(context, "SP_ARTICLE_HISTORY", "").contains("新作入荷のお知らせ"));
    }

    /** Job 17: favourites from the side menu, per category, with more -> the category's full list. */
    @Test
    public void favouritesShowPerCategoryAndOpenMore() throws Exception {
        TopActivity top = top();
        tap(top.findViewById(R.id.layout_mypgmenu_shop_sns));
        Fragment blog = page(top, 0);
        rows(blog, 2);
        ListView blogList = blog.getView().findViewById(R.id.listview);
        blogList.performItemClick(blogList.getChildAt(0), 0, 0);
        Activity article = follow(top);
        click(article, R.id.button_add_favorite);
        // The first blog row is the article with id 302, marked as favourite through the app. The
        // others below are added straight to the server's user data, and two new category-3
        // articles from store Y002 are seeded and marked too.
        waitFor(() -> server.state().favouriteArticles(UUID).contains("302"));
        for (String id : new String[]{"301", "201"})
            server.state().user(UUID).getJSONArray("fav_articles").put(new JSONObject().put("article_id", id));
        addArticles(2, 3, "Y002");
        for (String id : new String[]{"1008", "1009"})
            server.state().user(UUID).getJSONArray("fav_articles").put(new JSONObject().put("article_id", id));

        click(top, R.id.layout_sidemenu_other_5);
        Activity bookmarks = follow(top);
        // The bookmarks page fills in after its requests return: three blog cells with a more
        // button, one notice cell, and the empty label in the staff section.
        waitFor(() -> ((ViewGroup) bookmarks.findViewById(R.id.layout_blog_list)).getChildCount() == 3
                && ((ViewGroup) bookmarks.findViewById(R.id.layout_news_list)).getChildCount() == 1
                && bookmarks.findViewById(R.id.textview_staff_zero).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, bookmarks.findViewById(R.id.button_blog_more).getVisibility());
        assertEquals(List.of("営業時間変更のお知らせ"), cells(bookmarks, R.id.layout_news_list));

        click(bookmarks, R.id.button_blog_more);
        Activity more = follow(bookmarks);
        Fragment list = shown((FragmentActivity) more, R.id.container_activity_modal);
        assertTrue(list instanceof HistoryFragment2);
        assertEquals("おすすめブログ 記事一覧", text(more, R.id.title));
        assertTrue(rows(list, 4).contains("スタッフブログ：小物特集"));
        // The full list shows four rows, more than the three cells the bookmarks page shows.
        assertEquals(4, rows(list, 4).size());

        // a notice row opens through /notice/info
        ((ViewGroup) bookmarks.findViewById(R.id.layout_news_list)).getChildAt(0).findViewById(R.id.rootLayout).performClick();
        waitFor(() -> shadowOf(bookmarks).peekNextStartedActivity() != null);
        Activity notice = follow(bookmarks);
        assertTrue(shown((FragmentActivity) notice, R.id.container_activity_modal) instanceof NoticeFragment);
        assertEquals("営業時間変更のお知らせ", text(notice, R.id.title));
    }

    /** Job 18: a notice from the news page: shown, marked read in the local store and on the server. */
    @Test
    public void noticeOpensAndIsMarkedRead() throws Exception {
        TopActivity top = top();
        tap(top.findViewById(R.id.layout_mypgmenu_lumine_news));
        waitFor(() -> pager(top) != null && pager(top).getAdapter() != null);
        Fragment news = page(top, 0);
        assertEquals(List.of("営業時間変更のお知らせ"), rows(news, 1));
        ListView newsList = news.getView().findViewById(R.id.listview);
        newsList.performItemClick(newsList.getChildAt(0), 0, 0);
        // Opening a notice also waits for a server answer before the activity starts.
        waitFor(() -> shadowOf(top).peekNextStartedActivity() != null);
        Activity a = follow(top);
        assertEquals(14, a.getIntent().getIntExtra("KEY_MODE", 0));
        assertEquals("営業時間変更のお知らせ", text(a, R.id.title));
        assertEquals("5月20日は20時閉店となります。", text(a, R.id.notice_content));
        // Opening the notice marks it read on the server and in the locally stored notice, whose
        // readFlag becomes 1.
        waitFor(() -> server.state().readNotices(UUID).contains("1"));
        assertEquals(1, Notice.loadAll(context).get(0).readFlag);
    }

    /** Job 19: the shopping tab, the shop search and the web pages of the side menu and my page. */
    @Test
    public void shoppingTabAndWebPages() throws Exception {
        ((LumineApplication) context).pendingUrl = "https://www.mall.example/webpay/order";
        // The pending URL is set before launch; the top activity opens it at start-up, sends the
        // member's uuid in the x-uuid header and clears the field, so the page opens only once.
        TopActivity top = top();
        // a pending page opens once, with the member's headers
        Activity pending = follow(top);
        WebView web = pending.findViewById(R.id.webview);
        assertEquals("https://www.mall.example/webpay/order", shadowOf(web).getLastLoadedUrl());
        assertEquals(UUID, shadowOf(web).getLastAdditionalHttpHeaders().get("x-uuid"));
        assertNull(((LumineApplication) context).pendingUrl);

        click(top, R.id.grandmenu_shopping);
        assertTrue(loaded(top.getWindow().getDecorView(), R.id.webView).startsWith("https://shop.example/"));
        click(top, R.id.button_search);
        ModalActivity search = (ModalActivity) follow(top);
        assertEquals("ショップ検索", text(search, R.id.title));
        assertEquals(View.VISIBLE, search.findViewById(R.id.webview_controller).getVisibility());
        click(search, R.id.button_back);
        // The back button finishes the search activity.
        assertTrue(search.isFinishing());

        // Three parallel arrays indexed together: the side-menu row to click, the analytics screen
        // name it must log and the page it must load. Each page opens without the web controller
        // bar.
        int[] sideRows = {R.id.layout_sidemenu_about_1, R.id.layout_sidemenu_other_1, R.id.layout_sidemenu_other_3, R.id.layout_sidemenu_other_4};
        String[] screens = {"feature_screen", "faq_screen", "user_policy_screen", "privacy_policy_screen"};
        String[] pages = {"https://web-static.app.example/feature_index2.html", "https://www.mall.example/app/faq.html?mansion_id=96",
                "https://www.mall.example/app/policy.html", "https://www.mall.example/app/privacy.html"};
        for (int i = 0; i < sideRows.length; i++) {
            click(top, sideRows[i]);
            Activity m = follow(top);
            assertEquals(pages[i], loaded(m.getWindow().getDecorView(), R.id.webview));
            assertTrue(events().contains(screens[i]));
            assertEquals(View.GONE, m.findViewById(R.id.webview_controller).getVisibility());
        }

        // Mode 54 loads the URL passed in its extra unchanged, fragment included.
        ModalActivity faq = modal(54, new Intent().putExtra("KEY_URL", "https://faq.example/faq.html#error_android").putExtra("KEY_EXIT_ANIMATION", 2));
        assertEquals("https://faq.example/faq.html#error_android", loaded(faq.getWindow().getDecorView(), R.id.webview));
        // The form id extra becomes the form_id query parameter, 12 here, and the request carries
        // the member's x-uuid header.
        ModalActivity form = modal(55, new Intent().putExtra("KEY_FORM_ID", 12));
        assertEquals("https://cdn.portal.example/form_master/application?form_id=12", loaded(form.getWindow().getDecorView(), R.id.webview));
        assertEquals(UUID, shadowOf((WebView) form.findViewById(R.id.webview)).getLastAdditionalHttpHeaders().get("x-uuid"));
        click(top, R.id.grandmenu_mypage);
        // Tapping the rank text on my page opens the premium page in a new activity.
        click(top, R.id.textview_rank);
        Activity premium = follow(top);
        assertEquals("https://cdn.portal.example/premium/landing", loaded(premium.getWindow().getDecorView(), R.id.webview));
    }
}
