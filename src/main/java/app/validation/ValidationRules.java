package app.validation;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules for one field, checked in the order they were added.
 */
public class ValidationRules {

    /**
     * One check on a field's text. Returns the message to show, or null when the text passes.
     */
    public interface Rule {
        String check(Context context, String value);
    }

    private final ArrayList<Rule> rules = new ArrayList<>();

    public void add(Rule rule) {
        rules.add(rule);
    }

    public List<Rule> getRules() {
        return rules;
    }
}
