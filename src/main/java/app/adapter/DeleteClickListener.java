/*
 * Delays a delivery-address row's delete-button tap by 200 ms: the image button is disabled at
 * once, and a DeleteDelayedTask later reports the tap and re-enables it.
 */
package app.adapter;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import app.model.DeliveryAddress;

class DeleteClickListener implements View.OnClickListener {

    final DeliveryAddressListAdapter adapter;
    final ImageView button;
    final int position;
    final DeliveryAddress address;

    DeleteClickListener(DeliveryAddressListAdapter adapter, ImageView button, int position, DeliveryAddress myAddress){
        this.adapter = adapter;
        this.button = button;
        this.position = position;
        this.address = myAddress;
    }

    @Override
    public void onClick(View view) {

        // A disabled view receives no clicks, so repeat taps during the 200 ms wait do not reach
        // this listener.
        button.setEnabled(false);

        final Handler handler = new Handler();
        handler.postDelayed(new DeleteDelayedTask(this,view), 200);
    }
}
