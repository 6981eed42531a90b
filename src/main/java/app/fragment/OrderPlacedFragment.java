/*
 * Shows the confirmation screen after an order is placed. Its single button opens TopActivity with
 * FLAG_ACTIVITY_CLEAR_TOP and then finishes the hosting activity with a fade-in and slide-out
 * transition. onPause closes the progress dialog if it is showing.
 */
package app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.ne.brinonex.R;
import jp.ne.brinonex.TopActivity;

public class OrderPlacedFragment extends BaseFragment {
    private View rootView;
    private Context context;
    private ProgressDialog dialog;

    /**
     * Dismisses the progress dialog, if it is showing, before the fragment leaves the foreground.
     */
    @Override
    public void onPause() {
        // アラートが閉じられていなければ、強制的に閉じる
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_order_placed, container, false);

        getArguments();

        // マイページボタン
        TextView mypageButtonView = rootView.findViewById(R.id.button_mypage);
        mypageButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // マイページ（メイン画面）を表示
                Intent intent = new Intent(context, TopActivity.class);
                // With CLEAR_TOP, when TopActivity is already in the task, the activities above it
                // are closed and it comes to the front instead of a second copy being started.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                // モーダルを閉じる
                getActivity().finish();

                // モーダル終了アニメーション設定
                getActivity().overridePendingTransition(R.anim.activity_fade_in,
                        R.anim.activity_slide_right_out);
            }
        });

        return rootView;
    }
}
