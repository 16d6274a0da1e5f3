/*
 * A locker service whose background mode follows a static flag that defaults to off, and which
 * exposes the base class's notification id to this package.
 */
package com.zenvitec.buzzscreen.sdk;

import com.zenvitec.locker.BuzzLockerService;

public class LockerService extends BuzzLockerService {

    static boolean backgroundEnabled = false;

    @Override
    protected boolean runInBackground() {
        return backgroundEnabled;
    }

    // Id of the foreground service notification.
    static int getNotificationId() {
        return NOTIFICATION_ID;
    }
}
