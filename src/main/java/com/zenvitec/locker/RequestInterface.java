package com.zenvitec.locker;

import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the locker's network requests; the app supplies it through
 * BuzzLocker.setRequestInterface.
 */
public interface RequestInterface {
    /**
     * Fire-and-forget GET of a tracking URL. Headers may be null.
     */
    void requestTracking(String url, Map<String, String> headers, Map<String, String> requestBody, ResponseListener responseListener);

    /**
     * method is a Volley request method (0 GET, 1 POST); priority requests get a longer timeout.
     */
    void requestApi(int method, String url, Map<String, String> requestBody, ResponseListener responseListener, boolean priority);

    /**
     * Sends the JSON object as the request body; priority works as in requestApi.
     */
    void requestApiWithJson(String url, JSONObject jsonRequestBody, ResponseListener responseListener, boolean priority);

    /**
     * Cancels the requests made through this interface that have not finished.
     */
    void cancelRequests();
}
