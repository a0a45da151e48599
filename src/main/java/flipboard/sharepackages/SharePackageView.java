/*
 * Base class for share cards that fill in asynchronously and report when they are ready to be
 * drawn. A subclass pushes itself into readySubject once its content is in place. The subject
 * replays that signal to subscribers of getReadyEvents, whenever they subscribe.
 */
package flipboard.sharepackages;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import rx.Observable;
import rx.subjects.ReplaySubject;

import flipboard.gui.FixedAspectRatioFrameLayout;
import flipboard.model.FeedItem;
import flipboard.service.Section;

public abstract class SharePackageView extends FixedAspectRatioFrameLayout {
    /**
     * The subject replays its items, so a ready signal sent before anyone subscribes is not lost.
     */
    protected ReplaySubject<SharePackageView> readySubject = ReplaySubject.create();

    public SharePackageView(Context context) {
        super(context);
    }

    public SharePackageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SharePackageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SharePackageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public Observable<SharePackageView> getReadyEvents() {
        return readySubject.asObservable();
    }

    public void bind(Section section, FeedItem item, boolean showLogo) {
        // The ratio is square (1.0) only for a flipmag item whose image is not landscape; every
        // other item gets 1.66. Subclasses call this before they read the ratio.
        boolean coverImageNotLandscape = item.hasImage() && item.isFlipmagItem() && !item.getAvailableImage().isLandscape();
        setAspectRatio(coverImageNotLandscape ? 1.0F : 1.66F);
    }
}
