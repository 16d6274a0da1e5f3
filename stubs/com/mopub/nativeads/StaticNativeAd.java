// Stand-in for the MoPub SDK's StaticNativeAd: never loaded here, every getter returns null.
package com.mopub.nativeads;

public class StaticNativeAd {

    public String getTitle() {
        return null;
    }

    public String getText() {
        return null;
    }

    public String getCallToAction() {
        return null;
    }

    public String getIconImageUrl() {
        return null;
    }

    public String getMainImageUrl() {
        return null;
    }

    public String getPrivacyInformationIconClickThroughUrl() {
        return null;
    }

    public String getPrivacyInformationIconImageUrl() {
        return null;
    }
}
