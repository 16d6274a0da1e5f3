/*
 * Shows a campaign as one full-size image and opens its click URL on a tap. The fields come from
 * the campaign JSON and are copied over by copyFrom when CampaignPool merges a newer version.
 * createView stacks the image, a centered progress bar and an optional ad-choice badge, then
 * starts loading through a loader kept for onScreenOn. Every lifecycle callback is empty, and the
 * presenter always reports itself ready and visible.
 */
package com.zenvitec.locker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ImagePresenter extends CampaignPresenter {

    private static final String TAG = ImagePresenter.class.getSimpleName();

    private String imageUrl;
    private String clickUrl;
    private String adChoiceUrl = "";
    private String landingType = "";
    private boolean filterable = true;

    public ImagePresenter(String imageUrl, String clickUrl) {
        this.imageUrl = imageUrl;
        this.clickUrl = clickUrl;
    }

    ImagePresenter(JSONObject json) throws JSONException {
        String origin = json.optString("image", "");
        // On API 14 and up, when support_webp is true, every ".jpg" in the URL becomes ".webp".
        // For example, a.jpg/b.jpg turns into a.webp/b.webp.
        this.imageUrl = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && json.optBoolean("support_webp")) ?
                origin.replace(".jpg", ".webp") : origin;
        this.clickUrl = json.optString("click_url");
        this.landingType = json.optString("landing_type");
        this.adChoiceUrl = json.optString("adchoice_url");
        // Campaigns count as filterable unless the JSON sets this to false.
        this.filterable = json.optBoolean("filterable", true);
    }

    @Override
    boolean isReady(Context context) {
        return true;
    }

    @Override
    void copyFrom(CampaignPresenter other) {
        // A presenter of another type is ignored and leaves this one unchanged.
        if (other instanceof ImagePresenter) {
            ImagePresenter otherPresenter = (ImagePresenter) other;
            imageUrl = otherPresenter.imageUrl;
            clickUrl = otherPresenter.clickUrl;
            landingType = otherPresenter.landingType;
            adChoiceUrl = otherPresenter.adChoiceUrl;
            filterable = otherPresenter.filterable;
        }
    }

    @Override
    View createView(Activity activity, BuzzCampaign campaign, boolean fullSize) {
        RelativeLayout layout = new RelativeLayout(activity);
        layout.setBackgroundColor(Color.parseColor("#ffffff"));

        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The image is stretched with FIT_XY to fill the whole layout; the progress bar is added
        // after it, so it is drawn on top.
        layout.addView(imageView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyle);
        progressBar.setVisibility(View.GONE);
        progressBar.setIndeterminate(true);
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(progressBar, progressBarParams);

        View adChoiceView = createAdChoiceView(activity, campaign, adChoiceUrl);
        if (adChoiceView != null) {
            RelativeLayout.LayoutParams adChoiceParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            adChoiceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            adChoiceParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layout.addView(adChoiceView, adChoiceParams);
        }

        // The loader is kept in the field so that onScreenOn can start the same load again.
        screenImageLoader = new CoverImageLoader(imageUrl, imageView, fullSize);
        screenImageLoader.setPlaceholderResId(BuzzLocker.getInstance().getImageResourceOnEmpty());
        screenImageLoader.setProgressBar(progressBar);

        screenImageLoader.load();
        return layout;
    }

    @Override
    void onShow(Activity activity) {

    }

    @Override
    void onPause() {

    }

    @Override
    void destroyItemView() {

    }

    @Override
    void onImpression() {

    }

    @Override
    void onStop() {

    }

    @Override
    void onDestroy() {

    }

    @Override
    boolean isFilterable() {
        return filterable;
    }

    @Override
    void onClick(Activity activity, BuzzCampaign campaign) {
        // The click URL is rewritten with the landing points minus action points and the base
        // reward, so it can carry those values.
        int premiumPoint = campaign.getLandingPointsWithoutActionPoints();
        int basePoint = campaign.getCalculatedBaseReward();
        String url = BuzzLocker.getInstance().getDirectClickInterface().getClickUrl(
                clickUrl, campaign, premiumPoint, basePoint);
        // The overlay landing activity is tried first; if it cannot be started, the URL falls back
        // to the normal browser landing.
        if (landingType.equals("overlay")) {
            try {
                Intent intent = new Intent(activity, BuzzLocker.getInstance().getLandingOverlayActivityClass());
                intent.putExtra("url", url);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.debug(TAG, "ActivityNotFoundException LandingOverlayActivity");
                BuzzLocker.getInstance().landing(url, campaign.getPreferredBrowser());
            }
        } else {
            BuzzLocker.getInstance().landing(url, campaign.getPreferredBrowser());
        }
    }

    @Override
    public String getBackgroundImageUrl() {
        return imageUrl;
    }

    @Override
    boolean isVisibleAt(int timestamp) {
        return true;
    }

    String getImageUrl() {
        return imageUrl;
    }

    /**
     * Reports the ad-choice URL, which is empty when the JSON had none.
     */
    @Override
    String getDisplayUrl() {
        return adChoiceUrl;
    }

    @Override
    boolean hasClickUrl() {
        // True only for a non-empty click URL; a URL read from JSON is never null here.
        return !clickUrl.isEmpty();
    }

    @Override
    Map<String, String> getExtraParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("image_url", imageUrl);
        params.put("landing_type", landingType);
        params.put("adchoice_url", adChoiceUrl);
        return params;
    }

}
