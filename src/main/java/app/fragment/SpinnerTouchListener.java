/*
 * Calls the fragment's hideKeyboardAndFocus on the root layout when a touch on the payment spinner
 * ends. It returns false so the spinner still handles the touch itself.
 */
package app.fragment;

import android.view.MotionEvent;
import android.view.View;

class SpinnerTouchListener implements View.OnTouchListener {
    OrderInfoListener listener;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            listener.fragment.hideKeyboardAndFocus(listener.fragment.context, listener.fragment.rootLayout);
        }
        return false;
    }

    SpinnerTouchListener(OrderInfoListener listener) {
        this.listener = listener;
    }
}
