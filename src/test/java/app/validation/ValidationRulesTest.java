/*
 * Runs rules through Validator on a real EditText and checks the messages it collects. Length
 * rules are tested at their bounds and in their digit or character wording. Content rules cover
 * phone, katakana, e-mail format and matching another field. A last test covers how an empty field
 * and several rules combine.
 */
package app.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ValidationRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A fresh field, rule list and Validator for each call, so errors never carry over from one
     * case to the next; the messages come back in the order collected.
     */
    private List<String> errors(String value, ValidationRules.Rule... rules) {
        EditText field = new EditText(context);
        field.setText(value);
        ValidationRules list = new ValidationRules();
        for (ValidationRules.Rule rule : rules) list.add(rule);
        Validator validator = new Validator(context);
        validator.validate(field, list);
        return validator.getErrors();
    }

    @Test
    public void lengthRulesPassAtTheirBoundAndWordTheirKind() {
        assertTrue(errors("12345", new MaxLengthRule(5, 1)).isEmpty());
        // The second argument picks the wording, 1 for digits and 0 for characters; 5 passes and 6
        // fails, so the bound is inclusive.
        assertEquals("5桁以内で入力してください。", errors("123456", new MaxLengthRule(5, 1)).get(0));
        assertEquals("5文字以内で入力してください。", errors("abcdef", new MaxLengthRule(5, 0)).get(0));
        // PhoneLengthRule is a minimum: 9 digits pass and 8 fail.
        assertTrue(errors("123456789", new PhoneLengthRule(9, 1)).isEmpty());
        assertEquals("9桁以上で入力してください。", errors("12345678", new PhoneLengthRule(9, 1)).get(0));
        assertEquals(1, errors("1234", new DigitCountRule(5, 0)).size());
        // FixedLengthRule needs exactly 7: both 6 and 8 fail, each with one message.
        assertTrue(errors("1234567", new FixedLengthRule(7, 2)).isEmpty());
        assertEquals("7桁で入力してください。", errors("123456", new FixedLengthRule(7, 2)).get(0));
        assertEquals(1, errors("12345678", new FixedLengthRule(7, 2)).size());
    }

    @Test
    public void contentRules() {
        assertTrue(errors("0312345678", new PhoneNumberRule()).isEmpty());
        // A hyphenated, shorter number gives one error.
        assertEquals(1, errors("03-1234", new PhoneNumberRule()).size());
        // Full-width katakana passes; hiragana and half-width katakana each give one error.
        assertTrue(errors("ヤマダ", new KanaRule()).isEmpty());
        assertEquals(1, errors("やまだ", new KanaRule()).size());
        assertEquals(1, errors("ﾔﾏﾀﾞ", new KanaRule()).size());
        assertTrue(errors("a@b.example", new EmailFormatRule()).isEmpty());
        assertEquals(1, errors("a@", new EmailFormatRule()).size());
        EditText first = new EditText(context);
        first.setText("a@b.example");
        // EmailMatchRule compares against the text of the field it was given.
        assertTrue(errors("a@b.example", new EmailMatchRule(first)).isEmpty());
        assertEquals("メールアドレスが一致しません。", errors("c@b.example", new EmailMatchRule(first)).get(0));
    }

    @Test
    public void onlyRequiredLooksAtAnEmptyFieldAndErrorsKeepRuleOrder() {
        // On an empty value the length, kana and e-mail rules report nothing; with RequiredRule
        // the first message is the required one.
        assertTrue(errors("", new MaxLengthRule(3, 0), new KanaRule(), new EmailFormatRule()).isEmpty());
        assertEquals("入力してください。", errors("", new RequiredRule(), new KanaRule()).get(0));
        // Both rules fail on the six letters, and the messages follow the order the rules were
        // added, length first.
        List<String> both = errors("abcdef", new MaxLengthRule(3, 0), new KanaRule());
        assertEquals(2, both.size());
        assertEquals("3文字以内で入力してください。", both.get(0));
    }
}
