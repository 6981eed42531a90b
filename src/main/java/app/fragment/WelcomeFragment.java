/*
 * Shows the welcome screen and routes the user to either the tutorial or a login modal, logging an
 * analytics event when the screen is shown and when start is tapped. Start replaces the register
 * container with TutorialFragment on the back stack, so Back returns here. Login opens
 * ModalActivity for a result, with mode 46 and the tutorial flag set.
 */
package app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.util.AppUtils;

import jp.ne.brinonex.ModalActivity;
import jp.ne.brinonex.R;

public class WelcomeFragment extends BaseFragment {


    private Context context;

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View layout = inflater.inflate(R.layout.fragment_welcome, container, false);
        AppUtils.trackContentSelect(context, "title", "screen", null);
        TextView buttonStart = (TextView) layout.findViewById(R.id.button_start);
        TextView buttonLogin = (TextView) layout.findViewById(R.id.button_login);
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.trackContentSelect(context, "title", "tap", "000_start_tap");
                FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                // The arguments are enter, exit, popEnter and popExit: the tutorial slides in
                // going forward and slides right out when the back stack pops.
                ft.setCustomAnimations(R.anim.activity_slide_left_in, 0, 0, R.anim.activity_slide_right_out);
                ft.replace(R.id.container_activity_register, new TutorialFragment());
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ModalActivity.class);
                intent.putExtra("KEY_MODE", 46);
                intent.putExtra("KEY_IS_TUTORIAL_PROCESS", true);
                // Started from the activity rather than the fragment, so the result for request
                // code 1 is delivered to the activity's onActivityResult.
                getActivity().startActivityForResult(intent, 1);
                getActivity().overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);
            }
        });
        return layout;
    }

}
