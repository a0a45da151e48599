package flipboard.activities;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.util.FlipLog;
import flipboard.util.FlipboardUtils;

import java.util.List;

/**
 * A fragment that propagates its shown and hidden state to its view hierarchy.
 */
public abstract class PageFragment extends LifecycleFragment {

    private static final FlipLog logger = FlipLog.getLogger("pages");

    private final String simpleName;

    protected boolean autoResume = true;

    public PageFragment() {
        simpleName = getClass().getSimpleName();
    }

    public static List<FeedItem> getFeedItems() {
        return null;
    }

    /**
     * Shows or hides the page when the selection state changes and remembers it for resuming.
     * @param selected
     */
    @Override
    public final void setUserVisibleHint(boolean selected) {
        super.setUserVisibleHint(selected);

        if (isAdded()) {
            if (selected) {
                onPageShown(false);
            } else {
                onPageHidden(false);
            }
        }

        autoResume = selected;
    }

    /**
     * Shows the page again if it was selected and its parent fragment is visible.
     */
    @Override
    public void onResume() {
        super.onResume();

        // A page inside a hidden parent is not shown, even when the page itself is selected.
        final android.support.v4.app.Fragment parentFragment = getParentFragment();
        if (autoResume && (parentFragment == null || parentFragment.getUserVisibleHint())) {
            onPageShown(true);
        }
    }

    /**
     * Hides the page if it was selected and its parent fragment is visible.
     */
    @Override
    public final void onPause() {
        super.onPause();

        final android.support.v4.app.Fragment parentFragment = getParentFragment();
        if (autoResume && (parentFragment == null || parentFragment.getUserVisibleHint())) {
            onPageHidden(true);
        }
    }

    /**
     * Called whenever this page is shown.
     * @param isResuming -- true if the page is shown because the fragment resumes.
     */
    public void onPageShown(boolean isResuming) {
        logger.debug("> %s , isResuming: %s", simpleName, isResuming);

        final View view = getView();
        if (view != null) {
            FlipboardUtils.propagateFlipViewState(view, true);
        }
    }

    /**
     * Called whenever this page is hidden.
     * @param isPausing -- true if the page is hidden because the fragment pauses.
     */
    public void onPageHidden(boolean isPausing) {
        logger.debug("  %s < , isPausing: %s", simpleName, isPausing);

        final View view = getView();
        if (view != null) {
            FlipboardUtils.propagateFlipViewState(view, false);
        }
    }
}
