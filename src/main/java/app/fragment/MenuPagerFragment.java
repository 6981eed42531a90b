package app.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.AppUtils;
import app.util.Category;
import app.util.LogUtil;
import app.util.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.ne.brinonex.LumineApplication;
import jp.ne.brinonex.ModalActivity;
import jp.ne.brinonex.R;
import jp.ne.brinonex.TopActivity;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class MenuPagerFragment extends BaseFragment implements FragmentCallback {

    /**
     * Tab codes in left, optional center, right order. The list size (1, 2 or 3) picks the layout,
     * the page count and the page index of each tab.
     */
    public ArrayList<Integer> fragmentCodes = new ArrayList<Integer>();

    private RadioGroup tabGroup;
    private ViewPager viewPager;
    private ProgressDialog loadingDialog;

    /**
     * Stay empty unless a status-2000 response fills them.
     */
    private String limitedTitle = "";
    private String limitedUrl = "";
    private String rightTitle = "";
    private String rightUrl = "";
    /**
     * 0 opens the first tab.
     */
    private int priorityDisplay = 0;

    private Context context;
    private View rootView;

    private TextView badgeView;

    /**
     * When idle, exactly one of these flags is true. While an animation runs both are false, so
     * neither method starts another one.
     */
    private boolean tabBarHidden = false;
    private boolean tabBarShown = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.context = getActivity();
        this.rootView = inflater.inflate(R.layout.fragment_menu_pager, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentCodes.clear();
            // The list is filled only when both left and right codes are present. The center code
            // sits between them, so index 1 is the center tab when there are three.
            if (bundle.containsKey("KEY_FRAGMENT_CODE_LEFT") && bundle.containsKey("KEY_FRAGMENT_CODE_RIGHT")) {
                fragmentCodes.add(bundle.getInt("KEY_FRAGMENT_CODE_LEFT"));
                if (bundle.containsKey("KEY_FRAGMENT_CODE_CENTER")) {
                    fragmentCodes.add(bundle.getInt("KEY_FRAGMENT_CODE_CENTER"));
                }
                fragmentCodes.add(bundle.getInt("KEY_FRAGMENT_CODE_RIGHT"));
            }
            if (bundle.getInt("KEY_FRAGMENT_CODE_LEFT") == 11) {
                // When the left code is 11, index 1 is dropped: with a center code, [11, center,
                // right] becomes [11, right]; without one, [11, right] becomes [11] and the
                // single-tab layout is used.
                fragmentCodes.remove(1);
            }
            // Must run before initViews, which finds every view in rootView; this layout replaces
            // the one inflated above.
            if (bundle.getInt("KEY_FRAGMENT_CODE_LEFT") == 0) {
                this.rootView = inflater.inflate(R.layout.fragment_menu_pager_talltab, container, false);
            }
            // Left code 5 builds no views yet; initViews runs from the response or error callback,
            // so tabs appear only after the event-list request finishes.
            if (bundle.getInt("KEY_FRAGMENT_CODE_LEFT") == 5) {
                fetchEventList();
            } else {
                initViews();
            }
            ((TopActivity) getActivity()).fragmentArgs = bundle;
        }
        return rootView;
    }

    private void fetchEventList() {
        // A dialog already showing is reused, so repeated calls do not stack dialogs.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = new ProgressDialog(context);
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage("読み込み中…");
            loadingDialog.show();
        }
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("x-uuid", AppUtils.getUuid(context));
        headerMap.put("x-access-token", AppUtils.getAccessToken(context));
        final JSONObject json = new JSONObject();
        RequestManager.getInstance(context).addRequest(new StringRequest(1, "https://app-web.example/event_page/list2", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.logDebug("volleySuccess", "URL=https://app-web.example/event_page/list2");
                LogUtil.logDebug("response", response);
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                try {
                    JSONObject input = new JSONObject(response);
                    JSONObject responseJson = new JSONObject(response);
                    JSONObject returnInfoJson = responseJson.getJSONObject("return_info");
                    int statusCode = returnInfoJson.getInt("status_code");
                    // Only status 2000 fills the page fields. Any other status or a parse failure
                    // still builds the tabs from the argument codes with the defaults.
                    if (statusCode == 2000) {
                        limitedTitle = responseJson.getJSONObject("limited_page").getString("title");
                        limitedUrl = responseJson.getJSONObject("limited_page").getString("url");
                        rightTitle = responseJson.getJSONObject("right_limited_page").getString("title");
                        rightUrl = responseJson.getJSONObject("right_limited_page").getString("url");
                        // Used later as the index of the first page shown.
                        priorityDisplay = responseJson.getJSONObject("priority_display").getInt("priority_display");
                        if (!AppUtils.isNullOrEmpty(limitedTitle) && !AppUtils.isNullOrEmpty(limitedUrl)) {
                            // Inserting code 6 at index 1 turns [5, right] into [5, 6, right].
                            // This must happen before initViews, which fixes the tab count from
                            // the list size.
                            fragmentCodes.add(1, 6);
                        }
                        // If either the right title or the URL is missing, both fall back to the
                        // fixed style page.
                        if (AppUtils.isNullOrEmpty(rightTitle) || AppUtils.isNullOrEmpty(rightUrl)) {
                            rightTitle = "サンプルスタイル";
                            rightUrl = "https://style.example/apps/top/fftop_main.cfm?utm_source=shop&utm_medium=app&utm_campaign=20200101&utm_content=webview";
                        }
                    }
                    initViews();
                } catch (JSONException e) {
                    initViews();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                initViews();
                LogUtil.logDebug("volleyError", "URL=https://app-web.example/event_page/list2");
                LogUtil.logDebug("volleyError", "Error=" + error);
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The body has one field, data, holding an empty JSON object.
                params.put("data", json.toString());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap2 = new HashMap<String, String>();
                // Superclass headers go in first, so the uuid and token entries win on a name
                // clash.
                headerMap2.putAll(super.getHeaders());
                headerMap2.putAll(headerMap);
                return headerMap2;
            }
        });
    }

    private void initViews() {

        ImageView menuBtn;
        ImageView searchBtn;
        RadioButton tabLeft;
        RadioButton tabRight;
        RadioButton tabCenter;

        menuBtn = (ImageView) rootView.findViewById(R.id.button_menu);
        searchBtn = (ImageView) rootView.findViewById(R.id.button_search);
        tabGroup = (RadioGroup) rootView.findViewById(R.id.radio_group_tab);
        tabLeft = (RadioButton) rootView.findViewById(R.id.tab_left);
        tabCenter = (RadioButton) rootView.findViewById(R.id.tab_center);
        tabRight = (RadioButton) rootView.findViewById(R.id.tab_right);

        // With left code 0 the badge is never looked up and stays null. The badge code at the end
        // runs only for left code 5, so it always finds the view.
        if (fragmentCodes.get(0) != 0) {
            badgeView = (TextView) rootView.findViewById(R.id.textview_badge_unread);
        }

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

        /* ヘッダー画像ボタンリスナーを登録します。 */
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TopActivity) getActivity()).toggleLeftDrawer();
            }
        });
        searchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppUtils.trackContentSelect(context, "ilumine_cart", "tap", null);
                Intent it = new Intent(getActivity(), ModalActivity.class);
                it.putExtra("KEY_MODE", 15);
                getActivity().startActivity(it);
                getActivity().overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);
            }
        });

        /* 左・右で画面を切り替えるよう、タブリスナーを登録します。 */
        boolean onlyLeftRight = (fragmentCodes.size() == 3) ? true : false;
        // The center tab has width 0 and takes weight only with three tabs. Otherwise it takes no
        // space.
        tabCenter.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, onlyLeftRight ? 1 : 0));

        if (fragmentCodes.size() == 3) {
            String tabTitleLeft = getTabTitle(fragmentCodes.get(0));
            String tabTitleCenter = getTabTitle(fragmentCodes.get(1));
            String tabTitleRight = getTabTitle(fragmentCodes.get(2));
            // Only left code 5 ellipsizes, since its titles can come from the server. Empty titles
            // skip it.
            if (fragmentCodes.get(0) == 5) {
                tabTitleLeft = ellipsizeText(tabLeft, tabTitleLeft);
                if (tabTitleCenter.length() > 0) tabTitleCenter = ellipsizeText(tabCenter, tabTitleCenter);
                if (tabTitleRight.length() > 0) tabTitleRight = ellipsizeText(tabRight, tabTitleRight);
            }
            tabLeft.setText(tabTitleLeft);
            tabCenter.setText(tabTitleCenter);
            tabRight.setText(tabTitleRight);
        } else if (fragmentCodes.size() == 1) {
            tabLeft.setText(getTabTitle(fragmentCodes.get(0)));
            // With one tab, the right tab is hidden and disabled, and the center tab already has
            // no width.
            tabRight.setVisibility(View.GONE);
            tabRight.setEnabled(false);
        } else {
            String tabTitleLeft = getTabTitle(fragmentCodes.get(0));
            String tabTitleRight = getTabTitle(fragmentCodes.get(1));
            if (fragmentCodes.get(0) == 5) {
                tabTitleLeft = ellipsizeText(tabLeft, tabTitleLeft);
                if (tabTitleRight.length() > 0) tabTitleRight = ellipsizeText(tabRight, tabTitleRight);
            }
            tabLeft.setText(tabTitleLeft);
            tabRight.setText(tabTitleRight);
        }

        tabLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });

        tabRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right tab is always the last page: 2 with three tabs, 1 otherwise.
                int pos = (fragmentCodes.size() == 3) ? 2 : 1;
                viewPager.setCurrentItem(pos);
            }
        });

        tabCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With fewer than three tabs the center tab is zero-width and taps do nothing.
                if (fragmentCodes.size() == 3) {
                    viewPager.setCurrentItem(1);
                }
            }
        });

        /* ViewPagerのセットアップ */
        int size = (fragmentCodes.size() == 3) ? 3 : (fragmentCodes.size() == 1) ? 1 : 2;
        // If isAdded() is false, setup stops here. There are no pages, no page callback, and no badge or
        // first tab is set.
        if (!isAdded()) {
            return;
        }
        Fragment[] fragments = new Fragment[size];
        fragments[0] = createTabFragment(fragmentCodes.get(0));
        if (size >= 2) {
            fragments[1] = createTabFragment(fragmentCodes.get(1));
            if (fragmentCodes.size() == 3) {
                fragments[2] = createTabFragment(fragmentCodes.get(2));
            }
        }
        MenuPagerAdapter adapter = new MenuPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        if (fragmentCodes.size() == 3) {
            // The limit is one less than the page count, so every page stays alive and switching
            // tabs never recreates them.
            viewPager.setOffscreenPageLimit(2);
        } else {
            viewPager.setOffscreenPageLimit(1);
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // The position indexes fragmentCodes directly. Each call syncs the radio check,
                // logs the tab and slides the bar back in.
                logTabTap(fragmentCodes.get(position));
                if (fragmentCodes.size() == 3) {
                    switch (position) {
                        case 0:
                            tabGroup.check(R.id.tab_left);
                            // -1 rather than 0 is stored; any value not above 0 keeps the badge
                            // hidden on the next build.
                            AppUtils.saveInt(context, "SP_LUMINE_NEWS_BADGE_COUNT", -1);
                            updateBadgeVisibility(false);
                            break;
                        case 1:
                            tabGroup.check(R.id.tab_center);
                            break;
                        default:
                            tabGroup.check(R.id.tab_right);
                            break;
                    }
                } else {
                    // With one tab the position is always 0.
                    if (fragmentCodes.size() == 1 || position == 0) {
                        tabGroup.check(R.id.tab_left);
                        AppUtils.saveInt(context, "SP_LUMINE_NEWS_BADGE_COUNT", -1);
                        updateBadgeVisibility(false);
                    } else {
                        tabGroup.check(R.id.tab_right);
                    }
                }
                Log.v("test", "position:" + position);
                animateTabBarIn();
            }

            @Override
            public void onPageScrolled(int state, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }

        });

        /* 未読バッジと初期表示タブを設定します。 */
        int unreadCount = AppUtils.getIntPref(context, "SP_LUMINE_NEWS_BADGE_COUNT", 0);
        if (fragmentCodes.get(0) == 5) {
            // With only two tabs the limited page was not inserted, so server values shift down
            // one to match page indexes: 1 becomes 0, 2 becomes 1, and anything else is kept.
            if (fragmentCodes.size() == 2) {
                switch (priorityDisplay) {
                    case 1:
                        priorityDisplay = 0;
                        break;

                    case 2:
                        priorityDisplay = 1;
                        break;
                    default:
                        break;
                }
            }
            // A pending notice or questionnaire always opens the first tab.
            if (((LumineApplication) getActivity().getApplication()).noticeId != null
                    || ((LumineApplication) getActivity().getApplication()).questionnaireId != null) {
                priorityDisplay = 0;
            }
            // The badge shows only with unread items and a first tab other than page 0; opening on
            // page 0 counts as read, as in the page callback.
            if (unreadCount > 0 && priorityDisplay != 0) {
                badgeView.setText(String.valueOf(unreadCount));
                float resizeSize = fitTextSize(badgeView);
                badgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resizeSize);
                updateBadgeVisibility(true);
            } else {
                if (priorityDisplay == 0) {
                    AppUtils.saveInt(context, "SP_LUMINE_NEWS_BADGE_COUNT", -1);
                }
                updateBadgeVisibility(false); // Hide badge
            }
            // priorityDisplay is a page index here and must be below the page count.
            viewPager.setCurrentItem(priorityDisplay);
        }
    }

    /**
     * Lowers the view's current size 1px at a time until the text's height (|top| + |descent|) and
     * width both fit a 20dp box, stopping at 6dp. It never grows the text. At density 2 the box is
     * 40px and the floor 12px. The result is in pixels.
     */
    private float fitTextSize(TextView textView) {
        float showMaxSize = AppUtils.dpToPx(context, 20);
        float showMinSize = AppUtils.dpToPx(context, 6);
        Paint textPaint = new Paint();
        Typeface newTypeface = textView.getTypeface();
        textPaint.setTypeface(newTypeface);
        // The int cast truncates: 20dp at density 2.625 is 52.5px, so the box is 52px.
        float resizeTextSize = (int) showMaxSize;

        float textViewFontSize = textView.getTextSize();
        float spaceHeight;
        float spaceWidth;

        do {
            textPaint.setTextSize(textViewFontSize);
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            spaceHeight = Math.abs(fontMetrics.top) + Math.abs(fontMetrics.descent);
            spaceWidth = textPaint.measureText(textView.getText().toString());
            if (resizeTextSize >= spaceHeight && resizeTextSize >= spaceWidth) {
                break;
            }
            textViewFontSize--;
            if (showMinSize >= textViewFontSize) {
                textViewFontSize = showMinSize;
                break;
            }

        } while (true);
        return textViewFontSize;
    }

    /**
     * Codes 7 and 14 log the same event. Codes outside 0–14 log nothing.
     */
    private void logTabTap(int fragmentCode) {
        switch (fragmentCode) {
            case 0:
                AppUtils.trackContentSelect(context, "shop_news", "tap", "menu2_tab_shop_news");
                break;
            case 1:
                AppUtils.trackContentSelect(context, "ilumine_shop_news", "tap", "menu2_tab_ilumine_shop_news");
                break;
            case 2:
                AppUtils.trackContentSelect(context, "ilumine_preorder", "tap", "menu2_tab_ilumine_preorder");
                break;
            case 3:
                AppUtils.trackContentSelect(context, "popular_ranking", "tap", "menu2_tab_popular_ranking");
                break;
            case 4:
                AppUtils.trackContentSelect(context, "coordinate_ranking", "tap", "menu2_tab_coordinate_ranking");
                break;
            case 5:
                AppUtils.trackContentSelect(context, "lumine_news", "tap", "menu2_tab_lumine_news");
                break;
            case 6:
                AppUtils.trackContentSelect(context, "limited", "tap", "menu2_tab_limited");
                break;
            case 7:
                AppUtils.trackContentSelect(context, "lumine_style", "tap", "menu2_tab_lumine_style");
                break;
            case 8:
                AppUtils.trackContentSelect(context, "shop_sns_blog", "tap", "menu2_tab_shop_sns_blog");
                break;
            case 9:
                AppUtils.trackContentSelect(context, "shop_sns_instagram", "tap", "menu2_tab_shop_sns_instagram");
                break;
            case 10:
                AppUtils.trackContentSelect(context, "coordinate_daily", "tap", "menu2_tab_coordinate_daily");
                break;
            case 11:
                AppUtils.trackContentSelect(context, "coordinate_staff", "tap", "menu2_tab_coordinate_staff");
                break;
            case 12:
                AppUtils.trackContentSelect(context, "ticket_list", "tap", "menu2_tab_ticket_list");
                break;
            case 13:
                AppUtils.trackContentSelect(context, "ticket_history", "tap", "menu2_tab_ticket_history");
                break;
            case 14:
                AppUtils.trackContentSelect(context, "lumine_style", "tap", "menu2_tab_lumine_style");
                break;
        }
    }

    @Override
    public void onPause() {
        // Both this and the response callback check isShowing, so the dialog is dismissed at most
        // once.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onPause();
    }

    private void updateBadgeVisibility(boolean visible) {
        if (badgeView != null) {
            badgeView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        /* ViewPagerのフラグメントを取り除きます。 */
        if (viewPager != null) {
            // viewPager stays null until initViews runs, so with left code 5 and no reply yet this
            // step is skipped.
            Fragment[] fragments = ((MenuPagerAdapter) viewPager.getAdapter()).fragments;
            for (int i = 0; i < fragments.length; i++) {
                // Timeline pages save their scroll position before being removed through the
                // adapter.
                if (fragments[i] instanceof TimelineFragment) {
                    ((TimelineFragment) fragments[i]).saveScrollPosition();
                }
                viewPager.getAdapter().destroyItem(viewPager, i, fragments[i]);
            }
        }
        super.onDestroyView();
    }

    /**
     * Codes 6 and 14 read limitedUrl and rightUrl, so they are created after the event-list
     * response. Codes 12 and 13 get no arguments, and unknown codes return null.
     */
    private Fragment createTabFragment(int fragmentCode) {
        BaseFragment fragment = null;
        Bundle bundle;
        switch (fragmentCode) {
            case 0:
                fragment = new TimelineFragment();
                ((TimelineFragment) fragment).setCallback(this);
                bundle = new Bundle();
                bundle.putInt("KEY_CATEGORY", Category.CATEGORY_SHOP_NEWS.getValue());
                fragment.setArguments(bundle);
                break;
            case 1:
                fragment = new WebFragment();
                ((WebFragment) fragment).setScrollListener(MenuPagerFragment.this);
                bundle = new Bundle();
                bundle.putBoolean("KEY_TALLTAB_FLAG", true);
                bundle.putString("KEY_TARGET_URL", "https://shop.example/shopnews?keyword_name=%E6%96%B0%E4%BD%9C%E5%85%A5%E8%8D%B7&utm_source=omniapp&utm_medium=app&utm_campaign=ShopApp&utm_content=news#contents");
                fragment.setArguments(bundle);
                break;
            case 2:
                fragment = new WebFragment();
                ((WebFragment) fragment).setScrollListener(MenuPagerFragment.this);
                bundle = new Bundle();
                bundle.putBoolean("KEY_TALLTAB_FLAG", true);
                bundle.putString("KEY_TARGET_URL", "https://shop.example/preorders?tab=02&utm_source=omniapp&utm_medium=app&utm_campaign=ShopApp&utm_content=pre-order#tab02");
                fragment.setArguments(bundle);
                break;
            case 3:
                fragment = new WebFragment();
                ((WebFragment) fragment).setScrollListener(MenuPagerFragment.this);
                bundle = new Bundle();
                bundle.putString("KEY_TARGET_URL", "https://shop.example/ranking?utm_source=omniapp&utm_medium=app&utm_campaign=ShopApp&utm_content=ranking_items#subtop");
                fragment.setArguments(bundle);
                break;
            case 4:
                fragment = new WebFragment();
                ((WebFragment) fragment).setScrollListener(MenuPagerFragment.this);
                bundle = new Bundle();
                bundle.putString("KEY_TARGET_URL", "https://shop.example/coordinates?sort=ranking&utm_source=omniapp&utm_medium=app&utm_campaign=ShopApp&utm_content=ranking_coordinates#contents");
                fragment.setArguments(bundle);
                break;
            case 5:
                fragment = new TimelineFragment();
                ((TimelineFragment) fragment).setCallback(this);
                bundle = new Bundle();
                bundle.putInt("KEY_CATEGORY", Category.CATEGORY_LUMINE_NEWS.getValue());
                fragment.setArguments(bundle);
                break;
            case 6:
                fragment = new EventFragment();
                ((EventFragment) fragment).setCallback(this);
                bundle = new Bundle();
                bundle.putString("KEY_EVENT_URL", limitedUrl);
                fragment.setArguments(bundle);
                break;
            case 7:
                fragment = new WebFragment();
                ((WebFragment) fragment).setScrollListener(MenuPagerFragment.this);
                bundle = new Bundle();
                bundle.putString("KEY_TARGET_URL", "https://style.example/apps/top/fftop_main.cfm?utm_source=shop&utm_medium=app&utm_campaign=20200101&utm_content=webview");
                fragment.setArguments(bundle);
                break;
            case 8:
                fragment = new TimelineFragment();
                ((TimelineFragment) fragment).setCallback(this);
                bundle = new Bundle();
                bundle.putInt("KEY_CATEGORY", Category.CATEGORY_BLOG.getValue());
                fragment.setArguments(bundle);
                break;
            case 9:
                fragment = new TimelineFragment();
                ((TimelineFragment) fragment).setCallback(this);
                bundle = new Bundle();
                bundle.putInt("KEY_CATEGORY", Category.CATEGORY_INSTAGRAM.getValue());
                fragment.setArguments(bundle);
                break;
            case 10:
                fragment = new TimelineFragment();
                ((TimelineFragment) fragment).setCallback(this);
                bundle = new Bundle();
                bundle.putInt("KEY_CATEGORY", Category.CATEGORY_DAILY_COORDINATE.getValue());
                fragment.setArguments(bundle);
                break;
            case 11:
                fragment = new WebFragment();
                ((WebFragment) fragment).setScrollListener(MenuPagerFragment.this);
                bundle = new Bundle();
                bundle.putString("KEY_TARGET_URL", "https://shop.example/coordinates?utm_source=omniapp&utm_medium=app&utm_campaign=ShopApp&utm_content=coordinates#contents");
                fragment.setArguments(bundle);
                break;
            case 12:
                fragment = new TicketListFragment();
                ((TicketListFragment) fragment).setSession(this);
                break;
            case 13:
                fragment = new TicketHistoryFragment();
                ((TicketHistoryFragment) fragment).setListener(this);
                break;
            case 14:
                fragment = new EventFragment();
                ((EventFragment) fragment).setCallback(this);
                bundle = new Bundle();
                bundle.putString("KEY_EVENT_URL", rightUrl);
                fragment.setArguments(bundle);
                break;
        }
        return fragment;
    }

    /**
     * Codes 6 and 14 return server text, which is empty when no response filled it. Unknown codes
     * return null.
     */
    private String getTabTitle(int fragmentCode) {
        switch (fragmentCode) {
            case 0:
                return "よく行くサンプル\nニュース";
            case 1:
                return "アイサンプル\nニュース";
            case 2:
                return "アイサンプル\n先行予約特集";
            case 3:
                return "アイテムランキング";
            case 4:
                return "コーデランキング";
            case 5:
                return "よく行くサンプル";
            case 6:
                return limitedTitle;
            case 7:
                return "サンプルスタイル";
            case 8:
                return "おすすめブログ";
            case 9:
                return "話題のインスタ";
            case 10:
                return "デイリーコーデ";
            case 11:
                return "注目のスタッフコーデ";
            case 12:
                return "クーポン・チケット一覧";
            case 13:
                return "獲得・利用履歴";
            case 14:
                return rightTitle;
            default:
                return null;
        }
    }

    /**
     * Drops characters from the end until title plus "…" fits the tab's current width, keeping at
     * least one character, so "ABCDEF" may become "ABC…". The first check measures without the
     * ellipsis. Only text size is copied to the Paint, not the typeface.
     */
    private String ellipsizeText(RadioButton tab, String title) {
        float maxWidth = tab.getWidth();
        String tabTitle = title;
        // Null or empty titles become "", which the callers leave unchanged.
        if (AppUtils.isNullOrEmpty(tabTitle)) return "";
        if (maxWidth < 0) {
            tabTitle = tabTitle.substring(0, 1) + "…";
            return tabTitle;
        }
        Paint textPaint = new Paint();
        textPaint.setTextSize(tab.getTextSize());

        String textStr = tabTitle;
        float textWidth = textPaint.measureText(textStr);
        if (textWidth <= maxWidth) return tabTitle;

        while (textWidth > maxWidth && textStr.length() >= 2) {
            textStr = textStr.substring(0, textStr.length() - 1);
            textWidth = textPaint.measureText(textStr + "…");
        }

        tabTitle = textStr + "…";

        return tabTitle;
    }

    /**
     * Slides the bar from minus its measured height to 0 over 250 ms. Before the view is measured
     * the height is 0 and nothing visibly moves.
     */
    @Override
    public void animateTabBarIn() {
        if (tabBarHidden) {
            float tabBarHeight = tabGroup.getMeasuredHeight();

            ObjectAnimator animator = ObjectAnimator.ofFloat(tabGroup, "translationY", -tabBarHeight, 0f);
            animator.setDuration(250);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    tabBarHidden = false;
                }
                @Override
                public void onAnimationEnd(Animator animator) {
                    tabBarShown = true;
                }
                @Override
                public void onAnimationCancel(Animator animator) {
                }
                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            animator.start();
        }
    }

    @Override
    public void animateTabBarOut() {
        if (tabBarShown) {
            float tabBarHeight = tabGroup.getMeasuredHeight();

            ObjectAnimator animator = ObjectAnimator.ofFloat(tabGroup, "translationY", 0f, -tabBarHeight);
            animator.setDuration(250);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    tabBarShown = false;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    tabBarHidden = true;
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            animator.start();
        }
    }

    /**
     * Holds a fixed page array. The count is its length and positions index it directly.
     */
    private class MenuPagerAdapter extends FragmentStatePagerAdapter {

        final Fragment[] fragments;

        public MenuPagerAdapter(FragmentManager fragmentManager, Fragment[] fragments) {
            super(fragmentManager);
            this.fragments = fragments;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            try {
                FragmentManager fragmentManager = ((Fragment) object).getParentFragmentManager();
                if (null != fragmentManager) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.remove((Fragment) object);
                    transaction.commitAllowingStateLoss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }
    }

}
