/*
 * Runs the app's first seven jobs (start, sign-up, three ways of restoring miles, my page and the
 * side menu) as Robolectric tests against the replacement server, then checks the branch and error
 * cases. Each test launches SplashActivity through startApp, takes the intent it starts, and
 * builds TopActivity from it; from there follow and click move through RegisterActivity and
 * ModalActivity. Results are checked on screen (texts, fragments, backgrounds, layout weights), on
 * the intents each activity starts, and in the server's recorded state. Dialogs are found through
 * ShadowDialog by their text. welcomeLogin stores the login request in loginRequest, and
 * returnResult needs that field, so returnResult has to come after welcomeLogin in the same test.
 */
package jp.ne.brinonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import app.dialog.DialogHelper;
import app.fragment.MenuPagerFragment;
import app.fragment.MypageFragment;
import app.fragment.RegisterFragment;
import app.fragment.RegisterStoreFragment;
import app.fragment.TutorialFragment;
import app.util.AppUtils;

/** Jobs 1 to 7 of JOBS.md: start, sign-up, the three ways to restore miles, my page, side menu. */
public class StartAccountJobsTest extends AppTest {
    /**
     * Dialogs are matched by substring, so each constant only needs a part of the dialog's text.
     * ASK_RESTORE is the question confirmed before every restore request is sent, and RESTORED is
     * the dialog confirmed after a restore succeeds.
     */
    private static final String ASK_RESTORE = "アカウントを復元しますか", RESTORED = "マイルを復元しました。";
    /**
     * The optional update dialog and the forced one both carry this text, so the update test tells
     * them apart by the visibility of the later button.
     */
    private static final String UPDATE = "新しいバージョンのアプリがあります。";

    /**
     * Gives the fragment now attached to the given container. The cast throws if the activity is
     * not a FragmentActivity.
     */
    private static Fragment shown(Activity a, int container) {
        return ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(container);
    }

    /**
     * True when some visible TextView in the subtree of v contains the text.
     */
    private static boolean hasText(View v, String text) {
        return textView(v, text) != null;
    }

    /** The visible TextView whose text contains this text. */
    private static TextView textView(View v, String text) {
        // A hidden view stops the search for its whole subtree, so a visible child of a GONE
        // parent is not found.
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        // Buttons and EditTexts are TextViews as well, so button labels and typed values can match
        // too. The match is a substring test: "を正しく入力してください。" matches the error for any field of
        // the card form.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        // Depth-first in child order; the first match wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = textView(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * isShowing drops dialogs that were shown earlier and have since been dismissed, so a closed
     * error dialog cannot satisfy a later lookup.
     */
    private static Dialog dialogWith(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && hasText(d.getWindow().getDecorView(), text)) return d;
        return null;
    }

    /**
     * Looks the dialog up again after the wait and returns what that second lookup finds.
     */
    private static Dialog awaitDialog(String text) {
        waitFor(() -> dialogWith(text) != null);
        return dialogWith(text);
    }

    /**
     * DatePickerDialog extends AlertDialog, so the birthday picker can be pressed this way too.
     * idle after the click runs the work the button's handler posted before the test checks
     * anything.
     */
    private static void press(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        idle();
    }

