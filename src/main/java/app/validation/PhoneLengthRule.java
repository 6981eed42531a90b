package app.validation;

import android.content.Context;

import jp.ne.brinonex.R;

/**
 * A phone number of at least length digits. type picks the wording: 0 characters, 1 digits, 2 a
 * fixed number of digits.
 */
public class PhoneLengthRule implements ValidationRules.Rule {

    private final int length;
    private final int type;

    public PhoneLengthRule(int length, int type) {
        this.length = length;
        this.type = type;
    }

    @Override
    public String check(Context context, String value) {
        if (value.length() >= length) {
            return null;
        }
        switch (type) {
            case 1:
                return context.getString(R.string.error_validation_min_digits, length);
            case 2:
                return context.getString(R.string.error_validation_exact_digits, length);
            default:
                return context.getString(R.string.error_validation_min_chars, length);
        }
    }
}
