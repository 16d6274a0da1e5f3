package com.zenvitec.locker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;
import com.outbrain.OBSDK.FetchRecommendations.OBRequest;
import com.outbrain.OBSDK.FetchRecommendations.RecommendationsListener;
import com.outbrain.OBSDK.Outbrain;
import com.outbrain.OBSDK.OutbrainException;
import com.outbrain.OBSDK.Viewability.OBTextView;

/**
 * Shows the first Outbrain recommendation as a native ad; click, disclosure and viewability are
 * handled here instead of by an SDK view.
 */
class OutbrainAdapter extends NativeAdBase {
    static final String TAG = OutbrainAdapter.class.getName();

    private Context context;

    private NativeAdAuth auth;
    private OBTextView textView = null;
    OBRecommendation recommendation;

    public OutbrainAdapter(Context context) {
        this.context = context;
    }

    public static boolean hasIntegrated() {
        if (Outbrain.class != null) {
            return true;
        }
        return false;
    }

    private class RecommendationsHandler implements RecommendationsListener {
        @Override
        public void onOutbrainRecommendationsSuccess(OBRecommendationsResponse response) {
            // An empty or missing result counts as a load failure.
            if (response == null || response.getAll() == null || response.getAll().size() == 0) {
                onLoadError();
            } else {
                recommendation = response.getAll().get(0);
                onLoadSuccess(recommendation.getAdvertiserName(), recommendation.getContent());
            }
        }

        @Override
        public void onOutbrainRecommendationsFailure(Exception ex) {
            onLoadError();
        }
    }


    @Override
    public String getTitle() {
        String ret = "";
        if (loaded && recommendation != null) {
            // Recommendation text may contain HTML, so it is converted to plain text.
            ret = Html.fromHtml(recommendation.getSourceName()).toString();
        }
        return ret;
    }

    @Override
    public String getCallToAction() {
        String ret = "";
        if (loaded && recommendation != null) {
        }
        return ret;
    }

    @Override
    public String getDescription() {
        String ret = "";
        if (loaded && recommendation != null) {
            ret = Html.fromHtml(recommendation.getContent()).toString();
        }
        return ret;
    }

    @Override
    public String getIconUrl() {
        String literalStr = "";

        if (getTitle().isEmpty()) {
            literalStr = "OB";
        } else {
            literalStr = getTitle().substring(0, 1).toUpperCase();
        }
        return "ticon://" + literalStr;
    }

    @Override
    public String getCoverUrl() {
        String ret = "";

        if (loaded && recommendation != null) {

            // Assumes every loaded recommendation has a thumbnail.
            ret = recommendation.getThumbnail().getUrl();
        }

        return ret;
    }

    @Override
    public String getBackgroundColor() {
        return "#231b33";
    }

    @Override
    public String getCallToActionTextColor() {
        return "#b388ff";
    }

    @Override
    public int getCoverWidth() {
        return 0;
    }

    @Override
    public int getCoverHeight() {
        return 0;
    }

    @Override
    public int getSponsoredIconResourceId() {
        int logoResId = 0;

        try {
            // Returns 0 if the app has no drawable of this name.
            logoResId = context.getResources().getIdentifier("buzz_outbrain_sponsored_logo", "drawable", context.getPackageName());
        } catch (Exception exception) {
        }

        return logoResId;
    }

    @Override
    public View getAdchoiceView() {
        View ret = null;

        if (loaded && recommendation != null) {
            String url = null;
            String imgUrl = null;

            // Paid RTB items use their own disclosure link and icon; all others link to Outbrain's
            // about page with the app's AdChoices image.
            if (recommendation.isPaid() && recommendation.isRTB()) {
                url = recommendation.getDisclosure().getClickUrl();
                imgUrl = recommendation.getDisclosure().getIconUrl();
            } else {
                url = Outbrain.getOutbrainAboutURL(context);
            }

            if (!TextUtils.isEmpty(url)) {
                ImageView ibtnOutbrain = new ImageView(context);

                float sizeDP = 25.0f;

                // A 25dp square with uneven padding and a translucent white background.
                int size = Utils.dpToPx(context, sizeDP);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
                ibtnOutbrain.setPadding(
                        Utils.dpToPx(context, 5.0f),
                        Utils.dpToPx(context, 2.5f),
                        Utils.dpToPx(context, 2.5f),
                        Utils.dpToPx(context, 5.0f)
                );
                ibtnOutbrain.setLayoutParams(params);
                ibtnOutbrain.setBackgroundColor(Color.parseColor("#B2FFFFFF"));

                if (imgUrl == null) {
                    ibtnOutbrain.setImageResource(BuzzLocker.getInstance().getImageResourceOnAdchoice());
                } else {
                    ImageLoaderWrapper.getInstance().displayImage(imgUrl, ibtnOutbrain);
                }

                final String landingUrl = url;
                ibtnOutbrain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BuzzLocker.getInstance().landing(landingUrl);
                    }
                });

                ret = ibtnOutbrain;
            }
        }

        return ret;
    }

    @Override
    public void load(NativeAdAuth auth) {
        this.auth = auth;

        loaded = false;

        try {
            // A rejected registration counts as a load failure, and no fetch is made.
            Outbrain.register(context, auth.getPublisherId());
        } catch (OutbrainException ex) {
            onLoadError();
            return;
        }

        // Requests with index 0 for this referrer URL and placement.
        Outbrain.fetchRecommendations(new OBRequest(auth.getReferrerUrl(), 0, auth.getPlacementId()), new RecommendationsHandler());
    }

    @Override
    public void click() {
        if (recommendation != null) {
            String url = null;
            try {
                url = Outbrain.getUrl(recommendation);

                // Paid items open in a Custom Tab in a new task, since the context may not be an
                // Activity; unpaid ones go through the host's landing flow. Any failure falls back
                // to landing with whatever URL was obtained, possibly null.
                if (recommendation.isPaid()) {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    CustomTabsIntent customTabsIntent = builder.build();

                    Intent intent = customTabsIntent.intent;
                    intent.setData(Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    BuzzLocker.getInstance().landing(url);
                }
            } catch (Throwable throwable) {
                BuzzLocker.getInstance().landing(url);
            }
        }
    }

    @Override
    public boolean registerView(ViewGroup container) {
        boolean ret = false;

        if (recommendation != null) {
            textView = new OBTextView(context);
            // Adds an SDK viewability view on top of the container so impressions are measured
            // against it. Each call adds another one, and only the last is tracked for removal.
            container.addView(textView, -1);
            Outbrain.registerOBTextView(textView, auth.getPlacementId(), auth.getReferrerUrl());
            ret = true;
        }

        return ret;
    }

    @Override
    public void unregisterView() {
        if (textView != null) {
            if (textView.getParent() != null) {
                ViewGroup parent = (ViewGroup) textView.getParent();
                parent.removeView(textView);
            }
        }
    }

    @Override
    public void onFinish() {

    }
}
