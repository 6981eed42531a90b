/*
 * Shows the page passed as KEY_EVENT_URL in a WebView with back, forward and reload buttons, and
 * slides the host's tab bar out or in with the vertical swipe direction. onCreateView installs a
 * WebViewClient, turns on cookies, JavaScript, zoom and DOM storage, extends the user agent and
 * then loads the URL. The client keeps the back and forward buttons enabled only when history
 * allows, and hands tel:, mailto: and app-scheme links to other activities as intents. Tab bar
 * changes go to the MenuPagerFragment set through setCallback; with no callback, touches and page
 * loads leave the bar alone.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Space;

import app.util.AppUtils;

import jp.ne.brinonex.R;

// 共通HTMLページ表示フラグメント
public class EventFragment extends BaseFragment {

    private WebView webView;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private Context context;
    private LayoutInflater layoutInflater;
    private String eventUrl;
    private View rootView;
    /**
     * Y of the last DOWN or UP event; the listener measures each swipe from this point.
     */
    private float lastTouchY = 0.0f;
    /**
     * May stay null; every use checks it first.
     */
    private MenuPagerFragment callback;

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The listener returns false, so the WebView still receives each event and scrolls
            // normally; this only watches the gesture.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                lastTouchY = event.getY();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // The density is multiplied before the cast. At density 2.75 the
                // threshold is 27 px, and at 1.5 it is 15 px.
                int scrollDistance = (int)(getResources().getDisplayMetrics().density * 10);
                // A negative difference means the finger moved up. At density 2.0 the threshold is
                // 20 px, so a drag from y 500 to 460 gives -40 and hides the bar, while a drag to
                // 490 gives -10 and changes nothing.
                if (event.getY() - lastTouchY < -scrollDistance) {
                    // スクロールアップ：ボトムバー隠す
                    if (null != callback) {
                        ((Space) rootView.findViewById(R.id.space)).setVisibility(View.GONE);
                        // The Space is hidden together with the bar, so both change in the same
                        // direction.
                        callback.animateTabBarOut();
                    }
                } else if (event.getY() - lastTouchY > scrollDistance) {
                    // スクロールダウン：ボトムバー表示
                    if (null != callback) {
                        ((Space) rootView.findViewById(R.id.space)).setVisibility(View.VISIBLE);
                        callback.animateTabBarIn();
                    }
                }
                // Reset on UP too, so the next gesture is measured from where this one ended.
                lastTouchY = event.getY();
            }
            return false;
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Must be called for the tab bar to react; without it, the swipe and page-finish handlers do
     * nothing to the bar.
     */
    public void setCallback(MenuPagerFragment menuPagerFragment) {
    	this.callback = menuPagerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_event, container, false);
        layoutInflater = inflater;

        //表示するURLの取得
        Bundle arg = getArguments();
        // With no argument, eventUrl keeps its earlier value, which is null on a fresh fragment.
        if(null != arg && arg.containsKey("KEY_EVENT_URL")){
            eventUrl = arg.getString("KEY_EVENT_URL");
        }

        webView = (WebView) rootView.findViewById(R.id.webView);
        backButton = (ImageButton) rootView.findViewById(R.id.button_web_back);
        forwardButton = (ImageButton) rootView.findViewById(R.id.button_web_forward);
        ImageButton reloadButton = (ImageButton) rootView.findViewById(R.id.button_web_reload);
        // The button states are refreshed both when a load starts and when it finishes, since the
        // history can change between the two.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // 各ボタン(戻る,進む)の有効/無効
                backButton.setEnabled(view.canGoBack());
                forwardButton.setEnabled(view.canGoForward());
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // Writes cookies from memory to persistent storage after each page loads.
                CookieManager.getInstance().flush();

                // 各ボタン(戻る,進む)の有効/無効
                backButton.setEnabled(view.canGoBack());
                forwardButton.setEnabled(view.canGoForward());

                if (null != callback) {
                    // Each finished load brings the tab bar back, even if a swipe had hidden it.
                    callback.animateTabBarIn();
                }
            }
            @SuppressLint("NewApi")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL itself. The tel: and
                // mailto: branches return true even when no app can handle the intent, so such a
                // link does nothing.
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
                // Unlike the two branches above, this one starts the intent from the WebView's
                // context.
                if (AppUtils.isAppSchemeUrl(url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // This one starts from the WebView's context rather than through startActivity.
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                // All other URLs load inside the WebView.
                return false;
            }

            @SuppressLint("NewApi")
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Every HTTP auth challenge is refused without prompting, so the page gets the
                // server's auth failure.
                handler.cancel();
            }
        });

        //CookieManagerの設定/追加
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are allowed per WebView, so this applies only to this one.
        cookieManager.setAcceptThirdPartyCookies(webView,true);


        // ------------------------------------
        //WebViewの設定
        webView.getSettings().setBlockNetworkImage(false);//画像読み込み許可
        webView.getSettings().setJavaScriptEnabled(true);//JavaScript有効
        //拡大縮小設定
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false); // ズームボタンを表示しない
        //DOMの読み込み許可(DOMストレージ)
        webView.getSettings().setDomStorageEnabled(true);
        // Compatibility mode lets an HTTPS page load some HTTP resources, as the platform decides.
        allowMixedContent(webView);//HTTPSページ内のHTTP画像等(スクリプト以外)の読み込み許可

        // ------------------------------------


        String useragent = webView.getSettings().getUserAgentString();
        // The user agent is extended rather than replaced, keeping the default string as its base.
        webView.getSettings().setUserAgentString( AppUtils.appendNobioauthPath(useragent));
        //イベント・クーポンHTMLをWebViewで開く
        webView.loadUrl(eventUrl);

        // スクロール方向でカテゴリタブを隠す
        webView.setOnTouchListener(touchListener);

        // 戻るボタンのタッチリスナー
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These guards match the enabled states the client sets.
                if (webView.canGoBack())
                    webView.goBack();
            }
        });

        // 進むボタンのタッチリスナー
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward())
                    webView.goForward();
            }
        });

        // リロードボタンのタッチリスナー
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });

        return rootView;
    }

    @SuppressLint("NewApi")
    private void allowMixedContent(WebView webView)
    {
        // Kept in its own method so the NewApi lint suppression covers only this one call.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }
}
