/*
 * Holds the locker service notification settings: small and large icons, title, text, an
 * always-show flag and an intent. Defaults are taken from the host app.
 */
package com.zenvitec.buzzscreen.sdk;

import android.content.Context;
import android.content.Intent;

public class LockerServiceNotificationConfig {

    private int smallIconResourceId = 0;
    private int largeIconResourceId = 0;
    private String title;
    private String text;
    private boolean showAlways = false;
    private Intent intent;

    /**
     * Defaults are the app icon, the app name and empty text; the large icon stays 0, the flag
     * false and the intent null until set.
     */
    LockerServiceNotificationConfig(Context context) {
        smallIconResourceId = SystemUtils.getAppIconResId(context);
        title = SystemUtils.getAppName(context);
        text = "";
    }

    public int getSmallIconResourceId() {
        return smallIconResourceId;
    }

    public void setSmallIconResourceId(int smallIconResourceId) {
        this.smallIconResourceId = smallIconResourceId;
    }

    public int getLargeIconResourceId() {
        return largeIconResourceId;
    }

    public void setLargeIconResourceId(int largeIconResourceId) {
        this.largeIconResourceId = largeIconResourceId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isShowAlways() {
        return showAlways;
    }

    public void setShowAlways(boolean showAlways) {
        this.showAlways = showAlways;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }
}
