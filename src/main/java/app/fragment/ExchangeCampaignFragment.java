/*
 * Turns one coupon's fragment arguments into two tappable options that each open ModalActivity.
 * onCreateView reads every argument once. The listeners capture those values, and
 * KEY_SWITCH_NUMBER picks the images and the first option's behavior. Cases 0 and 1 share one
 * setup that launches mode 35 directly. Case 2 launches mode 31, after a notice dialog when
 * KEY_YAKATA_MEMO is non-empty. In both handled setups the second option launches mode 32 with the
 * same four extras.
 */
package app.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.ne.brinonex.ModalActivity;
import jp.ne.brinonex.R;

import app.util.FileLogger;

public class ExchangeCampaignFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Context context = getActivity();
        View v = inflater.inflate(R.layout.fragment_exchange_campaign, container, false);

        Bundle b = getArguments();

        // Missing keys fall back to these defaults: empty strings and zeros, true for the notice
        // flag, and false for hakkenAvailable. The listeners use these values as read at view
        // creation.
        String couponCd = b.getString("KEY_COUPON_CD", "");
        int switchNumber = b.getInt("KEY_SWITCH_NUMBER", 0);
        String ilumineCouponCd = b.getString("KEY_ILUMINE_COUPON_CD", "");
        int neededYen = b.getInt("KEY_NEEDED_YEN", 0);
        long couponActiveDue = b.getLong("KEY_COUPON_ACTIVE_DUE", 0L);
        int minNeededPrice = b.getInt("KEY_MIN_NEEDED_PRICE", 0);
        String yakataMemo = b.getString("KEY_YAKATA_MEMO", "");
        boolean showHakkenkiNoticeFlag = b.getBoolean("KEY_SHOW_HAKKENKI_NOTICE_FLAG", true);
        boolean hakkenAvailable = b.getBoolean("KEY_HAKKEN_AVAILABLE", false);

        TextView backButton = (TextView) v.findViewById(R.id.button_back);

        ImageView firstImage = (ImageView) v.findViewById(R.id.first_image);
        ImageView secondImage = (ImageView) v.findViewById(R.id.second_image);

        LinearLayout ticketLayout = (LinearLayout) v.findViewById(R.id.layout_exchange_ticket);
        LinearLayout ilumineLayout = (LinearLayout) v.findViewById(R.id.layout_exchange_ilumine);

        // Both layouts are enabled or disabled by the same check on couponCd. A disabled view
        // swallows taps without calling its OnClickListener, so when FileLogger.isTagEnabled
        // returns true neither option responds.
        ticketLayout.setEnabled(!FileLogger.isTagEnabled(couponCd));
        ilumineLayout.setEnabled(!FileLogger.isTagEnabled(couponCd));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.activity_slide_right_out);
            }
        });

        // Values other than 0, 1 and 2 set no images and no click listeners on the two layouts.
        switch (switchNumber) {
            case 0:
            case 1:
                firstImage.setImageResource(R.drawable.exchange_lumineticket);

                // In cases 0 and 1 the first option opens mode 35 immediately and, unlike case 2,
                // passes yakataMemo and hakkenAvailable along.
                ticketLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), ModalActivity.class);
                        intent.putExtra("KEY_MODE", 35);
                        intent.putExtra("KEY_COUPON_CD", couponCd);
                        intent.putExtra("KEY_YAKATA_MEMO", yakataMemo);
                        intent.putExtra("KEY_SHOW_HAKKENKI_NOTICE_FLAG", showHakkenkiNoticeFlag);
                        intent.putExtra("KEY_HAKKEN_AVAILABLE", hakkenAvailable);
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                    }
                });

                secondImage.setImageResource(R.drawable.exchange_ilumine);

                ilumineLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ModalActivity.class);
                        intent.putExtra("KEY_MODE", 32);
                        intent.putExtra("KEY_ILUMINE_COUPON_CD", ilumineCouponCd);
                        intent.putExtra("KEY_NEEDED_YEN", neededYen);
                        intent.putExtra("KEY_COUPON_ACTIVE_DUE", couponActiveDue);
                        intent.putExtra("KEY_MIN_NEEDED_PRICE", minNeededPrice);
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                    }
                });
                break;

            case 2:
                firstImage.setImageResource(R.drawable.exchange_ticketing);

                ticketLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A null or empty memo opens mode 31 at once. Otherwise the memo is shown
                        // first, and only the confirming button launches, with the same three
                        // extras.
                        if(yakataMemo == null || yakataMemo.isEmpty()) {
                            Intent intent = new Intent(getActivity(), ModalActivity.class);
                            intent.putExtra("KEY_MODE", 31);
                            intent.putExtra("KEY_COUPON_CD", couponCd);
                            intent.putExtra("KEY_SHOW_HAKKENKI_NOTICE_FLAG", showHakkenkiNoticeFlag);
                            getActivity().startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                        }else {
                            // The memo is placed between the hakkenYakataNotice1 and
                            // hakkenYakataNotice3 strings. For example, memo M displays as notice1
                            // text, then M, then notice3 text, with no added spaces.
                            String yakataMemoMessage = getString(R.string.hakkenYakataNotice1) + yakataMemo + getString(R.string.hakkenYakataNotice3);

                            TextView view = new TextView(context);
                            view.setText(yakataMemoMessage);
                            view.setPadding(30, 80, 30, 80);
                            view.setGravity(Gravity.CENTER);

                            // This builder keeps the default cancelable setting, so back closes
                            // the dialog without launching anything, just like the cancel button.
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setView(view);
                            builder.setPositiveButton("確認しました", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(getActivity(), ModalActivity.class);
                                    intent.putExtra("KEY_MODE", 31);
                                    intent.putExtra("KEY_COUPON_CD", couponCd);
                                    intent.putExtra("KEY_SHOW_HAKKENKI_NOTICE_FLAG", showHakkenkiNoticeFlag);
                                    getActivity().startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                                }
                            });
                            builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();

                        }
                    }
                });

                secondImage.setImageResource(R.drawable.exchange_ilumine);

                // Same handler and extras as in cases 0 and 1, so the switch value changes only
                // the first option and the images.
                ilumineLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ModalActivity.class);
                        intent.putExtra("KEY_MODE", 32);
                        intent.putExtra("KEY_ILUMINE_COUPON_CD", ilumineCouponCd);
                        intent.putExtra("KEY_NEEDED_YEN", neededYen);
                        intent.putExtra("KEY_COUPON_ACTIVE_DUE", couponActiveDue);
                        intent.putExtra("KEY_MIN_NEEDED_PRICE", minNeededPrice);
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_static);
                    }
                });
                break;
        }

        return v;
    }
}
