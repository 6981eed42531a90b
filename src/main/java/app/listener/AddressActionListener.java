package app.listener;

import android.view.View;

import app.model.DeliveryAddress;

/**
 * Receives a tap on one of a delivery address row's buttons. The tapped view tells the buttons
 * apart.
 */
public interface AddressActionListener {
    void onAction(int position, View view, DeliveryAddress address);
}
