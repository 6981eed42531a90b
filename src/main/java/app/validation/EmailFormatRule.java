package app.validation;

import android.content.Context;
import android.util.Patterns;

import jp.ne.brinonex.R;

/**
 * The text must have the form of an e-mail address.
 */
public class EmailFormatRule implements ValidationRules.Rule {

    @Override
    public String check(Context context, String value) {
        if (Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
            return null;
        }
        return context.getString(R.string.error_validation_email_format);
    }
}
