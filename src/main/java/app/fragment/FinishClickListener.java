/*
 * Closes the restore screen after a successful account update: dismisses the dialog, returns
 * result code 200 with no data and finishes the hosting activity.
 */
package app.fragment;

import android.content.DialogInterface;

import jp.ne.brinonex.R;

class FinishClickListener implements DialogInterface.OnClickListener {
    final UpdateAccountListener listener;

    FinishClickListener(UpdateAccountListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        listener.fragment.getActivity().setResult(200, null);

        // 閉じる
        listener.fragment.getActivity().finish();
        // Set after finish so the closing screen slides down, with no enter animation for the
        // screen beneath.
        listener.fragment.getActivity().overridePendingTransition(0, R.anim.activity_slide_down_out);
    }
}
