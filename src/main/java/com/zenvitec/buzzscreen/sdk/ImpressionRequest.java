/*
 * Impression API call that adds the external campaign id and the serialized external impression
 * counts to the base request parameters.
 */
package com.zenvitec.buzzscreen.sdk;

import android.content.Context;

import com.zenvitec.locker.BuzzCampaign;

import java.util.HashMap;
import java.util.Map;

class ImpressionRequest extends BaseApiInterface {

    private Context context;

    public ImpressionRequest(Context context) {
        this.context = context;
    }

    @Override
    protected String getPath() {
        return "impression/";
    }

    @Override
    protected Map<String, String> getCustomParams(BuzzCampaign campaign) {
        Map<String, String> params = new HashMap<>();
        // The cast assumes every campaign passed here is a Campaign.
        params.put("external_click_campaign_id", ((Campaign) campaign).getExternalId());
        params.put("external_campaign_imps", BuzzScreen.getInstance().externalCampaignStats.serialize());
        return params;
    }

    @Override
    public void onResponseSuccess() {
        // Counts are cleared only after a successful response, so after a failure they stay and
        // are serialized again with the next impression.
        BuzzScreen.getInstance().externalCampaignStats.clear();
    }

    @Override
    protected Context getContext() {
        return context;
    }
}
