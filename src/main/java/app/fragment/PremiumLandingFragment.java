/*
 * Shows the premium landing page in a WebView, with a close button that finishes the host activity
 * with a slide-down exit. The WebViewClient first intercepts lumine: links: it asks the user to
 * confirm, then opens the rest of the URL in another app and falls back to a not-found dialog.
 * tel:, mailto: and app-scheme links go straight to other apps, and everything else loads in
 * place. Cookie, zoom and user-agent settings and the x-uuid and x-access-token headers are set up
 * before the fixed landing URL is loaded.
 */
package app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import app.util.AppUtils;
import jp.ne.brinonex.R;

public class PremiumLandingFragment extends BaseFragment {
    private WebView webView;
    private Context context;
    /**
     * Holds the not-found dialog so its close button can dismiss the instance it belongs to; it is
     * reassigned each time that fallback runs.
     */
    private Dialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();

        View view = inflater.inflate(R.layout.fragment_webview_premium_landing, container, false);

        getArguments();

        webView = view.findViewById(R.id.webview);

        ImageView closeView = view.findViewById(R.id.button_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
                // No enter animation; the closing activity slides down out of view.
                getActivity().overridePendingTransition(0, R.anim.activity_slide_down_out);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Checked before tel: and mailto:, so a lumine: prefix always takes the
                // confirmation path, whatever follows it.
                if(url.startsWith("lumine:")){
                    TextView message = new TextView(getActivity());
                    message.setText(R.string.ext_browser_dialog_message);
                    // setPadding takes raw pixels, so the message gets 30px at the sides and 80px
                    // above and below.
                    message.setPadding(30, 80, 30, 80);
                    message.setGravity(Gravity.CENTER);

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setView(message);
                    // The positive button opens the stripped URL only after the user confirms.
                    builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            // Strip the "lumine:" prefix and open the rest in an external app
                            String uri = url.substring(7);
                            try {
                                // view and url are the parameters of shouldOverrideUrlLoading
                                // captured by this listener, so the dialog acts on the link that
                                // was tapped.
                                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                            } catch (ActivityNotFoundException e) {
                                // Shown when no installed app can handle the stripped URI; the
                                // close button in its layout dismisses it.
                                dialog = new Dialog(context, R.style.NoTitleDialogTheme);
                                dialog.setContentView(R.layout.dialog_browser_not_find);
                                Button btnClose = (Button) dialog.findViewById(R.id.close);
                                btnClose.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The negative button only closes the dialog, and the link is dropped
                            // because true was already returned.
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alertDialog = builder.create();

                    alertDialog.show();

                    // Returned while the dialog is still open, so the WebView never loads the
                    // lumine: URL; any opening happens later from the button.
                    return true;

                } else if(url.startsWith("tel:")){
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        // Started from the fragment, while the lumine: and app-scheme branches
                        // start activities from the WebView's context.
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if(url.startsWith("mailto:")){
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
                } else {
                    // Any other URL, including ordinary http and https links, loads inside the
                    // WebView.
                    return false;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Writes page cookies to persistent storage once each page finishes.
                CookieManager.getInstance().flush();
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Cancels any HTTP authentication challenge instead of asking for credentials.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            }
        });

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // This is a per-WebView setting, unlike the global setAcceptCookie above.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.getSettings().setBlockNetworkImage(false);//Webページの画像を表示します
        webView.getSettings().setJavaScriptEnabled(true);             //Jaｖascriptを許可します
        webView.getSettings().setLoadWithOverviewMode(true);          //WebViewの表示領域にあわせて拡大・縮小します
        webView.getSettings().setUseWideViewPort(true);               //広い画面に合わせた表示を行います
        webView.getSettings().setSupportZoom(true);                   //ズームイン・ズームアウトの操作を許可します
        webView.getSettings().setBuiltInZoomControls(true);           //ズームのコントローラを表示します
        webView.getSettings().setDisplayZoomControls(false);

        // Lets an HTTPS page load some insecure subresources instead of blocking all of them.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        String userAgent = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(AppUtils.appendNobioauthPath(userAgent));

        Map<String, String> customHeaders = new HashMap<>();
        customHeaders.put("x-uuid", AppUtils.getUuid(context));
        // The values come from AppUtils and go only with the loadUrl call below.
        customHeaders.put("x-access-token", AppUtils.getAccessToken(context));

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url , message, result);
            }
        });

        String url = "https://cdn.portal.example/premium/landing";
        // The landing URL is fixed and depends on no argument.
        webView.loadUrl(url, customHeaders);

        return view;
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
