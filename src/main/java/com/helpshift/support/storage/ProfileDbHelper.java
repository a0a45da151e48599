/*
 * Creates the profiles table of the SQLite database "__hs__db_profiles" and rebuilds it when the
 * schema version changes.
 */
package com.helpshift.support.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The profiles database: one row per user identity, keyed by IDENTIFIER.
 */
final class ProfileDbHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;

    ProfileDbHelper(Context context) {
        super(context, "__hs__db_profiles", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IDENTIFIER is UNIQUE and NOT NULL, so a second row with the same identifier, or a row
        // without one, is rejected.
        db.execSQL("CREATE TABLE profiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, IDENTIFIER TEXT NOT NULL UNIQUE,"
                + " profile_id TEXT, name TEXT, email TEXT, salt TEXT, uid TEXT, did TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table, so every stored profile is lost when DATABASE_VERSION is
        // raised.
        db.execSQL("DROP TABLE IF EXISTS profiles");
        onCreate(db);
    }
}
