// Stand-in for Play services' "not available" exception; it is what every lookup throws here.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

    public GooglePlayServicesNotAvailableException() {
        super("Google Play services is not available");
    }
}
