/*
 * Base for how a campaign is shown and clicked. Subclasses build the view, answer readiness and
 * visibility, and copy their state from a newer presenter when CampaignPool merges a campaign.
 * screenImageLoader is set by a subclass's createView and reused by onScreenOn. createAdChoiceView
 * is a shared helper for an optional ad-choice badge.
 */
package com.zenvitec.locker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import java.util.Map;

public abstract class CampaignPresenter {

    protected CoverImageLoader screenImageLoader;
    protected StatusListener dynamicStatusListener;

    interface StatusListener {
        void onStatusChanged();
    }

    abstract void onShow(Activity activity);

    abstract View createView(Activity activity, BuzzCampaign campaign, boolean fullSize);

    abstract void onPause();

    abstract void destroyItemView();

    abstract void onImpression();

    abstract void onStop();

    abstract void onDestroy();

    abstract void onClick(Activity activity, BuzzCampaign campaign);

    abstract boolean isVisibleAt(int timestamp);

    abstract Map<String, String> getExtraParams();

    abstract String getBackgroundImageUrl();

    /**
     * CampaignPool compares this value between an old and a new campaign, so a null URL counts as
     * "" there.
     */
    String getBackgroundImageUrlOrEmpty() {
        String url = getBackgroundImageUrl();
        return url == null ? "" : url;
    }

    abstract boolean isReady(Context context);

    /**
     * Does nothing until a subclass has created its loader in createView.
     */
    void onScreenOn() {
        if (screenImageLoader != null) {
            screenImageLoader.load();
        }
    }

    abstract boolean hasClickUrl();

    abstract boolean isFilterable();

    abstract String getDisplayUrl();

    abstract void copyFrom(CampaignPresenter other);

    /**
     * Returns null when the URL is empty or no ad-choice image resource is set, so callers have to
     * skip adding it. A tap opens the URL in the campaign's preferred browser.
     */
    View createAdChoiceView(Activity activity, BuzzCampaign campaign, final String adChoiceUrl) {
        if (Utils.isEmpty(adChoiceUrl)) {
            return null;
        }
        int imageResourceId = BuzzLocker.getInstance().getImageResourceOnAdchoice();
        if (imageResourceId == 0) {
            return null;
        }

        ImageView view = new ImageView(activity);
        view.setImageResource(imageResourceId);
        view.setBackgroundColor(Color.parseColor("#E3E4E4"));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BuzzLocker.getInstance().landing(adChoiceUrl, campaign.getPreferredBrowser());
            }
        });
        return view;
    }

    void setDynamicStatusListener(StatusListener dynamicStatusListener) {
        this.dynamicStatusListener = dynamicStatusListener;
    }
}
