/*
 * Injects DiscoveryFragment's tab layout, view pager and search box from the inflated view, each
 * required by id and type; unbind nulls them, and a second unbind throws.
 */
package flipboard.gui.discovery;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLTextView;

public class DiscoveryFragment_ViewBinding implements Unbinder {
  private DiscoveryFragment target;

  public DiscoveryFragment_ViewBinding(DiscoveryFragment target, View source) {
    this.target = target;

    // These run from ButterKnife.bind in onCreateView, before the fragment touches any of the
    // fields.
    target.exploreTabLayout = Utils.findRequiredViewAsType(source, R.id.fragment_discovery_explore_tab, "field 'exploreTabLayout'", TabLayout.class);
    target.exploreViewPager = Utils.findRequiredViewAsType(source, R.id.fragment_discovery_explore_view_pager, "field 'exploreViewPager'", ViewPager.class);
    target.searchBox = Utils.findRequiredViewAsType(source, R.id.search_box_place_holder, "field 'searchBox'", FLTextView.class);
  }

  @Override
  public void unbind() {
    DiscoveryFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields so that a repeat call is caught by the check above.
    this.target = null;

    target.exploreTabLayout = null;
    target.exploreViewPager = null;
    target.searchBox = null;
  }
}
