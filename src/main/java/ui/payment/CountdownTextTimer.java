/*
 * CountDownTimer that writes the remaining time into a TextView as mm:ss on each tick. When it
 * finishes, it shows either 00:00 or a notice string, depending on mode.
 */
package ui.payment;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import jp.ne.brinonex.R;

public class CountdownTextTimer extends CountDownTimer {
    public static long DEFAULT_INTERVAL = 10;

    private SimpleDateFormat mSdf = new SimpleDateFormat("mm:ss", Locale.JAPAN);

    private Context mContext;
    private TextView mTv;
    private int mMode;

    public CountdownTextTimer(long millisInFuture, long countDownInterval, TextView tv, Context context, int mode){
        super(millisInFuture, countDownInterval);
        // UTC keeps the zone offset out, so the milliseconds format as a plain duration: 125000
        // becomes "02:05". Hours are dropped, so 3725000 also becomes "02:05".
        mSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        mContext = context;
        mTv = tv;
        mMode = mode;
    }


    @Override
    public void onTick(long millisUntilFinished) {
        mTv.setText(mSdf.format(millisUntilFinished));
    }

    @Override
    public void onFinish() {
        // Modes other than 0 and 1 leave the last tick's text in place.
        switch (mMode) {
            case 0:
                mTv.setText(mSdf.format(0));
                break;
            case 1:
                mTv.setText(R.string.countdown_notice);
                break;
        }
    }
}
