/*
 * Runs a callback once the device is unlocked: at once when the keyguard is not restricting input,
 * and otherwise after an ACTION_USER_PRESENT broadcast while a landing activity is started. At
 * most one receiver, and so at most one waiting callback, is held at a time; a new
 * launchWhenUnlocked drops the previous waiting callback. The receiver unregisters itself before
 * calling back, so each waiting callback runs at most once.
 */
package com.zenvitec.locker;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class CallbackHolder {
    final static String TAG = CallbackHolder.class.getName();
    BroadcastReceiver unlockReceiver = null;
    /**
     * The activity started while locked; setLandingActivity replaces it for later calls.
     */
    Class<?> landingActivity = LandingHelperActivity.class;
    Context context;

    public CallbackHolder(Context context) {
        this.context = context;
    }

    public void launchWhenUnlocked(final CallbackHolderCallback callback) {
        if (callback == null) return;

        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (!km.inKeyguardRestrictedInputMode()) {
            // immediate
            callback.onUnlocked();
            return;
        }

        // 화면 언락 시 콜백 리스너 등록
        Logger.debug(TAG, "locked. use landing helper activity.");

        unregisterUnlockReceiver();
        registerUnlockReceiver(callback);
        Intent intent = new Intent(context, landingActivity);
        // Starting an activity from a context that is not an Activity requires NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void registerUnlockReceiver(final CallbackHolderCallback callback) {
        // Registers only when no receiver is held; the unregister just before it makes this always
        // true when called from launchWhenUnlocked.
        if (unlockReceiver == null) {
            unlockReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                        Logger.debug(TAG, "receiverUnlock onReceive");

                        unregisterUnlockReceiver();

                        callback.onUnlocked();
                    }
                }
            };
            context.registerReceiver(unlockReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
        }
    }

    void unregisterUnlockReceiver() {
        if (unlockReceiver != null) {
            try {
                context.unregisterReceiver(unlockReceiver);
            } catch (IllegalArgumentException e) {
                // Thrown when the receiver is no longer registered; the field is cleared either
                // way.
                e.printStackTrace();
            }

            unlockReceiver = null;
        }
    }

    /**
     * Runs a callback that is still waiting for the unlock at once, through the same receiver, so
     * it is unregistered first and fires only once. Does nothing when no callback is waiting.
     */
    void runPending() {
        if (unlockReceiver != null) {
            unlockReceiver.onReceive(context, new Intent(Intent.ACTION_USER_PRESENT));
        }
    }

    public void setLandingActivity(Class<?> landingActivity) {
        this.landingActivity = landingActivity;
    }

    interface CallbackHolderCallback {
        void onUnlocked();
    }
}
