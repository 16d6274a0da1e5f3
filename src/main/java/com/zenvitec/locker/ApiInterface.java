/*
 * Declares an endpoint contract: its URL, per-campaign parameters and check value, enable
 * switches, and response callbacks.
 */
package com.zenvitec.locker;

import java.util.Map;

public interface ApiInterface {
    String getUrl();
    Map<String, String> getParams(BuzzCampaign campaign);
    boolean isDisabled();
    boolean isForceEnabled();
    String getCheck(BuzzCampaign campaign, int time);
    void onResponseSuccess();
    void onResponseError();
}
