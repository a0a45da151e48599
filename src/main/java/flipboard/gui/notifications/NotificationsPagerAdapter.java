/*
 * Supplies the two notification tabs to a tab pager: position 0 builds the recent notifications
 * fragment and position 1 the shared-with-you fragment, each with its title taken from string
 * resources.
 */
package flipboard.gui.notifications;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseIntArray;

import flipboard.activities.PageFragment;
import flipboard.app.R;
import flipboard.gui.tabs.TabFragmentPagerAdapter;
import flipboard.service.FlipboardManager;

public final class NotificationsPagerAdapter extends TabFragmentPagerAdapter<PageFragment> {
    /**
     * Maps pager position to tab kind; its size is the tab count, so adding or reordering a tab
     * means changing these puts and both switches together.
     */
    final SparseIntArray positionTypes = new SparseIntArray(2);

    public NotificationsPagerAdapter(FragmentManager fm) {
        super(fm);

        positionTypes.put(0, 0);
        positionTypes.put(1, 1);
    }

    @Override
    public final int getCount() {
        return positionTypes.size();
    }

    @Override
    public final Fragment getItem(int position) {
        // SparseIntArray.get returns 0 for a position that was never put, so such a position reads
        // as kind 0; the default branch is met only for a stored kind other than 0 or 1.
        switch (positionTypes.get(position)) {
            case 0:
                return NotificationsFragment.newInstance();
            case 1:
                return SharedWithYouFragment.newInstance();
            default:
                throw new IllegalStateException("Trying to create fragment for invalid position: " + position);
        }
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        switch (positionTypes.get(position)) {
            case 0:
                return FlipboardManager.getInstance().getResources().getString(R.string.notification_tab_recent);
            case 1:
                return FlipboardManager.getInstance().getResources().getString(R.string.shared_with_you);
            default:
                throw new IllegalStateException("Try to get title for invalid position: " + position);
        }
    }

    @Override
    public final int getTabIconResId(int position) {
        return 0;
    }
}
