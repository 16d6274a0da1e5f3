// Stand-in for the MoPub SDK's UrlHandler: no SDK here, so handling a URL does nothing.
package com.mopub.common;

import android.content.Context;

public class UrlHandler {

    public static class Builder {
        public Builder withSupportedUrlActions(UrlAction... actions) {
            return this;
        }

        public UrlHandler build() {
            return new UrlHandler();
        }
    }

    public void handleUrl(Context context, String url) {
    }
}
