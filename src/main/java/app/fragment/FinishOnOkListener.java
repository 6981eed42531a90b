package app.fragment;

import android.content.DialogInterface;

import jp.ne.brinonex.R;

/**
 * OK handler for the order info error dialog. It dismisses the dialog, then calls finish() on getActivity()
 * with the slide-out transition.
 */
class FinishOnOkListener implements DialogInterface.OnClickListener {
    OrderInfoListener listener;

    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        listener.fragment.getActivity().finish();
        listener.fragment.getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
    }

    FinishOnOkListener(OrderInfoListener listener)  {
        this.listener = listener;
    }
}
