/*
 * Shows a video campaign full-screen: the supplied video layout fills a black RelativeLayout, and
 * the inherited videoView is set to resize mode 3 and shows its shadow view before the layout is
 * returned.
 */
package com.zenvitec.locker;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

class VideoLayoutPresenter extends VideoCampaignPresenter {

    VideoLayoutPresenter(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    View createView(Activity activity, FrameLayout videoLayout) {
        RelativeLayout layout = new RelativeLayout(activity);
        layout.setBackgroundColor(Color.BLACK);

        layout.addView(videoLayout, new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        );

        videoView.setResizeMode(3);
        videoView.showShadowView();

        return layout;
    }

}
