/*
 * Calls a listener's onTick repeatedly on a Handler, every intervalMs milliseconds after start.
 * The Handler is built without a looper argument, so the timer must be created on a thread with a
 * Looper, and ticks run there. Each tick reposts itself, and stop removes the pending post.
 */
package com.zenvitec.locker;

import android.os.Handler;

class RepeatingTimer {
    static final String TAG = RepeatingTimer.class.getName();
    Handler handler = new Handler();
    int intervalMs = 0;
    boolean running = false;
    TickListener listener;

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onTick();
            }
            // Reposted after onTick returns, so the interval counts from the end of each tick;
            // running tracks whether the post was accepted.
            if (handler.postDelayed(tickRunnable, intervalMs)) {
                running = true;
            } else {
                running = false;
            }
        }
    };

    void start(int intervalMs) {
        // A zero or negative interval is ignored and leaves any current timer running.
        if (intervalMs > 0) {
            if (running) {
                // Stopping first ensures only one post of tickRunnable is pending at a time.
                stop();
            }

            this.intervalMs = intervalMs;
            if (handler.postDelayed(tickRunnable, intervalMs)) {
                running = true;
                Logger.debug(TAG, "start success");
            } else {
                running = false;
                Logger.debug(TAG, "start fail");
            }
        }
    }

    void stop() {
        handler.removeCallbacks(tickRunnable);
        running = false;
    }

    boolean isRunning() {
        return running;
    }

    public void setListener(TickListener listener) {
        this.listener = listener;
    }

    interface TickListener {
        void onTick();
    }
}
