// Stand-in for the MoPub SDK's ViewBinder: nothing is rendered here, so it binds nothing.
package com.mopub.nativeads;

public class ViewBinder {

    public static class Builder {
        public Builder(int layoutId) {
        }

        public ViewBinder build() {
            return new ViewBinder();
        }
    }
}
