package com.zenvitec.buzzscreen.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;

import com.zenvitec.locker.BuzzLocker;
import com.zenvitec.locker.Utils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * The SDK's entry class. The publisher's app calls init once, in Application.onCreate, then
 * activate to show campaigns on the lock screen; init builds and joins the locker library and the
 * SDK's own parts.
 */
public class BuzzScreen {
    /**
     * Set once by init and never cleared.
     */
    private static BuzzScreen instance;

    private Context context;
    private String unitId;
    private UserProfile userProfile;
    private OnPointListener pointListener;
    /**
     * A set, so registering the same listener twice still notifies it once.
     */
    private final Set<OnActivationListener> activationListeners = new HashSet<>();
    private LockerServiceNotificationConfig notificationConfig;

    final Config config = new Config();
    final ImpressionCounter externalCampaignStats = new ImpressionCounter();

    public enum PointType {
        UNLOCK,
        LANDING
    }

    /**
     * Keys of the publisher's settings kept in Preferences; toString gives the key.
     */
    public enum Settings {
        PAGE_DISPLAY_RATIO("page_display_ratio");

        private final String key;

        Settings(String key) { this.key = key; }

        @Override
        public String toString() { return key; }
    }

    public interface OnPointListener {
        void onSuccess(PointType type, int points);
        void onFail(PointType type);
    }

    public interface OnActivationListener {
        void onActivated();
        void onDeactivated();
    }

    public interface ApiCallListener {
        void onSuccess();
        void onFail(int code);
    }

    /**
     * The locker library's view of the SDK: enabled while activated, hidden during a call; the
     * media and owner ids come with the allocation settings.
     */
    class Config implements BuzzLocker.ConfigInterface {
        @Override
        public boolean isEnabled() {
            return isActivated();
        }

        @Override
        public boolean isHidden() {
            int mode = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getMode();
            return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
        }

        int getMediaId() {
            // 0 until onCampaignSettingsUpdated has stored a value.
            return Preferences.getInt("media_id", 0);
        }

        int getOwnerId() {
            return Preferences.getInt("owner_id", 0);
        }
    }

    public static BuzzScreen getInstance() {
        // Any call before init gets an unchecked exception carrying this message.
        if (instance == null) {
            throw new NullPointerException("Must call BuzzScreen.init first!");
        }
        return instance;
    }

    /**
     * Only the first call has any effect.
     *
     * @param unitId               the publisher's unit id
     * @param lockerActivityClass  the lock screen activity, e.g. SimpleLockerActivity
     * @param imageResourceOnEmpty the image shown when a campaign's image fails to load
     */
    public static void init(String unitId, Context context, Class<? extends BaseLockerActivity> lockerActivityClass, int imageResourceOnEmpty) {
        if (instance == null) {
            // The instance is assigned before start runs, so getInstance already works inside
            // start. The application context is kept because start casts it to Application.
            instance = new BuzzScreen(unitId, context.getApplicationContext(), lockerActivityClass, imageResourceOnEmpty);
            instance.start(lockerActivityClass);
        }
    }

    private BuzzScreen(String unitId, Context context, Class<?> lockerActivityClass, int imageResourceOnEmpty) {
        this.unitId = unitId;
        this.context = context;
        // Preferences must be ready before anything below reads or writes it.
        Preferences.init(context);
        ApiRequestQueue.init(context);
        // The manifest metadata may replace the API base URL. Without it, the default stays.
        String apiUrl = Utils.getMetaDataStringFromManifest(context, "com.zenvitec.buzzscreen.sdk.api_url");
        if (apiUrl != null) {
            BuzzScreenApi.baseUrl = apiUrl;
        }
        userProfile = new UserProfile(context, isConfigSyncRequired());
        notificationConfig = new LockerServiceNotificationConfig(context);

        // The locker library is initialised first. Only then does getInstance return the object
        // the interfaces are set on.
        BuzzLocker.init(context, lockerActivityClass, imageResourceOnEmpty);
        BuzzLocker locker = BuzzLocker.getInstance();
        locker.setLockerServiceClass(LockerService.class);
        locker.setRequestInterface(new VolleyRequestInterface(context));
        locker.setAllocationApiInterface(new AllocationApi(context));
        locker.setImpressionApiInterface(new ImpressionRequest(context));
        locker.setDirectClickInterface(new ClickUrlBuilder(context));
        locker.setCampaignGenerator(new CampaignGenerator());
        locker.setConfig(config);
        locker.setServiceNotification(new BuzzLocker.ServiceNotificationInterface() {
            @Override
            public boolean isShowAlways() {
                return notificationConfig.isShowAlways();
            }

            @Override
            public Notification build() {
                return buildNotification();
            }
        });
        locker.setEventListener(new BuzzLocker.EventListener() {
            @Override
            public void onCampaignSettingsUpdated(JSONObject settings) {
                // optInt gives 0 for a missing id, which overwrites any earlier value.
                Preferences.putInt("media_id", settings.optInt("media_id"));
                Preferences.putInt("owner_id", settings.optInt("owner_id"));
            }
        });
    }

