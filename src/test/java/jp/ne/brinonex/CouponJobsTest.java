/*
 * Robolectric tests that drive the coupon wallet screens through touches and list clicks, take
 * each Intent a screen starts, and either check its extras or launch it as a ModalActivity to go
 * on from there. A child screen's result goes back to its parent by hand, through receiveResult
 * with the child's result code and intent. The signed-in user's JSONObject is changed between
 * steps to set miles or add coupons, and server.state() is read afterwards to check miles and
 * ticket yen. The waits treat a showing ProgressDialog as a request still in flight. Countdowns
 * are moved forward by idling the main looper.
 */
package jp.ne.brinonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;

import app.model.Coupon;

/** Jobs 23 to 27: the coupon and ticket wallet, the campaign chooser, coupon QRs, combining, partner coupons. */
public class CouponJobsTest extends AppTest {
    /**
     * Account key for reading miles and ticket yen back from server.state() after an issue or
     * exchange.
     */
    private static final String DEMO = "demo-uuid-0001";

    /** Job 23: my page's ticket tile opens the wallet; its five sections show the user's items and open their screens. */
    @Test
    public void walletShowsFiveSectionsAndOpensTheirScreens() throws Exception {
        signInDemo();
        TopActivity top = wallet();
        // The wallet's total ticket yen, shown with a thousands separator; partnerCouponExchanges
        // later sees it fall from 1,500 to 500.
        assertEquals("1,500", text(top, R.id.textview_yen));
        String expiry = texts(top.findViewById(R.id.layout_ticket_expiration));
        assertTrue(expiry, expiry.contains("1,000YEN") && expiry.contains("2099/03/31まで") && expiry.contains("500YEN"));
        String coupons = texts(top.findViewById(R.id.layout_campaign_coupon));
        assertTrue(coupons, coupons.contains("500円OFFクーポン") && coupons.contains("1,000円OFFクーポン"));

        top.findViewById(R.id.layout_lumine_ticket).performClick();
        // next() pops the started-intent queue, so each click here must be followed by exactly one
        // next(); otherwise the following check reads a stale intent.
        assertEquals(20, next(top).getIntExtra("KEY_MODE", 0));
        // couponCell returns either the cell's text layout or its banner, whichever the cell
        // shows.
        couponCell(top, "500円OFFクーポン").performClick();
        Intent chooser = next(top);
        assertEquals(30, chooser.getIntExtra("KEY_MODE", 0));
        assertEquals(1, chooser.getIntExtra("KEY_SWITCH_NUMBER", -1));
        assertEquals("IL001", chooser.getStringExtra("KEY_ILUMINE_COUPON_CD"));
        couponCell(top, "1,000円OFFクーポン").performClick();
        Intent qr = next(top);
        assertEquals(35, qr.getIntExtra("KEY_MODE", 0));
        assertEquals("CP002", qr.getStringExtra("KEY_COUPON_CD"));
        assertTrue(qr.getBooleanExtra("KEY_HAKKEN_AVAILABLE", false));

        // In the premium, booking and application sections, the clickable part of a row is the
        // banner inside each child, not the child itself.
        ViewGroup premium = top.findViewById(R.id.layout_premium_service);
        premium.getChildAt(0).findViewById(R.id.banner).performClick();
        Intent service = next(top);
        assertEquals(33, service.getIntExtra("KEY_MODE", 0));
        assertEquals("PS001", service.getStringExtra("KEY_COUPON_CD"));
        ((ViewGroup) top.findViewById(R.id.layout_event_booking)).getChildAt(0).findViewById(R.id.banner).performClick();
        Intent booking = next(top);
        assertEquals(55, booking.getIntExtra("KEY_MODE", 0));
        assertEquals(2, booking.getIntExtra("KEY_FORM_ID", 0));
        ((ViewGroup) top.findViewById(R.id.layout_event_application)).getChildAt(0).findViewById(R.id.banner).performClick();
        assertEquals(1, next(top).getIntExtra("KEY_FORM_ID", 0));
    }

