/*
 * Placeholder presenter with no campaign content. It always reports ready, filterable and visible,
 * has no click URL, and its lifecycle, impression and click hooks do nothing. Its only work is
 * createView, which builds a white full-size frame holding an image view.
 */
package com.zenvitec.locker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Map;

class EmptyPresenter extends CampaignPresenter {

    @Override
    boolean isReady(Context context) {
        return true;
    }

    @Override
    void copyFrom(CampaignPresenter campaignPresenter) {}

    @Override
    View createView(Activity activity, BuzzCampaign campaign, boolean useCachedImage) {
        RelativeLayout contentFrame = new RelativeLayout(activity);
        contentFrame.setBackgroundColor(Color.parseColor("#ffffff")); // white color

        ImageView imageView = new ImageView(activity);
        // FIT_XY stretches the image to fill the frame without keeping its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentFrame.addView(imageView, layoutParams);

        // The loader is built with an empty URL and the placeholder resource from
        // getImageResourceOnEmpty, and is kept in the inherited screenImageLoader field.
        screenImageLoader = new CoverImageLoader("", imageView, useCachedImage);
        screenImageLoader.setPlaceholderResId(BuzzLocker.getInstance().getImageResourceOnEmpty());
        screenImageLoader.load();
        return contentFrame;
    }

    @Override
    boolean isFilterable() {
        return true;
    }

    @Override
    void onPause() {
    }

    @Override
    void onShow(Activity activity) {
    }

    @Override
    void onDestroy() {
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
    String getDisplayUrl() {
        return "";
    }

    @Override
    void onClick(Activity activity, BuzzCampaign campaign) {
    }

    @Override
    Map<String, String> getExtraParams() {
        // Callers get null here rather than an empty map.
        return null;
    }

    @Override
    boolean isVisibleAt(int timestamp) {
        return true;
    }

    @Override
    String getBackgroundImageUrl() {
        // Null here, unlike getDisplayUrl, which returns a string.
        return null;
    }

    @Override
    boolean hasClickUrl() {
        return false;
    }
}
