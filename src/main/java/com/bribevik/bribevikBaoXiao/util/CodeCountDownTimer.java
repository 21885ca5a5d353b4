/*
 * Countdown for the SMS-code button: each tick disables the button and shows the seconds left. The
 * label captured at construction comes back when the count ends or is reset.
 */
package com.bribevik.bribevikBaoXiao.util;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * 获取短信验证码的倒计时：倒计时中按钮不可点，显示剩余秒数
 */
public class CodeCountDownTimer extends CountDownTimer {
    private final TextView textView;
    private final CharSequence text;

    public CodeCountDownTimer(TextView textView, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.textView = textView;
        // Captured before the first tick replaces the text.
        this.text = textView.getText();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        textView.setEnabled(false);
        // Integer division floors the value, so 59999 ms left shows "59秒".
        textView.setText(millisUntilFinished / 1000 + "秒");
    }

    @Override
    public void onFinish() {
        textView.setEnabled(true);
        textView.setText(text);
    }

    public void resetTimer() {
        // cancel stops further ticks but does not call onFinish, so onFinish is called here to
        // enable the button and restore its text at once.
        cancel();
        onFinish();
    }
}
