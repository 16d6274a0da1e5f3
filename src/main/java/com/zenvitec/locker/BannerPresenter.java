/*
 * Shows a campaign as a custom banner view supplied by the app's CustomBannerFactory. Fields come
 * from JSON or copyFrom; isReady asks the factory for a Banner by name, and createView,
 * destroyItemView and onClick rely on that Banner. createView wraps the banner in a colored layout
 * under a touch-blocking overlay and keeps a weak reference to the banner view so onClick can
 * replay a tap on it.
 */
package com.zenvitec.locker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class BannerPresenter extends CampaignPresenter {

    private Banner banner;
    private WeakReference<View> viewRef;

    private String backgroundUrl = null;
    private String bannerId = null;
    private String bannerName = null;

    /**
     * Missing keys become empty strings through optString, so the fields are non-null after
     * construction.
     */
    BannerPresenter(JSONObject json) throws JSONException {
        backgroundUrl = json.optString("background");
        bannerId = json.optString("id");
        bannerName = json.optString("name");
    }

    @Override
    boolean isReady(Context context) {
        // A new Banner is created on every call; if the factory is absent, the existing banner
        // field is left unchanged.
        BuzzLocker.CustomBannerFactory factory = BuzzLocker.getInstance().getCustomBannerFactory();

        if (factory != null)
            banner = factory.create(bannerName);

        return banner != null;
    }

    @Override
    void copyFrom(CampaignPresenter presenter) {
        if (presenter instanceof BannerPresenter) {
            BannerPresenter otherPresenter = (BannerPresenter) presenter;
            backgroundUrl = otherPresenter.backgroundUrl;
            bannerId = otherPresenter.bannerId;
            bannerName = otherPresenter.bannerName;
        }
    }

    @Override
    View createView(Activity activity, final BuzzCampaign campaign, boolean cacheOnDisk) {
        RelativeLayout layout = new RelativeLayout(activity);
        // Requires isReady to have returned true, since banner is dereferenced here;
        // Color.parseColor throws IllegalArgumentException for a color string it cannot parse.
        layout.setBackgroundColor(Color.parseColor(banner.getBackgroundColor()));

        View bannerView = banner.makeView(activity, bannerId);
        layout.addView(bannerView);

        ViewGroup.LayoutParams params = bannerView.getLayoutParams();

        if (params != null) {
            // The overlay takes the banner view's own layout params and is added after it, so it
            // covers the banner's area and sits on top of it.
            View touchRestrict = new View(activity);
            touchRestrict.setLayoutParams(params);

            final int size = Utils.dpToPx(activity, 20);

            // Consumes every touch except those in the top-right corner
            touchRestrict.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Example: a 1080 px wide overlay with size 60 px (20 dp at 3x density) lets
                    // touches from x 1020 to 1080 and y 0 to 60 pass through to the banner.
                    Rect rect = new Rect(view.getWidth() - size, 0, view.getWidth(), size);

                    return !rect.contains((int) motionEvent.getX(), (int) motionEvent.getY());
                }
            });

            layout.addView(touchRestrict);
        }

        // Weak, so this presenter does not keep the banner view alive after its layout is
        // discarded; onClick tolerates the reference being cleared.
        viewRef = new WeakReference<>(bannerView);

        return layout;
    }

    @Override
    void onShow(Activity activity) {
    }

    @Override
    void onPause() {
    }

    @Override
    void onStop() {
    }

    @Override
    void destroyItemView() {
        banner.onDestroy();
    }

    @Override
    void onImpression() {
    }

    @Override
    void onDestroy() {
    }

    @Override
    public String getBackgroundImageUrl() {
        return backgroundUrl.isEmpty() ? null : backgroundUrl;
    }

    @Override
    String getDisplayUrl() {
        return "";
    }

    @Override
    Map<String, String> getExtraParams() {
        Map<String, String> params = new HashMap<>();
        params.put("background", backgroundUrl);

        return params;
    }

    @Override
    boolean hasClickUrl() {
        return false;
    }

    @Override
    boolean isFilterable() {
        return true;
    }

    @Override
    void onClick(Activity activity, BuzzCampaign campaign) {
        if (viewRef == null)
            return;

        View view = viewRef.get();

        if (view != null)
            Utils.simulateClickEvent(view);
    }

    @Override
    boolean isVisibleAt(int timestamp) {
        return true;
    }
}
