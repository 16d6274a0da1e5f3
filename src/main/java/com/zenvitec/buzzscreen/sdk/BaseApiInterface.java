/*
 * Shared base for SDK requests described through ApiInterface. Subclasses give a path, extra
 * parameters and a Context, and the base turns them into the full URL, the parameter map and a
 * tracking check value. The common parameters from BuzzScreenApi are built first and the subclass
 * extras are laid over them, so an extra with the same key wins. A request counts as disabled
 * while the user profile holds device id 0.
 */
package com.zenvitec.buzzscreen.sdk;

import android.content.Context;

import com.zenvitec.locker.ApiInterface;
import com.zenvitec.locker.BuzzCampaign;
import com.zenvitec.locker.Utils;

import java.util.Map;

abstract class BaseApiInterface implements ApiInterface {
    protected abstract String getPath();
    protected abstract Map<String, String> getCustomParams(BuzzCampaign campaign);
    protected abstract Context getContext();

    @Override
    public String getUrl() {
        return BuzzScreenApi.buildUrl(getPath());
    }

    @Override
    public Map<String, String> getParams(BuzzCampaign campaign) {
        // The common set is built first, then the extras are copied over it, so an extra "unit_id"
        // would replace the common one; a null extras map leaves the common set as it is.
        Map<String, String> params = BuzzScreenApi.buildCommonParams(getContext());
        Map<String, String> customParams = getCustomParams(campaign);

        if (customParams != null) params.putAll(customParams);

        return params;
    }

    @Override
    public String getCheck(BuzzCampaign campaign, int reward) {
        // The value of Utils.getSlotTime(0) goes into the hash next to the reward, so the check
        // value depends on it as well as on the campaign and reward.
        int time = Utils.getSlotTime(0);

        return SystemUtils.buildTrackingHash(
                Integer.toString(BuzzScreen.getInstance().getUserProfile().getDeviceId()),
                AdvertisingId.getAdId(),
                BuzzScreen.getInstance().getUserProfile().getUserId(),
                BuzzScreen.getInstance().getUnitId(),
                Integer.toString(campaign.getId()),
                campaign.getType(),
                campaign.getName(),
                campaign.getOwnerIdByString(),
                campaign.getIsMediaByString(),
                time, reward,
                campaign.getCalculatedBaseReward()
        );
    }

    @Override
    public boolean isDisabled() {
        // Disabled while the profile's device id is 0; BuzzScreenApi.init is where the id from the
        // server's init reply is stored.
        return BuzzScreen.getInstance().getUserProfile().getDeviceId() == 0;
    }

    @Override
    public boolean isForceEnabled() {
        // Subclasses inherit false here, and AllocationApi does not change it.
        return false;
    }

    /**
     * Both response hooks do nothing by default; AllocationApi overrides only the success hook.
     */
    @Override
    public void onResponseSuccess() {
    }

    @Override
    public void onResponseError() {
    }
}
