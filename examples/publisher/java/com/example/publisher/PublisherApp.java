package com.example.publisher;

import android.app.Application;

import com.zenvitec.buzzscreen.sdk.BuzzScreen;
import com.zenvitec.buzzscreen.sdk.SimpleLockerActivity;

/**
 * A publisher's app: it starts the SDK with its unit id and lock screen, and turns the lock screen on.
 */
public class PublisherApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Call init before getInstance, which throws until init has run. Later init calls are
        // ignored, so this unit id and lock screen stay in force.
        BuzzScreen.init("example-unit", this, SimpleLockerActivity.class, android.R.drawable.ic_menu_report_image);
        BuzzScreen.getInstance().activate();
    }
}