    /** Job 24: a coupon good for a QR and for a partner coupon opens the chooser; each row opens its screen. */
    @Test
    public void campaignChooserOpensQrCouponOrPartnerCoupon() throws Exception {
        signInDemo();
        TopActivity top = wallet();
        couponCell(top, "500円OFFクーポン").performClick();
        // Launching the captured intent builds the chooser screen, so its own rows can be clicked
        // in turn.
        ModalActivity chooser = launch(ModalActivity.class, next(top));
        click(chooser, R.id.layout_exchange_ticket);
        Intent qr = next(chooser);
        assertEquals(35, qr.getIntExtra("KEY_MODE", 0));
        assertEquals("CP001", qr.getStringExtra("KEY_COUPON_CD"));
        click(chooser, R.id.layout_exchange_ilumine);
        Intent partner = next(chooser);
        assertEquals(32, partner.getIntExtra("KEY_MODE", 0));
        assertEquals("IL001", partner.getStringExtra("KEY_ILUMINE_COUPON_CD"));
        // The partner screen receives the coupon's yen and the minimum purchase price as int
        // extras; an extra that is missing reads as the 0 default and fails the check.
        assertEquals(500, partner.getIntExtra("KEY_NEEDED_YEN", 0));
        assertEquals(3000, partner.getIntExtra("KEY_MIN_NEEDED_PRICE", 0));
    }

    /** Job 25: the QR coupon's ticket-machine button opens the coupon QR (miles spent), and back reissues the QR; too few miles is refused. */
    @Test
    public void couponQrFromTicketMachineButton() throws Exception {
        JSONObject user = signInDemo();
        TopActivity top = wallet();
        couponCell(top, "1,000円OFFクーポン").performClick();
        ModalActivity qr = launch(ModalActivity.class, next(top));
        waitFor(() -> text(qr, R.id.coupon_name).equals("1,000円OFFクーポン"));
        assertEquals(View.VISIBLE, qr.findViewById(R.id.layout_hakken_ofuna).getVisibility());

        // Dropping the user's miles to 50 before the request makes the issue fail; the check below
        // confirms that no miles were taken.
        user.put("mile", 50);
        // hakken() confirms the ticket-machine notice and returns the intent started after it.
        Intent request = hakken(qr);
        ModalActivity refused = launch(ModalActivity.class, request);
        waitFor(() -> dialogText().contains("マイルが不足しています"));
        assertEquals(50, server.state().miles(DEMO));
        press(AlertDialog.BUTTON_POSITIVE);
        // Leaving the refused screen before the second try means the next launch starts from a
        // clean state.
        click(refused, R.id.button_back);

        user.put("mile", 1500);
        request = hakken(qr);
        ModalActivity coupon = launch(ModalActivity.class, request);
        waitFor(() -> text(coupon, R.id.coupon_name).equals("1,000円OFFクーポン"));
        assertTrue(text(coupon, R.id.coupon_detail_sentence).contains("5,000円以上"));
        // With miles at 1,500 before the issue and 1,400 after, issuing this coupon cost 100
        // miles.
        assertEquals(1400, server.state().miles(DEMO));
        // The issued coupon is removed from the user's coupon list on the server.
        assertEquals(-1, user.getJSONArray("coupons").toString().indexOf("CP002"));

        // After two minutes of idling, the first QR's countdown reads 02:.. .
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(text(qr, R.id.count_down).startsWith("02:"));
        click(coupon, R.id.button_back);
        assertTrue(coupon.isFinishing());
        // Gives the coupon screen's result to the QR screen as if the platform had delivered it
        // when the screen finished. The countdown then reads 04:.., which shows the QR was issued
        // again with a fresh countdown.
        shadowOf(qr).receiveResult(request, shadowOf(coupon).getResultCode(), shadowOf(coupon).getResultIntent());
        waitFor(() -> text(qr, R.id.count_down).startsWith("04:"));
        assertEquals("", dialogText());
        assertEquals("1,000円OFFクーポン", text(qr, R.id.coupon_name));
    }

