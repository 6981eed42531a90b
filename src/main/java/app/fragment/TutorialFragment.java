/*
 * Runs a four-page tutorial in a ViewPager. Each page inflates its layout from layoutIds and loads
 * the entry at the same index of pageUrls in its WebView, so the two arrays are paired by position
 * and getCount follows layoutIds. Page selection reports an analytics event through
 * AppUtils.trackContentSelect; the first page is reported once in onCreateView. Each page's next
 * button advances the pager, and on the last page it replaces the register container with
 * RegisterFragment on the back stack.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.AppUtils;

import jp.ne.brinonex.R;

/**
 * チュートリアルを表示するフラグメント
 */
public class TutorialFragment extends BaseFragment {

    /**
     * Its length sets the page count, so pageUrls needs at least this many entries to avoid an
     * index error in instantiateItem.
     */
    private final int[] layoutIds = {
            R.layout.fragment_tutorial1,
            R.layout.fragment_tutorial2,
            R.layout.fragment_tutorial3,
            R.layout.fragment_tutorial4
    };

    private final String[] pageUrls = {
            "https://assets.example/tutorial/tutorial1.html",
            "https://assets.example/tutorial/tutorial2.html",
            "https://assets.example/tutorial/tutorial3.html",
            "https://assets.example/tutorial/tutorial4.html",
    };
    private Context context;
    private ViewPager viewPager;

    /**
     * Fragments are re-created through a public no-argument constructor, so this must stay.
     */
    public TutorialFragment() {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_tutorial, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.viewpager_tutorial);

        // 保持するページ数
        viewPager.setOffscreenPageLimit(7);
        // With the page limit of 7 set just above, all four pages stay in range of any current
        // page, so swiping does not destroy their WebViews or reload them.
        TutorialPagerAdapter adapter = new TutorialPagerAdapter(context);
        viewPager.setAdapter( adapter );

        // Sent here because onPageSelected is not called for the initial page 0.
        AppUtils.trackContentSelect(context,"tutorial","screen","tutorial1");

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            /**
             * ページスクロールイベント
             * @param position  現在選択されているページ番号
             * @param positionOffset  1ページの中でどのくらい動いたか（小数）
             * @param positionOffsetPixels  1ページの中でどのくらい動いたか（ピクセル）
             */
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            /**
             * ページ選択イベント
             * @param position  現在選択されているページ番号
             */
            @Override
            public void onPageSelected(int position) {
                // Each position maps to one event name; position 3 also sends tutorial_all, and
                // any position above 3 sends nothing.
                switch (position){
                    case 0:
                        AppUtils.trackContentSelect(context,"tutorial","screen","tutorial1");
                        break;
                    case 1:
                        AppUtils.trackContentSelect(context,"tutorial","screen","tutorial2");
                        break;
                    case 2:
                        AppUtils.trackContentSelect(context,"tutorial","screen","tutorial3");
                        break;
                    case 3:
                        AppUtils.trackContentSelect(context,"tutorial","screen","tutorial4");
                        AppUtils.trackContentSelect(context,"tutorial","screen","tutorial_all");
                        break;
                    default:
                        break;
                }
            }

            /**
             * ページスクロール状態変更イベント
             * @param i スクロール状態
             */
            @Override
            public void onPageScrollStateChanged(int i) {}
        });

        return view;
    }

    /**
     * ページ表示用WebViewのControllerAdapter
     */
    public class TutorialPagerAdapter extends PagerAdapter {

        /**
         * Shadows the fragment's own context field; the adapter uses only this one, which was
         * passed in at construction.
         */
        private final Context context;

        // コンストラクタ
        public TutorialPagerAdapter(Context ctx) {
            context = ctx;
        }

        // ページ(View)の総数を返す
        @Override
        public int getCount() {
            // The count follows layoutIds: 4 pages, positions 0 to 3.
            return layoutIds.length;
        }

        // Viewの生成(ウェブページの動的生成)
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // レイアウトファイルからViewを生成
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent because the view is added to container by hand before
            // returning. destroyItem() removes that same object again.
            View view = inflater.inflate(layoutIds[position],null);

            // ウェブページ
            WebView webView = view.findViewById(R.id.webView);

            // Handles tel:, mailto: and app-scheme links the same way EventFragment does, and
            // refuses HTTP auth without a prompt.
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    if (url.startsWith("tel:")) {
                        //Dial app
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                    if (url.startsWith("mailto:")) {
                        //Mailer app
                        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        try {
                            startActivity(mail);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                    if (AppUtils.isAppSchemeUrl(url)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            view.getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                    // Other URLs, including links inside the tutorial pages, load in the same
                    // WebView.
                    return false;
                }

                @SuppressLint("NewApi")
                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                    handler.cancel();
                }

                /**
                 * WEBページ読み込み開始時のイベントリスナー
                 */
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                }

                /**
                 * WEBページ読み込み完了時のイベントリスナー
                 */
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Writes cookies to persistent storage after each page finishes.
                    CookieManager.getInstance().flush();
                }

                /**
                 * Webリソースのエラー発生時のイベントリスナー
                 */
                @SuppressLint("NewApi")
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                }
            });

            // CookieManagerの設定/追加
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView,true);

            // WebViewの設定
            webView.getSettings().setBlockNetworkImage(false);//画像読み込み許可
            webView.getSettings().setJavaScriptEnabled(true);//JavaScript有効
            //拡大縮小設定
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false); // ズームボタンを表示しない

            // ユーザーエージェント
            String useragent = webView.getSettings().getUserAgentString();

            // Appends to the default user agent rather than replacing it.
            webView.getSettings().setUserAgentString(AppUtils.appendNobioauthPath(useragent));

            // WebViewを表示
            webView.loadUrl(pageUrls[position]);

            // 次へボタンにイベントリスナーセット
            TextView skipButton = (TextView)view.findViewById(R.id.button_next);

            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // position was captured when the page was built; for example, 3 equals 4 - 1,
                    // so the last page leaves the tutorial, while page 1 smooth-scrolls to page 2.
                    if (position == layoutIds.length - 1) {
                        // Uses the parent fragment manager, so the register container must exist
                        // in the host of this fragment.
                        FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
                        //画面遷移アニメーション
                        fragmentTransaction.setCustomAnimations(R.anim.activity_slide_left_in,0,0,R.anim.activity_slide_right_out);
                        // setCustomAnimations takes enter, exit, popEnter and popExit in that
                        // order, so RegisterFragment slides in and slides out again when popped.
                        fragmentTransaction.replace(R.id.container_activity_register, new RegisterFragment());
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    } else {

                        viewPager.setCurrentItem(position + 1, true);
                    }
                }
            });

            // parentViewにviewを追加
            container.addView( view );

            // Returns the page view itself as the key object, which isViewFromObject and
            // destroyItem depend on.
            return view;

        }

        // Viewオブジェクトの破棄
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added to the container.
            container.removeView((View) object);
        }

        // Viewと生成したオブジェクトが対応しているか判定
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // An identity check is enough because each page's key object is its own view.
            return view == object;
        }

    }
}
