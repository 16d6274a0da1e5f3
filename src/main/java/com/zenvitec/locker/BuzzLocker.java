/*
 * Process-wide singleton that holds the SDK settings, the pluggable interfaces and the
 * CampaignPool. init creates it once under double-checked locking, and getInstance throws until
 * then. start and stop launch or stop the locker service and notify the registered
 * LifeCycleListeners; showLocker lets every listener veto, checks the config, opens the locker
 * activity and then runs pending landing callbacks. Landing actions go through CallbackHolder,
 * which runs them once the device is unlocked. Campaign changes go to the pool and broadcast an
 * update action. setConfig must be called before showLocker, launch or restartIfEnabled, because
 * those dereference config.
 */
package com.zenvitec.locker;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.CallSuper;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main class of BuzzLocker SDK
 *
 * This class holds all settings and instances for BuzzLocker SDK.
 *
 */
public class BuzzLocker {
    static final String CLASS_NAME = BuzzLocker.class.getName();
    /**
     * Volatile so that a thread passing the unsynchronised null check in init or getInstance sees
     * a fully constructed object.
     */
    private static volatile BuzzLocker instance;

    private Context context;
    private CampaignPool campaignPool;
    private Class<?> lockerActivityClass;
    /**
     * These three activity and service classes start with SDK defaults and can be replaced through
     * their setters.
     */
    private Class<?> lockerServiceClass = BuzzLockerService.class;
    private Class<?> landingOverlayActivityClass = LandingOverlayActivity.class;
    private Class<?> videoOverlayActivityClass = VideoOverlayActivity.class;
    /**
     * A value of 0 means no image resource is set; the same holds for the cover and ad-choice
     * image fields.
     */
    private int imageResourceOnEmpty = 0;
    private int imageResourceOnEmptyCover = 0;

    /**
     * Kept here for getRequestInterface and also passed to the pool by setRequestInterface.
     */
    private RequestInterface requestInterface;
    private DirectClickInterface directClickInterface;
    /**
     * No default value; showLocker and restartIfEnabled call methods on it, so they throw
     * NullPointerException until setConfig has been called.
     */
    private ConfigInterface config;
    private ServiceNotificationInterface serviceNotification;

    private CallbackHolder landingHelper;

    private EventListener eventListener;

    private CustomNativeAdFactory nativeAdFactory;

    private CustomBannerFactory customBannerFactory;

    private int imageResourceOnAdchoice = 0;
    private boolean showCallToAction = true;

    /**
     * Holds hours since the epoch from the last hasHourChanged call; 0 means it has not been
     * called yet.
     */
    int lastHourIndex = 0;

    /**
     * A HashSet, so adding an equal listener twice keeps one copy, and listeners are notified in
     * no defined order.
     */
    private Set<LifeCycleListener> lifeCycleListeners = new HashSet<>();

    /**
     * Only the first call creates the instance; later calls, even with different arguments, change
     * nothing.
     */
    public static void init(Context context, Class<?> lockerActivityClass, int imageResourceIdOnFail) {
        Logger.info(CLASS_NAME, "init");
        if (instance == null) {
            synchronized (BuzzLocker.class) {
                if (instance == null) {
                    instance = new BuzzLocker(context, lockerActivityClass, imageResourceIdOnFail);
                }
            }
        }
    }

    public int getImageResourceOnEmptyCover() {
        return imageResourceOnEmptyCover;
    }

    public void setImageResourceOnEmptyCover(int imageResourceOnEmptyCover) {
        this.imageResourceOnEmptyCover = imageResourceOnEmptyCover;
    }

    public int getImageResourceOnAdchoice() {
        return imageResourceOnAdchoice;
    }

    public void setImageResourceOnAdchoice(int imageResourceOnAdchoice) {
        this.imageResourceOnAdchoice = imageResourceOnAdchoice;
    }

    public boolean isShowCallToAction() {
        return showCallToAction;
    }

    public void setShowCallToAction(boolean showCallToAction) {
        this.showCallToAction = showCallToAction;
    }

    public static class LifeCycleListener {
        @CallSuper
        public void onStart() {}

        @CallSuper
        public void onStop() {}

