/*
 * Counts impressions per key in memory and keeps daily counts of external impressions and adds in
 * Preferences, keyed by the local day. The in-memory counts can be turned into one comma-separated
 * string. The limit and count fields are plain values with getters and setters, and nothing in
 * this class compares them.
 */
package com.zenvitec.buzzscreen.sdk;

import com.zenvitec.locker.Utils;

import java.util.HashMap;

class ImpressionCounter {
    private HashMap<String, Integer> countsByKey = new HashMap<>();
    private int impressionCount = 0;
    private int maxImpressions = 3;
    private int maxAdds = 3;
    private int addCount = 0;

    ImpressionCounter() {
    }

    /**
     * Each entry is the key with its "::" suffix followed by the count, joined by commas. For
     * example, keys a and b counted 2 and 1 give "a::2,b::1" or "b::1,a::2", since HashMap order
     * is not fixed; an empty map gives "".
     */
    String serialize() {
        StringBuilder sb = new StringBuilder();
        for (String key : countsByKey.keySet()) {
            sb.append(key);
            sb.append(countsByKey.get(key).toString());
            sb.append(",");
        }
        String serialized = "";
        if (sb.length() > 0) {
            serialized = sb.substring(0, sb.length() - 1);
        }
        return serialized;
    }

    void incrementCount(String key) {
        // Keys are stored with "::" appended, so serialize can put the count right after it.
        String newKey = key.concat("::");
        if (countsByKey.containsKey(newKey)) {
            Integer count = countsByKey.get(newKey) + 1;
            countsByKey.put(newKey, count);
        } else {
            countsByKey.put(newKey, 1);
        }
    }

    void clear() {
        countsByKey.clear();
    }

    int getImpressionCount() {
        return impressionCount;
    }

    void setImpressionCount(int impressionCount) {
        this.impressionCount = impressionCount;
    }

    int getMaxImpressions() {
        return maxImpressions;
    }

    void setMaxImpressions(int maxImpressions) {
        this.maxImpressions = maxImpressions;
    }

    int getMaxAdds() {
        return maxAdds;
    }

    void setMaxAdds(int maxAdds) {
        this.maxAdds = maxAdds;
    }

    int getAddCount() {
        return addCount;
    }

    void setAddCount(int addCount) {
        this.addCount = addCount;
    }

    int getExternalImpressionCount() {
        return readDailyCount("external_impression_day",
                "external_impression_count");
    }

    /**
     * Adds one to today's count, which starts again at 1 when the day changes.
     */
    void incrementExternalImpression() {
        incrementDailyCount("external_impression_day",
                "external_impression_count");
    }

    int getExternalAddCount() {
        return readDailyCount("external_add_day",
                "external_add_count");
    }

    void incrementExternalAdd() {
        incrementDailyCount("external_add_day",
                "external_add_count");
    }

    /**
     * Returns 0 when the stored day is not today, without resetting the stored count; the reset
     * happens on the next increment.
     */
    private int readDailyCount(String dayKey, String countKey) {
        int count = 0;
        int today = Utils.getLocalToday();

        if (Preferences.getInt(dayKey, 0) == today) {
            // Already recorded today. Read it.
            count = Preferences.getInt(countKey, 0);
        }

        return count;
    }

    /**
     * For example, a stored day from yesterday with count 5 becomes today's day with count 1, and
     * a stored day equal to today with count 2 becomes 3.
     */
    private void incrementDailyCount(String dayKey, String countKey) {
        int today = Utils.getLocalToday();

        if (Preferences.getInt(dayKey, 0) == today) {
            // Already recorded today. Increase it.
            int count = Preferences.getInt(countKey, 0);
            Preferences.putInt(countKey, count + 1);
        } else {
            // It's a new day
            Preferences.putInt(dayKey, today);
            Preferences.putInt(countKey, 1);
        }
    }
}
