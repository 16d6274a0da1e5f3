package com.zenvitec.locker;

import android.os.Handler;

import java.util.Calendar;

/**
 * Calls the listener on the hour, every hour of the device's clock, on the thread that created
 * it, until stopped. Campaigns are scheduled by the hour, so the set that may show changes then.
 */
class OnTimeTrigger {
    static final String TAG = OnTimeTrigger.class.getName();

    /**
     * This is bound to the creating thread's looper, which must exist, and the listener runs
     * there.
     */
    private Handler handler = new Handler();
    private OnTimeTriggerListener listener;
    private long nextTriggerMs = 0;

    private final Runnable triggerRunnable = new Runnable() {
        @Override
        public void run() {
            listener.onTrigger();
            // Counting from the hour just reached, a run a little early does not fire again for
            // that same hour; a late one counts from now.
            scheduleAfter(Math.max(nextTriggerMs, System.currentTimeMillis()));
        }
    };

    OnTimeTrigger(OnTimeTriggerListener listener) {
        this.listener = listener;
    }

    /**
     * Starting again drops the pending trigger first, so only one is ever scheduled.
     */
    void start() {
        stop();
        scheduleAfter(System.currentTimeMillis());
    }

    void stop() {
        handler.removeCallbacks(triggerRunnable);
    }

    /**
     * Schedules the first full hour after timeMs.
     */
    private void scheduleAfter(long timeMs) {
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(timeMs);
        // Adding an hour and then clearing the minutes gives the next full hour, e.g. 10:59:59
        // gives 11:00:00 and 11:00:00 gives 12:00:00.
        next.add(Calendar.HOUR_OF_DAY, 1);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        nextTriggerMs = next.getTimeInMillis();

        // Measured from the real time now, not from timeMs, so the wait is shorter when the run
        // was late.
        long delayMs = nextTriggerMs - System.currentTimeMillis();
        Logger.debug(TAG, "next trigger in " + delayMs + " ms");
        handler.postDelayed(triggerRunnable, delayMs);
    }

    interface OnTimeTriggerListener {
        void onTrigger();
    }
}
