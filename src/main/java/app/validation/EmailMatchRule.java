package app.validation;

import android.content.Context;
import android.widget.EditText;

import jp.ne.brinonex.R;

/**
 * The text must equal the current text of another field (the e-mail confirmation against the
 * e-mail).
 */
public class EmailMatchRule implements ValidationRules.Rule {

    private final EditText other;

    public EmailMatchRule(EditText other) {
        this.other = other;
    }

    @Override
    public String check(Context context, String value) {
        if (value.equals(other.getText().toString())) {
            return null;
        }
        return context.getString(R.string.error_validation_email_match);
    }
}
