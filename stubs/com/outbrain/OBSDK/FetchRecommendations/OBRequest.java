// Stand-in for the Outbrain SDK's fetch request: nothing is fetched here, so it holds nothing.
package com.outbrain.OBSDK.FetchRecommendations;

public class OBRequest {

    public OBRequest(String url, int index, String widgetId) {
    }
}
