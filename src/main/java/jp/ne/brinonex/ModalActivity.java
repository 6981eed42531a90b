/*
 * Shows one modal screen chosen by the integer KEY_MODE extra of the launching intent. onCreate
 * maps that mode to a new fragment, copies only the extras that fragment needs into a fresh
 * argument bundle, and places it in the single container. After that, onActivityResult forwards
 * selected request codes to whatever fragment is in that container. onBackPressed either pops that
 * container's back stack or closes the activity with the exit animation chosen during creation.
 * onResume leaves the modal for a splash restart when the application object reports a pending
 * request, and exitAnimationType is the state shared between creation and the back handler.
 */
package jp.ne.brinonex;

import app.fragment.AccountDeactivationFragment;
import app.fragment.AccountLinkFragment;
import app.fragment.ArticleFragment;
import app.fragment.BookmarkFragment;
import app.fragment.CampaignCodeInputFragment;
import app.fragment.CombinableCouponFragment;
import app.fragment.CombinableTicketFragment;
import app.fragment.CouponExchangeFragment;
import app.fragment.CouponQrFragment;
import app.fragment.CouponSelectFragment;
import app.fragment.CreditCardFormFragment;
import app.fragment.CreditCardFragment;
import app.fragment.CreditCardInquiryFragment;
import app.fragment.CustomerInfoCheckFragment;
import app.fragment.CustomerInfoFormFragment;
import app.fragment.CustomerInfoFragment;
import app.fragment.CustomerInfoFragment2;
import app.fragment.DeliveryAddressCheckFragment;
import app.fragment.DeliveryAddressFormFragment;
import app.fragment.DeliveryAddressListFragment;
import app.fragment.DeliveryAddressSelectFragment;
import app.fragment.EmailAuthenticationFragment;
import app.fragment.ExchangeCampaignFragment;
import app.fragment.ExchangeCampaignQrCouponFragment;
import app.fragment.ExchangePremiumFragment;
import app.fragment.ExchangeQrTicketFragment;
import app.fragment.ExchangeTicketFragment;
import app.fragment.ExchangeTicketFragment2;
import app.fragment.FormWebFragment;
import app.fragment.HistoryFragment;
import app.fragment.HistoryFragment2;
import app.fragment.HistoryFragment3;
import app.fragment.IlumineCouponFragment;
import app.fragment.MileRecoveryFragment;
import app.fragment.NoticeFragment;
import app.fragment.OrderConfirmationFragment;
import app.fragment.OrderDetailFragment;
import app.fragment.OrderListFragment;
import app.fragment.OrderPlacedFragment;
import app.fragment.PersonalInfoConsentFragment;
import app.fragment.PinConfirmationFragment;
import app.fragment.PremiumLandingFragment;
import app.fragment.StaffMessageDetailFragment;
import app.fragment.StaffMessageFragment;
import app.fragment.StoreDetailFragment;
import app.fragment.StoreListFragment;
import app.fragment.ThreeDSecureFragment;
import app.fragment.UserInfoFragment;
import app.fragment.WebViewFragment;
import fragment.EmailAuthenticationFragment2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

public class ModalActivity extends FragmentActivity {

    private boolean usesSlideTransition = false;
    /**
     * Screen code read from the KEY_MODE extra in onCreate. It is 0 when the extra is absent,
     * which matches no case and leaves the container empty.
     */
    private int mode;
    /**
     * Picks the close animation that onBackPressed uses once the back stack is empty: 1 slides
     * down and any other value slides right. onCreate resets it to 2, and only mode 57 sets it to
     * 1.
     */
    private int exitAnimationType;

