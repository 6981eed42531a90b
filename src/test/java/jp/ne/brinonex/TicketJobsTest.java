/*
 * Robolectric tests walk the ticket, present-code and history screens as the seeded member USER,
 * starting from my page, the wallet or a ModalActivity opened by mode number through modal. A
 * listener registered before each test counts the app's Volley requests in flight, and settle
 * waits for that count to reach zero, then advances the main looper so delayed deliveries land;
 * almost every step is followed by settle. The tall h2000dp screen lets each ListView lay out all
 * its rows as children, which checks, tapRow and texts rely on. Screens started for a result are
 * launched by hand from the recorded intent, and their result is fed back with receiveResult.
 */
package jp.ne.brinonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.util.RequestManager;
import com.android.volley.RequestQueue;

/**
 * Jobs 28 to 32: shopping tickets and their QR, the premium-service QR, present codes, the ticket
 * history tab and the history screens, run as the seeded member ticket-uuid-0002 (tickets of
 * 2,000, 1,000 and 500 yen and several rows of every history) from my page, the wallet and the
 * side menu.
 */
@Config(qualifiers = "h2000dp")
public class TicketJobsTest extends AppTest {
    /**
     * The seeded member whose tickets, codes and histories these tests expect.
     */
    private static final String USER = "ticket-uuid-0002";

