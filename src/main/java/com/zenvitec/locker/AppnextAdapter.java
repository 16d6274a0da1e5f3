package com.zenvitec.locker;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.appnext.base.Appnext;
import com.appnext.core.AppnextError;
import com.appnext.nativeads.NativeAd;
import com.appnext.nativeads.NativeAdListener;
import com.appnext.nativeads.NativeAdRequest;
import com.appnext.nativeads.NativeAdView;

import java.lang.ref.WeakReference;

/**
 * Bridges the Appnext native ad SDK onto NativeAdBase; a fresh SDK ad object is created on each
 * load.
 */
class AppnextAdapter extends NativeAdBase {
    static final String TAG = AppnextAdapter.class.getName();

    private NativeAd nativeAd;
    private Context context;

    WeakReference<ViewGroup> viewRef;

    public AppnextAdapter(Context context) {
        this.context = context;
    }

    public static boolean hasIntegrated() {
        // A class literal is never null; this returns true or, when the SDK is absent, throws
        // during class loading, which the caller catches.
        if (NativeAd.class != null) {
            return true;
        }
        return false;
    }

    @Override
    public String getTitle() {
        String ret = "";
        if (loaded && nativeAd != null) {
            ret = nativeAd.getAdTitle();
            if (ret == null) ret = "";
        }
        return ret;
    }

    @Override
    public String getCallToAction() {
        String ret = "";
        if (loaded && nativeAd != null) {
            ret = nativeAd.getCTAText();
            // Turns an empty or null label into ""; a plain "install" label is swapped for a
            // localized string.
            if (TextUtils.isEmpty(ret)) ret = "";
            else if (ret.equalsIgnoreCase("install")) {
                ret = LocalString.localize("cpi");
            }
        }
        return ret;
    }

    @Override
    public String getDescription() {
        String ret = "";
        if (loaded && nativeAd != null) {
            ret = nativeAd.getAdDescription();
            if (ret == null) ret = "";
        }
        return ret;
    }

    @Override
    public String getIconUrl() {
        String ret = "";
        if (loaded && nativeAd != null) {
            ret = nativeAd.getIconURL();
            if (ret == null) ret = "";
        }
        return ret;
    }

    @Override
    public String getCoverUrl() {
        String ret = "";
        if (loaded && nativeAd != null) {
            ret = nativeAd.getWideImageURL();
            if (ret == null) ret = "";
        }
        return ret;
    }

    @Override
    public String getBackgroundColor() {
        return "#002130";
    }

    @Override
    public String getCallToActionTextColor() {
        return "#03a9f4";
    }

    /**
     * 0 means unknown size here.
     */
    @Override
    public int getCoverWidth() {
        return 0;
    }

    @Override
    public int getCoverHeight() {
        return 0;
    }

    @Override
    public void load(NativeAdAuth auth) {
        // Sets up the SDK on every load before the ad object is built.
        Appnext.init(context);
        // Getters return "" until the load-success callback runs.
        loaded = false;
        nativeAd = new NativeAd(context, auth.getPlacementId());
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onAdLoaded(NativeAd nativeAd) {
                super.onAdLoaded(nativeAd);
                Logger.debug(TAG, "onAdLoaded");
                AppnextAdapter.this.onLoadSuccess(nativeAd.getAdTitle(), nativeAd.getAdDescription());
            }

            @Override
            public void onAdClicked(NativeAd nativeAd) {
                super.onAdClicked(nativeAd);
                Logger.debug(TAG, "onAdClicked");
            }

            @Override
            public void adImpression(NativeAd nativeAd) {
                super.adImpression(nativeAd);
                Logger.debug(TAG, "adImpression");
            }

            @Override
            public void onError(NativeAd nativeAd, AppnextError appnextError) {
                super.onError(nativeAd, appnextError);
                Logger.debug(TAG, "onError");
                AppnextAdapter.this.onLoadError();
            }
        });

        // Requests static creatives only.
        nativeAd.loadAd(new NativeAdRequest().setCreativeType(NativeAdRequest.CreativeType.STATIC_ONLY));
    }

    /**
     * Sends a synthetic touch to the registered view so the SDK's own click handling fires; does
     * nothing once that view has been garbage-collected.
     */
    @Override
    public void click() {
        if (viewRef != null) {
            View view = viewRef.get();
            if (view != null) {
                Utils.simulateClickEvent(view);
            }
        }
    }

    @Override
    public boolean registerView(ViewGroup container) {
        boolean ret = false;
        if (nativeAd != null) {
            nativeAd.registerClickableViews(container);
            // Held weakly so the adapter does not keep a discarded layout alive.
            viewRef = new WeakReference<>(container);
            ret = true;
        }
        return ret;
    }

    @Override
    public void unregisterView() {
    }

    @Override
    public void onFinish() {
        // Nulls the field so a repeated call does not destroy twice, and so later getters return
        // "".
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    @Override
    public ViewGroup getWrapperView(Context context) {
        // Always returns a new view, even with no ad; it is attached to the ad only when one
        // exists.
        NativeAdView adView = new NativeAdView(context);
        if (nativeAd != null) {
            nativeAd.setNativeAdView(adView);
        }
        return adView;
    }
}
