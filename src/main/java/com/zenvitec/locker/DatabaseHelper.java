package com.zenvitec.locker;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the locker's impression database. impression_log keeps one row per campaign with its
 * total impressions and last access time; daily_impression_log keeps one row per impression with
 * its local day.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "buzz_locker.db";
    private static final int DATABASE_VERSION = 1;

    DatabaseHelper(Context context) {
        // The null factory uses the default cursor; SQLiteOpenHelper creates or opens the file on
        // the first database request, not here.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // c_id is unique so that INSERT OR REPLACE updates a campaign's row in place.
        db.execSQL("CREATE TABLE impression_log (c_id INTEGER UNIQUE, imp INTEGER, acc_at INTEGER)");
        // There is no key, so a campaign shown twice in one day has two rows, and counting rows
        // per c_id and day gives that day's impressions.
        db.execSQL("CREATE TABLE daily_impression_log (c_id INTEGER, day INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }
}
