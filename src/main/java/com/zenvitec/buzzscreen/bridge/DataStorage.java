package com.zenvitec.buzzscreen.bridge;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Collections;
import java.util.HashSet;

/**
 * DataStorage is used to provide and read data via ContentProvider. DataStorage can read data from local CacheStorage or external CacheStorage owned by the partner app <br/>
 * <br/>
 * <b>init()</b> - Require the initialization. Sets which app to read data from. <br/>
 * <b>put() / get() / getAsync()</b> - [ds_local_only_] - Invalidates reading from an external source. Attaching this to a key prompts the data storage to read only from a local source. <br/>
 * [ds_local_sync_] - Values read from the partner application are also cached in the local space.
 */
public class DataStorage {
    private static final String TAG = DataStorage.class.getSimpleName();

    /**
     * Prefix for local_only keys. Invalidates reading from an external source.
     */
    public static final String LOCAL_ONLY_PREFIX = "ds_local_only_";
    /**
     * Prefix for local_sync keys. Values read from the partner application are also cached in the local space.
     */
    public static final String LOCAL_SYNC_PREFIX = "ds_local_sync_";

    /**
     * Shared by every instance and set only by init(). They are null until init() runs.
     */
    private static String localAuthority;
    private static String partnerAuthority;
    private static String partnerPackage;

    private ContentResolver resolver;

    /**
     * This method must be called before using DataStorage.
     *
     * @param context
     * @param partnerPackage Set which app to read data from.
     */
    public static void init(Context context, String partnerPackage) {
        // Authority is "<package>.DataProvider". For example, package com.example gives
        // com.example.DataProvider, so each app must declare its provider under exactly that
        // authority.
        localAuthority = context.getPackageName() + "." + DataProvider.class.getSimpleName();
        partnerAuthority = partnerPackage + "." + DataProvider.class.getSimpleName();
        DataStorage.partnerPackage = partnerPackage;
    }

    public DataStorage(Context context) {
        this.resolver = context.getContentResolver();
    }

    /**
     * Basic method for providing data.
     */
    public void put(String key, String value) {
        // Writes always go to the local provider. Sync keys are also pushed to the partner with
        // the cache flag, so the partner tracks them.
        Uri uri = buildUri(localAuthority, key);
        ContentValues contentValues = new ContentValues();
        contentValues.put(key, value);

        resolver.insert(uri, contentValues);

        if (isSyncKey(key)) {
            insertLocalSync(partnerAuthority, key, value);
        }
    }

    /**
     * Basic method for reading data. This method is blocking, and it is recommended to use {@link #getAsync(String, AsyncQueryListener)} in the main thread.
     *
     * @param key
     * @return {@code null} if nothing or multiple rows are found.
     */
    public String get(String key) {
        // Local is tried first, then the partner, and the first non-null value wins. Local-only
        // keys never reach the partner.
        String[] authorities = new String[]{localAuthority, partnerAuthority};
        for (String authority : authorities) {
            if (isLocalOnlyKey(key) && authority.equals(partnerAuthority)) {
                continue;
            }
            Uri uri = buildUri(authority, key);
            String value = readFirstValue(resolver.query(uri, null, null, null, null));
            if (value != null) {
                // A sync key found only at the partner is copied locally, so later reads are
                // served locally.
                if (isSyncKey(key) && authority.equals(partnerAuthority)) {
                    insertLocalSync(localAuthority, key, value);
                }
                return value;
            }
        }

        BridgeLogger.warn(TAG, "Not found");
        return null;
    }

    /**
     * Basic method for reading data asynchronously.
     */
    public void getAsync(final String key, final AsyncQueryListener listener) {
        // Only the partner lookup is asynchronous. On a local hit, or for a local-only key, the
        // listener is called before this method returns, and for a local-only key the value may be
        // null.
        Uri uri = buildUri(localAuthority, key);
        String value = readFirstValue(resolver.query(uri, null, null, null, null));
        if (value != null || isLocalOnlyKey(key)) {
            listener.onQueryComplete(value);
            return;
        }

        DataStorageAsyncQueryHandler handler = new DataStorageAsyncQueryHandler(resolver);
        handler.setListener(new AsyncQueryListener() {
            @Override
            public void onQueryComplete(String value) {
                if (value != null) {
                    if (isSyncKey(key)) {
                        insertLocalSync(localAuthority, key, value);
                    }
                }

                listener.onQueryComplete(value);
            }
        });
        // The reply goes to the wrapping listener above, which caches sync keys before forwarding.
        handler.startQuery(-1, null, buildUri(partnerAuthority, key), null, null, null, null);
    }

