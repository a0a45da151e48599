package flipboard.service;

import android.graphics.Bitmap;

import rx.functions.Func1;

/** Turns a failed image load into a null result. */
final class NullResultFunc implements Func1<Throwable, Bitmap> {
    /**
     * Maps an image load failure to null, so one bad image does not end the sync's stream.
     */
    final ImageUrlFetchFunc owner;


    NullResultFunc(ImageUrlFetchFunc owner) {
        this.owner = owner;
    }

    @Override
    public Bitmap call(Throwable t) {
        return null;
    }
}
