/*
 * Reveals one more hidden membership field set per click. It raises the fragment's shown count,
 * shows the layout whose tag ends in the new count, and disables and hides the button once the
 * count reaches the maximum.
 */
package app.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class AddMembershipClickListener implements View.OnClickListener {
    OrderInfoListener listener;
    TextView button;

    public void onClick(View v) {
        listener.fragment.membershipInfoShownCount ++;
        if ( listener.fragment.membershipInfoShownCount >= listener.fragment.membershipNumberMax ) {
            button.setEnabled(false);
            button.setVisibility(View.GONE);
        }
        final LinearLayout membershipInfoLayout = listener.fragment.rootView.findViewWithTag("layout_membership_info" + listener.fragment.membershipInfoShownCount);
        membershipInfoLayout.setVisibility(View.VISIBLE);
    }

    AddMembershipClickListener(OrderInfoListener listener, TextView button) {
        this.listener = listener;
        this.button = button;
    }
}
