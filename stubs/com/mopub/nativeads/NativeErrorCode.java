// Stand-in for the MoPub SDK's NativeErrorCode: the only answer here is no fill.
package com.mopub.nativeads;

public enum NativeErrorCode {
    NETWORK_NO_FILL
}
