package app.validation;

import android.content.Context;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks one field against its rules. validate collects the messages of every failing rule, in
 * rule order, and getErrors returns them; an empty list means the field is valid.
 */
public class Validator {

    private final Context context;
    private final ArrayList<String> errors = new ArrayList<>();

    public Validator(Context context) {
        this.context = context;
    }

    public void validate(EditText editText, ValidationRules rules) {
        errors.clear();
        String value = editText.getText().toString();
        for (ValidationRules.Rule rule : rules.getRules()) {
            // Only RequiredRule looks at an empty field, so a field without it may stay empty.
            if (value.isEmpty() && !(rule instanceof RequiredRule)) {
                continue;
            }
            String message = rule.check(context, value);
            if (message != null) {
                errors.add(message);
            }
        }
    }

    public List<String> getErrors() {
        return errors;
    }
}
