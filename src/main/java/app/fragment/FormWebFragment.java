/*
 * Shows, inside a WebView, the form page for the form id passed in the fragment arguments; the
 * close button finishes the host activity. onCreateView installs a WebViewClient that hands tel:,
 * mailto:, app-scheme and most web links to other apps. It then configures cookies, settings and
 * the user agent, and loads the URL from buildUrl with x-uuid and x-access-token headers taken
 * from AppUtils. Only the privacy-policy page and URLs that no branch matches stay inside the
 * WebView.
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
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import app.util.AppUtils;
import jp.ne.brinonex.R;

public class FormWebFragment extends BaseFragment {

    private WebView webView;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored so the AppUtils header lookups below can use the host activity as their Context.
        context = getActivity();

        View view = inflater.inflate(R.layout.fragment_webview_application, container, false);

        Bundle bundle = getArguments();
        // Bundle.getInt returns 0 when KEY_FORM_ID is absent, and buildUrl turns 0 into an empty
        // URL.
        int formId = bundle.getInt("KEY_FORM_ID");

        webView = view.findViewById(R.id.webview);

        ImageView closeView = view.findViewById(R.id.button_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
                // Called right after finish(), so the closing activity slides out to the right
                // with no enter animation.
                getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if(url.startsWith("tel:")){
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        // ActivityNotFoundException is caught and only logged, so on a device with
                        // no dialer the tap does nothing and the page stays as it is.
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if(url.startsWith("mailto:")){
                    // ACTION_SENDTO with a mailto: URI is answered only by apps that send mail.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if(AppUtils.isAppSchemeUrl(url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if((url.startsWith("http://") || url.startsWith("https://"))) {
                    // Web links other than the privacy policy open in an external browser
                    if (!url.contains("/form_privacy_policy.html")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(intent);
                        return true;
                    }
                }

                // Reached for the privacy-policy page and for any scheme not matched above, so the
                // WebView loads it in place.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Writes the cookies set by the page to persistent storage.
                CookieManager.getInstance().flush();
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Declines HTTP authentication challenges instead of asking for credentials.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            }
        });

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // This setting applies to this one WebView, unlike setAcceptCookie, which is global.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.getSettings().setBlockNetworkImage(false);//Webページの画像を表示します
        webView.getSettings().setJavaScriptEnabled(true);             //Jaｖascriptを許可します
        webView.getSettings().setLoadWithOverviewMode(true);          //WebViewの表示領域にあわせて拡大・縮小します
        webView.getSettings().setUseWideViewPort(true);               //広い画面に合わせた表示を行います
        webView.getSettings().setSupportZoom(true);                   //ズームイン・ズームアウトの操作を許可します
        webView.getSettings().setBuiltInZoomControls(true);           //ズームのコントローラを表示します
        webView.getSettings().setDisplayZoomControls(false);
        // Compatibility mode lets an HTTPS page load some insecure subresources instead of
        // blocking all of them.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        String userAgent = webView.getSettings().getUserAgentString();
        // The page receives the string returned by AppUtils.appendNobioauthPath instead of the
        // stock user agent.
        webView.getSettings().setUserAgentString(AppUtils.appendNobioauthPath(userAgent));

        Map<String, String> customHeaders = new HashMap<>();
        customHeaders.put("x-uuid", AppUtils.getUuid(context));
        // These headers go only with the loadUrl call below.
        customHeaders.put("x-access-token", AppUtils.getAccessToken(context));

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Delegates to the default handling, so JavaScript alerts behave as they would
                // without the override.
                return super.onJsAlert(view, url , message, result);
            }
        });

        String url = buildUrl(formId);

        webView.loadUrl(url, customHeaders);

        return view;
    }

    private String buildUrl(int formId) {
        // A form id of 0 means none was supplied. For example, form id 12 yields the form_master
        // application URL ending in ?form_id=12.
        if(formId == 0) return "";

        return "https://cdn.portal.example/form_master/application?form_id=" + formId;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
