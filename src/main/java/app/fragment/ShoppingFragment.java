/*
 * Shows the shop site in a WebView with back, forward and reload buttons, a drawer menu button and
 * a cart button that opens ModalActivity. The WebViewClient keeps the back and forward buttons'
 * enabled state in step with the history and writes cookies to storage after each page. It also
 * hands tel, mailto and app-scheme links to other apps. The WebChromeClient turns JavaScript alert
 * and confirm calls into native dialogs. Cookie, JavaScript, zoom and mixed-content settings and
 * the extended user agent are all applied before loadUrl, so the first page already uses them.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

import jp.ne.brinonex.ModalActivity;
import jp.ne.brinonex.R;
import jp.ne.brinonex.TopActivity;

import app.util.AppUtils;

public class ShoppingFragment extends BaseFragment {
    private Context appContext;
    private WebView webView;
    private ImageButton backButton;
    private ImageButton forwardButton;

    @SuppressLint("NewApi")
    private void allowMixedContent(WebView wv) {
        // setMixedContentMode is an API 21 call, which is the reason the NewApi lint check is
        // suppressed. Compatibility mode lets an HTTPS page load some HTTP subresources, such as
        // images, while still blocking others.
        wv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity, used here only for the tracking calls.
        appContext = getActivity();

        View rootView = inflater.inflate(R.layout.fragment_shopping, container, false);
        AppUtils.trackContentSelect(appContext, "shopping", "screen", null);

        ImageView menuButton = (ImageView) rootView.findViewById(R.id.button_menu);
        ImageView searchButton = (ImageView) rootView.findViewById(R.id.button_search);
        webView = (WebView) rootView.findViewById(R.id.webView);
        backButton = (ImageButton) rootView.findViewById(R.id.button_web_back);
        forwardButton = (ImageButton) rootView.findViewById(R.id.button_web_forward);
        ImageButton reloadButton = (ImageButton) rootView.findViewById(R.id.button_web_reload);

        //　メニュー
        menuButton.setOnClickListener(new View.OnClickListener() {
            // The cast requires a TopActivity as host; under any other host this tap throws
            // ClassCastException.
            @Override
            public void onClick(View v) {
                ((TopActivity) getActivity()).toggleLeftDrawer();
            }
        });

        //　カート
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.trackContentSelect(appContext, "ilumine_cart", "tap", null);

                Intent intent = new Intent(getActivity(), ModalActivity.class);
                // The cart opens in a separate ModalActivity, chosen by the KEY_MODE extra, which
                // slides up while the current screen stays still.
                intent.putExtra("KEY_MODE", 15);
                getActivity().startActivity(intent);

                getActivity().overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The buttons are updated when a page starts as well as when it finishes, so they
                // match the history as soon as navigation begins.
                backButton.setEnabled(view.canGoBack());
                forwardButton.setEnabled(view.canGoForward());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Writes the cookie store to persistent storage after each page, so cookies set by
                // the site outlive the process.
                CookieManager.getInstance().flush();

                backButton.setEnabled(view.canGoBack());
                forwardButton.setEnabled(view.canGoForward());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL itself. Each branch passes
                // the link to another app and catches ActivityNotFoundException, so a link with no
                // handler does nothing. tel uses ACTION_VIEW and mailto uses ACTION_SENDTO.
                if (url.startsWith("tel:")) {
                    // 電話
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));

                    try {
                        // Uses the fragment's own startActivity, which needs the fragment to be
                        // attached.
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if (url.startsWith("mailto:")) {
                    // メール
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));

                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if (AppUtils.isAppSchemeUrl(url)) {
                    //　アプリのスキームの場合はインテントとして投げる。
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        // App-scheme links are started through the WebView's context rather than
                        // through the fragment.
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                // Any other URL, including plain http and https, loads in the WebView itself.
                return false;
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // HTTP authentication challenges are refused without a prompt, so protected pages
                // fail to load.
                handler.cancel();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
                // Returning true tells the WebView that the app shows the alert. The script stays
                // paused until result is resolved, and both the OK button and a cancel by back
                // resolve it.
                new AlertDialog.Builder(getActivity())
                        .setMessage(message)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .create()
                        .show();

                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // OK makes the page's confirm() return true; Cancel or backing out of the dialog
                // makes it return false.
                new AlertDialog.Builder(getActivity())
                        .setMessage(message)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .create()
                        .show();

                return true;
            }
        });

        // Cookie
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled per WebView, which lets content embedded from other
        // domains keep its cookies.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // WebView設定
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setJavaScriptEnabled(true);
        // Wide viewport with overview mode shows desktop-width pages zoomed out to fit the screen.
        // Pinch zoom is on, while the on-screen zoom buttons stay hidden.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        // 混在コンテンツを許可
        allowMixedContent(webView);

        String userAgent = webView.getSettings().getUserAgentString();
        // The default user agent is kept and passed through AppUtils.appendNobioauthPath, so the
        // site still receives the normal browser string plus the added part.
        userAgent = AppUtils.appendNobioauthPath(userAgent);
        webView.getSettings().setUserAgentString(userAgent);

        // The start URL carries tracking query parameters that mark the app as the source of the
        // visit.
        webView.loadUrl("https://shop.example/?utm_source=omniapp&utm_medium=app&utm_campaign=ShopApp&utm_content=shopping");

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no history, the check makes a tap on the button do nothing.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A reload starts a new page load, so onPageStarted and onPageFinished refresh the
                // button states again.
                webView.reload();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
