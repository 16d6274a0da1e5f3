package com.zenvitec.locker;

import org.json.JSONObject;

/**
 * Receives the result of one request made through RequestInterface.
 */
public interface ResponseListener {
    void onSuccess(JSONObject response);

    /**
     * Called instead of onSuccess when the request fails.
     */
    void onError(int statusCode);
}
