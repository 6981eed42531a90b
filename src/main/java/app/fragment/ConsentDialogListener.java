/*
 * Re-sends the consent-status request for the row that was tapped once the maintenance dialog
 * closes, by handing the stored view back to forwardClick.
 */
package app.fragment;

import android.content.DialogInterface;

import app.dialog.DialogHelper;

class ConsentDialogListener	implements	DialogHelper.DismissListener
{
	final private ConsentResponseListener consentResponseListener;

	ConsentDialogListener(ConsentResponseListener consentResponseListener)
	{
		this.consentResponseListener = consentResponseListener;
	}

	@Override public void onDismiss(DialogInterface dialog)
	{
		this.consentResponseListener.fragment.forwardClick(this.consentResponseListener.v);
	}
}
