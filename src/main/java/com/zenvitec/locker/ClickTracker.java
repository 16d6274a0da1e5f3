/*
 * Runs the click-through flow for one campaign and then reports on it. performClick requests the
 * campaign's click URL and, on a code 200 reply, stores the returned ids and URLs in a
 * ClickResult; checkPlayStatus and trackPlayTime do nothing until that result exists, and the
 * getters return defaults before it. The clickInProgress and statusCheckInProgress flags reject a
 * second click or status request while one is pending.
 */
package com.zenvitec.locker;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ClickTracker {

    static final String TAG = ClickTracker.class.getName();

    private BuzzCampaign campaign = null;

    private boolean clickInProgress = false;
    private boolean statusCheckInProgress = false;

    private ClickResult clickResult = null;
    private final int reportIntervalMs = 1000;

    ClickTracker(BuzzCampaign campaign) {
        this.campaign = campaign;
    }

    void performClick(Context context, boolean canPerformAction, final ClickCallback callback) {

        // A second click while one is pending gets only onFailure, without the onFinished that the
        // normal paths send first.
        if (clickInProgress) {
            if (callback != null)
                callback.onFailure(-1, LocalString.localize("player_error_cannot_play"));
            return;
        }

        String landingUrl = campaign.getClickUrl().trim();

        // An empty or whitespace-only click URL ends the flow with onFinished alone; no request is
        // made and clickInProgress is not set.
        if (landingUrl.isEmpty()) {
            Logger.debug(TAG, "empty click url");

            if (callback != null)
                callback.onFinished();

            return;
        }

        int actionReward = campaign.getLandingPointsWithoutActionPoints();
        int baseReward = campaign.getCalculatedBaseReward();
        // The raw URL is rewritten by the app's direct-click interface, which receives both reward
        // figures.
        landingUrl = BuzzLocker.getInstance().getDirectClickInterface().getClickUrl(landingUrl, campaign, actionReward, baseReward);

        // Set before the request so a tap during the network round trip is rejected above; both
        // response callbacks clear it.
        clickInProgress = true;

        if (canPerformAction) {
            BuzzLocker.getInstance().getCampaignPool().sendImpressionTracking(campaign);

            // The impression is recorded only for campaigns with a positive action reward and only
            // while the network is connected.
            if (actionReward > 0 && Utils.isNetworkConnected(context))
                BuzzLocker.getInstance().getCampaignPool().recordImpression(campaign.getId());
        }

        BuzzLocker.getInstance().getRequestInterface().requestApi(0, landingUrl, null, new ResponseListener() {

            @Override
            public void onSuccess(JSONObject response) {
                // Cleared and onFinished sent before parsing, so on this path callers see
                // onFinished ahead of onResult or onFailure.
                clickInProgress = false;

                if (callback != null)
                    callback.onFinished();

                try {
                    Logger.debug(TAG, "performClickAndGetParams onSuccess : " + response.toString());

                    int status = response.optInt("code");

                    // Only code 200 replaces clickResult; any other code, or a field that fails to
                    // parse, leaves the previous result in place.
                    if (status == 200) {
                        clickResult = new ClickResult(
                                response.getString("rawDataClickId"),
                                response.getString("lineitemId"),
                                response.getString("unitId"),
                                response.getString("playtimeUrl"),
                                response.getString("landingUrl"),
                                response.getString("postbackUrl"),
                                response.getString("videoId"),
                                response.getString("sessionId"),
                                response.getInt("minimumTime"),
                                response.getBoolean("visible_final")
                        );

                        if (callback != null)
                            callback.onResult(response);

                    } else {
                        if (callback != null)
                            callback.onFailure(status, response.optString("msg"));
                    }

                } catch (JSONException e) {
                    // Thrown when a 200 reply lacks a required field or one cannot be converted to
                    // the needed type; reported as code 0 with no message.
                    e.printStackTrace();

                    if (callback != null)
                        callback.onFailure(0, null);
                }
            }

            @Override
            public void onError(int code) {
                clickInProgress = false;

                if (callback != null) {
                    callback.onFinished();
                    // A transport error sends onFinished and then onFailure with the request's
                    // error code.
                    callback.onFailure(code, null);
                }
            }
        }, false);
    }

    void checkPlayStatus(final ResponseListener listener) {
        // Returns without calling listener when the campaign is dismissed, no click result exists
        // yet, or a check is already pending, so callers get no callback in those cases.
        if (campaign.isDismissed() || clickResult == null || statusCheckInProgress)
            return;

        Map<String, String> params = new HashMap<>();
        params.put("cpy_video_id", clickResult.videoId);
        params.put("session_id", clickResult.sessionId);

        statusCheckInProgress = true;

        BuzzLocker.getInstance().getRequestInterface().requestApi(1, clickResult.postbackUrl, params, new ResponseListener() {

            @Override
            public void onSuccess(JSONObject response) {
                statusCheckInProgress = false;

                // Any status other than "ok", including a missing one, is reported as onError(0);
                // listener must be non-null.
                if (response.optString("status").equals("ok"))
                    listener.onSuccess(response);
                else
                    listener.onError(0);
            }

            @Override
            public void onError(int code) {
                statusCheckInProgress = false;
                listener.onError(code);
            }
        }, false);
    }

    void trackPlayTime(long playtime) {
        if (clickResult == null)
            return;

        // Milliseconds rounded up to whole seconds: 1500 ms reports 2, 1 ms reports 1, and 0 or
        // less is skipped below.
        long report = (long) Math.ceil(playtime / 1000f);

        if (report <= 0)
            return;

        JSONObject params = new JSONObject();

        try {
            params.put("time", report);
            params.put("raw_data_click_id", clickResult.rawDataClickId);
            params.put("lineitem_id", clickResult.lineitemId);
            params.put("unit_id", clickResult.unitId);

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Fire-and-forget: errors are ignored and success is only logged.
        BuzzLocker.getInstance().getRequestInterface().requestApiWithJson(clickResult.playtimeUrl, params, new ResponseListener() {

            @Override
            public void onSuccess(JSONObject response) {
                Logger.debug(TAG, "PlayTime Track Success");
            }

            @Override
            public void onError(int code) {
            }

        }, false);
    }

    /**
     * On the request paths onFinished comes first, then exactly one of onResult or onFailure; the
     * empty-URL path sends onFinished only.
     */
    interface ClickCallback {

        void onFinished();

        void onFailure(int code, String message);

        void onResult(JSONObject response);
    }

    boolean isVisibleFinal() {
        return clickResult == null ? false : clickResult.visibleFinal;
    }

    String getLandingUrl() {
        return clickResult == null ? null : clickResult.landingUrl;
    }

    int getMinimumTime() {
        return clickResult == null ? -1 : clickResult.minimumTime;
    }

    boolean hasClickResult() {
        return clickResult != null;
    }

    /**
     * Holds the fields of one code 200 click reply; the outer class reads them directly for the
     * status check, the play-time report and the getters.
     */
    private class ClickResult {

        private boolean visibleFinal = false;
        private String rawDataClickId = null;
        private String lineitemId = null;
        private String unitId = null;
        private String playtimeUrl = null;
        private String landingUrl = null;
        private String postbackUrl = null;
        private String videoId = null;
        private String sessionId = null;
        private int minimumTime = -1;

        ClickResult(String rawDataClickId, String lineitemId, String unitId, String playtimeUrl, String landingUrl, String postbackUrl, String videoId, String sessionId, int minimumTime, boolean visibleFinal) {
            this.visibleFinal = visibleFinal;
            this.rawDataClickId = rawDataClickId;
            this.lineitemId = lineitemId;
            this.unitId = unitId;
            this.playtimeUrl = playtimeUrl;
            this.landingUrl = landingUrl;
            this.postbackUrl = postbackUrl;
            this.videoId = videoId;
            this.sessionId = sessionId;
            this.minimumTime = minimumTime;
        }
    }
}
