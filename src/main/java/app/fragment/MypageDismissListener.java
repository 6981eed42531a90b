package app.fragment;

import android.content.DialogInterface;

import app.dialog.DialogHelper;

/**
 * MypageDismissListener
 */
class MypageDismissListener implements DialogHelper.DismissListener {

    /**
     * MypageFragment
     */
    final MypageFragment mypageFragment;

    /**
     * Constructor
     * @param mypageFragment MypageFragment
     */
    public MypageDismissListener(MypageFragment mypageFragment) {
        this.mypageFragment = mypageFragment;
    }

    /**
     * 外部連携情報取得
     * @param dialog dialog
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Each dismissal sends one more external link info request. This repeats for as long as
        // the server keeps answering 5031.
        mypageFragment.fetchExternalLinkInfo();
    }
}
