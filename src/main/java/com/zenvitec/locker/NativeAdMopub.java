/*
 * Adapts a MoPub static native ad to NativeAdInterface. load starts a MoPub request whose callback
 * stores the StaticNativeAd and runs the base-class filters. The getters read assets from that ad
 * and fall back to empty strings until it exists. The ad is tied to a caller-supplied view held
 * weakly: MoPub's prepare runs once both registerView and impression have happened, in either
 * order. unregisterView clears the view, and onFinish destroys the MoPub objects.
 */
package com.zenvitec.locker;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mopub.common.UrlAction;
import com.mopub.common.UrlHandler;
import com.mopub.common.util.Drawables;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.NativeImageHelper;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.ViewBinder;

import java.lang.ref.WeakReference;

public class NativeAdMopub extends NativeAdBase {

    static final String TAG = NativeAdMopub.class.getName();

    /**
     * Weak, so a registered view can be collected without unregisterView. It starts as an empty
     * reference, so get() returns null rather than the field being null.
     */
    private WeakReference<ViewGroup> viewGroupRef;
    /**
     * Set by impression and reset by onFinish; when it is true, a later registerView prepares the
     * ad at once.
     */
    private boolean impressed;
    private Context context;
    private NativeAd nativeAd;
    private MoPubNative moPubNative;
    private StaticNativeAd staticNativeAd;

    public static boolean hasIntegrated() {
        return MoPubNative.class != null;
    }

    public NativeAdMopub(Context context) {
        viewGroupRef = new WeakReference<>(null);
        impressed = false;
        this.context = context;
    }

    @Override
    public String getTitle() {
        // Gives an empty string, never null, when no ad has loaded or the title is missing; the
        // other text getters follow the same pattern.
        String title = "";

        if (loaded && staticNativeAd != null) {
            title = staticNativeAd.getTitle();
            if (title == null) {
                title = "";
            }
        }

        return title;
    }

    @Override
    public String getCallToAction() {
        String callToAction = "";

        if (loaded && staticNativeAd != null) {
            callToAction = staticNativeAd.getCallToAction();
            if (callToAction == null) {
                callToAction = "";
            }
        }

        return callToAction;
    }

    @Override
    public String getDescription() {
        String description = "";

        if (loaded && staticNativeAd != null) {
            description = staticNativeAd.getText();
            if (description == null) {
                description = "";
            }
        }

        return description;
    }

    @Override
    public String getIconUrl() {
        String iconUrl = "";

        if (loaded && staticNativeAd != null) {
            iconUrl = staticNativeAd.getIconImageUrl();
            if (iconUrl == null) {
                iconUrl = "";
            }
        }

        return iconUrl;
    }

    @Override
    public String getCoverUrl() {
        String coverUrl = "";

        if (loaded && staticNativeAd != null) {
            coverUrl = staticNativeAd.getMainImageUrl();
            if (coverUrl == null) {
                coverUrl = "";
            }
        }

        return coverUrl;
    }

    @Override
    public int getCoverWidth() {
        // No cover size is reported for MoPub ads, so callers get 0 for both dimensions.
        return 0;
    }

    @Override
    public int getCoverHeight() {
        return 0;
    }

    @Override
    public String getBackgroundColor() {
        return "#192125";

    }

    @Override
    public String getCallToActionTextColor() {
        return "#81a8bb";
    }

