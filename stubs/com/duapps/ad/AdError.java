// Stand-in for the DU ad SDK's AdError: carries the reason a load failed.
package com.duapps.ad;

public class AdError {

    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
