/*
 * Validates a lengthen-URL response and opens its URL. openLengthenedUrl reads result.url
 * directly, so callers check isValidResponse first. URIs with the flipboard scheme go to
 * FlipboardUrlHandler with the caption and intent.
 */
package flipboard.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import flipboard.model.LengthenURLResponse;
import flipboard.service.FlipboardUrlHandler;

/**
 * Handles opening URLs returned by a lengthen-URL request.
 */
public final class LengthenedUrlOpener {
    public static boolean isValidResponse(LengthenURLResponse response) {
        return response != null && response.success && response.result != null && response.result.url != null;
    }

    public static void openLengthenedUrl(Context context, LengthenURLResponse.Result result, String captionText, Intent intent) {
        final Uri uri = Uri.parse(result.url);
        if (uri.getScheme().equals("flipboard")) {
            // Route any Flipboard URIs through the URL handler.
            FlipboardUrlHandler.handleUrl(context, uri, captionText, intent);
        } else {
            // Other schemes open through a plain ACTION_VIEW intent, which ignores captionText and
            // intent.
            context.startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
        }
    }
}
