/*
 * Keeps per-campaign impression counts in memory, mirrored by the impression_log table with
 * columns c_id, imp and acc_at. The constructor reads the whole table into a SparseIntArray, and
 * getImpressionCount answers from memory while queuing every campaign with a non-zero count.
 * updateAccessTimes then stamps the queued rows' acc_at in one transaction. deleteOldLogs removes
 * rows whose acc_at is more than seven days old, so reading a count is what keeps its row alive.
 * Each database method opens and closes its own DatabaseHelper and prints exceptions instead of
 * throwing them.
 */
package com.zenvitec.locker;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Locale;

class ImpressionStore {

    static final String TAG = ImpressionStore.class.getName();
    /**
     * Campaign id to impression count, filled once by loadCounts and then incremented in memory by
     * recordImpression.
     */
    SparseIntArray impressionCounts;
    /**
     * Ids queued by getImpressionCount and waiting for an acc_at refresh; it can hold duplicates.
     */
    ArrayList<Integer> pendingCampaignIds = new ArrayList<Integer>();

    Context context;

    ImpressionStore(Context context) {
        this.context = context;

        // Loads synchronously on the constructing thread, so the counts are ready before the first
        // getImpressionCount call.
        loadCounts();
    }

    private void loadCounts() {
        DatabaseHelper db = null;
        Cursor cursor = null;

        // A fresh map is assigned before the query, so on any database error the map is empty or
        // partly filled but never null.
        impressionCounts = new SparseIntArray();

        try {
            db = new DatabaseHelper(context);
            SQLiteDatabase dbw = db.getWritableDatabase();
            String sql = String.format(Locale.US, "select %s, %s from %s", "c_id", "imp", "impression_log");
            cursor = dbw.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                int cid = cursor.getInt(0);
                int imp = cursor.getInt(1);
                impressionCounts.put(cid, imp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    // Campaigns with a non-zero count get their access time refreshed by updateAccessTimes()
    int getImpressionCount(int campaignId) {
        // Campaigns with no row count as 0.
        final int impressionCount = impressionCounts.get(campaignId, 0);

        if (impressionCount > 0) {
            // The same id is added again on every call, so a campaign read twice gets two
            // identical UPDATE statements in the next batch.
            pendingCampaignIds.add(campaignId);
        }

        return impressionCount;
    }

    void updateAccessTimes() {
        if (pendingCampaignIds.isEmpty()) {
            return;
        }

        DatabaseHelper db = null;
        try {
            db = new DatabaseHelper(context);
            SQLiteDatabase dbw = db.getWritableDatabase();

            dbw.beginTransaction();
            // One timestamp is shared by every row in the batch.
            int timeStamp = Utils.getCurrentTimestamp();
            try {
                for (Integer campaignId : pendingCampaignIds) {
                    String sql = String.format(Locale.US, "UPDATE %s SET %s = %d WHERE %s = %d", "impression_log", "acc_at", timeStamp, "c_id", campaignId);
                    dbw.execSQL(sql);
                }
                dbw.setTransactionSuccessful();
                // The queue is cleared only after every UPDATE succeeded. If one throws, the
                // transaction is rolled back and the ids stay queued for the next call.
                pendingCampaignIds.clear();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                dbw.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    void recordImpression(int campaignId) {
        // SparseIntArray.get returns 0 for a missing key, so a first impression stores 1.
        impressionCounts.put(campaignId, impressionCounts.get(campaignId) + 1);
        saveImpression(campaignId);
    }

    void saveImpression(int campaignId) {
        DatabaseHelper db = null;
        try {
            db = new DatabaseHelper(context);
            SQLiteDatabase dbw = db.getWritableDatabase();

            dbw.beginTransaction();
            try {
                int timeStamp = Utils.getCurrentTimestamp();
                // The new imp is the stored imp plus one, or 1 when no row matches; for example, a
                // stored 4 becomes 5. acc_at is set to now, so recording also refreshes the age.
                // This increment is independent of the in-memory one above.
                final String sql = String.format(Locale.US,
                        "INSERT OR REPLACE INTO %s (%s, %s, %s) VALUES (%d, COALESCE((SELECT imp + 1 FROM %s WHERE %s = %d), 1), %d);",
                        "impression_log", "c_id", "imp", "acc_at",
                        campaignId,
                        "impression_log", "c_id", campaignId,
                        timeStamp);
                Logger.verbose(TAG, "sql :" + sql);
                dbw.execSQL(sql);

                dbw.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                dbw.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    // Removes entries not accessed within the last seven days
    void deleteOldLogs() {
        DatabaseHelper db = null;
        try {
            db = new DatabaseHelper(context);
            SQLiteDatabase dbw = db.getWritableDatabase();

            // The subtraction of 604800 treats the timestamp as seconds; for example, now =
            // 1000000 gives a cutoff of 395200.
            int lastAccessedTime = Utils.getCurrentTimestamp() - 7 * 24 * 60 * 60;

            String sql = String.format(Locale.US, "DELETE FROM %s where %s < %d", "impression_log", "acc_at", lastAccessedTime);
            dbw.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }


}
