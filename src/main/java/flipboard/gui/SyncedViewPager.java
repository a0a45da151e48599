/*
 * Hooks onPageScrolled: after the normal handling, the linked pager is moved to the same
 * fractional position, scaled to its own page width, and its onPageScrolled is called. The syncing
 * flag guards the whole step against re-entry.
 */
package flipboard.gui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A view pager that can drive a second pager: while sync is enabled, every scroll of this pager
 * is mirrored on the linked one, page for page, and the linked pager settles on the same page.
 */
public class SyncedViewPager extends ViewPager {

    /**
     * The link is one-way: the following pager needs no reference back to this one.
     */
    private SyncedViewPager linkedPager;
    private boolean syncEnabled;
    private boolean syncing;

    public SyncedViewPager(Context context) {
        super(context);
    }

    public SyncedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The pager that follows this one's scrolling.
     */
    public void setViewPager(SyncedViewPager viewPager) {
        linkedPager = viewPager;
    }

    public void setSyncEnabled(boolean enabled) {
        syncEnabled = enabled;
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        SyncedViewPager linked = linkedPager;
        // Nothing is mirrored when sync is off, while already mirroring, with no link or a link to
        // itself, or when the linked pager has no adapter.
        if (!syncEnabled || syncing || linked == null || linked == this || linked.getAdapter() == null) {
            return;
        }
        // The flag stops the echo when two pagers are linked to each other with sync on both.
        syncing = true;
        try {
            // Once a page has settled (offset 0), the linked pager's current item is set without
            // animation so that its own state matches.
            if (offset == 0f && linked.getCurrentItem() != position) {
                linked.setCurrentItem(position, false);
            }
            // Pages may differ in width between the two pagers, so the position is converted
            // through the linked pager's own page width. The linked pager then runs its own
            // scroll callbacks, so its page transformer and listeners follow too.
            int pageWidth = linked.getWidth() - linked.getPaddingLeft() - linked.getPaddingRight() + linked.getPageMargin();
            // For example, position 2, offset 0.5 and a linked page width of 400 plus a 20 margin
            // scroll it to 2.5 × 420 = 1050.
            linked.scrollTo((int) ((position + offset) * pageWidth), linked.getScrollY());
            linked.onPageScrolled(position, offset, (int) (offset * pageWidth));
        } finally {
            syncing = false;
        }
    }
}
