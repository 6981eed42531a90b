/*
 * Finishes a DeleteClickListener tap after its delay. The adapter's callback, read through
 * getCallback, gets the stored position, view and address, and the delete button is enabled again
 * only after the callback returns.
 */
package app.adapter;

import android.view.View;

import app.listener.AddressActionListener;

class DeleteDelayedTask implements Runnable {

    final DeleteClickListener owner;
    final View view;

    DeleteDelayedTask(DeleteClickListener owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void run() {
        AddressActionListener listener = DeliveryAddressListAdapter.getCallback(owner.adapter);
        listener.onAction(owner.position, view, owner.address);
        owner.button.setEnabled(true);
    }

}
