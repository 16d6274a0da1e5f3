/*
 * Builds the URL to open on a click from the campaign's click URL and its points.
 */
package com.zenvitec.locker;

public interface DirectClickInterface {
    String getClickUrl(String url, BuzzCampaign campaign, int earnedPoints, int baseReward);
}
