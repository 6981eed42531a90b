/*
 * Delays a delivery-address row's default-button tap by 200 ms: the button is disabled at once,
 * and a DefaultDelayedTask later reports the tap and re-enables it.
 */
package app.adapter;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import app.model.DeliveryAddress;

class DefaultClickListener implements View.OnClickListener {

    final DeliveryAddressListAdapter adapter;
    final TextView button;
    final int position;
    final DeliveryAddress address;

    DefaultClickListener(DeliveryAddressListAdapter adapter, TextView button, int position, DeliveryAddress myAddress) {
        this.adapter = adapter;
        this.button = button;
        this.position = position;
        this.address = myAddress;
    }

    @Override
    public void onClick(View view) {

        button.setEnabled(false);

        // A Handler made with no arguments binds to the current thread's Looper, so the delayed
        // task runs on the UI thread that delivered the click.
        final Handler handler = new Handler();
        handler.postDelayed(new DefaultDelayedTask(this, view), 200);
    }
}
