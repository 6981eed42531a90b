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

/**
 * Order-completion screen. Its only action returns to TopActivity.
 */
public class OrderPlacedFragment extends BaseFragment {
    private View rootView;
    private Context context;
    private ProgressDialog dialog;

    @Override
    public void B0() {
        // アラートが閉じられていなければ、強制的に閉じる
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.B0();
    }

    @Override
    public void G0() {
        super.G0();
    }

    @Override
    public void l0(final Bundle savedInstanceState) {
        super.l0(savedInstanceState);
    }

    @Override
    public View p0(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        context = p();
        rootView = inflater.inflate(R.layout.fragment_order_placed, container, false);

        w();

        // マイページボタン
        TextView mypageButtonView = rootView.findViewById(R.id.button_mypage);
        mypageButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // マイページ（メイン画面）を表示
                Intent intent = new Intent(context, TopActivity.class);
                // With CLEAR_TOP, if TopActivity is already in the task, the activities above it
                // are closed and it comes forward instead of being stacked again.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                C1(intent);

                // モーダルを閉じる
                p().finish();

                // モーダル終了アニメーション設定
                p().overridePendingTransition(R.anim.activity_fade_in,
                        R.anim.activity_slide_right_out);
            }
        });

        return rootView;
    }
}
