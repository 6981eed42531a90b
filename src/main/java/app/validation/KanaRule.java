package app.validation;

import android.content.Context;

import jp.ne.brinonex.R;

/**
 * Full-width katakana only (the Katakana block, which includes the long-vowel mark ー).
 */
public class KanaRule implements ValidationRules.Rule {

    @Override
    public String check(Context context, String value) {
        if (value.matches("[\\u30A0-\\u30FF]+")) {
            return null;
        }
        return context.getString(R.string.error_validation_kana);
    }
}