    /**
     * Sends a result from a started activity to the fragment currently in the container. This
     * happens only for known request codes, and only when that fragment is the type expecting the
     * code; every other combination is dropped. The fragment receives the original request code,
     * result code and intent unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent args) {
        super.onActivityResult(requestCode, resultCode, args);
        Fragment fragment;

        // results are forwarded to the fragment currently shown in the container
        switch (requestCode) {
            // Request 1001 is forwarded on RESULT_OK. RESULT_CANCELED only logs, and any other
            // result code is ignored, so the fragment never sees a cancellation for this code.
            case 1001:
                if (resultCode == RESULT_OK) {
                    fragment = getSupportFragmentManager().findFragmentById(R.id.container_activity_modal);
                    if (!(fragment instanceof ExchangeCampaignQrCouponFragment)) return;
                    break;
                } else if (resultCode != RESULT_CANCELED) return;
                Log.d("combine canceled", "combine canceled");
                return;

            // Unlike 1001, a result other than OK returns here silently, with no log line.
            case 1002:
                if (resultCode != RESULT_OK) return;
                fragment = getSupportFragmentManager().findFragmentById(R.id.container_activity_modal);
                if (!(fragment instanceof ExchangeCampaignQrCouponFragment)) return;
                break;

            // Handled the same way as 1001, but the target is the QR ticket fragment instead of
            // the campaign QR coupon fragment.
            case 2001:
                if (resultCode == RESULT_OK) {
                    fragment = getSupportFragmentManager().findFragmentById(R.id.container_activity_modal);
                    if (!(fragment instanceof ExchangeQrTicketFragment)) return;
                    break;
                } else if (resultCode != RESULT_CANCELED) return;
                Log.d("combine canceled", "combine canceled");
                return;

            case 2002:
                if (resultCode != RESULT_OK) return;
                fragment = getSupportFragmentManager().findFragmentById(R.id.container_activity_modal);
                if (!(fragment instanceof ExchangeQrTicketFragment)) return;
                break;

            // Both codes go to the order confirmation fragment. Unlike the other cases, both OK
            // and CANCELED are forwarded: 9001 with RESULT_CANCELED reaches
            // OrderConfirmationFragment, while 9001 with RESULT_FIRST_USER is dropped.
            case 8001:
            case 9001:
                fragment = getSupportFragmentManager().findFragmentById(R.id.container_activity_modal);
                if (resultCode != RESULT_OK && resultCode != RESULT_CANCELED) return;
                if (!(fragment instanceof OrderConfirmationFragment)) return;
                break;

            // Unknown request codes are ignored, so fragment is assigned only on the paths that
            // reach the forwarding call below.
            default:
                return;
        }
        // Reached only through a break, so fragment is non-null here and is the type checked in
        // its case.
        fragment.onActivityResult(requestCode, resultCode, args);
    }

    /**
     * Back is ignored entirely while one of six screens is in the container: back presses do
     * nothing on them. For every other screen the back stack is popped one entry at a time, and
     * the activity finishes only when no entries remain.
     */
    @Override
    public void onBackPressed() {
        // onCreate's replace adds no back stack entry. Entries exist only for transactions added
        // to the back stack later, so a count of 0 means back should close the modal.
        int stackCount = getSupportFragmentManager().getBackStackEntryCount();
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.container_activity_modal);

