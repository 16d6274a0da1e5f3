/*
 * Caches strings by key and refreshes each one from its provider once its time-to-live has passed,
 * checked lazily on get.
 */
package com.zenvitec.locker;

import android.support.annotation.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

class ValueCache {

    private Map<String, CachedValue> cache = new HashMap<>();

    void put(String key, CachedValue value) {
        cache.put(key, value);
    }

    String get(String key) {
        CachedValue cachedValue = cache.get(key);
        // Unknown keys return null.
        return cachedValue == null ? null : cachedValue.getValue();
    }

    static class CachedValue {

        interface ValueProvider {
            String provide();
        }

        private ValueProvider provider = null;
        @VisibleForTesting
        int timestamp = 0;
        private int ttlSeconds = 0;
        private String value = null;

        CachedValue(ValueProvider provider, int ttlSeconds) {
            this.provider = provider;
            this.ttlSeconds = ttlSeconds;

            // The provider runs once right away, so a CachedValue holds a value fetched at
            // construction.
            timestamp = Utils.getCurrentTimestamp();
            value = provider.provide();
        }

        private String getValue() {
            String result;

            // A ttl of -1 keeps the first value forever
            if (ttlSeconds == -1) {
                result =  value;

            } else {
                int now = Utils.getCurrentTimestamp();

                // Example: timestamp 100 and ttl 60 return the stored value at 159 and call the
                // provider at 160; a ttl of 0 calls it on every get.
                if (now >= timestamp + ttlSeconds) {
                    timestamp = now;
                    value = provider.provide();
                }

                result =  value;
            }

            return result;
        }
    }
}
