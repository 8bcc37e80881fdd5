/*
 * Adapts CountDownTimer to a CountIF callback: onTick hands on the remaining milliseconds and
 * onFinish signals the end, so the caller's CountIF decides what the countdown does. Start and
 * cancel come from CountDownTimer. fun must be non-null, since neither override checks it.
 */
package com.selvenex.crosscursor.Encapsulation;

import android.os.CountDownTimer;

import com.selvenex.crosscursor.Interface.CountIF;

public class MyCount extends CountDownTimer {
    CountIF fun;

    public MyCount(long millisInFuture, long countDownInterval,CountIF fun) {
        super(millisInFuture, countDownInterval);
        this.fun=fun;
    }

    /**
     * @param millisUntilFinished 距离完成的时间
     */
    @Override
    public void onTick(long millisUntilFinished) {
        fun.onTick(millisUntilFinished);
    }


    /**
     * 完成
     */
    @Override
    public void onFinish() {
        fun.onFinish();
    }
}
