/*
 * Supplies the advertising id and the limit-tracking flag, caching both in preferences and
 * refreshing them through an async client task at most once per cache window. When the platform
 * lookup fails, a random id is used instead; it is created once, kept under its own key and also
 * stored as the current id. The static getters read only the cached values.
 */
package com.zenvitec.buzzscreen.sdk;

import android.content.Context;

import com.zenvitec.locker.Utils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

class AdvertisingId {

    interface AdIdCallback {
        void onResult(String adid, boolean limitTracking);
    }

    Context context;

    public AdvertisingId(Context context) {
        this.context = context;
    }

    public void requestAdId(final AdIdCallback callback) {
        int now = Utils.getCurrentTimestamp();

        // Cached values are read first. For example, a last request at 50000 with now at 100000 is
        // under 136400, so a non-empty cached id is returned at once; an empty id always triggers
        // a lookup.
        String adid = Preferences.getString("adid", "");
        boolean limitAdTrackingEnabled = Preferences.getBoolean("adid_limit_ad_tracking_enabled", false);

        // A cached id is reused for one day.
        if (now < Preferences.getInt("adid_last_request_time", 0) + 86400 &&
                ! adid.equals("")) {
            callback.onResult(adid, limitAdTrackingEnabled);
            return;
        }

        // Stamped before the lookup starts; the result arrives later through the callback.
        Preferences.putInt("adid_last_request_time", now);

        new AdvertisingIdClientAsyncTask(context, new AdvertisingIdClientAsyncTask.TaskListener() {
            @Override
            public void onSuccess(AdvertisingIdClient.Info info) {
                String adid = info.getId();
                Preferences.putString("adid", adid);

                boolean limitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
                Preferences.putBoolean("adid_limit_ad_tracking_enabled", limitAdTrackingEnabled);

                callback.onResult(adid, limitAdTrackingEnabled);
            }

            @Override
            public void onTempError() {
                // Zeroing the request time lets the next call retry the lookup instead of serving
                // the temp id for the full window.
                Preferences.putInt("adid_last_request_time", 0);
                String tempId = generateTempAdId();
                Preferences.putString("adid", tempId);
                callback.onResult(tempId, false);
            }

            @Override
            public void onFail() {
                // Unlike a temp error, the request time stays set, so the stored temp id is served
                // from cache until the window passes.
                String tempId = generateTempAdId();
                Preferences.putString("adid", tempId);
                callback.onResult(tempId, false);
            }
        }).execute();
    }

    public static String generateTempAdId(){
        String key = "adid_temp";

        String tempAdId = Preferences.getString(key, "");

        if (tempAdId.equals("")) {
            // Created only when none is stored; later calls return the same value.
            tempAdId = "bifa" + UUID.randomUUID().toString();
            Preferences.putString(key, tempAdId);
        }

        return tempAdId;
    }

    public static String getAdId() {
        // The default is computed on every call, so this can create and store the temp id even
        // when an adid is already cached.
        return Preferences.getString("adid", generateTempAdId());
    }

    public static boolean isLimitAdTrackingEnabled() {
        return Preferences.getBoolean("adid_limit_ad_tracking_enabled", false);
    }
}
