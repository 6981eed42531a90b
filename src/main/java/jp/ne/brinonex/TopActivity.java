/*
 * Hosts the app's main screen: a bottom radio group that swaps a fragment into one container, and
 * a left drawer of fixed side-menu entries that open modal screens or a browser, plus
 * server-driven entries rebuilt from the menu list API on every resume once setup is done. Until
 * the SP_SETUP_DONE preference is true, onCreate launches RegisterActivity and onResume skips its
 * work, so the first resume after setup shows the mypage fragment and fetches user info. The
 * tabChanged, loaded and lastUuid fields carry state between the tab listeners, onResume and
 * selectMypageTab. tabChanged decides when the mypage tab reloads, loaded makes the first mypage
 * display happen once, and lastUuid triggers rebuilding the shown fragment after the UUID changes.
 */
package jp.ne.brinonex;

import app.fragment.CheckinFragment;
import app.fragment.MenuPagerFragment;
import app.fragment.MypageFragment;
import app.fragment.ShoppingFragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import analytics.Analytics;
import app.dialog.DialogHelper;
import app.util.Sex;
import app.util.LogUtil;
import app.util.AppUtils;
import app.util.RequestManager;

import ui.payment.BrowserLauncher;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

public class TopActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * The drawer container and its left panel; onBackPressed and toggleLeftDrawer pass leftDrawer
     * when checking, opening or closing the drawer.
     */
    private DrawerLayout drawerLayout;
    private ScrollView leftDrawer;
    private RadioGroup grandMenuGroup;
    /**
     * Only read in onPause, where it is dismissed if showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by onCheckedChanged on any tab selection change. It is cleared when the mypage fragment
     * is installed, so repeated mypage taps don't reinstall it.
     */
    public boolean tabChanged = false; // グランドメニューのタブが切り替わったかどうか
    /**
     * Written by addMenuItem and read by loadMenuList right after each call, to decide whether a
     * divider follows the entry.
     */
    private boolean hasAddedItem;
    private Context context;
    /**
     * Null until the first onResume, so the first resume records the UUID without replacing any
     * fragment.
     */
    private String lastUuid;
    /**
     * Becomes true the first time onResume sees setup done. Later resumes then route pending
     * requests through the mypage tab instead of replacing the fragment again.
     */
    private boolean loaded = false; // マイページ遷移は１回だけにする
    private LinearLayout additionalLayout;
    public int counter;
    /**
     * Read by onResume when it re-creates a MenuPagerFragment after a UUID change, so the pager
     * keeps its left/center/right codes.
     */
    public Bundle fragmentArgs = null;// MenuPagerFragment再生成時のargs
    /**
     * Static, so it is shared by every instance of this activity. It is also written to the saved
     * state bundle and read back from it.
     */
    public static boolean isCheckedPermission = true;// パーミッション確認済みかどうか
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_top);

        // パーミッション確認済みかどうかの状態を復元
        if (savedInstanceState != null && !savedInstanceState.isEmpty()
                && savedInstanceState.get("mIsCheckedPermission") != null) {
            // The stored value is read only when the key exists, so a fresh launch keeps the
            // current static value.
            this.isCheckedPermission = savedInstanceState.getBoolean("mIsCheckedPermission");
        }

        drawerLayout = findViewById(R.id.nav_drawer);
        leftDrawer = findViewById(R.id.left_drawer);
        grandMenuGroup = findViewById(R.id.radiogroup_grandmenu);
        additionalLayout = findViewById(R.id.layout_sidemenu_additional);

        // The side-menu rows all share this activity's onClick, which dispatches on the view id.
        findViewById(R.id.layout_sidemenu_about_1).setOnClickListener(this);
        findViewById(R.id.layout_sidemenu_about_2).setOnClickListener(this);
        findViewById(R.id.layout_sidemenu_about_3).setOnClickListener(this);
        findViewById(R.id.layout_sidemenu_about_4).setOnClickListener(this);
        findViewById(R.id.layout_sidemenu_setting_1).setOnClickListener(this);
        findViewById(R.id.layout_sidemenu_setting_2).setOnClickListener(this);
        findViewById(R.id.layout_sidemenu_setting_3).setOnClickListener(this);
        findViewById(R.id.layout_sidemenu_setting_4).setOnClickListener(this);
        findViewById(R.id.layout_sidemenu_setting_5).setOnClickListener(this);
        findViewById(R.id.layout_sidemenu_setting_6).setOnClickListener(this);
        findViewById(R.id.layout_sidemenu_card_1).setOnClickListener(this);
        findViewById(R.id.layout_sidemenu_card_2).setOnClickListener(this);
        findViewById(R.id.layout_sidemenu_card_3).setOnClickListener(this);
        findViewById(R.id.layout_sidemenu_card_4).setOnClickListener(this);
        findViewById(R.id.layout_sidemenu_card_5).setOnClickListener(this);
        findViewById(R.id.layout_sidemenu_web_payment_1).setOnClickListener(this);
        findViewById(R.id.layout_sidemenu_web_payment_2).setOnClickListener(this);
        findViewById(R.id.layout_sidemenu_web_payment_3).setOnClickListener(this);
        findViewById(R.id.layout_sidemenu_web_payment_4).setOnClickListener(this);
        findViewById(R.id.layout_sidemenu_web_1).setOnClickListener(this);
        findViewById(R.id.layout_sidemenu_web_2).setOnClickListener(this);
        findViewById(R.id.layout_sidemenu_web_3).setOnClickListener(this);
        findViewById(R.id.layout_sidemenu_other_1).setOnClickListener(this);
        findViewById(R.id.layout_sidemenu_other_2).setOnClickListener(this);
        findViewById(R.id.layout_sidemenu_other_3).setOnClickListener(this);
        findViewById(R.id.layout_sidemenu_other_4).setOnClickListener(this);
        findViewById(R.id.layout_sidemenu_other_5).setOnClickListener(this);

        // グランドメニュー：マイページ
        findViewById(R.id.grandmenu_mypage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reload only happens after another tab was selected. A tap while the mypage
                // fragment is already shown does nothing.
                if (tabChanged) {
                    DialogHelper.onTabSwitched();
                    AppUtils.trackContentSelect(TopActivity.this, "mypage", "tap", "menu_tab_mypage");
                    // マイページに表示するFragmentを設定し直し
                    getSupportFragmentManager().beginTransaction().replace(R.id.container_activity_top, new MypageFragment()).commit();
                    // Cleared here, so the next tap on mypage without an intervening tab change is
                    // a no-op.
                    tabChanged = false;
                }
            }
        });
        // グランドメニュー：各種Pager
        grandMenuGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Set for every checked change, including ids that reach the default branch, so a
                // later mypage tap reloads the mypage fragment.
                tabChanged = true;
                DialogHelper.onTabSwitched();
                Fragment fragment = null;
                switch (checkedId) {
                    case R.id.grandmenu_shop_news://店舗・ニュース
                        AppUtils.trackContentSelect(TopActivity.this, "shop_news", "tap", "menu_tab_shop_news");

                        // The pager gets three codes, 0/1/2, for its left, center and right pages.
                        fragment = new MenuPagerFragment();
                        Bundle args1 = new Bundle();
                        args1.putInt("KEY_FRAGMENT_CODE_LEFT", 0);
                        args1.putInt("KEY_FRAGMENT_CODE_CENTER", 1);
                        args1.putInt("KEY_FRAGMENT_CODE_RIGHT", 2);
                        fragment.setArguments(args1);
                        getSupportFragmentManager().beginTransaction().replace(R.id.container_activity_top, fragment).commit();
                        break;
                    case R.id.grandmenu_ranking://ランキング
                        AppUtils.trackContentSelect(TopActivity.this, "ranking", "tap", "menu_tab_ranking");

                        // Only left (3) and right (4) codes are put in the bundle; no center code
                        // is given for ranking.
                        fragment = new MenuPagerFragment();
                        Bundle args2 = new Bundle();
                        args2.putInt("KEY_FRAGMENT_CODE_LEFT", 3);
                        args2.putInt("KEY_FRAGMENT_CODE_RIGHT", 4);
                        fragment.setArguments(args2);
                        getSupportFragmentManager().beginTransaction().replace(R.id.container_activity_top, fragment).commit();
                        break;
                    case R.id.grandmenu_checkin://チェックイン
                        AppUtils.trackContentSelect(TopActivity.this, "checkin", "tap", "menu_tab_checkin");

                        // Checkin and shopping fragments are created without arguments.
                        fragment = new CheckinFragment();
                        getSupportFragmentManager().beginTransaction().replace(R.id.container_activity_top, fragment).commit();
                        break;
                    case R.id.grandmenu_shopping://ショッピング
                        AppUtils.trackContentSelect(TopActivity.this, "shopping", "tap", "menu_tab_shopping");
                        fragment = new ShoppingFragment();
                        getSupportFragmentManager().beginTransaction().replace(R.id.container_activity_top, fragment).commit();
                        break;
                    default:
                        break;
                }

            }
        });

        // Before Android O there is no TextView autosizing (addMenuItem uses it on O and later),
        // so the two labels are sized by hand here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // TextViewを取得してフォントサイズを指定
            TextView faqTop1 = findViewById(R.id.top_faq1);
            TextView faqTop2 = findViewById(R.id.top_faq2);
            // pxからspへ変換する
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // getTextSize is in pixels, so dividing by scaledDensity gives sp, matching
            // COMPLEX_UNIT_SP below.
            float faqTop1Size = faqTop1.getTextSize() / dm.scaledDensity;
            float faqTopSize = AppUtils.fitTextSize(this, 14, faqTop1) / dm.scaledDensity;
            float faqTop2Size = AppUtils.fitTextSize(this, 12, faqTop2) / dm.scaledDensity;
            // Each label gets the smaller of its current size and its fitted size, and faq2 is
            // also capped by faq1's current size. Example: faq1 at 14sp, fits of 12sp and 11sp
            // give faq1 12sp and faq2 11sp.
            faqTop1.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.min(faqTop1Size, faqTopSize));
            faqTop2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.min(faqTop1Size, faqTop2Size));
        }
        // This activity isn't finished, so it stays below RegisterActivity and resumes when that
        // returns.
        if (!AppUtils.getBooleanPref(this, "SP_SETUP_DONE", false)) {
            // セットアップ未完了の場合はRegisterActivityを起動
            Intent intent = new Intent(this, RegisterActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 comes from the setting_1 and other_5 items' startActivityForResult. Result
        // 201 (the account was closed) closes this activity and removes the task from recents.
        if (requestCode == 2) {
            if (resultCode == 201) {
                finishAndRemoveTask();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first pops a fragment, then closes an open drawer, and only when neither applies
        // asks before leaving.
        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
            // バックスタックにFragmentがある場合はFragmentをPop
            getSupportFragmentManager().popBackStack();
        } else if (drawerLayout.isDrawerOpen(leftDrawer)) {
            // サイドメニューが開いている場合はメニューをクローズ
            drawerLayout.closeDrawer(leftDrawer);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(TopActivity.this);
            builder.setTitle("確認");
            builder.setMessage("アプリを終了してもよろしいですか？");
            builder.setPositiveButton("終了する", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The positive button finishes this activity; the negative one only closes the
                    // dialog.
                    finish();
                }
            });
            builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        TextView textView = new TextView(this);
        textView.setText(R.string.ext_browser_dialog_message);
        textView.setPadding(30, 80, 30, 80);
        textView.setGravity(Gravity.CENTER);
        // Each modal case sends a KEY_MODE integer to ModalActivity. The slide-up animation is
        // applied right after startActivity, since overridePendingTransition acts on the
        // transition just started.
        switch (v.getId()) {
            case R.id.layout_sidemenu_about_1:
                intent = new Intent(this, ModalActivity.class);
                intent.putExtra("KEY_MODE", 40);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);
                break;
            case R.id.layout_sidemenu_about_2://プレミアムサービス
                AppUtils.trackContentSelect(this, "premium_service", "tap", null);
                // The URL is opened directly through BrowserLauncher.openUrl, with false as the
                // last argument as in every call here.
                BrowserLauncher.openUrl(context, "https://www.shop-portal.example/onelumine/premium/?utm_source=appmenu&utm_medium=app&utm_campaign=ps", false);
                break;
            case R.id.layout_sidemenu_about_3:
                intent = new Intent(this, ModalActivity.class);
                intent.putExtra("KEY_MODE", 41);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);
                ;
                break;
            case R.id.layout_sidemenu_about_4:
                intent = new Intent(this, ModalActivity.class);
                intent.putExtra("KEY_MODE", 42);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);
                ;
                break;
            case R.id.layout_sidemenu_card_1://カードとは？
                AppUtils.trackContentSelect(this, "lumine_card", "tap", null);
                BrowserLauncher.openUrl(context, "https://www.shop-portal.example/card/", false);
                break;
            case R.id.layout_sidemenu_card_2://カードの入会申込
                AppUtils.trackContentSelect(this, "lumine_card_apply", "tap", null);
                // The card application, preferential service and card detail entries go through
                // showExternalBrowserDialog rather than openUrl.
                BrowserLauncher.showExternalBrowserDialog(context, "https://www.spiral-aff.jp/aclk?prid=3049&aspid=TGX&linkid=8000&mid=373.4909", false);
                break;
            case R.id.layout_sidemenu_card_3://カード 優待サービス
                AppUtils.trackContentSelect(this, "lumine_card_preferential_service", "tap", null);
                BrowserLauncher.showExternalBrowserDialog(context, "https://sp.club-off.com/shopportal/apps/top/fftop_main.cfm?utm_source=shopportal&utm_medium=app&utm_campaign=20200101&utm_content=sidemenu", false);
                break;
            case R.id.layout_sidemenu_card_4://カード詳細
                AppUtils.trackContentSelect(this, "lumine_card_detail", "tap", null);
                BrowserLauncher.showExternalBrowserDialog(context, "https://viewsnet.jp/sp/S0100/S0100_001.aspx?LoginType=ServiceID", false);
                break;
            case R.id.layout_sidemenu_card_5://カードポイント
                AppUtils.trackContentSelect(this, "lumine_card_point", "tap", null);
                BrowserLauncher.openUrl(context, "https://www.shop-portal.example/sp/card/#reason02_1", false);
                break;
            case R.id.layout_sidemenu_web_payment_1://ウェブ決済
                intent = new Intent(this, ModalActivity.class);
                intent.putExtra("KEY_MODE", 51);
                // Unlike most modal cases, this one also passes a URL, a title from resources and
                // the always-close flag.
                intent.putExtra("KEY_URL", "https://www.shop-portal.example/webpay/");
                intent.putExtra("KEY_TITLE", getString(R.string.sidemenu_web_payment_1));
                intent.putExtra("KEY_ALWAYS_CLOSE_ENABLE", true);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);
                break;
            case R.id.layout_sidemenu_web_payment_2:
                intent = new Intent(this, ModalActivity.class);
                intent.putExtra("KEY_MODE", 80);
                // Besides the mode, this case sets an exit animation value of 1.
                intent.putExtra("KEY_EXIT_ANIMATION", 1);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);
                break;
            case R.id.layout_sidemenu_web_payment_3:
                intent = new Intent(this, ModalActivity.class);
                intent.putExtra("KEY_MODE", 70);
                // Mode 70 is paired with order mode 2.
                intent.putExtra("KEY_ORDER_MODE", 2);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);
                break;
            case R.id.layout_sidemenu_web_payment_4:
                intent = new Intent(this, ModalActivity.class);
                intent.putExtra("KEY_MODE", 84);
                // Mode 84 is paired with a next transition page id of 99999.
                intent.putExtra("KEY_NEXT_TRANSITION_PAGE_ID", 99999);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);
                break;
            case R.id.layout_sidemenu_web_1://公式ウェブサイト
                AppUtils.trackContentSelect(this, "lumine_top", "tap", null);
                BrowserLauncher.openUrl(context, "https://www.shop-portal.example/sp/", false);
                break;
            case R.id.layout_sidemenu_web_2://ショップ検索
                AppUtils.trackContentSelect(this, "search_shop", "tap", null);
                BrowserLauncher.openUrl(context, "https://www.shop-portal.example/gloabal_search/search/", false);
                break;
            case R.id.layout_sidemenu_web_3:
                AppUtils.trackContentSelect(this, "ilumine", "tap", null);
                BrowserLauncher.openUrl(context, "https://magazine.shop-portal.example/?utm_source=omniapp&utm_medium=app&utm_campaign=ShopPortal&utm_content=menu", false);
                break;
            case R.id.layout_sidemenu_other_1:
                intent = new Intent(this, ModalActivity.class);
                intent.putExtra("KEY_MODE", 47);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);
                break;
            case R.id.layout_sidemenu_other_2://お知らせ
                AppUtils.trackContentSelect(this, "lumine_info", "tap", null);
                BrowserLauncher.openUrl(context, "https://www.shop-portal.example/info/?mansion_id=96", false);
                break;
            case R.id.layout_sidemenu_other_3:
                intent = new Intent(this, ModalActivity.class);
                intent.putExtra("KEY_MODE", 49);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);
                break;
            case R.id.layout_sidemenu_other_4:
                intent = new Intent(this, ModalActivity.class);
                intent.putExtra("KEY_MODE", 50);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);
                break;

            case R.id.layout_sidemenu_other_5:
                intent = new Intent(this, ModalActivity.class);
                intent.putExtra("KEY_MODE", 16);
                // Request code 2 is checked in onActivityResult.
                startActivityForResult(intent, 2);
                overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);
                break;

            case R.id.layout_sidemenu_setting_1:
                intent = new Intent(this, ModalActivity.class);
                intent.putExtra("KEY_MODE", 43);
                // Shares request code 2 with other_5, so its result is also handled by
                // onActivityResult.
                startActivityForResult(intent, 2);
                overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);
                break;
            case R.id.layout_sidemenu_setting_2:
                intent = new Intent(this, ModalActivity.class);
                intent.putExtra("KEY_MODE", 48);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);
                break;
            case R.id.layout_sidemenu_setting_3://チュートリアル
                intent = new Intent(this, ModalActivity.class);
                intent.putExtra("KEY_MODE", 46);
                // Passes false for the tutorial-process flag when the tutorial is opened from the
                // menu.
                intent.putExtra("KEY_IS_TUTORIAL_PROCESS",false);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);
                break;
            case R.id.layout_sidemenu_setting_4:
                intent = new Intent(this, ModalActivity.class);
                intent.putExtra("KEY_MODE", 45);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);
                break;
            case R.id.layout_sidemenu_setting_5:
                intent = new Intent(this, ModalActivity.class);
                intent.putExtra("KEY_MODE", 44);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);
                break;
            case R.id.layout_sidemenu_setting_6:
                intent = new Intent(this, ModalActivity.class);
                intent.putExtra("KEY_MODE", 52);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);

                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        // プログレスバーが出ている場合は強制的に消す
        if (progressDialog != null && progressDialog.isShowing()) {
            // Dismissed before super.onPause so the dialog window doesn't outlive the activity's
            // visible state.
            progressDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on every resume because RegisterActivity may have completed setup since
        // onCreate ran.
        boolean setupDone = AppUtils.getBooleanPref(this, "SP_SETUP_DONE", false);
        // メニューはセットアップ完了したときのみ更新
        if (setupDone) loadMenuList();
        if (setupDone && !loaded) {
            // マイページ遷移は１回だけにする
            loaded = true;
            // This branch runs at most once per activity instance: it installs the mypage fragment
            // and loads user info for analytics.
            final FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.replace(R.id.container_activity_top, new MypageFragment());
            tx.commit();
            loadUserInfo();
        } else if (setupDone && loaded &&
                (((LumineApplication) getApplication()).noticeId != null
                        || ((LumineApplication) getApplication()).browserUrl != null
                        || ((LumineApplication) getApplication()).historyRequested
                        || ((LumineApplication) getApplication()).staffNoticeRequested
                        || ((LumineApplication) getApplication()).ticketListRequested
                        || ((LumineApplication) getApplication()).questionnaireId != null)
        ) {
            // 保留中の遷移要求がある場合はマイページタブを押下する
            View target = findViewById(R.id.grandmenu_mypage);
            // The click goes to the mypage tab's listener, which only replaces the fragment when
            // tabChanged is set.
            if (target != null) target.performClick();
        }
        // The pending URL opens once in the web modal with header and close enabled. It is set to
        // null afterward so the next resume doesn't open it again.
        if (setupDone && ((LumineApplication) getApplication()).pendingUrl != null) {
            Intent intent = new Intent(this, ModalActivity.class);
            intent.putExtra("KEY_MODE", 51);
            intent.putExtra("KEY_URL", ((LumineApplication) getApplication()).pendingUrl);
            intent.putExtra("KEY_ALWAYS_CLOSE_ENABLE", true);
            intent.putExtra("KEY_INCLUDE_HEADER", true);
            startActivity(intent);
            overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);
            ((LumineApplication) getApplication()).pendingUrl = null;
        }
        // UUIDが変わった場合は表示中のFragmentを再生成して置き換える
        try {
            String uuid = AppUtils.getUuid(this);
            if (lastUuid != null && !lastUuid.equals(uuid)) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                // Only the first fragment in getFragments is rebuilt, and by class name, so any
                // fragment state or arguments it had are lost.
                List<Fragment> fragmentList = fragmentManager.getFragments();
                Fragment replaceFragment;
                if (fragmentList != null && fragmentList.size() > 0) {
                    replaceFragment = fragmentList.get(0);
                    String replaceName = replaceFragment.getClass().getName();
                    Fragment fragment = Fragment.instantiate(this.getApplicationContext(), replaceName, null); // 一番下にあるフラグメントを再生成して置き換える
                    // A MenuPagerFragment gets fragmentArgs only when they are non-null; otherwise
                    // it starts with no arguments, like every other class here.
                    if (replaceName.equals(MenuPagerFragment.class.getName()) && fragmentArgs != null) {
                        Bundle args = new Bundle();
                        args = fragmentArgs;
                        fragment.setArguments(args);
                    }
                    fragmentManager.beginTransaction().replace(R.id.container_activity_top, fragment).commit();
                }
            }
            // Updated whether or not a replacement happened, so the same UUID on the next resume
            // triggers nothing.
            lastUuid = uuid;
        } catch (Exception ex) {
            // Any failure while reading the UUID or rebuilding is printed and swallowed, so
            // onResume completes.
            ex.printStackTrace();
        }
    }

    /**
     * サイドメニューの追加項目を1件追加する.
     * title_flagが1の場合は見出し、それ以外はタップ可能な項目を追加する.
     */
    private void addMenuItem(JSONObject menuItem) {
        // optInt yields 0 for a missing key, so an entry without title_flag becomes a tappable
        // row.
        int titleFlag = menuItem.optInt("title_flag");
        final String menuName = menuItem.optString("menu_name");
        // An entry with display_order 99 adds no view and leaves hasAddedItem false, so
        // loadMenuList adds no divider after it.
        if (menuItem.optInt("display_order") == 99) {
            return;
        }
        if (titleFlag == 1) {
            TextView titleView = new TextView(context);
            // Headers are 24dp tall rows spanning the drawer width.
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) AppUtils.dpToPx(context, 24.0f));
            Resources resources = getResources();
            int backgroundColor = resources.getColor(R.color.dark_gray);
            int textColor = resources.getColor(R.color.white);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On O and later the header text shrinks between 8sp and 14sp in 1sp steps to fit
                // one line; earlier versions use a fixed 14sp.
                titleView.setAutoSizeTextTypeUniformWithConfiguration(8, 14, 1, TypedValue.COMPLEX_UNIT_SP);
            } else {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
            }
            titleView.setLayoutParams(titleParams);
            titleView.setPadding((int) AppUtils.dpToPx(context, 8.0f), 0, 0, 0);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setTextColor(textColor);
            titleView.setMaxLines(1);
            titleView.setText(menuName);
            titleView.setBackgroundColor(backgroundColor);
            additionalLayout.addView(titleView);
            // Marks that a view was added so the caller may place a divider after it.
            hasAddedItem = true;
        } else {
            // Both values are captured as finals for the click listener; a missing page_url gives
            // an empty string and a missing flag gives 0.
            final int extBrowserFlag = menuItem.optInt("ext_browser_flag");
            final String pageUrl = menuItem.optString("page_url");
            LinearLayout itemLayout = new LinearLayout(context);
            TextView nameView = new TextView(context);
            ImageView arrowView = new ImageView(context);
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) AppUtils.dpToPx(context, 50.0f));
            // Width 0 with weight 1 lets the name take all space left over by the 9x15dp arrow and
            // the margins.
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams((int) AppUtils.dpToPx(context, 0.0f), LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams((int) AppUtils.dpToPx(context, 9.0f),
                    (int) AppUtils.dpToPx(context, 15.0f));
            itemLayout.setLayoutParams(itemParams);
            itemLayout.setOrientation(LinearLayout.HORIZONTAL);
            itemLayout.setGravity(Gravity.CENTER_VERTICAL);
            itemLayout.setClickable(true);
            itemLayout.setBackgroundResource(R.drawable.button_rect_white);
            nameParams.weight = 1.0f;
            nameParams.leftMargin = (int) AppUtils.dpToPx(context, 16.0f);
            nameView.setLayoutParams(nameParams);
            nameView.setMaxLines(1);
            nameView.setText(menuName);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
            itemLayout.addView(nameView);
            arrowParams.rightMargin = (int) AppUtils.dpToPx(context, 10.0f);
            arrowView.setLayoutParams(arrowParams);
            arrowView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            arrowView.setBackgroundResource(R.drawable.arrow_gray);
            itemLayout.addView(arrowView);
            additionalLayout.addView(itemLayout);
            hasAddedItem = true;
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flag 1 opens the URL in the browser; any other value, including a missing
                    // flag, opens it in the modal with mode 51.
                    if (extBrowserFlag == 1) {
                        BrowserLauncher.openUrl(context, pageUrl, false);
                    } else {
                        Intent intent = new Intent(context, ModalActivity.class);
                        intent.putExtra("KEY_MODE", 51);
                        intent.putExtra("KEY_URL", pageUrl);
                        // The server's menu name doubles as the modal title, with the link title
                        // flag off.
                        intent.putExtra("KEY_TITLE", menuName);
                        intent.putExtra("KEY_LINK_TITLE", false);
                        intent.putExtra("KEY_ALWAYS_CLOSE_ENABLE", true);
                        intent.putExtra("KEY_INCLUDE_HEADER", true);
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);
                    }
                }
            });
        }
    }

    /**
     * メニューリスト API
     * 成功時はサイドメニューの追加項目を作り直す.
     */
    private void loadMenuList() {
        // The UUID and access token are read once when the request is built, not when it is sent.
        final Map<String, String> headerMap = new HashMap<>();
        headerMap.put("x-uuid", AppUtils.getUuid(context));
        headerMap.put("x-access-token", AppUtils.getAccessToken(context));
        // The body is always an empty JSON object, sent as the "data" form parameter.
        final JSONObject postObj = new JSONObject();

        RequestManager.getInstance(context).addRequest(new StringRequest(Request.Method.POST, "https://api.shop-portal.example/user2/menu_list", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.logDebug("volleySuccess", "URL=https://api.shop-portal.example/user2/menu_list");
                LogUtil.logDebug("response", response);
                try {
                    JSONObject json = new JSONObject(response);
                    // A response without return_info or status_code throws JSONException and ends
                    // in the network error path.
                    int statusCode = json.getJSONObject("return_info").getInt("status_code");
                    if (statusCode == 2000) {
                        JSONArray menuArray = json.optJSONArray("app_menu_master");
                        if (menuArray != null && menuArray.length() >= 1) {
                            // Old entries are removed first, so repeated resumes replace the list
                            // instead of appending to it.
                            additionalLayout.removeAllViewsInLayout();
                            additionalLayout.setVisibility(View.VISIBLE);
                            for (int i = 0; i < menuArray.length(); i++) {
                                JSONObject menuItem = menuArray.getJSONObject(i);
                                // Reset before each entry so the divider check sees only this
                                // entry's result.
                                hasAddedItem = false;
                                addMenuItem(menuItem);
                                // 最後の項目以外は区切り線を入れる
                                if (i != menuArray.length() - 1 && hasAddedItem) {
                                    View divider = new View(context);
                                    divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                            (int) AppUtils.dpToPx(context, 1.0f)));
                                    divider.setBackgroundColor(Color.parseColor("#cccccc"));
                                    additionalLayout.addView(divider);
                                }
                            }
                        } else {
                            // An empty or missing app_menu_master hides the whole additional
                            // section.
                            additionalLayout.removeAllViewsInLayout();
                            additionalLayout.setVisibility(View.GONE);
                        }
                    } else if (statusCode != 5031) {
                        LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                        String errorTitle = json.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                        String errorMessage = json.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                        AppUtils.showAlertDialog(context, errorTitle, errorMessage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON and missing required keys show the same network error as a
                    // failed request.
                    AppUtils.showNetworkError(context);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("volleyError", "URL=https://api.shop-portal.example/user2/menu_list");
                AppUtils.showNetworkError(context);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The default headers are added first, so the UUID and token entries override any
                // matching keys.
                params.putAll(super.getHeaders());
                params.putAll(headerMap);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("data", postObj.toString());
                return params;
            }
        });
    }

    /**
     * ユーザ情報 API
     * 成功時はユーザ属性を分析用プロパティに設定する.
     */
    private void loadUserInfo() {
        // The UUID property is blanked before the request and set again only on a 2000 response,
        // so failures leave it empty.
        Analytics.getInstance().setUserProperty("user_uuid", "");

        final Map<String, String> headerMap = new HashMap<>();
        headerMap.put("x-uuid", AppUtils.getUuid(TopActivity.this));
        headerMap.put("x-access-token", AppUtils.getAccessToken(TopActivity.this));
        final JSONObject postObj = new JSONObject();
        final Context context = this;

        RequestManager.getInstance(this).addRequest(new StringRequest(Request.Method.POST, "https://api.shop-portal.example/user/info2", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.logDebug("volleySuccess", "URL=https://api.shop-portal.example/user/info2");
                LogUtil.logDebug("response", response);
                try {
                    JSONObject json = new JSONObject(response);
                    JSONObject infoJson = json.getJSONObject("return_info");
                    int statusCode = infoJson.getInt("status_code");
                    if (statusCode == 2000) {
                        JSONObject userMaster = json.getJSONObject("user_master");
                        // getString throws if birthday is missing, but an empty value just skips
                        // month and age.
                        if (!userMaster.getString("birthday").isEmpty()) {
                            long birthday = AppUtils.parseIsoDateTimeJst(userMaster.getString("birthday"));
                            Calendar calendar = Calendar.getInstance(); //端末に設定された日時を取得し、月を取得・加工
                            Date date = new Date(birthday);
                            calendar.setTime(date);
                            // Calendar.MONTH is zero-based, so a birthday in April gives 3 + 1 =
                            // 4. The month comes from the device's default time zone, applied to
                            // the millisecond value parsed here.
                            long birthMonth = calendar.get(Calendar.MONTH) + 1;
                            Analytics.getInstance().setUserProperty("BirthMonth", birthMonth + "");
                            long age = AppUtils.calculateAge(birthday);
                            Analytics.getInstance().setUserProperty("Age", age + "");
                        }
                        // Gender is set only for the two known sex values; any other sex_type
                        // leaves the property unchanged.
                        if (userMaster.getInt("sex_type") == Sex.SEX_MAN.getValue()) {
                            Analytics.getInstance().setUserProperty("Gender", Sex.SEX_MAN.getValue() + "");
                        } else if (userMaster.getInt("sex_type") == Sex.SEX_WOMAN.getValue()) {
                            Analytics.getInstance().setUserProperty("Gender", Sex.SEX_WOMAN.getValue() + "");
                        }
                        // The UUID is read again here, when the response arrives, not taken from
                        // the request headers.
                        String uuid = AppUtils.getUuid(context);
                        Analytics.getInstance().setUserProperty("user_uuid", uuid);

                    } else if (statusCode != 5031) {
                        LogUtil.logDebug("statusCode", String.valueOf(statusCode));
                        String errorTitle = json.getJSONObject("return_info").getJSONObject("display_error").getString("title");
                        String errorMessage = json.getJSONObject("return_info").getJSONObject("display_error").getString("message");
                        AppUtils.showAlertDialog(context, errorTitle, errorMessage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showNetworkError(context);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("volleyError", "URL=https://api.shop-portal.example/user/info2");
                AppUtils.showNetworkError(context);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.putAll(super.getHeaders());
                params.putAll(headerMap);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("data", postObj.toString());
                return params;
            }
        });
    }

    // サイドメニューの開閉
    public void toggleLeftDrawer() {
        // Opens the left drawer when it is closed and closes it when it is open.
        if (drawerLayout.isDrawerOpen(leftDrawer)) {
            drawerLayout.closeDrawer(leftDrawer);
        } else {
            drawerLayout.openDrawer(leftDrawer);
        }
    }

    // マイページタブを選択
    public void selectMypageTab() {
        if (grandMenuGroup.getCheckedRadioButtonId() != R.id.grandmenu_mypage) {
            // check fires onCheckedChanged, which sets tabChanged and reaches the default branch.
            // The fragment is then installed here and tabChanged cleared, so a later tap on mypage
            // doesn't reload it.
            grandMenuGroup.check(R.id.grandmenu_mypage);
            getSupportFragmentManager().beginTransaction().replace(R.id.container_activity_top, new MypageFragment()).commit();
            tabChanged = false;
        } else {
            // 既に選択されている場合は直接Fragmentを表示
            getSupportFragmentManager().beginTransaction().replace(R.id.container_activity_top, new MypageFragment()).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // パーミッション確認済みかどうかの状態を保存
        outState.putBoolean("mIsCheckedPermission", this.isCheckedPermission);
    }
}
