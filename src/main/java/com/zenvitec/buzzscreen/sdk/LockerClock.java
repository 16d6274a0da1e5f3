package com.zenvitec.buzzscreen.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.Calendar;

/**
 * Tells its listener the time when started and then at the start of every minute, until stopped.
 */
class LockerClock {

    interface OnTimeChangeListener {
        void onTimeChanged(Calendar cal);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnTimeChangeListener listener;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Calendar now = Calendar.getInstance();
            if (listener != null) {
                listener.onTimeChanged(now);
            }
            // The delay runs to the next whole minute. For example, at 45.3 s past the minute it
            // is 60000 - 45300 = 14700 ms.
            long toNextMinute = 60000L - now.getTimeInMillis() % 60000L;
            handler.postDelayed(this, toNextMinute);
        }
    };

    void setOnTimeChangeListener(OnTimeChangeListener listener) {
        this.listener = listener;
    }

    void start() {
        // Removing first leaves a single pending tick when start is called twice.
        handler.removeCallbacks(tick);
        // Runs at once on the calling thread, so the time is reported immediately.
        tick.run();
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
