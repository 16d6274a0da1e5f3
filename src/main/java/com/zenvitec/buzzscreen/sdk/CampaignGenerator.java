/*
 * Creates this package's Campaign from the base info and presenter passed to the BuzzCampaign
 * instance generator.
 */
package com.zenvitec.buzzscreen.sdk;

import com.zenvitec.locker.BuzzCampaign;
import com.zenvitec.locker.CampaignPresenter;

class CampaignGenerator implements BuzzCampaign.InstanceGenerator {
    @Override
    public BuzzCampaign generate(BuzzCampaign.BaseInfo baseInfo, CampaignPresenter presenter) {
        return new Campaign(baseInfo, presenter);
    }
}