    /** Job 26: a QR coupon combined with another coupon and a ticket piece into one QR, then the combining undone. */
    @Test
    public void combineCouponsAndTicketsIntoOneQr() throws Exception {
        signInDemo();
        TopActivity top = wallet();
        couponCell(top, "500円OFFクーポン").performClick();
        ModalActivity chooser = launch(ModalActivity.class, next(top));
        click(chooser, R.id.layout_exchange_ticket);
        ModalActivity qr = launch(ModalActivity.class, next(chooser));
        waitFor(() -> text(qr, R.id.coupon_price).equals("500円"));
        assertEquals(View.VISIBLE, qr.findViewById(R.id.button_combine_QR).getVisibility());

        click(qr, R.id.button_combine_QR);
        Intent request = next(qr);
        ModalActivity select = launch(ModalActivity.class, request);
        ListView list = select.findViewById(R.id.combinable_list);
        waitFor(() -> list.getAdapter() != null);
        // The list holds five rows, counting the QR's own coupon, which is shown but disabled (see
        // pickLimits).
        assertEquals(5, list.getAdapter().getCount());
        pick(list, "1,000円OFFクーポン");
        pick(list, "ショッピングチケット");
        click(select, R.id.button_confirm);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        shadowOf(qr).receiveResult(request, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        waitFor(() -> qr.findViewById(R.id.layout_multiple_coupon).getVisibility() == View.VISIBLE);
        // The QR's 500 plus the 1,000 coupon gives 1,500, so the 2,000 total means the ticket
        // piece counts 500. The trailing newline comes from texts().
        assertEquals("合計    2,000円\n", texts(qr.findViewById(R.id.layout_coupon_sum_price)));
        String names = texts(qr.findViewById(R.id.layout_multiple_name));
        assertTrue(names, names.contains("500円OFFクーポン") && names.contains("1,000円OFFクーポン"));
        // Once coupons are combined, the ticket-machine option is hidden.
        assertEquals(View.GONE, qr.findViewById(R.id.layout_hakken_ofuna).getVisibility());

        // Undoing the combination brings back the single-coupon layout with the QR's own price.
        click(qr, R.id.button_cancel_combine);
        waitFor(() -> qr.findViewById(R.id.layout_single_coupon).getVisibility() == View.VISIBLE);
        assertEquals("500円", text(qr, R.id.coupon_price));
    }

    /** Job 27: a coupon traded for the partner's coupon (chooser's partner row), and tickets traded for the partner coupon (ticket menu). */
    @Test
    public void partnerCouponExchanges() throws Exception {
        JSONObject user = signInDemo();
        TopActivity top = wallet();
        couponCell(top, "500円OFFクーポン").performClick();
        ModalActivity chooser = launch(ModalActivity.class, next(top));
        click(chooser, R.id.layout_exchange_ilumine);
        ModalActivity partner = launch(ModalActivity.class, next(chooser));
        click(partner, R.id.layout_exchange);
        // The first dialog is a warning; confirming it brings up a second dialog with the amount
        // and the expiry, and confirming that does the exchange.
        waitFor(() -> dialogText().contains("店舗利用への変更ができません"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialogText(), dialogText().contains("500円分のサンプルクーポンと交換します。") && dialogText().contains("2099/12/31"));
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> dialogText().contains("500円 クーポンゲット！"));
        // The exchange removes the coupon from the user's list and adds a line to the user's
        // exchange history.
        assertEquals(-1, user.getJSONArray("coupons").toString().indexOf("CP001"));
        assertTrue(user.getJSONArray("exchanges").toString().contains("提携クーポン交換"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(partner.isFinishing());

        // The second exchange starts from the ticket menu rather than the coupon chooser, but it
        // goes through the same two dialogs.
        top.findViewById(R.id.layout_lumine_ticket).performClick();
        ModalActivity tickets = launch(ModalActivity.class, next(top));
        click(tickets, R.id.layout_exchange_ilumine);
        ModalActivity exchange = launch(ModalActivity.class, next(tickets));
        click(exchange, R.id.layout_exchange);
        waitFor(() -> dialogText().contains("店舗利用への変更ができません"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialogText(), dialogText().contains("1,000円分のモールプラスクーポンと交換します。"));
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> dialogText().contains("1,000円 クーポンゲット！"));
        // Ticket yen falls from 1,500 to 500, so the 1,000-yen partner coupon is paid for in
        // tickets.
        assertEquals(500, server.state().ticketYen(DEMO));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(exchange.isFinishing());
    }

    /** The combine list takes at most four picks beside the QR's own coupon, which it doesn't offer again; a fifth is refused, unpicking is not. */
    @Test
    public void pickLimits() throws Exception {
        signIn("ticket-uuid-0002");
        // Builds the QR's own coupon list by hand: a single CP001 with status 1, passed as a
        // Serializable extra to mode 36.
        ArrayList<Coupon> base = Coupon.fromJsonArray(new org.json.JSONArray().put(new JSONObject().put("coupon_cd", "CP001")), 1);
        base.get(0).status = 1;
        ModalActivity select = modal(36, new Intent().putExtra("KEY_COUPON_CD_LIST", base).putExtra("KEY_SELECT_TYPE", 2));
        ListView list = select.findViewById(R.id.combinable_list);
        waitFor(() -> list.getAdapter() != null);
        // The QR's own coupon appears in the list but its row is disabled, so it cannot be picked
        // again.
        assertFalse(list.getAdapter().isEnabled(rowOf(list, "500円OFFクーポン", false)));
        pick(list, "1,000円OFFクーポン");
        // One coupon is picked, then four tickets are tried: the first three are accepted and the
        // fourth is refused. That is four picks plus the QR's own coupon, five in all.
        for (int i = 0; i < 4; i++) pick(list, "ショッピングチケット");
        assertTrue(dialogText().contains("最大5枚まで併用可能です。"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, picked(list));

        // Unpicking is never limited: one ticket row goes from picked to unpicked, and a new pick
        // then succeeds without a dialog.
        tapRow(list, rowOf(list, "ショッピングチケット", true));
        assertEquals(3, picked(list));
        pick(list, "ショッピングチケット");
        assertEquals(4, picked(list));
        assertEquals("", dialogText());
        click(select, R.id.button_confirm);
        Intent result = shadowOf(select).getResultIntent();
        // The result splits the picks by kind, here one coupon and three tickets.
        assertEquals(1, ((ArrayList<?>) result.getSerializableExtra("KEY_COUPON_LIST")).size());
        assertEquals(3, ((ArrayList<?>) result.getSerializableExtra("KEY_TICKET_LIST")).size());
    }

    /** A QR coupon's five minutes and a countdown coupon's five minutes both end in their notice. */
    @Test
    public void countdownsEnd() throws Exception {
        JSONObject user = signInDemo();
        // Opens mode 35 directly instead of going through the wallet.
        ModalActivity qr = modal(35, new Intent().putExtra("KEY_COUPON_CD", "CP001"));
        waitFor(() -> text(qr, R.id.coupon_price).equals("500円"));
        // At four minutes the countdown still reads mm:ss; one more minute and the expiry text
        // replaces it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertTrue(text(qr, R.id.count_down), text(qr, R.id.count_down).matches("\\d\\d:\\d\\d"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("有効期限が切れました", text(qr, R.id.count_down));

        // Adding NY001 to the user's coupons lets the server return it for the countdown screen.
        user.getJSONArray("coupons").put("NY001");
        // With the notice flag false, the countdown is visible and the title text is empty.
        ModalActivity ny = modal(31, new Intent().putExtra("KEY_COUPON_CD", "NY001").putExtra("KEY_SHOW_HAKKENKI_NOTICE_FLAG", false));
        waitFor(() -> text(ny, R.id.coupon_name).equals("新春カウントダウンクーポン"));
        assertEquals(View.VISIBLE, ny.findViewById(R.id.count_down).getVisibility());
        assertEquals("", text(ny, R.id.textview_title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertTrue(text(ny, R.id.count_down).matches("\\d\\d:\\d\\d"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(text(ny, R.id.count_down).startsWith("QRコードの有効時間が切れました"));
    }

    /**
     * Counts picked rows. The test reads Coupon.unusedFlag as the pick mark.
     */
    private static int picked(ListView list) {
        int n = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (((Coupon) list.getAdapter().getItem(i)).unusedFlag) n++;
        return n;
    }

    /**
     * Returns the first row with this name and this pick state, or fails the test with an
     * AssertionError.
     */
    private static int rowOf(ListView list, String name, boolean picked) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Coupon c = (Coupon) list.getAdapter().getItem(i);
            if (c.name.equals(name) && c.unusedFlag == picked) return i;
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Presses the ticket-machine button, checks the notice, confirms it, and returns the intent
     * started after it.
     */
    private Intent hakken(ModalActivity qr) {
        click(qr, R.id.button_ticket_hakken);
        assertTrue(dialogText().contains("発券機は各館1階インフォメーション前に設置されています。"));
        press(AlertDialog.BUTTON_POSITIVE);
        Intent request = next(qr);
        assertEquals(31, request.getIntExtra("KEY_MODE", 0));
        return request;
    }

    /** Taps the first row named so that is not picked yet, and waits for the server's answer. */
    private static void pick(ListView list, String name) {
        tapRow(list, rowOf(list, name, false));
    }

    /**
     * Asserts the row is enabled before tapping, then idles 600 ms so delayed work posted by the
     * click runs before waiting for the loading dialog to close.
     */
    private static void tapRow(ListView list, int i) {
        assertTrue("row " + i + " enabled", list.getAdapter().isEnabled(i));
        list.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(() -> !loading());
    }

    /** My page, then its ticket tile (a touch, as the tile reads it), until the wallet's five loads are in. */
    private TopActivity wallet() {
        TopActivity top = launch(TopActivity.class, new Intent(context, TopActivity.class));
        View tile = top.findViewById(R.id.layout_mypgmenu_ticket);
        long t = SystemClock.uptimeMillis();
        // Both events share the down time t; the up event comes 50 ms later at the tile's centre.
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, tile.getWidth() / 2f, tile.getHeight() / 2f, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, tile.getWidth() / 2f, tile.getHeight() / 2f, 0));
        // Each of the five sections comes with its own request, in any order.
        waitFor(() -> {
            for (int id : new int[]{R.id.layout_ticket_expiration, R.id.layout_campaign_coupon, R.id.layout_premium_service,
                    R.id.layout_event_booking, R.id.layout_event_application}) {
                ViewGroup section = top.findViewById(id);
                // A null or empty section means its request has not answered yet.
                if (section == null || section.getChildCount() == 0) return false;
            }
            // All sections being filled is not enough: the loading dialog must also be gone and
            // the coupon-ticket layout shown.
            return !loading() && top.findViewById(R.id.layout_coupon_ticket).getVisibility() == View.VISIBLE;
        });
        return top;
    }

    /**
     * Finds the cell with a TextView whose text ends in the name. The trailing newline keeps
     * "500円OFFクーポン" from matching "1,500円…", because texts() puts a newline after each TextView.
     */
    private static View couponCell(Activity top, String name) {
        ViewGroup cells = top.findViewById(R.id.layout_campaign_coupon);
        for (int i = 0; i < cells.getChildCount(); i++) {
            View cell = cells.getChildAt(i);
            if (texts(cell).contains(name + "\n")) {
                View text = cell.findViewById(R.id.rootLayout);
                return text.getVisibility() == View.VISIBLE ? text : cell.findViewById(R.id.banner);
            }
        }
        throw new AssertionError("no coupon " + name);
    }

    /**
     * Fails at once instead of returning null, so a click that started nothing is reported where
     * it happened.
     */
    private static Intent next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError("nothing started from " + from);
        return intent;
    }

    /**
     * A showing ProgressDialog counts as a request in progress; any other dialog, or none, does
     * not.
     */
    private static boolean loading() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d instanceof android.app.ProgressDialog && d.isShowing();
    }

    /**
     * Collects text depth-first, one line per TextView; views that are neither TextView nor
     * ViewGroup add nothing. For example, a sum row gives "合計    2,000円\n".
     */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /**
     * Returns an empty string when no dialog is showing, so the same call both waits for a message
     * and checks that none is shown.
     */
    private static String dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }

    /**
     * Acts on the latest dialog and then idles so the button's effects run; it throws if no dialog
     * has been shown.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }
}
