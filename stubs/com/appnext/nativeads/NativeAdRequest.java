// Stand-in for the Appnext SDK's NativeAdRequest: accepts the options the project sets.
package com.appnext.nativeads;

public class NativeAdRequest {

    public enum CreativeType {
        STATIC_ONLY
    }

    public NativeAdRequest setCreativeType(CreativeType type) {
        return this;
    }
}
