package com.zenvitec.locker;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.duapps.ad.AdError;
import com.duapps.ad.DuAdListener;
import com.duapps.ad.DuNativeAd;
import com.duapps.ad.base.DuAdNetwork;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges the DU native ad SDK onto NativeAdBase; SDK setup happens once per process.
 */
class DuAdapter extends NativeAdBase {
    static final String TAG = DuAdapter.class.getName();

    /**
     * Shared across instances: after the first successful setup, no later adapter calls
     * DuAdNetwork.init again.
     */
    static boolean initialized = false;

    private DuNativeAd nativeAd;
    private Context context;
    WeakReference<ViewGroup> viewRef;

    public DuAdapter(Context context) {
        this.context = context;
    }

    public static boolean hasIntegrated() {
        if (DuNativeAd.class != null) {
            return true;
        }

        return false;
    }

    /**
     * Builds the SDK config from a comma-separated manifest value, e.g. "11,22" gives
     * {"native":[{"pid":"11"},{"pid":"22"}]}. Returns null when the value is missing or the JSON
     * cannot be built. Entries are not trimmed, so "11, 22" keeps the space.
     */
    String buildConfigJson() {
        String ret = null;
        String plist = Utils.getMetaDataStringFromManifest(context, "com.zenvitec.locker.mediation.baidu.plist");
        if (TextUtils.isEmpty(plist)) {
            String error = String.format("can not find %s FROM manifest file", "com.zenvitec.locker.mediation.baidu.plist");
            Log.e(TAG, error);
        } else {
            String[] PIDs = plist.split(",");
            // split never returns an empty array for a non-empty string, so this test always
            // passes here.
            if (PIDs.length != 0) {
                JSONObject json;
                JSONObject pidObj = null;
                JSONArray nativeArray = new JSONArray();
                for (String pid : PIDs) {
                    try {
                        pidObj = new JSONObject().put("pid", pid);
                        nativeArray.put(pidObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                json = new JSONObject();
                try {
                    json.put("native", nativeArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return ret;
                }

                ret = json.toString();
            }
        }

        return ret;
    }

    @Override
    public String getTitle() {
        String ret = "";
        if (loaded && nativeAd != null) {
            ret = nativeAd.getTitle();
            if (ret == null) ret = "";
        }
        return ret;
    }

    @Override
    public String getCallToAction() {
        String ret = "";
        if (loaded && nativeAd != null) {
            ret = nativeAd.getCallToAction();
            if (ret == null) ret = "";
        }
        return ret;
    }

    @Override
    public String getDescription() {
        String ret = "";
        if (loaded && nativeAd != null) {
            ret = nativeAd.getShortDesc();
            if (ret == null) ret = "";
        }
        return ret;
    }

    @Override
    public String getIconUrl() {
        String ret = "";
        if (loaded && nativeAd != null) {
            ret = nativeAd.getIconUrl();
            if (ret == null) ret = "";
        }
        return ret;
    }

    @Override
    public String getCoverUrl() {
        String ret = "";
        if (loaded && nativeAd != null) {
            ret = nativeAd.getImageUrl();
            if (ret == null) ret = "";
        }
        return ret;
    }

    @Override
    public String getBackgroundColor() {
        return "#311d1b";
    }

    @Override
    public String getCallToActionTextColor() {
        return "#f6928b";
    }

    @Override
    public void load(NativeAdAuth auth) {
        loaded = false;
        // If configuration fails, initialized stays false and each later load tries again; no ad
        // object is created and no callback fires.
        if (!initialized) {
            Logger.debug(TAG, "DuAdNetwork.init is called");
            String config = buildConfigJson();
            if (TextUtils.isEmpty(config)) {
                Logger.warn(TAG, "Configuration fail!");
                return;
            }

            DuAdNetwork.init(context.getApplicationContext(), config);
            initialized = true;
        }

        // The placement must convert to an int for this SDK.
        nativeAd = new DuNativeAd(context, auth.getPlacementIdAsInt());
        nativeAd.setMobulaAdListener(new DuAdListener() {
            @Override
            public void onError(DuNativeAd duNativeAd, AdError adError) {
                Logger.debug(TAG, "onError");
                DuAdapter.this.onLoadError();
            }

            @Override
            public void onAdLoaded(DuNativeAd duNativeAd) {
                Logger.debug(TAG, "onAdLoaded");
                DuAdapter.this.onLoadSuccess(duNativeAd.getTitle(), duNativeAd.getShortDesc());
            }

            // Clicks are not reported back.
            @Override
            public void onClick(DuNativeAd duNativeAd) {
            }
        });
        nativeAd.load();
    }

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
            nativeAd.registerViewForInteraction(container);
            viewRef = new WeakReference<>(container);
            ret = true;
        }
        return ret;
    }

    @Override
    public void unregisterView() {
        if (nativeAd != null) {
            // Passing null is how this SDK is asked to detach the view.
            nativeAd.registerViewForInteraction(null);
        }
    }

    /**
     * Nothing to release, so the ad object survives across reloads until a new one replaces it.
     */
    @Override
    public void onFinish() {
    }

    @Override
    public int getCoverWidth() {
        return 0;
    }

    @Override
    public int getCoverHeight() {
        return 0;
    }
}
