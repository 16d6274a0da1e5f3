package com.zenvitec.buzzscreen.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps activity records, each a JSON object string, in a JSON array held by a LogStore. A flush
 * hands them all out and empties the buffer; a failed flush gives them back.
 */
class ActivityBuffer {

    interface LogStore {
        void saveLogs(String json);
        String loadLogs();
    }

    interface FlushCallback {
        void onFlush(JSONArray activities, FlushToken token);
    }

    /**
     * Holds the records of one flush, so that fail restores exactly those.
     */
    class FlushToken {
        private final JSONArray activities;

        private FlushToken(JSONArray activities) {
            this.activities = activities;
        }

        void complete(JSONObject response) {
        }

        // The flushed records go back in front of those added since.
        void fail(int code) {
            // For example, flushing [a, b] and then adding c before the failure saves [a, b, c].
            JSONArray logs = new JSONArray();
            append(logs, activities);
            append(logs, load());
            store.saveLogs(logs.toString());
        }
    }

    private final LogStore store;

    ActivityBuffer(LogStore store) {
        this.store = store;
    }

    void add(String json) {
        JSONArray logs = load();
        try {
            // A string that is not a JSON object is dropped, and the stored array is left as it
            // was.
            logs.put(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        store.saveLogs(logs.toString());
    }

    void flush(FlushCallback callback) {
        JSONArray activities = load();
        // The store is emptied before the callback. Records added while the flush runs therefore
        // stay apart from those handed out.
        store.saveLogs(new JSONArray().toString());
        callback.onFlush(activities, new FlushToken(activities));
    }

    String getBufferedLogs() {
        return store.loadLogs();
    }

    private JSONArray load() {
        try {
            // Stored text that does not parse as an array reads as empty, and the next save
            // overwrites it.
            return new JSONArray(store.loadLogs());
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static void append(JSONArray to, JSONArray from) {
        for (int i = 0; i < from.length(); i++) {
            to.put(from.opt(i));
        }
    }
}
