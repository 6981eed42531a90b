package app.fragment;

import android.content.Intent;

import jp.ne.brinonex.LumineApplication;
import jp.ne.brinonex.ModalActivity;
import jp.ne.brinonex.R;
import jp.ne.brinonex.TopActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.LogUtil;
import com.android.volley.Response;

/**
 * 規約状態取得の通信成功処理
 */
class MypageConsentStatusListener implements Response.Listener<String> {

    /**
     * MypageFragment
     */
    final MypageFragment mypageFragment;

    /**
     * Consent Retry
     */
    final boolean retryConsent;

    /**
     * Constructor
     * @param mypageFragment MypageFragment
     * @param retryConsent Consent Retry
     */
    MypageConsentStatusListener(MypageFragment mypageFragment, boolean retryConsent) {
        this.mypageFragment = mypageFragment;
        this.retryConsent = retryConsent;
    }

    /**
     * アクセス状態取得
     * @param response response
     */
    @Override
    public void onResponse(String response) {
        // ログを表示
        LogUtil.logDebug("volleySuccess", "URL=https://billing.example/api/payment_user/consent_status");
        LogUtil.logDebug("response", response);

        // 処理中ダイアログ非表示
        if (mypageFragment.progressDialog != null && mypageFragment.progressDialog.isShowing()) {
            // The dialog is closed before parsing, so every status and parse failure leaves it
            // dismissed.
            mypageFragment.progressDialog.dismiss();
        }

        try {
            JSONObject json = new JSONObject(response);

            JSONObject returnInfoObj = json.getJSONObject("return_info");
            int statusCode = returnInfoObj.getInt("status_code");
            if (statusCode == 2000) {
                // 選択メニューを記録
                ((TopActivity) mypageFragment.getActivity()).tabChanged = true;

                // 決済ユーザー情報
                JSONObject jsonInfo = json.getJSONObject("app_payment_user_master");
                // optBoolean gives false for a missing key.
                boolean certifiedFirstTime = jsonInfo.optBoolean("certified_first_time");
                boolean certifiedAfterUpdate = jsonInfo.optBoolean("certified_after_update");

                // 両方が判定値と一致する場合のみ中間画面を経由する
                boolean certifiedState = certifiedFirstTime == MypageFragment.certifiedFirstTimeDefault
                        && certifiedAfterUpdate == MypageFragment.certifiedAfterUpdateDefault
                        ? MypageFragment.certifiedAfterUpdateDefault
                        : MypageFragment.certifiedFirstTimeDefault;

                Intent intent = new Intent(mypageFragment.getActivity(), ModalActivity.class);
                if (certifiedState == MypageFragment.certifiedAfterUpdateDefault) {
                    intent.putExtra("KEY_MODE", 84);
                    intent.putExtra("KEY_NEXT_TRANSITION_PAGE_ID", 60);
                    // staffNoticeId is cleared only on the intermediate path, and only for
                    // requests made with retryConsent true.
                    if (retryConsent) {
                        ((LumineApplication) mypageFragment.getActivity().getApplication()).staffNoticeId = null;
                    }
                    mypageFragment.startActivity(intent);
                    mypageFragment.getActivity().overridePendingTransition(R.anim.activity_slide_up_in, R.anim.activity_static);
                } else {
                    intent.putExtra("KEY_MODE", 60);
                    intent.putExtra("KEY_MESSAGE_MODE", 0);
                    mypageFragment.startActivity(intent);
                    mypageFragment.getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                }
            } else if (statusCode == 5031) {
                // API呼び出し（メンテナンス中の場合）
                String url = returnInfoObj.getJSONObject("display_error").getString("url");
                // The retry listener re-requests with this listener's retryConsent, so a retried
                // request keeps its original flag.
                mypageFragment.displayMaintenanceDialog(url, new MypageConsentRetryListener(this));
            } else {
                // ログを表示
                LogUtil.logDebug("statusCode", String.valueOf(statusCode));

                String title = returnInfoObj.getJSONObject("display_error").getString("title");
                String errorMessage = returnInfoObj.getJSONObject("display_error").getString("message");
                AppUtils.showAlertDialog(mypageFragment.context, title, errorMessage);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // ネットワークエラー表示
            AppUtils.showNetworkError(mypageFragment.context);
        }
    }
}
