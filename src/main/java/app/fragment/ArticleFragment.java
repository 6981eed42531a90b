/*
 * Shows one article, passed in the fragment arguments, inside an in-app WebView with a title bar,
 * close, share and favorite buttons, and an optional back/forward/reload bar. onCreateView does
 * all the work: it sends a screen tag by category, records the article in history, configures
 * cookies and WebView settings, loads the article URL, then wires the buttons. The WebViewClient
 * keeps the back/forward buttons in step with the WebView history and sends non-web links to other
 * apps. The favorite toggle writes the article's flag, saves it, tags the change, shows a short
 * toast and then syncs it.
 */
package app.fragment;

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
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.model.Article;
import app.util.AppUtils;
import app.util.Category;
import app.widget.ToastMaker;
import jp.ne.brinonex.R;

public class ArticleFragment extends BaseFragment {

    /**
     * Kept as fields because the WebViewClient callbacks and the button listeners created in
     * onCreateView read them after that method returns.
     */
    private WebView webView;
    private ImageButton backButton;
    private ImageButton forwardButton;

    /**
     * Taken from getActivity() when the view is created, and shared by the tracking, share,
     * history and favorite calls.
     */
    private Context context;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Assumes the fragment is attached, since getActivity() would otherwise give null to every
        // later call that uses context.
        context = getActivity();
        View v = inflater.inflate(R.layout.fragment_article, container, false);

        final LinearLayout webViewControllerLayout = (LinearLayout) v.findViewById(R.id.webview_controller);
        backButton = (ImageButton) v.findViewById(R.id.button_web_back);
        forwardButton = (ImageButton) v.findViewById(R.id.button_web_forward);
        final ImageButton reloadButton = (ImageButton) v.findViewById(R.id.button_web_reload);

        // The arguments must exist and hold an Article under "KEY_PARCELABLE"; without them the
        // category switch below throws at once.
        final Bundle arguments = getArguments();
        final Article article = (Article) arguments.getParcelable("KEY_PARCELABLE");
        // The controller bar stays as the layout defines it unless the caller sets this flag to
        // true.
        if (arguments.getBoolean("KEY_DISPLAY_WEBVIEW_CONTROLLER", false)) {
            webViewControllerLayout.setVisibility(View.VISIBLE);
        }

        // 分析タグ
        switch (article.category) {
            case CATEGORY_NEWS: // ニュース
            case CATEGORY_SHOP_NEWS:
            case CATEGORY_LUMINE_NEWS:
                AppUtils.trackContentSelect(context, "news_detail", "screen", null);
                break;
            case CATEGORY_BLOG: // ブログ
                AppUtils.trackContentSelect(context, "shop_sns_blog_detail", "screen", null);
                break;
            case CATEGORY_INSTAGRAM: // Instagram
                AppUtils.trackContentSelect(context, "shop_sns_instagram_detail", "screen", null);
                break;
            case CATEGORY_DAILY_COORDINATE: // 毎日のコーディネート
                AppUtils.trackContentSelect(context, "coordinate_daily_detail", "screen", null);
                break;
            case CATEGORY_COORDINATE: //スタッフさんのコーディネート
                AppUtils.trackContentSelect(context, "coordinate_staff_detail", "screen", null);
                break;
        }
        // Runs on each onCreateView call, so a recreated view records the article again.
        Article.addToHistory(context, article);

        final TextView textviewTitle = (TextView) v.findViewById(R.id.textview_title);
        final TextView closeButton = (TextView) v.findViewById(R.id.button_back);
        ImageView shareButton = (ImageView) v.findViewById(R.id.button_share);
        webView = (WebView) v.findViewById(R.id.webview);
        final ToggleButton favoriteButton = (ToggleButton) v.findViewById(R.id.button_add_favorite);