    /**
     * Waits for the dialog with this text and presses its positive button.
     */
    private static void confirm(String text) {
        press(awaitDialog(text), AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Sets the text directly and sends no key events. Text watchers still see the change.
     */
    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /** A touch down and up in the view's middle. */
    private static void tap(View v) {
        // Both events share the down time t, and the up event comes 10 ms after it. Coordinates
        // are local to v, so the event lands in its middle whatever its position on the screen.
        long t = SystemClock.uptimeMillis();
        // Example: a view 300 wide and 120 high gets x 150 and y 60.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the work the touch posted run before the caller reads the screen.
        idle();
    }

    /** Lets the drawer's slide run: time passes and the window draws. */
    private static void animate(Activity a) {
        // The bitmap only gives draw a target; its size does not affect the drawer.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888));
        // 40 steps of 20 ms move the main looper 800 ms ahead, with the window drawn after each
        // step, which is enough for the drawer to finish opening.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            a.getWindow().getDecorView().draw(canvas);
        }
    }

    /**
     * getNextStartedActivity removes the intent it returns, so consecutive calls walk the started
     * activities in order, and a screen opened earlier cannot be counted twice.
     */
    private static Intent started(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started", next);
        return next;
    }

    /**
     * -1 stands for a missing KEY_MODE extra, so an intent without a mode fails the caller's
     * comparison.
     */
    private static int startedMode(Activity a) {
        Intent next = started(a);
        assertEquals(ModalActivity.class.getName(), next.getComponent().getClassName());
        return next.getIntExtra("KEY_MODE", -1);
    }

    /**
     * Returns the pager's left and right fragment codes as "left/right", for example "5/14". When
     * another fragment is shown, the assertion message names that fragment.
     */
    private static String pagerCodes(Activity a) {
        Fragment f = shown(a, R.id.container_activity_top);
        assertTrue(String.valueOf(f), f instanceof MenuPagerFragment);
        return f.getArguments().getInt("KEY_FRAGMENT_CODE_LEFT") + "/" + f.getArguments().getInt("KEY_FRAGMENT_CODE_RIGHT");
    }

    /**
     * The drawable's source resource id, compared with R.drawable constants to tell the linked and
     * unlinked button styles apart.
     */
    private static int background(Activity a, int id) {
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * The layout weight of the view; the rank gauge shows its fill through the weights of its
     * inner and outer parts.
     */
    private static float weight(Activity a, int id) {
        return ((LinearLayout.LayoutParams) a.findViewById(id).getLayoutParams()).weight;
    }

    /** A user made on a fresh device, signed in. */
    private String newDeviceUser() throws Exception {
        // setDoOutput makes HttpURLConnection send a POST. The body is a single form field named
        // data.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/user/add_info").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("data=%7B%7D".getBytes());
        // The new user's uuid is read from user_master in the JSON reply, and signIn then puts
        // that user on the device.
        String uuid = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getJSONObject("user_master").getString("uuid");
        signIn(uuid);
        return uuid;
    }

    /** TopActivity as SplashActivity starts it (with the launch's extras). */
    private ActivityController<TopActivity> startApp(Intent extras) {
        // setClass changes the caller's intent in place, so its extras travel into SplashActivity
        // unchanged.
        Activity splash = launch(SplashActivity.class, extras.setClass(context, SplashActivity.class));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Fails unless SplashActivity went to TopActivity. The activity is then built from that
        // exact intent, so whatever SplashActivity put into it reaches TopActivity.
        assertEquals(TopActivity.class.getName(), next.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, giving TopActivity a
        // laid-out window before any lookup.
        return Robolectric.buildActivity(TopActivity.class, next).setup();
    }

    private ActivityController<TopActivity> startApp() {
        return startApp(new Intent());
    }

    private ActivityController<TopActivity> myPage(Intent extras) {
        ActivityController<TopActivity> top = startApp(extras);
        // Treats my page as loaded once three things hold together: the last-year rank text is
        // filled, no loading dialog is showing, and the unread badge is visible.
        waitFor(() -> text(top.get(), R.id.textview_last_year_rank).length() > 0 && dialogWith("読み込み中") == null
                && top.get().findViewById(R.id.staff_message_unread_count_badge).getVisibility() == View.VISIBLE);
        return top;
    }

    private TopActivity myPage() {
        return myPage(new Intent()).get();
    }

    /** Welcome's start, then each tutorial page's next button. */
    private static void toRegisterForm(RegisterActivity register) {
        // Each pass checks that the pager sits on the expected page before pressing that page's
        // next button, so every click moves exactly one page. The fourth page's next button leaves
        // the tutorial for the registration form.
        click(register, R.id.button_start);
        assertTrue(shown(register, R.id.container_activity_register) instanceof TutorialFragment);
        ViewPager pager = register.findViewById(R.id.viewpager_tutorial);
        assertEquals(4, pager.getAdapter().getCount());
        for (int page = 0; page < 4; page++) {
            assertEquals(page, pager.getCurrentItem());
            pager.getChildAt(page).findViewById(R.id.button_next).performClick();
            idle();
        }
        assertTrue(shown(register, R.id.container_activity_register) instanceof RegisterFragment);
    }

    /**
     * Set by welcomeLogin and read by returnResult. JUnit creates a new instance for each test, so
     * the value never carries over from one test to another.
     */
    private Intent loginRequest;

    private ModalActivity welcomeLogin(RegisterActivity register) {
        click(register, R.id.button_login);
        // peek leaves the intent in place so that follow can still take it. The same intent object
        // is kept here because it is needed to deliver the result.
        loginRequest = shadowOf(register).peekNextStartedActivityForResult().intent;
        // Request code 1 is what RegisterActivity uses when it opens the login modal.
        assertEquals(1, shadowOf(register).peekNextStartedActivityForResult().requestCode);
        return (ModalActivity) follow(register);
    }

    private void returnResult(RegisterActivity register, ModalActivity modal) {
        // Hands the modal's result code and data to RegisterActivity as if the modal had returned,
        // using the stored request intent.
        shadowOf(register).receiveResult(loginRequest, shadowOf(modal).getResultCode(), shadowOf(modal).getResultIntent());
    }

    private static ModalActivity restoreFromMenu(TopActivity top) {
        // The setting_3 row opens the restore modal; job 7 maps this row to mode 46 and
        // MileRecoveryFragment.
        click(top, R.id.layout_sidemenu_setting_3);
        return (ModalActivity) follow(top);
    }

    /**
     * Only confirms the question. The caller then waits for whatever follows it: the success
     * dialog, an error dialog, a maintenance dialog or a toast.
     */
    private static void restoreByPin(ModalActivity modal, String id, String pin) {
        type(modal, R.id.edittext_id, id);
        type(modal, R.id.edittext_pin, pin);
        click(modal, R.id.button_recovery);
        confirm(ASK_RESTORE);
    }

    // ---- job 1: start ----

    @Test
    public void job1_startOpensRegisterBeforeSetUpAndMyPageAfter() throws Exception {
        // With no user set up, TopActivity goes straight on to RegisterActivity.
        Activity register = follow(startApp().get());
        assertTrue(register instanceof RegisterActivity);

        signInDemo();
        TopActivity top = myPage();
        assertTrue(shown(top, R.id.container_activity_top) instanceof MypageFragment);
        assertEquals("1,500", text(top, R.id.textview_mile));
        assertEquals("シルバー", text(top, R.id.textview_rank));
        // A null here means TopActivity, once a user is set up, did not pass control to another
        // screen.
        assertNull(shadowOf(top).getNextStartedActivity());
    }

    // ---- job 2: sign-up ----

    @Test
    public void job2_signUpThroughTutorialRegisterAndStores() throws Exception {
        // The controller is kept so that TopActivity can be paused and resumed after sign-up and
        // show the new user.
        ActivityController<TopActivity> topController = startApp();
        RegisterActivity register = (RegisterActivity) follow(topController.get());
        toRegisterForm(register);
        register.findViewById(R.id.radio_female).performClick();
        click(register, R.id.button_birthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 is May. The button then reads 5月 20日.
        picker.updateDate(1990, 4, 20);
        press(picker, AlertDialog.BUTTON_POSITIVE);
        assertEquals("1990年　　5月　　20日", text(register, R.id.button_birthday));
        click(register, R.id.button_register);

        waitFor(() -> shown(register, R.id.container_activity_register) instanceof RegisterStoreFragment);
        ListView stores = register.findViewById(R.id.listview_store);
        waitFor(() -> stores.getAdapter() != null && stores.getChildCount() == 3);
        // Checking the second and third of the three store rows gives the favourites Y002 and Y003
        // asserted below.
        stores.getChildAt(1).findViewById(R.id.checkBox).performClick();
        stores.getChildAt(2).findViewById(R.id.checkBox).performClick();
        click(register, R.id.button_register);
        // Sign-up finishes RegisterActivity once the store choice is sent.
        waitFor(register::isFinishing);

        JSONObject user = server.state().lastUser();
        assertEquals(user.getString("uuid"), AppUtils.getUuid(context));
        assertEquals(1, user.getInt("sex_type"));
        // The app sends local midnight of 20 May. The expected value matches that instant in a
        // zone nine hours ahead of UTC: 00:00 on 20 May there is 15:00 on 19 May in UTC.
        assertEquals("1990-05-19T15:00:00Z", user.getString("birthday"));
        assertEquals(Arrays.asList("Y002", "Y003"), server.state().favouriteStores(user.getString("uuid")));
        waitFor(() -> AppUtils.getDisplayUserId(context) == user.optInt("id")); // from /user/info2

        // The resume makes TopActivity load my page for the user that has just been created, who
        // starts at the lowest rank with 0 miles.
        topController.pause().resume();
        TopActivity top = topController.get();
        assertTrue(shown(top, R.id.container_activity_top) instanceof MypageFragment);
        waitFor(() -> text(top, R.id.textview_rank).equals("レギュラー"));
        assertEquals("0", text(top, R.id.textview_mile));
    }

    // ---- job 3: restore by ID and PIN ----

    @Test
    public void job3_restoreByIdAndPinFromWelcomeAndSideMenu() throws Exception {
        ActivityController<TopActivity> topController = startApp();
        RegisterActivity register = (RegisterActivity) follow(topController.get());
        ModalActivity modal = welcomeLogin(register);
        assertTrue(shown(modal, R.id.container_activity_modal) instanceof app.fragment.MileRecoveryFragment);
        // The user count is taken before the restore so the user created along the way can be
        // counted.
        int users = server.state().users.size();
        restoreByPin(modal, "2000 0001", "1234");
        confirm(RESTORED);
        assertTrue(modal.isFinishing());
        // 200 is the result code the modal sets after a successful restore; RegisterActivity acts
        // on it once returnResult delivers it.
        assertEquals(200, shadowOf(modal).getResultCode());
        assertEquals("demo-uuid-0001", AppUtils.getUuid(context));
        assertEquals(users + 1, server.state().users.size()); // add_info made the device's own user first
        // The display id has the same digits as the ID typed with a space, "2000 0001".
        waitFor(() -> AppUtils.getDisplayUserId(context) == 20000001);
        returnResult(register, modal);
        assertTrue(register.isFinishing());
        topController.pause().resume();
        waitFor(() -> text(topController.get(), R.id.textview_mile).equals("1,500"));

        // From the side menu of a set-up device, first with a wrong PIN.
        String device = newDeviceUser();
        ModalActivity again = restoreFromMenu(myPage());
        // On this path, from the menu of a set-up device, the modal shows its link notice.
        assertEquals(View.VISIBLE, again.findViewById(R.id.layout_link_notice).getVisibility());
        restoreByPin(again, "20000001", "9999");
        // A wrong PIN gets an error dialog from the server, and the device's user is left
        // unchanged.
        Dialog error = awaitDialog("入力された情報に一致する会員が見つかりません。");
        assertTrue(hasText(error.getWindow().getDecorView(), "復元エラー"));
        assertEquals(device, AppUtils.getUuid(context));
        restoreByPin(again, "20000001", "1234");
        confirm(RESTORED);
        assertEquals("demo-uuid-0001", AppUtils.getUuid(context));
        assertTrue(again.isFinishing());
    }

    // ---- job 4: restore by partner e-mail and password ----

    @Test
    public void job4_restoreByPartnerMailAndPassword() throws Exception {
        RegisterActivity register = (RegisterActivity) follow(startApp().get());
        ModalActivity modal = welcomeLogin(register);
        click(modal, R.id.button_ilumine_id);
        assertTrue(shown(modal, R.id.container_activity_modal) instanceof app.fragment.MileRecoveryFragment2);
        // The spaces around the address are part of the input; the restore below is expected to
        // succeed anyway.
        type(modal, R.id.edittext_email, " demo@partner.example ");
        type(modal, R.id.edittext_password, "demo1234");
        click(modal, R.id.button_recovery);
        // The first confirm answers the question, the second closes the success dialog.
        confirm(ASK_RESTORE);
        confirm(RESTORED);
        assertEquals(200, shadowOf(modal).getResultCode());
        assertEquals("demo-uuid-0001", AppUtils.getUuid(context));
        returnResult(register, modal);
        assertTrue(register.isFinishing());
    }

    // ---- job 5: restore by credit card ----

    private static void restoreByCard(ModalActivity modal, String number, String month, String year, String code) {
        // Fills the four card fields in order and sends the form. The caller handles the dialogs
        // that follow.
        type(modal, R.id.edittext_number, number);
        type(modal, R.id.edittext_expire_month, month);
        type(modal, R.id.edittext_expire_year, year);
        type(modal, R.id.edittext_security_code, code);
        click(modal, R.id.button_recovery);
    }

    @Test
    public void job5_restoreByCreditCardOnceTooShort() throws Exception {
        String device = newDeviceUser();
        ModalActivity modal = restoreFromMenu(myPage());
        click(modal, R.id.button_credit_card);
        assertTrue(shown(modal, R.id.container_activity_modal) instanceof app.fragment.CreditCardRecoveryFragment);
        // A four-digit number gets past the form's own checks, which the card form test covers;
        // the restore question appears, and the rejection only comes back after it.
        restoreByCard(modal, "4111", "12", "30", "123");
        confirm(ASK_RESTORE);
        assertNotNull(awaitDialog("カード番号が正しくありません。")); // the token service's answer
        // A rejected card leaves the device's user in place.
        assertEquals(device, AppUtils.getUuid(context));

        restoreByCard(modal, "4111111111111111", "12", "30", "123");
        confirm(ASK_RESTORE);
        confirm(RESTORED);
        assertEquals(200, shadowOf(modal).getResultCode());
        assertEquals("demo-uuid-0001", AppUtils.getUuid(context));
    }

    // ---- job 6: my page ----

    @Test
    public void job6_myPageShowsMilesRankBadgesAndOpensItsScreens() throws Exception {
        signInDemo();
        TopActivity top = myPage();
        assertEquals("昨年のランクはシルバーです", text(top, R.id.textview_last_year_rank));
        // The amount left to the next rank: 3,000 minus the 1,500 held, using the range from the
        // gauge comment below.
        assertEquals("1,500", text(top, R.id.textview_next_rank));
        // The expiry is 31 December of the current year, built from the clock so the test does not
        // go stale.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) + "/12/31", text(top, R.id.textview_expire));
        // Filling 25 % takes 500 ms plus 25 × 25 ms, so 1,125 ms in all, which is well inside the
        // 2,000 ms waited.
        long settled = System.currentTimeMillis() + 2000; // the gauge fills 1 % each 25 ms after 500 ms
        waitFor(() -> System.currentTimeMillis() > settled);
        // (1,500 − 1,000) / (3,000 − 1,000) = 25 %. The outer part takes the remaining 75, so the
        // two weights add up to 100.
        assertEquals(25f, weight(top, R.id.percent_inner), 0f); // 1,500 of the 1,000 to 3,000 to the next rank
        assertEquals(75f, weight(top, R.id.percent_outer), 0f);
        assertEquals("2", text(top, R.id.textview_badge_lumine_news));
        assertEquals("4", text(top, R.id.textview_badge_ticket));
        assertEquals("2", text(top, R.id.staff_message_unread_count_badge));
        assertEquals(View.VISIBLE, top.findViewById(R.id.icon_rank_banner).getVisibility());
        // The link state arrives later than the rest of the page, so the wait is on the first
        // button and the second is checked right after.
        waitFor(() -> background(top, R.id.button_credit_cooperation) == R.drawable.button_shape_rounded_corner_off);
        assertEquals(R.drawable.button_shape_rounded_corner_off, background(top, R.id.button_ilumine_cooperation));

        click(top, R.id.button_menu);
        // Without the drawer's slide running, isDrawerOpen would still report the drawer as
        // closed.
        animate(top);
        assertTrue(((DrawerLayout) top.findViewById(R.id.nav_drawer)).isDrawerOpen(top.findViewById(R.id.left_drawer)));
        // Each pair holds a view id and the ModalActivity mode it must start. started takes each
        // intent as it is checked, so the next click's intent is the next one in line.
        int[][] buttons = {{R.id.button_search, 15}, {R.id.textview_rank, 57}, {R.id.icon_rank_banner, 57},
                {R.id.button_credit_cooperation, 45}, {R.id.button_ilumine_cooperation, 44}};
        for (int[] button : buttons) {
            click(top, button[0]);
            assertEquals(button[1], startedMode(top));
        }
        click(top, R.id.staff_message_banner);
        // The staff banner starts its screen after a delay, unlike the buttons above, hence the
        // wait.
        waitFor(() -> shadowOf(top).peekNextStartedActivity() != null);
        Intent staff = started(top);
        assertEquals(60, staff.getIntExtra("KEY_MODE", -1));
        assertEquals(0, staff.getIntExtra("KEY_MESSAGE_MODE", -1));

        // The logo opens the menu's display-order-99 page on a double tap.
        View logo = top.findViewById(R.id.one_lumine_logo);
        // Both touches share the down time t and the second starts 100 ms after the first, so they
        // are close enough together to count as a double tap.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            logo.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_DOWN, 5, 5, 0));
            logo.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100 + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        Intent logoPage = started(top);
        assertEquals(51, logoPage.getIntExtra("KEY_MODE", -1));
        assertEquals("https://www.mall.example/campaign", logoPage.getStringExtra("KEY_URL"));

        // The tiles and the codes are parallel arrays: the news tile gives 5/14, the SNS tile 8/9,
        // the coordinate tile 11/10 and the ticket tile 12/13.
        int[] tiles = {R.id.layout_mypgmenu_lumine_news, R.id.layout_mypgmenu_shop_sns, R.id.layout_mypgmenu_coordinate, R.id.layout_mypgmenu_ticket};
        String[] codes = {"5/14", "8/9", "11/10", "12/13"};
        for (int i = 0; i < tiles.length; i++) {
            tap(top.findViewById(tiles[i]));
            assertEquals(codes[i], pagerCodes(top));
            // Going back to my page before the next tile makes sure its view is shown again.
            click(top, R.id.grandmenu_mypage);
            assertTrue(shown(top, R.id.container_activity_top) instanceof MypageFragment);
        }
        tap(top.findViewById(R.id.button_mypgmenu_code));
        assertTrue(shown(top, R.id.container_activity_top) instanceof app.fragment.CampaignCodeInputFragment);
    }

    @Test
    public void job6_myPageUpdateDialogsUnlinkedButtonsAndPendingRequests() throws Exception {
        String uuid = newDeviceUser();
        // Recording an older app version for the user makes my page show the dialog announcing
        // that the update is complete.
        server.state().user(uuid).put("app_version", "2.17.8"); // last seen with an older version
        ActivityController<TopActivity> controller = myPage(new Intent());
        TopActivity top = controller.get();
        assertEquals("0", text(top, R.id.textview_mile));
        // A new user with no links gets the rounded_corner style on both link buttons, not the
        // _off style the demo user gets.
        assertEquals(R.drawable.button_shape_rounded_corner, background(top, R.id.button_credit_cooperation));
        assertEquals(R.drawable.button_shape_rounded_corner, background(top, R.id.button_ilumine_cooperation));
        Dialog done = awaitDialog("アップデートが完了しました。");
        done.findViewById(R.id.close).performClick();
        assertFalse(done.isShowing());

        JSONObject release = server.state().seed.getJSONObject("release");
        // A newer release with no minimum offers an optional update, which can be put off with
        // later.
        release.put("android", "9.0.0");
        controller.pause().resume();
        Dialog update = awaitDialog(UPDATE);
        assertEquals(View.VISIBLE, update.findViewById(R.id.later).getVisibility());
        update.findViewById(R.id.later).performClick();
        assertFalse(update.isShowing());
        // Once the minimum is raised to the new release, the dialog is forced: later is GONE, and
        // now opens the store page and finishes TopActivity.
        release.put("android_min", "9.0.0");
        controller.pause().resume();
        waitFor(() -> dialogWith(UPDATE) != null);
        Dialog forced = dialogWith(UPDATE);
        assertEquals(View.GONE, forced.findViewById(R.id.later).getVisibility());
        forced.findViewById(R.id.now).performClick();
        assertEquals("market://details?id=" + context.getPackageName(), started(top).getDataString());
        assertTrue(top.isFinishing());
        controller.pause().stop().destroy();
        // Both fields are lowered so that no update dialog comes up in the rest of this test.
        release.put("android", "2.0.0").put("android_min", "2.0.0");

        // Requests that a notification's launch leaves on LumineApplication are served by my page.
        LumineApplication app = (LumineApplication) top.getApplication();
        TopActivity browser = myPage(new Intent().putExtra("KEY_BROWSER_URL", "https://www.mall.example/news")).get();
        waitFor(() -> app.browserUrl == null);
        Intent page = started(browser);
        assertEquals(51, page.getIntExtra("KEY_MODE", -1));
        assertEquals("https://www.mall.example/news", page.getStringExtra("KEY_URL"));

        TopActivity history = myPage(new Intent().putExtra("KEY_HISTORY_REQUESTED", true)).get();
        waitFor(() -> !app.historyRequested);
        // Mode 42 is the history screen, the same mode as the about_4 row in the side menu.
        assertEquals(42, startedMode(history));

        TopActivity staff = myPage(new Intent().putExtra("KEY_STAFF_NOTICE_REQUESTED", true)).get();
        waitFor(() -> shadowOf(staff).peekNextStartedActivity() != null);
        assertEquals(60, startedMode(staff));
        // Read only after the started activity appears, because the staff request is served after
        // a delay.
        assertFalse(app.staffNoticeRequested);

        ActivityController<TopActivity> tickets = startApp(new Intent().putExtra("KEY_TICKET_LIST_REQUESTED", true));
        waitFor(() -> !app.ticketListRequested);
        // The ticket request opens the pager with the ticket tile's codes, 12/13.
        assertEquals("12/13", pagerCodes(tickets.get()));
        // A request arriving while another tab shows: the resume puts my page back, which serves it.
        app.browserUrl = "https://www.mall.example/later";
        // The request is put on the application directly while the ticket tab is showing; the
        // resume has to bring my page back and serve it.
        tickets.pause().resume();
        waitFor(() -> app.browserUrl == null);
        assertTrue(shown(tickets.get(), R.id.container_activity_top) instanceof MypageFragment);
        assertEquals("https://www.mall.example/later", started(tickets.get()).getStringExtra("KEY_URL"));

        TopActivity notice = startApp(new Intent().putExtra("KEY_NOTICE_ID", "2")).get();
        waitFor(() -> shadowOf(notice).peekNextStartedActivity() != null);
        assertEquals("5/14", pagerCodes(notice));
        // Once the news pager is open it opens the notice itself in mode 14.
        assertEquals(14, startedMode(notice)); // the news page opens the notice
        assertNull(app.noticeId);

        TopActivity pending = myPage(new Intent().putExtra("KEY_PENDING_URL", "https://www.mall.example/pending")).get();
        // No wait here: the pending URL is already served by the time myPage returns.
        assertEquals("https://www.mall.example/pending", started(pending).getStringExtra("KEY_URL"));
        assertNull(app.pendingUrl);

        // The storage dialog, open while the screen turns, still leads to the app's settings.
        ActivityController<TopActivity> turned = myPage(new Intent());
        turned.get().findViewById(R.id.layout_mypgmenu_ticket_permission_denied).performClick();
        // Recreating the activity while the dialog is open checks that the dialog fragment comes
        // back under its tag and that its button still works afterwards.
        turned.recreate();
        Dialog storage = ((DialogFragment) turned.get().getSupportFragmentManager().findFragmentByTag("storagePermission")).getDialog();
        press(storage, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(turned.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // Request code 2 is the code the settings screen is opened with here.
        assertEquals(2, settings.requestCode);
    }

    // ---- job 7: side menu ----

    private int row(String name) {
        // Looks the row's view id up by its name; getIdentifier returns 0 when no id has that
        // name.
        return context.getResources().getIdentifier("layout_sidemenu_" + name, "id", context.getPackageName());
    }

    @Test
    public void job7_sideMenuRowsOpenTheirScreensAndServerRows() throws Exception {
        signInDemo();
        TopActivity top = myPage();
        // rows, modes and screens are parallel arrays of 17 entries each, so the same index pairs
        // a row with its mode and its fragment.
        String[] rows = ("about_1 about_3 about_4 setting_1 setting_2 setting_3 setting_4 setting_5 setting_6 web_payment_1 "
                + "web_payment_2 web_payment_3 web_payment_4 other_1 other_3 other_4 other_5").split(" ");
        int[] modes = {40, 41, 42, 43, 48, 46, 45, 44, 52, 51, 80, 70, 84, 47, 49, 50, 16};
        String[] screens = ("WebView UserInfo HistoryFragment3 AccountDeactivation PinConfirmation MileRecovery CreditCard AccountLink "
                + "EmailAuthenticationFragment2 WebView CustomerInfo OrderList PersonalInfoConsent WebView WebView WebView Bookmark").split(" ");
        for (int i = 0; i < rows.length; i++) {
            click(top, row(rows[i]));
            // These two modes are opened for a result, with request code 2; the others are plain
            // starts.
            if (modes[i] == 43 || modes[i] == 16) // the two rows that wait for a result
                assertEquals(2, shadowOf(top).peekNextStartedActivityForResult().requestCode);
            Intent next = started(top);
            assertEquals(modes[i], next.getIntExtra("KEY_MODE", -1));
            // Launching ModalActivity with the started intent shows which fragment that mode
            // selects.
            String screen = shown(launch(ModalActivity.class, next), R.id.container_activity_modal).getClass().getSimpleName();
            // A name ending in a digit is a full class name, such as HistoryFragment3; any other
            // name gets "Fragment" appended, so UserInfo becomes UserInfoFragment.
            assertEquals(screens[i].matches(".*\\d") ? screens[i] : screens[i] + "Fragment", screen);
        }

        // These rows open the browser straight away.
        for (String row : "about_2 card_1 card_5 web_1 web_2 web_3 other_2".split(" ")) {
            click(top, row(row));
            assertEquals(Intent.ACTION_VIEW, started(top).getAction());
        }
        // These rows ask first: nothing starts until the question is confirmed.
        for (String row : new String[]{"card_2", "card_3", "card_4"}) {
            click(top, row(row));
            assertNull(shadowOf(top).peekNextStartedActivity());
            confirm(context.getString(R.string.ext_browser_dialog_message)); // asks before leaving the app
            assertEquals(Intent.ACTION_VIEW, started(top).getAction());
        }

        // Rows from /user2/menu_list: a heading, an in-app page and a browser page for this rank.
        ViewGroup extra = top.findViewById(R.id.layout_sidemenu_additional);
        // The rows come from the server and are filtered by the user's rank, so the gold member's
        // row is missing.
        assertTrue(hasText(extra, "サービス"));
        assertFalse(hasText(extra, "ゴールド会員ラウンジ")); // a gold member's row
        assertFalse(hasText(extra, "ロゴ")); // display order 99 is my page's logo
        ((View) textView(extra, "館内マップ").getParent()).performClick();
        Intent map = started(top);
        assertEquals(51, map.getIntExtra("KEY_MODE", -1));
        assertEquals("https://www.mall.example/map", map.getStringExtra("KEY_URL"));
        assertEquals("館内マップ", map.getStringExtra("KEY_TITLE"));
        ((View) textView(extra, "公式サイト").getParent()).performClick();
        assertEquals("https://www.mall.example/", started(top).getDataString());
    }

    // ---- rules, branches and error paths ----

    @Test
    public void signUpSkipsSendNoBirthdayAndNoStores() throws Exception {
        // Skipping the form still creates the user; only the birthday and the sex are left unset.
        RegisterActivity register = (RegisterActivity) follow(startApp().get());
        toRegisterForm(register);
        click(register, R.id.button_skip);
        waitFor(() -> shown(register, R.id.container_activity_register) instanceof RegisterStoreFragment);
        JSONObject user = server.state().lastUser();
        // An empty birthday and sex type 2 are what a skipped form sends.
        assertEquals("", user.getString("birthday"));
        assertEquals(2, user.getInt("sex_type")); // not set
        click(register, R.id.button_skip);
        assertTrue(register.isFinishing());
        assertEquals(0, server.state().favouriteStores(user.getString("uuid")).size());
        // Skipping the stores as well still marks setup as done.
        assertTrue(AppUtils.getBooleanPref(context, "SP_SETUP_DONE", false));
    }

    @Test
    public void cardRestoreFormChecksEachFieldBeforeSending() throws Exception {
        String device = newDeviceUser();
        ModalActivity modal = restoreFromMenu(myPage());
        click(modal, R.id.button_credit_card);
        // One case per check: an empty number, a 17-digit number, a month that is not a number,
        // and a five-digit security code. The last column is the field name the error shows.
        String[][] cases = { // number, month, year, code, the title the form shows
                {"", "12", "30", "123", "カード番号"}, {"41111111111111112", "12", "30", "123", "カード番号"},
                {"4111111111111111", "3a", "30", "123", "有効期限"}, {"4111111111111111", "12", "30", "12345", "セキュリティコード"}};
        for (String[] c : cases) {
            restoreByCard(modal, c[0], c[1], c[2], c[3]);
            Dialog error = awaitDialog("を正しく入力してください。");
            assertTrue(hasText(error.getWindow().getDecorView(), c[4]));
            // The error appears before the restore question, so nothing reaches the server.
            assertNull(dialogWith(ASK_RESTORE));
            // The error is closed before the next case so that only the new error can match.
            press(error, AlertDialog.BUTTON_POSITIVE);
        }
        // None of the rejected forms changed the device's user.
        assertEquals(device, AppUtils.getUuid(context));
    }

    /** The maintenance dialog (5031) showing the server's page, closed by its button once the path is back. */
    private void closeMaintenance(FragmentActivity a, String path) {
        // The fragment is looked up again after the wait and its dialog is read from it.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("MaintenanceDialogFragment") != null);
        // Maintenance is turned off before the button is pressed, so the retry the button makes is
        // answered normally; pressed first, it would get 5031 again.
        server.setMaintenance(path, false);
        DialogHelper maintenance = (DialogHelper) a.getSupportFragmentManager().findFragmentByTag("MaintenanceDialogFragment");
        // Lets the WebView's load run so that the URL it last loaded can be read.
        idle();
        WebView page = (WebView) ((ViewGroup) maintenance.getDialog().findViewById(android.R.id.custom)).getChildAt(0);
        assertEquals(server.baseUrl() + "/maintenance.html", shadowOf(page).getLastLoadedUrl());
        // The positive button closes the dialog and sends the failed request again.
        press(maintenance.getDialog(), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void maintenanceShowsItsPageAndClosingRetries() throws Exception {
        // Sign-up: add_info answers 5031; the retry goes on to the stores.
        RegisterActivity register = (RegisterActivity) follow(startApp().get());
        toRegisterForm(register);
        // Maintenance is switched on only after the tutorial, so the first request that gets 5031
        // is the add_info sent by skipping the form.
        server.setMaintenance("/user/add_info", true);
        click(register, R.id.button_skip);
        closeMaintenance(register, "/user/add_info");
        waitFor(() -> shown(register, R.id.container_activity_register) instanceof RegisterStoreFragment);

        // Restore: update_account2 answers 5031; the retry restores.
        ModalActivity modal = restoreFromMenu(myPage());
        // The restore modal is already open, so update_account2 is the request that runs into
        // maintenance.
        server.setMaintenance("/user/update_account2", true);
        restoreByPin(modal, "20000001", "1234");
        closeMaintenance(modal, "/user/update_account2");
        confirm(RESTORED);
        assertEquals("demo-uuid-0001", AppUtils.getUuid(context));

        // My page: the link state answers 5031; the retry sets the buttons.
        server.setMaintenance("/user/external_link_info", true);
        TopActivity page = startApp().get();
        closeMaintenance(page, "/user/external_link_info");
        waitFor(() -> background(page, R.id.button_credit_cooperation) == R.drawable.button_shape_rounded_corner_off);
    }

    @Test
    public void errorStatusShowsServerTitleAndMessageAndNetworkFailureShowsNetworkError() throws Exception {
        signInDemo();
        // A token the server does not accept makes the first call on start fail with an error
        // status, and the dialog shows the title and message the server sent.
        AppUtils.saveString(context, "SP_ATOKEN", "stale-token");
        startApp();
        Dialog error = awaitDialog("会員情報を確認できませんでした。アプリを再起動してください。");
        assertTrue(hasText(error.getWindow().getDecorView(), "認証エラー"));

        signInDemo();
        ModalActivity modal = restoreFromMenu(myPage());
        // With the server stopped the request cannot connect.
        server.stop();
        // The reset clears earlier toasts, so the toast checked below can only come from this
        // restore.
        ShadowToast.reset();
        restoreByPin(modal, "20000001", "1234");
        waitFor(() -> context.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        // On a network failure the loading dialog is closed and the success dialog does not
        // appear.
        assertNull(dialogWith("読み込み中"));
        assertNull(dialogWith(RESTORED));
    }
}
