// Stand-in for the Appnext SDK's error object: carries the reason a load failed.
package com.appnext.core;

public class AppnextError {

    private final String message;

    public AppnextError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
