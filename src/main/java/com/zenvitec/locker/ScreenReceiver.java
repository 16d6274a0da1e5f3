package com.zenvitec.locker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by BuzzLockerService for screen on and off. The locker is opened when the screen
 * turns off, so it is already up when the user turns the screen on.
 */
class ScreenReceiver extends BroadcastReceiver {
    static final String TAG = ScreenReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "onReceive " + intent.getAction());
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            // BuzzLocker hears that the screen went off before it is asked to show the locker.
            BuzzLocker.getInstance().notifyScreenOff();
            BuzzLocker.getInstance().showLocker();
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            // Turning the screen on only notifies, since the locker is already up.
            BuzzLocker.getInstance().notifyScreenOn();
        }
    }
}
