/*
 * Supplies the settings for the allocation request: its URL path, extra parameters and a success
 * hook. The extras come from the user profile, stored preferences and the channel filter.
 * BaseApiInterface lays these extras over the common parameters built from the Context kept here.
 * When the server answers successfully, control passes back to BuzzScreen.
 */
package com.zenvitec.buzzscreen.sdk;

import android.content.Context;

import com.zenvitec.locker.BuzzCampaign;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class AllocationApi extends BaseApiInterface {
    private Context context;

    public AllocationApi(Context context) {
        this.context = context;
    }

    @Override
    protected String getPath() {
        return "allocation/";
    }

    @Override
    protected Map<String, String> getCustomParams(BuzzCampaign campaign) {
        Map<String, String> params = new HashMap<>();
        UserProfile userProfile = BuzzScreen.getInstance().getUserProfile();

        // Only slots 1 to 3 are read, and empty targets are left out, so targets "a", "", "c" send
        // custom_target_1 and custom_target_3 only.
        for (int i = 1; i <= 3; i++) {
            String target = userProfile.getCustomTarget(i);
            if (target.length() > 0) {
                params.put(String.format(Locale.US, "custom_target_%d", i), target);
            }
        }

        // The preference key and the request parameter name are the same string, and the ratio is
        // sent only when one has been stored.
        String pageDisplayRatio = Preferences.getString(
                BuzzScreen.Settings.PAGE_DISPLAY_RATIO.toString(),
                null
        );

        if (pageDisplayRatio != null) {
            params.put(BuzzScreen.Settings.PAGE_DISPLAY_RATIO.toString(), pageDisplayRatio);
        }

        // Filter channels
        params.put("filter_channel_ids",
                ContentChannelManager.getFilterValue(ContentChannelManager.ConfigKey.CHANNEL));

        return params;
    }

    @Override
    protected Context getContext() {
        return context;
    }

    @Override
    public void onResponseSuccess() {
        // Overrides the empty base hook so BuzzScreen is told the allocation succeeded.
        BuzzScreen.getInstance().onAllocationSuccess();
    }
}
