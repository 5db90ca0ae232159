/*
 * Counts down in one-second ticks and writes the remaining time into a TextView as hours, minutes
 * and seconds, with the hours fixed at "00".
 */
package io.left.idatashare.util;

import android.os.CountDownTimer;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class TextCountDownTimer extends CountDownTimer {

    private TextView textView;

    public TextCountDownTimer(long millisInFuture, TextView textView) {
        super(millisInFuture, 1000);
        this.textView = textView;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // Minutes wrap at 60, so 125000 ms shows "00 : 02 : 05 " and 75 minutes shows as 15. The
        // onFinish text "00:00:00" has no spaces, unlike the tick text.
        textView.setText(String.format(Locale.getDefault(), "%s : %02d : %02d ",
                "00",
                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60,
                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60));
    }

    @Override
    public final void onFinish() {
        textView.setText("00:00:00");
    }
}
