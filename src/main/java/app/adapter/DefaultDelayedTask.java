/*
 * Finishes a DefaultClickListener tap once its delay expires. It reads the adapter's callback
 * through getCallback, reports the stored position, view and address, then re-enables the button.
 */
package app.adapter;

import android.view.View;

import app.listener.AddressActionListener;

class DefaultDelayedTask implements Runnable {

    final DefaultClickListener owner;
    final View view;

    DefaultDelayedTask(DefaultClickListener owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void run() {
        AddressActionListener listener = DeliveryAddressListAdapter.getCallback(owner.adapter);
        listener.onAction(owner.position, view, owner.address);
        // This runs only after onAction returns, so if the callback throws, the button stays
        // disabled.
        owner.button.setEnabled(true);
    }
}
