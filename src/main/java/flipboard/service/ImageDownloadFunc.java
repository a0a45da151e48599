/*
 * Counts one more started fetch, refreshes the sync progress, and hands the URL to the download
 * cache, whose observable emits the bytes paired with a string.
 */
package flipboard.service;

import rx.Observable;
import rx.functions.Func1;

import flipboard.util.DownloadCache;

/**
 * Fetch individual files used by the items in a section.
 */
final class ImageDownloadFunc implements Func1<String, Observable<android.util.Pair<byte[], String>>> {
    final SectionSyncer syncer;

    ImageDownloadFunc(SectionSyncer syncer) {
        this.syncer = syncer;
    }

    @Override
    public Observable<android.util.Pair<byte[], String>> call(String url) {
        syncer.fetchCount++;
        syncer.updateProgress();
        return DownloadCache.fetchBytes(url);
    }
}
