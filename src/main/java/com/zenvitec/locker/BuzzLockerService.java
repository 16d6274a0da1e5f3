/*
 * Runs a sticky background service that starts the shared campaign pool and asks it to pull once
 * at creation. It listens for screen on and off through ScreenReceiver and, on API 23 and above,
 * for device idle changes, pulling again when the device leaves idle with the screen off. It goes
 * foreground unless a subclass runs in background, and always from API 26 on. On destroy it stops
 * the pool and unregisters its receivers.
 */
package com.zenvitec.locker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;

public class BuzzLockerService extends Service {

    static final String logTag = BuzzLockerService.class.getName();
    /**
     * One id serves both startForeground and the later notify, so the later notification replaces
     * the foreground one.
     */
    protected static final int NOTIFICATION_ID = 5001;
    ScreenReceiver screenReceiver;
    BroadcastReceiver idleReceiver;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(logTag, "onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Logger.debug(logTag, "onCreate");
        super.onCreate();

        // A subclass returning true from runInBackground skips foreground mode only below API 26.
        if (!this.runInBackground() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }

        registerScreenReceiver();
        BuzzLocker.getInstance().getCampaignPool().start();
        BuzzLocker.getInstance().getCampaignPool().pull(null);

        registerIdleReceiver();
    }

    private void startForegroundNotification() {
        startForeground(NOTIFICATION_ID, createNotification());

        removeNotificationIfPossible();
    }

    private void registerScreenReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        // A positive priority orders this receiver ahead of default-priority receivers for ordered
        // broadcasts.
        intentFilter.setPriority(1);
        screenReceiver = new ScreenReceiver();
        registerReceiver(screenReceiver, intentFilter);
    }


    /**
     * Below API 18 with isShowAlways false it uses an empty Notification; otherwise it builds the
     * configured one, falling back to an empty Notification when building throws
     * NullPointerException.
     */
    private Notification createNotification() {
        Notification notification;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                BuzzLocker.getInstance().getServiceNotification().isShowAlways() == false) {
            notification = new Notification();
        } else {
            try {
                notification = BuzzLocker.getInstance().getServiceNotification().build();
            } catch (NullPointerException e) {
                notification = new Notification();
            }
        }

        return notification;
    }

    /**
     * Applies only on API 18 and above, with a target SDK below 23 and isShowAlways false. The
     * notify is posted so it runs after startForeground returns, and it replaces the foreground
     * notification under the same id with an empty one. Failures are only printed.
     */
    private void removeNotificationIfPossible() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                Utils.getTargetSdkVersion(this) < Build.VERSION_CODES.M &&
                !BuzzLocker.getInstance().getServiceNotification().isShowAlways()) {

            Logger.debug(logTag, "removeNotificationIfPossible");
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.notify(NOTIFICATION_ID, new Notification());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Subclasses override this to return true.
     */
    protected boolean runInBackground() {
        return false;
    }

    @Override
    public void onDestroy() {
        Logger.debug(logTag, "onDestroy");
        super.onDestroy();
        // The pool is stopped before the receivers are unregistered; the null checks cover
        // receivers that were never created.
        BuzzLocker.getInstance().getCampaignPool().stop();

        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
        if (idleReceiver != null) {
            unregisterReceiver(idleReceiver);
        }
    }

    /**
     * Registered only on API 23 and above. Entering idle is only logged; leaving idle pulls from
     * the pool when the screen is off.
     */
    private void registerIdleReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            idleReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.debug(logTag, "onReceive "+intent.getAction());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)) {
                            PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
                            if (pm.isDeviceIdleMode()) {
                                Logger.debug(logTag, "IDLE");
                            } else {
                                Logger.debug(logTag, "NOT IDLE");
                                if (!Utils.isScreenOn(pm)) {
                                    BuzzLocker.getInstance().getCampaignPool().pull(null);
                                }
                            }
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            registerReceiver(idleReceiver, filter);
        }
    }
}
