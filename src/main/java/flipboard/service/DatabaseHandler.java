/*
 * Base class for helpers that work on one table of an SQLite database through a single current
 * cursor. query runs raw SQL and keeps its cursor, and the typed getters read named columns from
 * that cursor's current row. close releases the cursor, which needs to happen before the next
 * query. Insert, update and delete act on tableName and report failures through return values and
 * the log.
 */
package flipboard.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import flipboard.toolbox.Formatter;
import flipboard.util.FlipLog;

import java.util.HashMap;

public abstract class DatabaseHandler {
    /** The database. */
    protected SQLiteDatabase database;

    /** The table the derived class works with. */
    protected String tableName;

    /** The cursor. */
    protected Cursor cursor;

    /** Cache of columnName=columnIndex. */
    private HashMap<String, Integer> columnIndexCache;

    protected abstract void createTables();

    /**
     * SQLite's insert returns -1 on failure, which is logged and returned as -1. Ids above
     * Integer.MAX_VALUE throw rather than wrap around in the cast.
     */
    protected final int insert(ContentValues values) {
        long rowId = database.insert(tableName, null, values);
        if (rowId < 0) {
            FlipLog.MAIN.error("FAILED TO INSERT ROW: table=%s, values=%s", tableName, values);
        }

        if (rowId > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(Formatter.format("row id too larger for int: %d", rowId));
        }

        return (int) rowId;
    }

    protected final void query(String query, String... selectionArgs) {
        setCursor(database.rawQuery(query, selectionArgs));
    }

    protected final boolean tableExists(String name) {
        Cursor nameCursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { name });
        boolean exists = nameCursor.getCount() > 0;
        nameCursor.close();
        return exists;
    }

    private int columnIndex(String columnName) {
        if (columnIndexCache == null) {
            columnIndexCache = new HashMap<String, Integer>(10, 2.0f);
        }

        Integer index = columnIndexCache.get(columnName);
        if (index == null) {
            index = cursor.getColumnIndexOrThrow(columnName);
            columnIndexCache.put(columnName, index);
        }

        return index;
    }

    /**
     * A SQL NULL reads as null here, as 0 from getInt, and so as false from getBoolean, which is
     * true only for the value 1.
     */
    public final String getString(String columnName) {
        return !cursor.isNull(columnIndex(columnName)) ? cursor.getString(columnIndex(columnName)) : null;
    }

    public final int getInt(String columnName) {
        return !cursor.isNull(columnIndex(columnName)) ? cursor.getInt(columnIndex(columnName)) : 0;
    }

    public final byte[] getBlob(String columnName) {
        return !cursor.isNull(columnIndex(columnName)) ? cursor.getBlob(columnIndex(columnName)) : null;
    }

    public final boolean getBoolean(String columnName) {
        return getInt(columnName) == 1;
    }

    /**
     * True only when exactly one row changed; zero or several both give false. delete applies the
     * same rule and also logs, while deleteRows returns the raw count.
     */
    protected final boolean update(ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(tableName, values, whereClause, whereArgs) == 1;
    }

    protected final boolean delete(String whereClause, String[] whereArgs) {
        boolean success = true;
        if (database.delete(tableName, whereClause, whereArgs) != 1) {
            FlipLog.MAIN.error("FAILED TO DELETE ROW: table=%s, where=%s", tableName, whereClause);
            success = false;
        }

        return success;
    }

    protected final int deleteRows(String whereClause, String[] whereArgs) {
        return database.delete(tableName, whereClause, whereArgs);
    }

    /**
     * Closes and clears the current cursor, if any.
     */
    final void close() {
        if (cursor != null) {
            cursor.close();
            setCursor(null);
        }
    }

    /**
     * Replacing one open cursor with another only logs; the old cursor is not closed here.
     */
    private void setCursor(Cursor newCursor) {
        if (cursor != null && newCursor != null) {
            FlipLog.MAIN.error("DatabaseHandler with existing cursor will have cursor overwritten");
        }

        cursor = newCursor;
    }
}
