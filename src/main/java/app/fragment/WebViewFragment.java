/*
 * Hosts a WebView whose start URL, title, exit animation and header options come from the fragment
 * arguments. Its WebViewClient sends tel:, mailto:, browse: and app-scheme links to other
 * activities, loads every other URL itself, and resets the back, forward and close controls after
 * each page. Its WebChromeClient shows JavaScript alert and confirm as native dialogs, and answers
 * file inputs with a chooser offering the gallery plus a camera capture. filePathCallback and
 * cameraImageUri are shared between startFileChooser and onActivityResult, which are linked by
 * request code 100.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.util.AppUtils;
import jp.ne.brinonex.R;
import ui.payment.CameraPermissionHelper;

/**
 * ブラウザ遷移（WebView）
 *
 */
public class WebViewFragment extends BaseFragment {

    private TextView backButton;
    private ImageView closeButton;
    private TextView titleView;
    private WebView webView;
    private ImageButton webBackButton;
    private ImageButton webForwardButton;
    /**
     * Read in onPageFinished: when set, the close button stays visible even while web history
     * exists.
     */
    private boolean alwaysCloseEnabled;

    /**
     * The file URI handed to the camera app; onActivityResult returns it when the chooser result
     * carries no URI of its own.
     */
    private Uri cameraImageUri;
    /**
     * The WebView callback waiting for a file choice. Only one is held at a time, and it is
     * cleared once answered.
     */
    private ValueCallback<Uri[]>  filePathCallback;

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
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 100 matches the request code used in startFileChooser; other results, or results
        // arriving when no callback is pending, are ignored.
        if(requestCode == 100 && this.filePathCallback != null) {
            if(resultCode == Activity.RESULT_OK) {
                // parseResult returns null when the returned intent holds no URI, as can happen
                // when a camera writes to EXTRA_OUTPUT. The camera file URI is then reported
                // instead.
                Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                if(results == null) {
                    results = new Uri[] {cameraImageUri};
                }
                this.filePathCallback.onReceiveValue(results);
            } else {
                // Passing null tells the WebView that no file was picked, which lets the page open
                // a chooser again.
                this.filePathCallback.onReceiveValue(null);
            }
            this.filePathCallback = null;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {

        context = getActivity();

        View view = inflater.inflate(R.layout.fragment_webview, container, false);

        Bundle bundle = getArguments();
        // KEY_URL is required; a missing value throws NullPointerException at the first url.equals
        // below.
        String url = bundle.getString("KEY_URL");
        final String title = bundle.getString("KEY_TITLE", "");
        final boolean linkTitle = bundle.getBoolean("KEY_LINK_TITLE", false);
        alwaysCloseEnabled = bundle.getBoolean("KEY_ALWAYS_CLOSE_ENABLE", false);
        final int exitAnimation = bundle.getInt("KEY_EXIT_ANIMATION", 0);
        final boolean includeHeader = bundle.getBoolean("KEY_INCLUDE_HEADER", false);

        backButton = (TextView) view.findViewById(R.id.button_back);
        closeButton = (ImageView) view.findViewById(R.id.button_close);
        titleView = (TextView) view.findViewById(R.id.title);
        webView = (WebView) view.findViewById(R.id.webview);
        LinearLayout webviewController = (LinearLayout) view.findViewById(R.id.webview_controller);
        webBackButton = (ImageButton) view.findViewById(R.id.button_web_back);
        webForwardButton = (ImageButton) view.findViewById(R.id.button_web_forward);
        ImageButton webReloadButton = (ImageButton) view.findViewById(R.id.button_web_reload);

        // 戻る
        backButton.setOnClickListener(new View.OnClickListener() {
            // For the shop search title, the screen closes with a downward slide. In every case,
            // the button then steps back one page if the web history allows it.
            @Override
            public void onClick(View v) {

                // ショップ検索では画面を閉じる
                if (title.equals("ショップ検索")) {
                    getActivity().finish();
                    getActivity().overridePendingTransition(0, R.anim.activity_slide_down_out);
                }

                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        // 閉じる
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish comes first so that overridePendingTransition applies to this exit. For
                // example, exitAnimation 2 slides right, while the default 0 or any other value
                // slides down.
                getActivity().finish();

                // 2 の場合は右へスライドアウト
                if (exitAnimation == 2) {
                    getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
                }
                // それ以外の遷移は下に落ちる
                else {
                    getActivity().overridePendingTransition(0, R.anim.activity_slide_down_out);
                }

            }
        });

        // タイトルセット
        titleView.setText(title);
        // Fixed start URLs send an analytics screen event through trackContentSelect. The FAQ page
        // also shrinks the title to 17 (sp, the single-argument setTextSize unit).
        if (url.equals("https://web-static.app.example/feature_index2.html")) {
            AppUtils.trackContentSelect(context, "feature", "screen", null);
        } else if (url.equals("https://www.mall.example/app/faq.html?mansion_id=96")) {
            AppUtils.trackContentSelect(context, "faq", "screen", null);
            titleView.setTextSize(17);
        } else if (url.equals("https://www.mall.example/app/policy.html")) {
            AppUtils.trackContentSelect(context, "user_policy", "screen", null);
        } else if (url.equals("https://www.mall.example/app/privacy.html")) {
            AppUtils.trackContentSelect(context, "privacy_policy", "screen", null);
        }

        // WebViewClient
        webView.setWebViewClient(
                new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        // Every branch returns true, so the WebView never navigates by itself. The
                        // final branch loads the URL manually, so all in-page navigation passes
                        // through this method.
                        if (url.startsWith("tel:")) {

                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            try {
                                // ACTION_VIEW with a tel: URI opens the dialer. If no app can
                                // handle it, the exception is only logged and the page stays as it
                                // is.
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }

                            return true;
                        } else if (url.startsWith("mailto:")) {

                            String dataUrl = url;
                            // ACTION_SENDTO with the mailto: URI lets only email apps respond.
                            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(dataUrl));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }

                            return true;

                        } else if (url.startsWith("browse:")) {

                            final String loadedUrl = url;

                            TextView textView = new TextView(getActivity());
                            textView.setText(R.string.ext_browser_dialog_message);
                            textView.setPadding(30, 80, 30, 80);
                            textView.setGravity(Gravity.CENTER);

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                            alertDialog.setView(textView);
                            alertDialog.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // Index 7 is the length of "browse:", so for "browse:X" only X
                                    // is opened in an external app, and only after the user taps
                                    // yes.
                                    String parse = loadedUrl.substring(7);
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(parse));
                                        view.getContext().startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        // When no app can open X, a custom dialog whose single
                                        // button just closes it is shown instead of a crash.
                                        final Dialog errorDialog = new Dialog(context, R.style.NoTitleDialogTheme);
                                        errorDialog.setContentView(R.layout.dialog_browser_not_find);

                                        Button closeButton = (Button) errorDialog.findViewById(R.id.close);
                                        closeButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                errorDialog.dismiss();
                                            }
                                        });

                                        errorDialog.show();
                                        e.printStackTrace();
                                    }
                                }
                            });
                            alertDialog.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.create().show();

                            return true;
                        } else if (AppUtils.isAppSchemeUrl(url)) {      // 外部アプリで開く

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            try {
                                // URLs that AppUtils.isAppSchemeUrl accepts are handed to
                                // whichever installed app claims them; if none does, nothing
                                // happens.
                                view.getContext().startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                            return true;
                        } else {

                            // Later navigations use plain loadUrl, so the x-uuid and
                            // x-access-token headers from the first load are not sent again.
                            view.loadUrl(url);
                            return true;
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        // The arrow buttons are refreshed both when a page starts and when it
                        // finishes, so they match the history as navigation begins and again once
                        // it settles.
                        webBackButton.setEnabled(view.canGoBack());
                        webForwardButton.setEnabled(view.canGoForward());
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // flush writes the WebView's in-memory cookies to persistent storage, so a
                        // login made in the page survives the app being killed.
                        CookieManager.getInstance().flush();

                        webBackButton.setEnabled(view.canGoBack());
                        webForwardButton.setEnabled(view.canGoForward());

                        // With history, the back button shows and the close button depends on
                        // alwaysCloseEnabled. On the first page the close button is the only way
                        // out, so it is always shown.
                        if (webView.canGoBack()) {
                            backButton.setVisibility(View.VISIBLE);

                            if (alwaysCloseEnabled) {
                                closeButton.setVisibility(View.VISIBLE);
                            } else {
                                closeButton.setVisibility(View.GONE);
                            }
                        } else {
                            backButton.setVisibility(View.GONE);
                            closeButton.setVisibility(View.VISIBLE);
                        }

                        // タイトル書き換える
                        if (linkTitle) {
                            // With KEY_LINK_TITLE set, the header follows each loaded page's HTML
                            // title instead of the fixed argument.
                            titleView.setText(view.getTitle());
                        }

                        // 特徴・使い方のタイトル変更
                        if (title.equals("特徴・使い方")) {
                            titleView.setText(webView.getTitle());
                        }

                    }

                    @Override
                    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
                                                          String realm) {
                        // Every HTTP authentication challenge is refused, so pages that require it
                        // fail to load.
                        handler.cancel();
                    }
                });

        // WebChromeClient
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams) {
                startFileChooser(filePathCallback, fileChooserParams);
                return true;
            }
        });

        // WebViewの設定
        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are turned on only for this WebView, because the setting applies per
        // WebView.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setJavaScriptEnabled(true);
        // Overview mode together with a wide viewport starts pages zoomed out to fit the screen
        // width. Pinch zoom is allowed, but the on-screen zoom buttons are hidden.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        allowMixedContent(webView);

        String userAgent = webView.getSettings().getUserAgentString();
        // The default user agent string is passed through AppUtils.appendNobioauthPath, and the
        // result replaces it for every request from this WebView.
        webView.getSettings().setUserAgentString(AppUtils.appendNobioauthPath(userAgent));

        // includeHeader が true の場合は uuid と access_token を含む
        if (includeHeader && "https".equalsIgnoreCase(Uri.parse(url).getScheme())) {
            Map<String, String> header = new HashMap<>();
            header.put("x-uuid", AppUtils.getUuid(context));
            header.put("x-access-token", AppUtils.getAccessToken(context));
            webView.loadUrl(url, header);
        } else {
            webView.loadUrl(url);
        }

        // ショップ検索専用のView
        if (url.equals("https://www.mall.example/sp/gloabal_search/search/?utm_source=app&utm_medium=201811&utm_campaign=shopsearch")) {
            // Only this exact shop search URL shows the back, forward and reload bar; it stays
            // hidden for any other address, even on the same site.
            webviewController.setVisibility(View.VISIBLE);
        }

        webBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

        webReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.reload();
            }
        });

        return view;
    }

    @SuppressLint("NewApi")
    private void allowMixedContent(WebView webView) {
        // Compatibility mode lets https pages load some http resources. NewApi is suppressed
        // because this setting needs API 21.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }

    private void startFileChooser(final ValueCallback<Uri[]> filePathCallback, final WebChromeClient.FileChooserParams params) {
        // A callback still pending from an earlier chooser is answered with null first, since the
        // WebView expects every callback to get a reply.
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
        }
        this.filePathCallback = filePathCallback;

        // When checkCameraPermission returns false, no chooser opens: the page gets null at once,
        // and the user must trigger the file input again.
        if (!CameraPermissionHelper.checkCameraPermission(getActivity(), 1)) {
            this.filePathCallback.onReceiveValue(null);
            this.filePathCallback = null;
            return;
        }

        Intent extra = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The page's own chooser intent (for gallery or files) is wrapped in a system chooser, and
        // the camera capture is added as an extra initial option.
        Intent galley = params.createIntent();
        Intent chooser = Intent.createChooser(galley, "画像を選択");
        try {
            this.cameraImageUri = createCameraImageUri();
            extra.putExtra(MediaStore.EXTRA_OUTPUT, this.cameraImageUri);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{extra});
        } catch (IOException e) {
            // If the camera file URI cannot be made, the chooser opens without the camera option
            // and no fallback URI exists for onActivityResult.
            this.cameraImageUri = null;
        }
        startActivityForResult(chooser, 100);
    }

    private Uri createCameraImageUri() throws IOException {
        // The DCIM folder inside the app's own external files directory. The file is only named
        // here; the camera app creates and writes it.
        File directory = getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DCIM);
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // Names follow image_yyyyMMdd_HHmmss.jpg, so two captures within the same second reuse one
        // name.
        String filename = String.format("image_%s.jpg", timestamp);
        File imageFile = new File(directory, filename);
        // The authority is the package name plus ".fileprovider", and FileProvider accepts it only
        // if a provider with that authority and a path covering this directory is declared.
        return FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".fileprovider", imageFile);
    }

}
