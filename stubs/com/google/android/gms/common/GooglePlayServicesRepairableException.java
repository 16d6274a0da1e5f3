// Stand-in for Play services' "repairable" exception: declared by lookups, never thrown here.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
