/*
 * Loads one image URL as a bitmap during a section sync, counting the fetch as started and
 * refreshing the syncer's progress before the load begins.
 */
package flipboard.service;

import android.graphics.Bitmap;

import rx.Observable;
import rx.functions.Func1;

import flipboard.util.ImageManager;

/** Operator function to fetch individual images from a list of section items. */
final class ImageUrlFetchFunc implements Func1<String, Observable<Bitmap>> {
    final SectionSyncer syncer;

    ImageUrlFetchFunc(SectionSyncer syncer) {
        this.syncer = syncer;
    }

    @Override
    public Observable<Bitmap> call(String url) {
        syncer.fetchCount++;
        syncer.updateProgress();
        // A failed load becomes a null bitmap, so one bad image does not end the merged stream
        // that the sync waits on.
        return ImageManager.createBuilder(FlipboardManager.getInstance().appContext).load(url).getOriginalBitmap().onErrorReturn(new NullResultFunc(ImageUrlFetchFunc.this));
    }
}
