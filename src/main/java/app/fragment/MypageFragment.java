package app.fragment;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ui.payment.BrowserLauncher;
import app.dialog.DialogHelper;
import dialog.StoragePermissionDialog;
import app.util.AppUtils;
import app.util.DeviceType;
import app.util.FileLogger;
import app.util.LogUtil;
import app.util.RequestManager;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.ne.brinonex.LumineApplication;
import jp.ne.brinonex.ModalActivity;
import jp.ne.brinonex.R;
import jp.ne.brinonex.TopActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

/**
 * マイページ画面 Fragment
 */
public class MypageFragment extends BaseFragment {
    /** certified_first_time の判定値 */
    static boolean certifiedFirstTimeDefault = true;

    /** certified_after_update の判定値 */
    static boolean certifiedAfterUpdateDefault = false;

    /** プログレスダイアログ */
    ProgressDialog progressDialog;

    /** コンテキスト */
    Context context;

    /** タイマー */
    private Timer timer;

    /** ゲージ更新用ハンドラ */
    private Handler handler;

    /** チケットバッジ表示可否 */
    private boolean ticketBadgeEnabled = true;

    /** ゲージ */
    private int gaugePercent;

    /** ランクテキスト */
    private TextView rankTextView;

    /** ランクバナー画像 */
    private ImageView rankBannerImage;

    /** ロゴ */
    private FrameLayout oneLumineLogo;

    /** ロゴ押下時のURL */
    private String bannerUrl;

    /** 外部ブラウザ起動フラグ */
    private int extBrowserFlag;

    /** ルートビュー */
    private View rootView;

    /** チケットタイル */
    private LinearLayout ticketLayout;

    /** 事業者からのお知らせ画像*/
    private ImageView staffMessageBanner;

    /** チケットタイル（権限がない場合）*/
    private LinearLayout ticketDeniedLayout;

