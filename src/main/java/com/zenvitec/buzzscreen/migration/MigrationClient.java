/*
 * Links a lockscreen app to its main app. A one-time static init stores the context and main-app
 * package, records launch and activation state in DataStorage, and registers listeners and
 * request-code responders that deactivate, sync profiles, auto-launch or activate BuzzScreen when
 * the main app asks. Instances run checkAvailability, which checks that the main app is installed
 * and declares support, sends request 2000, and applies the returned migration data, possibly
 * auto-activating. Every member reads state saved by init, so init must run first. The nested
 * wrappers prefix storage keys and event names with "publisher_" and offset request codes by
 * 10000.
 */
package com.zenvitec.buzzscreen.migration;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.zenvitec.buzzscreen.bridge.DataStorage;
import com.zenvitec.buzzscreen.bridge.EventHandler;
import com.zenvitec.buzzscreen.bridge.MsgRequestHandler;
import com.zenvitec.buzzscreen.bridge.MsgSender;
import com.zenvitec.buzzscreen.bridge.Request;
import com.zenvitec.buzzscreen.sdk.BuzzScreen;

/**
 * Lockscreen App uses MigrationClient to communicate and data-sync with the Main App.
 *
 * <p><b>Migration</b> is a feature that activates Buzzscreen without additional user consent
 * by collecting user-specific data from Main App, which is the original application
 * managing the user information, and sharing it with Buzzscreen.</p>
 *
 * <p>Migration can be executed by calling {@link BuzzScreen#applyMigrationData(Bundle)}
 * directly; MigrationClient wraps it with pre-built IPC and data-sharing functions,
 * as well as callbacks.</p>
 */
public class MigrationClient {
    /**
     * Both fields are set only by init and read by every other member, so calling anything before
     * init passes a null context or package name onward.
     */
    private static Context appContext;
    private static String mainAppPackageName;
    /**
     * Only the deactivate-event and main-app-watcher paths notify this listener; checkAvailability
     * deactivates without calling it, and null means nobody is told.
     */
    private static OnDeactivatedByMainAppListener deactivatedListener;

    /**
     * Per-instance flag read by both checkAvailability callbacks when the reply arrives. abort
     * sets it and each new check clears it, so on one instance a later check also re-enables
     * delivery of an earlier reply that is still pending.
     */
    private boolean aborted = false;

    /**
     * Initialize MigrationClient.
     * It should be called as early as possible - in {@link Application#onCreate()}.
     * @param application the application context object. You can obtain it from Activity#getApplication().
     * @param mainAppPackageName package name of the main app
     */
    public static void init(final Application application, String mainAppPackageName) {
        Log.d("MigrationClient", "init");
        MigrationClient.appContext = application;
        MigrationClient.mainAppPackageName = mainAppPackageName;

        // initialize bridge components
        SdkInitializer.initialize(appContext, "BuzzMigrationClient");
        DataStorage.init(appContext, mainAppPackageName);

        // The launch flag is written by the first activity that gets created, so this callback is
        // installed only while the app has never been opened. It unregisters itself after that
        // first write, so later activities do not write the flag again.
        if (!isLockscreenAppLaunched()) {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {
                    DataStorage ds = new DataStorage(appContext);
                    ds.put("ds_local_only_LOCKSCREEN_APP_LAUNCHED", String.valueOf(true));
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            });
        }

        // initialize sync components
        DataStorage ds = new DataStorage(application);
        // Seeds the shared activation flag with the current state, so it is correct before any
        // activation callback fires.
        ds.put("ds_local_sync_LOCKSCREEN_APP_ACTIVATED", String.valueOf(BuzzScreen.getInstance().isActivated()));

