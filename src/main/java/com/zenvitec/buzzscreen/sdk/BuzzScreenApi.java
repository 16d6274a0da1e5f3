/*
 * Builds the parameter maps and URLs for the SDK's server calls and sends each one as a
 * BuzzJsonRequest through ApiRequestQueue, handling the reply in anonymous Volley listeners. Every
 * call except the installed-apps update starts from buildCommonParams, which joins app, device and
 * user values; some device and app values are kept in a static cache. init stores the device id
 * from the server, then pulls the content configuration once, and reports completion only after
 * that step. The content-config and channel calls feed ContentChannelManager, which stores the
 * filtered channel ids and posts them back through this class. Results reach callers only through
 * callbacks and listeners.
 */
package com.zenvitec.buzzscreen.sdk;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenvitec.locker.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that build request parameters and send requests to the SDK server through
 * ApiRequestQueue; each response arrives in a listener callback.
 */
class BuzzScreenApi {
    /**
     * Callback for init: onComplete comes after the device id is stored and the content-config
     * step finishes, and onError comes if the reply lacks device.id or the request fails.
     */
    interface ApiCallback {
        void onComplete();
        void onError();
    }

    // Device and app values are computed once and reused for every request
    private static Map<String, String> cache = new HashMap<>();

    /**
     * The base URL is the manifest's api_url meta-data where BuzzScreen.init finds one.
     * The path is appended as given, so callers pass it with a trailing slash, e.g. "init/" gives
     * ".../api/init/".
     */
    static String baseUrl = "https://api.service.example/api/";

    public static String buildUrl(String urlPath) {
        return baseUrl + urlPath;
    }

    /**
     * Looks the key up in the static cache and, on a miss, computes and stores it for the four
     * known keys; any other key yields "" and is not cached. Nothing in this class removes an
     * entry, so the first value read is reused for the rest of the process.
     */
    private static String getCachedParam(String key, Context context) {
        String value = cache.get(key);
        if (value != null) return value;

        switch (key) {
            case "android_id":
                value = SystemUtils.getAndroidId(context);
                cache.put(key, value);
                break;
            case "app_version_code":
                value = Integer.toString(SystemUtils.getVersionCode(context));
                cache.put(key, value);
                break;
            case "app_version_name":
                value = SystemUtils.getVersionName(context);
                cache.put(key, value);
                break;
            case "resolution":
                Point screenSize = SystemUtils.getScreenSize(context);
                // Formats width and height with Locale.US so the digits stay ASCII, e.g. 1080 and
                // 1920 give "1080x1920".
                value = String.format(Locale.US, "%dx%d", screenSize.x, screenSize.y);
                cache.put(key, value);
                break;
            default:
                value = "";
                break;
        }

        return value;
    }

    private static void putAppParams(Context context, Map<String, String> map) {
        map.put("sdk_version", Integer.toString(1710));
        map.put("unit_id", BuzzScreen.getInstance().getUnitId());
        map.put("package", context.getPackageName());
        map.put("app_version_code", getCachedParam("app_version_code", context));
        map.put("app_version_name", getCachedParam("app_version_name", context));
    }

    private static void putDeviceParams(Context context, Map<String, String> map) {
        // The advertising id, its limit-ad-tracking flag, the device timestamp and the carrier are
        // read on every call rather than cached.
        map.put("ifa", AdvertisingId.getAdId());
        map.put("is_ifa_limit_ad_tracking_enabled", Boolean.toString(AdvertisingId.isLimitAdTrackingEnabled()));
        map.put("device_name", Utils.getDeviceName());
        map.put("device_os", Integer.toString(Build.VERSION.SDK_INT));
        map.put("device_timestamp", Integer.toString(Utils.getCurrentTimestamp()));

        // Without a Context, the three Context-dependent values are sent as empty strings, so the
        // keys are present either way.
        if (context != null) {
            map.put("resolution", getCachedParam("resolution", context));
            map.put("carrier", Utils.getCarrier(context));
            map.put("android_id", getCachedParam("android_id", context));
        } else {
            map.put("resolution", "");
            map.put("carrier", "");
            map.put("android_id", "");
        }
    }

