/*
 * Reacts to section refresh events from FeedUpdater. On a section's end message it unsubscribes,
 * starts an activity fetch for the items that need one, and then runs two merged download streams.
 * One loads item and author images as bitmaps; the other downloads the files each item needs as
 * bytes. Both are cast to a common type so they can merge. Each emitted resource advances the
 * syncer's progress, and the subscriber reports completion or failure to the syncer.
 */
package flipboard.service;

import rx.Observable;

import flipboard.model.FeedItem;
import flipboard.toolbox.Observer;

import java.util.ArrayList;
import java.util.List;

/** Observer that listens for section updates. */
final class SectionUpdateListener implements Observer {
    final SectionSyncer syncer;

    SectionUpdateListener(SectionSyncer syncer) {
        this.syncer = syncer;
    }

    @Override
    public void onEvent(Object source, Object message, Object arg) {
        final Section section = (Section) source;
        Section.UpdateMessage updateMessage = (Section.UpdateMessage) message;
        if (updateMessage.isEndMessage()) {
            // Removing itself first means each section's end message is handled once.
            section.removeObserver(SectionUpdateListener.this);
            SectionSyncer.LOG.debug("updated %s, %s, %s", section.dbId, section.tocSection.getRemoteid(), section.getDisplayTitle());
            syncer.pendingFetches--;
            // fetch activities for the items in this section
            long now = System.currentTimeMillis();
            List<String> fetchItemActivityRemoteIds = new ArrayList<>();
            for (FeedItem item : section.items) {
                // Uses one timestamp for every item, so all items in the section are judged
                // against the same moment.
                if (item.shouldFetchActivity(now)) {
                    fetchItemActivityRemoteIds.add(item.getActivityId());
                }
            }
            // Counted before the request is made; SyncCompletionListener decrements it on success
            // and on error alike.
            syncer.pendingActivityFetches++;
            FlipboardManager.getInstance().fetchActivities(fetchItemActivityRemoteIds, new SyncCompletionListener(syncer));

            // Fetch the item and author images together with the other files the items need,
            // updating the progress for each fetched resource.
            Observable.from(section.items)
                    .flatMap(new ImageUrlCollector(syncer))
                    .flatMap(new ImageUrlFetchFunc(syncer)).cast(Object.class)
                    .mergeWith(Observable.from(section.items)
                            .flatMap(new ItemDataLoader(syncer))
                            .flatMap(new ImageDownloadFunc(syncer)))
                    .doOnNext(new ItemCompletedAction(syncer))
                    .subscribe(new SectionFetchSubscriber(SectionUpdateListener.this));
        }
    }
}
