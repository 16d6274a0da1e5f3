/*
 * Keeps a pool of campaigns keyed by id and keeps it in step with a remote allocation service.
 * pull() sends the request. handleResponse() applies the settings, merges each campaign that
 * passes targeting and filtering, and then drops any auto-removable campaign the response no
 * longer lists. A repeating timer, started once a response is applied, pulls again on each tick
 * while the screen is off. The last response applied whole is saved, so start() can replay it
 * before any network call. Rewards come from each campaign's point values, limited by a persisted
 * impression counter and by a set of ids already rewarded in the current slot.
 */
package com.zenvitec.locker;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its onTick() is driven by periodicTaskManager, whose period comes from the request_period
 * setting of each applied response.
 */
class CampaignPool implements RepeatingTimer.TickListener {

    private static final String TAG = CampaignPool.class.getName();

    private SparseArray<BuzzCampaign> campaigns = new SparseArray<BuzzCampaign>();
    /**
     * Ids already rewarded in the current slot; once an id is here, getReward and getClickReward
     * give no landing, unlock or base points for it.
     */
    private HashSet<Integer> shownCampaignIds;
    private CampaignSorter campaignSorter = new CampaignSorter();
    /**
     * Zero until the first pull passes its guards, which is how pull() knows to register the
     * browser value providers just once.
     */
    private int lastPullTimestamp = 0;
    private String lastRequestId;
    private PoolSettings poolSettings = new PoolSettings();
    private Context context;
    /**
     * Rewarded impressions since the last base init, mirrored to PoolPreferences on every change
     * so it survives a restart.
     */
    private int impressionCount = 0;
    private RequestInterface requestInterface;
    /**
     * Token sent back as the cache parameter; it is replaced by every response that handleResponse
     * gets past the error check.
     */
    private String cacheToken = "";
    private RepeatingTimer periodicTaskManager = new RepeatingTimer();
    private EventListener eventListener;
    private ImpressionStore campaignStorage;
    private AttributionStore attributionStore;
    private ApiInterface pullApi;
    private ApiInterface impressionApi;
    private BuzzCampaign.InstanceGenerator instanceGenerator;
    /**
     * Snapshot of the last getDisplayCampaigns() result, so a campaign can still be found by id
     * after it has left campaigns.
     */
    private SparseArray<BuzzCampaign> displayedCampaigns = new SparseArray<BuzzCampaign>();
    /**
     * Set by stop() and cleared by start(); pull callbacks that arrive while it is set do nothing.
     */
    private boolean stopped = false;
    private ValueCache browserCache = new ValueCache();
    private HashSet<Integer> unavailableCampaignIds = new HashSet<Integer>();

    public interface EventListener {
        void onCampaignSettingsUpdated(JSONObject settings) throws JSONException;
    }

    CampaignPool(Context context) {
        this.lastRequestId = "";
        this.context = context;
        periodicTaskManager.setListener(this);

        campaignStorage = new ImpressionStore(context);
        attributionStore = new AttributionStore(context);

        // The saved count is kept only while the current base init period is still running. For
        // example, with base init at 1000 and a period of 3600, a start at 4000 restores the
        // count, while a start at 5000 resets it and stamps 5000 as the new base time.
        if (PoolPreferences.getLastBaseInitTime() > 0 &&
                Utils.getCurrentTimestamp() < PoolPreferences.getLastBaseInitTime() + PoolPreferences.getBaseInitPeriod()
                ) {
            impressionCount = PoolPreferences.getImpressionCount();
        } else {
            resetImpressions();
        }

        String shownIds = PoolPreferences.getShownIds();
        shownCampaignIds = new HashSet<Integer>();
        if (shownIds.length() > 0) {
            String[] tokens = shownIds.split(":");
            // Saved shown ids have the form slot:id,id,… and are kept only if their slot is the
            // current one. For example, "123:4,5," in slot 123 gives {4, 5}, and the trailing
            // empty token is skipped. Any other slot leaves the set empty.
            if (tokens[0].equals(Integer.toString(Utils.getSlotTime(0)))) {
                String[] temp = tokens[1].split(",");
                for (String t : temp) {
                    if (t.length() > 0) {
                        shownCampaignIds.add(Integer.parseInt(t));
                    }
                }
            }
        }
    }