        /**
         * BuzzLocker를 보여줄 것인지 여부를 결정합니다.
         *
         * Refer {@link BuzzLocker#showLocker()}
         *
         * @return Return false if you don't want to show BuzzLocker.
         */
        @CallSuper
        public boolean onTryShow() { return true; }

        @CallSuper
        public void onShow() {}

        @CallSuper
        public void onScreenOn() {}

        @CallSuper
        public void onScreenOff() {}
    }

    public interface ConfigInterface {
        boolean isEnabled();
        boolean isHidden();
    }

    /**
     * Stored by setServiceNotification and read back through getServiceNotification.
     */
    public interface ServiceNotificationInterface {
        boolean isShowAlways();

        Notification build();
    }

    public interface EventListener {
        void onCampaignSettingsUpdated(JSONObject campaignSettingsJSON) throws JSONException;
    }

    /**
     * BuzzLocker에서 Native 광고를 표시하기 위한 광고 객체를 반환하는 Factory Interface
     *
     * @see BuzzLocker#setNativeAdFactory
     */
    public interface CustomNativeAdFactory {
        NativeAdBase create(String placement);
    }

    public interface CustomBannerFactory {
        Banner create(String placement);
    }

    /**
     * The preference store and image loader are initialised before the pool is constructed.
     */
    private BuzzLocker(Context context, Class<?> lockerActivityClass, int imageResourceIdOnFail) {
        PreferenceStore.init(context, "BUZZ_LOCKER", false);
        ImageLoaderWrapper.initialize(context);

        this.context = context;
        this.campaignPool = new CampaignPool(context);
        this.lockerActivityClass = lockerActivityClass;
        this.imageResourceOnEmpty = imageResourceIdOnFail;
        this.landingHelper = new CallbackHolder(context);

        // The outer eventListener is read when each event arrives, so a listener set later through
        // setEventListener still receives events; while it is null, events are dropped.
        this.campaignPool.setEventListener(new CampaignPool.EventListener() {
            @Override
            public void onCampaignSettingsUpdated(JSONObject campaignSettingsJSON) throws JSONException {
                if (BuzzLocker.this.eventListener != null) {
                    BuzzLocker.this.eventListener.onCampaignSettingsUpdated(campaignSettingsJSON);
                }
            }
        });
    }

    public void setLockerServiceClass(Class<?> lockerServiceClass) {
        this.lockerServiceClass = lockerServiceClass;
    }

    public void setLockerLandingHelperActivityClass(Class<?> activityClass) {
        landingHelper.setLandingActivity(activityClass);
    }

    public void setLandingOverlayActivityClass(Class<?> landingOverlayClass) {
        this.landingOverlayActivityClass = landingOverlayClass;
    }

    public void setVideoOverlayActivityClass(Class<?> videoOverlayActivityClass) {
        this.videoOverlayActivityClass = videoOverlayActivityClass;
    }

    Class<?> getLandingOverlayActivityClass() {
        return landingOverlayActivityClass;
    }

    Class<?> getVideoOverlayActivityClass() {
        return videoOverlayActivityClass;
    }

    /**
     * Throws NullPointerException with a message instead of returning null.
     */
    public static BuzzLocker getInstance() {
        if (instance == null) {
            throw new NullPointerException("Must call init first!");
        }

        return instance;
    }

    CampaignPool getCampaignPool() {
        return this.campaignPool;
    }