    private static Uri buildUri(String authority, String path) {
        return Uri.withAppendedPath(Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority), path);
    }

    /**
     * Exactly one row yields a value, and zero or several rows give null. The cursor is closed in
     * every non-null case.
     */
    private static String readFirstValue(Cursor cursor) {
        String value = null;
        if (cursor != null) {
            if (cursor.getCount() == 1) {
                cursor.moveToNext();
                value = cursor.getString(1);
            }
            cursor.close();
        }
        return value;
    }

    private boolean isSyncKey(String key) {
        return key.startsWith(LOCAL_SYNC_PREFIX);
    }

    private boolean isLocalOnlyKey(String key) {
        return key.startsWith(LOCAL_ONLY_PREFIX);
    }

    private void insertLocalSync(String authority, String key, String value) {
        BridgeLogger.debug(TAG, "insertLocalSync - key : " + key + ", value : " + value);
        // The cache=1 parameter makes the receiving DataProvider add the key to its CACHED_KEYS
        // list, which clearLocalSync reads.
        Uri uri = buildUri(authority, key).buildUpon().appendQueryParameter(DataProvider.QUERY_KEY_CACHE, "1").build();
        ContentValues contentValues = new ContentValues();
        contentValues.put(key, value);
        if (Looper.myLooper() == null) {
            // An AsyncQueryHandler needs a Looper: a thread without one (the blocking get()) inserts in place
            try {
                resolver.insert(uri, contentValues);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // The insert runs on the AsyncQueryHandler worker thread. Any exception there is caught by
        // DataStorageWorkerHandler.
        DataStorageAsyncQueryHandler handler = new DataStorageAsyncQueryHandler(resolver);
        handler.startInsert(-1, null, uri, contentValues);
    }

    /**
     * Deletes every key recorded in CACHED_KEYS, then the list itself. The list must be read
     * before it is deleted.
     */
    private static void clearLocalSync(Context context) {
        BridgeLogger.debug(TAG, "clearLocalSync");

        Uri cachedKeysUri = buildUri(localAuthority, DataProvider.CACHED_KEYS);
        ContentResolver resolver = context.getContentResolver();
        String localSyncKeys = readFirstValue(resolver.query(cachedKeysUri, null, null, null, null));
        BridgeLogger.debug(TAG, "clearLocalSync - get localSyncKeys : " + localSyncKeys);
        if (localSyncKeys != null) {
            HashSet<String> cachedKeySet = new HashSet<>();
            Collections.addAll(cachedKeySet, localSyncKeys.split(","));
            for (String key : cachedKeySet) {
                resolver.delete(buildUri(localAuthority, key), null, null);
            }
        }
        resolver.delete(cachedKeysUri, null, null);
    }

    /**
     * Clears the locally synced keys when the partner package is removed or its data is cleared.
     */
    public static class DataStorageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BridgeLogger.debug("DataStorageReceiver", "onReceive - " + action);

            if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action) || Intent.ACTION_PACKAGE_DATA_CLEARED.equals(action)) {
                // Package broadcasts carry a package: URI whose scheme-specific part is the
                // package name.
                String packageName = intent.getData().getSchemeSpecificPart();
                // partnerPackage comes from init(). If it is null, nothing matches and nothing is
                // cleared.
                if (packageName.equals(partnerPackage)) {
                    clearLocalSync(context);
                }
            }
        }
    }

    private static class DataStorageAsyncQueryHandler extends AsyncQueryHandler {
        private AsyncQueryListener listener;

        DataStorageAsyncQueryHandler(ContentResolver cr) {
            super(cr);
        }

        private void setListener(AsyncQueryListener listener) {
            this.listener = listener;
        }

        /**
         * The worker thread catches exceptions from provider calls. When a call throws, no
         * completion reply is posted for it, so onQueryComplete is not called.
         */
        @Override
        protected Handler createHandler(Looper looper) {
            return new DataStorageWorkerHandler(looper);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            String value = readFirstValue(cursor);
            if (listener != null) {
                listener.onQueryComplete(value);
            }
        }

        protected class DataStorageWorkerHandler extends AsyncQueryHandler.WorkerHandler {
            DataStorageWorkerHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                try {
                    super.handleMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public interface AsyncQueryListener {
        void onQueryComplete(String value);
    }
}