    /** My page's tiles react to a touch that ends inside them. */
    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        // Only an ACTION_UP at the centre is sent; no ACTION_DOWN precedes it.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        // Runs what the touch posted to the main looper, such as a screen change.
        idle();
    }

    /** Requests the app has queued and not yet finished (answered on the main thread). */
    private final AtomicInteger inFlight = new AtomicInteger();

    @Before
    public void countRequests() {
        // Registered before each test body on the app's shared queue from RequestManager, so every
        // request the screens queue is counted.
        RequestManager.getInstance(context).getRequestQueue().addRequestEventListener((request, event) -> {
            // Queued and finished events pair up per request, so the count is back at 0 once every
            // queued request has finished.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) inFlight.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) inFlight.decrementAndGet();
        });
    }

    /** Lets every request the screen sent come back, and the image loader hand on its batch. */
    private void settle() {
        waitFor(() -> inFlight.get() == 0);
        // Advancing 200 ms of looper time runs posts the replies delayed, such as the image
        // loader's batch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private TopActivity wallet() throws Exception {
        // signIn must precede the launch so the screen loads this member's data.
        signIn(USER);
        TopActivity top = launch(TopActivity.class, new Intent(context, TopActivity.class));
        settle();
        // The ticket tile on my page opens the wallet inside the same TopActivity.
        touch(top.findViewById(R.id.layout_mypgmenu_ticket));
        settle();
        return top;
    }

    private void tapRow(Activity a, int position) {
        ListView list = a.findViewById(R.id.combinable_list);
        // The child index equals the row position only because the tall screen lays out every row
        // from the top; the position is passed as the row id too.
        list.performItemClick(list.getChildAt(position), position, position);
        settle();
    }

    private static List<String> texts(View view, int id) {
        List<String> out = new ArrayList<>();
        // A hidden view hides its whole subtree, so nothing below it is read.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Buttons are TextViews too and are left out; id 0 means no filter, taking every visible
        // text.
        if (view instanceof TextView && !(view instanceof Button) && (id == 0 || view.getId() == id)) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i), id));
        return out;
    }

    private static List<Boolean> checks(Activity a) {
        ListView list = a.findViewById(R.id.combinable_list);
        List<Boolean> out = new ArrayList<>();
        // Reads laid-out children only, which here covers every row because of the tall screen.
        for (int i = 0; i < list.getChildCount(); i++) out.add(((CheckBox) list.getChildAt(i).findViewById(R.id.checkBox)).isChecked());
        return out;
    }

    private static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Title and message joined with "/", as in the present-code error check; "" when no dialog
        // is showing.
        String s = d != null && d.isShowing() ? String.join("/", texts(d.getWindow().getDecorView(), 0)) : "";
        // Dismissed so a later call does not read the same dialog again.
        if (d != null) d.dismiss();
        return s;
    }

    /** A QR the server drew (200 px) has replaced the placeholder. */
    private static boolean qrShown(Activity a) {
        ImageView qr = a.findViewById(R.id.qrcode);
        // The 200 px width tells a server-drawn QR apart from the placeholder.
        return qr.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth() == 200;
    }

    /** Confirms the picked tickets, then opens the combine screen from their QR. */
    private Activity combineScreen(Activity pick) {
        click(pick, R.id.button_confirm);
        Activity qr = follow(pick);
        settle();
        click(qr, R.id.button_combine_QR);
        // Robolectric only records startActivityForResult, so the combine screen is launched by
        // hand from the recorded intent.
        Activity list = launch(ModalActivity.class, shadowOf(qr).getNextStartedActivityForResult().intent);
        settle();
        return list;
    }

    @Test
    public void shoppingTicketFromWalletToQr() throws Exception {
        TopActivity top = wallet();
        click(top, R.id.layout_lumine_ticket);
        Activity menu = follow(top);
        click(menu, R.id.layout_exchange_ticket);
        Activity pick = follow(menu);
        settle();
        // Seven 500-yen rows, the first ticked by default.
        assertEquals(List.of(true, false, false, false, false, false, false), checks(pick));
        tapRow(pick, 2);
        assertEquals(List.of(true, false, true, false, false, false, false), checks(pick));
        click(pick, R.id.button_confirm);
        Activity qr = follow(pick);
        settle();
        assertEquals("QRチケット", text(qr, R.id.textview_title));
        assertEquals("ショッピングチケット", text(qr, R.id.ticket_name));
        // Two ticked pieces, 500 + 500, make 1,000 yen.
        assertEquals("1,000円", text(qr, R.id.ticket_price));
        // The countdown has only just started below five minutes, e.g. 04:59.
        assertTrue(text(qr, R.id.count_down).startsWith("04:5"));
        assertTrue(qrShown(qr));
        // Showing the QR spends nothing: the balance is still 2,000 + 1,000 + 500 = 3,500.
        assertEquals(3500, server.state().ticketYen(USER));
    }

    @Test
    public void combineTicketsWithCouponThenMemberQr() throws Exception {
        signIn(USER);
        // Mode 23 opens the ticket picker directly.
        Activity pick = modal(23, null);
        settle();
        // Confirms with only the default first row ticked, one 500-yen ticket.
        click(pick, R.id.button_confirm);
        Activity qr = follow(pick);
        settle();
        click(qr, R.id.button_combine_QR);
        ShadowActivity.IntentForResult combine = shadowOf(qr).getNextStartedActivityForResult();
        // 2001 is the combine screen's request code; the reissue below uses 2002.
        assertEquals(2001, combine.requestCode);
        Activity list = launch(ModalActivity.class, combine.intent);
        settle();
        // Nine rows: two enabled rows above the seven tickets, with the ticket already chosen at
        // index 2.
        assertEquals(List.of(false, false, true, false, false, false, false, false, false), checks(list));
        ListView rows = list.findViewById(R.id.combinable_list);
        assertTrue(rows.getAdapter().isEnabled(0) && rows.getAdapter().isEnabled(1));
        tapRow(list, 1);
        click(list, R.id.button_confirm);
        // Hands the combine screen's result back to the QR screen as Android would.
        shadowOf(qr).receiveResult(combine.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        settle();
        assertEquals("QRクーポン", text(qr, R.id.textview_title));
        assertEquals(List.of("1,000円OFFクーポン", "ショッピングチケット"), texts(qr.findViewById(R.id.layout_multiple_name), 0));
        // The 1,000-yen coupon plus the 500-yen ticket make 1,500.
        assertEquals(List.of("合計    1,500円"), texts(qr.findViewById(R.id.layout_coupon_sum_price), 0));
        assertEquals(View.GONE, qr.findViewById(R.id.layout_hakken_ofuna).getVisibility());

        // Dropping the combination returns to the single-ticket QR.
        click(qr, R.id.button_cancel_combine);
        settle();
        assertEquals("QRチケット", text(qr, R.id.textview_title));
        click(qr, R.id.button_ticket_hakken);
        ShadowActivity.IntentForResult reissue = shadowOf(qr).getNextStartedActivityForResult();
        assertEquals(2002, reissue.requestCode);
        Activity member = launch(ModalActivity.class, reissue.intent);
        settle();
        assertTrue(qrShown(member));
        click(member, R.id.button_back);
        shadowOf(qr).receiveResult(reissue.intent, shadowOf(member).getResultCode(), shadowOf(member).getResultIntent());
        settle();
        assertEquals("QRチケット", text(qr, R.id.textview_title));
        // After the reissue screen returns, the single 500-yen ticket is shown again.
        assertEquals("500円", text(qr, R.id.ticket_price));
    }

    @Test
    public void balancesSplitIntoFiveHundredYenTicketsAndPickLimits() throws Exception {
        signIn(USER);
        Activity pick = modal(23, null);
        settle();
        // 2,000 + 1,000 + 500 yen become seven 500-yen rows, earliest due first
        assertEquals(List.of("500円", "500円", "500円", "500円", "500円", "500円", "500円"),
                texts(pick.findViewById(R.id.combinable_list), R.id.textview_coupon_amount));
        // Rows 3 and 4 carry different expiry dates, the boundary between two tickets' pieces.
        assertEquals("有効期限 : 2099/01/31", texts(pick.findViewById(R.id.combinable_list), R.id.textview_coupon_valid).get(3));
        assertEquals("有効期限 : 2099/03/31", texts(pick.findViewById(R.id.combinable_list), R.id.textview_coupon_valid).get(4));
        click(pick, R.id.layout_checkAll);
        // Check-all stops at the five-ticket limit, leaving the last two rows unticked.
        assertEquals(List.of(true, true, true, true, true, false, false), checks(pick));
        tapRow(pick, 6);
        // A sixth pick is refused with the limit message and changes nothing.
        assertEquals("最大5枚まで併用可能です。", alert());
        assertEquals(List.of(true, true, true, true, true, false, false), checks(pick));
        // Pressing check-all again clears every row.
        click(pick, R.id.layout_checkAll);
        assertEquals(List.of(false, false, false, false, false, false, false), checks(pick));
        click(pick, R.id.button_confirm);
        // Confirming with nothing ticked starts no QR screen and just closes the picker.
        assertNull(shadowOf(pick).getNextStartedActivity());
        assertTrue(pick.isFinishing());

        // on the combine screen: the last ticket can't be dropped, and a sixth pick is refused
        pick = modal(23, null);
        settle();
        Activity list = combineScreen(pick);
        // Row 2 is the one ticket carried over from the picker; unticking it is refused.
        tapRow(list, 2);
        assertEquals("お買い物券は1件以上選択してください", alert());
        assertTrue(checks(list).get(2));
        // Rows 3 to 6 bring the tickets to five.
        for (int i = 3; i <= 6; i++) tapRow(list, i);
        // Row 0 would be a sixth item, so it is refused even though it lies above the tickets.
        tapRow(list, 0);
        assertEquals("最大5枚まで併用可能です。", alert());
        assertEquals(List.of(false, false, true, true, true, true, true, false, false), checks(list));
    }

    /** No ticket gives an empty list; a balance of 1,200 yen keeps its 200 yen as a last piece, also on the combine screen. */
    @Test
    public void noTicketsAndUnevenBalances() throws Exception {
        // signInDemo returns the member's server JSON, so emptying tickets here applies before the
        // picker loads.
        signInDemo().put("tickets", new JSONArray());
        Activity none = modal(23, null);
        settle();
        // getCount reads the adapter, not laid-out children.
        assertEquals(0, ((ListView) none.findViewById(R.id.combinable_list)).getCount());

        signIn(USER);
        // The second ticket goes from 1,000 to 1,200 yen.
        server.state().user(USER).getJSONArray("tickets").getJSONObject(1).put("yen_balance", 1200);
        Activity pick = modal(23, null);
        settle();
        // Pieces are cut per ticket: 2,000 gives rows 0 to 3, 1,200 gives 500 + 500 + 200 in rows
        // 4 to 6 with the remainder last, and 500 gives row 7.
        assertEquals(List.of("500円", "500円", "500円", "500円", "500円", "500円", "200円", "500円"),
                texts(pick.findViewById(R.id.combinable_list), R.id.textview_coupon_amount));
        Activity list = combineScreen(pick);
        assertTrue(texts(list.findViewById(R.id.combinable_list), 0).contains("200円"));
    }

    @Test
    public void premiumServiceQr() throws Exception {
        TopActivity top = wallet();
        ViewGroup services = top.findViewById(R.id.layout_premium_service);
        // Taps the banner of the first premium service.
        services.getChildAt(0).findViewById(R.id.banner).performClick();
        Activity premium = follow(top);
        settle();
        assertEquals("ラウンジご招待特典", text(premium, R.id.coupon_name));
        assertEquals("会員ラウンジを1回ご利用いただけます", text(premium, R.id.coupon_detail_sentence));
        assertTrue(qrShown(premium));
    }

    @Test
    public void presentCodeFromMyPage() throws Exception {
        signIn(USER);
        TopActivity top = launch(TopActivity.class, new Intent(context, TopActivity.class));
        settle();
        // The code tile on my page reacts to the same touch helper as the ticket tile.
        touch(top.findViewById(R.id.button_mypgmenu_code));
        settle();
        click(top, R.id.title_code_history);
        assertEquals(List.of("冬の特典", "秋の特典", "夏の特典", "春の特典", "カード連携特典"),
                texts(top.findViewById(R.id.layout_code_history_list), R.id.textview_history_subtitle));
        assertEquals(View.VISIBLE, top.findViewById(R.id.button_code_history_more).getVisibility());

        EditText code = top.findViewById(R.id.edittext_code);
        code.setText("NOPE");
        click(top, R.id.button_submit);
        settle();
        // An unknown code raises an error dialog and leaves the result panel hidden.
        assertEquals("特典コードエラー/入力された特典コードは存在しません。", alert());
        assertEquals(View.GONE, top.findViewById(R.id.layout_result).getVisibility());
        code.setText("WELCOME100");
        click(top, R.id.button_submit);
        settle();
        // A code already used shows the result panel instead of a dialog.
        assertEquals("この特典コードは使用済みです。", text(top, R.id.textview_present_title));
        assertEquals("2024/03/01に入力済みの特典コードです。", text(top, R.id.textview_present_message));
        code.setText("SHOP500");
        click(top, R.id.button_submit);
        settle();
        assertEquals("ショップ特典", text(top, R.id.textview_present_title));
        assertEquals("500円分のショッピングチケットをプレゼントしました。", text(top, R.id.textview_present_message));
        // A new code is recorded as used and adds 500 yen: 3,500 + 500 = 4,000.
        assertTrue(server.state().usedPresentCodes(USER).contains("SHOP500"));
        assertEquals(4000, server.state().ticketYen(USER));
    }

    @Test
    public void ticketHistoryTab() throws Exception {
        TopActivity top = wallet();
        // The wallet's right tab is the ticket history.
        click(top, R.id.tab_right);
        settle();
        List<String> titles = texts(top.findViewById(R.id.layout_ticket_history_list), R.id.textview_ticket_history_title);
        assertEquals(7, titles.size());
        assertEquals("2024/05/07　チケット利用", titles.get(0));
        assertEquals("3500円", texts(top.findViewById(R.id.layout_ticket_history_list), R.id.textview_ticket_history_description).get(0));
        assertEquals(View.GONE, top.findViewById(R.id.textview_ticket_history_zero).getVisibility());
    }

    @Test
    public void historyOverviewFullHistoryAndFavourites() throws Exception {
        signIn(USER);
        TopActivity top = launch(TopActivity.class, new Intent(context, TopActivity.class));
        settle();
        // The side menu's fourth about entry opens the history overview.
        click(top, R.id.layout_sidemenu_about_4);
        Activity overview = follow(top);
        settle();
        int[][] sections = {{R.id.layout_mile_history_list, R.id.button_mile_history_more}, {R.id.layout_ticket_history_list, R.id.button_ticket_history_more},
                {R.id.layout_purchase_history_list, R.id.button_purchase_history_more}, {R.id.layout_checkin_history_list, R.id.button_checkin_history_more},
                {R.id.layout_code_history_list, R.id.button_code_history_more}};
        for (int[] s : sections) {
            // Each of the five sections stops at five rows and offers "more".
            assertEquals(5, ((ViewGroup) overview.findViewById(s[0])).getChildCount());
            assertEquals(View.VISIBLE, overview.findViewById(s[1]).getVisibility());
        }
        // the newest purchase's questionnaire: counted on the server, then opened
        View purchases = overview.findViewById(R.id.layout_purchase_history_list);
        // findViewById returns the first questionnaire button in the list, the top row.
        purchases.findViewById(R.id.button_history_questionnaire).performClick();
        settle();
        Intent questionnaire = shadowOf(overview).getNextStartedActivity();
        assertEquals(51, questionnaire.getIntExtra("KEY_MODE", 0));
        assertEquals("https://www.mall.example/enquete?id=17", questionnaire.getStringExtra("KEY_URL"));
        // The tap was counted on the purchase at index 6 of the member's purchases.
        JSONObject bought = server.state().user(USER).getJSONArray("purchases").getJSONObject(6);
        assertEquals(1, bought.optInt("nps_count"));

        // full mile history, ten rows a page
        click(overview, R.id.button_mile_history_more);
        Activity full = follow(overview);
        settle();
        ListView list = full.findViewById(R.id.listview);
        assertEquals("マイル獲得履歴", text(full, R.id.title));
        assertEquals(10, texts(list, R.id.textview_history_subtitle).size());
        // After ten rows, a footer row with the load-more text sits at child 10.
        assertEquals("もっと見る", ((TextView) ((ViewGroup) list.getChildAt(10)).getChildAt(0)).getText().toString());
        // Tapping the footer fetches the next page, two more rows.
        list.getChildAt(10).performClick();
        settle();
        List<String> miles = texts(list, R.id.textview_history_subtitle);
        assertEquals(12, miles.size());
        assertEquals("100 マイル獲得", miles.get(11));
        // With all 12 rows shown, the footer at child 12 says the list has ended.
        assertTrue(texts(list.getChildAt(12), 0).contains("以上です"));

        // favourite-article history of one category
        Activity favourites = modal(13, new Intent().putExtra("KEY_TITLE", "ショップニュース").putExtra("KEY_TYPE", 9));
        settle();
        assertEquals(List.of("夏のセール開催", "新作入荷のお知らせ"), texts(favourites.findViewById(R.id.listview), R.id.title));
    }

    @Test
    public void eachHistoryModeReadsItsEndpoint() throws Exception {
        signIn(USER);
        // Each entry is history mode, TextView id to read, row count and first row text; mode 2
        // reads the description field, where ticket rows keep the amount.
        Object[][] modes = {{0, R.id.textview_history_subtitle, 7, "ショップG"}, {1, R.id.textview_history_subtitle, 10, "210 マイル獲得"},
                {2, R.id.textview_ticket_history_description, 7, "3500円"}, {4, R.id.textview_history_subtitle, 6, "大阪店"},
                {7, R.id.textview_history_subtitle, 6, "冬の特典"}};
        for (Object[] m : modes) {
            // Mode 12 is the history screen; KEY_HISTORY_MODE picks which history it reads.
            Activity a = modal(12, new Intent().putExtra("KEY_TITLE", "履歴").putExtra("KEY_HISTORY_MODE", (int) m[0]));
            settle();
            List<String> rows = texts(a.findViewById(R.id.listview), (int) m[1]);
            // Mode 1 stops at 10 rows because the mile history is paged ten at a time.
            assertEquals("mode " + m[0], m[2], rows.size());
            assertEquals("mode " + m[0], m[3], rows.get(0));
        }
    }
}
