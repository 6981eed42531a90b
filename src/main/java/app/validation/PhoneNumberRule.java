package app.validation;

import android.content.Context;

import jp.ne.brinonex.R;

/**
 * Half-width digits only (phone numbers, postal codes, card numbers, security codes).
 */
public class PhoneNumberRule implements ValidationRules.Rule {

    @Override
    public String check(Context context, String value) {
        if (value.matches("[0-9]+")) {
            return null;
        }
        return context.getString(R.string.error_validation_digits_only);
    }
}