    /**
     * Only delegates to the superclass; no state is set up here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * ビューを生成する
     * @param inflater インフレーター
     * @param container ビューグループ
     * @param  savedInstanceState バンドル
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every listener and response callback below reads this field, so it is assigned before
        // any of them is installed.
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_mypage, container, false);

        oneLumineLogo = (FrameLayout) rootView.findViewById(R.id.one_lumine_logo);
        // Must exist before bannerTouchListener can be attached to the logo, because that listener
        // feeds every event straight into this detector.
        gestureDetector = new GestureDetector(context, gestureListener);

        // メニューボタン
        final ImageView menuButton = (ImageView) rootView.findViewById(R.id.button_menu);

        // 検索ボタン
        ImageView searchButton = (ImageView) rootView.findViewById(R.id.button_search);

        // ランク
        rankTextView = (TextView) rootView.findViewById(R.id.textview_rank);
        rankBannerImage = (ImageView) rootView.findViewById(R.id.icon_rank_banner);

        // クレジットカード連携ボタン
        final Button creditCooperationButton = (Button) rootView.findViewById(R.id.button_credit_cooperation);

        // 外部サービス連携ボタン
        final Button ilumineCooperationButton = (Button) rootView.findViewById(R.id.button_ilumine_cooperation);

        // プレゼントコード
        final Button mypageCodeButton = (Button) rootView.findViewById(R.id.button_mypgmenu_code);

        // ニュース
        final LinearLayout lumineNewsLayout = (LinearLayout) rootView.findViewById(R.id.layout_mypgmenu_lumine_news);

        // SHOP & SNS
        final LinearLayout shopSnsLayout = (LinearLayout) rootView.findViewById(R.id.layout_mypgmenu_shop_sns);

        // COORDINATE
        final LinearLayout coordinateLayout = (LinearLayout) rootView.findViewById(R.id.layout_mypgmenu_coordinate);

        // チケット
        ticketLayout = (LinearLayout) rootView.findViewById(R.id.layout_mypgmenu_ticket);

        // チケット（権限がない場合）
        ticketDeniedLayout = (LinearLayout) rootView.findViewById(R.id.layout_mypgmenu_ticket_permission_denied);

        // 事業者からのお知らせ
        staffMessageBanner = (ImageView) rootView.findViewById(R.id.staff_message_banner);

        // メニューボタン押下
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TopActivity) getActivity()).toggleLeftDrawer();
            }
        });

        // 検索ボタン押下
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // イベントトラッキング
                AppUtils.trackContentSelect(context, "ilumine_cart", "tap", null);

                // SEARCH
                Intent intent = new Intent(getActivity(), ModalActivity.class);
                intent.putExtra("KEY_MODE", 15);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);
            }
        });

        // ランク押下
        rankTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ModalActivity.class);
                intent.putExtra("KEY_MODE", 57);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);
            }
        });

        // ランクバナー画像押下
        rankBannerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ModalActivity.class);
                intent.putExtra("KEY_MODE", 57);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);
            }
        });
        // The rank views start inert and hidden. They become tappable only when a user info
        // response carries rank_banner_image_flag 1.
        rankTextView.setClickable(false);
        rankBannerImage.setVisibility(View.GONE);

        // ボタン文言サイズ設定
        creditCooperationButton.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // ボタン文言サイズフィッティング
                        float fontSize = fitButtonTextSize(creditCooperationButton) - AppUtils.dpToPx(context, 2);
                        creditCooperationButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                        ilumineCooperationButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                        // リスナー解除
                        creditCooperationButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
        // クレジットカード連携
        creditCooperationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // イベントトラッキング
                AppUtils.trackContentSelect(context, "mypage", "tap", "005_credit_card_link");

                // クレジットカード連携
                Intent intent = new Intent(getActivity(), ModalActivity.class);
                intent.putExtra("KEY_MODE", 45);
                intent.putExtra("KEY_TRANSITION_MODE", 1);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
            }
        });
        // 外部サービス連携
        ilumineCooperationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // イベントトラッキング
                AppUtils.trackContentSelect(context, "mypage", "tap", "005_ilumine_link");

                // 外部サービス連携
                Intent intent = new Intent(getActivity(), ModalActivity.class);
                intent.putExtra("KEY_MODE", 44);
                intent.putExtra("KEY_TRANSITION_MODE", 1);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
            }
        });

        // プレゼントコード
        mypageCodeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Every event, including ACTION_DOWN, dims the button as pressed feedback; the
                // switch below decides whether it stays dimmed.
                mypageCodeButton.setAlpha(0.5f);

                switch (event.getAction()) {
                    // An ACTION_UP inside the bounds navigates and breaks. An ACTION_UP outside
                    // falls through into the ACTION_MOVE case, which restores full opacity.
                    case MotionEvent.ACTION_UP:
                        if (isTouchInside(mypageCodeButton, event)) {
                            // イベントトラッキング
                            AppUtils.trackContentSelect(context, "mypage", "tap", "005_present_code");

                            // 選択メニューを記録
                            ((TopActivity) getActivity()).tabChanged = true;

                            Fragment fragment = new CampaignCodeInputFragment();

                            Bundle args = new Bundle();
                            args.putInt("KEY_TRANSITION_MODE", 1);
                            fragment.setArguments(args);

                            // fragmentの切り替え
                            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                            transaction.replace(R.id.container_activity_top, fragment);
                            transaction.commit();
                            break;
                        }
                        // 範囲外の場合は下へ続く
                    case MotionEvent.ACTION_MOVE:
                        if (isTouchInside(mypageCodeButton, event)) {
                            mypageCodeButton.setAlpha(0.5f);
                            break;
                        }
                        mypageCodeButton.setAlpha(1.0f);
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event to the view's own handling, so this listener
                // only observes.
                return false;
            }
        });

        // ニュース
        lumineNewsLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Same pressed-feedback and fall-through pattern as the present code button.
                lumineNewsLayout.setAlpha(0.5f);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (isTouchInside(lumineNewsLayout, event)) {
                            // イベントトラッキング
                            AppUtils.trackContentSelect(context, "mypage", "tap", "005_lumine_news");

                            // 選択メニューを記録
                            ((TopActivity) getActivity()).tabChanged = true;

                            Fragment fragment = new MenuPagerFragment();

                            Bundle args = new Bundle();
                            // The 5/14 pair is also what onExternalLinkInfoResponse uses when a
                            // noticeId or questionnaireId is pending.
                            args.putInt("KEY_FRAGMENT_CODE_LEFT", 5);
                            args.putInt("KEY_FRAGMENT_CODE_RIGHT", 14);
                            fragment.setArguments(args);

                            // fragmentの切り替え
                            getParentFragmentManager().beginTransaction().replace(R.id.container_activity_top, fragment).commit();
                            break;
                        }
                        // 範囲外の場合は下へ続く
                    case MotionEvent.ACTION_MOVE:
                        if (isTouchInside(lumineNewsLayout, event)) {
                            lumineNewsLayout.setAlpha(0.5f);
                            break;
                        }
                        lumineNewsLayout.setAlpha(1.0f);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // SHOP & SNS
        shopSnsLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Same pressed-feedback and fall-through pattern as the present code button, with
                // the 8/9 pair.
                shopSnsLayout.setAlpha(0.5f);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (isTouchInside(shopSnsLayout, event)) {
                            // イベントトラッキング
                            AppUtils.trackContentSelect(context, "mypage", "tap", "005_shop_sns");

                            // 選択メニューを記録
                            ((TopActivity) getActivity()).tabChanged = true;

                            Fragment fragment = new MenuPagerFragment();

                            Bundle args = new Bundle();
                            args.putInt("KEY_FRAGMENT_CODE_LEFT", 8);
                            args.putInt("KEY_FRAGMENT_CODE_RIGHT", 9);
                            fragment.setArguments(args);

                            // fragmentの切り替え
                            getParentFragmentManager().beginTransaction().replace(R.id.container_activity_top, fragment).commit();
                            break;
                        }
                        // 範囲外の場合は下へ続く
                    case MotionEvent.ACTION_MOVE:
                        if (isTouchInside(shopSnsLayout, event)) {
                            shopSnsLayout.setAlpha(0.5f);
                            break;
                        }
                        shopSnsLayout.setAlpha(1.0f);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // COORDINATE
        coordinateLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Same pressed-feedback and fall-through pattern as the present code button, with
                // the 11/10 pair.
                coordinateLayout.setAlpha(0.5f);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (isTouchInside(coordinateLayout, event)) {
                            // イベントトラッキング
                            AppUtils.trackContentSelect(context, "mypage", "tap", "005_coordinate");

                            // 選択メニューを記録
                            ((TopActivity) getActivity()).tabChanged = true;

                            Fragment fragment = new MenuPagerFragment();

                            Bundle args = new Bundle();
                            args.putInt("KEY_FRAGMENT_CODE_LEFT", 11);
                            args.putInt("KEY_FRAGMENT_CODE_RIGHT", 10);
                            fragment.setArguments(args);

                            // fragmentの切り替え
                            getParentFragmentManager().beginTransaction().replace(R.id.container_activity_top, fragment).commit();
                            break;
                        }
                        // 範囲外の場合は下へ続く
                    case MotionEvent.ACTION_MOVE:
                        if (isTouchInside(coordinateLayout, event)) {
                            coordinateLayout.setAlpha(0.5f);
                            break;
                        }
                        coordinateLayout.setAlpha(1.0f);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // チケット
        ticketLayout.setOnTouchListener((view, event) -> {
            // Same pattern again. The 12/13 pair matches the ticketListRequested navigation in
            // onExternalLinkInfoResponse.
            ticketLayout.setAlpha(0.5f);

            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    if (isTouchInside(ticketLayout, event)) {
                        // イベントトラッキング
                        AppUtils.trackContentSelect(context, "mypage", "tap", "005_ticket");

                        // 選択メニューを記録
                        ((TopActivity) getActivity()).tabChanged = true;

                        Fragment fragment = new MenuPagerFragment();

                        Bundle args = new Bundle();
                        args.putInt("KEY_FRAGMENT_CODE_LEFT", 12);
                        args.putInt("KEY_FRAGMENT_CODE_RIGHT", 13);
                        fragment.setArguments(args);

                        // fragmentの切り替え
                        getParentFragmentManager().beginTransaction().replace(R.id.container_activity_top, fragment).commit();

                        break;
                    }
                    // 範囲外の場合は下へ続く
                case MotionEvent.ACTION_MOVE:
                    if (isTouchInside(ticketLayout, event)) {
                        ticketLayout.setAlpha(0.5f);
                        break;
                    }
                    ticketLayout.setAlpha(1.0f);
                    break;

                default:
                    break;
            }
            return false;
        });

        // 権限がない場合
        ticketDeniedLayout.setOnClickListener(view -> {
            // イベントトラッキング
            AppUtils.trackContentSelect(context, "mypage", "tap", "005_denied_ticket");

            // 外部ストレージへのアクセス（書き込み）
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        10);
            } else {
                StoragePermissionDialog dialog = new StoragePermissionDialog(2);
                dialog.show(getActivity().getSupportFragmentManager(), "storagePermission");
            }
        });

        // 事業者からのお知らせ
        staffMessageBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 多重タップ防止
                AppUtils.disableViewFor(1000, staffMessageBanner);

                // API呼び出し
                requestConsentStatus(false);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A finishing activity gets no tab selection, no progress dialog and no requests.
        if (getActivity().isFinishing()) {
            return;
        }

        // 選択メニューを設定
        RadioButton radioButton = (RadioButton) getActivity().findViewById(R.id.grandmenu_mypage);
        if (radioButton != null && !radioButton.isChecked()) {
            radioButton.setChecked(true);
        }

        ((TopActivity) getActivity()).tabChanged = false;

        // 遷移要求の有無で処理を切り替える
        if ((getActivity() != null && ((LumineApplication) getActivity().getApplication()).noticeId != null ) ||
                (getActivity() != null && ((LumineApplication) getActivity().getApplication()).browserUrl != null ) ||
                (getActivity() != null && ((LumineApplication) getActivity().getApplication()).historyRequested ) ||
                (getActivity() != null && ((LumineApplication) getActivity().getApplication()).staffNoticeRequested) ||
                (getActivity() != null && ((LumineApplication) getActivity().getApplication()).ticketListRequested) ||
                (getActivity() != null && ((LumineApplication) getActivity().getApplication()).questionnaireId != null)) {
            // When any pending navigation request is set on the application object, the menu fetch
            // is skipped, so the logo target keeps its previous value. The navigation itself runs
            // after the external link info response that fetchUserInfo chains.
            ticketLayout.setClickable(ticketBadgeEnabled);
        } else {
            // メニュー構成取得
            fetchMenuList();
        }

        // ユーザ情報取得
        fetchUserInfo();
    }

    @Override
    public void onPause() {
        // 処理中ダイアログ表示中の場合
        Dialog dialog = this.progressDialog;
        // Any dialog still shown by an unfinished request is dismissed before the superclass call.
        // Response callbacks that arrive later only dismiss it if it is still showing.
        if (dialog != null && dialog.isShowing()) {
            // 処理中ダイアログを消す
            this.progressDialog.dismiss();
        }

        super.onPause();
    }

    /**
     * メニュー構成取得
     */
    private void fetchMenuList() {
        // 処理中ダイアログ表示中の場合
        if (this.progressDialog == null || !this.progressDialog.isShowing()) {
            // 処理中ダイアログ表示
            this.progressDialog = new ProgressDialog(context);
            // The dialog cannot be cancelled by the user. It closes only from a response or error
            // handler, or from onPause. Because each fetch reuses a dialog that is already showing,
            // the requests started together in onResume share one dialog.
            this.progressDialog.setCancelable(false);
            this.progressDialog.setMessage("\u8aad\u307f\u8fbc\u307f\u4e2d\u2026");
            this.progressDialog.show();
        }

        // URI
        String requestUri = "https://members.example/user2/menu_list";

        // ヘッダー
        final Map<String, String> headers = new HashMap<>();
        String strUuid = AppUtils.getUuid(context);
        headers.put("x-uuid", strUuid);
        String accessToken = AppUtils.getAccessToken(context);
        headers.put("x-access-token", accessToken);

        // ボディ
        final JSONObject jsonBody = new JSONObject();

        StringRequest apiRequest = new StringRequest(
                1,
                requestUri,
                response -> {
                    // ログを表示
                    LogUtil.logDebug("volleySuccess", "URL=https://members.example/user2/menu_list");
                    LogUtil.logDebug("response", response);

                    // 処理中ダイアログ非表示
                    if (this.progressDialog != null && this.progressDialog.isShowing()) {
                        this.progressDialog.dismiss();
                    }

                    try {
                        // A malformed body or a missing return_info/status_code lands in the
                        // JSONException branch and shows the network error.
                        JSONObject json = new JSONObject(response);

                        JSONObject returnInfoObj = json.getJSONObject("return_info");
                        int statusCode = returnInfoObj.getInt("status_code");
                        if (statusCode == 2000) {
                            // Every entry with display_order 99 overwrites the logo target, so the
                            // last such entry wins. A missing display_order reads as 0 and is
                            // ignored.
                            JSONArray menuMaster = json.optJSONArray("app_menu_master");
                            boolean initDisplay = true;
                            // 表示順99のメニューをロゴ押下時の遷移先にする
                            for (int i = 0; menuMaster != null && i < menuMaster.length(); i++) {
                                JSONObject branch = menuMaster.getJSONObject(i);
                                int displayOrder = branch.optInt("display_order");
                                if (displayOrder == 99) {
                                    extBrowserFlag = branch.optInt("ext_browser_flag");
                                    bannerUrl = branch.optString("page_url");
                                    oneLumineLogo.setOnTouchListener(bannerTouchListener);
                                    initDisplay = false;
                                }
                            }

                            // With no order-99 entry, the URL is cleared and the touch listener
                            // removed, so the logo ignores taps.
                            if (initDisplay) {
                                bannerUrl = "";
                                oneLumineLogo.setOnTouchListener(null);
                            }
                        } else if (statusCode == 5031) {
                            // API呼び出し（メンテナンス中の場合）
                            String url = returnInfoObj.getJSONObject("display_error").getString("url");
                            // Dismissing the maintenance dialog re-runs this fetch. This repeats
                            // for as long as the server keeps answering 5031.
                            displayMaintenanceDialog(url, dialog -> {
                                // メニュー構成取得
                                fetchMenuList();
                            });
                        } else {
                            // ログを表示
                            LogUtil.logDebug("statusCode", String.valueOf(statusCode));

                            // ネットワークエラー表示
                            AppUtils.showNetworkError(context);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // ネットワークエラー表示
                        AppUtils.showNetworkError(context);
                    }
                },
                error -> {
                    // ログを表示
                    LogUtil.logDebug("volleyError", "URL=https://members.example/user2/menu_list");

                    // ネットワークエラー表示
                    AppUtils.showNetworkError(context);

                    // 処理中ダイアログ非表示
                    if (this.progressDialog != null && this.progressDialog.isShowing()) {
                        this.progressDialog.dismiss();
                    }
                }
        ) {
            /**
             * ヘッダーを設定
             * @return マップ
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // putAll order means x-uuid and x-access-token from this method replace any
                // same-named entries from super.getHeaders().
                Map<String, String> headerMap = new HashMap<>();
                headerMap.putAll(super.getHeaders());
                headerMap.putAll(headers);
                return headerMap;
            }

            /**
             * パラメータを設定
             * @return マップ
             */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The whole JSON body travels as one form parameter named "data". For this request
                // it is the empty object "{}".
                params.put("data", jsonBody.toString());
                return params;
            }
        };
        RequestManager.getInstance(context).addRequest(apiRequest);
    }

