/*
 * Turns one feed item into a stream of zero, one or two image URLs: the best content image for the
 * screen, followed by the primary item's author image.
 */
package flipboard.service;

import rx.Observable;
import rx.functions.Func1;

import flipboard.model.FeedItem;
import flipboard.model.Image;

import java.util.ArrayList;
import java.util.List;

/** Operator function (section item -> observable images). */
final class ImageUrlCollector implements Func1<FeedItem, Observable<String>> {
    final SectionSyncer syncer;


    ImageUrlCollector(SectionSyncer syncer) {
        this.syncer = syncer;
    }

    @Override
    public Observable<String> call(FeedItem item) {
        List<String> urls = new ArrayList<>(2);
        // At most two: the content image (potentialImage) and the author image
        String potentialImage = item.getBestUrl(FlipboardManager.getInstance().screenWidth, FlipboardManager.getInstance().screenHeight);
        if (potentialImage != null) {
            urls.add(potentialImage);
        }
        Image authorImage = item.getPrimaryItem().getAuthorImage();
        // An author image object without a URL adds nothing, just as a missing object adds
        // nothing.
        if (authorImage != null && authorImage.getImage() != null) {
            urls.add(authorImage.getImage());
        }
        // An empty list gives an observable that completes at once, so an item with no images adds
        // no fetches and no progress.
        return Observable.from(urls);
    }
}
