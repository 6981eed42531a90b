/*
 * Resends the earlier update with the same token and hash maps once the maintenance dialog is
 * dismissed.
 */
package app.fragment;

import android.content.DialogInterface;

import app.dialog.DialogHelper;

class ErrorRetryListener implements DialogHelper.DismissListener
{
    final CreditUpdateListener updateListener;

    ErrorRetryListener(CreditUpdateListener updateListener)
    {
        this.updateListener = updateListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Goes through handleCardResult because updateCreditInfo is private.
        CreditCardFragment.handleCardResult(updateListener.fragment, updateListener.tokenResult, updateListener.cardInfo);
    }
}
