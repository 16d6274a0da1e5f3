package com.zenvitec.locker;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

/**
 * Wraps one ad network's native ad behind a single interface and tracks when it was loaded, so
 * callers can ask whether it is still fresh enough to show.
 */
class NativeAdContainer {
    static final String TAG = NativeAdContainer.class.getName();

    private String networkName;
    private NativeAdAuth auth;
    private String trackingTag;

    private NativeAdBase nativeAd;

    private int expireDuration = 0;
    private int reloadInterval = 0;
    private int loadTimestamp = 0;

    /**
     * Network codes tried by the built-in adapters, each added only when the device's SDK level
     * meets its threshold; a custom factory can still supply codes missing here.
     */
    static final Set<String> supportedNetworks = new HashSet<String>() {
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                add("du");
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                add("ap");
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                add("ob");
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                add("mo");
            }
        }
    };

    public NativeAdContainer(String networkName, NativeAdAuth auth, int expireDuration, int reloadInterval, String trackingTag) {
        // Dereferences auth before any field is set, so a null auth fails here rather than later
        // in load.
        Logger.debug(TAG, String.format("native ad : %s %s %s %s %d %d", networkName, auth.getPlacementId(), auth.getPublisherId(), auth.getReferrerUrl(), expireDuration, reloadInterval));
        this.networkName = networkName;
        this.auth = auth;
        this.expireDuration = expireDuration;
        this.reloadInterval = reloadInterval;
        this.trackingTag = trackingTag;
    }

    /**
     * Copies configuration only; the loaded ad and its load timestamp stay with this container, so
     * the next loadAd reuses them.
     */
    void copyFrom(NativeAdContainer source) {
        this.networkName = source.networkName;
        this.auth = source.auth;
        this.expireDuration = source.expireDuration;
        this.reloadInterval = source.reloadInterval;
        this.trackingTag = source.trackingTag;
    }

    /**
     * Shows nothing until an ad object exists; once past loadTimestamp + expireDuration it is
     * hidden whatever the network reports. Example: loaded at 1000 with expireDuration 300, it is
     * still shown at 1300 but not at 1301.
     */
    boolean canDisplayAt(int currentTimestamp) {
        boolean ret = false;
        if (nativeAd != null) {
            boolean is_expired = currentTimestamp > (loadTimestamp + expireDuration);

            Logger.debug(TAG, String.format("isExpired %d > %d + %d %s", currentTimestamp, loadTimestamp, expireDuration, Boolean.toString(is_expired)));
            if (!is_expired) {
                ret = nativeAd.canDisplay();
            }
        }
        return ret;
    }

    String getTitle() {
        return nativeAd == null ? "" : nativeAd.getTitle();
    }

    String getCallToAction() {
        return nativeAd == null ? "" : nativeAd.getCallToAction();
    }

    String getDescription() {
        return nativeAd == null ? "" : nativeAd.getDescription();
    }

    String getTrackingTag() {
        return trackingTag;
    }

    String getIconUrl() {
        return nativeAd == null ? "" : nativeAd.getIconUrl();
    }

    String getCoverUrl() {
        return nativeAd == null ? "" : nativeAd.getCoverUrl();
    }

    /**
     * Unlike the getters above, these three assume an ad object exists and will throw if loadAd
     * never produced one.
     */
    String getBackgroundColor() {
        return nativeAd.getBackgroundColor();
    }

    String getCallToActionTextColor() {
        return nativeAd.getCallToActionTextColor();
    }

    int getSponsoredIconResourceId() {
        return nativeAd.getSponsoredIconResourceId();
    }

    View getAdchoiceView() {
        return nativeAd == null ? null : nativeAd.getAdchoiceView();
    }

    /**
     * -1 means no ad object; the adapters here return 0 for an ad with no known size.
     */
    int getCoverWidth() {
        return nativeAd == null ? -1 : nativeAd.getCoverWidth();
    }

    int getCoverHeight() {
        return nativeAd == null ? -1 : nativeAd.getCoverHeight();
    }

    /**
     * Returns true whenever an ad object exists, even if no new request was made or the request
     * later fails; load results arrive asynchronously.
     */
    boolean loadAd(Context context) {
        boolean ret;

        BuzzLocker.CustomNativeAdFactory factory = BuzzLocker.getInstance().getNativeAdFactory();
        // A custom factory gets the first chance, and only while no ad object is held, so an
        // existing ad is never replaced.
        if (factory != null && nativeAd == null) {
            Logger.debug(TAG, String.format("create on custom factory name : %s", this.networkName));
            nativeAd = factory.create(this.networkName);
        }

        if (nativeAd == null && supportedNetworks.contains(this.networkName)) {
            // Catching Throwable also absorbs class-loading errors when a network SDK is not
            // linked in, leaving nativeAd null and the method returning false.
            try {
                switch (this.networkName) {
                    case "du":
                        if (DuAdapter.hasIntegrated()) {
                            nativeAd = new DuAdapter(context);
                        }
                        break;
                    case "ap":
                        if (AppnextAdapter.hasIntegrated()) {
                            nativeAd = new AppnextAdapter(context);
                        }
                        break;
                    case "ob":
                        if (OutbrainAdapter.hasIntegrated()) {
                            nativeAd = new OutbrainAdapter(context);
                        }
                        break;

                    case "mo":
                        if (NativeAdMopub.hasIntegrated()) {
                            nativeAd = new NativeAdMopub(context);
                        }
                        break;
                }
            } catch (Throwable throwable) {
                Logger.debug(TAG, String.format("not integrated : %s - ", this.networkName) + throwable);
            }
        }

        if (nativeAd != null) {
            int currentTimestamp = Utils.getCurrentTimestamp();
            // Throttles requests: a new load starts only once reloadInterval has passed since the
            // last one. With loadTimestamp starting at 0, the first call always loads.
            if (currentTimestamp > (loadTimestamp + reloadInterval)) {
                loadTimestamp = currentTimestamp;

                // Releases the previous request's resources before starting another on the same
                // adapter.
                nativeAd.onFinish();
                nativeAd.load(auth);
            }

            Logger.debug(TAG, String.format("supported native name : %s", this.networkName));
            ret = true;
        } else {
            Logger.debug(TAG, String.format("unsupported native name : %s", this.networkName));
            ret = false;
        }

        return ret;
    }

    void recordImpression() {
        if (nativeAd != null) {
            nativeAd.impression();
        }
    }

    void performClick() {
        if (nativeAd != null) {
            nativeAd.click();
        }
    }

    boolean registerView(ViewGroup container) {
        boolean ret = false;
        if (nativeAd != null) {
            ret = nativeAd.registerView(container);
        }
        return ret;
    }

    void unregisterView() {
        if (nativeAd != null) {
            nativeAd.unregisterView();
        }
    }

    /**
     * Does not clear nativeAd, so a later loadAd reuses this adapter and requests again.
     */
    void release() {
        if (nativeAd != null) {
            nativeAd.onFinish();
        }
    }

    ViewGroup getWrapperView(Context context) {
        return nativeAd != null ? nativeAd.getWrapperView(context) : null;
    }
}