        textviewTitle.setText(article.title);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // overridePendingTransition is called right after finish() so the exit slide
                // replaces the default animation; 0 means no enter animation for the screen
                // underneath.
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Title and URL are joined with one space, e.g. title "Sale" gives "Sale "
                // followed by the URL.
                String shareText = article.title + " " + article.url;
                AppUtils.showShareDialog(context, shareText, article.url);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(final WebView view, final String url) {
                // Writes the cookies from this page to persistent storage, so they outlast the
                // process.
                CookieManager.getInstance().flush();

                // Enabled state reflects the WebView's own history, so the buttons gray out at
                // either end of it.
                backButton.setEnabled(view.canGoBack());
                forwardButton.setEnabled(view.canGoForward());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Updated here too so the buttons change as soon as a navigation begins, not only
                // when it ends.
                backButton.setEnabled(view.canGoBack());
                forwardButton.setEnabled(view.canGoForward());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // The test is case-sensitive, so a link ending in ".PDF" skips this branch and
                // loads as an ordinary web link. A matching link is percent-encoded and passed as
                // the url parameter of an external viewer URL, which opens in whatever app handles
                // it.
                if (url.endsWith(".pdf")) {
                    Uri pdfUri = Uri.parse("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url));
                    Intent intent = new Intent(Intent.ACTION_VIEW, pdfUri);
                    startActivity(intent);
                    return true;
                } else if (url.startsWith("tel:")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if (AppUtils.isAppSchemeUrl(url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if (url.startsWith("http://") || url.startsWith("https://")) {
                    // For blog and Instagram articles, a web link is blocked when the hit test
                    // reports a known type (above 0, the unknown type), i.e. the navigation
                    // follows a tap on page content; loads with no such hit result, such as
                    // redirects, still go through.
                    if ((article.category == Category.CATEGORY_BLOG
                            || article.category == Category.CATEGORY_INSTAGRAM) && view.getHitTestResult() != null
                            &&  view.getHitTestResult().getType() > 0) {
                        return true;
                    }
                } else {
                    // Any other scheme is swallowed: nothing opens and the page does not change.
                    return true;
                }

                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // HTTP authentication prompts are always refused, so pages behind such auth fail
                // to load here.
                handler.cancel();
            }

        });

        // Cookies, including third-party ones for this WebView, are enabled before loadUrl so the
        // first request already carries them.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setJavaScriptEnabled(true);
        // Overview mode with a wide viewport fits desktop-width pages to the screen; built-in zoom
        // is on but its on-screen controls are hidden, leaving pinch zoom only.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        String userAgent= webView.getSettings().getUserAgentString();
        // The user agent is changed before the first load so every request from this WebView sends
        // the modified string.
        webView.getSettings().setUserAgentString(AppUtils.appendNobioauthPath(userAgent));

        webView.loadUrl(article.url);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard makes a tap a no-op when there is no history in that direction, even
                // if the button were still enabled.
                if (webView.canGoBack()) webView.goBack();
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) webView.goForward();
            }
        });
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });

        // Set before the listener is attached, so showing the saved state does not fire the save,
        // tracking and toast below.
        favoriteButton.setChecked(article.favorite);
        favoriteButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The in-memory article is updated first so saveFavorite and syncFavorite both see
                // the new value.
                article.favorite = isChecked;
                article.saveFavorite(context);

                // Chosen by the new state: checked shows the "on" toast layout, unchecked the
                // "off" one.
                int toastLayoutId;
                if (isChecked) {
                    toastLayoutId = R.layout.toast_favorite_on;
                    // 分析タグ
                    switch (article.category) {
                        case CATEGORY_NEWS: // ニュース
                        case CATEGORY_SHOP_NEWS:
                        case CATEGORY_LUMINE_NEWS:
                            AppUtils.trackContentSelect(context, "news_detail", "tap", "001_news_fav");
                            AppUtils.trackSelectContent(context, "news_detail", "tap", "001_news_fav", String.valueOf(article.id));
                        break;
                        case CATEGORY_BLOG: // ブログ
                            AppUtils.trackContentSelect(context, "shop_sns_blog_detail", "tap", "008_shop_sns_blog_fav");
                            AppUtils.trackSelectContent(context, "shop_sns_blog_detail", "tap", "008_shop_sns_blog_fav", String.valueOf(article.id));
                        break;
                        case CATEGORY_INSTAGRAM: // Instagram
                            AppUtils.trackContentSelect(context, "shop_sns_instagram_detail", "tap", "008_shop_sns_instagram_fav");
                            AppUtils.trackSelectContent(context, "shop_sns_instagram_detail", "tap", "008_shop_sns_instagram_fav", String.valueOf(article.id));
                        break;
                        case CATEGORY_DAILY_COORDINATE: // 毎日のコーディネート
                        AppUtils.trackContentSelect(context, "coordinate_daily_detail", "tap", "009_coordinate_daily_fav");
                        AppUtils.trackSelectContent(context, "coordinate_daily_detail", "tap", "009_coordinate_daily_fav", String.valueOf(article.id));
                        break;
                        case CATEGORY_COORDINATE: //スタッフさんのコーディネート
                        AppUtils.trackContentSelect(context, "coordinate_staff_detail", "tap", "009_coordinate_staff_fav");
                        AppUtils.trackSelectContent(context, "coordinate_staff_detail", "tap", "009_coordinate_staff_fav", String.valueOf(article.id));
                        break;
                    }
                } else {
                    toastLayoutId = R.layout.toast_favorite_off;
                    // 分析タグ
                    switch (article.category) {
                        case CATEGORY_NEWS: // ニュース
                        case CATEGORY_SHOP_NEWS:
                        case CATEGORY_LUMINE_NEWS:
                            AppUtils.trackContentSelect(context, "news_detail", "tap", "001_news_fav_cancel");
                            AppUtils.trackSelectContent(context, "news_detail", "tap", "001_news_fav_cancel", String.valueOf(article.id));
                        break;
                        case CATEGORY_BLOG: // ブログ
                            AppUtils.trackContentSelect(context, "shop_sns_blog_detail", "tap", "008_shop_sns_blog_fav_cancel");
                            AppUtils.trackSelectContent(context, "shop_sns_blog_detail", "tap", "008_shop_sns_blog_fav_cancel", String.valueOf(article.id));
                        break;
                        case CATEGORY_INSTAGRAM: // Instagram
                            AppUtils.trackContentSelect(context, "shop_sns_instagram_detail", "tap", "008_shop_sns_instagram_fav_cancel");
                            AppUtils.trackSelectContent(context, "shop_sns_instagram_detail", "tap", "008_shop_sns_instagram_fav_cancel", String.valueOf(article.id));
                        break;
                        case CATEGORY_DAILY_COORDINATE: // 毎日のコーディネート
                        AppUtils.trackContentSelect(context, "coordinate_daily_detail", "tap", "009_coordinate_daily_fav_cancel");
                        AppUtils.trackSelectContent(context, "coordinate_daily_detail", "tap", "009_coordinate_daily_fav_cancel", String.valueOf(article.id));
                        break;
                        case CATEGORY_COORDINATE: //スタッフさんのコーディネート
                        AppUtils.trackContentSelect(context, "coordinate_staff_detail", "tap", "009_coordinate_staff_fav_cancel");
                        AppUtils.trackSelectContent(context, "coordinate_staff_detail", "tap", "009_coordinate_staff_fav_cancel", String.valueOf(article.id));
                        break;
                    }
                }
                // The toast lasts 800 ms.
                ToastMaker.make(context, toastLayoutId, 800L).show();

                // Runs after the local save and the toast, so the local state and feedback do not
                // wait on the sync.
                Article.syncFavorite(context, article);
            }
        });

        return v;
    }

}
