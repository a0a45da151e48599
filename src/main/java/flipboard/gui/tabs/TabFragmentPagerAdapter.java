/*
 * Adds to a fragment pager adapter one abstract tab icon per position, so a tab strip can ask the
 * same adapter for a page's fragment and for the drawable of that page's tab.
 */
package flipboard.gui.tabs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * A fragment pager adapter whose pages are shown as tabs, each tab with an optional icon.
 *
 * @param <T> the kind of fragment the pages are
 */
public abstract class TabFragmentPagerAdapter<T extends Fragment> extends FragmentPagerAdapter {

    public TabFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * The drawable shown on the tab of the given position, or 0 for a tab without an icon.
     */
    public abstract int getTabIconResId(int position);
}
