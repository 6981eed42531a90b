/*
 * Hosts a WebView that loads the URL given in the fragment arguments, with back, forward and
 * reload buttons. A WebViewClient keeps the navigation buttons' enabled state in step with
 * history, hands tel:, mailto: and app-scheme links to other apps, and cancels HTTP auth prompts.
 * Two touch listeners share one last-Y field: a vertical swipe past a density-scaled threshold
 * hides or shows the tab bar through the optional FragmentCallback and toggles the matching
 * spacer. The tall-tab argument decides which spacer and listener are used, and the callback must
 * be set before swipes can move the tab bar.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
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

public class WebFragment extends BaseFragment {
    /**
     * Kept as fields because the WebViewClient callbacks update their enabled state after each
     * navigation.
     */
    private ImageButton backButton;
    private ImageButton forwardButton;
    /**
     * Optional; while null, swipes and page loads leave the tab bar and spacers alone.
     */
    private FragmentCallback scrollListener;

     /**
      * setMixedContentMode exists only from API 21, hence the lint suppression; compatibility mode
      * lets an HTTPS page load some HTTP subresources such as images.
      */
     @SuppressLint("NewApi")
    private void allowMixedContent(final WebView view){
         view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }

    @Override
    public void onPause (){
        super.onPause();

    }

    @Override
    public void onResume (){
        super.onResume();

    }

    public void setScrollListener(FragmentCallback listener) {
        scrollListener = listener;
    }

    /**
     * Written by both touch listeners; only one is attached to the WebView, so they never
     * interleave on the same gesture.
     */
    private float lastTouchY = 0;
    /**
     * Compares the Y of ACTION_DOWN with the Y of ACTION_UP, so only the start and end of a
     * gesture matter and intermediate moves are ignored.
     */
    private final View.OnTouchListener scrollTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                lastTouchY = motionEvent.getY();
                return false;
            }
            if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }

            // Scales 10 dp to pixels; at density 3.0 the threshold is 30 px.
            int threshold = (int) (getResources().getDisplayMetrics().density * 10); // swipe threshold in pixels

            float newTouchY = motionEvent.getY();
            // Finger moved up by more than the threshold, e.g. down at 400 and up at 350 gives -50
            // < -30, so the spacer is removed and the tab bar slides out.
            if (newTouchY - lastTouchY < -threshold) {
                // up scroll
                if (scrollListener != null) {
                    Space space = (Space)rootView.findViewById(R.id.space);
                    space.setVisibility(View.GONE);
                    scrollListener.animateTabBarOut();
                }
            } else if (newTouchY - lastTouchY > threshold) {
                // down scroll
                if (scrollListener != null) {
                    Space space = (Space)rootView.findViewById(R.id.space);
                    space.setVisibility(View.VISIBLE);
                    scrollListener.animateTabBarIn();
                }
            }
            lastTouchY = newTouchY;
            // Returning false leaves the event to the WebView, so scrolling and link taps still
            // work.
            return false;
        }
    };

    /**
     * Same gesture logic as scrollTouchListener, but it toggles space_tall. onCreateView attaches this one
     * when the tall-tab flag is true.
     */
    private final View.OnTouchListener tallScrollTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                lastTouchY = motionEvent.getY();
                return false;
            }
            if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }

            int threshold = (int) (getResources().getDisplayMetrics().density * 10); // swipe threshold in pixels

            float newTouchY = motionEvent.getY();
            if (newTouchY - lastTouchY < -threshold) {
                // up scroll
                if (scrollListener != null) {
                    Space space = (Space)rootView.findViewById(R.id.space_tall);
                    space.setVisibility(View.GONE);
                    scrollListener.animateTabBarOut();
                }
            } else if (newTouchY - lastTouchY > threshold) {
                // down scroll
                if (scrollListener != null) {
                    Space space = (Space)rootView.findViewById(R.id.space_tall);
                    space.setVisibility(View.VISIBLE);
                    scrollListener.animateTabBarIn();
                }
            }
            lastTouchY = newTouchY;
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    private View rootView;
    private WebView webView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_tablayout_webview, container, false);
        webView = (WebView)rootView.findViewById(R.id.webView);
        backButton = (ImageButton)rootView.findViewById(R.id.button_web_back);
        forwardButton = (ImageButton)rootView.findViewById(R.id.button_web_forward);
        ImageButton reloadButton = (ImageButton)rootView.findViewById(R.id.button_web_reload);
        Bundle bundle = getArguments();
        String url = "";
        boolean tallTab = false;
        // With no arguments neither spacer is made visible here, and the WebView loads the default
        // URL.
        if (bundle != null) {
            if (bundle.containsKey("KEY_TARGET_URL")) {
                url = bundle.getString("KEY_TARGET_URL");
            }
            // Whether the tall-tab key is present picks which spacer is shown here; its value is
            // what tallTab takes and what later picks the listener and the spacer toggled on page
            // finish.
            if (bundle.containsKey("KEY_TALLTAB_FLAG")) {
                tallTab = bundle.getBoolean("KEY_TALLTAB_FLAG");
                Space space = (Space)rootView.findViewById(R.id.space_tall);
                space.setVisibility(View.VISIBLE);
            } else {
                Space space = (Space)rootView.findViewById(R.id.space);
                space.setVisibility(View.VISIBLE);
            }
        }
        // Final copy so the anonymous WebViewClient can read it.
        final boolean tallSpacer = tallTab;
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Writes cookies to persistent storage after each page so they survive the app
                // being killed.
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.flush();
                backButton.setEnabled(view.canGoBack());
                forwardButton.setEnabled(view.canGoForward());
                // Every finished page brings the tab bar and spacer back, even if a swipe had
                // hidden them.
                if (scrollListener != null) {
                    Space space = (Space)rootView.findViewById(tallSpacer ? R.id.space_tall : R.id.space);
                    space.setVisibility(View.VISIBLE);
                    scrollListener.animateTabBarIn();
                }
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // Updates the buttons at page start too, so they reflect history while the page is
                // still loading.
                backButton.setEnabled(view.canGoBack());
                forwardButton.setEnabled(view.canGoForward());

            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Phone links open the dialer through ACTION_VIEW; returning true stops the
                // WebView from loading the URL even when no app handled it.
                if (url.startsWith("tel:"))
                {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        WebFragment.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // no app can handle this link
                    }
                    return true;
                }
                else if (url.startsWith("mailto:"))
                {
                    // Mail links use ACTION_SENDTO so only email apps are offered.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try {
                        WebFragment.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // no app can handle this link
                    }
                    return true;
                }
                else if (AppUtils.isAppSchemeUrl(url))
                {
                    // URLs that AppUtils.isAppSchemeUrl accepts are handed to whichever app
                    // registers that scheme; a missing app is ignored silently.
                    Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(url));
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // no app can handle this link
                    }
                    return true;
                }
                else
                {
                    // Any other URL stays inside this WebView.
                    view.loadUrl(url);
                    return false;
                }
            }
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Cancelling makes any page that asks for HTTP authentication fail instead of
                // prompting the user.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }
        });
        CookieManager cookieManager;
        cookieManager = CookieManager.getInstance();
        // Third-party cookies must be enabled per WebView; setAcceptCookie alone does not cover
        // them.
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.getSettings().setBlockNetworkImage(false);

        webView.getSettings().setJavaScriptEnabled(true);

        // Together these fit the page's layout width to the screen, and zoom is by pinch only,
        // with the on-screen zoom buttons hidden.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        allowMixedContent(webView);
        // The default user agent is passed through AppUtils.appendNobioauthPath and the result is
        // used for every request from this WebView.
        String newUA = webView.getSettings().getUserAgentString();
        newUA = AppUtils.appendNobioauthPath(newUA);
        webView.getSettings().setUserAgentString(newUA);
        webView.loadUrl(url);
        // Only one touch listener is attached, so exactly one spacer is toggled by swipes.
        if (tallTab) {
            webView.setOnTouchListener(tallScrollTouchListener);
        } else {
            webView.setOnTouchListener(scrollTouchListener);
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guards make these buttons no-ops at either end of history, even while they
                // are still enabled.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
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
                // Reloads the current page, which fires onPageStarted and onPageFinished again and
                // so refreshes the buttons.
                webView.reload();
            }
        });
        return rootView;
    }
}
