/*
 * Shows one store, read from the "KEY_PARCELABLE" argument, as a web page in a WebView, with back,
 * forward and reload controls, a share button and two toggles. The WebViewClient sends tel:,
 * mailto: and app-scheme links to other activities and lets every other URL load in place. It
 * updates the back and forward buttons as pages start and finish. The favorite toggle changes the
 * store object and saves it through Yakata.updateFavorite. The check-in toggle turns itself off
 * and calls Yakata.checkin.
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.model.Yakata;
import app.util.AppUtils;

import app.widget.ToastMaker;

import jp.ne.brinonex.R;

//店舗画面でWebをロードするフラグメント
public class StoreDetailFragment extends BaseFragment {
  private Context context;
  /**
   * Kept as fields because the WebViewClient callbacks update their enabled state after
   * onCreateView has returned.
   */
  private ImageButton webBackButton, webForwardButton;
  private WebView webView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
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
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    context = getActivity();
    View rootView = inflater.inflate(R.layout.fragment_store, container, false);
    // Logs a screen view as soon as the view is built.
    AppUtils.trackContentSelect(context, "checkin_detail", "screen", null);
    webBackButton = (ImageButton) rootView.findViewById(R.id.button_web_back);
    webForwardButton = (ImageButton) rootView.findViewById(R.id.button_web_forward);
    ImageButton webReloadButton = (ImageButton) rootView.findViewById(R.id.button_web_reload);
    final Bundle bundle = getArguments();
    // The bundle must carry the store under "KEY_PARCELABLE"; the title, share text, start URL and
    // both toggles all read from it.
    final Yakata yakata = bundle.getParcelable("KEY_PARCELABLE");
    TextView backButton = (TextView) rootView.findViewById(R.id.button_back);
    ImageView shareButton = (ImageView) rootView.findViewById(R.id.button_share);
    TextView titleTextview = (TextView) rootView.findViewById(R.id.textview_title);
    webView = (WebView) rootView.findViewById(R.id.webview);

    ToggleButton frequentButton = (ToggleButton) rootView.findViewById(R.id.button_add_frequent);
    ToggleButton checkinButton = (ToggleButton) rootView.findViewById(R.id.button_checkin);
    titleTextview.setText(yakata.yakataName);

    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getActivity().finish();
        getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
      }
    });

    shareButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Shares the store name and URL joined by one space, and passes the URL separately as
        // well.
        AppUtils.showShareDialog(context, yakata.yakataName + " " + yakata.yakataUrl, yakata.yakataUrl);
      }
    });

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true keeps the WebView from loading the URL itself; false lets it load in
        // place. Each external launch catches ActivityNotFoundException, so a device with no
        // handler just stays on the current page.
        if (url.startsWith("tel:")) {
          Intent intent2 = new Intent();
          intent2.setAction(Intent.ACTION_VIEW);
          intent2.setData(Uri.parse(url));
          try {
            startActivity(intent2);
          } catch (ActivityNotFoundException e) {
            e.printStackTrace();
          }
          return true;
        } else if (url.startsWith("mailto:")) {
          // ACTION_SENDTO with the mailto: URI opens a mail composer addressed from that link.
          Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
          try {
            startActivity(i);
          } catch (ActivityNotFoundException e) {
            e.printStackTrace();
          }
          return true;
        } else if (AppUtils.isAppSchemeUrl(url)) {
          Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          try {
            view.getContext().startActivity(i);
          } catch (ActivityNotFoundException e) {
            e.printStackTrace();
          }
          return true;
        }
        return false;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Both page start and page finish refresh the arrow buttons, so they match the history
        // even for redirects or pages that never finish.
        webBackButton.setEnabled(view.canGoBack());
        webForwardButton.setEnabled(view.canGoForward());
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        // flush writes cookies received so far to persistent storage after each finished page.
        cookieManager.flush();
        webBackButton.setEnabled(view.canGoBack());
        webForwardButton.setEnabled(view.canGoForward());
      }

      @Override
      public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Every HTTP authentication request is cancelled without a prompt, so pages that need it
        // do not load.
        handler.cancel();
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

      }
    });

    //cookieの設定
    CookieManager cookieManager = CookieManager.getInstance();
    // Cookies, including third-party cookies for this WebView, are accepted before the first load
    // so the first request already carries them.
    cookieManager.setAcceptCookie(true);
    cookieManager.setAcceptThirdPartyCookies(webView, true);

    //基本セッティング
    webView.getSettings().setBlockNetworkImage(false);
    webView.getSettings().setJavaScriptEnabled(true);
    // Overview mode with a wide viewport makes pages without a mobile layout open zoomed out to
    // fit the screen width.
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setUseWideViewPort(true);
    webView.getSettings().setSupportZoom(true);
    // Built-in zoom with the on-screen controls hidden leaves pinch zoom as the only way to zoom.
    webView.getSettings().setBuiltInZoomControls(true);
    webView.getSettings().setDisplayZoomControls(false);

    String userAgent = webView.getSettings().getUserAgentString();
    // The default user agent is passed through AppUtils.appendNobioauthPath, and the result is
    // sent with every request from this WebView.
    webView.getSettings().setUserAgentString(AppUtils.appendNobioauthPath(userAgent));

    // Loaded only after the client, cookies and settings are in place, so the first page uses all
    // of them.
    webView.loadUrl(yakata.yakataUrl);
    webBackButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The guard keeps a tap from doing anything when there is no history in that direction.
        if (webView.canGoBack()) webView.goBack();
      }
    });

    webForwardButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (webView.canGoForward()) webView.goForward();
      }
    });

    webReloadButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        webView.reload();
      }
    });

    //お気に入りボタン
    frequentButton.setChecked(yakata.frequentUse);
    frequentButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The store object is changed first, so updateFavorite below saves the new state.
        yakata.frequentUse = isChecked;
        if (isChecked) {
          AppUtils.trackContentSelect(context, "checkin_detail", "tap", "004_check_fav");
          // Two tracking calls per change; the second one also carries the store id joined
          // directly to its name.
          AppUtils.trackSelectContent(context, "checkin_detail", "tap", "004_check_fav", yakata.yakataId + yakata.yakataName);
          ToastMaker.make(context, R.layout.toast_frequent_on, 800L).show();
        } else {
          AppUtils.trackContentSelect(context, "checkin_detail", "tap", "004_check_cancel");
          AppUtils.trackSelectContent(context, "checkin_detail", "tap", "004_check_cancel", yakata.yakataId + yakata.yakataName);
          ToastMaker.make(context, R.layout.toast_frequent_off, 800L).show();
        }
        Yakata.updateFavorite(context, yakata);
      }
    });

    //チェックインボタン
    checkinButton.setChecked(yakata.isCheckedInToday());
    checkinButton.setEnabled(yakata.inRange);
    checkinButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Any change of the toggle, on or off, disables it at once and calls Yakata.checkin, so a
        // second tap cannot start another check-in.
        buttonView.setEnabled(false);
        Yakata.checkin(context, yakata);
      }
    });

    return rootView;
  }
}
