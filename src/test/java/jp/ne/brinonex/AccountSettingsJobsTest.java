/*
 * End-to-end tests of the account screens against the test server held by AppTest. Each test signs
 * in the demo member and opens a screen, either from TopActivity's side menu or directly as a
 * ModalActivity mode. It then drives views and dialogs on Robolectric's main looper and checks
 * both the screen and the member record stored on the server. The helpers gather the text of
 * showing alerts, tap alert buttons by label and find the fragment in the modal container.
 */
package jp.ne.brinonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import app.fragment.CreditCardFormFragment;
import app.fragment.CreditCardInquiryFragment;
import app.util.AppUtils;

/** Account jobs 8 to 13: birthday and sex, ID and PIN, closing the account, partner ID, card for miles, card form. */
public class AccountSettingsJobsTest extends AppTest {

    /**
     * The key the demo member is stored under on the server; user() and miles() look it up with
     * it.
     */
    private static final String UUID = "demo-uuid-0001";

    /** Signs in, starts the app and taps a side-menu row; returns the modal it opened. */
    private Activity fromMenu(int row) throws Exception {
        signInDemo();
        // After launch, the loop below drains the activities TopActivity started by itself, so the
        // next started activity is the one the menu tap opens.
        TopActivity top = launch(TopActivity.class, new Intent(context, TopActivity.class));
        while (shadowOf(top).getNextStartedActivity() != null) ;
        click(top, row);
        return follow(top);
    }

    private JSONObject user() {
        // The server's record object itself: a test can edit it before a screen loads, as with
        // payment_pin, and read what a request stored afterwards.
        return server.state().user(UUID);
    }

