package com.zenvitec.buzzscreen.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DataStorageTest {
    /**
     * The bridge is given this package, and setUp registers the partner's provider under this name
     * plus ".DataProvider".
     */
    static final String PARTNER = "com.example.partner";

    /** The partner app's DataProvider, as seen from this app: a store of its own. */
    public static class PartnerProvider extends ContentProvider {
        /**
         * Keyed by the last path segment of the content Uri, which is the storage key.
         */
        final Map<String, String> values = new HashMap<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String value = values.get(uri.getLastPathSegment());
            // An unknown key answers a null cursor, not an empty one, so DataStorage sees "no
            // value" the way a real provider that returns null would show it.
            if (value == null) return null;
            // Column 1 ("VAL") holds the value.
            MatrixCursor cursor = new MatrixCursor(new String[]{"KEY", "VAL"});
            cursor.addRow(new String[]{uri.getLastPathSegment(), value});
            return cursor;
        }

        /**
         * The value is taken from the ContentValues entry named like the key, so a put must send
         * the key as both the path and the column.
         */
        @Override public Uri insert(Uri uri, ContentValues cv) { values.put(uri.getLastPathSegment(), cv.getAsString(uri.getLastPathSegment())); return uri; }
        /**
         * Answers 1 when a value was removed and 0 when the key was absent.
         */
        @Override public int delete(Uri uri, String s, String[] a) { return values.remove(uri.getLastPathSegment()) == null ? 0 : 1; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    private Context context;
    private PartnerProvider partner;
    private DataStorage storage;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The authority must match what DataStorage.init(context, PARTNER) reaches, or every
        // partner read sees no provider.
        partner = Robolectric.buildContentProvider(PartnerProvider.class).create(PARTNER + ".DataProvider").get();
        // init comes before the constructor so the new storage already knows its partner.
        DataStorage.init(context, PARTNER);
        storage = new DataStorage(context);
    }

    /** Runs the main looper until the AsyncQueryHandler's worker thread has answered. */
    static void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 10 ms, about two seconds. It returns without failing when the
        // condition never holds, so the asserts that follow decide the outcome.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // The worker thread posts its answer to the main looper, and Robolectric runs it only
            // when the looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }


    @Test
    public void putThenGetReadsLocalValue() {
        storage.put("plain", "v1");
        assertEquals("v1", storage.get("plain"));
    }

    @Test
    public void partnerKeysFollowTheirPrefix() throws Exception {
        partner.values.put("ds_local_only_k", "partner");
        partner.values.put("ds_local_sync_k", "synced");
        partner.values.put("other", "plain");

        // A ds_local_only_ key is never read from the partner, even when the partner holds it.
        assertNull(storage.get("ds_local_only_k"));
        // A key with no prefix falls through to the partner's value.
        assertEquals("plain", storage.get("other"));
        assertEquals("synced", storage.get("ds_local_sync_k"));

        // the synced value is cached locally: it stays readable after the partner loses it
        partner.values.clear();
        // The local copy of the synced value may be written through the looper, and settle lets
        // that write land.
        settle(() -> storage.get("ds_local_sync_k") != null);
        assertEquals("synced", storage.get("ds_local_sync_k"));
        // A plain key is not cached, so it is gone once the partner loses it.
        assertNull(storage.get("other"));
    }

    @Test
    public void getOnAThreadWithoutALooperCachesASyncedValue() throws Exception {
        partner.values.put("ds_local_sync_k", "synced");
        AtomicReference<Object> result = new AtomicReference<>();
        // A bare Thread has no Looper. Any RuntimeException is kept as the result so the assert
        // shows it rather than the thread dying unseen.
        Thread worker = new Thread(() -> {
            try {
                result.set(storage.get("ds_local_sync_k"));
            } catch (RuntimeException e) {
                result.set(e);
            }
        });
        worker.start();
        worker.join();

        assertEquals("synced", result.get());
        partner.values.clear();
        // This read on the main thread, with the partner now empty, shows that the worker's get
        // wrote the local copy.
        assertEquals("synced", storage.get("ds_local_sync_k"));
    }

    @Test
    public void getAsyncAnswersFromLocalElseFromPartner() throws Exception {
        storage.put("mine", "local");
        partner.values.put("theirs", "remote");
        partner.values.put("ds_local_only_secret", "partner-value");
        AtomicReference<String> first = new AtomicReference<>();
        AtomicReference<String> second = new AtomicReference<>();
        // This starts as "unanswered" so that a null afterwards proves a callback came with null.
        AtomicReference<String> localOnly = new AtomicReference<>("unanswered");

        storage.getAsync("mine", first::set);
        storage.getAsync("ds_local_only_secret", localOnly::set);
        storage.getAsync("theirs", second::set);
        // Only the last request is waited on. The local answers must not depend on the partner's
        // round trip.
        settle(() -> second.get() != null);

        assertEquals("local", first.get());
        assertEquals("remote", second.get());
        // a local-only key is answered from this app alone, never from the partner
        assertNull(localOnly.get());
    }

    @Test
    public void receiverClearsSyncedKeysWhenPartnerIsRemoved() throws Exception {
        partner.values.put("ds_local_sync_k", "synced");
        // This read caches the synced value before the partner loses it.
        storage.get("ds_local_sync_k");
        partner.values.clear();
        settle(() -> storage.get("ds_local_sync_k") != null);

        Intent other = new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.other"));
        // Robolectric's manifest filters drop the data scheme, so the system's delivery is played here
        new DataStorage.DataStorageReceiver().onReceive(context, other);
        // Another package's removal must leave the synced keys alone.
        assertEquals("synced", storage.get("ds_local_sync_k"));

        Intent removed = new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:" + PARTNER));
        new DataStorage.DataStorageReceiver().onReceive(context, removed);
        // The clearing may be posted to the main looper, so the looper runs before the read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(storage.get("ds_local_sync_k"));
    }
}
