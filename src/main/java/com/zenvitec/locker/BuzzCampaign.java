/*
 * Models one lock-screen campaign as server-defined data in a BaseInfo plus a CampaignPresenter,
 * both built by fromJson from one JSON object or by createEmpty as a placeholder. An optional
 * InstanceGenerator can construct a subclass in place of the plain BuzzCampaign. isActiveAt
 * decides eligibility from the start and end times, the allowed hours of day, and the hourly,
 * daily and total impression limits, then asks the presenter. The hourly count lives on this
 * instance, while the daily count, the total count and the computed rewards are read through the
 * BuzzLocker singleton's CampaignPool, so BuzzLocker.init must run before those calls. Equality
 * and hashing use only the campaign id, and natural ordering uses the first display priority.
 */
package com.zenvitec.locker;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuzzCampaign implements Comparable<BuzzCampaign> {

    static final String CLASS_NAME = BuzzCampaign.class.getName();

    /**
     * Display type codes compared against BaseInfo.displayType; "A" satisfies both
     * isDisplayTypeAllOrFirst and isDisplayTypeAllOrRolling, while "F" and "R" each satisfy only
     * one of them.
     */
    protected static final String DISPLAY_TYPE_FIRST = "F";
    protected static final String DISPLAY_TYPE_ALL = "A";
    protected static final String DISPLAY_TYPE_ROLLING = "R";

    /**
     * BaseInfo defaults landingType to LANDING_BROWSER, but the full constructor overwrites it,
     * and fromJson passes optString("landing_type"), which gives an empty string when the key is
     * absent.
     */
    public static final String LANDING_OVERLAY = "overlay";
    public static final String LANDING_CARDVIEW = "cardview";
    public static final String LANDING_BROWSER = "browser";

    /**
     * updateFrom swaps this reference wholesale, while presenter keeps its identity and has new
     * values copied into it.
     */
    private BaseInfo baseInfo;
    private CampaignPresenter presenter;

    /**
     * When a non-null generator is passed to fromJson or createEmpty, it builds the instance from
     * the parsed BaseInfo and presenter; with null, a plain BuzzCampaign is created.
     */
    public interface InstanceGenerator {
        BuzzCampaign generate(BaseInfo baseInfo, CampaignPresenter presenter);
    }

    /**
     * Package-private fields are read directly by BuzzCampaign; startedAt and endedAt are epoch
     * seconds, as isActiveAt compares them against the Calendar time divided by 1000, and a limit
     * of 0 or less means no limit.
     */
    public static class BaseInfo {

        int campaignId;
        String name = "";
        boolean ad;
        String type = "";
        int landingReward;
        int unlockReward;
        int actionReward;
        int baseReward;
        int firstDisplayWeight;
        int firstDisplayPriority;
        int startedAt;
        int endedAt;
        /**
         * Filled only by the full constructor from the slot string; while it is empty, isActiveAt
         * returns false for every hour.
         */
        private HashSet<Integer> allowedHours = new HashSet<>();
        int ipu; // hourly impression limit
        int tipu; // total impression limit
        int dipu; // daily impression limit
        String linkType = "";
        String cpiType = "";
        String displayType = "";
        String clickUrl = "";
        ArrayList<String> clickBeacons = new ArrayList<>();
        ArrayList<String> impressionUrls = new ArrayList<>();
        /**
         * Printed by toString when non-empty and serialised by getExtraByJsonString; the
         * constructor stores the caller's map object itself.
         */
        Map<String, String> extra = new HashMap<>();
        int ownerId;
        boolean media;
        String redirectUrl = "";
        String payload = "";
        boolean useWebUserAgent;
        /**
         * Stays null for a BaseInfo made with the no-argument constructor, so getExtraParams
         * returns null for campaigns from createEmpty.
         */
        Bundle extraParams;
        String landingType = LANDING_BROWSER;
        String preferredBrowser;
        String category = "";
        int channelId;
        String channelName = "";
        boolean removeAfterImpression;

        /**
         * Used by createEmpty; ids, rewards and limits are 0, strings are empty and allowedHours
         * is empty, so such a campaign is never active.
         */
        BaseInfo() {
        }

        public BaseInfo(int campaignId, String name, boolean isAd, String type, int landingReward, int unlockReward, int actionReward,
                               int baseReward, int firstDisplayWeight, int firstDisplayPriority, int startedAt, int endedAt,
                               String slot, int ipu, int tipu, int dipu, String linkType, String cpiType, String displayType, String clickUrl,
                        ArrayList<String> clickBeacons, ArrayList<String> impressionUrls, Map<String, String> extra, int ownerId, boolean isMedia,
                        String redirectUrl, String payload, boolean useWebUserAgent, Bundle extraParams,
                        String landingType, String preferredBrowser, String category, int channelId, String channelName, boolean removeAfterImpression) {
            this.campaignId = campaignId;
            this.name = name;
            this.ad = isAd;
            this.type = type;
            this.landingReward = landingReward;
            this.unlockReward = unlockReward;
            this.actionReward = actionReward;
            this.baseReward = baseReward;
            this.firstDisplayWeight = firstDisplayWeight;
            this.firstDisplayPriority = firstDisplayPriority;
            this.startedAt = startedAt;
            this.endedAt = endedAt;
            // Slot is a comma-separated list of hours, and empty pieces are skipped, so "9,10,,23"
            // gives {9, 10, 23} and "" gives an empty set; a piece with a space or a non-digit,
            // such as " 10", makes Integer.parseInt throw NumberFormatException.
            for (String hour : slot.split(",")) {
                if (hour.length() > 0) {
                    allowedHours.add(Integer.parseInt(hour));
                }
            }
            this.ipu = ipu;
            this.tipu = tipu;
            this.dipu = dipu;
            this.linkType = linkType;
            this.cpiType = cpiType;
            this.displayType = displayType;
            this.clickUrl = clickUrl;
            this.clickBeacons = clickBeacons;
            this.impressionUrls = impressionUrls;
            this.extra = extra;
            this.ownerId = ownerId;
            this.media = isMedia;
            this.redirectUrl = redirectUrl;
            this.payload = payload;
            this.useWebUserAgent = useWebUserAgent;
            this.extraParams = extraParams;
            this.landingType = landingType;
            this.preferredBrowser = preferredBrowser;
            this.category = category;
            this.channelId = channelId;
            this.channelName = channelName;
            this.removeAfterImpression = removeAfterImpression;
        }
    }

    /**
     * Keys read with getInt, getString or getBoolean are required and throw JSONException when
     * missing or of the wrong type: id, name, is_ad, type, the four reward keys, both
     * first_display keys, started_at, ended_at and display_type; keys read with opt fall back to
     * 0, false or an empty string.
     */
    static BuzzCampaign fromJson(InstanceGenerator instanceGenerator, JSONObject campaignJson) throws JSONException{
        ArrayList<String> clickBeacons = new ArrayList<>();
        // Array entries are read with optString, so non-string elements are stored as their text
        // form; a key that is present but not an array throws JSONException from getJSONArray.
        if (campaignJson.has("click_beacons")) {
            JSONArray clickBeaconJson = campaignJson.getJSONArray("click_beacons");
            for (int i = 0; i < clickBeaconJson.length(); i++) {
                clickBeacons.add(clickBeaconJson.optString(i));
            }
        }

        ArrayList<String> impressionUrls = new ArrayList<>();
        if (campaignJson.has("impression_urls")) {
            JSONArray impressionUrlJson = campaignJson.getJSONArray("impression_urls");
            for (int i = 0; i < impressionUrlJson.length(); i++) {
                impressionUrls.add(impressionUrlJson.optString(i));
            }
        }

        Map<String, String> extras = new HashMap<>();
        // Every value in the extra object is flattened to its string form, so {"a":1} is stored as
        // a=“1”.
        if (campaignJson.has("extra")) {
            JSONObject extraJson = campaignJson.getJSONObject("extra");
            Iterator<String> keys = extraJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                extras.put(key, extraJson.optString(key));
            }
        }

        int channelId = 0;
        String channelName = "";
        // The channel object is optional; without it, channelId stays 0 and channelName stays
        // empty.
        JSONObject channel = campaignJson.optJSONObject("channel");
        if (channel != null) {
            channelId = channel.optInt("id");
            channelName = channel.optString("name");
        }

        // Defaults when the keys are absent are clean_mode -1, source_url "" and fix_cardview
        // false.
        Bundle extraParams = new Bundle();
        extraParams.putInt("clean_mode", campaignJson.optInt("clean_mode", -1));
        extraParams.putString("source_url", campaignJson.optString("source_url", ""));
        extraParams.putBoolean("fix_cardview", campaignJson.optBoolean("fix_cardview", false));

        BaseInfo baseInfo = new BaseInfo(campaignJson.getInt("id"), campaignJson.getString("name"),
                campaignJson.getBoolean("is_ad"), campaignJson.getString("type"), campaignJson.getInt("landing_reward"),
                campaignJson.getInt("unlock_reward"), campaignJson.getInt("action_reward"), campaignJson.getInt("base_reward"),
                campaignJson.getInt("first_display_weight"), campaignJson.getInt("first_display_priority"),
                campaignJson.getInt("started_at"), campaignJson.getInt("ended_at"), campaignJson.optString("slot"),
                campaignJson.optInt("ipu"), campaignJson.optInt("tipu"), campaignJson.optInt("dipu"),
                campaignJson.optString("link_type"), campaignJson.optString("cpi_type"), campaignJson.getString("display_type"),
                campaignJson.optString("click_url"), clickBeacons, impressionUrls, extras, campaignJson.optInt("owner_id"),
                campaignJson.optBoolean("is_media", false), campaignJson.optString("redirect_url"), campaignJson.optString("payload"),
                campaignJson.optBoolean("use_web_ua", false), extraParams, campaignJson.optString("landing_type"),
                campaignJson.optString("preferred_browser"), campaignJson.optString("category"), channelId, channelName,
                campaignJson.optBoolean("remove_after_impression", false));
        // The presenter is built from the same JSON before the instance is created, so both the
        // generator and the default path receive it.
        CampaignPresenter presenter = CampaignPresenterFactory.create(campaignJson);
        if (instanceGenerator == null) {
            return new BuzzCampaign(baseInfo, presenter);
        } else {
            return instanceGenerator.generate(baseInfo, presenter);
        }
    }

    CampaignPresenter getPresenter() {
        return presenter;
    }

    /**
     * Comes from the presenter's display URL, not from BaseInfo.
     */
    public String getAdchoiceUrl() {
        return this.presenter.getDisplayUrl();
    }

    public String getLinkType() {
        return baseInfo.linkType;
    }

    public String getCpiType() {
        return baseInfo.cpiType;
    }

    /**
     * Counts impressions in memory for this instance only; incrementHourlyImps raises it,
     * initHourlyImps resets it, and updateFrom leaves it untouched, so the count survives a data
     * refresh.
     */
    private int hourlyImpressions = 0;
    /**
     * Defaults to true and is changed only through the public setter.
     */
    private boolean removeAutomatically = true;

    private boolean dismissed = false;

    protected BuzzCampaign(BaseInfo baseInfo, CampaignPresenter presenter) {
        this.baseInfo = baseInfo;
        this.presenter = presenter;
    }

    /**
     * Builds a placeholder from a default BaseInfo and a presenter created from null JSON, through
     * the generator when one is given.
     */
    static BuzzCampaign createEmpty(InstanceGenerator instanceGenerator, Context context) {
        BaseInfo baseInfo = new BaseInfo();
        CampaignPresenter presenter = CampaignPresenterFactory.create(null);
        if (instanceGenerator == null) {
            return new BuzzCampaign(baseInfo, presenter);
        } else {
            return instanceGenerator.generate(baseInfo, presenter);
        }
    }

    /**
     * Afterwards this campaign and data share one BaseInfo object, while the presenter is updated
     * in place; the hourly count, removeAutomatically and dismissed are kept.
     */
    void updateFrom(BuzzCampaign data) {
        baseInfo = data.baseInfo;
        presenter.copyFrom(data.presenter);
    }

    void incrementHourlyImps() {
        hourlyImpressions++;
    }

    /**
     * Both time bounds are inclusive: with startedAt 1000 and endedAt 2000, epoch 2000 passes and
     * 2001 fails. The hour comes from the Calendar's own time zone. Evaluation short-circuits, so
     * the pool-backed total and daily counts are queried only after the earlier checks pass, and
     * the presenter is asked last.
     */
    boolean isActiveAt(Calendar cal) {
        int epoch = (int) (cal.getTimeInMillis() / 1000);
        return epoch >= baseInfo.startedAt
                && epoch <= baseInfo.endedAt
                && !isHourlyLimitReached()
                && !isTotalImpressionLimitReached()
                && !isDailyLimitReached()
                && baseInfo.allowedHours.contains(cal.get(Calendar.HOUR_OF_DAY))
                && this.presenter.isVisibleAt(epoch);
    }

    /**
     * With tipu 5, the limit is reached once the stored total reaches 5; with tipu 0, it is never
     * reached.
     */
    boolean isTotalImpressionLimitReached() {
        return hasTotalImpressionLimit() && getTotalImpressions() >= baseInfo.tipu;
    }

    boolean isDailyLimitReached() {
        return hasDailyLimit() && getDailyImpressions() >= baseInfo.dipu;
    }

    /**
     * Unlike the total and daily checks, this one reads only the in-memory counter of this
     * instance.
     */
    boolean isHourlyLimitReached() {
        return hasHourlyLimit() && hourlyImpressions >= baseInfo.ipu;
    }

    protected void initHourlyImps() {
        hourlyImpressions = 0;
    }

    public String getType() {
        return baseInfo.type;
    }

    int getLandingReward() {
        return baseInfo.landingReward;
    }

    int getUnlockReward() {
        return baseInfo.unlockReward;
    }

    int getBaseReward() {
        return baseInfo.baseReward;
    }

    /**
     * Asks the campaign pool to compute the reward, unlike getBaseReward, which returns the raw
     * value from BaseInfo.
     */
    public int getCalculatedBaseReward() {
        return BuzzLocker.getInstance().getCampaignPool().getRewardFor(this);
    }

    int getFirstDisplayWeight() {
        return baseInfo.firstDisplayWeight;
    }

    int getFirstDisplayPriority() {
        return baseInfo.firstDisplayPriority;
    }

    boolean isDisplayTypeAllOrFirst() {
        return baseInfo.displayType.equals(DISPLAY_TYPE_ALL) || baseInfo.displayType.equals(DISPLAY_TYPE_FIRST);
    }

    boolean isDisplayTypeAllOrRolling() {
        return baseInfo.displayType.equals(DISPLAY_TYPE_ALL) || baseInfo.displayType.equals(DISPLAY_TYPE_ROLLING);
    }

    boolean hasTotalImpressionLimit() {
        return baseInfo.tipu > 0;
    }

    boolean hasDailyLimit() {
        return baseInfo.dipu > 0;
    }

    boolean hasHourlyLimit() {
        return baseInfo.ipu > 0;
    }

    ArrayList<String> getImpressionUrls() {
        return baseInfo.impressionUrls;
    }

    String getClickUrl() {
        // The literal text "null" is treated as having no URL and returned as ""; a real null
        // reference is returned unchanged.
        return (baseInfo.clickUrl != null && baseInfo.clickUrl.equals("null")) ? "" : baseInfo.clickUrl;
    }

    ArrayList<String> getClickBeacons() {
        return baseInfo.clickBeacons;
    }

    /**
     * An ownerId of 42 gives "42", while 0 or a negative value gives "".
     */
    public String getOwnerIdByString() {
        return (baseInfo.ownerId > 0) ? Integer.toString(baseInfo.ownerId) : "";
    }

    /**
     * Serialises the extra map as a JSON object, such as {"k":"v"}.
     */
    public String getExtraByJsonString() {
        return new JSONObject(baseInfo.extra).toString();
    }

    public String getIsMediaByString() {
        return baseInfo.media ? "1" : "0";
    }

    public String getRedirectUrl() {
        return baseInfo.redirectUrl;
    }

    public String getPayload() {
        return baseInfo.payload;
    }

    int getActionReward() {
        return baseInfo.actionReward;
    }

    /**
     * Returns the same field as getActionReward.
     */
    public int getActionPoints() {
        return baseInfo.actionReward;
    }

    /**
     * Total count comes from the pool's campaign storage and the daily count below from its
     * attribution store, both through BuzzLocker.getInstance(), which throws if init has not run.
     */
    int getTotalImpressions() {
        return BuzzLocker.getInstance().getCampaignPool().getCampaignStorage().getImpressionCount(baseInfo.campaignId);
    }

    int getDailyImpressions() {
        return BuzzLocker.getInstance().getCampaignPool().getAttributionStore().getImpressionCount(baseInfo.campaignId);
    }

    boolean isRemoveAfterImpression() {
        return baseInfo.removeAfterImpression;
    }

    public void setRemoveAutomatically(boolean removeAutomatically) {
        this.removeAutomatically = removeAutomatically;
    }

    public boolean isRemoveAutomatically() {
        return removeAutomatically;
    }

    void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    boolean isDismissed() {
        return dismissed;
    }

    /**
     * Orders by ascending first display priority; two campaigns with equal priority compare as 0
     * even when their ids differ.
     */
    @Override
    public int compareTo(BuzzCampaign another) {
        return getFirstDisplayPriority() - another.getFirstDisplayPriority();
    }

    /**
     * Gives, for example, "Name(12)", or "Name(12) extra:{k=v}" when extra has entries.
     */
    @Override
    public String toString() {
        if (baseInfo.extra.isEmpty()) {
            return String.format("%s(%d)", baseInfo.name, baseInfo.campaignId);
        } else {
            return String.format("%s(%d) extra:%s", baseInfo.name, baseInfo.campaignId, baseInfo.extra.toString());
        }
    }

    @Override
    public int hashCode() {
        return getId();
    }

    /**
     * Two campaigns with the same id are equal regardless of their other data, which matches
     * hashCode returning the id.
     */
    @Override
    public boolean equals(Object o) {
        return this == o ||
                o instanceof BuzzCampaign &&
                        getId() == ((BuzzCampaign)o).getId();
    }

    public String getName() {
        return baseInfo.name;
    }

    /**
     * This method and getLandingPointsWithoutActionPoints differ only in the boolean passed to the
     * pool's getReward: false here, true there.
     */
    public int getLandingPoints() {
        return BuzzLocker.getInstance().getCampaignPool().getReward(BuzzCampaign.this, false);
    }

    public int getLandingPointsWithoutActionPoints() {
        return BuzzLocker.getInstance().getCampaignPool().getReward(BuzzCampaign.this, true);
    }

    /**
     * Computed by the pool's getClickReward, not read from BaseInfo.
     */
    public int getUnlockPoints() {
        return BuzzLocker.getInstance().getCampaignPool().getClickReward(BuzzCampaign.this);
    }

    /**
     * Returns null when the key is absent.
     */
    public String getExtra(String key) {
        return baseInfo.extra.get(key);
    }

    public int getId() {
        return baseInfo.campaignId;
    }

    public boolean isAd() {
        return baseInfo.ad;
    }

    public boolean isUseWebUserAgent() { return baseInfo.useWebUserAgent; }

    public Bundle getExtraParams() {
        return baseInfo.extraParams;
    }

    public String getLandingType() { return baseInfo.landingType; }

    public String getPreferredBrowser() { return baseInfo.preferredBrowser; }

    public String getCategory() { return baseInfo.category; }

    public int getChannelId() { return baseInfo.channelId; }

    public String getChannelName() { return baseInfo.channelName; }

    public String getBackgroundImageUrl() {
        return presenter.getBackgroundImageUrl();
    }

    public Map<String, String> getCreativeExtraData() {
        return presenter.getExtraParams();
    }

    /**
     * True when the presenter reports a click URL.
     */
    public boolean isFilterable() {
        return presenter.hasClickUrl();
    }
}