    @Override
    public View getAdchoiceView() {
        // Returns null when the ad has no privacy click-through URL, so no AdChoices view is
        // shown.
        if (loaded && staticNativeAd != null) {
            final String clickThroughUrl = staticNativeAd.getPrivacyInformationIconClickThroughUrl();
            if (TextUtils.isEmpty(clickThroughUrl)) {
                return null;
            }

            ImageView adchoiceView = new ImageView(context);
            // A 40dp square with 10dp padding on each side, leaving 20dp for the icon.
            int width = Utils.dpToPx(context, 40);
            int padding = Utils.dpToPx(context, 10);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, width);
            adchoiceView.setPadding(padding, padding, padding, padding);
            adchoiceView.setLayoutParams(layoutParams);
            String image = staticNativeAd.getPrivacyInformationIconImageUrl();
            // Without an icon URL the bundled MoPub privacy icon is used; otherwise
            // NativeImageHelper loads the image into the view.
            if (image == null) {
                adchoiceView.setImageDrawable(Drawables.NATIVE_PRIVACY_INFORMATION_ICON.createDrawable(context));
            }
            else {
                NativeImageHelper.loadImageView(image, adchoiceView);
            }

            adchoiceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the click-through URL through MoPub's UrlHandler, allowing browser,
                    // in-app browser, share and deep-link actions and ignoring about: URLs.
                    new UrlHandler.Builder()
                            .withSupportedUrlActions(
                                    UrlAction.IGNORE_ABOUT_SCHEME,
                                    UrlAction.OPEN_NATIVE_BROWSER,
                                    UrlAction.OPEN_IN_APP_BROWSER,
                                    UrlAction.HANDLE_SHARE_TWEET,
                                    UrlAction.FOLLOW_DEEP_LINK_WITH_FALLBACK,
                                    UrlAction.FOLLOW_DEEP_LINK).build()
                            .handleUrl(context, clickThroughUrl);
                }
            });

            return adchoiceView;
        }
        else {
            return null;
        }
    }

    @Override
    public void load(NativeAdAuth auth) {
        // Cleared first, so the getters and canDisplay report nothing while a new request is
        // pending.
        loaded = false;
        moPubNative = new MoPubNative(context, auth.getPlacementId(), new MoPubNative.MoPubNativeNetworkListener() {
            @Override
            public void onNativeLoad(NativeAd nativeAd) {
                // Only static native ads are supported. Any other kind is treated as a load
                // failure and leaves loaded false.
                if (nativeAd.getBaseNativeAd() instanceof StaticNativeAd == false) {
                    onLoadError();
                }
                else {
                    staticNativeAd = (StaticNativeAd) nativeAd.getBaseNativeAd();
                    NativeAdMopub.this.nativeAd = nativeAd;
                    NativeAdMopub.this.nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
                        @Override
                        public void onImpression(View view) {
                            Logger.debug("NativeAdMopub", "onImpression");
                        }

                        @Override
                        public void onClick(View view) {
                            Logger.debug("NativeAdMopub", "onClick");
                        }
                    });

                    // Title and body text are passed as extra keywords, so the keyword filter also
                    // checks the ad's own text.
                    onLoadSuccess(staticNativeAd.getTitle(), staticNativeAd.getText());
                }
            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
                onLoadError();
            }
        });

        // The renderer is built with layout id 0 and registered before makeRequest. This class
        // never renders through it and instead attaches the ad to the caller's view via prepare.
        ViewBinder viewBinder = new ViewBinder.Builder(0).build();
        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);

        moPubNative.registerAdRenderer(adRenderer);
        moPubNative.makeRequest();
    }

    @Override
    public void impression() {
        // Prepares at once if a view is already registered; otherwise registerView does it later,
        // because impressed is now true.
        impressed = true;
        if (nativeAd != null && viewGroupRef.get() != null) {
            nativeAd.prepare(viewGroupRef.get());
        }
    }

    @Override
    public void click() {
        // Delegates to Utils.simulateClickEvent on the registered view. Does nothing before
        // registerView or after the view has been collected.
        if (viewGroupRef.get() != null) {
            Utils.simulateClickEvent(viewGroupRef.get());
        }
    }

    @Override
    public boolean registerView(ViewGroup adView) {
        // Always returns true; the new view replaces the stored one.
        viewGroupRef = new WeakReference<>(adView);

        if(impressed && nativeAd != null) {
            nativeAd.prepare(adView);
        }

        return true;
    }

    @Override
    public void unregisterView() {

        // Clears MoPub's handling from the view but keeps the reference, so a later impression
        // would prepare the same view again.
        if(nativeAd != null && viewGroupRef.get() != null) {
            nativeAd.clear(viewGroupRef.get());
        }

    }

    @Override
    public void onFinish() {
        // Destroys the loaded ad and then the request object. Resetting impressed means a later
        // registerView does not prepare until impression runs again.
        if(nativeAd != null) {
            nativeAd.destroy();
        }
        // A request that failed or is still pending is destroyed as well
        if (moPubNative != null) {
            moPubNative.destroy();
        }
        impressed = false;
    }
}
