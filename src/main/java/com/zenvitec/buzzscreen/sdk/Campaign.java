/*
 * A campaign type that adds externally supplied campaigns, marked by type "X", alongside server
 * campaigns. createExternal fills a BaseInfo with fixed defaults and wraps the image and the click
 * redirect URL in an ImagePresenter. It returns a campaign with automatic removal turned off, and
 * such campaigns skip hourly impression setup.
 */
package com.zenvitec.buzzscreen.sdk;

import android.net.Uri;

import com.zenvitec.locker.BuzzCampaign;
import com.zenvitec.locker.CampaignPresenter;
import com.zenvitec.locker.ImagePresenter;
import com.zenvitec.locker.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class Campaign extends BuzzCampaign{
    /**
     * Stays empty unless createExternal sets it.
     */
    private String externalId = "";

    Campaign(BaseInfo rawInfo, CampaignPresenter campaignPresenter) {
        super(rawInfo, campaignPresenter);
    }

    @Override
    protected void initHourlyImps() {
        // External campaigns skip the base class's hourly impression setup.
        if (!isExternal()) {
            super.initHourlyImps();
        }
    }

    void setExternalId(String externalId) {
        this.externalId = externalId;
    }


    public boolean isExternal() {
        return this.getType().equals("X");
    }

    public String getExternalId() {
        return externalId;
    }

    public static Campaign createExternal(String externalId, String title, String imageUrl, String linkUrl,
                                          int landingPoints, int duration, int impressionCap) {
        // Media and owner ids come from the BuzzScreen instance's config at creation time.
        int nowTs = Utils.getCurrentTimestamp();
        int mediaId = BuzzScreen.getInstance().config.getMediaId();
        int ownerId = BuzzScreen.getInstance().config.getOwnerId();
        String redirectUrl = Campaign.buildClickRedirectUrl(linkUrl, Integer.toString(mediaId),
                "X", title, externalId);

        // Passes now and now plus duration, e.g. duration 3600 at time 1000 gives 4600, together
        // with a list naming all 24 hours and the same redirect URL that the presenter gets.
        BaseInfo baseInfo = new BaseInfo(mediaId, title, true, "X",
                landingPoints, 0, 0,
                0, 1, 1, nowTs, nowTs + duration,
                "0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23",
                impressionCap, 0, 0, "0",
                "", "F", redirectUrl, new ArrayList<>(), new ArrayList<>(),
                new HashMap<>(), ownerId, true, "", "", false, null, "",
                "", "", 0, "", false);

        Campaign c = new Campaign(baseInfo, new ImagePresenter(imageUrl, redirectUrl));
        c.setExternalId(externalId);
        c.setRemoveAutomatically(false);

        return c;
    }

    private static String buildClickRedirectUrl(String url, String mediaId, String type,
                                                String title, String externalId) {

        // The URL is built once here, so later changes to the device id, user id or ad id do not
        // reach this campaign.
        UserProfile userProfile = BuzzScreen.getInstance().getUserProfile();

        // Uri.Builder encodes each value. mediaId is sent as campaign_id, and the
        // double-underscore values go in as literal text.
        return Uri.parse(BuzzScreenApi.buildUrl("external/click_redirect/")).buildUpon()
                .appendQueryParameter("device_id", Integer.toString(userProfile.getDeviceId()))
                .appendQueryParameter("unit_id", BuzzScreen.getInstance().getUnitId())
                .appendQueryParameter("ifa", AdvertisingId.getAdId())
                .appendQueryParameter("unit_device_token", userProfile.getUserId())
                .appendQueryParameter("reward", "__reward__")
                .appendQueryParameter("base_reward", "__base_reward__")
                .appendQueryParameter("campaign_id", mediaId)
                .appendQueryParameter("campaign_type", type)
                .appendQueryParameter("campaign_name", title)
                .appendQueryParameter("campaign_owner_id", "")
                .appendQueryParameter("campaign_is_media", "1")
                .appendQueryParameter("redirect_url", url)
                .appendQueryParameter("slot", "__slot__")
                .appendQueryParameter("check", "__check__")
                .appendQueryParameter("external_campaign_id", externalId)
                .build().toString();
    }
}
