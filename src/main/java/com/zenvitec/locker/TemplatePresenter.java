package com.zenvitec.locker;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video presenter for the landscape template: a 16:9 video across the screen width with the
 * icon, name and description under it, centred on a black page.
 */
class TemplatePresenter extends VideoCampaignPresenter {

    TemplatePresenter(JSONObject json) throws JSONException {
        super(json);
    }

    /**
     * Builds the whole page. videoLayout is added here as given and sized here, so it must not
     * already have a parent, or addView throws.
     */
    @Override
    View createView(Activity activity, FrameLayout videoLayout) {
        RelativeLayout layout = new RelativeLayout(activity);
        layout.setBackgroundColor(Color.BLACK);

        LinearLayout contentLayout = new LinearLayout(activity);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        // For example, a screen 1080 px wide gives a video 607 px high.
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        int videoHeight = displayMetrics.widthPixels * 9 / 16;
        // The 16:9 height comes from the screen width, so it holds only while the video spans the
        // full width; each layout above it matches its parent's width.
        contentLayout.addView(videoLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, videoHeight));

        LinearLayout infoLayout = new LinearLayout(activity);
        infoLayout.setOrientation(LinearLayout.HORIZONTAL);

        // An empty icon URL leaves out the icon, and an empty description its text view.
        if (Utils.isNotEmpty(iconUrl)) {
            ImageView iconImageView = new ImageView(activity);
            // The icon is a 38 dp square, e.g. 114 px on a 3x density screen, with a 14 dp gap
            // before the text.
            int iconSize = Utils.dpToPx(activity, 38);
            LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            iconLayoutParams.setMargins(0, 0, Utils.dpToPx(activity, 14), 0);
            ImageLoaderWrapper.getInstance().displayImage(iconUrl, iconImageView);
            infoLayout.addView(iconImageView, iconLayoutParams);
        }

        LinearLayout textColumnLayout = new LinearLayout(activity);
        textColumnLayout.setOrientation(LinearLayout.VERTICAL);

        TextView titleTextView = new TextView(activity);
        titleTextView.setTextColor(Color.parseColor("#ffffff"));
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        titleTextView.setTypeface(Typeface.SANS_SERIF);
        // The name takes at most two lines and the description three, so long text ends in an
        // ellipsis instead of growing the row.
        titleTextView.setMaxLines(2);
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        // The name is added even when empty, unlike the icon and the description.
        titleTextView.setText(iconName);
        textColumnLayout.addView(titleTextView);

        if (Utils.isNotEmpty(description)) {
            TextView descriptionTextView = new TextView(activity);
            descriptionTextView.setTextColor(Color.parseColor("#bbbbbb"));
            descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            descriptionTextView.setTypeface(Typeface.SANS_SERIF);
            descriptionTextView.setMaxLines(3);
            descriptionTextView.setEllipsize(TextUtils.TruncateAt.END);
            descriptionTextView.setText(description);
            LinearLayout.LayoutParams descriptionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            descriptionLayoutParams.setMargins(0, Utils.dpToPx(activity, 8), 0, 0);
            textColumnLayout.addView(descriptionTextView, descriptionLayoutParams);
        }

        // Zero width plus weight 1 lets the text column fill whatever the icon leaves.
        LinearLayout.LayoutParams textColumnLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        textColumnLayoutParams.weight = 1;
        infoLayout.addView(textColumnLayout, textColumnLayoutParams);

        LinearLayout.LayoutParams infoLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        infoLayoutParams.setMargins(Utils.dpToPx(activity, 20), Utils.dpToPx(activity, 14), Utils.dpToPx(activity, 20), 0);
        contentLayout.addView(infoLayout, infoLayoutParams);

        RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The content is only as tall as it needs, and centring it vertically leaves black above
        // and below the video and text.
        contentLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layout.addView(contentLayout, contentLayoutParams);

        return layout;
    }
}
