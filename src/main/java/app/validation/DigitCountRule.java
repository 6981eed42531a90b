package app.validation;

import android.content.Context;

import jp.ne.brinonex.R;

/**
 * At least count characters. type picks the wording: 0 characters, 1 digits, 2 a fixed number of
 * digits (for fields that must have exactly that many).
 */
public class DigitCountRule implements ValidationRules.Rule {

    private final int count;
    private final int type;

    public DigitCountRule(int count, int type) {
        this.count = count;
        this.type = type;
    }

    @Override
    public String check(Context context, String value) {
        if (value.length() >= count) {
            return null;
        }
        switch (type) {
            case 1:
                return context.getString(R.string.error_validation_min_digits, count);
            case 2:
                return context.getString(R.string.error_validation_exact_digits, count);
            default:
                return context.getString(R.string.error_validation_min_chars, count);
        }
    }
}
