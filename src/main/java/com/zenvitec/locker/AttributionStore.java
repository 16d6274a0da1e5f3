/*
 * Counts impressions per entity id for the current local day, holding the counts in memory and one
 * row per impression in the SQLite table daily_impression_log. The constructor loads today's rows.
 * recordImpression and getImpressionCount both run the day check first, so a new day empties the
 * table and the counts before anything is counted or read. Each database step opens and closes its
 * own DatabaseHelper and prints and swallows any exception, so a failed read leaves counts low and
 * a failed insert leaves memory ahead of the table.
 */
package com.zenvitec.locker;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseIntArray;

import java.util.Locale;

class AttributionStore {
    final static String TAG = AttributionStore.class.getName();
    private Context context;
    private int today;
    /**
     * Maps entity id to today's impression count; a missing id reads as 0.
     */
    private SparseIntArray impressionCounts = new SparseIntArray();

    AttributionStore(Context context) {
        // 오늘자 노출 기록을 메모리로 올립니다.
        this.context = context;
        today = Utils.getLocalToday();
        loadTodayLog();
    }

    private void loadTodayLog() {
        DatabaseHelper dbHelper = null;
        Cursor cursor = null;
        try {
            dbHelper = new DatabaseHelper(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.rawQuery(String.format(Locale.US, "select c_id, day from %s", "daily_impression_log"), null);

            while (cursor.moveToNext()) {
                // Rows from any other day are only logged: they are neither counted nor deleted
                // here.
                if (cursor.getInt(1) == today) {
                    increaseCount(cursor.getInt(0));
                } else {
                    Logger.debug(TAG, String.format("[initImpressionArray] id:%d, day:%d", cursor.getInt(0), cursor.getInt(1)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
    }

    private void increaseCount(int entityId) {
        // get without a default yields 0 for an unseen id, so the first impression stores 1.
        impressionCounts.put(entityId, impressionCounts.get(entityId) + 1);
    }

    void recordImpression(int entityId) {
        // The day check comes first, so an impression on a new day starts from cleared counts and
        // is stored under the new day.
        checkDayChanged();
        increaseCount(entityId);
        insertLog(entityId);
    }

    int getImpressionCount(int entityId) {
        checkDayChanged();
        return impressionCounts.get(entityId, 0);
    }

    void insertLog(int entityId) {
        DatabaseHelper dbHelper = null;

        try {
            dbHelper = new DatabaseHelper(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            try {
                String sql = String.format(Locale.US, "INSERT INTO %s (c_id, day) VALUES (%d, %d);", "daily_impression_log", entityId, today);
                Logger.verbose(TAG, "sql :" + sql);
                db.execSQL(sql);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Without setTransactionSuccessful, endTransaction rolls the insert back, so a
                // failed execSQL leaves no row.
                db.endTransaction();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
    }

    private void clearLog() {
        DatabaseHelper dbHelper = null;

        try {
            dbHelper = new DatabaseHelper(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // A null where clause deletes every row, whatever its day.
            db.delete("daily_impression_log", null, null);

            Logger.debug(TAG, "removeLogFromDatabase");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
    }

    // if returned false, means day is changed.
    private boolean checkDayChanged() {
        int new_today = Utils.getLocalToday();
        boolean sameDay;

        if (today != new_today) {
            Logger.debug(TAG, "day changed");
            sameDay = false;
            // When no counts are held, the table is left as is, but today still moves to the new
            // day.
            if (impressionCounts.size() > 0) {
                clearLog();
                impressionCounts.clear();
            }
            today = new_today;
        } else {
            sameDay = true;
        }

        return sameDay;
    }
}
