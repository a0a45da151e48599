/*
 * Turns the URI of a rendered share image, which may be null, into a new SharePackage seeded with
 * the item's id and source URL, ready for the link-shortening step.
 */
package flipboard.sharepackages;

import android.net.Uri;

import rx.functions.Func1;

import flipboard.model.FeedItem;

public final class ShareUriMapper implements Func1 {
    final FeedItem feedItem;

    public ShareUriMapper(FeedItem feedItem) {
        this.feedItem = feedItem;
    }

    @Override
    public final Object call(Object o) {
        Uri uri = (Uri) o;
        SharePackage sharePackage = new SharePackage();
        sharePackage.imageUri = uri;
        sharePackage.id = feedItem.getIdString();
        sharePackage.sourceURL = feedItem.getSourceURL();
        return sharePackage;
    }
}
