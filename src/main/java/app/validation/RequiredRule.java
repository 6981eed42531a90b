/*
 * Rejects empty text with the required message; Validator runs this rule even on an empty field,
 * where it skips all others.
 */
package app.validation;

import android.content.Context;

import jp.ne.brinonex.R;

/**
 * The field must not be empty.
 */
public class RequiredRule implements ValidationRules.Rule {

    @Override
    public String check(Context context, String value) {
        if (value.isEmpty()) {
            return context.getString(R.string.error_validation_required);
        }
        return null;
    }
}
