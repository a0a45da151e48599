/*
 * Wraps the support SwipeRefreshLayout so that callers set only the spinner's start and end
 * offsets, with scaling always off.
 */
package flipboard.gui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * A {@link SwipeRefreshLayout} whose spinner travels between two offsets, for content that has
 * a header drawn over its top.
 */
public class FLSwipeRefreshLayout extends SwipeRefreshLayout {

    public FLSwipeRefreshLayout(Context context) {
        super(context);
    }

    public FLSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The spinner starts at start pixels from the top and comes to rest at end pixels while
     * refreshing; it is not scaled.
     */
    public void setProgressViewOffsets(int start, int end) {
        // The false first argument keeps the spinner from scaling as it is pulled.
        setProgressViewOffset(false, start, end);
    }
}