        // Keeps the stored activation flag in step with BuzzScreen. Each activation also posts
        // MAIN_APP_DEACTIVATE_REQUESTED to the main app's package, while a deactivation only
        // updates the flag.
        BuzzScreen.getInstance().registerOnActivationListener(new BuzzScreen.OnActivationListener() {
            @Override
            public void onActivated() {
                Log.d("MigrationClient", "onActivated");
                DataStorage ds = new DataStorage(appContext);
                ds.put("ds_local_sync_LOCKSCREEN_APP_ACTIVATED", String.valueOf(true));

                EventHandler eventHandler = new EventHandler(appContext, MigrationClient.mainAppPackageName);
                eventHandler.post("MAIN_APP_DEACTIVATE_REQUESTED");
            }

            @Override
            public void onDeactivated() {
                Log.d("MigrationClient", "onDeactivated");
                DataStorage ds = new DataStorage(appContext);
                ds.put("ds_local_sync_LOCKSCREEN_APP_ACTIVATED", String.valueOf(false));
            }
        });

        // Acts only while activated, so the deactivated listener hears only about a real change; a
        // repeated request while inactive does nothing.
        EventHandler.addOnEventListener("LOCKSCREEN_APP_DEACTIVATE_REQUESTED", new EventHandler.OnEventListener() {
            @Override
            public void onEvent(Bundle extras) {
                Log.d("MigrationClient", "onEvent - LOCKSCREEN_APP_DEACTIVATE_REQUESTED");
                if (BuzzScreen.getInstance().isActivated()) {
                    BuzzScreen.getInstance().deactivate();

                    if (deactivatedListener != null) {
                        deactivatedListener.onDeactivated();
                    }
                }
            }
        });

        // Profile updates pushed by the main app are applied only while activated; while inactive,
        // the extras are dropped, not queued.
        EventHandler.addOnEventListener("USER_PROFILE_SYNC_REQUESTED", new EventHandler.OnEventListener() {
            @Override
            public void onEvent(Bundle extras) {
                Log.d("MigrationClient", "onEvent - USER_PROFILE_SYNC_REQUESTED");
                if (BuzzScreen.getInstance().isActivated()) {
                    BuzzScreen.getInstance().applyMigrationData(extras);
                    Log.d("MigrationClient", "User Profile updated by Main App Request");
                }
            }
        });

        // initialize Main App Watcher
        MainAppWatcher.watch(appContext, mainAppPackageName, new MainAppWatcher.MainAppStateListener() {
            // Uninstalling the main app or clearing its data follows the same rule as the
            // deactivate event: deactivate and notify only when active.
            @Override
            public void onUninstalled() {
                Log.d("MigrationClient", "onUnInstallFinished");
                if (BuzzScreen.getInstance().isActivated()) {
                    BuzzScreen.getInstance().deactivate();

                    if (deactivatedListener != null) {
                        deactivatedListener.onDeactivated();
                    }
                }
            }

            @Override
            public void onDataCleared() {
                Log.d("MigrationClient", "onDataCleared");
                if (BuzzScreen.getInstance().isActivated()) {
                    BuzzScreen.getInstance().deactivate();

                    if (deactivatedListener != null) {
                        deactivatedListener.onDeactivated();
                    }
                }
            }
        });

        // register Responder for MessageHandler
        MsgRequestHandler.addResponder(1001, new MsgRequestHandler.Responder() {
            // Request 1001: if the app has never been launched, schedules an auto-launch one
            // second later on a Handler bound to the calling thread's looper. It returns null as
            // the response either way.
            @Override
            public Bundle respond(Bundle data) {
                if (!isLockscreenAppLaunched()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again after the delay because the user may have opened the
                            // app in the meantime; the lifecycle callback then has already set the
                            // flag and no launch happens.
                            if (!isLockscreenAppLaunched()) {
                                Log.d("MigrationClient", "Launch App Automatically");
                                Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
                                // getLaunchIntentForPackage returns null when the app has no
                                // launcher activity. Nothing starts then and the flag stays unset,
                                // so a later 1001 request tries again.
                                if (launchIntent != null) {
                                    appContext.startActivity(launchIntent);
                                    DataStorage ds = new DataStorage(appContext);
                                    ds.put("ds_local_only_LOCKSCREEN_APP_LAUNCHED", String.valueOf(true));
                                }
                            }
                        }
                    }, 1000);
                }

