/*
 * Records visited activities and named screens as small JSON entries. Entries whose type passes a
 * server-set filter go into a buffer that is persisted to preferences, and the buffer is uploaded
 * to the activity endpoint at most once per request period. Each add checks the filter, buffers
 * the entry, then asks isSendDue whether to send. sendLogs posts the buffered array and settles
 * the buffer's flush token from the reply. The period, filter and gudid in the reply are stored
 * and shape later adds and sends.
 */
package com.zenvitec.buzzscreen.sdk;

import android.app.Activity;
import android.content.Context;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenvitec.locker.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the buffer's LogStore, so the buffer saves and loads its JSON through saveLogs and
 * loadLogs under a key scoped by appKey.
 */
class ActivityTracker implements ActivityBuffer.LogStore {

    private Context context;
    private ActivityBuffer activityBuffer;

    private String appKey;
    private String lockerClassName;

    ActivityTracker(Context context, String lockerClassName) {
        this.context = context;
        this.lockerClassName = lockerClassName;
        // The value is appended to the log, period and last-send keys through prefKey, so each
        // distinct value keeps its own logs, period and send time.
        appKey = SystemUtils.getProcessNameOrPackage(context);
        activityBuffer = new ActivityBuffer(this);
    }

    void trackActivity(Activity activity) {
        addActivity(new ActivityRecord(activity));
    }

    void trackScreen(String screenName) {
        addActivity(new ActivityRecord(screenName, "screen"));
    }

    void addActivity(ActivityRecord record) {
        // Serialized before filtering so both log lines can show the entry; it is an empty string
        // if serialization threw.
        String json = record.toJsonString();

        // The filter is read from preferences on every add, so a filter stored from a server reply
        // applies to the very next entry.
        if ( !record.matchesFilter(getTypeFilter())) {
            Logger.log("ActivityTracker", "filter out :" + json);
            return;
        } else {
            Logger.log("ActivityTracker", "addToLocal:" + json);
            activityBuffer.add(json);
        }

        // Filtered-out entries return above, so only an accepted entry can trigger a send.
        if (isSendDue()) {
            sendLogs();
        }
    }