    void setRequestInterface(RequestInterface requestInterface) {
        this.requestInterface = requestInterface;
    }

    void setPullApi(ApiInterface pullApi) {
        this.pullApi = pullApi;
    }

    void setImpressionApi(ApiInterface impressionApi) {
        this.impressionApi = impressionApi;
    }

    void start() {
        Logger.debug(TAG, "start");

        stopped = false;

        // Replaying the cached allocation fills the pool and starts the timer without waiting for
        // the network.
        JSONObject cachedAllocData = AllocCache.loadCache();
        if (cachedAllocData != null) {
            handleResponse(cachedAllocData);
        }
    }

    void stop() {
        Logger.debug(TAG, "stop");
        stopped = true;
        stopPeriodicTask();
        cancelPendingRequests();
        // An empty skip list means every campaign flagged for automatic removal is destroyed and
        // dropped.
        removeOldCampaigns(new HashSet<Integer>());
    }

    void pull(Map<String, String> extraParams) {
        Logger.debug(TAG, "[pull] called");

        int curTime = Utils.getCurrentTimestamp();
        // When the API is forced, the disabled, throttle and request-trigger checks are all
        // skipped, but the network check below still applies.
        boolean shouldRequestAlways = pullApi.isForceEnabled();
        if (!shouldRequestAlways) {
            if (pullApi.isDisabled()) {
                Logger.debug(TAG, "[pull] disabled");
                return;
            }
            // Hard throttle: a pull within five timestamp units of the previous one is dropped.
            if (curTime < lastPullTimestamp + 5) {
                Logger.debug(TAG, "[pull] too short time");
                return;
            }
            // When campaigns are already held and request_trigger is positive, pulls inside that
            // window are skipped. The API is still told of a success, as if the request had run.
            if (campaigns.size() > 0
                    && poolSettings.getRequestTrigger() > 0
                    && curTime < lastPullTimestamp + poolSettings.getRequestTrigger()) {
                Logger.debug(TAG, "[pull] not now");
                pullApi.onResponseSuccess();
                return;
            }
        }
        if (!Utils.isNetworkConnected(context)) {
            Logger.debug(TAG, "[pull] network is not connected.");
            return;
        }

        if (lastPullTimestamp == 0) {
            registerBrowserProviders();
        }

        // Set before the request is sent, so a pull that fails still counts toward both throttles.
        lastPullTimestamp = curTime;

        String url = pullApi.getUrl();
        Map<String, String> params = pullApi.getParams(null);
        params.put("timezone", TimeZone.getDefault().getID());
        if (cacheToken != null && cacheToken.length() > 0) {
            params.put("cache", cacheToken);
        }
        // The cached value is split so that its first three characters go into mcc and the rest
        // into mnc. For example, "310260" gives mcc 310 and mnc 260.
        String mccMnc = browserCache.get("mcc_mnc");
        if (!mccMnc.isEmpty()) {
            params.put("mcc", mccMnc.substring(0, 3));
            params.put("mnc", mccMnc.substring(3));
        }
        params.put("network_type", Utils.getNetworkType(context));
        params.put("default_browser", browserCache.get("default_browser"));
        params.put("installed_browsers", browserCache.get("installed_browsers"));
        // Echoes the request_id of the last response handled, or an empty string before any.
        params.put("last_request_id", lastRequestId);
        if (extraParams != null) {
            params.putAll(extraParams);
        }
        Logger.debug(TAG, params.toString());
        requestInterface.requestApi(
                1, url, params, new ResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
                // Responses that arrive after stop() are dropped, so a stopped pool is neither
                // refilled nor cached.
                if (stopped) {
                    return;
                }

                // Only a response applied whole replaces the cached allocation
                if (handleResponse(response)) {
                    AllocCache.saveCache(response);
                }
                pullApi.onResponseSuccess();
            }

            @Override
            public void onError(int statusCode) {
                if (stopped) {
                    return;
                }

                pullApi.onResponseError();
            }
        },
                true);
    }

    /**
     * Shared by network responses and the cached replay in start(). Any missing required key
     * (settings, campaigns, request_period) stops processing with the exception at that point, and
     * nothing after it is applied. Returns whether the response was applied whole.
     */
    private boolean handleResponse(JSONObject response) {
        try {
            if (response.has("error")) {
                return false;

            }
            Logger.info(TAG, response.toString());

            // These two are assigned before settings is read, so they stick even when a required
            // key further on is missing.
            lastRequestId = response.optString("request_id");
            cacheToken = response.optString("cache");

            JSONObject settings = response.getJSONObject("settings");
            // Settings are applied before the campaigns are merged, so targeting, filtering and
            // limits see the new values.
            applySettings(settings);

            int baseInitPeriod = settings.optInt("base_init_period");
            if (baseInitPeriod > 0) {
                PoolPreferences.setBaseInitPeriod(baseInitPeriod);
            }

            Targeting filter = new Targeting(context);
            JSONArray creativeArray = response.getJSONArray("campaigns");
            // Native ads are appended into the same array as the other campaigns and go through
            // the same targeting and merge.
            JSONArray nativeArray = response.optJSONArray("native_ads");
            if (nativeArray != null) {
                for (int i = 0; i < nativeArray.length(); i++) {
                    creativeArray.put(nativeArray.get(i));
                }
            }

            HashSet<Integer> ids = processCampaigns(creativeArray, filter);

            Logger.debug(TAG, "[addOrUpdateCampaigns] campaigns :" + ids.toString());

            campaignStorage.updateAccessTimes();
            campaignStorage.deleteOldLogs();

            // Only ids that came back ready are kept, so a campaign that merged but was not ready
            // can still be removed here if it is auto-removable.
            removeOldCampaigns(ids);

            // Read last; if this key is missing, the campaigns are already merged but the timer is
            // left as it was and the response is not cached.
            int period = settings.getInt("request_period");
            updatePeriod(period);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the ids of the campaigns that were merged and are ready. It also broadcasts a
     * pool-changed intent, which lists the ids of existing campaigns whose background image URL
     * changed.
     */
    private HashSet<Integer> processCampaigns(JSONArray campaignArray, Targeting filter) {
        HashSet<Integer> ids = new HashSet<Integer>();
        ArrayList<Integer> campaignIds = new ArrayList<Integer>();
        FilterManager filterManager = new FilterManager();
        for (int i = 0; i < campaignArray.length(); i++) {
            // The catches are per element, so one malformed entry only skips itself and the others
            // are still processed.
            try {
                JSONObject json = campaignArray.getJSONObject(i);
                if (!filter.isTargetingSucceeded(json)) {
                    Logger.debug(TAG, String.format("[pull] targeting fail %d", json.getInt("id")));
                    continue;
                }

                BuzzCampaign newCampaign = BuzzCampaign.fromJson(instanceGenerator, json);
                if (filterManager.isFiltered(newCampaign)) {
                    Logger.debug(TAG, String.format("Filtered out : [%d] %s", newCampaign.getId(), newCampaign.getName()));
                    continue;
                }

                BuzzCampaign oldCampaign = campaigns.get(newCampaign.getId());

                // A null image URL is compared as "", so going from no image to no image is not
                // reported as an update.
                if (oldCampaign != null &&
                        !newCampaign.getPresenter().getBackgroundImageUrlOrEmpty().equals(oldCampaign.getPresenter().getBackgroundImageUrlOrEmpty())) {
                    campaignIds.add(newCampaign.getId());
                    Logger.debug(TAG, "creative updated :" + oldCampaign.toString());
                }

                // A null result means the total impression limit was reached. Such an id is left
                // out of ids, even though an existing entry stays in campaigns after updateFrom.
                BuzzCampaign campaign = mergeCampaign(oldCampaign, newCampaign);
                if (campaign != null && campaign.getPresenter().isReady(context)) {
                    ids.add(campaign.getId());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The broadcast goes out even when nothing changed; the updated-ids extra is attached only
        // when the list is non-empty.
        Intent intent = new Intent("com.zenvitec.locker.action.ACTION_CAMPAIGN_POOL_CHANGED");
        if (!campaignIds.isEmpty()) {
            intent.putIntegerArrayListExtra("updated_campaign_ids", campaignIds);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        return ids;
    }

    /**
     * The timer is restarted with period × 1000 only when the period differs from the stored one.
     * Otherwise it is restarted only if it is not running, so each response also revives a timer
     * that has stopped.
     */
    private void updatePeriod(int period) {
        if (period != poolSettings.getPeriod()) {
            Logger.debug(TAG, String.format("[periodicTaskManager] period is updated. %d -> %d", poolSettings.getPeriod(), period));
            poolSettings.setPeriod(period);

            periodicTaskManager.start(period * 1000);
        } else {
            if (!periodicTaskManager.isRunning()) {
                Logger.warn(TAG, "[periodicTaskManager] not running. so restart.");
                periodicTaskManager.start(period * 1000);
            }
        }
    }

    private void stopPeriodicTask() {
        Logger.debug(TAG, "[periodicTaskManager] stop");
        periodicTaskManager.stop();
    }

    private void cancelPendingRequests() {
        Logger.debug(TAG, "stopPendingRequests");
        requestInterface.cancelRequests();
    }

    /**
     * Starts a new base init period at the current time, with the count back at zero.
     */
    void resetImpressions() {
        impressionCount = 0;
        PoolPreferences.setImpressionCount(0);
        PoolPreferences.setLastBaseInitTime(Utils.getCurrentTimestamp());
    }

    boolean hasImpressions() {
        return (impressionCount != 0);
    }

    /**
     * This compares against the base hour limit, while isDailyLimitReached compares against the
     * hour limit. The names do not match the settings they read.
     */
    private boolean isUnderHourLimit() {
        return impressionCount < poolSettings.getBaseHourLimit();
    }

    private void initHourlyImpressions() {
        for (int i = 0; i < campaigns.size(); i++) {
            BuzzCampaign campaign = campaigns.get(campaigns.keyAt(i));
            campaign.initHourlyImps();
        }
    }

    /**
     * Rebuilds displayedCampaigns from the sorter's picks, so ids from an earlier call are
     * dropped.
     */
    ArrayList<BuzzCampaign> getDisplayCampaigns() {
        ArrayList<BuzzCampaign> sorted = campaignSorter.pickCampaigns(campaigns);
        displayedCampaigns.clear();
        for (BuzzCampaign c : sorted) {
            displayedCampaigns.append(c.getId(), c);
        }
        return sorted;
    }

    /**
     * The check is a case-sensitive substring match and returns at the first word found in any
     * sentence. Null or empty sentences are skipped, and without configured words nothing matches.
     */
    public boolean containsFilteringWord(String... sentences) {
        Collection<String> words = poolSettings.getFilteringWords();
        if (sentences == null || sentences.length == 0 || words == null || words.isEmpty()) {
            return false;
        }
        for (String sentence : sentences) {
            if (sentence == null || sentence.isEmpty()) {
                continue;
            }
            for (String word : words) {
                if (sentence.contains(word)) {
                    Logger.debug(TAG, "containsFilteringWords - word : " + word + ", sentence : " + sentence);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fires the campaign's impression URLs and records the impression in ImpressionStore or
     * AttributionStore only when the campaign has a total or a daily limit. A campaign flagged to
     * remove after impression leaves campaigns, but its displayedCampaigns entry stays.
     */
    void trackImpression(BuzzCampaign campaign) {
        campaign.incrementHourlyImps();

        sendTrackingRequests(campaign.getImpressionUrls(), campaign.isUseWebUserAgent());

        if (campaign.hasTotalImpressionLimit()) {
            campaignStorage.recordImpression(campaign.getId());
        }

        if (campaign.hasDailyLimit()) {
            attributionStore.recordImpression(campaign.getId());
        }

        if (campaign.isRemoveAfterImpression()) {
            Logger.debug(TAG, "[impression] removeCampaign:" + campaign.toString());

            deleteCampaign(campaign.getId(), false);
        }
    }

    /**
     * A landing click always reports reward 0 with type "l". Any other click reports the unlock
     * reward from getClickReward with type "u". The check value is computed over that same reward.
     */
    void sendClick(final BuzzCampaign campaign, boolean isLanding, final BuzzLockerManager.OnPointListener listener) {
        if (campaign == null) {
            return;
        }

        int reward = 0;
        String clickType = "l";
        if (!isLanding) {
            reward = getClickReward(campaign);
            clickType = "u";
        }

        String url = impressionApi.getUrl();
        Map<String, String> params = impressionApi.getParams(campaign);
        int baseReward = campaign.getCalculatedBaseReward();
        params.put("reward", Integer.toString(reward));
        params.put("click_campaign_id", Integer.toString(campaign.getId()));
        params.put("click_campaign_type", campaign.getType());
        params.put("click_campaign_name", campaign.getName());
        params.put("click_campaign_owner_id", campaign.getOwnerIdByString());
        params.put("click_campaign_is_media", campaign.getIsMediaByString());
        params.put("click_campaign_extra", campaign.getExtraByJsonString());
        params.put("click_campaign_payload", campaign.getPayload());
        params.put("slot", Integer.toString(Utils.getSlotTime(0)));
        params.put("base_reward", Integer.toString(baseReward));
        params.put("click_type", clickType);
        params.put("check", impressionApi.getCheck(campaign, reward));

        Logger.debug(TAG, "[impression] params:" + params.toString());

        // The impression is recorded before the request is sent, and only if online with a
        // positive reward. From then on the id is shown in this slot and getClickReward returns 0
        // for it.
        if (reward > 0) {
            if (Utils.isNetworkConnected(context)) {
                recordImpression(campaign.getId());
            } else {
                Logger.warn(TAG, "[impression] network is not connected.");
            }
        }

        requestInterface.requestApi(
                1, url, params, new ResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            int receivedPoint = response.getInt("reward_received");

                            Logger.verbose(TAG, String.format("[impression] success reward : %d", receivedPoint));
                            if (receivedPoint > 0 && listener != null) {
                                listener.onReceived(receivedPoint);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        impressionApi.onResponseSuccess();
                    }

                    @Override
                    public void onError(int statusCode) {
                        impressionApi.onResponseError();
                        if (listener != null) {
                            listener.onError();
                        }
                    }
                },
                false
        );
    }

    /**
     * Marks the id as rewarded for this slot and counts one more rewarded impression toward the
     * limits.
     */
    void recordImpression(int campaignId) {
        markShown(campaignId);
        incrementImpressionCount();
    }

    /**
     * Once the count reaches hour_limit, the base reward from getRewardFor drops to zero; the
     * other reward parts are gated by isUnderHourLimit.
     */
    private boolean isDailyLimitReached() {
        return impressionCount >= poolSettings.getHourLimit();
    }

    void incrementImpressionCount() {
        impressionCount++;
        PoolPreferences.setImpressionCount(impressionCount);
    }

    private void clearShownIds() {
        shownCampaignIds.clear();
    }

    void updatePoints(BuzzCampaign campaign) {
        campaign.setDismissed(true);

        Intent intent = new Intent("com.zenvitec.locker.action.ACTION_UPDATE_CAMPAIGN_POINTS");
        intent.putExtra("campaign_id", campaign.getId());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    boolean isShown(int id) {
        return shownCampaignIds.contains(id);
    }

    /**
     * Each new id is persisted with the current slot, so the constructor's slot check discards it
     * once the slot changes.
     */
    void markShown(int id) {
        if (!shownCampaignIds.contains(id)) {
            shownCampaignIds.add(id);
            PoolPreferences.addShownId(Utils.getSlotTime(0), Integer.toString(id));
        }
    }

    int getRewardFor(BuzzCampaign campaign) {
        if (isDailyLimitReached()) {
            return 0;
        }
        return campaign.getBaseReward();
    }

    /**
     * Action points are added unless a push reward is asked for or the campaign is dismissed.
     * Landing points plus the base reward are added only while under the base hour limit and if
     * the id has not been shown this slot. For example, with action 2, landing 3 and base 5, a
     * fresh campaign scores 10, and one already shown scores 2.
     */
    int getReward(BuzzCampaign campaign, boolean shouldPushReward) {
        int reward = 0;
        if (campaign != null) {
            if (shouldPushReward || campaign.isDismissed()) {
                reward += 0;
            } else {
                reward += campaign.getActionReward();
            }

            if (isUnderHourLimit() == false || isShown(campaign.getId())) {
                reward += 0;
            } else {
                reward += campaign.getLandingReward() + getRewardFor(campaign);
            }
        }
        return reward;
    }

    /**
     * Unlock points plus the base reward, or 0 for a null campaign, once the base hour limit is
     * reached, or for an id already shown this slot.
     */
    int getClickReward(BuzzCampaign campaign) {
        if (campaign == null || isUnderHourLimit() == false || isShown(campaign.getId())) {
            return 0;
        }

        return campaign.getUnlockReward() + getRewardFor(campaign);
    }

    /**
     * Ids are collected first and deleted after the loop, because deleting inside the index loop
     * would shift keyAt positions and skip entries. Each removed presenter gets onDestroy().
     */
    private void removeOldCampaigns(HashSet<Integer> skipList) {
        ArrayList<Integer> deleteList = new ArrayList<>();
        for (int i = 0; i < campaigns.size(); i++) {
            int key = campaigns.keyAt(i);
            BuzzCampaign campaign = campaigns.get(key);
            if (!skipList.contains(key) && campaign != null && campaign.isRemoveAutomatically()) {
                deleteList.add(key);
                campaign.getPresenter().onDestroy();
            }
        }
        Logger.debug(TAG, "[removeOldCampaigns] " + deleteList.toString());
        for (Integer id : deleteList) {
            campaigns.delete(id);
        }
    }

    /**
     * getInt and getString throw when hour_limit, request_trigger or a display ratio or page_limit
     * key is missing, which leaves the settings partly applied. base_hour_limit falls back to the
     * hour_limit just set.
     */
    private void applySettings(JSONObject settings) throws JSONException {
        poolSettings.setHourLimit(settings.getInt("hour_limit"));
        poolSettings.setBaseHourLimit(settings.optInt("base_hour_limit", poolSettings.getHourLimit()));
        poolSettings.setRequestTrigger(settings.getInt("request_trigger"));
        campaignSorter.configure(
                settings.getString("first_display_ratio"),
                settings.getString("page_display_ratio"),
                settings.getInt("page_limit"));
        poolSettings.setWebUserAgent(settings.optString("web_ua"));

        String adFilteringWordsString = settings.optString("ad_filtering_words");
        // An empty or missing ad_filtering_words keeps the previous word list.
        if (!adFilteringWordsString.isEmpty()) {
            poolSettings.setFilteringWords(Arrays.asList(adFilteringWordsString.split(",")));
        }

        // The listener sees the settings only after every field above has been applied.
        if (eventListener != null) {
            eventListener.onCampaignSettingsUpdated(settings);
        }
    }

    /**
     * Applies one updated campaign the same way a pull does, but sends no broadcast and does not
     * run removal.
     */
    BuzzCampaign refreshCampaign(BuzzCampaign newCampaign) {
        BuzzCampaign oldCampaign = campaigns.get(newCampaign.getId());
        return mergeCampaign(oldCampaign, newCampaign);
    }

    /**
     * A new campaign is stored only if its total impression limit is not reached. An existing one
     * is updated in place and stays stored even when null is returned because its limit is now
     * reached.
     */
    BuzzCampaign mergeCampaign(BuzzCampaign oldCampaign, BuzzCampaign newCampaign) {
        if (oldCampaign == null) {
            if (newCampaign.isTotalImpressionLimitReached()) {
                Logger.debug(TAG, "[reachedTipu] add fail " + newCampaign.toString());
                return null;
            } else {
                campaigns.put(newCampaign.getId(), newCampaign);
                return newCampaign;
            }
        } else {
            oldCampaign.updateFrom(newCampaign);
            if (oldCampaign.isTotalImpressionLimitReached()) {
                Logger.debug(TAG, "[reachedTipu] update fail " + newCampaign.toString());
                return null;
            } else {
                return oldCampaign;
            }
        }
    }

    /**
     * With the web user agent flag, each request carries a User-Agent header set to the web_ua
     * setting; otherwise the headers are null. Responses and errors are ignored.
     */
    private void sendTrackingRequests(ArrayList<String> urls, boolean shouldUseWebUserAgent) {
        Map<String, String> headers = null;
        if (shouldUseWebUserAgent) {
            headers = new HashMap<String, String>();
            headers.put("User-Agent", poolSettings.getWebUserAgent());
            Logger.debug("Use Custom userAgent", poolSettings.getWebUserAgent());
        }
        for (String url : urls) {
            Logger.debug(TAG, "[tracking] " + url);
            requestInterface.requestTracking(url, headers, null,
                    new ResponseListener() {
                        @Override
                        public void onSuccess(JSONObject response) {
                        }

                        @Override
                        public void onError(int statusCode) {
                        }
                    });
        }
    }

    /**
     * Clears the in-memory shown ids and the hourly counts, so campaigns can earn landing and
     * unlock points again.
     */
    void initHourly() {
        Logger.debug(TAG, "initHourly");
        initHourlyImpressions();
        clearShownIds();
    }

    BuzzCampaign getDisplayedCampaign(int id) {
        return displayedCampaigns.get(id);
    }

    void sendImpressionTracking(BuzzCampaign campaign) {
        sendTrackingRequests(campaign.getClickBeacons(), campaign.isUseWebUserAgent());
    }

    void deleteCampaign(int campaignId, boolean shouldRemoveDisplayedCampaign) {
        // When the flag is set, the id has to be in displayedCampaigns, because get() is
        // dereferenced without a null check.
        if (shouldRemoveDisplayedCampaign) {
            displayedCampaigns.get(campaignId).getPresenter().onDestroy();
            displayedCampaigns.delete(campaignId);
        }
        campaigns.delete(campaignId);
    }

    /**
     * Marks a campaign as unavailable, or as available again when the flag is false.
     */
    void setUnavailable(int campaignId, boolean unavailable) {
        if (unavailable) {
            unavailableCampaignIds.add(campaignId);
        } else {
            unavailableCampaignIds.remove(campaignId);
        }
    }

    void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public void onTick() {
        Logger.debug(TAG, "onPeriodicTaskRun");
        // Periodic pulls run only while the screen is off; a tick with the screen on is skipped
        // rather than queued.
        if (Utils.isScreenOn(context)) {
            return;
        }

        pull(null);
    }

    void onDisplayFirst(BuzzCampaign campaign) {
        Logger.debug(TAG, "onDisplayFirst");

        campaignSorter.recordResult(campaign.isAd());
    }

    void setInstanceGenerator(BuzzCampaign.InstanceGenerator instanceGenerator) {
        this.instanceGenerator = instanceGenerator;
    }

    BuzzCampaign createCampaign(Context context) {
        return BuzzCampaign.createEmpty(instanceGenerator, context);
    }

    int getCampaignCount() {
        return campaigns.size();
    }

    ImpressionStore getCampaignStorage() {
        return campaignStorage;
    }

    AttributionStore getAttributionStore() {
        return attributionStore;
    }

    /**
     * Registers the lazily computed values that pull() reads: installed browsers joined by commas,
     * the default browser, and the mcc+mnc string. Each value is given its own lifetime.
     */
    private void registerBrowserProviders() {
        browserCache.put("installed_browsers", new ValueCache.CachedValue(
                new ValueCache.CachedValue.ValueProvider() {
                    @Override
                    public String provide() {
                        return TextUtils.join(",", Utils.getBrowserPackages(context));
                    }
                },
                21600
        ));

        browserCache.put("default_browser", new ValueCache.CachedValue(
                new ValueCache.CachedValue.ValueProvider() {
                    @Override
                    public String provide() {
                        return Utils.getDefaultBrowserPackage(context);
                    }
                },
                21600
        ));

        browserCache.put("mcc_mnc", new ValueCache.CachedValue(
                new ValueCache.CachedValue.ValueProvider() {
                    @Override
                    public String provide() {
                        return Utils.getMccMnc(context);
                    }
                },
                43200
        ));
    }

}
