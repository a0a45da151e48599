/*
 * Serves cached feed items to other apps as a cursor with a fixed eight-column layout. query reads
 * category, language, country and content type from the selection arguments, FeedLibrary maps them
 * to a section id, SectionCache supplies that section's items from disk, and addItemRow turns each
 * item that fits the requested type into one row. Invalid arguments or an unknown section give an
 * empty cursor rather than an exception. Writes are accepted but ignored, and getType answers only
 * for URIs registered in the static UriMatcher.
 */
package flipboard.remoteservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import flipboard.io.SectionCache;
import flipboard.model.FeedItem;
import flipboard.util.FlipLog;

import java.util.List;
import java.util.Locale;

public class FLFeedItemContentProvider extends ContentProvider {

    /**
     * Kind of content a caller asks for. Caller strings are matched to the constant name exactly
     * by valueOf, so "TEXT" works and "text" does not, and the lower-cased name becomes part of
     * the feeds-file key.
     */
    public static enum ContentType {
        TEXT,
        AUDIO
    }

    // used for the UriMacher
    private static final int FEEDITEM_TABLE = 1;
    private static final int FEEDITEM_ID = 2;

    /**
     * Built once in the static block. Only getType consults it, so query answers any URI given to
     * this provider.
     */
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("flipboard.remoteservice.feeds", "feeditems", FEEDITEM_TABLE);
        // The debug authority registers only the table path, so getType rejects an item URI such
        // as feeditems/5 on it.
        uriMatcher.addURI("flipboard.remoteservice.feeds.debug", "feeditems", FEEDITEM_TABLE);
        // The # wildcard matches only numeric segments, so feeditems/abc falls through to the
        // default branch.
        uriMatcher.addURI("flipboard.remoteservice.feeds", "feeditems/#", FEEDITEM_ID);
    }

    public FLFeedItemContentProvider() {

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // empty
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        String result = "";
        switch (uriMatcher.match(uri)) {
        case FEEDITEM_TABLE:
            result = "vnd.android.cursor.dir/vnd.flipboard.feeditems";
            break;
        case FEEDITEM_ID:
            result = "vnd.android.cursor.item/vnd.flipboard.feeditems";
            break;
        default:
            // An unmatched URI throws instead of returning a type, so the caller sees the failure.
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return result;
    }

    /**
     * Nothing is stored and the incoming uri is handed back unchanged; delete and update likewise
     * report zero rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        /* do nothing */
        return uri;
    }

    @Override
    public boolean onCreate() {
        // Logging is initialised before any query can run, since query logs warnings through
        // FlipLog; returning true reports a successful start.
        FlipLog.init(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] params, String sortOrder) {
        // The column order must match the value order in addItemRow, because MatrixCursor rows are
        // positional.
        String[] columns = new String[] { "_id", "title", "text", "author", "type",
                "sourceurl", "pagekey", "time", };
        MatrixCursor matrixCursor = new MatrixCursor(columns);

        // Selection arguments must be exactly [category, language, country, contentType name], all
        // non-null. The selection string, projection and sort order are ignored, and any other
        // shape yields the empty cursor.
        if (params == null || params.length != 4 || params[0] == null || params[1] == null ||  params[2] == null || params[3] == null) {
            FlipLog log = FlipLog.getLogger("Content provider");
            log.warn("Invalid selection parameters - selection parameters are required");
            return matrixCursor;
        }

        String category = params[0];
        String language = params[1];
        String country = params[2];

        ContentType contentType;
        try {
            // valueOf is case-sensitive. An unknown name throws IllegalArgumentException, which is
            // logged and answered with the empty cursor.
            contentType = ContentType.valueOf(params[3]);
        } catch (IllegalArgumentException e) {
            FlipLog.MAIN.errorThrowable(e);
            return matrixCursor;
        }

        Locale locale;
        try {
            locale = new Locale(language, country);
        } catch (Exception e) {
            FlipLog.MAIN.errorThrowable(e);
            return matrixCursor;
        }

        // For example, category "news", language "en", country "US" and TEXT give the key
        // news_us_text in FeedLibrary. A null result means the key is absent or the feeds file was
        // not ready.
        String sectionId = FeedLibrary.getSectionId(category, locale, contentType);
        if (sectionId == null) {
            return matrixCursor;
        }


        List<FeedItem> items = SectionCache.INSTANCE.readItemsFromDisk(sectionId);
        for (FeedItem item : items) {
            // Only posts qualify for TEXT and only audio items for AUDIO; every other item is
            // dropped without a warning.
            if (contentType == ContentType.TEXT && item.isPost()) {
                // A post counts as having text if either its full text or its stripped excerpt is
                // non-empty.
                boolean hasText = (item.getFullText() != null && item.getFullText().length() > 0) ||
                        (item.getStrippedExcerptText() != null && item.getStrippedExcerptText().length() > 0);
                if (!hasText) {
                    FlipLog log = FlipLog.getLogger("Content provider");
                    log.warn("Text item without text, skipping");
                    continue;
                }
                addItemRow(matrixCursor, item, contentType);
            } else if (contentType == ContentType.AUDIO && item.isAudio()) {
                FeedItem audioItem = item;
                // When the item itself has no audio URL, the first inline item is used if it has
                // one. That inline item's id, title and other fields then fill the row.
                if (item.getAudioURL() == null && item.getInlineItems() != null && item.getInlineItems().size() > 0 && item.getInlineItems().get(0).getAudioURL() != null) {
                    audioItem = item.getInlineItems().get(0);
                }
                if (audioItem.getAudioURL() == null) {
                    FlipLog log = FlipLog.getLogger("Content provider");
                    log.warn("Audio item without a URL, skipping");
                    continue;
                }
                addItemRow(matrixCursor, audioItem, contentType);
            }
        }

        return matrixCursor;
    }

    private static void addItemRow(MatrixCursor cursor, FeedItem item, ContentType contentType) {
        // Full text is chosen whenever it is non-null, otherwise the stripped excerpt. The type
        // column repeats the requested content type name rather than anything read from the item.
        String text = item.getFullText() != null ? item.getFullText() : item.getStrippedExcerptText();
        String[] values = new String[] {
                item.getId(),
                item.getStrippedTitle(),
                text,
                item.getPublisher(),
                contentType.name(),
                item.getSourceURL(),
				item.getNextPageKey(),
                String.valueOf(item.getDateCreated()), };

        cursor.addRow(values);
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        // empty
        return 0;
    }

}
