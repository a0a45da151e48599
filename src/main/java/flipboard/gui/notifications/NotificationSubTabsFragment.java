/*
 * The fragment reads one flag from its arguments and uses it only to choose the starting tab.
 * Build it through newInstance: onCreate reads the flag from getArguments(), which is null for a
 * fragment created without arguments, so the call would throw. The pager's pages come from
 * NotificationsPagerAdapter on the child fragment manager.
 */
package flipboard.gui.notifications;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.LifecycleFragment;
import flipboard.app.R;
import flipboard.gui.tabs.SlidingTabLayout;

/**
 * Shows the recent and shared with you notification lists as tabs over a pager.
 */
public final class NotificationSubTabsFragment extends LifecycleFragment {

    private boolean showSharedWithYou;

    /**
     * @param showSharedWithYou whether the shared with you tab is selected first instead of the
     *                          recent tab
     */
    public static NotificationSubTabsFragment newInstance(boolean showSharedWithYou) {
        NotificationSubTabsFragment fragment = new NotificationSubTabsFragment();
        Bundle bundle = new Bundle();
        // This key must match the one read in onCreate.
        bundle.putBoolean("argument_show_shared_with_you", showSharedWithYou);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showSharedWithYou = getArguments().getBoolean("argument_show_shared_with_you");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.notifications_sub_tabs, container, false);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.notifications_pager);
        // Child fragment manager, so the tab pages live and die with this fragment.
        NotificationsPagerAdapter pagerAdapter = new NotificationsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        ((SlidingTabLayout) view.findViewById(R.id.notifications_tab_strip)).setViewPager(showSharedWithYou ? 1 : 0, viewPager, pagerAdapter);
        return view;
    }
}