    /**
     * Tracks the app's activities, gets the advertising id and then registers the device, and
     * restarts the locker service when the SDK is activated.
     */
    private void start(Class<?> lockerActivityClass) {
        final ActivityTracker activityTracker = new ActivityTracker(context, lockerActivityClass.getName());
        ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {
                activityTracker.trackActivity(activity);
            }
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });

        new AdvertisingId(context).requestAdId(new AdvertisingId.AdIdCallback() {
            @Override
            public void onResult(String adid, boolean limitTracking) {
                // Device registration (init/) starts only after the advertising-id lookup has
                // answered, and runs with no callback.
                BuzzScreenApi.init(context, null);
            }
        });

        // Runs on every init, whether or not the SDK is activated.
        BuzzLocker.getInstance().launch();
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        // From Android 8.0 (O) a notification needs a channel. Creating an existing channel again
        // only updates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("buzzscreen_locker",
                    notificationConfig.getTitle(), NotificationManager.IMPORTANCE_MIN));
            builder = new Notification.Builder(context, "buzzscreen_locker");
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(notificationConfig.getSmallIconResourceId())
                .setContentTitle(notificationConfig.getTitle())
                .setContentText(notificationConfig.getText());
        // 0 means no large icon.
        if (notificationConfig.getLargeIconResourceId() != 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), notificationConfig.getLargeIconResourceId()));
        }
        if (notificationConfig.getIntent() != null) {
            // Android 12 and later require a mutability flag on every PendingIntent.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, notificationConfig.getIntent(), PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    public String getUnitId() {
        return unitId;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public LockerServiceNotificationConfig getNotificationConfig() {
        return notificationConfig;
    }

    public void setOnPointListener(OnPointListener listener) {
        pointListener = listener;
    }

    OnPointListener getPointListener() {
        return pointListener;
    }

    public boolean isActivated() {
        // Kept in Preferences, so the flag outlives the process. It is false before the first
        // activate.
        return Preferences.getBoolean("activated", false);
    }

    /**
     * Starts the lock screen: the locker service runs in the foreground and pulls campaigns.
     */
    public void activate() {
        // The flag is written first, so Config.isEnabled already reports true when the locker
        // starts.
        Preferences.putBoolean("activated", true);
        BuzzLocker.getInstance().start();
        BuzzScreenApi.callSimpleEvent(context, "activate");
        // Iterating a copy lets a listener unregister itself inside the callback without a
        // ConcurrentModificationException.
        for (OnActivationListener listener : new HashSet<>(activationListeners)) {
            listener.onActivated();
        }
    }

    public void deactivate() {
        // The flag is cleared before stop, so Config.isEnabled is already false while the locker
        // stops.
        Preferences.putBoolean("activated", false);
        BuzzLocker.getInstance().stop();
        BuzzScreenApi.callSimpleEvent(context, "deactivate");
        for (OnActivationListener listener : new HashSet<>(activationListeners)) {
            listener.onDeactivated();
        }
    }

    public void registerOnActivationListener(OnActivationListener listener) {
        activationListeners.add(listener);
    }

    public void unregisterOnActivationListener(OnActivationListener listener) {
        activationListeners.remove(listener);
    }

    /**
     * Deletes the device on the server; the user is logged out only when the server confirms.
     */
    public void deleteUser(ApiCallListener listener) {
        BuzzScreenApi.deleteUser(context, listener);
    }

    /**
     * Deactivates and forgets the user and the registered device.
     */
    void logout() {
        // deactivate runs first, so activation listeners are told while the old user is still set.
        deactivate();
        userProfile.setUserId(null);
        userProfile.setDeviceId(0);
    }

    /**
     * Registers the device again (init/), which stores the device id the requests need.
     */
    void loadUserProfile(BuzzScreenApi.ApiCallback callback) {
        BuzzScreenApi.init(context, callback);
    }

    /**
     * Fills the user profile from the main app's migration data; keys are the profile's own.
     */
    public void applyMigrationData(Bundle data) {
        if (data == null) {
            return;
        }
        // Missing keys clear the profile's values: getString gives null and getInt gives 0.
        userProfile.setUserId(data.getString("user_id"));
        userProfile.setGender(data.getString("user_gender"));
        userProfile.setBirthYear(data.getInt("user_birth_year"));
        userProfile.setRegion(data.getString("user_region"));
        userProfile.setCustomTarget1(data.getString("user_custom_target_1"));
        userProfile.setCustomTarget2(data.getString("user_custom_target_2"));
        userProfile.setCustomTarget3(data.getString("user_custom_target_3"));
    }

    /**
     * Writes must reach the other process when the locker runs in a process of its own.
     */
    boolean isConfigSyncRequired() {
        // Only the presence of the metadata matters, not its value.
        return Utils.getMetaDataStringFromManifest(context, "com.zenvitec.buzzscreen.sdk.locker_process_name") != null;
    }

    void onAllocationSuccess() {
        BuzzScreenApi.requestInstalledAppUpdate(context);
    }
}
