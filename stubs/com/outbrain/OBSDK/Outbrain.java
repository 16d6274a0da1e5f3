// Stand-in for the Outbrain SDK's entry point: no network here, every fetch answers no fill
// through the listener's failure callback, posted on the main Looper; lookups return null.
package com.outbrain.OBSDK;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.FetchRecommendations.OBRequest;
import com.outbrain.OBSDK.FetchRecommendations.RecommendationsListener;
import com.outbrain.OBSDK.Viewability.OBTextView;

public class Outbrain {

    public static void register(Context context, String partnerKey) throws OutbrainException {
    }

    public static void fetchRecommendations(OBRequest request, RecommendationsListener listener) {
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onOutbrainRecommendationsFailure(new OutbrainException("no fill")));
    }

    public static String getOutbrainAboutURL(Context context) {
        return null;
    }

    public static String getUrl(OBRecommendation recommendation) {
        return null;
    }

    public static void registerOBTextView(OBTextView view, String widgetId, String url) {
    }
}
