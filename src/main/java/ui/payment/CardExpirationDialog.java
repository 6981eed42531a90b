/*
 * DialogFragment for picking a card's expiry month and two-digit year with two NumberPickers. The
 * initial month and year come from the arguments bundle, and onAttach takes the listener from the
 * parent fragment. OK reports the chosen values to that listener and Cancel reports the
 * cancellation.
 */
package ui.payment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.ne.brinonex.R;

public class CardExpirationDialog extends DialogFragment {

    private int initialMonth;
    private int initialYear;
    private int selectedMonth;
    private int selectedYear;

    private app.listener.CardExpirationListener cardListener;

    private NumberPicker monthPicker;
    private NumberPicker yearPicker;

    /**
     * The framework needs this constructor to recreate the fragment, and it restores the saved
     * arguments. onCreateDialog reads KEY_MONTH and KEY_YEAR, so a fresh instance needs arguments
     * like those the two-argument constructor sets.
     */
    public CardExpirationDialog() {
    }

    public CardExpirationDialog(int month, int year) {
        Bundle args = new Bundle();
        args.putInt("KEY_MONTH", month);
        args.putInt("KEY_YEAR", year);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        initialMonth = getArguments().getInt("KEY_MONTH");
        initialYear = getArguments().getInt("KEY_YEAR");
        View dialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_credit_expiration_picker, null, false);

        monthPicker = dialog.findViewById(R.id.month_picker);
        yearPicker  = dialog.findViewById(R.id.year_picker);
        setupMonthPicker(monthPicker);
        setupYearPicker(yearPicker);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The picker values are read only when OK is pressed, so the month is 1 to 12 and
                // the year lies in the two-digit range that setupYearPicker built.
                selectedMonth = monthPicker.getValue();
                selectedYear = yearPicker.getValue();
                cardListener.onExpirationSelected(selectedMonth, selectedYear);
            }
        });

        builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cardListener.onExpirationCancelled();
            }
        });

        builder.setView(dialog);

        return builder.create();
    }

    public void setupMonthPicker(NumberPicker month) {
        month.setMinValue(1);
        month.setMaxValue(12);
        month.setWrapSelectorWheel(false);
        // 0 means no initial month, and the picker keeps the value that setMinValue left it at,
        // which is 1.
        if (initialMonth != 0) {
            month.setValue(initialMonth);
        }
    }

    public void setupYearPicker(NumberPicker year) {
        // The range starts at the last two digits of the current year, e.g. "07" parses to 7,
        // giving 7 to 57. With wrapping off, setValue clamps an initialYear outside the range, so
        // a four-digit year lands on the maximum.
        SimpleDateFormat sdf = new SimpleDateFormat("yy");

        String thisYearFromDate = sdf.format(Calendar.getInstance().getTime());
        year.setMinValue(Integer.valueOf(thisYearFromDate));
        year.setMaxValue(Integer.valueOf(thisYearFromDate) + 50);
        year.setWrapSelectorWheel(false);
        if (initialYear != 0) {
            year.setValue(initialYear);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The dialog must be shown as a child of a fragment that implements
            // CardExpirationListener; a parent of any other type fails here.
            cardListener = (app.listener.CardExpirationListener) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("fragment must implement CreditCardExpirationPickerListener");
        }
    }
}
