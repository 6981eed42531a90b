/*
 * Handles OK on the success dialog. It closes the dialog, finishes the hosting activity and plays
 * the slide-out exit animation.
 */
package app.fragment;

import android.content.DialogInterface;

import jp.ne.brinonex.R;

class OkClickListener implements DialogInterface.OnClickListener {
    final SaveResponseListener listener;

    OkClickListener(SaveResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        listener.fragment.getActivity().finish();
        listener.fragment.getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
    }
}
