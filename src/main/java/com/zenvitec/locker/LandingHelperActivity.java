package com.zenvitec.locker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Started by CallbackHolder when a landing is asked for while the keyguard is up. It shows over
 * the keyguard only to ask for the unlock, and closes once the user is present; the landing
 * itself is run by CallbackHolder on that same ACTION_USER_PRESENT, or by runPending when the
 * locker is shown again first.
 */
public class LandingHelperActivity extends Activity {
    static final String TAG = LandingHelperActivity.class.getName();

    private BroadcastReceiver userPresentReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flag is added before super.onCreate, so the window shows over the keyguard from the
        // start.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate");

        userPresentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug(TAG, "user present");
                finish();
            }
        };
        // Registered before the dismiss request, so an unlock that happens at once is still
        // caught.
        registerReceiver(userPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));

        Utils.dismissKeyguard(this);
    }

    @Override
    protected void onDestroy() {
        // The receiver is always registered in onCreate; leaving it registered would leak it past
        // this activity.
        unregisterReceiver(userPresentReceiver);
        super.onDestroy();
    }
}
