/*
 * Turns a campaign's click URL template into a final URL. getClickUrl reads the campaign's
 * identifying query parameters from the raw URL and hashes them with
 * SystemUtils.buildTrackingHash, together with the current user id, a slot value and the two
 * reward amounts. It then replaces each double-underscore placeholder in the raw string with a
 * concrete value.
 */
package com.zenvitec.buzzscreen.sdk;

import android.content.Context;
import android.net.Uri;

import com.zenvitec.locker.BuzzCampaign;
import com.zenvitec.locker.DirectClickInterface;
import com.zenvitec.locker.Utils;

class ClickUrlBuilder implements DirectClickInterface {

    private Context context;

    public ClickUrlBuilder(Context context) {
        this.context = context;
    }

    @Override
    public String getClickUrl(String rawClickUrl, BuzzCampaign campaign, int reward, int base_reward) {

        // Values are read from the template as given, before any placeholder is replaced; a
        // parameter absent from the URL yields null, which the hash formats as the text "null".
        Uri clickUrl = Uri.parse(rawClickUrl);
        String deviceId = clickUrl.getQueryParameter("device_id");
        String advertisingId = clickUrl.getQueryParameter("ifa");
        String userId = BuzzScreen.getInstance().getUserProfile().getUserId();
        String appId = clickUrl.getQueryParameter("unit_id");
        String campaignId = clickUrl.getQueryParameter("campaign_id");
        String campaignType = clickUrl.getQueryParameter("campaign_type");
        String campaignName = clickUrl.getQueryParameter("campaign_name");
        String campaignOwnerId = clickUrl.getQueryParameter("campaign_owner_id");
        String campaignIsMedia = clickUrl.getQueryParameter("campaign_is_media");

        // Computed once so the same slot value goes into the hash and into the __slot__
        // placeholder.
        int slot = Utils.getSlotTime(0);

        String trackingHash = SystemUtils.buildTrackingHash(deviceId, advertisingId, userId, appId, campaignId, campaignType, campaignName, campaignOwnerId,
                    campaignIsMedia, slot, reward, base_reward);

        // String.replace substitutes every occurrence and leaves the URL unchanged when a
        // placeholder is absent; free-text values are URL-encoded, while the numbers and the hex
        // hash are inserted as they are.
        rawClickUrl = rawClickUrl.replace("__slot__", Integer.toString(slot));
        rawClickUrl = rawClickUrl.replace("__device_timestamp__", Integer.toString(Utils.getCurrentTimestamp()));
        rawClickUrl = rawClickUrl.replace("__reward__", Integer.toString(reward));
        rawClickUrl = rawClickUrl.replace("__base_reward__", Integer.toString(base_reward));
        rawClickUrl = rawClickUrl.replace("__unit_device_token__", Utils.urlEncode(BuzzScreen.getInstance().getUserProfile().getUserId()));
        rawClickUrl = rawClickUrl.replace("__check__", trackingHash);
        rawClickUrl = rawClickUrl.replace("__campaign_extra__", Utils.urlEncode(campaign.getExtraByJsonString()));
        rawClickUrl = rawClickUrl.replace("__campaign_payload__", Utils.urlEncode(campaign.getPayload()));
        rawClickUrl = rawClickUrl.replace("__package__", Utils.urlEncode(context.getPackageName()));
        return rawClickUrl;
    }

}
