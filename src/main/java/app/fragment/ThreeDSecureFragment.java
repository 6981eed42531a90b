/*
 * Shows a 3-D Secure authentication page, passed in as HTML, and reports the result back to the
 * calling activity. onCreateView reads the title, flags and HTML from the arguments, sets up the
 * WebView with JavaScript, cookies, zoom, mixed content and a changed user agent, and then loads
 * the HTML. The WebViewClient watches navigation for a callback URL; its MpiMstatus and
 * CardMstatus query values go back as RESULT_OK extras before the activity finishes. The close
 * button finishes with RESULT_CANCELED instead. JavaScript alert and confirm calls appear as
 * native dialogs, and the back, forward and reload buttons drive the WebView history.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AppUtils;

import jp.ne.brinonex.R;

/**
 * 3Dセキュア認証の画面を表す {@link Fragment} のサブクラスです。
 */
public class ThreeDSecureFragment extends BaseFragment {

    private Context context;
    private WebView webView;
    private ImageButton webBackButton;
    private ImageButton webForwardButton;

    private ImageView closeButton;
    private TextView titleView;
    /**
     * When true, the close button stays visible after navigating; when false, it shows only while
     * the WebView has no back history.
     */
    private boolean alwaysCloseEnable;

    private String html;

    /**
     * setMixedContentMode needs API 21, hence the lint suppression; compatibility mode lets some
     * http subresources load inside https pages.
     */
    @SuppressLint("NewApi")
    private void allowMixedContent(WebView webView) {
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getActivity();
        final View view = inflater.inflate(R.layout.fragment_webview_3d_secure, container, false);
        final Bundle args = getArguments();
        final String title = args.getString("KEY_TITLE", "");
        // When true, onPageFinished replaces the title with the loaded page's title.
        final boolean linkTitle = args.getBoolean("KEY_LINK_TITLE", false);
        alwaysCloseEnable = args.getBoolean("KEY_ALWAYS_CLOSE_ENABLE", false);

        final int exitAnimation = args.getInt("KEY_EXIT_ANIMATION", 0);

        // Defaults to an empty string, which loads a blank page.
        html = args.getString("KEY_3D_SECURE_HTML", "");

        closeButton = (ImageView) view.findViewById(R.id.button_close);
        titleView = (TextView) view.findViewById(R.id.title);
        webView = (WebView) view.findViewById(R.id.webview);
        LinearLayout webViewController = (LinearLayout) view.findViewById(R.id.webview_controller);
        webBackButton = (ImageButton) view.findViewById(R.id.button_web_back);
        webForwardButton = (ImageButton) view.findViewById(R.id.button_web_forward);
        ImageButton reloadButton = (ImageButton) view.findViewById(R.id.button_web_reload);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The cancel result carries an intent with no extras, only the CLEAR_TOP flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().setResult(Activity.RESULT_CANCELED, intent);
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
            }
        });
        titleView.setText(title);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("exampleapp://check.authentication")) {
                    Uri uri = Uri.parse(url);
                    String mpiMstatus = uri.getQueryParameter("MpiMstatus");
                    String cardMstatus = uri.getQueryParameter("CardMstatus");

                    Intent intent = new Intent();
                    intent.putExtra("MPI_M_STATUS", mpiMstatus);
                    intent.putExtra("CARD_M_STATUS", cardMstatus);

                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                    getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
                    // Returning true keeps the WebView from trying to load the custom scheme
                    // itself.
                    return true;
                }

                // Other app-scheme URLs are handed to the system; if no app handles one, the error
                // is only printed, and the URL is consumed either way.
                if (AppUtils.isAppSchemeUrl(url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                // Returning false lets the WebView load ordinary URLs in place.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Every HTTP authentication challenge is refused, so pages behind basic auth do
                // not load.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Writes the in-memory cookies to persistent storage after each page.
                CookieManager.getInstance().flush();

                webBackButton.setEnabled(view.canGoBack());
                webForwardButton.setEnabled(view.canGoForward());
                // First page, with no history: visible. After navigating, with canGoBack true:
                // visible only if alwaysCloseEnable is set, otherwise GONE.
                closeButton.setVisibility((webView.canGoBack() ? (alwaysCloseEnable ? View.VISIBLE : View.GONE) : View.VISIBLE));
                if (linkTitle)
                    titleView.setText(view.getTitle());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Updated at page start as well, so the buttons follow history changes before the
                // page finishes.
                webBackButton.setEnabled(view.canGoBack());
                webForwardButton.setEnabled(view.canGoForward());
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // The page's script stays blocked until the JsResult is completed. Both OK and
                // back-cancel complete it, since an alert returns no value.
                new AlertDialog.Builder(getActivity())
                        .setMessage(message)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .create()
                        .show();

                // True tells the WebView the app has shown the dialog itself.
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // The script's confirm() returns true only through OK; the Cancel button or the
                // back key make it return false.
                new AlertDialog.Builder(getActivity())
                        .setMessage(message)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .create()
                        .show();

                return true;
            }

        });

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are allowed only for this WebView instance.
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        allowMixedContent(webView);
        String userAgent = webView.getSettings().getUserAgentString();
        // The default user agent is replaced with whatever AppUtils.appendNobioauthPath returns
        // for it.
        webView.getSettings().setUserAgentString(AppUtils.appendNobioauthPath(userAgent));
        // The HTML from the arguments is loaded directly with an empty base URL and no history
        // URL, rather than being fetched.
        webView.loadDataWithBaseURL("", html, "text/html", "UTF8", null);

        webBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no history, a tap does nothing.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
        webForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.reload();
            }
        });
        return view;
    }
}