    /**
     * ユーザ情報取得
     */
    private void fetchUserInfo() {
        // 処理中ダイアログ表示中の場合
        if (this.progressDialog == null || !this.progressDialog.isShowing()) {
            // 処理中ダイアログ表示
            this.progressDialog = new ProgressDialog(context);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setMessage("\u8aad\u307f\u8fbc\u307f\u4e2d\u2026");
            this.progressDialog.show();
        }

        // URI
        String requestUri = "https://members.example/user/info2";

        // ヘッダー
        final Map<String, String> headers = new HashMap<>();
        String strUuid = AppUtils.getUuid(context);
        headers.put("x-uuid", strUuid);
        String accessToken = AppUtils.getAccessToken(context);
        headers.put("x-access-token", accessToken);

        // ボディ
        final JSONObject jsonBody = new JSONObject();
        // A failure while building the body is only printed. The request is still sent, possibly
        // without user_master.
        try {
            JSONObject userInfo = new JSONObject();
            // デバイス種別
            userInfo.put("device_type", DeviceType.DEVICE_ANDROID.getValue());
            // アプリバージョン
            userInfo.put("app_version", AppUtils.getAppVersionName(context));

            jsonBody.put("user_master", userInfo);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringRequest apiRequest = new StringRequest(
                1,
                requestUri,
                response -> {
                    // ログを表示
                    LogUtil.logDebug("volleySuccess", "URL=https://members.example/user/info2");
                    LogUtil.logDebug("response", response);

                    // The finally below chains fetchExternalLinkInfo and fetchUnreadCount after
                    // every response that reaches this listener, whatever its status or parse
                    // result. The error callback does not chain them. This success path never
                    // dismisses the progress dialog; the chained requests do.
                    try {
                        JSONObject json = new JSONObject(response);

                        JSONObject returnInfoObj = json.getJSONObject("return_info");
                        int statusCode = returnInfoObj.getInt("status_code");
                        if (statusCode == 2000) {
                            // user_master, coupon_master and app_output_info are all required. If
                            // any one is missing, nothing further is updated and the network error
                            // is shown.
                            JSONObject externalLinkObj = json.getJSONObject("user_master");
                            JSONArray couponMaster = json.getJSONArray("coupon_master");
                            JSONObject appOutputInfo = json.getJSONObject("app_output_info");

                            int forDisplayUserId = AppUtils.getDisplayUserId(context);
                            int newForDisplayUserId = externalLinkObj.optInt("for_display_user_id");
                            // The stored id is written only when it differs. A missing
                            // for_display_user_id reads as 0 and replaces a stored non-zero id.
                            if (forDisplayUserId != newForDisplayUserId) {
                                AppUtils.saveInt(context, "SP_FOR_DISPLAY_USER_ID", externalLinkObj.optInt("for_display_user_id"));
                            }

                            int showBanner = appOutputInfo.getInt("rank_banner_image_flag");
                            if (showBanner == 1) {
                                rankTextView.setClickable(true);
                                rankBannerImage.setVisibility(View.VISIBLE);
                            } else {
                                rankTextView.setClickable(false);
                                rankBannerImage.setVisibility(View.GONE);
                            }
                            String strRankName = externalLinkObj.getJSONObject("mile_rank_master").getString("rank_name");
                            // ランク
                            TextView textviewRank = (TextView) rootView.findViewById(R.id.textview_rank);
                            textviewRank.setText(strRankName);
                            int scalingFactor = 6;
                            float fontSize = AppUtils.fitTextSize(context, scalingFactor, textviewRank);
                            textviewRank.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                            // 獲得マイル
                            int getMile = externalLinkObj.getInt("get_mile");
                            int milePercent = externalLinkObj.getInt("mile_percent");

                            // 獲得マイル
                            String getMileText = String.format("%,d", getMile);
                            LinearLayout layoutCurrentMile = (LinearLayout) rootView.findViewById(R.id.layout_current_mile);
                            TextView labelTextView = (TextView) rootView.findViewById(R.id.textview_mile);
                            TextView textView = (TextView) rootView.findViewById(R.id.textview_mile_label);
                            labelTextView.setMaxLines(1);
                            labelTextView.setText(getMileText);
                            int defaultMeasureSizeRatio = 6;
                            // The width is read when the response arrives. It is 0 if the layout
                            // has not been measured yet.
                            int layoutMaxWidth = layoutCurrentMile.getWidth();
                            float[] fontSizes = AppUtils.fitTwoTextSizes(context, defaultMeasureSizeRatio, layoutMaxWidth, textView, labelTextView);
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizes[0]);
                            labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizes[1]);

                            // ゲージ
                            final LinearLayout graphLayout = (LinearLayout) rootView.findViewById(R.id.gragh_layout);
                            final TextView percentInner = (TextView) rootView.findViewById(R.id.percent_inner);
                            final TextView percentOuter = (TextView) rootView.findViewById(R.id.percent_outer);
                            // Handler() binds to the looper of the thread running this callback.
                            // The gauge views are changed there, not on the Timer thread.
                            handler = new Handler();
                            if (timer != null) {
                                timer.cancel();
                            }
                            timer = new Timer();
                            // Each response restarts the gauge from 0 and replaces the timer and
                            // handler fields.
                            gaugePercent = 0;
                            // The first tick comes after 500 ms, then one tick every 25 ms, each
                            // adding 1. With mile_percent 40 the fill grows for about one second
                            // after the delay.
                            timer.schedule(new TimerTask() {

                                @Override
                                public void run() {
                                    if (gaugePercent < milePercent) {
                                        gaugePercent++;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) percentInner.getLayoutParams();
                                                // The inner and outer weights always sum to 100, so
                                                // the inner bar's share of the row equals
                                                // gaugePercent.
                                                params.weight = gaugePercent;
                                                percentInner.setLayoutParams(params);
                                                params = (LinearLayout.LayoutParams) percentOuter.getLayoutParams();
                                                params.weight = 100 - gaugePercent;
                                                percentOuter.setLayoutParams(params);
                                                graphLayout.invalidate();
                                            }
                                        });

                                    } else {
                                        // Once gaugePercent reaches milePercent, the timer cancels
                                        // itself. The field is nulled so the cancel runs only
                                        // once.
                                        if (timer != null) {
                                            timer.cancel();
                                            timer = null;
                                        }
                                    }
                                }

                            }, 500, 25);