    private static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** Text of every alert still showing (progress dialogs left out). */
    private static String dialogs() {
        StringBuilder sb = new StringBuilder();
        // Progress dialogs are skipped so a loading text never matches, and dismissed dialogs are
        // skipped too.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && !(d instanceof ProgressDialog)) collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Buttons are skipped so labels such as OK don't enter the text; each other TextView adds
        // its text and a newline.
        if (v instanceof TextView && !(v instanceof Button)) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    private static void waitDialog(String text) {
        waitFor(() -> dialogs().contains(text));
    }

    /** Taps the button with this label on the showing alert. */
    private static void press(String label) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only showing AlertDialogs are searched, positive button before negative.
            if (!d.isShowing() || !(d instanceof AlertDialog)) continue;
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button b = ((AlertDialog) d).getButton(which);
                if (b != null && b.getVisibility() == View.VISIBLE && label.contentEquals(b.getText())) {
                    b.performClick();
                    // Runs the looper so the click's handlers and any request they start have
                    // moved on before the test continues.
                    idle();
                    return;
                }
            }
        }
        // The failure message lists the showing alert text to show what was on screen instead.
        throw new AssertionError("no button " + label + " in " + dialogs());
    }

    private static Fragment shown(Activity a) {
        return ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.container_activity_modal);
    }

    // ---- job 8: birthday and sex ----
    @Test
    public void editsBirthdayAndSex() throws Exception {
        Activity m = fromMenu(R.id.layout_sidemenu_about_3);
        // The birthday label uses full-width spaces; the wait lasts until the loaded profile fills
        // it in.
        waitFor(() -> text(m, R.id.button_birthday).equals("1990年　　1月　　1日"));
        RadioGroup sex = m.findViewById(R.id.radio_gender);
        // The seeded member is female, so that radio button is checked.
        assertEquals(R.id.radio_female, sex.getCheckedRadioButtonId());

        click(m, R.id.button_birthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 5 is June, which the label then shows as 6.
        picker.updateDate(1985, 5, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1985年　　6月　　15日", text(m, R.id.button_birthday));
        sex.check(R.id.radio_male);
        click(m, R.id.button_register);
        waitDialog("登録しました。");
        // The picked day reaches the server as 15:00 UTC of the day before, nine hours behind
        // midnight JST.
        assertEquals("1985-06-14T15:00:00Z", user().getString("birthday"));
        // Choosing male sends sex_type 0.
        assertEquals(0, user().getInt("sex_type"));
        press("OK");
        // OK on the saved alert finishes the modal.
        assertTrue(m.isFinishing());
    }

    // ---- job 9: ID and PIN ----
    @Test
    public void showsIdPinAndPaymentCodeThenCopiesAndMails() throws Exception {
        user().put("payment_pin", "8642");
        Activity m = fromMenu(R.id.layout_sidemenu_setting_2);
        waitFor(() -> text(m, R.id.textview_id).equals("20000001") && text(m, R.id.textview_payment_code).equals("8642")
                && text(m, R.id.textview_version).length() > 0);
        // The PIN shows the seeded value, and the payment code shows the one put in before launch.
        assertEquals("1234", text(m, R.id.textview_pin));
        assertEquals("2.17.9（最新版）", text(m, R.id.textview_version));

        // Tapping the PIN copies it to the clipboard and shows a toast.
        click(m, R.id.textview_pin);
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("1234", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("クリップボードにコピーしました。", ShadowToast.getTextOfLatestToast());

        click(m, R.id.button_copy);
        // The copy button starts an ACTION_SENDTO mail whose body holds the ID line and the PIN
        // line.
        Intent mail = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("ID: 20000001\nPIN: 1234", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---- job 10: close the account ----
    @Test
    public void closesTheAccountOnlyWhenNothingIsLinkedAndTheAppCloses() throws Exception {
        signInDemo();
        TopActivity top = launch(TopActivity.class, new Intent(context, TopActivity.class));
        while (shadowOf(top).getNextStartedActivity() != null) ;
        click(top, R.id.layout_sidemenu_setting_1);
        ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
        // The close-account row is started for result with request code 2; the result is passed
        // back to TopActivity at the end.
        assertEquals(2, started.requestCode);
        Activity m = launch(ModalActivity.class, started.intent);

        // The button starts disabled and is enabled by tapping layout_deactivate_account.
        assertFalse(m.findViewById(R.id.button_deactivate_account).isEnabled());
        click(m, R.id.layout_deactivate_account);
        assertTrue(m.findViewById(R.id.button_deactivate_account).isEnabled());

        // the seeded member still has a partner ID and a card linked: refused with the list
        click(m, R.id.button_deactivate_account);
        waitDialog("連携・登録解除されていません");
        // The refusal lists each item still linked, the card first and then the partner ID.
        assertTrue(dialogs().contains("・サンプルマイル加算用クレジットカード\n・ アイサンプルID（メールアドレス）\nが連携"));
        press("OK");
        // A refusal leaves the member active.
        assertTrue(user().getBoolean("active"));

        // With the partner emptied and the card removed on the server, the next tap passes the
        // check.
        user().put("partner", "").remove("card");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        click(m, R.id.button_deactivate_account);
        waitDialog("本当に退会してもよろしいですか？");
        press("OK");
        waitDialog("退会処理が完了しました");
        assertFalse(user().getBoolean("active"));
        // Closing the account also clears SP_SETUP_DONE and sets result 201 on the modal.
        assertFalse(AppUtils.getBooleanPref(context, "SP_SETUP_DONE", false));
        press("OK");
        assertTrue(m.isFinishing());
        assertEquals(201, shadowOf(m).getResultCode());

        // Result 201 for request 2 makes TopActivity finish as well.
        shadowOf(top).receiveResult(started.intent, 201, null);
        assertTrue(top.isFinishing());
    }

    // ---- job 11: partner members ID ----
    @Test
    public void unlinksAndLinksThePartnerId() throws Exception {
        // Two presents with via ilumine are seeded; the linked history below must list both.
        user().getJSONArray("presents").put(new JSONObject().put("present_cd", "OLD1").put("title", "連携特典A").put("via", "ilumine").put("time", 1700000000000L))
                .put(new JSONObject().put("present_cd", "OLD2").put("title", "連携特典B").put("via", "ilumine").put("time", 1710000000000L));
        Activity m = fromMenu(R.id.layout_sidemenu_setting_5);
        waitFor(() -> text(m, R.id.textview_id).equals("demo@partner.example"));
        // layout_to_register stays hidden while an ID is linked.
        assertFalse(visible(m, R.id.layout_to_register));
        waitFor(() -> ((ViewGroup) m.findViewById(R.id.layout_history_ilumine_linked)).getChildCount() == 2);

        click(m, R.id.button_unlink);
        press("解除する");
        waitDialog("連携を解除しました。");
        assertEquals("", user().getString("partner"));
        press("OK");
        assertTrue(m.isFinishing());

        // Mode 44 opens the same screen directly; now unlinked, it shows the register layout and
        // the same two presents in the other history list.
        Activity again = modal(44, null);
        waitFor(() -> visible(again, R.id.layout_to_register));
        waitFor(() -> ((ViewGroup) again.findViewById(R.id.layout_history_ilumine)).getChildCount() == 2);
        // a wrong password: the server's title and message
        type(again, R.id.edittext_email, "member@partner.example");
        // A wrong password: the server's error title and message are shown.
        type(again, R.id.edittext_password, "wrong");
        click(again, R.id.button_link);
        press("連携する");
        waitDialog("メールアドレスまたはパスワードが正しくありません。");
        assertTrue(dialogs().contains("連携エラー"));
        press("OK");
        // After a failed link both fields are cleared.
        assertEquals("", text(again, R.id.edittext_email) + text(again, R.id.edittext_password));

        int miles = server.state().miles(UUID);
        type(again, R.id.edittext_email, "member@partner.example");
        type(again, R.id.edittext_password, "pass1234");
        type(again, R.id.edittext_ilumine_present_code, "WELCOME100");
        click(again, R.id.button_link);
        press("連携する");
        // WELCOME100 adds 100 miles to the balance read before linking.
        waitDialog("正しく連携されました。\n100マイルをプレゼントしました。");
        assertEquals("member@partner.example", user().getString("partner"));
        assertEquals(miles + 100, server.state().miles(UUID));
    }

    // ---- job 12: card for miles ----
    @Test
    public void unlinksAndLinksACardForMiles() throws Exception {
        user().getJSONArray("presents").put(new JSONObject().put("present_cd", "OLD1").put("title", "カード特典A").put("via", "credit").put("time", 1700000000000L))
                .put(new JSONObject().put("present_cd", "OLD2").put("title", "カード特典B").put("via", "credit").put("time", 1710000000000L));
        Activity m = fromMenu(R.id.layout_sidemenu_setting_4);
        // The linked card is masked down to its last four digits.
        waitFor(() -> text(m, R.id.textview_number).equals("●●●● ●●●● ●●●● 1111"));
        waitFor(() -> ((ViewGroup) m.findViewById(R.id.layout_history_credit_linked)).getChildCount() == 2);
        click(m, R.id.button_unlink);
        press("解除する");
        waitDialog("連携を解除しました。");
        // Unlinking removes the card from the member record.
        assertFalse(user().has("card"));
        press("OK");

        // Mode 45 reopens the card screen, now in its register state.
        Activity again = modal(45, null);
        waitFor(() -> visible(again, R.id.layout_to_register));
        type(again, R.id.edittext_number, "5555555555554444");
        type(again, R.id.edittext_expire_month, "12");
        type(again, R.id.edittext_expire_year, "30");
        // forgot the security code
        click(again, R.id.button_link);
        // The missing security code is caught on the device before any confirm dialog.
        waitDialog(context.getString(R.string.error_validation_credit_security_code_message));
        press("OK");

        type(again, R.id.edittext_security_code, "123");
        type(again, R.id.edittext_credit_present_code, "CARDLINK");
        click(again, R.id.button_link);
        press("連携する");
        waitDialog("正しく連携されました。\n300マイルをプレゼントしました。");
        assertEquals("4444", user().getJSONObject("card").getString("last4"));
        // The stored hash equals the server's own hash of the number, so the app's hash must match
        // the server's.
        assertEquals(server.state().cardHash("5555555555554444"), user().getJSONObject("card").getString("hash"));
        press("OK");
        assertTrue(again.isFinishing());
    }

    // ---- job 13: card form ----
    /** The hub's card row opens mode 100 (exit animation 2): the card info screen, whose register button opens the form. */
    private Activity openForm() throws Exception {
        signInDemo();
        // Mode 100 with exit animation 2 opens the card info screen; the register button then
        // starts the form as a new modal.
        Activity info = modal(100, new Intent().putExtra("KEY_EXIT_ANIMATION", 2));
        assertTrue(shown(info) instanceof CreditCardInquiryFragment);
        waitFor(() -> text(info, R.id.text_linked_card_number).equals("●●●● ●●●● ●●●● 1111"));
        assertTrue(visible(info, R.id.layout_payment_card_unregistered));
        click(info, R.id.button_register_card);
        Activity form = follow(info);
        assertTrue(shown(form) instanceof CreditCardFormFragment);
        waitFor(() -> text(form, R.id.text_linked_card_number).equals("●●●● ●●●● ●●●● 1111"));
        return form;
    }

    private static void pickExpiry(Activity form, int month, int year) {
        click(form, R.id.button_expiration);
        // The picker is a DialogFragment in the form fragment's child manager under the tag
        // CreditCardExpirationPicker.
        DialogFragment f = (DialogFragment) shown(form).getChildFragmentManager().findFragmentByTag("CreditCardExpirationPicker");
        Dialog d = f.getDialog();
        ((NumberPicker) d.findViewById(R.id.month_picker)).setValue(month);
        ((NumberPicker) d.findViewById(R.id.year_picker)).setValue(year);
        press("OK");
    }

    private static int nextYears(int n) {
        // % 100 keeps the last two digits of the year, the form the year picker takes; with them
        // at 25, nextYears(5) is 30.
        return Calendar.getInstance().get(Calendar.YEAR) % 100 + n;
    }

    @Test
    public void registersAndUnregistersAPaymentCardFromTheCardInfoScreen() throws Exception {
        Activity form = openForm();
        // The card is already linked for miles, so the payment register section shows and the link
        // option doesn't.
        assertTrue(visible(form, R.id.layout_payment_card_register));
        assertFalse(visible(form, R.id.layout_credit_card_link));
        click(form, R.id.layout_payment_card_register);
        assertTrue(visible(form, R.id.layout_card_holder));

        // a card number too short
        type(form, R.id.edittext_credit_number, "41111111");
        // The 8-digit number fails the card number check, so nothing reaches the server.
        type(form, R.id.edittext_security_code, "123");
        type(form, R.id.edittext_card_holder, "TARO MALL");
        pickExpiry(form, 12, nextYears(5));
        click(form, R.id.button_do_action);
        waitDialog(context.getString(R.string.error_form_validation_general));
        assertTrue(visible(form, R.id.error_text_credit_number));
        assertFalse(user().has("pay_card"));
        press("OK");

        type(form, R.id.edittext_credit_number, "4111111111111111");
        click(form, R.id.button_do_action);
        // The success alert shows the registered card masked to its last four digits.
        waitDialog("登録に成功しました。\n\nご登録のカード：●●●● 1111");
        assertEquals("TARO MALL", user().getJSONObject("pay_card").getString("holder"));
        waitFor(() -> text(form, R.id.text_registered_card_number).equals("●●●● ●●●● ●●●● 1111"));
        press("OK");

        // The unregister button asks for confirmation first, then the card info screen returns to
        // its register state.
        click(form, R.id.button_unregister_card);
        press("OK");
        waitDialog("クレジットカード登録を解除しました");
        assertFalse(user().has("pay_card"));
        waitFor(() -> visible(form, R.id.layout_payment_card_register));
    }

    @Test
    public void unlinksThenLinksAndRegistersOneCardTogether() throws Exception {
        Activity form = openForm();
        // Unlinking the miles card makes the link option reappear on the form.
        click(form, R.id.button_unlink_card);
        press("OK");
        waitDialog("クレジットカード連携を解除しました");
        assertFalse(user().has("card"));
        waitFor(() -> visible(form, R.id.layout_credit_card_link));
        press("OK");

        // Tapping both layouts links and registers one card together; linking brings up the
        // campaign code field.
        click(form, R.id.layout_credit_card_link);
        click(form, R.id.layout_payment_card_register);
        assertTrue(visible(form, R.id.layout_campaign_code));
        type(form, R.id.edittext_credit_number, "5555555555554444");
        // A four-digit security code is accepted.
        type(form, R.id.edittext_security_code, "4321");
        type(form, R.id.edittext_card_holder, "HANAKO MALL");
        type(form, R.id.edittext_campaign_code, "CARDLINK");
        pickExpiry(form, 3, nextYears(2));
        click(form, R.id.button_do_action);
        // The link alert comes first and its OK leads to the register alert; the card is stored
        // both as the miles card and as the payment card.
        waitDialog("連携に成功しました。\n300マイルをプレゼントしました。");
        assertEquals("4444", user().getJSONObject("card").getString("last4"));
        assertEquals("4444", user().getJSONObject("pay_card").getString("last4"));
        press("OK");
        waitDialog("登録に成功しました。");
    }

    // ---- rules, branches and error paths ----
    @Test
    public void maintenanceOnReleaseShowsTheDialogAndItsDismissLoadsTheReleaseAgain() throws Exception {
        signInDemo();
        // Maintenance on the release endpoint: the version stays empty while the maintenance
        // dialog shows.
        server.setMaintenance("/other/release", true);
        Activity m = modal(48, null);
        waitFor(() -> ((FragmentActivity) m).getSupportFragmentManager().findFragmentByTag("MaintenanceDialogFragment") != null);
        assertEquals("", text(m, R.id.textview_version));
        // Maintenance is switched off before closing, so the reload started by the dismiss
        // succeeds.
        server.setMaintenance("/other/release", false);
        press("閉じる");
        waitFor(() -> text(m, R.id.textview_version).equals("2.17.9（最新版）"));
        assertNull(((FragmentActivity) m).getSupportFragmentManager().findFragmentByTag("MaintenanceDialogFragment"));
    }

    @Test
    public void otherStatusShowsTheServersMessageAndANetworkFailureTheNetworkError() throws Exception {
        signInDemo();
        // A stale access token makes the server answer with another status; the screen shows the
        // server's title and message.
        AppUtils.saveString(context, "SP_ATOKEN", "stale");
        modal(41, null);
        waitDialog("会員情報を確認できませんでした。アプリを再起動してください。");
        assertTrue(dialogs().contains("認証エラー"));

        // With the server stopped the request fails, and the network error appears as a toast.
        server.stop();
        modal(45, null);
        waitFor(() -> context.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    // The expiry picker open while the screen turns: the form comes back.
    @Test
    public void expiryPickerOpenWhenTheScreenTurns() throws Exception {
        signInDemo();
        // Without a linked card, mode 101 opens the form with the link option showing.
        user().remove("card");
        ActivityController<ModalActivity> form = Robolectric.buildActivity(ModalActivity.class,
                new Intent(context, ModalActivity.class).putExtra("KEY_MODE", 101)).setup();
        waitFor(() -> visible(form.get(), R.id.layout_credit_card_link));
        click(form.get(), R.id.button_expiration);
        // Recreated while the expiry picker is open; the form fragment must be back in the
        // container.
        form.recreate();
        assertTrue(shown(form.get()) instanceof CreditCardFormFragment);
    }

    @Test
    public void cardInputRules() throws Exception {
        signInDemo();
        user().remove("card");
        Activity m = modal(45, null);
        waitFor(() -> visible(m, R.id.layout_to_register));
        // for miles: digits only, number before expiry before security code
        String[][] cases = {
                {"41111111111111112", "12", "30", "123", "error_validation_credit_number_message"},
                {"4111-1111", "12", "30", "123", "error_validation_credit_number_message"},
                {"4111111111111111", "", "30", "123", "error_validation_credit_expire_message"},
                {"4111111111111111", "12", "2030", "123", "error_validation_credit_expire_message"},
                {"4111111111111111", "12", "30", "12345", "error_validation_credit_security_code_message"}};
        // One message per case, with checks in the order number, expiry, security code. Rows: 17
        // digits, a hyphen, an empty month, a four-digit year, a five-digit code.
        for (String[] c : cases) {
            type(m, R.id.edittext_number, c[0]);
            type(m, R.id.edittext_expire_month, c[1]);
            type(m, R.id.edittext_expire_year, c[2]);
            type(m, R.id.edittext_security_code, c[3]);
            click(m, R.id.button_link);
            // The expected message is looked up by its resource name at runtime.
            int id = context.getResources().getIdentifier(c[4], "string", context.getPackageName());
            assertTrue(c[0] + " " + c[4], dialogs().contains(context.getString(id)));
            press("OK");
        }

        // the form: 16 digits, expiry chosen, 3 or 4 digit code, holder required when registering
        Activity form = modal(101, null);
        // Submitting the empty form shows all four error texts, each non-empty.
        waitFor(() -> visible(form, R.id.layout_credit_card_link));
        click(form, R.id.layout_payment_card_register);
        click(form, R.id.button_do_action);
        for (int id : new int[]{R.id.error_text_credit_number, R.id.error_text_expiration, R.id.error_text_security_code, R.id.error_text_card_holder})
            assertTrue(visible(form, id) && text(form, id).length() > 0);
        press("OK");
        type(form, R.id.edittext_credit_number, "411111111111111a");
        type(form, R.id.edittext_security_code, "12");
        type(form, R.id.edittext_card_holder, "ABCDEFGHIJKLMNOPQRSTU");
        pickExpiry(form, 1, nextYears(1));
        // A letter in the number, a two-digit code and a 21-character holder each fail; with the
        // expiry picked, no expiry error shows.
        click(form, R.id.button_do_action);
        for (int id : new int[]{R.id.error_text_credit_number, R.id.error_text_security_code, R.id.error_text_card_holder})
            assertTrue(visible(form, id));
        assertFalse(visible(form, R.id.error_text_expiration));
        press("OK");
        type(form, R.id.edittext_credit_number, "4111111111111111");
        type(form, R.id.edittext_security_code, "1234");
        // A 20-character holder and a four-digit code pass.
        type(form, R.id.edittext_card_holder, "ABCDEFGHIJKLMNOPQRST");
        click(form, R.id.button_do_action);
        // After the successful submit every error text is hidden again.
        waitDialog("登録に成功しました。");
        for (int id : new int[]{R.id.error_text_credit_number, R.id.error_text_expiration, R.id.error_text_security_code, R.id.error_text_card_holder})
            assertFalse(visible(form, id));
    }
}
