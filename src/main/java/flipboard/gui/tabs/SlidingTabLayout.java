/*
 * Keeps a row of tab views in step with a ViewPager in both directions. setViewPager builds the
 * tabs from the adapter and registers pageChangeListener, which selects the matching tab on each
 * page change. tabClickListener turns a tap into setCurrentItem on the pager. Tabs are matched to
 * pages only by their position in tabStrip, so the strip holds exactly one child per page, in page
 * order. Until setViewPager runs, taps do nothing.
 */
package flipboard.gui.tabs;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Horizontal strip of tabs, one per page of a ViewPager whose adapter is a TabFragmentPagerAdapter.
 * A tab shows the page's icon (or its title when it has none), is selected while its page is
 * current, and a tap on it shows its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final LinearLayout tabStrip;
    private ViewPager viewPager;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }
    };

    private final OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tapped view's index in the strip is its page number. It is -1 for a view that is
            // not a tab.
            int position = tabStrip.indexOfChild(v);
            if (viewPager != null && position >= 0) {
                viewPager.setCurrentItem(position);
            }
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // The tabs share the width when together they are narrower than the strip.
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        tabStrip.setGravity(Gravity.CENTER_VERTICAL);
        // tabStrip is the single child a HorizontalScrollView allows.
        addView(tabStrip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Builds one tab per page of adapter (which must be the pager's adapter) and follows the pager
     * from now on; the page at selectedPosition is shown first. A previous pager is let go.
     */
    public void setViewPager(int selectedPosition, ViewPager viewPager, TabFragmentPagerAdapter adapter) {
        // The old listener is removed so the old pager's page changes stop moving these tabs.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        this.viewPager = viewPager;
        // The tabs are rebuilt from scratch on every call.
        tabStrip.removeAllViews();
        for (int i = 0, count = adapter.getCount(); i < count; i++) {
            View tab;
            int iconResId = adapter.getTabIconResId(i);
            // An icon resource of 0 means the page has no icon, so its title is shown instead.
            if (iconResId != 0) {
                ImageView iconView = new ImageView(getContext());
                iconView.setImageResource(iconResId);
                iconView.setScaleType(ImageView.ScaleType.CENTER);
                tab = iconView;
            } else {
                TextView titleView = new TextView(getContext());
                titleView.setText(adapter.getPageTitle(i));
                titleView.setGravity(Gravity.CENTER);
                tab = titleView;
            }
            tab.setOnClickListener(tabClickListener);
            // Width 0 with weight 1 gives every tab an equal share; a 900px strip with 3 tabs
            // makes each 300px wide.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        viewPager.addOnPageChangeListener(pageChangeListener);
        viewPager.setCurrentItem(selectedPosition);
        // The tab is selected here as well, because setCurrentItem on the page that is already
        // current need not call onPageSelected. getCurrentItem gives the page the pager actually
        // settled on.
        selectTab(viewPager.getCurrentItem());
    }

    /** Marks the tab of position selected (and the others not) and scrolls it into view. */
    private void selectTab(int position) {
        for (int i = 0, count = tabStrip.getChildCount(); i < count; i++) {
            // Every other tab is explicitly unselected, so only one tab is ever marked.
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        final View selectedTab = tabStrip.getChildAt(position);
        if (selectedTab != null) {
            // Child lefts are only known after layout.
            post(new Runnable() {
                @Override
                public void run() {
                    // Centers the tab in the strip: with width 900, a 300-wide tab at left 600
                    // scrolls to 600 - (900 - 300) / 2 = 300.
                    smoothScrollTo(selectedTab.getLeft() - (getWidth() - selectedTab.getWidth()) / 2, 0);
                }
            });
        }
    }
}