                            // あと○○マイルでランクＵＰ！
                            LinearLayout layoutNextRank = (LinearLayout) rootView.findViewById(R.id.layout_next_rank);
                            TextView prefixView = (TextView) rootView.findViewById(R.id.textview_next_rank_prefix_text);
                            TextView textviewNextRank = (TextView) rootView.findViewById(R.id.textview_next_rank);
                            TextView suffixView = (TextView) rootView.findViewById(R.id.textview_next_rank_suffix_text);
                            String formatMile = String.format("%,d", externalLinkObj.getInt("upgrade_needed_mile"));
                            textviewNextRank.setText(formatMile);
                            int maxWidthForTwoText = layoutNextRank.getWidth();
                            int scaleFactor = 6;
                            float[] nextRankTextSizes = AppUtils.fitThreeTextSizes(context, scaleFactor, maxWidthForTwoText, prefixView, textviewNextRank, suffixView);
                            prefixView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nextRankTextSizes[0]);
                            textviewNextRank.setTextSize(TypedValue.COMPLEX_UNIT_PX, nextRankTextSizes[1]);
                            suffixView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nextRankTextSizes[2]);

                            // マイル有効期限
                            LinearLayout layoutMileExpire = (LinearLayout) rootView.findViewById(R.id.layout_mile_expire);
                            TextView firstTextView = (TextView) rootView.findViewById(R.id.textview_expire_prefix_text);
                            TextView expireTextView = (TextView) rootView.findViewById(R.id.textview_expire);
                            TextView secondTextView = (TextView) rootView.findViewById(R.id.textview_expire_suffix_text);

                            // 日付を取得
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(new Date());

                            int year = calendar.get(Calendar.YEAR);
                            // Calendar.MONTH counts from 0, so 1 is added to get 1–12.
                            int month = calendar.get(Calendar.MONTH) + 1;
                            if (year == 2015) {
                                ++year;
                            }
                            // The expiry shown is 31 December of the current year.
                            String strExpireDate = year + "/12/31";
                            expireTextView.setText(strExpireDate);

                            // 12月の場合は赤くする
                            int color;
                            // December, the month the miles expire, is drawn in red; every other
                            // month uses the grey.
                            if (month == 12) {
                                color = Color.RED;
                            } else {
                                color = Color.parseColor("#b1a9a9");
                            }
                            firstTextView.setTextColor(color);
                            expireTextView.setTextColor(color);
                            secondTextView.setTextColor(color);
                            int defaultScalingRatio = 6;
                            int layoutMaxWidth2 = layoutMileExpire.getWidth();
                            float[] expireDateTextSizes = AppUtils.fitThreeTextSizes(context, defaultScalingRatio, layoutMaxWidth2, firstTextView, expireTextView, secondTextView);
                            firstTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, expireDateTextSizes[0]);
                            expireTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, expireDateTextSizes[1]);
                            secondTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, expireDateTextSizes[2]);

                            // 昨年のランク
                            String lastYearRankMessage = appOutputInfo.getString("last_year_rank_message");
                            TextView lastYearRankTextView = (TextView) rootView.findViewById(R.id.textview_last_year_rank);
                            lastYearRankTextView.setText(lastYearRankMessage);
                            int scalingRatio = 6;
                            float lastYearRankTextViewFontSize = AppUtils.fitTextSize(context, scalingRatio, lastYearRankTextView);
                            lastYearRankTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lastYearRankTextViewFontSize);

                            // ニュースバッジ
                            TextView badgeForLumineNews = (TextView) rootView.findViewById(R.id.textview_badge_lumine_news);
                            TextView badgeForTicket = (TextView) rootView.findViewById(R.id.textview_badge_ticket);

                            // A missing notice_unread_count reads as 0 and hides the badge.
                            int noticeUnreadCount = externalLinkObj.optInt("notice_unread_count");
                            if (noticeUnreadCount > 0) {
                                String strCount = String.valueOf(noticeUnreadCount);
                                badgeForLumineNews.setText(strCount);
                                float fontSize2 = fitButtonTextSizeOrText(badgeForLumineNews);
                                badgeForLumineNews.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize2);
                                badgeForLumineNews.setVisibility(View.VISIBLE);
                            } else {
                                badgeForLumineNews.setVisibility(View.GONE);
                            }

                            // The stored count is only seeded while it is 0. A stored non-zero
                            // value is left as it is here.
                            int badgeCount = AppUtils.getIntPref(context, "SP_LUMINE_NEWS_BADGE_COUNT", 0);
                            if (badgeCount == 0) {
                                AppUtils.saveInt(context, "SP_LUMINE_NEWS_BADGE_COUNT", noticeUnreadCount);
                            }

                            // チケットバッジ
                            int ticketCount = 0;
                            // A coupon is counted only when FileLogger.isTagEnabled returns false
                            // for its coupon_cd. form_count and booking_count are then added, for
                            // example 3 coupons with 1 enabled tag, plus 1 form and 0 bookings,
                            // gives 3.
                            if (couponMaster.length() > 0) {
                                for (int i = 0; i < couponMaster.length(); i++) {
                                    String couponCode = couponMaster.getJSONObject(i).getString("coupon_cd");
                                    if (!FileLogger.isTagEnabled(couponCode)) {
                                        ticketCount++;
                                    }
                                }
                            }
                            ticketCount += appOutputInfo.getInt("form_count");
                            ticketCount += appOutputInfo.getInt("booking_count");

                            // ticketBadgeEnabled starts true and nothing in this class changes it.
                            if (ticketCount > 0 && ticketBadgeEnabled) {
                                String strTicketCount = String.valueOf(ticketCount);
                                badgeForTicket.setText(strTicketCount);
                                float fontSize2 = fitButtonTextSizeOrText(badgeForTicket);
                                badgeForTicket.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize2);
                                badgeForTicket.setVisibility(View.VISIBLE);
                            } else {
                                badgeForTicket.setVisibility(View.GONE);
                            }

                            int xRecommendationType = externalLinkObj.optInt("x_recommendation_type");
                            int xVersionAccessFirstTimeFlag = externalLinkObj.optInt("x_version_access_first_time_flag");
                            // Any positive x_recommendation_type shows the update dialog. The
                            // "update done" dialog appears only when no update is recommended and
                            // x_version_access_first_time_flag is 1.
                            if (xRecommendationType > 0) {
                                // 更新誘導
                                Dialog dialog = new Dialog(context, R.style.NoTitleDialogTheme);
                                dialog.setContentView(R.layout.dialog_update);
                                // The dialog cannot be cancelled. When type 2 hides "later", the
                                // only way out is the store button, which also finishes getActivity().
                                dialog.setCancelable(false);
                                Button nowButton = (Button) dialog.findViewById(R.id.now);
                                Button laterButton = (Button) dialog.findViewById(R.id.later);
                                nowButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                        // The market: scheme opens the store listing for this
                                        // package.
                                        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(it);
                                        getActivity().finish();
                                    }
                                });
                                laterButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();

                                    }
                                });
                                if (xRecommendationType == 2) {
                                    laterButton.setVisibility(View.GONE);
                                }
                                dialog.show();

                            } else if (xVersionAccessFirstTimeFlag == 1) {
                                // 更新完了
                                Dialog dialog = new Dialog(context, R.style.NoTitleDialogTheme);
                                dialog.setContentView(R.layout.dialog_update_done);
                                Button closeButton = (Button) dialog.findViewById(R.id.close);
                                closeButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();

                                    }
                                });
                                dialog.show();
                            }
                        } else if (statusCode == 5031) {
                            // API呼び出し（メンテナンス中の場合）
                            String url = returnInfoObj.getJSONObject("display_error").getString("url");
                            // On maintenance here, dismissal selects the mypage tab rather than
                            // calling fetchUserInfo directly.
                            displayMaintenanceDialog(url, dialog -> {
                                if (getActivity() instanceof TopActivity) {
                                    ((TopActivity) getActivity()).selectMypageTab();
                                }
                            });
                        } else {
                            // ログを表示
                            LogUtil.logDebug("statusCode", String.valueOf(statusCode));

                            // Every status other than 2000 and 5031 needs display_error with title
                            // and message. If any is missing, the network error is shown instead.
                            String title = returnInfoObj.getJSONObject("display_error").getString("title");
                            String errorMessage = returnInfoObj.getJSONObject("display_error").getString("message");
                            AppUtils.showAlertDialog(context, title, errorMessage);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // ネットワークエラー表示
                        AppUtils.showNetworkError(context);
                    } finally {
                        // 外部連携情報取得
                        fetchExternalLinkInfo();

                        // 未読数取得
                        fetchUnreadCount();
                    }
                },
                error -> {
                    // 処理中ダイアログ非表示
                    if (this.progressDialog != null && this.progressDialog.isShowing()) {
                        this.progressDialog.dismiss();
                    }

                    // ログを表示
                    LogUtil.logDebug("volleyError", "URL=https://members.example/user/info2");

                    // ネットワークエラー表示
                    AppUtils.showNetworkError(context);
                }
        ) {
            /**
             * ヘッダーを設定
             * @return マップ
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<>();
                headerMap.putAll(super.getHeaders());
                headerMap.putAll(headers);
                return headerMap;
            }

            /**
             * パラメータを設定
             * @return マップ
             */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("data", jsonBody.toString());
                return params;
            }
        };
        RequestManager.getInstance(context).addRequest(apiRequest);
    }

    /**
     * ボタン文言サイズフィッティング
     * @param  button    ボタン
     * @return float     フォントサイズ
     */
    private float fitButtonTextSize(Button button) {
        // The Paint starts with its default typeface; only the size changes while measuring.
        Paint paint = new Paint();

        float minFontSize = AppUtils.dpToPx(context, 10);
        int buttonHeight = button.getHeight();
        int paddingTop = button.getPaddingTop();
        int paddingBottom = button.getPaddingBottom();
        int buttonWidth = button.getWidth();
        int paddingLeft = button.getPaddingLeft();
        int paddingRight = button.getPaddingRight();
        // If the padding exceeds the button's size, fitting is skipped and the 10dp minimum is
        // returned.
        int targetHeight = buttonHeight - paddingTop - paddingBottom;
        int targetWidth = buttonWidth - paddingLeft - paddingRight;
        if (targetHeight >= 0 && targetWidth >= 0) {
            float fontSize = button.getTextSize();
            // The size steps down 1px at a time from the current text size. Each step must fit
            // both the height (|top| + descent) and the width. At density 3 with a 42px start, the
            // loop tries 42 to 31 and then returns 30px.
            do {
                paint.setTextSize(fontSize);
                Paint.FontMetrics fm = paint.getFontMetrics();
                float margin = Math.abs(fm.top) + Math.abs(fm.descent);
                String strButtonText = button.getText().toString();
                float width = paint.measureText(strButtonText);
                if (!(targetHeight < margin) && !(targetWidth < width)) {
                    return fontSize;
                }
                fontSize -= 1.0f;
            } while (!(minFontSize >= fontSize));
        }
        return minFontSize;
    }

    /**
     * バッジ文言サイズフィッティング
     * @param  textView  テキストビュー
     * @return float     フォントサイズ
     */
    private float fitButtonTextSizeOrText(TextView textView) {
        // Badge text must fit a square 25dp high and 25dp wide, shrinking to no less than 8dp. At
        // density 2 that is a 50px box with a 16px floor.
        float maxFontSize = AppUtils.dpToPx(context, 25);
        float minFontSize = AppUtils.dpToPx(context, 8);
        Paint paint = new Paint();
        // Unlike fitButtonTextSize, this measures with the view's own typeface.
        paint.setTypeface(textView.getTypeface());
        int buttonHeight = (int) maxFontSize;

        float fontSize = textView.getTextSize();
        do {
            paint.setTextSize(fontSize);
            Paint.FontMetrics fm = paint.getFontMetrics();
            float margin = Math.abs(fm.top) + Math.abs(fm.descent);
            String strButtonText = textView.getText().toString();
            float width = paint.measureText(strButtonText);
            // The text width is compared with the height bound, which is what keeps the badge
            // square.
            if (!(buttonHeight < margin) && !(buttonHeight < width)) {
                return fontSize;
            }
            fontSize -= 1.0f;
        } while (!(minFontSize >= fontSize));
        return minFontSize;
    }

    /**
     * 外部連携情報取得
     */
    void fetchExternalLinkInfo() {
        // 処理中ダイアログ表示中の場合
        if (this.progressDialog == null || !this.progressDialog.isShowing()) {
            // 処理中ダイアログ表示
            this.progressDialog = new ProgressDialog(context);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setMessage("\u8aad\u307f\u8fbc\u307f\u4e2d\u2026");
            this.progressDialog.show();
        }

        // URI
        String requestUri = "https://members.example/user/external_link_info";

        // ヘッダー
        final Map<String, String> headers = new HashMap<>();
        String strUuid = AppUtils.getUuid(context);
        headers.put("x-uuid", strUuid);
        String accessToken = AppUtils.getAccessToken(context);
        headers.put("x-access-token", accessToken);

        // ボディ
        final JSONObject jsonBody = new JSONObject();

        // Both outcomes are handled by methods of this class rather than inline lambdas.
        StringRequest apiRequest = new StringRequest(
                1,
                requestUri,
                response -> onExternalLinkInfoResponse(response),
                error -> onLinkInfoError(error)
        ) {
            /**
             * ヘッダーを設定
             * @return マップ
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<>();
                headerMap.putAll(super.getHeaders());
                headerMap.putAll(headers);
                return headerMap;
            }

            /**
             * パラメータを設定
             * @return マップ
             */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("data", jsonBody.toString());
                return params;
            }
        };
        RequestManager.getInstance(context).addRequest(apiRequest);
    }

    /**
     * 外部連携情報取得レスポンス
     *
     * @param response レスポンス
     */
    private void onExternalLinkInfoResponse(String response) {
        LogUtil.logDebug("volleySuccess", "URL=https://members.example/user/external_link_info");
        LogUtil.logDebug("response", response);

        try {
            JSONObject jsonLinkInfo = new JSONObject(response);

            JSONObject returnInfoObj = jsonLinkInfo.getJSONObject("return_info");
            int statusCode = returnInfoObj.getInt("status_code");
            if (statusCode == 2000) {
                // getString throws when either key is missing. An empty string marks that link as
                // absent in updateCooperationButtons.
                updateCooperationButtons(
                        jsonLinkInfo.getJSONObject("user_link_master").getString("credit_card_no_last4digits"),
                        jsonLinkInfo.getJSONObject("user_link_master").getString("ilumine_mail_address")
                );
            } else if (statusCode == 5031) {
                // API呼び出し（メンテナンス中の場合）
                String url = returnInfoObj.getJSONObject("display_error").getString("url");
                // Dismissing the maintenance dialog re-runs fetchExternalLinkInfo through
                // MypageDismissListener.
                displayMaintenanceDialog(url, new MypageDismissListener(this));
            } else {
                // ログを表示
                LogUtil.logDebug("statusCode", String.valueOf(statusCode));

                String title = returnInfoObj.getJSONObject("display_error").getString("title");
                String errorMessage = returnInfoObj.getJSONObject("display_error").getString("message");
                AppUtils.showAlertDialog(context, title, errorMessage);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // ネットワークエラー表示
            AppUtils.showNetworkError(context);
        } finally {
            // 処理中ダイアログ非表示
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                // The progress dialog is closed here on every outcome, including JSONException.
                this.progressDialog.dismiss();
            }

            // 遷移を行った場合は例外を伝播させずに終了する
            if (getActivity() != null) {
                if (((LumineApplication) getActivity().getApplication()).noticeId != null
                        || ((LumineApplication) getActivity().getApplication()).questionnaireId != null) {
                    // お知らせへ遷移
                    // 選択メニューを記録
                    ((TopActivity) getActivity()).tabChanged = true;

                    Fragment fragment = new MenuPagerFragment();

                    Bundle args = new Bundle();
                    args.putInt("KEY_FRAGMENT_CODE_LEFT", 5);
                    args.putInt("KEY_FRAGMENT_CODE_RIGHT", 14);
                    fragment.setArguments(args);

                    // fragmentの切り替え
                    getParentFragmentManager().beginTransaction().replace(R.id.container_activity_top, fragment).commit();
                    return;
                } else {
                    // ブラウザ表示
                    final String browserUrl = ((LumineApplication) getActivity().getApplication()).browserUrl;
                    if (browserUrl != null) {
                        Intent intent = new Intent(getActivity(), ModalActivity.class);
                        intent.putExtra("KEY_MODE", 51);
                        intent.putExtra("KEY_URL", browserUrl);
                        getActivity().startActivity(intent);
                        // browserUrl is cleared only after the activity is started, so a throw
                        // before this point leaves the request pending.
                        getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);

                        // browserUrlをクリア
                        ((LumineApplication) getActivity().getApplication()).browserUrl = null;
                        return;
                    } else {
                        // 履歴画面へ遷移
                        final boolean historyRequested = ((LumineApplication) getActivity().getApplication()).historyRequested;
                        PackageManager pm = context.getPackageManager();
                        // If the package lookup fails, versionCode stays 0 and none of the
                        // version-gated branches below run.
                        int versionCode = 0;
                        try {
                            versionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        if (historyRequested && versionCode >= 43) {
                            Intent intent = new Intent(getActivity(), ModalActivity.class);
                            intent.putExtra("KEY_MODE", 42);
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);

                            ((LumineApplication) getActivity().getApplication()).historyRequested = false;
                            return;
                        } else {
                            // 事業者からのお知らせへ遷移
                            final boolean staffNoticeRequested = ((LumineApplication) getActivity().getApplication()).staffNoticeRequested;

                            // staffNoticeRequested is always true at this point, so the consent
                            // listener clears staffNoticeId when it takes the intermediate-screen
                            // path.
                            if (staffNoticeRequested && versionCode >= 63) {
                                // 事業者からのお知らせ
                                requestConsentStatus(staffNoticeRequested);
                                ((LumineApplication) getActivity().getApplication()).staffNoticeRequested = false;
                                return;

                            } else if (((LumineApplication) getActivity().getApplication()).ticketListRequested && versionCode >= 63) {
                                ((TopActivity) getActivity()).tabChanged = true;

                                Fragment fragment = new MenuPagerFragment();

                                Bundle args = new Bundle();
                                args.putInt("KEY_FRAGMENT_CODE_LEFT", 12);
                                args.putInt("KEY_FRAGMENT_CODE_RIGHT", 13);
                                fragment.setArguments(args);

                                // fragmentの切り替え
                                getParentFragmentManager().beginTransaction().replace(R.id.container_activity_top, fragment).commit();

                                ((LumineApplication) getActivity().getApplication()).ticketListRequested = false;
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * API呼び出し(external_link_info)エラー処理
     */
    private void onLinkInfoError(VolleyError volleyError) {
        // 処理中ダイアログ非表示
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            // The dialog is dismissed before the error is shown, so the error appears without the
            // progress dialog over it.
            this.progressDialog.dismiss();
        }

        // ログを表示
        LogUtil.logDebug("volleyError", "URL=https://members.example/user/external_link_info");
        // ネットワークエラー表示
        AppUtils.showNetworkError(context);
    }

    /**
     * クレジットカード連携ボタン、外部サービス連携ボタンの表示更新処理
     */
    private void updateCooperationButtons(String creditCard, String ilumineMail) {
        Button creditCardCoopButton = (Button) rootView.findViewById(R.id.button_credit_cooperation);
        Button ilmnCoopButton = (Button) rootView.findViewById(R.id.button_ilumine_cooperation);

        // A non-empty value marks the link as made, and that button gets the "_off" background.
        if (!creditCard.isEmpty()) {
            // クレジットカード連携済
            creditCardCoopButton.setBackgroundResource(R.drawable.button_shape_rounded_corner_off);
        } else {
            // クレジットカード未連携
            creditCardCoopButton.setBackgroundResource(R.drawable.button_shape_rounded_corner);
        }

        if (!ilumineMail.isEmpty()) {
            // 外部サービス連携済
            ilmnCoopButton.setBackgroundResource(R.drawable.button_shape_rounded_corner_off);
        } else {
            // 外部サービス未連携
            ilmnCoopButton.setBackgroundResource(R.drawable.button_shape_rounded_corner);
        }
    }

    /**
     * 事業者からのお知らせ - 規約状態取得
     *
     * @param retryConsent trueの場合、遷移時にお知らせIDをクリアする
     */
    void requestConsentStatus(boolean retryConsent) {
        // 処理中ダイアログ表示中の場合
        if ((progressDialog == null || !this.progressDialog.isShowing()) && !getActivity().isFinishing()) {
            // 処理中ダイアログ表示
            this.progressDialog = new ProgressDialog(context);
            // The dialog cannot be cancelled. It closes in MypageConsentStatusListener or in the
            // error callback below.
            this.progressDialog.setCancelable(false);
            this.progressDialog.setMessage("\u8aad\u307f\u8fbc\u307f\u4e2d\u2026");
            this.progressDialog.show();
        }

        // URI
        String requestUri = "https://billing.example/api/payment_user/consent_status";

        // ヘッダー
        final Map<String, String> headers = new HashMap<>();
        String strUuid = AppUtils.getUuid(context);
        headers.put("x-uuid", strUuid);
        String accessToken = AppUtils.getAccessToken(context);
        headers.put("x-access-token", accessToken);

        // ボディ
        final JSONObject jsonBody = new JSONObject();

        // Success is handled by MypageConsentStatusListener. It keeps retryConsent so a
        // maintenance retry repeats the request with the same flag.
        StringRequest apiRequest = new StringRequest(
                1,
                requestUri,
                new MypageConsentStatusListener(this, retryConsent),
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // ログを表示
                        LogUtil.logDebug("volleyError", "URL=https://billing.example/api/payment_user/consent_status");

                        // ネットワークエラー表示
                        AppUtils.showNetworkError(context);

                        // 処理中ダイアログ非表示
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }
        ) {
            /**
             * ヘッダーを設定
             * @return マップ
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<>();
                headerMap.putAll(super.getHeaders());
                headerMap.putAll(headers);
                return headerMap;
            }

            /**
             * パラメータを設定
             * @return マップ
             */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("data", jsonBody.toString());
                return params;
            }
        };
        RequestManager.getInstance(context).addRequest(apiRequest);
    }

    /**
     * 未読数取得（API）
     */
    private void fetchUnreadCount() {
        // 処理中ダイアログ表示中の場合
        if (this.progressDialog == null || !this.progressDialog.isShowing()) {
            // 処理中ダイアログ表示
            this.progressDialog = new ProgressDialog(context);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setMessage("\u8aad\u307f\u8fbc\u307f\u4e2d\u2026");
            this.progressDialog.show();
        }

        // URI
        String requestUri = "https://billing.example/api/payment_notice/unread_count";

        // ヘッダー
        final Map<String, String> headers = new HashMap<>();
        String strUuid = AppUtils.getUuid(context);
        headers.put("x-uuid", strUuid);
        String accessToken = AppUtils.getAccessToken(context);
        headers.put("x-access-token", accessToken);

        // ボディ
        final JSONObject jsonBody = new JSONObject();

        StringRequest apiRequest = new StringRequest(
                1,
                requestUri,
                new Response.Listener<String>() {
                    /**
                     * 通信成功
                     * @param response レスポンス
                     */
                    @Override
                    public void onResponse(String response) {

                        // ログを表示
                        LogUtil.logDebug("volleySuccess", "URL=https://billing.example/api/payment_notice/unread_count");
                        LogUtil.logDebug("response", response);

                        // 処理中ダイアログ非表示
                        if (progressDialog != null && progressDialog.isShowing()) {
                            // The dialog is dismissed before parsing, so it closes whatever the
                            // response contains.
                            progressDialog.dismiss();
                        }

                        try {
                            JSONObject json = new JSONObject(response);

                            JSONObject returnInfoObj = json.getJSONObject("return_info");
                            int statusCode = returnInfoObj.getInt("status_code");
                            if (statusCode == 2000) {
                                // お知らせ情報
                                JSONObject noticeObj = json.optJSONObject("user_notice");

                                // 未読数表示
                                TextView badgeForStaffMessage = (TextView) rootView.findViewById(R.id.staff_message_unread_count_badge);
                                // A missing notice_unread_count reads as 0 and hides the badge.
                                int unreadCount = noticeObj.optInt("notice_unread_count");
                                if (unreadCount > 0) {
                                    badgeForStaffMessage.setText(String.valueOf(unreadCount));
                                    float fontSize2 = fitButtonTextSizeOrText(badgeForStaffMessage);
                                    badgeForStaffMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize2);
                                    badgeForStaffMessage.setVisibility(View.VISIBLE);
                                } else {
                                    badgeForStaffMessage.setVisibility(View.GONE);
                                }
                            } else if (statusCode == 5031) {
                                // API呼び出し（メンテナンス中の場合）
                                String url = returnInfoObj.getJSONObject("display_error").getString("url");
                                // Dismissing the maintenance dialog re-runs this fetch, repeating
                                // for as long as the server answers 5031.
                                displayMaintenanceDialog(url, new DialogHelper.DismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface di) {
                                        // 未読数取得
                                        fetchUnreadCount();
                                    }
                                });
                            } else {
                                // ログを表示
                                LogUtil.logDebug("statusCode", String.valueOf(statusCode));

                                String title = returnInfoObj.getJSONObject("display_error").getString("title");
                                String errorMessage = returnInfoObj.getJSONObject("display_error").getString("message");
                                AppUtils.showAlertDialog(context, title, errorMessage);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // ネットワークエラー表示
                            AppUtils.showNetworkError(context);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // ログを表示
                        LogUtil.logDebug("volleyError", "URL=https://billing.example/api/payment_notice/unread_count");

                        // ネットワークエラー表示
                        AppUtils.showNetworkError(context);

                        // 処理中ダイアログ非表示
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }
        ) {
            /**
             * ヘッダーを設定
             * @return マップ
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<>();
                headerMap.putAll(super.getHeaders());
                headerMap.putAll(headers);
                return headerMap;
            }

            /**
             * パラメータを設定
             * @return マップ
             */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("data", jsonBody.toString());
                return params;
            }
        };
        RequestManager.getInstance(context).addRequest(apiRequest);
    }

    /**
     * タッチした位置が対象物の内側か取得
     *
     * @param view  対象物
     * @param event タッチイベント
     * @return true：内側／false：外側
     */
    private boolean isTouchInside(View view, MotionEvent event) {
        // Coordinates are relative to the view and the bounds are strict, so touches exactly on
        // the left or top edge count as outside. For a view 200px wide, x must lie between 0 and
        // 200, exclusive.
        return (event.getX() > 0 && event.getX() < view.getWidth() && event.getY() > 0 && event.getY() < view.getHeight());
    }

    private GestureDetector gestureDetector;

    /**
     * Only a double tap opens the logo target. A single tap does nothing.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // ext_browser_flag 1 opens the URL outside the app; any other value opens it in
            // ModalActivity with a header and the close option.
            if(extBrowserFlag == 1) {
                // 外部ブラウザで開く
                BrowserLauncher.openUrl(context, bannerUrl, true);
            } else {
                Intent intent = new Intent(context, ModalActivity.class);
                intent.putExtra("KEY_MODE", 51);
                intent.putExtra("KEY_URL", bannerUrl);
                intent.putExtra("KEY_ALWAYS_CLOSE_ENABLE", true);
                intent.putExtra("KEY_INCLUDE_HEADER", true);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);
            }
            return true;
        }
    };


    private View.OnTouchListener bannerTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            // Returning true consumes every event, including ACTION_DOWN. This ensures the rest of
            // each gesture keeps arriving, which double-tap detection needs.
            return true;
        }
    };
}