    private static void putUserParams(Map<String, String> map) {
        // User values are read from the shared profile at call time, and numbers such as the
        // device id and birth year are sent as decimal text.
        UserProfile userProfile = BuzzScreen.getInstance().getUserProfile();
        map.put("unit_device_token", userProfile.getUserId());
        map.put("device_id", Integer.toString(userProfile.getDeviceId()));
        map.put("year_of_birth", Integer.toString(userProfile.getBirthYear()));
        map.put("sex", userProfile.getGender());
        map.put("region", userProfile.getRegion());
        map.put("gudid", userProfile.getGudid());
    }

    static Map<String, String> buildCommonParams(Context context) {
        // A new map is made on each call, so callers may add or overwrite keys freely; the three
        // groups use distinct keys, so their order changes no value.
        final Map<String, String> map = new HashMap<>();

        putAppParams(context, map);
        putDeviceParams(context, map);
        putUserParams(map);

        return map;
    }

    static void init(final Context context, final ApiCallback callback) {
        // Posts the common parameters and expects a reply with a "device" object holding an
        // integer "id"; a reply without it goes to callback.onError instead.
        Map<String, String> params = BuzzScreenApi.buildCommonParams(context);

        Logger.debug("BuzzScreenApi", "[init] request params:" + params.toString());
        ApiRequestQueue.add(BuzzJsonRequest.createRequest(Request.Method.POST,
                BuzzScreenApi.buildUrl("init/"), null, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int deviceId = response.getJSONObject("device").getInt("id");
                            Logger.debug("BuzzScreenApi", "[init] device id:" + Integer.toString(deviceId));
                            // The id is stored before the content config is pulled, so the config
                            // request's common parameters already carry the new id and
                            // BaseApiInterface.isDisabled turns false.
                            BuzzScreen.getInstance().getUserProfile().setDeviceId(deviceId);

                            // callback.onComplete is reached only through this step. The step
                            // calls onComplete at once when the config was already pulled, and
                            // otherwise on the pull's success, parse-failure and request-failure
                            // paths alike; its onSuccess and onError are ignored here.
                            ContentChannelManager.pullContentConfigIfNeeded(context, new ContentChannelManager.ContentConfigCallback() {
                                @Override
                                public void onComplete() {
                                    if (callback != null) callback.onComplete();
                                }

                                @Override
                                public void onSuccess(JSONObject jsonObject) {
                                }

                                @Override
                                public void onError() {
                                }
                            });
                        } catch (JSONException e) {
                            if (callback != null) callback.onError();
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) callback.onError();
                        error.printStackTrace();
                    }
                })
        );
    }

    /**
     * Without a network connection the listener gets onFail(999) at once and no request is queued.
     * Otherwise a reply whose "code" is 200 calls logout and then onSuccess, while any other code,
     * a parse error or a request error gives onFail(9010).
     */
    static void deleteUser(final Context context, final BuzzScreen.ApiCallListener listener) {
        Map<String, String> params = BuzzScreenApi.buildCommonParams(context);

        Logger.debug("BuzzScreenApi", "[deleteUser] request params:" + params.toString());

        if (!Utils.isNetworkConnected(context)) {
            if (listener != null) listener.onFail(999);
        } else {
            ApiRequestQueue.add(BuzzJsonRequest.createRequest(Request.Method.POST,
                    BuzzScreenApi.buildUrl("delete_device/"), null, params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (response.getInt("code") == 200) {
                                    BuzzScreen.getInstance().logout();

                                    if (listener != null) listener.onSuccess();
                                } else {
                                    if (listener != null)
                                        listener.onFail(9010);
                                }
                            } catch (Exception e) {
                                if (listener != null)
                                    listener.onFail(9010);
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (listener != null)
                                listener.onFail(9010);
                            error.printStackTrace();
                        }
                    })
            );
        }
    }

    /**
     * Runs at most once per update period and returns early while the current timestamp is below
     * the last request time plus the period; the period defaults to 86400 when none is stored. For
     * example, a last time of 1000 and a period of 86400 skip every call until the timestamp
     * reaches 87400.
     */
    static void requestInstalledAppUpdate(final Context context) {
        // Check whether it's time to update installed app info
        if (Utils.getCurrentTimestamp() < Preferences.getInt(
                "installed_app_update_last_request_time", 0)
                +
                Preferences.getInt("installed_app_update_period",
                        86400)) {
            return;
        } else {
            // The request time is saved before anything is built or sent, so an empty app list or
            // a failed request still waits a full period before the next try.
            Preferences.putInt("installed_app_update_last_request_time",
                    Utils.getCurrentTimestamp());
        }

        // The installed-apps string is built and the request queued on a new thread, so this
        // method returns before either happens.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                String installedApps = Utils.makeInstalledAppsString(context);

                // Only ifa, unit_id and the app list are sent here, without the common parameters,
                // and nothing is sent when the list string is empty.
                if (!TextUtils.isEmpty(installedApps)) {
                    map.put("ifa", AdvertisingId.getAdId());
                    map.put("unit_id", BuzzScreen.getInstance().getUnitId());
                    map.put("installed_apps", installedApps);

                    ApiRequestQueue.add(BuzzJsonRequest.createRequest(Request.Method.POST,
                            buildUrl("update_installed_apps/"), null, map,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        // The server sets the next waiting period through
                                        // "update_period"; a reply without it keeps the old period
                                        // and only prints the exception.
                                        int updatePeriod = response.getInt("update_period");

                                        Preferences.putInt("installed_app_update_period",
                                                updatePeriod);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                }
                            })
                    );
                }
            }
        }).start();
    }

    /**
     * Posts the common parameters plus event_name; success or failure is only logged and never
     * reaches the caller.
     */
    static void callSimpleEvent(final Context context, String event) {
        Map<String, String> params = BuzzScreenApi.buildCommonParams(context);
        params.put("event_name", event);

        Logger.debug("BuzzScreenApi", "[callSimpleEvent] request params:" + params.toString());

        ApiRequestQueue.add(BuzzJsonRequest.createRequest(Request.Method.POST,
                BuzzScreenApi.buildUrl("event/"), null, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.debug("BuzzScreenApi", "[callSimpleEvent] success");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.debug("BuzzScreenApi", "[callSimpleEvent] error");
                    }
                })
        );
    }

    /**
     * Sends a GET with the stored channel ids in "ids". callback.onComplete always comes before
     * onSuccess or onError, so a caller that parses the reply in onSuccess has already seen
     * onComplete by the time it reports a parse error.
     */
    static void requestGetChannels(final Context context, String channelIds, final ContentChannelManager.ContentConfigCallback callback) {
        Map<String, String> params = BuzzScreenApi.buildCommonParams(context);
        params.put("ids", channelIds);
        Logger.debug("BuzzScreenApi", "[requestGetChannels] GET request params:" + params.toString());

        ApiRequestQueue.add(BuzzJsonRequest.createRequest(Request.Method.GET,
                BuzzScreenApi.buildUrl("content/channels/"), null, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (callback != null) {
                            callback.onComplete();
                            callback.onSuccess(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.onComplete();
                            callback.onError();
                        }
                    }
                }));
    }

    /**
     * GETs the content configuration. When "status" is "success", each ConfigKey's field is parsed
     * as a JSON object, and its "unfollow" value is merged into the stored filter by
     * ContentChannelManager.updateFilteredChannels.
     */
    static void pullContentConfig(final Context context, final ContentChannelManager.ContentConfigCallback callback) {
        Map<String, String> params = BuzzScreenApi.buildCommonParams(context);
        Logger.debug("BuzzScreenApi", "[contentConfig] GET request params:" + params.toString());

        ApiRequestQueue.add(BuzzJsonRequest.createRequest(Request.Method.GET,
                BuzzScreenApi.buildUrl("content/config/"), null, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Logger.debug("BuzzScreenApi", "pullContentConfig onResponse : " + response.toString());
                            String status = response.optString("status");
                            if (status.equals("success")) {
                                for (ContentChannelManager.ConfigKey key : ContentChannelManager.ConfigKey.values()) {
                                    // optString gives the field as text whether the server sent a
                                    // nested object or a JSON string, and that text is then parsed
                                    // as an object.
                                    String valueJson = response.optString(key.toString());
                                    // A missing or empty field leaves that key's stored filter
                                    // untouched.
                                    if (!Utils.isNotEmpty(valueJson)) {
                                        continue;
                                    }
                                    JSONObject value = new JSONObject(valueJson);
                                    String unfollow = value.optString("unfollow");
                                    ContentChannelManager.updateFilteredChannels(context, key, unfollow);
                                }
                            }

                            // The pulled flag is set after any reply that reaches this listener,
                            // even when the status is not "success", so pullContentConfigIfNeeded
                            // will not ask again. The parse-failure branch sets it too, and only a
                            // request error leaves it unset so a later call retries.
                            ContentChannelManager.setConfigFlag(context, "pulled_content_config", true);

                            if (callback != null) {
                                callback.onComplete();
                                callback.onSuccess(response);
                            }
                        } catch (JSONException e) {
                            ContentChannelManager.setConfigFlag(context, "pulled_content_config", true);
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onComplete();
                                callback.onError();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.debug("BuzzScreenApi", "pullContentConfig fail");
                        if (callback != null) {
                            callback.onComplete();
                            callback.onError();
                        }
                    }
                }));
    }

    /**
     * Posts the stored filter for configKey with "type" set to the key's name and "config" set to
     * a JSON object holding it under "unfollow", e.g. type "channel" and config
     * {"unfollow":"5,7"}. The value is read from Preferences when this runs, so callers must store
     * the new list first.
     */
    static void postContentConfig(final Context context, ContentChannelManager.ConfigKey configKey, final ContentChannelManager.ContentConfigCallback callback) {
        Map<String, String> params = BuzzScreenApi.buildCommonParams(context);
        params.put("type", configKey.toString());

        JSONObject parameters = new JSONObject();
        try {
            parameters.put("unfollow", ContentChannelManager.getFilterValue(configKey));
            params.put("config", parameters.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            // If the JSON cannot be built, nothing is sent and the callback is not called.
            return;
        }

        Logger.debug("BuzzScreenApi", "[contentConfig] POST request params:" + params.toString());

        ApiRequestQueue.add(BuzzJsonRequest.createRequest(Request.Method.POST,
                BuzzScreenApi.buildUrl("content/config/"), null, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (callback != null) {
                            callback.onComplete();
                            callback.onSuccess(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.onComplete();
                            callback.onError();
                        }
                        error.printStackTrace();
                    }
                }));
    }

    /**
     * Category and channel name are sent only for non-ad campaigns; an ad sends is_ad "true"
     * without them.
     */
    static void reportCampaign(final Context context, final Campaign campaign, final CampaignReport.ReportReason reportReason) {
        Map<String, String> params = BuzzScreenApi.buildCommonParams(context);
        if (!campaign.isAd()) {
            params.put("category", campaign.getCategory());
            params.put("channel_name", campaign.getChannelName());
        }
        params.put("is_ad", Boolean.toString(campaign.isAd()));
        params.put("is_external", Boolean.toString(campaign.isExternal()));
        params.put("campaign_id", Integer.toString(campaign.getId()));
        params.put("campaign_name", campaign.getName());
        params.put("report_reason", Integer.toString(reportReason.getId()));

        // Add creative extra data
        Map<String, String> creativeExtraMap = campaign.getCreativeExtraData();
        // Creative extra data is added last, so any of its keys replaces a common or report value
        // with the same name.
        if (creativeExtraMap != null) {
            params.putAll(creativeExtraMap);
        }

        Logger.debug("BuzzScreenApi", "[reportCampaign] request params:" + params.toString());
        // Replies and errors are both ignored, so the caller gets no result.
        ApiRequestQueue.add(BuzzJsonRequest.createRequest(Request.Method.POST,
                BuzzScreenApi.buildUrl("report_campaign/"), null, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                })
        );
    }
}
