/*
 * Chooses the presenter for a campaign response by the shape of its JSON. A "creative" object wins
 * and is dispatched on its type. Without one, the top-level keys native_ad, web_html and banner
 * are tried in that order, and otherwise the whole response becomes an image presenter. A null
 * response, or any JSONException thrown while building, yields an EmptyPresenter, so create never
 * returns null.
 */
package com.zenvitec.locker;

import org.json.JSONException;
import org.json.JSONObject;

class CampaignPresenterFactory {
    private static final String TAG = CampaignPresenterFactory.class.getSimpleName();

    static CampaignPresenter create(JSONObject response) {
        CampaignPresenter presenter;
        try {
            if (response == null) {
                presenter = new EmptyPresenter();
            } else {
                JSONObject creativeObj = response.optJSONObject("creative");
                if (creativeObj != null) {
                    // optString gives "" for a missing type, which falls to the default and
                    // becomes an ImagePresenter.
                    switch (creativeObj.optString("type")) {
                        case "SDK":
                            presenter = new NativeAdPresenter(creativeObj);
                            break;
                        case "HTML":
                            presenter = new WebPresenter(creativeObj);
                            break;
                        case "BANNER_SDK":
                            presenter = new BannerPresenter(creativeObj);
                            break;
                        default: // IMAGE, VIDEO
                            if (creativeObj.optString("type").equals("VIDEO")) {
                                presenter = createTemplatePresenter(creativeObj);
                            } else {
                                presenter = new ImagePresenter(creativeObj);
                            }
                            break;
                    }
                } else if (response.has("native_ad")) {
                    presenter = new NativeAdPresenter(response.getJSONObject("native_ad"));
                } else if (response.has("web_html")) {
                    presenter = new WebPresenter(mergeWebHtml(response));
                } else if (response.has("banner")) {
                    presenter = new BannerPresenter(response.getJSONObject("banner"));
                } else {
                    presenter = new ImagePresenter(response);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            presenter = new EmptyPresenter();
        }
        return presenter;
    }

    private static JSONObject mergeWebHtml(JSONObject response) throws JSONException {
        // The nested object from the response is changed in place, gaining click_url and
        // landing_type from the top level, each "" when absent.
        JSONObject webHtml = response.getJSONObject("web_html");
        webHtml.put("click_url", response.optString("click_url", ""));
        webHtml.put("landing_type", response.optString("landing_type", ""));
        return webHtml;
    }

    // template_type에 따라 비디오 presenter를 고릅니다.
    private static CampaignPresenter createTemplatePresenter(JSONObject creativeObj) throws JSONException {
        CampaignPresenter presenter;
        // getString throws when template_type is missing, and create then falls back to an
        // EmptyPresenter.
        String templateType = creativeObj.getString("template_type");
        switch (VideoCampaignPresenter.TemplateType.parse(templateType)) {
            // Only VERTICAL gets the layout presenter; every other parsed type uses
            // TemplatePresenter.
            case VERTICAL:
                presenter = new VideoLayoutPresenter(creativeObj);
                break;
            default:
                presenter = new TemplatePresenter(creativeObj);
                break;
        }
        return presenter;
    }
}