        // A null container, as after an unknown mode, is none of these types, so back still works
        // there and finishes the activity.
        if (!(
                (frag instanceof OrderPlacedFragment) ||
                        (frag instanceof CustomerInfoCheckFragment) ||
                        (frag instanceof DeliveryAddressCheckFragment) ||
                        (frag instanceof ThreeDSecureFragment) ||
                        (frag instanceof CouponQrFragment) ||
                        (frag instanceof ExchangeTicketFragment2)
        )
        ) {
            // popBackStack is asynchronous: the previous fragment returns after this method has
            // already returned.
            if (stackCount != 0) {
                getSupportFragmentManager().popBackStack();
            } else {
                // Worked example: mode 57 stored 1 in onCreate, so closing slides the screen down,
                // while every other mode stored 2 and slides right.
                int exitAnimationType = this.exitAnimationType;

                // アクティビティ終了
                finish();
                // 退出アニメーション
                if (exitAnimationType == 1) {
                    // Calling overridePendingTransition right after finish() replaces the default
                    // close animation. The first resource animates the activity underneath, and
                    // the second animates this one leaving.
                    overridePendingTransition(R.anim.activity_static, R.anim.activity_slide_down_out);
                } else {
                    overridePendingTransition(R.anim.activity_static, R.anim.activity_slide_right_out);
                }
            }
        }
    }

    /**
     * Builds the screen for the KEY_MODE extra. Each case creates the fragment and, where the
     * fragment needs input, a new Bundle holding only the relevant extras, mostly under the same
     * key names. Cases that create no bundle give the fragment no arguments at all.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modal);

        // getExtras() returns null when the intent has no extras, and the getInt below would then
        // throw, so callers must always supply at least KEY_MODE.
        Bundle args = getIntent().getExtras();
        Fragment fragment = null;
        Bundle b = null;

        // A missing KEY_MODE reads as 0, which matches no case below.
        mode = args.getInt("KEY_MODE");
        exitAnimationType = 2;

        // Cases are keyed on screen codes and are not in numeric order. Screens that block the
        // back button are listed separately in onBackPressed.
        switch (mode) {
            case 16:
                fragment = new BookmarkFragment();
                break;

            case 13:
                fragment = new HistoryFragment2();
                // Title and type are copied under the same keys. Missing extras arrive in the
                // fragment as null and 0.
                b = new Bundle();
                b.putString("KEY_TITLE", args.getString("KEY_TITLE"));
                b.putInt("KEY_TYPE", args.getInt("KEY_TYPE"));
                break;

            case 12:
                fragment = new HistoryFragment();
                b = new Bundle();
                b.putString("KEY_TITLE", args.getString("KEY_TITLE"));
                b.putInt("KEY_HISTORY_MODE", args.getInt("KEY_HISTORY_MODE"));
                break;

            case 42:
                fragment = new HistoryFragment3();
                break;

            case 41:
                fragment = new UserInfoFragment();
                break;

            case 60:
                fragment = new StaffMessageFragment();
                b = new Bundle();
                b.putInt("KEY_MESSAGE_MODE", args.getInt("KEY_MESSAGE_MODE"));
                break;

            case 61:
                fragment = new StaffMessageDetailFragment();
                b = new Bundle();
                b.putInt("KEY_MESSAGE_MODE", args.getInt("KEY_MESSAGE_MODE"));
                b.putString("KEY_THREAD_ID", args.getString("KEY_THREAD_ID"));
                break;

            case 44:
                fragment = new AccountLinkFragment();
                b = new Bundle();
                b.putInt("KEY_TRANSITION_MODE", args.getInt("KEY_TRANSITION_MODE"));
                break;

            case 45:
                fragment = new CreditCardFragment();
                b = new Bundle();
                b.putInt("KEY_TRANSITION_MODE", args.getInt("KEY_TRANSITION_MODE"));
                break;

            case 100:
                fragment = new CreditCardInquiryFragment();
                b = new Bundle();
                b.putInt("KEY_EXIT_ANIMATION", args.getInt("KEY_EXIT_ANIMATION"));
                break;

            case 101:
                fragment = new CreditCardFormFragment();
                b = new Bundle();
                // An empty bundle is still set as arguments, so this fragment gets a non-null but
                // empty argument set; modes 73, 83, 90 and 93 do the same.
                break;

            case 46:
                fragment = new MileRecoveryFragment();
                b = new Bundle();
                b.putBoolean("KEY_IS_TUTORIAL_PROCESS", args.getBoolean("KEY_IS_TUTORIAL_PROCESS"));
                break;

            case 48:
                fragment = new PinConfirmationFragment();
                break;

            case 52:
                fragment = new EmailAuthenticationFragment2();
                break;
            case 43:
                fragment = new AccountDeactivationFragment();
                break;

            case 11:
                fragment = new StoreDetailFragment();
                b = new Bundle();
                // The parcelable is moved across under the same key without being read here, so
                // the fragment receives whatever type the caller stored.
                b.putParcelable("KEY_PARCELABLE", args.getParcelable("KEY_PARCELABLE"));
                break;

            case 17:
                fragment = new StoreListFragment();
                break;

            case 56:
                fragment = new ArticleFragment();
                b = new Bundle();
                b.putParcelable("KEY_PARCELABLE", args.getParcelable("KEY_PARCELABLE"));
                // Uses the same fragment as mode 10 below and differs only by this flag, which is
                // always true for mode 56 and never set for mode 10.
                b.putBoolean("KEY_DISPLAY_WEBVIEW_CONTROLLER", true);
                break;

            case 10:
                fragment = new ArticleFragment();
                b = new Bundle();
                b.putParcelable("KEY_PARCELABLE", args.getParcelable("KEY_PARCELABLE"));
                break;

            case 14:
                fragment = new NoticeFragment();
                b = new Bundle();
                b.putParcelable("KEY_PARCELABLE", args.getParcelable("KEY_PARCELABLE"));
                break;

            case 40:
                // Fixed pages: the address is hard-coded and the title comes from a string
                // resource, so nothing from the intent except KEY_MODE is used. Modes 47, 50, 49
                // and 15 follow the same pattern.
                fragment = new WebViewFragment();
                b = new Bundle();
                b.putString("KEY_URL", "https://web-static.app.example/feature_index2.html");
                b.putString("KEY_TITLE", getString(R.string.sidemenu_about_1));
                break;

            case 47:
                fragment = new WebViewFragment();
                b = new Bundle();
                b.putString("KEY_URL", "https://www.mall.example/app/faq.html?mansion_id=96");
                b.putString("KEY_TITLE", getString(R.string.sidemenu_other_1));
                break;

            case 50:
                fragment = new WebViewFragment();
                b = new Bundle();
                b.putString("KEY_URL", "https://www.mall.example/app/privacy.html");
                b.putString("KEY_TITLE", getString(R.string.sidemenu_other_4));
                break;

            case 49:
                fragment = new WebViewFragment();
                b = new Bundle();
                b.putString("KEY_URL", "https://www.mall.example/app/policy.html");
                b.putString("KEY_TITLE", getString(R.string.sidemenu_other_3));
                break;

            case 15:
                fragment = new WebViewFragment();
                b = new Bundle();
                b.putString("KEY_URL", "https://www.mall.example/sp/gloabal_search/search/?utm_source=app&utm_medium=201811&utm_campaign=shopsearch");
                b.putString("KEY_TITLE", "ショップ検索");
                break;

            case 51:
                fragment = new WebViewFragment();
                b = new Bundle();
                // Mode 51 is the caller-driven web page. Address, title and three display flags
                // all come from the intent, and the booleans default to false when absent.
                b.putString("KEY_URL", args.getString("KEY_URL"));
                b.putString("KEY_TITLE", args.getString("KEY_TITLE"));
                b.putBoolean("KEY_LINK_TITLE", args.getBoolean("KEY_LINK_TITLE"));
                b.putBoolean("KEY_ALWAYS_CLOSE_ENABLE", args.getBoolean("KEY_ALWAYS_CLOSE_ENABLE"));
                b.putBoolean("KEY_INCLUDE_HEADER", args.getBoolean("KEY_INCLUDE_HEADER"));
                break;

            case 54:
                fragment = new WebViewFragment();
                b = new Bundle();
                b.putString("KEY_URL", args.getString("KEY_URL"));
                // Mode 54 also takes its address from the caller, but it forces an empty title and
                // both flags to true. It passes KEY_EXIT_ANIMATION on to the fragment rather than
                // into this activity's own exitAnimationType.
                b.putString("KEY_TITLE", "");
                b.putBoolean("KEY_LINK_TITLE", true);
                b.putBoolean("KEY_ALWAYS_CLOSE_ENABLE", true);
                b.putInt("KEY_EXIT_ANIMATION", args.getInt("KEY_EXIT_ANIMATION"));
                break;

            case 55:
                fragment = new FormWebFragment();
                usesSlideTransition = true;
                b = new Bundle();
                // The default of 0 is written out here, but getInt would return 0 for a missing
                // key anyway.
                b.putInt("KEY_FORM_ID", args.getInt("KEY_FORM_ID", 0));
                break;

            case 20:
                fragment = new ExchangeTicketFragment();
                usesSlideTransition = true;
                break;

            case 21:
                fragment = new ExchangeTicketFragment2();
                usesSlideTransition = true;
                break;

            case 22:
                fragment = new CouponExchangeFragment();
                usesSlideTransition = true;
                break;

            case 36:
                fragment = new CouponSelectFragment();
                usesSlideTransition = true;
                b = new Bundle();
                b.putSerializable("KEY_COUPON_CD_LIST", args.getSerializable("KEY_COUPON_CD_LIST"));
                b.putInt("KEY_SELECT_TYPE", args.getInt("KEY_SELECT_TYPE"));
                break;

            case 37:
                fragment = new CombinableCouponFragment();
                usesSlideTransition = true;
                b = new Bundle();
                b.putSerializable("KEY_COUPON_CD_LIST", args.getSerializable("KEY_COUPON_CD_LIST"));
                b.putInt("KEY_SELECT_TYPE", args.getInt("KEY_SELECT_TYPE"));
                break;

            case 31:
                fragment = new CouponQrFragment();
                usesSlideTransition = true;
                b = new Bundle();
                b.putString("KEY_COUPON_CD", args.getString("KEY_COUPON_CD"));
                // Unlike modes 30 and 35, this flag defaults to true when the caller omits it.
                b.putBoolean("KEY_SHOW_HAKKENKI_NOTICE_FLAG", args.getBoolean("KEY_SHOW_HAKKENKI_NOTICE_FLAG", true));
                break;

            case 23:
                fragment = new CombinableTicketFragment();
                usesSlideTransition = true;
                break;

            case 32:
                fragment = new IlumineCouponFragment();
                usesSlideTransition = true;
                b = new Bundle();
                b.putString("KEY_ILUMINE_COUPON_CD", args.getString("KEY_ILUMINE_COUPON_CD"));
                // Missing amounts and the due value arrive as 0, because getInt and getLong
                // default to zero.
                b.putInt("KEY_NEEDED_YEN", args.getInt("KEY_NEEDED_YEN"));
                b.putLong("KEY_COUPON_ACTIVE_DUE", args.getLong("KEY_COUPON_ACTIVE_DUE"));
                b.putInt("KEY_MIN_NEEDED_PRICE", args.getInt("KEY_MIN_NEEDED_PRICE"));
                break;


            case 30:
                fragment = new ExchangeCampaignFragment();
                usesSlideTransition = true;
                b = new Bundle();
                b.putString("KEY_COUPON_CD", args.getString("KEY_COUPON_CD"));
                b.putInt("KEY_SWITCH_NUMBER", args.getInt("KEY_SWITCH_NUMBER"));
                b.putString("KEY_ILUMINE_COUPON_CD", args.getString("KEY_ILUMINE_COUPON_CD"));
                b.putInt("KEY_NEEDED_YEN", args.getInt("KEY_NEEDED_YEN"));
                b.putLong("KEY_COUPON_ACTIVE_DUE", args.getLong("KEY_COUPON_ACTIVE_DUE"));
                b.putInt("KEY_MIN_NEEDED_PRICE", args.getInt("KEY_MIN_NEEDED_PRICE"));
                b.putString("KEY_YAKATA_MEMO", args.getString("KEY_YAKATA_MEMO"));
                b.putBoolean("KEY_SHOW_HAKKENKI_NOTICE_FLAG", args.getBoolean("KEY_SHOW_HAKKENKI_NOTICE_FLAG"));
                b.putBoolean("KEY_HAKKEN_AVAILABLE", args.getBoolean("KEY_HAKKEN_AVAILABLE"));
                break;

            case 34:
                fragment = new CampaignCodeInputFragment();
                break;

            case 35:
                fragment = new ExchangeCampaignQrCouponFragment();
                usesSlideTransition = true;
                b = new Bundle();
                b.putString("KEY_COUPON_CD", args.getString("KEY_COUPON_CD"));
                b.putString("KEY_YAKATA_MEMO", args.getString("KEY_YAKATA_MEMO"));
                b.putBoolean("KEY_SHOW_HAKKENKI_NOTICE_FLAG", args.getBoolean("KEY_SHOW_HAKKENKI_NOTICE_FLAG"));
                b.putBoolean("KEY_HAKKEN_AVAILABLE", args.getBoolean("KEY_HAKKEN_AVAILABLE"));
                break;

            case 33:
                fragment = new ExchangePremiumFragment();
                b = new Bundle();
                b.putString("KEY_COUPON_CD", args.getString("KEY_COUPON_CD"));
                break;

            case 57:
                fragment = new PremiumLandingFragment();
                // This is the only mode that makes the empty-stack back press slide the screen
                // down.
                exitAnimationType = 1;
                break;

            case 24:
                fragment = new ExchangeQrTicketFragment();
                usesSlideTransition = true;
                b = new Bundle();
                // The cast throws ClassCastException if the extra is present but is not an
                // ArrayList. An absent extra passes through as null.
                b.putSerializable("KEY_TICKET_LIST", (ArrayList) args.getSerializable("KEY_TICKET_LIST"));
                break;

            case 72:
                // This screen receives the results for request codes 8001 and 9001 in
                // onActivityResult.
                fragment = new OrderConfirmationFragment();
                b = new Bundle();
                b.putString("KEY_THREAD_ID", args.getString("KEY_THREAD_ID"));
                break;

            case 58:
                // Listed in onBackPressed, so back does nothing while it is shown. It receives an
                // HTML string under KEY_3D_SECURE_HTML instead of an address.
                fragment = new ThreeDSecureFragment();
                b = new Bundle();
                b.putString("KEY_TITLE", args.getString("KEY_TITLE"));
                b.putBoolean("KEY_LINK_TITLE", args.getBoolean("KEY_LINK_TITLE"));
                b.putBoolean("KEY_ALWAYS_CLOSE_ENABLE", args.getBoolean("KEY_ALWAYS_CLOSE_ENABLE"));
                b.putString("KEY_3D_SECURE_HTML", args.getString("KEY_3D_SECURE_HTML"));
                break;

            case 70:
                fragment = new OrderListFragment();
                b = new Bundle();
                b.putInt("KEY_ORDER_MODE", args.getInt("KEY_ORDER_MODE"));
                break;

            case 71:
                fragment = new OrderDetailFragment();
                b = new Bundle();
                b.putInt("KEY_ORDER_MODE", args.getInt("KEY_ORDER_MODE"));
                b.putString("KEY_ORDER_ID", args.getString("KEY_ORDER_ID"));
                break;

            case 73:
                // Also listed in onBackPressed, so back is ignored on this screen.
                fragment = new OrderPlacedFragment();
                b = new Bundle();
                break;

            case 80:
                fragment = new CustomerInfoFragment();
                b = new Bundle();
                b.putInt("KEY_EXIT_ANIMATION", args.getInt("KEY_EXIT_ANIMATION"));
                break;

            case 83:
                fragment = new CustomerInfoFragment2();
                b = new Bundle();
                break;

            case 81:
                fragment = new CustomerInfoFormFragment();
                b = new Bundle();
                // Both lists use the same cast as mode 24: the wrong extra type throws, and an
                // absent extra becomes null.
                b.putSerializable("KEY_CUSTOMER_INFO_TO_INFLATE", (ArrayList) args.getSerializable("KEY_CUSTOMER_INFO_TO_INFLATE"));
                b.putSerializable("KEY_REGISTERED_CUSTOMER_INFO", (ArrayList) args.getSerializable("KEY_REGISTERED_CUSTOMER_INFO"));
                break;

            case 82:
                fragment = new CustomerInfoCheckFragment();
                b = new Bundle();
                b.putSerializable("KEY_REGISTERED_CUSTOMER_INFO", (ArrayList) args.getSerializable("KEY_REGISTERED_CUSTOMER_INFO"));
                b.putSerializable("KEY_CUSTOMER_INFO_TO_INFLATE", (ArrayList) args.getSerializable("KEY_CUSTOMER_INFO_TO_INFLATE"));
                b.putBoolean("KEY_EMAIL_EDITED_FLAG", args.getBoolean("KEY_EMAIL_EDITED_FLAG"));
                break;

            case 85:
                fragment = new EmailAuthenticationFragment();
                b = new Bundle();
                b.putSerializable("KEY_REGISTERED_CUSTOMER_INFO", (ArrayList) args.getSerializable("KEY_REGISTERED_CUSTOMER_INFO"));
                b.putSerializable("KEY_CUSTOMER_INFO_TO_INFLATE", (ArrayList) args.getSerializable("KEY_CUSTOMER_INFO_TO_INFLATE"));
                break;

            case 84:
                fragment = new PersonalInfoConsentFragment();
                b = new Bundle();
                // The page id is copied as an int, so a missing extra reaches the fragment as 0.
                b.putInt("KEY_NEXT_TRANSITION_PAGE_ID", args.getInt("KEY_NEXT_TRANSITION_PAGE_ID"));
                break;

            case 90:
                fragment = new DeliveryAddressListFragment();
                b = new Bundle();
                break;

            case 93:
                fragment = new DeliveryAddressSelectFragment();
                b = new Bundle();
                break;

            case 91:
                fragment = new DeliveryAddressFormFragment();
                b = new Bundle();
                b.putSerializable("KEY_SELECTED_DELIVERY_ADDRESS", (ArrayList) args.getSerializable("KEY_SELECTED_DELIVERY_ADDRESS"));
                b.putInt("KEY_INSERT_OR_UPDATE", args.getInt("KEY_INSERT_OR_UPDATE"));
                break;

            case 92:
                fragment = new DeliveryAddressCheckFragment();
                b = new Bundle();
                b.putSerializable("KEY_INPUT_DELIVERY_ADDRESS", (ArrayList) args.getSerializable("KEY_INPUT_DELIVERY_ADDRESS"));
                b.putInt("KEY_INSERT_OR_UPDATE", args.getInt("KEY_INSERT_OR_UPDATE"));
                break;

        }

        // b is non-null only in cases that also assigned fragment, so setArguments never runs on a
        // null fragment.
        if (b != null) {
            fragment.setArguments(b);
        }
        // With an unknown mode the container stays empty, and the activity stays open until back
        // finishes it.
        if (fragment != null) {
            // replace is used without addToBackStack, so this screen is the base beneath any later
            // entries. commit is asynchronous. This runs on every creation, including re-creation
            // from saved state, so a restored fragment is swapped for a new one built from the
            // intent.
            getSupportFragmentManager().beginTransaction().replace(R.id.container_activity_modal, fragment).commit();
        }

    }

    /**
     * Checks the application object each time this activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LumineApplication app = (LumineApplication) getApplication();
        // Any one of six pending fields triggers the restart: three nullable values and three
        // boolean flags.
        if (app.noticeId != null || app.browserUrl != null || app.historyRequested || app.staffNoticeRequested
                || app.ticketListRequested || app.questionnaireId != null) {
            Intent intent = new Intent(this, SplashActivity.class);
            // NEW_TASK combined with CLEAR_TASK discards the whole current task, this modal and
            // anything beneath it, before SplashActivity starts as its new root.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            // Ends this instance directly after the splash activity has been started.
            finish();
        }
    }
}
