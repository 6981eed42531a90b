/*
 * Shows two tappable layouts that open ModalActivity in fixed modes 23 and 22 with no other
 * extras, plus a back button that finishes the host activity with a slide-out animation.
 */
package app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.ne.brinonex.ModalActivity;
import jp.ne.brinonex.R;

public class ExchangeTicketFragment extends BaseFragment {

    /**
     * Assigned again on every onCreateView, so each points at the layout of the view most recently
     * created.
     */
    LinearLayout ticketLayout;
    LinearLayout ilumineLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getActivity();
        View v = inflater.inflate(R.layout.fragment_exchange_ticket, container, false);

        TextView backButton = (TextView) v.findViewById(R.id.button_back);
        ticketLayout = (LinearLayout) v.findViewById(R.id.layout_exchange_ticket);
        ilumineLayout = (LinearLayout) v.findViewById(R.id.layout_exchange_ilumine);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
                // An enter animation of 0 means none, so only the outgoing slide-right animation
                // plays.
                getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
            }
        });

        ticketLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ModalActivity.class);
                // Only KEY_MODE is sent, so the modal receives no coupon or amount data from this
                // screen, unlike the campaign variant.
                intent.putExtra("KEY_MODE", 23);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
            }
        });

        ilumineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ModalActivity.class);
                intent.putExtra("KEY_MODE", 22);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
            }
        });

        return v;
    }

}
