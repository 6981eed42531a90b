package app.fragment;

import android.content.DialogInterface;

import app.dialog.DialogHelper;

/**
 * MypageConsentRetryListener
 */
class MypageConsentRetryListener implements DialogHelper.DismissListener {

    /**
     * MypageConsentStatusListener
     */
    final MypageConsentStatusListener consentStatusListener;

    /**
     * Constructor
     * @param consentStatusListener MypageConsentStatusListener
     */
    public MypageConsentRetryListener(MypageConsentStatusListener consentStatusListener) {
        this.consentStatusListener = consentStatusListener;
    }

    /**
     * アクセス状態取得リトライ
     * @param dialog dialog
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Repeats the consent status request with the flag of the request that hit maintenance.
        consentStatusListener.mypageFragment.requestConsentStatus(consentStatusListener.retryConsent);
    }

}