    private void sendLogs() {
        // The buffer hands over its entries as a JSON array plus a token; the success path
        // completes the token with the reply and the error path fails it.
        activityBuffer.flush(new ActivityBuffer.FlushCallback() {
            @Override
            public void onFlush(JSONArray activities, final ActivityBuffer.FlushToken token) {

                // Common params are copied into a new object and the array is added under
                // "activities"; if that put throws, the request is still sent without it.
                JSONObject params = (new JSONObject(BuzzScreenApi.buildCommonParams(context)));
                try {
                    params.put("activities", activities);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Logger.log("ActivityTracker", "params:"+params.toString());

                // Sent as a JSON body to the activity/ endpoint through the shared request queue.
                ApiRequestQueue.getInstance().getRequestQueue().add(new JsonObjectRequest(BuzzScreenApi.buildUrl("activity/"), params,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                // The server response sets the next period, type filter and gudid
                                // before the token confirms the flush; a field it leaves out keeps
                                // its value.
                                setRequestPeriod(response.optInt("period", getRequestPeriod()));
                                setTypeFilter(response.optString("type_filter", getTypeFilter()));
                                syncGudid(response.optString("gudid", BuzzScreen.getInstance().getUserProfile().getGudid()));

                                token.complete(response);
                            }
                        },new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // token.fail(0) sits between two log lines that print the buffered logs
                        // before and after, so its effect on the buffer shows in the log.
                        Logger.log("ActivityTracker", "addToLocal buffer before error call:"+activityBuffer.getBufferedLogs());
                        token.fail(0);
                        Logger.log("ActivityTracker", "addToLocal buffer after error call:"+activityBuffer.getBufferedLogs());
                    }
                }));
            }
        });

    }

    // Sends at most once per request period; the first call always sends.
    private boolean isSendDue() {
        // Scoped by appKey, so each process or package tracks its own last send time.
        String prefKey = prefKey("activity_tracker_last_send_time");

        int lastSendTime = Preferences.getInt(prefKey, 0);
        int now = Utils.getCurrentTimestamp();

        // The comparison is strict: with period 600 and last send 1000, a call at 1600 returns
        // false and one at 1601 returns true. The time is stored only when a send is due, so the
        // period counts from the last send, not the last check.
        if (lastSendTime == 0 || now > lastSendTime + getRequestPeriod()) {
            Preferences.putInt(prefKey, now);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void saveLogs(String json) {
        // Overwrites the whole stored buffer string for this appKey.
        Preferences.putString(prefKey("activity_tracker_logs"), json);
    }

    @Override
    public String loadLogs() {
        // Returns an empty string when nothing has been saved.
        return Preferences.getString(prefKey("activity_tracker_logs"), "");
    }

    private int getRequestPeriod() {
        // Defaults to 600 until a server reply stores a period.
        return Preferences.getInt(prefKey("activity_tracker_request_period"), 600);
    }

    private void setRequestPeriod(int period) {
        Preferences.putInt(prefKey("activity_tracker_request_period"), period);
    }

    private String prefKey(String key) {
        // For example, key "activity_tracker_logs" with appKey "p" gives
        // "activity_tracker_logs_p".
        return String.format("%s_%s", key, appKey);
    }

    private void setTypeFilter(String filter) {
        // Stored under a fixed key that does not go through prefKey, so one filter is shared by
        // every appKey; the default "all" keeps every entry.
        Preferences.putString("activity_tracker_type_filter", filter);
    }

    private String getTypeFilter() {
        return Preferences.getString("activity_tracker_type_filter", "all");
    }

    private void syncGudid(String gudid) {
        UserProfile userProfile = BuzzScreen.getInstance().getUserProfile();
        String currentId = userProfile.getGudid();
        // Writes only when the value differs, which skips a save and the ConfigSync mirror it can
        // trigger.
        if (!currentId.equals(gudid)) {
            userProfile.setGudid(gudid);
        }
    }

    /**
     * One tracked entry holding a name, a creation timestamp and the type that matchesFilter
     * tests.
     */
    private class ActivityRecord {

        private String name;
        private int timestamp;
        private String type;

        ActivityRecord(Activity activity) {
            this.name = activity.getClass().getName();
            this.timestamp = Utils.getCurrentTimestamp();

            // The order decides ties: the configured locker class is "locker" even if it is also a
            // launcher activity, and any other activity that is not a launcher is "others".
            if (name.equals(ActivityTracker.this.lockerClassName)) {
                type = "locker";
            } else if (SystemUtils.isLauncherActivity(activity)){
                type= "launcher";
            } else {
                type = "others";
            }
        }

        ActivityRecord(String name, String type) {
            this.timestamp = Utils.getCurrentTimestamp();
            this.name = name;
            this.type = type;
        }

        // "all" accepts every type, an empty filter none; otherwise the filter lists accepted types.
        boolean matchesFilter(String typeFilter) {
            // The filter is lower-cased and matched as a substring. "Locker,Screen" becomes
            // "locker,screen", which accepts types locker and screen but rejects launcher and
            // others.
            String lowerFilter = typeFilter.toLowerCase();
            if (lowerFilter.equals("all")) {
                return true;
            } else if (lowerFilter.equals("")) {
                return false;
            } else {
                return lowerFilter.contains(this.type);
            }
        }

        JSONObject toJson () throws JSONException {
            return new JSONObject()
                    .put("name", this.name)
                    .put("timestamp", this.timestamp)
                    .put("type", this.type);
        }

        public String toJsonString(){
            // Falls back to an empty string when serialization throws.
            String result = "";
            try {
                result = toJson().toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }
    }
}