    /**
     * 잠금화면 서비스를 시작하고 LifeCycleListener의 onStart를 호출한다. {@link LifeCycleListener#onStart()}
     */
    public void start() {
        Logger.info(CLASS_NAME, "start");

        // Guarded by isRunning, so a second start while the service is running neither starts it
        // again nor repeats onStart.
        if (!this.isRunning()) {
            Intent serviceIntent = new Intent(context, lockerServiceClass);
            // From Android O, a background start needs startForegroundService, and the started
            // service must then call startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            for (LifeCycleListener listener: lifeCycleListeners) {
                listener.onStart();
            }
        }
    }

    /**
     * 잠금화면 업데이트 중단
     */
    public void stop() {
        Logger.info(CLASS_NAME, "stop");

        if (this.isRunning()) {
            Intent serviceIntent = new Intent(context, lockerServiceClass);
            context.stopService(serviceIntent);
            for (LifeCycleListener listener: lifeCycleListeners) {
                listener.onStop();
            }
        }
    }

    public boolean isRunning() {
        // Checks by the configured service class name, so it follows setLockerServiceClass.
        return Utils.isServiceRunning(context, lockerServiceClass.getName());
    }

    /**
     * 잠금화면 열기
     */
    public void showLocker() {
        Logger.info(CLASS_NAME, "showLocker");

        // The first listener that returns false cancels the show, and later listeners are not
        // asked; since the set has no order, which listeners are asked before a veto is not fixed.
        for (LifeCycleListener listener: lifeCycleListeners) {
            if (!listener.onTryShow()) {
                return;
            }
        }

        // Returning here also skips landingHelper.runPending.
        if (config.isHidden()) {
            Logger.info(CLASS_NAME, "can not show locker, because config isHidden is true");
            return ;
        }

        // With no locker activity class, no activity starts and onShow is not called, but pending
        // landings still run.
        if (lockerActivityClass != null) {
            Intent intent = new Intent(context, lockerActivityClass);
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("need_update", true);
            context.startActivity(intent);

            for (LifeCycleListener listener: lifeCycleListeners) {
                listener.onShow();
            }
        }

        landingHelper.runPending();
    }

    public void setRequestInterface(RequestInterface requestInterface) {
        this.campaignPool.setRequestInterface(requestInterface);
        this.requestInterface = requestInterface;
    }

    RequestInterface getRequestInterface() {
        return requestInterface;
    }

    /**
     * The allocation API is the pool's pull API.
     */
    public void setAllocationApiInterface(ApiInterface pullApi) {
        this.campaignPool.setPullApi(pullApi);
    }

    public void setImpressionApiInterface(ApiInterface impressionApi) {
        this.campaignPool.setImpressionApi(impressionApi);
    }

    public void setDirectClickInterface(DirectClickInterface directClickInterface) {
        this.directClickInterface = directClickInterface;
    }

    DirectClickInterface getDirectClickInterface() {
        return this.directClickInterface;
    }

    public void landing(String url) {
        landing(url, null);
    }

    /**
     * The view intent is not fired now; it is handed to CallbackHolder, which runs onUnlocked once
     * the device is unlocked.
     */
    public void landing(final String url, final String packageName) {
        Logger.debug(CLASS_NAME, "[landing] url: " + url + ", packageName: " + packageName);
        runLandingAction(new CallbackHolder.CallbackHolderCallback() {
            @Override
            public void onUnlocked() {
                try {
                    Intent intent;
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (Utils.isNotEmpty(packageName)) {
                        intent.setPackage(packageName);
                    }
                    context.startActivity(intent);
                } catch (Exception e) {
                    // Only when a package name was given is the start retried without it; an
                    // exception from that retry is not caught here, and without a package name the
                    // failure is only printed.
                    if (Utils.isNotEmpty(packageName)) {
                        Logger.warn(CLASS_NAME, "[landing] failed to start with packageName: " + packageName + ", url: " + url);
                        // packageName 없이 다시 시도
                        Intent defaultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        defaultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(defaultIntent);
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    void runLandingAction(CallbackHolder.CallbackHolderCallback action) {
        landingHelper.launchWhenUnlocked(action);
    }

    int getImageResourceOnEmpty() {
        return imageResourceOnEmpty;
    }

    /**
     * 앱이 실행되면서 서비스를 구동.
     *
     * 사용 예시
     *      onCreate() { BuzzLocker.getInstance().launch(); }
     * 내부에서 어떤 동작을 하는지는 {@link BuzzLocker#restartIfEnabled()} 를 참고
     */
    public void launch() {
        restartIfEnabled();
    }

    /**
     * Starts the service only when config reports it is enabled; start itself skips the launch if
     * the service is already running.
     */
    void restartIfEnabled() {
        if (config.isEnabled()) {
            Logger.info(CLASS_NAME, "auto restart");
            start();
        }
    }

    public void setConfig(ConfigInterface config) {
        this.config = config;
    }

    public void setServiceNotification(ServiceNotificationInterface serviceNotification) {
        this.serviceNotification = serviceNotification;
    }

    ServiceNotificationInterface getServiceNotification() {
        return serviceNotification;
    }

    /**
     * 캠페인 풀에 캠페인을 추가하거나 업데이트한다.
     *
     * @param campaign New campaign to add or update
     */
    public void addOrUpdateCampaign(BuzzCampaign campaign) {
        // After the pool refreshes the campaign, the broadcast tells the lock screen to update.
        getCampaignPool().refreshCampaign(campaign);

        context.sendBroadcast(
                new Intent("com.zenvitec.locker.action.ACTION_UPDATE_LOCK_SCREEN"));
    }

    /**
     * 캠페인 풀에서 캠페인을 삭제한다.
     *
     * @param campaignId Campaign ID
     */
    public void removeCampaign(int campaignId) {
        // Passes false to deleteCampaign, just as removeCampaignWithoutUpdate does, then
        // broadcasts the update action.
        getCampaignPool().deleteCampaign(campaignId, false);

        context.sendBroadcast(
                new Intent("com.zenvitec.locker.action.ACTION_UPDATE_LOCK_SCREEN"));
    }

    /**
     * removeCampaign not sending updation intent
     */
    public void removeCampaignWithoutUpdate(int campaignId) {
        getCampaignPool().deleteCampaign(campaignId, false);
    }

    public void loadImage(String url, ImageLoadingListener listener) {
        ImageLoaderWrapper.getInstance().loadImage(url, listener);
    }

    /**
     * Records an impression for the campaign id in the pool.
     */
    public void rewardReceived(int campaignId) {
        getCampaignPool().recordImpression(campaignId);
    }

    /**
     * Forwards to the pool's sendClick with the flag true and a null third argument.
     */
    public void sendImpFromAction(BuzzCampaign campaign) {
        getCampaignPool().sendClick(campaign, true, null);
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * The hour index is milliseconds divided by 3,600,000. The first call returns false because
     * lastHourIndex is 0, and every call stores the new index, so if the previous index was
     * 480000, a call at 480001 returns true and the next call in that hour returns false. A clock
     * moved backward also returns false.
     */
    boolean hasHourChanged() {
        int hourIndex = (int) (System.currentTimeMillis() / (1000L * 60 * 60));
        boolean result = lastHourIndex != 0 && hourIndex > lastHourIndex;
        lastHourIndex = hourIndex;
        return result;
    }

    public void setCampaignGenerator(BuzzCampaign.InstanceGenerator generator) {
        getCampaignPool().setInstanceGenerator(generator);
    }

    /**
     * Static, so logging can be toggled before init.
     */
    public static void showLog(boolean show) {
        Logger.setEnabled(show);
    }

    public void setNativeAdFactory(CustomNativeAdFactory factory) {
        this.nativeAdFactory = factory;
    }

    CustomNativeAdFactory getNativeAdFactory() {
        return nativeAdFactory;
    }

    public void setCustomBannerFactory(CustomBannerFactory factory) {
        this.customBannerFactory = factory;
    }

    CustomBannerFactory getCustomBannerFactory() {
        return customBannerFactory;
    }

    /**
     * These two hooks exist only to fan screen events out to listeners; neither changes any state
     * here.
     */
    void notifyScreenOff() {
        for (LifeCycleListener lifeCycleListener: lifeCycleListeners) {
            lifeCycleListener.onScreenOff();
        }
    }

    void notifyScreenOn() {
        for (LifeCycleListener lifeCycleListener: lifeCycleListeners) {
            lifeCycleListener.onScreenOn();
        }
    }

    /**
     * BuzzLocker의 시작, 종료, 표시 등에 대한 이벤트 리스너를 등록한다.
     *
     * @param lifeCycleListener LifeCycle 관련 이벤트를 수신하기 위한 LifeCycleListener
     */
    public void addLifeCycleListener(LifeCycleListener lifeCycleListener) {
        lifeCycleListeners.add(lifeCycleListener);
    }
}
