package flipboard.service;

import android.util.Pair;

import flipboard.toolbox.rx.EmptyObserver;

/** Reports the sync result once the section's fetch chain emits or fails. */
final class SectionFetchSubscriber extends EmptyObserver {
    final SectionUpdateListener listener;

    SectionFetchSubscriber(SectionUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onNext(Object t) {
        Pair pair = (Pair) t;
        // The reported byte count is the length of the first element of the emitted pair.
        this.listener.syncer.onSyncCompleted(((byte[]) pair.first).length);
    }

    @Override
    public void onError(Throwable e) {
        this.listener.syncer.onSyncFailed();
    }
}
