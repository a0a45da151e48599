/*
 * Expands a feed item into the URLs that FeedItemUtil reports as needing preparation; the loader
 * itself changes no syncer state.
 */
package flipboard.service;

import rx.Observable;
import rx.functions.Func1;

import flipboard.model.FeedItem;

/**
 * Emits the URLs that a feed item needs prepared.
 */
final class ItemDataLoader implements Func1<FeedItem, Observable<String>> {
    final SectionSyncer syncer;

    ItemDataLoader(SectionSyncer syncer) {
        this.syncer = syncer;
    }


    @Override
    public Observable<String> call(FeedItem item) {
        return Observable.from(FeedItemUtil.getUrlsToPrepare(item, true));
    }
}
