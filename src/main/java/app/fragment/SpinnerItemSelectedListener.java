/*
 * Makes the payment count spinner focusable on its first selection callback, after
 * OrderInfoListener made it unfocusable when attaching the adapter. When the selection is cleared,
 * it does nothing.
 */
package app.fragment;

import android.view.View;
import android.widget.AdapterView;

class SpinnerItemSelectedListener implements android.widget.AdapterView.OnItemSelectedListener {
    OrderInfoListener listener;

    @Override
    public void onItemSelected(final AdapterView<?> adapterView, View selectedItemView, int position, long id) {
        if ( listener.fragment.paymentSpinner.isFocusable() == false ) {
            listener.fragment.paymentSpinner.setFocusable(true);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    SpinnerItemSelectedListener(OrderInfoListener listener) {
        this.listener = listener;
    }
}
