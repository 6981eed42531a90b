/*
 * Passes text whose length equals length and otherwise returns a message naming that length;
 * Validator skips this rule for empty text, so an empty field passes unless RequiredRule is also
 * added.
 */
package app.validation;

import android.content.Context;

import jp.ne.brinonex.R;

/**
 * Exactly length characters. type picks the wording: 0 characters, otherwise digits.
 */
public class FixedLengthRule implements ValidationRules.Rule {

    private final int length;
    private final int type;

    public FixedLengthRule(int length, int type) {
        this.length = length;
        this.type = type;
    }

    @Override
    public String check(Context context, String value) {
        if (value.length() == length) {
            return null;
        }
        // Any type other than 0, such as 1 or 2, gets the exact-digits wording.
        if (type == 0) {
            return context.getString(R.string.error_validation_exact_chars, length);
        }
        return context.getString(R.string.error_validation_exact_digits, length);
    }
}
