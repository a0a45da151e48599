/*
 * Supplies the SQLite helper for the "users-v6.db" file, which holds the accounts, sections,
 * userstate and magazines tables. The magazines table definition is passed to the helper as a
 * string. Both creation and upgrades place that string right after CREATE TABLE. An upgrade is
 * chosen only by the old version. Each branch applies every change from that version up to the
 * current schema in one step, and no branch falls through into another.
 */
package flipboard.service

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.AppUsageManager
import flipboard.util.FlipLog

private class UsersDatabaseProvider(private val service: FlipboardManager): () -> UsersDatabaseProvider.UsersDatabaseHelper {
    /**
     * The schema version is 10. SQLiteOpenHelper calls onUpgrade when an existing file has a lower
     * version, and onCreate when the file has no schema yet.
     */
    class UsersDatabaseHelper(private val provider: UsersDatabaseProvider, private val magazinesTable: String, context: Context,
                              name: String) : SQLiteOpenHelper(context, name, null, 10) {

        override fun onCreate(db: SQLiteDatabase) {
            // magazinesTable holds both the table name and its column list, so this makes a
            // complete CREATE TABLE statement.
            db.execSQL("CREATE TABLE " + magazinesTable)
            db.execSQL("CREATE TABLE accounts(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, serviceId TEXT, name TEXT, screenName TEXT, email TEXT, image TEXT, profile TEXT, metaData BLOB, descriptor BLOB)")
            db.execSQL("CREATE TABLE sections(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, sectionId TEXT, remoteId TEXT, title TEXT, image TEXT, private BOOL, unreadRemoteId TEXT, items BLOB, tocItem BLOB, pos INTEGER DEFAULT 0, metaData BLOB, descriptor BLOB)")
            db.execSQL("CREATE TABLE userstate(id INTEGER PRIMARY KEY, uid TEXT, state BLOB, syncNeeded INTEGER DEFAULT 0, lastRefresh INTEGER DEFAULT 0)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Only old versions 4 through 9 are matched. A file at any other lower version passes
            // through with no schema change.
            when (oldVersion) {
                // Version 4 has neither metaData nor descriptor on sections or accounts. Going
                // from 4 to 10 therefore adds four columns, creates magazines and drops boards.
                4 -> {
                    db.execSQL("ALTER TABLE sections ADD COLUMN metaData BLOB")
                    db.execSQL("ALTER TABLE accounts ADD COLUMN metaData BLOB")
                    FlipLog.MAIN.info("Added metaData BLOBs to accounts and sections")

                    db.execSQL("ALTER TABLE sections ADD COLUMN descriptor BLOB")
                    FlipLog.MAIN.info("Added descriptor to sections")
                    db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                    FlipLog.MAIN.info("Added descriptor to accounts")


                    // A failure to create magazines is logged and counted, and the upgrade carries
                    // on. IF NOT EXISTS skips creation when the table is already there.
                    try {
                        db.execSQL("CREATE TABLE IF NOT EXISTS " + magazinesTable)
                        FlipLog.MAIN.info("Added magazines table")
                    } catch (e: SQLException) {
                        FlipLog.MAIN.error("Error adding the magazines table")
                        AppUsageManager.reportPerformanceCount(UsageEvent.EventAction.unwanted, "migration_to_v8_failed")
                    }

                    // Every matched branch ends by dropping any boards table. IF EXISTS stops this
                    // from failing when the table is already gone.
                    db.execSQL("DROP TABLE IF EXISTS boards")
                }
                // Version 5 already has both metaData columns, so only the two descriptor columns
                // are added.
                5 -> {
                    db.execSQL("ALTER TABLE sections ADD COLUMN descriptor BLOB")
                    FlipLog.MAIN.info("Added descriptor to sections")
                    db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                    FlipLog.MAIN.info("Added descriptor to accounts")

                    try {
                        db.execSQL("CREATE TABLE IF NOT EXISTS " + magazinesTable)
                        FlipLog.MAIN.info("Added magazines table")
                    } catch (e: SQLException) {
                        FlipLog.MAIN.error("Error adding the magazines table")
                        AppUsageManager.reportPerformanceCount(UsageEvent.EventAction.unwanted, "migration_to_v8_failed")
                    }

                    db.execSQL("DROP TABLE IF EXISTS boards")
                }
                // Version 6 already has the sections descriptor, so only accounts gains one.
                6 -> {
                    db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                    FlipLog.MAIN.info("Added descriptor to accounts")

                    try {
                        db.execSQL("CREATE TABLE IF NOT EXISTS " + magazinesTable)
                        FlipLog.MAIN.info("Added magazines table")
                    } catch (e: SQLException) {
                        FlipLog.MAIN.error("Error adding the magazines table")
                        AppUsageManager.reportPerformanceCount(UsageEvent.EventAction.unwanted, "migration_to_v8_failed")
                    }

                    db.execSQL("DROP TABLE IF EXISTS boards")
                }
                // Version 7 has every column and needs only the magazines table.
                7 -> {
                    try {
                        db.execSQL("CREATE TABLE IF NOT EXISTS " + magazinesTable)
                        FlipLog.MAIN.info("Added magazines table")
                    } catch (e: SQLException) {
                        FlipLog.MAIN.error("Error adding the magazines table")
                        AppUsageManager.reportPerformanceCount(UsageEvent.EventAction.unwanted, "migration_to_v8_failed")
                    }

                    db.execSQL("DROP TABLE IF EXISTS boards")
                }
                // Versions 8 and 9 need only the boards table removed.
                8, 9 -> {
                    db.execSQL("DROP TABLE IF EXISTS boards")
                }
            }
        }
    }

    override fun invoke(): UsersDatabaseHelper {
        // The file name, the magazines definition and the service.app context are fixed here. Each
        // invoke builds a new helper.
        return UsersDatabaseHelper(this, "magazines(id INTEGER PRIMARY KEY, uid TEXT, contributor INTEGER, descriptor BLOB)", service.app, "users-v6.db")
    }
}
