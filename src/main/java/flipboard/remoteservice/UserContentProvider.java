/*
 * Exposes the signed-in user's account for the "flipboard" service to other apps as a one-row
 * cursor. The row holds screen name, display name, avatar URL, magazine count, the uid in int-safe
 * and full forms, and the access and refresh tokens. query blocks until the application is ready,
 * then reads the current user; with no valid uid or no such account the cursor is empty. Writes
 * are ignored.
 */
package flipboard.remoteservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import flipboard.app.FlipboardApplication;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.util.FlipLog;

public class UserContentProvider extends ContentProvider {

    // used for the UriMacher
    private static final int USER_TABLE = 1;

    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("flipboard.auth", "user", USER_TABLE);

    }

    public UserContentProvider() {

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // empty
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI, registered or not, gets the same type string.
        return "user";
    }

    /**
     * Nothing is stored and the given uri is returned; delete and update report zero rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        /* do nothing */
        return uri;
    }

    @Override
    public boolean onCreate() {
        // Logging is set up when the provider starts, and returning true reports success.
        FlipLog.init(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] params, String sortOrder) {
        // Values in the row must follow this order. "uid" holds the int-safe form and "uid-long"
        // the full value.
        String[] columns = new String[] { "username", "displayName", "avatar", "numberOfMagazine", "uid", "accessToken", "refreshToken", "uid-long" };
        MatrixCursor matrixCursor = new MatrixCursor(columns);

        // Blocks the calling thread until the application reports ready, before any user state is
        // read.
        FlipboardApplication.waitUntilReady();
        if (FlipboardManager.getInstance() != null) {
            User user = FlipboardManager.getInstance().getCurrentUser();
            // Without a valid uid, or without an account for the "flipboard" service, the cursor
            // comes back with columns but no rows.
            if (user.hasValidUid()) {
                Account account = user.getAccountForService("flipboard");
                if (null != account) {
                    int magazineCount = user.getAllMagazines()
                            .size();
                    String[] values = new String[] {
                            account.userService.getScreenname(),
                            account.getName(),
                            account.userService.getProfileImageUrl(),
                            String.valueOf(magazineCount),
                            getUidIfInt(user),
                            account.meta.accessToken,
                            account.meta.refreshToken,
                            String.valueOf(user.uid)};

                    matrixCursor.addRow(values);
                }
            }
        }

        return matrixCursor;
    }


    /**
     * Example: a uid of 12345 comes back as "12345", while 3000000000 or exactly 2147483647 gives
     * "0" because the test is strictly less than. A value that does not parse as a long also gives
     * "0" after the stack trace is printed, and negative uids pass through.
     */
    private static String getUidIfInt(User user) {
        // the uid is returned only if it is below Integer.MAX_VALUE, otherwise "0"
        String uidString = String.valueOf(user.uid);
        try {
            long uid = Long.parseLong(uidString);
            if (uid < Integer.MAX_VALUE) {
                return uidString;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "0";
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        // empty
        return 0;
    }

}
