/*
 * Serves a small key-value store to other components through a content provider, where the last
 * path segment of each URI is the key. query returns a one-row cursor with KEY and VAL columns, or
 * null when CacheStorage has nothing for the key. insert stores the ContentValues entry named by
 * that same key; when the URI carries cache=1, it also records the key in a comma-joined list kept
 * under CACHED_KEYS, which DataStorage later reads to clear synced keys. delete removes one key,
 * and update and getType do nothing.
 */
package com.zenvitec.buzzscreen.bridge;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashSet;

public class DataProvider extends ContentProvider {
    private static final String TAG = DataProvider.class.getSimpleName();

    public static final String QUERY_KEY_CACHE = "cache";
    public static final String CACHED_KEYS = "cached_keys";

    @Override
    public boolean onCreate() {
        CacheStorage.init(getContext(), "BridgeDataProvider");
        return true;
    }

    /**
     * This method always performs local queries.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        BridgeLogger.debug(TAG, "query called : " + uri);

        MatrixCursor cursor = null;
        String key = uri.getLastPathSegment();
        String value = CacheStorage.get(key, null);
        BridgeLogger.debug(TAG, "query result : " + key + ", " + value);
        if (value != null) {
            // DataStorage.readFirstValue reads column 1 (VAL) and accepts only a cursor with
            // exactly one row.
            cursor = new MatrixCursor(new String[]{"KEY", "VAL"}, 2);
            cursor.addRow(new String[]{key, value});
        }

        // A null cursor means "not found" to DataStorage, which then tries the partner authority.
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        BridgeLogger.debug(TAG, "insert called : " + uri + ", " + values.toString());

        String key = uri.getLastPathSegment();
        // The value must be put under the same name as the path key; if ContentValues has no such
        // entry, null is passed to CacheStorage.
        String value = values.getAsString(key);
        CacheStorage.put(key, value);

        // Store cached key
        if ("1".equals(uri.getQueryParameter(QUERY_KEY_CACHE))) {
            // Example: the stored list "a,b" plus key c gives the set {a,b,c}, which is written
            // back in HashSet order; key b makes add return false, so nothing is written.
            String localSyncKeys = CacheStorage.get(CACHED_KEYS, "");
            HashSet<String> cachedKeySet = new HashSet<>();
            Collections.addAll(cachedKeySet, localSyncKeys.split(","));
            boolean isNewKey = cachedKeySet.add(key);
            BridgeLogger.debug(TAG, "insert - cachedKeySet : " + cachedKeySet.toString());
            if (isNewKey) {
                CacheStorage.put(CACHED_KEYS, TextUtils.join(",", cachedKeySet));
            }
        }

        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        BridgeLogger.debug(TAG, "delete called : " + uri);

        // Removes the stored value for the key
        CacheStorage.remove(uri.getLastPathSegment());

        // Reports 1 whether or not the key existed.
        return 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates are not supported, so no rows are reported as changed.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
