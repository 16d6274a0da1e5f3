/*
 * Caches one JSON object in preferences along with the time it was saved, and returns it only
 * within an hour of that save. saveCache writes both entries. loadCache reads the time first and
 * parses the data only if it is still fresh.
 */
package com.zenvitec.locker;

import org.json.JSONException;
import org.json.JSONObject;

class AllocCache {
    static final String TAG = AllocCache.class.getName();

    static void saveCache(JSONObject json) {
        PreferenceStore.putString("alloc_cache_data", json.toString());
        PreferenceStore.putInt("alloc_cache_time", Utils.getCurrentTimestamp());
    }

    static JSONObject loadCache() {
        JSONObject json = null;
        // A missing save time reads as 0, so a cache that was never saved counts as expired. For
        // example, data saved at 1000 is still returned at 4600 and expires at 4601.
        if (Utils.getCurrentTimestamp() > PreferenceStore.getInt("alloc_cache_time", 0) + 3600) {      // expire in 1 hour
            Logger.debug(TAG, "[GET] expired");
        } else {
            String jsonStr = PreferenceStore.getString("alloc_cache_data", null);
            if (jsonStr != null && !jsonStr.equals("")) {
                try {
                    json = new JSONObject(jsonStr);
                    Logger.debug(TAG, "[GET] success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return json;
    }
}