                return null;
            }
        });

        // Request 2001: applies the main app's migration bundle first, then activates only if not
        // already active. The reply sets exactly one of RESPONSE_LOCKSCREEN_APP_ALREADY_ACTIVATED
        // or RESPONSE_LOCKSCREEN_APP_ACTIVATED to true.
        MsgRequestHandler.addResponder(2001, new MsgRequestHandler.Responder() {
            @Override
            public Bundle respond(Bundle data) {
                Log.d("MigrationClient", "respond to request:MESSENGER_REQUEST_CODE_ACTIVATE_LOCKSCREEN");
                Bundle migrationData = data.getBundle("BUZZ_MIGRATION_DATA");

                BuzzScreen.getInstance().applyMigrationData(migrationData);

                Bundle responseData = new Bundle();
                if (BuzzScreen.getInstance().isActivated()) {
                    responseData.putBoolean("RESPONSE_LOCKSCREEN_APP_ALREADY_ACTIVATED", true);
                } else {
                    BuzzScreen.getInstance().activate();
                    responseData.putBoolean("RESPONSE_LOCKSCREEN_APP_ACTIVATED", true);
                }

                return responseData;
            }
        });
    }

    /**
     * Boolean.valueOf(String) is true only for "true" in any letter case, so null or any other
     * text reads as not launched.
     */
    private static boolean isLockscreenAppLaunched() {
        DataStorage ds = new DataStorage(appContext);
        return Boolean.valueOf(ds.get("ds_local_only_LOCKSCREEN_APP_LAUNCHED"));
    }

    /**
     * Check if migration between LockScreen App and its Main App is available.
     * Migration makes Lockscreen App activated without user's additional consent.
     * @param listener the callback to trigger when the process is over;
     */
    public void checkAvailability(OnCheckAvailabilityListener listener) {
        Log.d("MigrationClient", "checkAvailability");
        // There are three outcomes: the main app is missing, the main app lacks the migration
        // meta-data flag, or an IPC round trip takes place. Each error path deactivates an active
        // lockscreen before calling onError.
        if (!MigrationPackageChecker.isPackageInstalled(appContext, mainAppPackageName)) {
            if (BuzzScreen.getInstance().isActivated()) {
                BuzzScreen.getInstance().deactivate();
            }
            Log.d("MigrationClient", "onError - MAIN_APP_NOT_INSTALLED");
            listener.onError(AvailabilityCheckError.MAIN_APP_NOT_INSTALLED);
        } else if (!isMainAppMigrationSupported()) {
            if (BuzzScreen.getInstance().isActivated()) {
                BuzzScreen.getInstance().deactivate();
            }
            Log.d("MigrationClient", "onError - MAIN_APP_MIGRATION_NOT_SUPPORTED");
            listener.onError(AvailabilityCheckError.MAIN_APP_MIGRATION_NOT_SUPPORTED);
        } else {
            // Cleared here so an abort from an earlier check on this instance does not swallow
            // this check's result.
            aborted = false;

            MsgSender messageSender = new MsgSender(appContext, mainAppPackageName);
            // Request 2000 goes out with an empty bundle. The reply is read for
            // BUZZ_MIGRATION_DATA, CONFIG_LOCKSCREEN_USAGE_AGREED and an optional
            // AUTO_ACTIVATE_TIMESTAMP.
            messageSender.send(new Request(2000, new Bundle(), new Request.OnResponseListener() {
                @Override
                public void onResponse(Bundle data) {
                    Log.d("MigrationClient", "onResponse");
                    if (aborted) {
                        Log.d("MigrationClient", "onResponse - aborted");
                        return;
                    }
                    Bundle migrationData = data.getBundle("BUZZ_MIGRATION_DATA");
                    // The migration data is applied before the consent check, so it is applied
                    // even when the result is NOT_ENOUGH_USER_INFO.
                    BuzzScreen.getInstance().applyMigrationData(migrationData);

                    final boolean usageAgreed = data.getBoolean("CONFIG_LOCKSCREEN_USAGE_AGREED");
                    if (usageAgreed) {
                        Log.d("MigrationClient", "onResponse - usageAgreed");
                        // Auto-activation needs an inactive lockscreen and a timestamp newer than
                        // the stored one. With 100 stored, a reply of 150 activates and stores
                        // 150, but a second reply of 150 does not, since 150 > 150 is false. A
                        // missing timestamp reads as 0, so it never beats a stored 0.
                        int autoActivateTimestamp = data.getInt("AUTO_ACTIVATE_TIMESTAMP", 0);
                        boolean autoActivated = false;
                        if (!BuzzScreen.getInstance().isActivated() && autoActivateTimestamp > getAutoActivateTimestamp()) {
                            autoActivated = true;
                        }

                        // The timestamp is saved whenever usage is agreed, even without
                        // activation, so the same timestamp cannot re-activate the app later.
                        DataStorage ds = new DataStorage(appContext);
                        ds.put("ds_local_only_AUTO_ACTIVATE_TIMESTAMP_DATA", String.valueOf(autoActivateTimestamp));

                        if (autoActivated) {
                            Log.d("MigrationClient", "onResponse - autoActivated");
                            BuzzScreen.getInstance().activate();
                        }
                        Log.d("MigrationClient", "onResponse - onAvailable");
                        listener.onAvailable(autoActivated);
                    } else {
                        if (BuzzScreen.getInstance().isActivated()) {
                            BuzzScreen.getInstance().deactivate();
                        }
                        Log.d("MigrationClient", "onResponse - NOT_ENOUGH_USER_INFO");
                        listener.onError(AvailabilityCheckError.NOT_ENOUGH_USER_INFO);
                    }
                }

                // Like the other error paths, this deactivates first, and an aborted check reports
                // nothing.
                @Override
                public void onFail(Request.FailReason reason) {
                    Log.d("MigrationClient", "onFail");
                    if (aborted) {
                        Log.d("MigrationClient", "onFail aborted");
                        return;
                    }
                    if (BuzzScreen.getInstance().isActivated()) {
                        BuzzScreen.getInstance().deactivate();
                    }
                    Log.d("MigrationClient", "onFail - UNKNOWN_ERROR");
                    listener.onError(AvailabilityCheckError.UNKNOWN_ERROR);
                }
            }));
        }
    }

    /**
     * Returns the timestamp last saved by checkAvailability. Integer.valueOf throws
     * NumberFormatException for null as well as for bad text, so either case yields 0.
     */
    private static int getAutoActivateTimestamp() {
        int timestamp = 0;
        DataStorage ds = new DataStorage(appContext);
        String stringTimestamp = ds.get("ds_local_only_AUTO_ACTIVATE_TIMESTAMP_DATA");

        try {
            timestamp = Integer.valueOf(stringTimestamp);
        } catch (NumberFormatException ignore) { }

        return timestamp;
    }

    /**
     * Reads the use_migration boolean meta-data from the main app's manifest; it is false when the
     * package or the entry is absent.
     */
    private static boolean isMainAppMigrationSupported() {
        return MigrationPackageChecker.getMetaDataBoolean(appContext, mainAppPackageName, "com.zenvitec.buzzscreen.sdk.use_migration");
    }

    /**
     * Ignore all results of an on-going availability check process.
     */
    public void abort() {
        // Only suppresses callbacks: the request already sent is not cancelled, and data already
        // applied is not undone.
        aborted = true;
    }

    /**
     * Register a callback, which is triggered when the Lockscreen App is forcefully deactivated by other apps,
     * such as by Main App.
     *
     * <p>The callback is statically registered and thus kept until overwritten,
     * regardless of the lifecycle of MigrationClient instances.</p>
     * @param listener the callback to trigger when the Lockscreen App is forcefully deactivated by other core apps.
     */
    public static void setOnDeactivatedByMainAppListener(OnDeactivatedByMainAppListener listener) {
        deactivatedListener = listener;
    }

    /**
     * Each getter builds a new object from the context and package saved by init, so none may be
     * called before init.
     */
    public static DataStorageWrapper getDataStorage() {
        return new DataStorageWrapper(appContext);
    }

    public static EventHandlerWrapper getEventHandler() {
        return new EventHandlerWrapper(appContext, mainAppPackageName);
    }

    public static RequestHandler getRequestHandler() {
        return new RequestHandler(appContext, mainAppPackageName);
    }

    public enum AvailabilityCheckError {
        MAIN_APP_NOT_INSTALLED,
        MAIN_APP_MIGRATION_NOT_SUPPORTED,
        NOT_ENOUGH_USER_INFO,
        UNKNOWN_ERROR
    }

    /**
     * Callback to be triggered when the checking process is over
     * @see #checkAvailability(OnCheckAvailabilityListener)
     */
    public interface OnCheckAvailabilityListener {
        /**
         * Triggered when the migration is available.
         * @param autoActivated true if Lockscreen App is auto-activated by this migration.
         */
        void onAvailable(boolean autoActivated);

        /**
         * Triggered when the migration is not available.
         * @param error the reason of the failure; see {@link AvailabilityCheckError}
         */
        void onError(AvailabilityCheckError error);
    }

    /**
     * Callback that notifies on event when Lockscreen App is forcefully deactivated by other core apps
     */
    public interface OnDeactivatedByMainAppListener {
        /**
         * Triggered when the Lockscreen App is forcefully deactivated by other core apps, such as Main App.
         */
        void onDeactivated();
    }

    /**
     * Every key gets the prefix "publisher_", so put("score", v) writes "publisher_score" and
     * cannot touch internal keys such as ds_local_only_LOCKSCREEN_APP_LAUNCHED.
     */
    public static class DataStorageWrapper extends DataStorage {
        private DataStorageWrapper(Context context) {
            super(context);
        }

        @Override
        public void put(String key, String value) {
            super.put("publisher_" + key, value);
        }

        @Override
        public String get(String key) {
            return super.get("publisher_" + key);
        }

        @Override
        public void getAsync(String key, AsyncQueryListener listener) {
            super.getAsync("publisher_" + key, listener);
        }
    }

    public static class EventHandlerWrapper extends EventHandler {
        private EventHandlerWrapper(Context context, String publisherPackageName) {
            super(context, publisherPackageName);
        }

        @Override
        public void post(String eventName) {
            // Goes through the overriding two-argument post, so the prefix is added exactly once
            // and the event carries null data.
            post(eventName, null);
        }

        @Override
        public void post(String eventName, Bundle data) {
            super.post("publisher_" + eventName, data);
        }

        /**
         * The listener is stored in EventHandler's static table under the prefixed name that post
         * sends. unregisterEventListener must be given the same unprefixed name.
         */
        public void registerEventListener(String eventName, OnEventListener eventListener) {
            EventHandler.addOnEventListener("publisher_" + eventName, eventListener);
        }

        public void unregisterEventListener(String eventName) {
            EventHandler.removeOnEventListener("publisher_" + eventName);
        }
    }

    public static class RequestHandler {
        private MsgSender sender;

        private RequestHandler(Context context, String publisherPackageName) {
            this.sender = new MsgSender(context, publisherPackageName);
        }

        // publisher request codes are offset by 10000 to stay apart from the internal ones
        public void request(int requestCode, Bundle data, Request.OnResponseListener listener) {
            // A publisher code of 5 goes out as 10005, and registerResponder(5, ...) listens on
            // 10005, so callers on both sides pass the code without the offset.
            this.sender.send(new Request(requestCode + 10000, data, listener));
        }

        public void registerResponder(int requestCode, MsgRequestHandler.Responder responder) {
            MsgRequestHandler.addResponder(requestCode + 10000, responder);
        }
    }
}
