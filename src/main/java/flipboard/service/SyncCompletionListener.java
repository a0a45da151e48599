package flipboard.service;

/** Tracks the end of the activity fetch started for a synced section. */
final class SyncCompletionListener implements FlapService.CommentaryCallback {
    final SectionSyncer syncer;

    SyncCompletionListener(SectionSyncer syncer) {
        this.syncer = syncer;
    }

    @Override
    public void onSuccess(flipboard.model.CommentaryResult result) {
        // The count is changed under the syncer's lock, the same monitor its synchronized methods
        // use.
        synchronized (syncer) {
            syncer.pendingActivityFetches--;
        }
    }

    @Override
    public void onError(String msg) {
        synchronized (syncer) {
            syncer.pendingActivityFetches--;
        }
    }
}
