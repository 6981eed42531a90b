/*
 * Robolectric tests that drive the web-payment screens the way a user taps through them, against
 * the test server state that `AppTest` holds. Each test signs in a demo user and edits that user's
 * JSON (consent flags, customer, addresses, card, threads). It then walks `TopActivity` and
 * `ModalActivity` screens and checks both the UI and what the server stored. Results are not
 * routed between separately built controllers, so the helpers fetch the started intent and build
 * the next screen themselves. Where an answer comes back asynchronously, they poll with `waitFor`,
 * and they answer alerts with `ok`.
 */
package jp.ne.brinonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.fragment.EmailAuthenticationFragment;

/** Web-payment jobs 33 to 37: consent, customer info, delivery addresses, staff messages, orders. */
public class PaymentJobsTest extends AppTest {

    /** The side menu's row, as the user taps it on my page; returns the modal it opens. */
    private ModalActivity fromMenu(int row) throws Exception {
        // A fresh top screen each time, so the modal returned is the one this row opens and not
        // one left over from an earlier call.
        TopActivity top = launch(TopActivity.class, new Intent(context, TopActivity.class));
        click(top, row);
        return (ModalActivity) follow(top);
    }

    /** The last alert on screen that is not a progress dialog, and its text (custom view or message). */
    private static AlertDialog alert() {
        // Scans every dialog ever shown and keeps the last one still showing. `ProgressDialog`
        // extends `AlertDialog`, so it must be excluded explicitly or a loading spinner would
        // count as the alert.
        AlertDialog last = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) last = (AlertDialog) d;
        return last;
    }

    private static String alertText() {
        // Returns null when no alert is up, which lets `waitFor` conditions compare with `equals`
        // on a constant without a null check.
        AlertDialog d = alert();
        if (d == null) return null;
        // A custom `TextView` body takes priority. Otherwise `String.valueOf` turns a missing
        // message into the text "null" rather than throwing.
        View v = shadowOf(d).getView();
        return v instanceof TextView ? ((TextView) v).getText().toString() : String.valueOf(shadowOf(d).getMessage());
    }

    /** The modal the given activity started, kept with its controller so the user can come back to it. */
    private static ActivityController<ModalActivity> next(Activity from) {
        // `getNextStartedActivity` consumes the intent, so a second call for the same start would
        // find nothing and throw here.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no activity started from " + from);
        // `setup` runs create, start and resume. The controller is returned rather than the
        // activity so tests can later pause, resume, recreate or stop that same screen.
        return Robolectric.buildActivity(ModalActivity.class, intent).setup();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Row i of a list as the list draws it (its buttons carry the row's listeners). */
    private static View row(Activity a, int listId, int i) {
        // `getView` with a null convert view inflates a new row each call. A row fetched before
        // the data changes keeps its old state, which is why later checks fetch rows again.
        ListView lv = a.findViewById(listId);
        return lv.getAdapter().getView(i, null, lv);
    }

    /** Through the consent-checked hub row to the screen it opens (consent already given). */
    private ActivityController<ModalActivity> hubRow(int row) throws Exception {
        // This side-menu row leads to the hub whose rows check consent before opening their
        // screen. The tests using this helper set both consent flags first.
        ModalActivity hub = fromMenu(R.id.layout_sidemenu_web_payment_2);
        click(hub, row);
        // The hub starts the next screen only after its check answers, so the test polls instead
        // of reading the next intent at once.
        waitFor(() -> shadowOf(hub).peekNextStartedActivity() != null);
        return next(hub);
    }

    /** Fills the address form (zip looked up, prefecture and city from the server), confirms and saves. */
    private void addAddress(ModalActivity list, String sei, String zip, String block) {
        // Opens the registration form from the list. The check screen it leads to finishes on
        // success, returning the user to the same list for the next call.
        click(list, R.id.button_register);
        ModalActivity form = next(list).get();
        type(form, R.id.edittext_shimei_kanji_sei, sei);
        type(form, R.id.edittext_shimei_kanji_mei, "花子");
        type(form, R.id.edittext_shimei_kana_sei, "ヤマダ");
        type(form, R.id.edittext_shimei_kana_mei, "ハナコ");
        type(form, R.id.edittext_zip_code, zip);
        // Looks the zip code up on the server. The city field stays empty until the answer fills
        // it, and only then is the rest typed.
        click(form, R.id.button_complete_address);
        waitFor(() -> text(form, R.id.edittext_city).length() > 0);
        type(form, R.id.edittext_block_number, block);
        type(form, R.id.edittext_denwa_no, "0312345678");
        click(form, R.id.button_send);
        ModalActivity check = next(form).get();
        click(check, R.id.button_register);
        // The save is asynchronous, so the success alert is awaited before it is dismissed.
        // Dismissing it is what closes the check screen asserted below.
        waitFor(() -> "配送先住所を登録しました".equals(alertText()));
        ok();
        assertTrue(check.isFinishing());
    }

    /** A payment card (as the card form registers it) and delivery addresses (as the address form saves them). */
    private static void cardAndAddresses(JSONObject user, String... names) throws Exception {
        // The card is stored on the user and the addresses are appended to the user's existing
        // `addresses` array. For names ("山田", "田中") this gives ids 500 and 501, blocks "0-1-1" and
        // "1-1-1", and `default_flg` 1 only on the first. With no names, only the card is added.
        user.put("pay_card", new JSONObject().put("last4", "1111").put("id", "C1").put("brand", "VISA").put("holder", "HANAKO YAMADA"));
        for (int i = 0; i < names.length; i++)
            user.getJSONArray("addresses").put(new JSONObject().put("delivery_address_id", 500 + i).put("shimei_kanji_sei", names[i])
                    .put("shimei_kanji_mei", "花子").put("shimei_kana_sei", "ヤマダ").put("shimei_kana_mei", "ハナコ").put("zip_code", "1600022")
                    .put("prefecture", "東京都").put("city", "新宿区新宿").put("block", i + "-1-1").put("building", "").put("denwa_no", "0312345678")
                    .put("default_flg", i == 0 ? 1 : 0));
    }

    /** Customer info as the customer-info form registers it. */
    private static void registeredCustomer(JSONObject user) throws Exception {
        // `denwa_no` is empty, so a screen reading this customer has no phone number to show.
        user.put("customer", new JSONObject().put("shimei_kanji_sei", "山田").put("shimei_kanji_mei", "花子").put("shimei_kana_sei", "ヤマダ")
                .put("shimei_kana_mei", "ハナコ").put("email", "hanako@mail.example").put("denwa_no", ""));
    }

    /**
     * The order screen for the seeded staff message's order, as its payment button opens it; with
     * withAddress, once both the address and the card (separate requests) have arrived.
     */
    private ModalActivity orderScreen(boolean withAddress) {
        // Opens the message detail for thread T001, which holds the seeded order, in the mode the
        // detail screen needs to show the payment button.
        ModalActivity detail = modal(61, new Intent().putExtra("KEY_MESSAGE_MODE", 1).putExtra("KEY_THREAD_ID", "T001"));
        // The payment button is usable only once the thread has loaded, so both the enabled button
        // and a filled title are awaited.
        waitFor(() -> detail.findViewById(R.id.button_payment).isEnabled() && text(detail, R.id.text_title).length() > 0);
        click(detail, R.id.button_payment);
        ModalActivity order = next(detail).get();
        // The order id shows first. With `withAddress`, the shipping name and card number come
        // from their own requests and are awaited too, so later asserts do not race them.
        waitFor(() -> "ORD0001".equals(text(order, R.id.text_order_id)) && (!withAddress || text(order, R.id.text_shipping_name).length() > 0 && text(order, R.id.text_card_number).length() > 0));
        return order;
    }

    /** Pays: the 3-D Secure page opens with the billing service's HTML; its link (or the given one) is followed; the result comes back. */
    private static void payThrough3DSecure(ModalActivity order, String result) {
        // The started intent is peeked before `next` consumes it, because `receiveResult` needs
        // the same request intent to route the result back to the order screen.
        click(order, R.id.button_place_order);
        waitFor(() -> shadowOf(order).peekNextStartedActivity() != null);
        Intent request = shadowOf(order).peekNextStartedActivity();
        ModalActivity secure = next(order).get();
        WebView web = secure.findViewById(R.id.webview);
        // The page is loaded as data with a base URL, so the HTML is read from the shadow's last
        // `loadDataWithBaseURL` call instead of from a network load.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        assertTrue(link.find());
        // Null presses the close button. An empty string follows the first `href` found in the
        // page. Any other string is handed to the `WebViewClient` as the URL the page navigated
        // to, and the client must claim it by returning true.
        if (result == null) click(secure, R.id.button_close);
        else assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, result.isEmpty() ? link.group(1) : result));
        assertTrue(secure.isFinishing());
        // Robolectric does not pass a finished activity's result to its caller across separately
        // built controllers, so the secure screen's code and intent are delivered by hand.
        shadowOf(order).receiveResult(request, shadowOf(secure).getResultCode(), shadowOf(secure).getResultIntent());
        idle();
    }

    private static void ok() {
        // Presses the positive button of the current alert and then idles, so work the button
        // posts has run before the next assertion.
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void consentThenCustomerInfoHub() throws Exception {
        JSONObject user = signInDemo();
        ModalActivity hub = fromMenu(R.id.layout_sidemenu_web_payment_2);
        click(hub, R.id.layout_customer_info_inquiry);
        waitFor(() -> shadowOf(hub).peekNextStartedActivity() != null);
        ModalActivity consent = (ModalActivity) follow(hub);
        // The screen the hub opened is checked by the mode it was launched with, not by its views.
        assertEquals(84, consent.getIntent().getIntExtra("KEY_MODE", 0));
        click(consent, R.id.button_agree);
        waitFor(() -> consent.isFinishing());
        // Agreeing on a first visit sets both the first-time and the update consent on the server.
        assertTrue(user.getBoolean("consent_first") && user.getBoolean("consent_update"));
        // After consent, the hub's original destination opens from the consent screen, not from
        // the hub. This new user has no customer info, so the empty-state layout appears.
        ModalActivity info = (ModalActivity) follow(consent);
        waitFor(() -> info.findViewById(R.id.layout_no_customer_info).getVisibility() == View.VISIBLE);
        click(hub, R.id.layout_delivery_address);
        waitFor(() -> shadowOf(hub).peekNextStartedActivity() != null);
        // With consent now given, a second hub row starts its screen directly, with no consent
        // step in between.
        assertEquals(90, shadowOf(hub).getNextStartedActivity().getIntExtra("KEY_MODE", 0));

        // Only the update consent is cleared. This side-menu row then shows just the agreement,
        // which finishes without opening anything after the user agrees.
        user.put("consent_update", false);
        ModalActivity fromMenu = fromMenu(R.id.layout_sidemenu_web_payment_4);
        click(fromMenu, R.id.button_agree);
        waitFor(() -> fromMenu.isFinishing());
        assertTrue(user.getBoolean("consent_update"));
        assertTrue(shadowOf(fromMenu).peekNextStartedActivity() == null);

        // The screen turns while the answer is on its way: the answer reaches no screen, and the new one stays.
        user.put("consent_update", false);
        TopActivity top = launch(TopActivity.class, new Intent(context, TopActivity.class));
        click(top, R.id.layout_sidemenu_web_payment_4);
        ActivityController<ModalActivity> turning = next(top);
        // The flag for the `/update_consent` answer is taken before the tap, so an answer arriving
        // right after the click is not missed.
        AtomicBoolean answered = answered("/update_consent");
        synchronized (server.state()) { // the server answers once the screen has turned
            turning.get().findViewById(R.id.button_agree).performClick();
            // The recreated screen is a new instance. The late answer must update the server flag
            // but leave this new screen open, as the two asserts below check.
            turning.recreate();
        }
        waitFor(answered::get);
        assertTrue(user.getBoolean("consent_update"));
        assertFalse(turning.get().isFinishing());
    }

    @Test
    public void customerInfoEnteredConfirmedChangedDeleted() throws Exception {
        JSONObject user = signInDemo();
        // Both consent flags are preset so the hub goes straight to the customer-info screen.
        user.put("consent_first", true).put("consent_update", true);
        ModalActivity hub = fromMenu(R.id.layout_sidemenu_web_payment_2);
        click(hub, R.id.layout_customer_info_inquiry);
        waitFor(() -> shadowOf(hub).peekNextStartedActivity() != null);
        ActivityController<ModalActivity> infoScreen = next(hub);
        ModalActivity info = infoScreen.get();
        waitFor(() -> info.findViewById(R.id.layout_no_customer_info).getVisibility() == View.VISIBLE);

        click(info, R.id.button_register);
        ModalActivity form = next(info).get();
        type(form, R.id.edittext_shimei_kanji_sei, "山田");
        type(form, R.id.edittext_shimei_kanji_mei, "花子");
        // The kana surname is typed in hiragana, which the form rejects. The general error alert
        // and the field's katakana message are both checked, and no confirmation screen starts.
        type(form, R.id.edittext_shimei_kana_sei, "やまだ");
        type(form, R.id.edittext_shimei_kana_mei, "ハナコ");
        type(form, R.id.edittext_email, "hanako@mail.example");
        type(form, R.id.edittext_email_for_confirmation, "hanako@mail.example");
        type(form, R.id.edittext_denwa_no, "0312345678");
        click(form, R.id.button_send);
        assertEquals("入力内容に誤りがあります。ご確認ください。", alertText());
        assertEquals("全角カタカナで入力してください。", text(form, R.id.error_text_shimei_kana_sei));
        ok();
        assertTrue(shadowOf(form).peekNextStartedActivity() == null);
        type(form, R.id.edittext_shimei_kana_sei, "ヤマダ");
        click(form, R.id.button_send);

        ModalActivity check = next(form).get();
        assertEquals("山田 花子", text(check, R.id.name));
        assertEquals("ヤマダ ハナコ", text(check, R.id.name_kana));
        click(check, R.id.button_register);
        waitFor(() -> alert() != null);
        // After registering, a verification code exists for the device, but the customer is not
        // stored yet. It is saved only once the code is entered on the mail screen.
        String code = server.state().authCode("demo-uuid-0001");
        assertTrue(code != null && !user.has("customer"));
        ok();
        ModalActivity mail = next(check).get();
        assertEquals("hanako@mail.example", text(mail, R.id.text_email));
        type(mail, R.id.edittext_authentication_code, code);
        click(mail, R.id.button_next);
        waitFor(() -> alert() != null);
        assertEquals("会員基本情報を登録しました。", alertText());
        ok();
        assertTrue(mail.isFinishing());
        assertEquals("ヤマダ", user.getJSONObject("customer").getString("shimei_kana_sei"));

        // Pausing and resuming makes the info screen load again and show the newly saved customer
        // instead of the empty state.
        infoScreen.pause().resume();
        waitFor(() -> info.findViewById(R.id.layout_customer_info).getVisibility() == View.VISIBLE);
        assertEquals("山田 花子", text(info, R.id.name));
        assertEquals("0312345678", text(info, R.id.denwa_no));

        click(info, R.id.button_fix);
        ModalActivity fix = next(info).get();
        // The edit form opens prefilled, including the confirmation e-mail, so only the phone
        // number needs changing.
        assertEquals("hanako@mail.example", text(fix, R.id.edittext_email_for_confirmation));
        type(fix, R.id.edittext_denwa_no, "09011112222");
        click(fix, R.id.button_send);
        ModalActivity check2 = next(fix).get();
        click(check2, R.id.button_register);
        waitFor(() -> alert() != null);
        assertEquals("会員基本情報を更新しました。", alertText());
        ok();
        assertEquals("09011112222", user.getJSONObject("customer").getString("denwa_no"));

        infoScreen.pause().resume();
        waitFor(() -> "09011112222".equals(text(info, R.id.denwa_no)));
        // The delete button first asks for confirmation. The first `ok` confirms it and the second
        // alert reports the deletion.
        click(info, R.id.button_delete);
        ok();
        waitFor(() -> "会員 基本情報を削除しました".equals(alertText()));
        assertFalse(user.has("customer"));
        assertEquals(View.VISIBLE, info.findViewById(R.id.layout_no_customer_info).getVisibility());
    }

    @Test
    public void deliveryAddressesAddedDefaultDeleted() throws Exception {
        JSONObject user = signInDemo();
        user.put("consent_first", true).put("consent_update", true);
        ActivityController<ModalActivity> listScreen = hubRow(R.id.layout_delivery_address);
        ModalActivity list = listScreen.get();
        // The delivery address list starts empty for this user, so the zero-count layout is shown.
        waitFor(() -> list.findViewById(R.id.layout_delivery_address_zero).getVisibility() == View.VISIBLE);

        click(list, R.id.button_register);
        ModalActivity form = next(list).get();
        // Six digits keep the address lookup button disabled, and sending gives the seven-digit
        // error on the zip field.
        type(form, R.id.edittext_zip_code, "100000");
        assertFalse(form.findViewById(R.id.button_complete_address).isEnabled());
        click(form, R.id.button_send);
        assertEquals("入力内容に誤りがあります。ご確認ください。", alertText());
        assertEquals("7桁で入力してください。", text(form, R.id.error_text_zip_code));
        ok();
        type(form, R.id.edittext_zip_code, "1234567");
        click(form, R.id.button_complete_address);
        // A well-formed zip that the server does not know shows the inline lookup error rather
        // than an alert.
        waitFor(() -> form.findViewById(R.id.text_complete_address_error).getVisibility() == View.VISIBLE);
        type(form, R.id.edittext_zip_code, "1000005");
        click(form, R.id.button_complete_address);
        waitFor(() -> text(form, R.id.edittext_city).length() > 0);
        assertEquals("千代田区丸の内", text(form, R.id.edittext_city));
        Spinner pref = form.findViewById(R.id.spinner_prefecture);
        // A successful lookup selects the prefecture spinner at position 13 along with filling the
        // city.
        assertEquals(13, pref.getSelectedItemPosition());
        // The form is discarded here, so `addAddress` starts from a new form each time.
        form.finish();

        addAddress(list, "山田", "1000005", "1-1-1");
        addAddress(list, "田中", "5300001", "2-2-2");
        // The server keeps addresses in registration order. Index 1 is therefore the second one
        // saved, filled from the lookup of 5300001.
        JSONArray saved = server.state().addresses("demo-uuid-0001");
        assertEquals(2, saved.length());
        assertEquals("大阪府", saved.getJSONObject(1).getString("prefecture"));
        assertEquals("大阪市北区梅田", saved.getJSONObject(1).getString("city"));

        listScreen.pause().resume();
        waitFor(() -> ((ListView) list.findViewById(R.id.listview_delivery_address)).getAdapter() != null
                && ((ListView) list.findViewById(R.id.listview_delivery_address)).getAdapter().getCount() == 2);
        View second = row(list, R.id.listview_delivery_address, 1);
        assertEquals("田中 花子", ((TextView) second.findViewById(R.id.name)).getText().toString());
        // The first row is the current default, so its default button is disabled.
        assertFalse(row(list, R.id.listview_delivery_address, 0).findViewById(R.id.button_default).isEnabled());
        second.findViewById(R.id.button_default).performClick();
        // Advances the main looper by 300 ms so that work the click posted with a delay runs and
        // its confirmation alert shows before `ok` answers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ok();
        waitFor(() -> "通常の配送先住所に設定しました".equals(alertText()));
        ok();
        // Making the second address the default also clears the flag on the first, so exactly one
        // address stays flagged.
        assertEquals(1, saved.getJSONObject(1).getInt("default_flg"));
        assertEquals(0, saved.getJSONObject(0).getInt("default_flg"));

        // Waits until the refreshed list marks the second row as default, with the rows fetched
        // again, before deleting the first.
        waitFor(() -> !row(list, R.id.listview_delivery_address, 1).findViewById(R.id.button_default).isEnabled());
        row(list, R.id.listview_delivery_address, 0).findViewById(R.id.button_delete).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ok();
        waitFor(() -> "配送先住所を削除しました".equals(alertText()));
        ok();
        // Deleting the former first address leaves only "田中", which shifts to index 0 in the
        // stored array.
        assertEquals(1, saved.length());
        assertEquals("田中", saved.getJSONObject(0).getString("shimei_kanji_sei"));
        waitFor(() -> ((ListView) list.findViewById(R.id.listview_delivery_address)).getAdapter().getCount() == 1);
    }

    @Test
    public void staffMessagesReadFromMyPageBanner() throws Exception {
        JSONObject user = signInDemo();
        ActivityController<TopActivity> topScreen = Robolectric.buildActivity(TopActivity.class, new Intent(context, TopActivity.class)).setup();
        TopActivity top = topScreen.get();
        // Two seeded threads are unread, so the banner badge shows 2 once the count arrives.
        waitFor(() -> "2".equals(text(top, R.id.staff_message_unread_count_badge)));
        click(top, R.id.staff_message_banner);
        waitFor(() -> shadowOf(top).peekNextStartedActivity() != null);
        ModalActivity list = next(top).get();
        ListView lv = list.findViewById(R.id.listview_staff_message_list);
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() >= 2);
        // Row index 1 is used, and the item click below passes position 1 and id 1 for it.
        View first = row(list, R.id.listview_staff_message_list, 1);
        assertEquals("ご注文商品のご案内", ((TextView) first.findViewById(R.id.message_title)).getText().toString());
        lv.performItemClick(first, 1, 1);
        ModalActivity detail = next(list).get();
        // Opening the detail marks the first thread read on the server, and the second stays
        // unread.
        waitFor(() -> user.optJSONArray("threads").optJSONObject(0).optInt("is_read") == 1);
        assertEquals("ご注文商品のご案内", text(detail, R.id.text_title));
        assertEquals("ご依頼の商品をご用意しました。アプリからお支払いいただけます。", text(detail, R.id.message));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_replies).getVisibility());
        assertEquals("スタッフ", ((TextView) row(detail, R.id.listview_replies, 0).findViewById(R.id.sender_name)).getText().toString());
        assertEquals("お支払い画面に進む", text(detail, R.id.button_payment));
        assertEquals(0, user.getJSONArray("threads").getJSONObject(1).optInt("is_read"));
        detail.finish();
        list.finish();
        // Resuming the top screen reloads the badge, which drops from 2 to 1 after one thread was
        // read.
        topScreen.pause().resume();
        waitFor(() -> "1".equals(text(top, R.id.staff_message_unread_count_badge)));
    }

    @Test
    public void orderConfirmedPaidThrough3DSecureAndPlaced() throws Exception {
        JSONObject user = signInDemo();
        cardAndAddresses(user, "山田", "田中");
        // Waits for both address and card. The default address, the first one added ("山田"), is
        // shown initially.
        ModalActivity order = orderScreen(true);
        assertEquals("¥12,600", text(order, R.id.text_gross_amount));
        assertEquals("山田 花子", text(order, R.id.text_shipping_name));
        assertEquals("1111", text(order, R.id.text_card_number));
        assertTrue(order.findViewById(R.id.button_place_order).isEnabled());

        click(order, R.id.button_select_delivery_address);
        // Peeked before `next` consumes it, so the picker's result can be routed back with
        // `receiveResult`.
        Intent pick = shadowOf(order).peekNextStartedActivity();
        ModalActivity select = next(order).get();
        waitFor(() -> ((ListView) select.findViewById(R.id.listview_delivery_address)).getAdapter() != null);
        row(select, R.id.listview_delivery_address, 1).findViewById(R.id.button_select).performClick();
        assertTrue(select.isFinishing());
        shadowOf(order).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        idle();
        assertEquals("田中 花子", text(order, R.id.text_shipping_name));

        // No installment count has been chosen, so placing the order only raises an alert and
        // starts nothing.
        click(order, R.id.button_place_order);
        assertEquals("お支払い回数を選択してください", alertText());
        ok();
        assertTrue(shadowOf(order).peekNextStartedActivity() == null);
        ((Spinner) order.findViewById(R.id.spinner_number_of_payment)).setSelection(2);
        idle();
        // The server has not been set to paid, so following the page's own link ends in the
        // payment failure alert and no `paid_time` is stored.
        payThrough3DSecure(order, "");
        assertEquals("支払処理に失敗しました。繰り返し失敗する場合はショップにお問い合わせください。", alertText());
        ok();
        assertFalse(user.getJSONArray("threads").getJSONObject(0).getJSONObject("order").has("paid_time"));

        // With paid set, the same flow succeeds. The stored order carries the picked address
        // ("田中") and the installment choice, and the order-placed screen opens next.
        server.setPaid(true);
        payThrough3DSecure(order, "");
        JSONObject paid = user.getJSONArray("threads").getJSONObject(0).getJSONObject("order");
        assertEquals("田中", paid.getJSONObject("delivery").getString("shimei_kanji_sei"));
        assertEquals("3回払い", paid.getString("jpo_information"));
        ModalActivity placed = next(order).get();
        click(placed, R.id.button_mypage);
        // The order-placed screen's my-page button goes back to the top activity.
        assertEquals(TopActivity.class.getName(), shadowOf(placed).getNextStartedActivity().getComponent().getClassName());

        ModalActivity history = fromMenu(R.id.layout_sidemenu_web_payment_3);
        ListView lv = history.findViewById(R.id.listview_order_status_list);
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        assertEquals("ニットカーディガン", ((TextView) row(history, R.id.listview_order_status_list, 0).findViewById(R.id.item_name_1)).getText().toString());
        // Opening the first history row shows the paid order with the same address, card, amount
        // and installments as placed.
        lv.performItemClick(row(history, R.id.listview_order_status_list, 0), 0, 0);
        ModalActivity detail = next(history).get();
        waitFor(() -> "ORD0001".equals(text(detail, R.id.text_order_id)));
        assertEquals("田中 花子", text(detail, R.id.text_shipping_name));
        assertEquals("1111", text(detail, R.id.text_card_number));
        assertEquals("¥12,600", text(detail, R.id.text_gross_amount));
        assertEquals("3回払い", text(detail, R.id.text_number_of_payment));
    }

    /** Jobs 36 and 37: three pages of staff messages or order history open, then fewer on return: the pages that no longer fit go. */
    @Test
    public void pagedListsDropPagesThatNoLongerFit() throws Exception {
        JSONArray threads = signInDemo().getJSONArray("threads");
        // Adds 25 threads with paid orders to the 2 seeded ones, giving 27 messages. The order
        // history shows 25 of them in this mode, since only the added orders count there.
        for (int i = 0; i < 25; i++)
            threads.put(new JSONObject().put("thread_id", "P" + i).put("order", new JSONObject().put("order_id", "P" + i).put("paid_time", "2024-05-02 10:00:00")
                    .put("item_list", new JSONArray().put(new JSONObject().put("item_name", "品" + i).put("item_price", 1000))).put("delivery", new JSONObject())));
        ActivityController<ModalActivity> messages = Robolectric.buildActivity(ModalActivity.class,
                new Intent(context, ModalActivity.class).putExtra("KEY_MODE", 60).putExtra("KEY_MESSAGE_MODE", 0)).setup();
        ActivityController<ModalActivity> history = Robolectric.buildActivity(ModalActivity.class,
                new Intent(context, ModalActivity.class).putExtra("KEY_MODE", 70).putExtra("KEY_ORDER_MODE", 2)).setup();
        ListView staff = messages.get().findViewById(R.id.listview_staff_message_list), orders = history.get().findViewById(R.id.listview_order_status_list);
        // Lists page by 10, so the staff list goes 10, 20, 27 and the history 10, 20, 25, with
        // "more" tapped after each incomplete page.
        for (int shown : new int[]{10, 20, 27}) pageTo(staff, 27, shown);
        for (int shown : new int[]{10, 20, 25}) pageTo(orders, 25, shown);
        while (threads.length() > 8) threads.remove(threads.length() - 1);
        messages.pause().resume();
        history.pause().resume();
        // 8 threads remain: the 2 seeded plus P0 to P5. Reloading shows 8 messages and 6 orders,
        // and the extra pages are dropped.
        waitFor(() -> rows(staff) == 8 && rows(orders) == 6);
    }

    private static int rows(ListView list) {
        // -1 while no adapter is set, so it never matches an expected count during loading. Header
        // and footer views are subtracted so only data rows count.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Waits for the list to show the given rows, then taps "more" unless they are all there. */
    private static void pageTo(ListView list, int all, int shown) {
        waitFor(() -> rows(list) == shown);
        // The adapter's last view is taken as the "more" footer. Clicking a view made by `getView`
        // runs the listener the adapter gave it.
        if (shown < all) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
    }

    @Test
    public void emailAuthenticationFromSideMenu() throws Exception {
        JSONObject user = signInDemo();
        // Without customer info, the mail-authentication row only alerts and then finishes.
        ModalActivity none = fromMenu(R.id.layout_sidemenu_setting_6);
        waitFor(() -> alert() != null);
        assertEquals("お客様情報が登録されていません。", alertText());
        ok();
        assertTrue(none.isFinishing());

        registeredCustomer(user);
        // Leaving the app while the customer info loads: the mail screen is there on return.
        TopActivity top = launch(TopActivity.class, new Intent(context, TopActivity.class));
        click(top, R.id.layout_sidemenu_setting_6);
        ActivityController<ModalActivity> away;
        synchronized (server.state()) { // the server answers once the user has left
            // Both the start and the stop happen while the server is held, so the customer info
            // answer arrives only after the screen has saved its state and stopped.
            away = next(top);
            away.pause().saveInstanceState(new Bundle()).stop();
        }
        // The mail fragment must replace the loading content even though the screen was stopped
        // when the answer arrived.
        waitFor(() -> away.get().getSupportFragmentManager().findFragmentById(R.id.container_activity_modal) instanceof EmailAuthenticationFragment);
        away.start().resume();
        assertEquals("hanako@mail.example", text(away.get(), R.id.text_email));

        ModalActivity mail = fromMenu(R.id.layout_sidemenu_setting_6);
        waitFor(() -> mail.findViewById(R.id.text_email) != null);
        assertEquals("hanako@mail.example", text(mail, R.id.text_email));
        click(mail, R.id.button_resend);
        // Resending asks for confirmation first, then reports success.
        ok();
        waitFor(() -> "認証コードを再送しました。".equals(alertText()));
        ok();
        // Types a code guaranteed to differ from the server's: "111111" if the real code is
        // "000000", otherwise "000000".
        type(mail, R.id.edittext_authentication_code, "000000".equals(server.state().authCode("demo-uuid-0001")) ? "111111" : "000000");
        click(mail, R.id.button_next);
        waitFor(() -> "認証コードが正しくありません。".equals(alertText()));
        ok();
        type(mail, R.id.edittext_authentication_code, server.state().authCode("demo-uuid-0001"));
        click(mail, R.id.button_next);
        waitFor(() -> "会員基本情報を更新しました。".equals(alertText()));
        ok();
        assertTrue(mail.isFinishing());
    }

    @Test
    public void emailEditedNeedsTheCodeSentToTheNewAddress() throws Exception {
        JSONObject user = signInDemo();
        registeredCustomer(user);
        ModalActivity info = modal(83, null);
        waitFor(() -> "hanako@mail.example".equals(text(info, R.id.email)));
        click(info, R.id.button_fix);
        ModalActivity form = next(info).get();
        type(form, R.id.edittext_email, "new@mail.example");
        type(form, R.id.edittext_email_for_confirmation, "new@mail.example");
        click(form, R.id.button_send);
        ModalActivity check = next(form).get();
        assertEquals("new@mail.example", text(check, R.id.email));
        click(check, R.id.button_register);
        waitFor(() -> alert() != null);
        assertEquals("new@mail.example", user.getJSONObject("auth").getString("email"));
        // Registering a changed e-mail sends the code to the new address but leaves the customer's
        // stored e-mail unchanged until the code is verified.
        assertEquals("hanako@mail.example", user.getJSONObject("customer").getString("email"));
        ok();
        ModalActivity mail = next(check).get();
        // Appending a digit makes the code one character longer, so it can never match the real
        // one.
        type(mail, R.id.edittext_authentication_code, server.state().authCode("demo-uuid-0001") + "0");
        click(mail, R.id.button_next);
        waitFor(() -> "認証コードが正しくありません。".equals(alertText()));
        ok();
        // A wrong code leaves the stored e-mail as it was.
        assertEquals("hanako@mail.example", user.getJSONObject("customer").getString("email"));
        type(mail, R.id.edittext_authentication_code, server.state().authCode("demo-uuid-0001"));
        click(mail, R.id.button_next);
        waitFor(() -> "会員基本情報を更新しました。".equals(alertText()));
        assertEquals("new@mail.example", user.getJSONObject("customer").getString("email"));
    }

    @Test
    public void atMostFiveAddresses() throws Exception {
        JSONObject user = signInDemo();
        // Five addresses plus a card. Both list modes below read the same five rows.
        cardAndAddresses(user, "一", "二", "三", "四", "五");
        for (int mode : new int[]{90, 93}) {
            ModalActivity list = modal(mode, null);
            waitFor(() -> ((ListView) list.findViewById(R.id.listview_delivery_address)).getAdapter() != null);
            assertEquals(5, ((ListView) list.findViewById(R.id.listview_delivery_address)).getAdapter().getCount());
            // With five saved, register only alerts about the limit and starts no form.
            click(list, R.id.button_register);
            assertEquals("すでに配送先住所を5件登録済みです", alertText());
            ok();
            assertTrue(shadowOf(list).peekNextStartedActivity() == null);
        }
        // all five deleted meanwhile: back on the list or the picker, a new one may be registered
        JSONArray five = user.getJSONArray("addresses");
        for (int mode : new int[]{90, 93}) {
            // Each pass restores the five-address array, because the previous pass replaced it
            // with an empty one.
            user.put("addresses", five);
            ActivityController<ModalActivity> list = Robolectric.buildActivity(ModalActivity.class, new Intent(context, ModalActivity.class).putExtra("KEY_MODE", mode)).setup();
            ListView rows = list.get().findViewById(R.id.listview_delivery_address);
            waitFor(() -> rows.getAdapter() != null);
            // The server now holds no addresses while the screen still shows five. Resuming
            // reloads the list, which clears its adapter, and register must then open the form.
            user.put("addresses", new JSONArray());
            list.pause().resume();
            waitFor(() -> rows.getAdapter() == null);
            click(list.get(), R.id.button_register);
            // The form opens in KEY_MODE 91 from both the list and the picker.
            assertEquals(91, shadowOf(list.get()).getNextStartedActivity().getIntExtra("KEY_MODE", 0));
        }
    }

    @Test
    public void paymentButtonStates() throws Exception {
        JSONObject user = signInDemo();
        JSONObject order = user.getJSONArray("threads").getJSONObject(0).getJSONObject("order");
        // Each pair is an order timestamp field and the label the payment button must show while
        // it is set.
        String[][] states = {{"order_cancel_datetime", "キャンセル済み"}, {"refund_datetime", "返金済み"}, {"paid_time", "お支払い済み"}};
        for (String[] state : states) {
            order.put(state[0], "2024-05-02 10:00:00");
            ModalActivity detail = modal(61, new Intent().putExtra("KEY_MESSAGE_MODE", 1).putExtra("KEY_THREAD_ID", "T001"));
            waitFor(() -> state[1].equals(text(detail, R.id.button_payment)));
            assertFalse(detail.findViewById(R.id.button_payment).isEnabled());
            // Removed again so that each state is checked alone and the later order screens see an
            // unpaid order.
            order.remove(state[0]);
        }
        ModalActivity plain = modal(61, new Intent().putExtra("KEY_MESSAGE_MODE", 1).putExtra("KEY_THREAD_ID", "T002"));
        waitFor(() -> text(plain, R.id.text_title).length() > 0);
        // Thread T002 has no order, so the detail hides the payment button entirely.
        assertEquals(View.GONE, plain.findViewById(R.id.button_payment).getVisibility());

        // No card and no addresses yet: the unregistered-card layout shows, the address layout is
        // hidden and ordering is disabled.
        ModalActivity noCard = orderScreen(false);
        waitFor(() -> noCard.findViewById(R.id.layout_payment_card_unregistered).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, noCard.findViewById(R.id.layout_shipping_address_registered).getVisibility());
        assertFalse(noCard.findViewById(R.id.button_place_order).isEnabled());
        // Called with no names, so only the card is added and ordering stays disabled for lack of
        // an address.
        cardAndAddresses(user);
        ModalActivity noAddress = orderScreen(false);
        waitFor(() -> noAddress.findViewById(R.id.layout_payment_card_registered).getVisibility() == View.VISIBLE);
        assertEquals("1111", text(noAddress, R.id.text_card_number));
        assertFalse(noAddress.findViewById(R.id.button_place_order).isEnabled());
    }

    @Test
    public void threeDSecurePaysOnlyWhenBothStatusesSucceed() throws Exception {
        JSONObject user = signInDemo();
        cardAndAddresses(user, "山田");
        ModalActivity order = orderScreen(true);
        ((Spinner) order.findViewById(R.id.spinner_number_of_payment)).setSelection(1);
        idle();
        for (String[] status : new String[][]{{"success", "failure"}, {"failure", "success"}}) {
            // Each mixed pair has one status failing, and either failure must end in the payment
            // failure alert with nothing started.
            payThrough3DSecure(order, "exampleapp://check.authentication?MpiMstatus=" + status[0] + "&CardMstatus=" + status[1]);
            assertEquals("支払処理に失敗しました。繰り返し失敗する場合はショップにお問い合わせください。", alertText());
            ok();
            assertTrue(shadowOf(order).peekNextStartedActivity() == null);
        }
        // Closing the 3-D Secure page returns without a result, so neither an alert nor a new
        // screen follows.
        payThrough3DSecure(order, null);
        assertTrue(alert() == null && shadowOf(order).peekNextStartedActivity() == null);
        payThrough3DSecure(order, "exampleapp://check.authentication?MpiMstatus=success&CardMstatus=success");
        // Only when both statuses are success does the order screen start the next screen, in
        // KEY_MODE 73.
        assertEquals(73, shadowOf(order).getNextStartedActivity().getIntExtra("KEY_MODE", 0));
    }
}
