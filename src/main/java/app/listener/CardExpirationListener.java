package app.listener;

/**
 * Receives the card expiry picked in ui.payment.CardExpirationDialog.
 */
public interface CardExpirationListener {
    void onExpirationSelected(int month, int year);

    void onExpirationCancelled();
}
