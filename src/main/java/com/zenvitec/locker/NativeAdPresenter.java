/*
 * Presents a native ad campaign as a lock-screen view built entirely in code. The constructor
 * parses JSON into a NativeAdContainer plus an optional ad-choice URL and a filterable flag; most
 * CampaignPresenter overrides simply delegate to that container. createView builds a
 * RelativeLayout root, pushed down by a fifth of the screen height. The root holds the ad content,
 * optionally inside a wrapper supplied by the container, and an ad-choice view pinned at the top
 * right. The content stacks a cover image, an icon, title and sponsored label, an optional
 * description and an optional call to action. Full-size touch blockers keep touches from reaching
 * the ad views, and onClick performs the container's click only after the landing action reports
 * an unlock.
 */
package com.zenvitec.locker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class NativeAdPresenter extends CampaignPresenter {
    private static final String TAG = NativeAdPresenter.class.getSimpleName();

    /**
     * Owns the ad's data and native-ad registration; every data getter used below reads from it.
     */
    private NativeAdContainer campaignData;
    private String adChoiceUrl;
    private boolean filterable;

    /**
     * Set by createView and read by createAdContent when it builds the cover image loader.
     */
    private boolean cacheImages;

    NativeAdPresenter(JSONObject data) throws JSONException {
        // getString and getInt throw JSONException when name, lifetime, period or background is
        // missing, so such a campaign fails to construct.
        campaignData = new NativeAdContainer(data.getString("name"), new NativeAdAuth(data), data.getInt("lifetime"), data.getInt("period"), data.getString("background"));

        // isNull is true both for an absent key and for an explicit JSON null, so in either case
        // adChoiceUrl stays null rather than becoming text.
        if (!data.isNull("adchoice_url")) {
            adChoiceUrl = data.optString("adchoice_url");
        }
        // Campaigns are filterable unless the JSON explicitly says false.
        filterable = data.optBoolean("filterable", true);
    }

    @Override
    boolean hasClickUrl() {
        return true;
    }

    String getTitle() {
        return campaignData.getTitle();
    }

    @Override
    boolean isReady(Context context) {
        // Readiness is whatever the container's loadAd reports for this context.
        return campaignData.loadAd(context);
    }

    @Override
    void copyFrom(CampaignPresenter presenter) {
        // Copying from a presenter of any other type is silently ignored.
        if (presenter instanceof NativeAdPresenter) {
            NativeAdPresenter adPresenter = (NativeAdPresenter) presenter;
            campaignData.copyFrom(adPresenter.campaignData);
            adChoiceUrl = adPresenter.adChoiceUrl;
            filterable = adPresenter.filterable;
        }
    }

    @Override
    View createView(final Activity activity, BuzzCampaign buzzCampaign, boolean cacheImages) {
        // Must be assigned before createAdContent below, which passes it to CoverImageLoader.
        this.cacheImages = cacheImages;

        RelativeLayout rootLayout = new RelativeLayout(activity);
        rootLayout.setBackgroundColor(Color.parseColor(campaignData.getBackgroundColor()));
        RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(displayMetrics);
        // 0.4 / 2 gives a fifth of the screen height; for example, 1920 px yields a 384 px top
        // margin.
        int verticalMargin = (int) (displayMetrics.heightPixels * 0.4 / 2);

        rootLayoutParams.setMargins(0, verticalMargin, 0, 0);

        ViewGroup adContentView = createAdContent(activity);
        ViewGroup adWrapperView = campaignData.getWrapperView(activity);
        // With no wrapper the content goes straight into the root and no blocker is added at this
        // level.
        if (adWrapperView == null) {
            rootLayout.addView(adContentView, rootLayoutParams);
        } else {
            adWrapperView.addView(adContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rootLayout.addView(adWrapperView, rootLayoutParams);
            // Added after the content, so the blocker sits on top inside the wrapper and consumes
            // every touch meant for the content.
            addTouchBlocker(activity, adWrapperView);
        }

        // When registration returns true, a blocker covers the whole root. It is added before the
        // ad-choice view, so that view lies above the blocker and still receives touches.
        if (campaignData.registerView(adContentView)) {
            addTouchBlocker(activity, rootLayout);
        }

        // The inherited factory is tried first; the container's own ad-choice view is the
        // fallback, and either may be null.
        View adChoiceView = createAdChoiceView(activity, buzzCampaign, adChoiceUrl);
        if (adChoiceView == null) {
            adChoiceView = campaignData.getAdchoiceView();
        }
        if (adChoiceView != null) {
            // An existing layout params object must be RelativeLayout.LayoutParams, or this cast
            // throws.
            RelativeLayout.LayoutParams adchoiceLayoutParams = (RelativeLayout.LayoutParams) adChoiceView.getLayoutParams();
            if (adchoiceLayoutParams == null) {
                adchoiceLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            adchoiceLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            adchoiceLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // Uses the same top margin as the content, so the ad-choice view lines up with the
            // content's top edge.
            adchoiceLayoutParams.setMargins(0, verticalMargin, 0, 0);
            rootLayout.addView(adChoiceView, adchoiceLayoutParams);
        }
        return rootLayout;
    }

    /**
     * Adds a transparent full-size child whose listener returns true, so every touch inside the
     * given group stops there.
     */
    private void addTouchBlocker(Context context, ViewGroup adWrapperView) {
        View blocker = new View(context);
        blocker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        adWrapperView.addView(blocker, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds a vertical stack of cover image, icon and text row, and an optional call-to-action
     * row. It returns the stack with a one-shot pre-draw listener that can hide rows if the stack
     * is too tall.
     */
    private ViewGroup createAdContent(final Activity activity) {
        final LinearLayout adContentLayout = new LinearLayout(activity);
        adContentLayout.setOrientation(LinearLayout.VERTICAL);

        ImageView coverImageView = new ImageView(activity);
        coverImageView.setAdjustViewBounds(true);
        // A drawable with the cover's intrinsic size lets the view, which adjusts its bounds, take
        // the cover's proportions before the real image arrives.
        Drawable placeholderDrawable = createPlaceholderDrawable(campaignData.getCoverWidth(), campaignData.getCoverHeight());
        if (placeholderDrawable != null) {
            coverImageView.setImageDrawable(placeholderDrawable);
        }
        // Assigned to the screenImageLoader field from CampaignPresenter, so the loader outlives
        // this method.
        screenImageLoader = new CoverImageLoader(campaignData.getCoverUrl(), coverImageView, cacheImages);
        // The ratio is passed through to ImageLoaderWrapper when load() issues the request.
        screenImageLoader.setAspectRatio(0.5225f);
        screenImageLoader.setPlaceholderResId(BuzzLocker.getInstance().getImageResourceOnEmptyCover());
        // The load starts immediately, before the view is attached to any window.
        screenImageLoader.load();
        adContentLayout.addView(coverImageView);

        LinearLayout middleLayout = new LinearLayout(activity);
        middleLayout.setOrientation(LinearLayout.HORIZONTAL);

        ImageView iconImageView = new ImageView(activity);
        int iconSize = Utils.dpToPx(activity, 38);
        LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconLayoutParams.setMargins(0, 0, Utils.dpToPx(activity, 14), 0);

        final String iconUrl = campaignData.getIconUrl();
        if (iconUrl.startsWith("ticon://")) {
            Bitmap ticonBitmap = Utils.getTextBitmap(iconUrl.replace("ticon://", ""), Utils.dpToPx(activity.getApplicationContext(), 30), Color.WHITE);
            if (ticonBitmap != null) {
                iconImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                iconImageView.setBackgroundColor(Color.BLACK);
                iconImageView.setImageBitmap(ticonBitmap);
            }
        } else {
            ImageLoaderWrapper.getInstance().displayImage(iconUrl, iconImageView);
        }
        middleLayout.addView(iconImageView, iconLayoutParams);

        // Zero width with weight 1 makes the text column take all horizontal space left after the
        // icon and its margin.
        LinearLayout.LayoutParams textColumnLayoutParams = new LinearLayout.LayoutParams(Utils.dpToPx(activity, 0), LinearLayout.LayoutParams.WRAP_CONTENT);
        textColumnLayoutParams.weight = 1;

        LinearLayout textColumnLayout = new LinearLayout(activity);
        textColumnLayout.setOrientation(LinearLayout.VERTICAL);
        textColumnLayout.addView(createTitleView(activity));

        ViewGroup.LayoutParams sponsoredLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textColumnLayout.addView(createSponsoredView(activity), sponsoredLayoutParams);

        final TextView descriptionView = createDescriptionView(activity);
        if (descriptionView != null) {     // if description is shown
            LinearLayout.LayoutParams descriptionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            descriptionLayoutParams.setMargins(0, Utils.dpToPx(activity, 14), 0, 0);
            textColumnLayout.addView(descriptionView, descriptionLayoutParams);
        }

        middleLayout.addView(textColumnLayout, textColumnLayoutParams);

        LinearLayout.LayoutParams middleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        middleLayoutParams.setMargins(Utils.dpToPx(activity, 28), Utils.dpToPx(activity, 14), Utils.dpToPx(activity, 20), 0);
        adContentLayout.addView(middleLayout, middleLayoutParams);

        // The call to action needs both the global setting and non-empty text; getCallToAction
        // must not return null here.
        final boolean hasCta = BuzzLocker.getInstance().isShowCallToAction() && !campaignData.getCallToAction().isEmpty();
        // Created even when unused because the pre-draw listener captures it; it is added to the
        // layout only when hasCta is true.
        final LinearLayout ctaFrameLayout = new LinearLayout(activity);
        final LinearLayout.LayoutParams ctaFrameLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (hasCta) {
            ctaFrameLayout.setOrientation(LinearLayout.HORIZONTAL);
            ctaFrameLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            int ctaChevronWidth = Utils.dpToPx(activity, 32);
            LinearLayout.LayoutParams ctaChevronLayoutParams = new LinearLayout.LayoutParams(ctaChevronWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            ctaFrameLayout.addView(createChevronView(activity), ctaChevronLayoutParams);
            LinearLayout.LayoutParams ctaLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ctaLayoutParams.setMargins(0, 0, ctaChevronWidth, 0);
            ctaFrameLayout.addView(createCtaView(activity), ctaLayoutParams);
            ctaFrameLayoutParams.setMargins(0, Utils.dpToPx(activity, 14), 0, 0);
            adContentLayout.addView(ctaFrameLayout, ctaFrameLayoutParams);
        }

        // Hide the call to action and then the description while the content is taller than 60% of the screen
        adContentLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed first, so the check runs for the first draw only.
                adContentLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getMetrics(displayMetrics);

                int adContentHeight = adContentLayout.getHeight();
                if (adContentHeight > displayMetrics.heightPixels * 0.6) {
                    boolean reduced = false;
                    if (hasCta) {
                        ctaFrameLayout.setVisibility(View.GONE);
                        // The layout has not been redone yet, so the height without the call to
                        // action is estimated. For example, with a 2000 px screen the limit is
                        // 1200. Content of 1400 minus a 150 px row and 40 px margin leaves 1210,
                        // so the description is hidden as well.
                        adContentHeight = adContentLayout.getHeight() - ctaFrameLayout.getHeight() - ctaFrameLayoutParams.topMargin;
                        reduced = true;
                    }

                    if (descriptionView != null) {
                        if (adContentHeight > displayMetrics.heightPixels * 0.6) {
                            descriptionView.setVisibility(View.GONE);
                            reduced = true;
                        }
                    }

                    // Returning false cancels this draw so the next pass lays out again without
                    // the hidden rows; true draws unchanged.
                    return !reduced;
                }
                return true;
            }
        });

        return adContentLayout;
    }

    /**
     * White 20 dp title, cut to two lines with an ellipsis.
     */
    private View createTitleView(Activity activity) {
        TextView titleTextView = new TextView(activity);
        titleTextView.setTextColor(Color.parseColor("#ffffff"));
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        titleTextView.setTypeface(Typeface.SANS_SERIF);
        titleTextView.setMaxLines(2);
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        titleTextView.setIncludeFontPadding(false);
        titleTextView.setText(campaignData.getTitle());
        return titleTextView;
    }

    private View createSponsoredView(Activity activity) {
        TextView sponsoredTextView = new TextView(activity);
        sponsoredTextView.setText("SPONSORED ");
        sponsoredTextView.setTextColor(Color.parseColor("#bbbbbb"));
        sponsoredTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        sponsoredTextView.setTypeface(Typeface.SANS_SERIF);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sponsoredTextView.setLetterSpacing(0.11f);
        }
        int sponsoredIconResourceId = campaignData.getSponsoredIconResourceId();
        if (sponsoredIconResourceId != 0) {
            // getTextSize returns pixels, so the icon is a square as tall as the 10 dp text.
            // Bounds must be set because setCompoundDrawables uses them as they are.
            int iconSize = (int) sponsoredTextView.getTextSize();
            Drawable sponsoredDrawable = activity.getResources().getDrawable(sponsoredIconResourceId);
            sponsoredDrawable.setBounds(0, 0, iconSize, iconSize);
            sponsoredTextView.setCompoundDrawables(null, null, sponsoredDrawable, null);
        }
        return sponsoredTextView;
    }

    /**
     * Returns null when the description is empty, and callers must check for that; the text is
     * parsed as HTML before display.
     */
    private TextView createDescriptionView(Activity activity) {
        TextView descriptionTextView = null;
        if (!"".equals(campaignData.getDescription())) {
            descriptionTextView = new TextView(activity);
            descriptionTextView.setTextColor(Color.parseColor("#bbbbbb"));
            descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            descriptionTextView.setTypeface(Typeface.SANS_SERIF);
            descriptionTextView.setLineSpacing(Utils.dpToPx(activity, 4), 1f);
            descriptionTextView.setMaxLines(3);
            descriptionTextView.setEllipsize(TextUtils.TruncateAt.END);
            descriptionTextView.setText(Html.fromHtml(campaignData.getDescription()));
        }
        return descriptionTextView;
    }

    /**
     * Draws the chevron in the call-to-action colour; createAdContent gives it a fixed 32 dp width
     * left of the text.
     */
    private View createChevronView(Activity activity) {
        TextView chevronTextView = new TextView(activity);
        chevronTextView.setTextColor(Color.parseColor(campaignData.getCallToActionTextColor()));
        chevronTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        chevronTextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        chevronTextView.setGravity(Gravity.CENTER);
        chevronTextView.setText("«");
        return chevronTextView;
    }

    private View createCtaView(Activity activity) {
        TextView ctaTextView = new TextView(activity);
        ctaTextView.setTextColor(Color.parseColor(campaignData.getCallToActionTextColor()));
        ctaTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        ctaTextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        if (ctaTextView != null) {
            ctaTextView.setText(campaignData.getCallToAction());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ctaTextView.setLetterSpacing(0.07f);
        }
        return ctaTextView;
    }

    /**
     * A translucent white rectangle. When either cover dimension is zero or negative, a fixed 1200
     * by 627 size is used instead.
     */
    private Drawable createPlaceholderDrawable(int coverWidth, int coverHeight) {
        final ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
        shapeDrawable.getPaint().setColor(Color.parseColor("#33FFFFFF"));
        if (coverWidth > 0 && coverHeight > 0) {
            shapeDrawable.setIntrinsicWidth(coverWidth);
            shapeDrawable.setIntrinsicHeight(coverHeight);
        } else {
            shapeDrawable.setIntrinsicWidth(1200);
            shapeDrawable.setIntrinsicHeight(627);
        }
        return shapeDrawable;
    }

    /**
     * These lifecycle hooks do nothing for this ad type; view cleanup happens in destroyItemView
     * and onDestroy.
     */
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
    void onImpression() {
        campaignData.recordImpression();
    }

    @Override
    void destroyItemView() {
        // Undoes the registerView call made in createView.
        campaignData.unregisterView();
    }

    @Override
    Map<String, String> getExtraParams() {
        Map<String, String> extraParams = new HashMap<String, String>();
        extraParams.put("title", this.campaignData.getTitle());
        extraParams.put("description", this.campaignData.getDescription());
        // The background key is filled from the tracking tag, not from the background colour.
        extraParams.put("background", this.campaignData.getTrackingTag());
        extraParams.put("icon_url", this.campaignData.getIconUrl());
        extraParams.put("image_url", this.campaignData.getCoverUrl());
        return extraParams;
    }

    @Override
    void onClick(Activity activity, BuzzCampaign campaign) {
        // The container's click runs only inside onUnlocked, after the landing action has finished
        // unlocking.
        BuzzLocker.getInstance().runLandingAction(new CallbackHolder.CallbackHolderCallback() {
            @Override
            public void onUnlocked() {
                NativeAdPresenter.this.campaignData.performClick();
            }
        });
    }

    @Override
    boolean isVisibleAt(int timestamp) {
        return campaignData.canDisplayAt(timestamp);
    }

    @Override
    String getDisplayUrl() {
        return adChoiceUrl;
    }

    @Override
    boolean isFilterable() {
        return filterable;
    }

    @Override
    public String getBackgroundImageUrl() {
        // Returns the container's tracking tag as this method's value.
        return this.campaignData.getTrackingTag();
    }

    @Override
    void onDestroy() {
        this.campaignData.release();
    }
}
