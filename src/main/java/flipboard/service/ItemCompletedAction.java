package flipboard.service;

import rx.functions.Action1;

/** Simple continuation that will update the progress of the SectionSyncer for each fetched resource. */
final class ItemCompletedAction implements Action1<Object> {
    final SectionSyncer syncer;

    ItemCompletedAction(SectionSyncer syncer) {
        this.syncer = syncer;
    }

    @Override
    public void call(Object item) {
        // This counts finished resources, not sections.
        syncer.completedSections++;
        syncer.updateProgress();
    }
}
