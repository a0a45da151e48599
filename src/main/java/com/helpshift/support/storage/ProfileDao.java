/*
 * Stores one user profile per identifier in the "profiles" SQLite table and reads it back as a
 * UserIdentity. saveProfile first calls getProfile to decide between insert and update, then
 * notifies cache listeners under the "__hs__db_profiles" key. Each database call opens the
 * helper's database and closes the helper when it is done, so no connection stays open between
 * calls. The public methods are synchronized on the instance, so that check and the write that
 * follows run under one lock.
 */
package com.helpshift.support.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.helpshift.util.CacheNotifier;
import com.helpshift.support.models.UserIdentity;

public final class ProfileDao {
	/**
	 * Holds whichever database handle was opened most recently; every read and write reassigns it
	 * before using it.
	 */
	private SQLiteDatabase database;
	private ProfileDbHelper dbHelper;

	public ProfileDao(Context context) {
		dbHelper = new ProfileDbHelper(context);
	}

	private void openWritable() {
		database = dbHelper.getWritableDatabase();
	}

	public final synchronized void saveProfile(UserIdentity profile) {
		// This is the upsert test: a row whose IDENTIFIER matches is updated, and otherwise a new
		// row is inserted. The nested synchronized calls re-enter the lock this thread already
		// holds.
		if (getProfile(profile.identifier) == null){
			insertProfile(profile);
		} else{
			updateProfile(profile);
		}
		CacheNotifier.notifyChanged("__hs__db_profiles", null);
	}

	private synchronized void insertProfile(UserIdentity profile) {
		openWritable();
		ContentValues values = toContentValues(profile);
		database.insert("profiles", null, values);
		// The helper is closed right after each write, so the next call must open it again.
		dbHelper.close();
	}

	private synchronized void updateProfile(UserIdentity profile) {
		openWritable();
		ContentValues values = toContentValues(profile);
		// Every column from toContentValues is overwritten, including any null fields on the
		// profile.
		database.update("profiles", values, "IDENTIFIER = ?", new String[]{String.valueOf(profile.identifier)});
		dbHelper.close();
	}

	public final synchronized UserIdentity getProfile(String aUid) {
	    UserIdentity profile = null;
        int columnIndex;

		database = dbHelper.getReadableDatabase();
		Cursor cursor = database.query("profiles", null, "IDENTIFIER = ?",
				new String[]{String.valueOf(aUid)}, null, null, null);

		// Only the first matching row is read. When nothing matches, profile stays null and null
		// is returned.
		if (cursor.moveToFirst()) {

            // Fall back to the lower-case column name if the upper-case one is missing
            columnIndex = cursor.getColumnIndex("IDENTIFIER");
            if (columnIndex == -1) {
                columnIndex = cursor.getColumnIndex("IDENTIFIER".toLowerCase());
            }
            String identifier = cursor.getString(columnIndex);
			profile = new UserIdentity(identifier);
			// _id is read into serverId, but toContentValues never writes it, so saves leave that
			// column untouched.
			profile.serverId = cursor.getLong(cursor.getColumnIndex("_id"));
			profile.profileId = cursor.getString(cursor.getColumnIndex("profile_id"));
			profile.name = cursor.getString(cursor.getColumnIndex("name"));
			profile.email = cursor.getString(cursor.getColumnIndex("email"));
			profile.salt = cursor.getString(cursor.getColumnIndex("salt"));
			profile.userId = cursor.getString(cursor.getColumnIndex("uid"));
            profile.deviceId = cursor.getString(cursor.getColumnIndex("did"));
		}

		cursor.close();
		dbHelper.close();
		return profile;
	}

	private static ContentValues toContentValues(UserIdentity profile) {
		ContentValues values = new ContentValues();
		values.put("IDENTIFIER", profile.identifier);
		values.put("profile_id", profile.profileId);
		values.put("name", profile.name);
		values.put("email", profile.email);
		values.put("salt", profile.salt);
		values.put("uid", profile.userId);
        values.put("did", profile.deviceId);
		return values;
	}
}
