/*
 * Wires PageboxPaginatedCarousel's title, darkening, background pager and carousel fields to views
 * found by id in a source view, and clears them on unbind.
 */
package flipboard.gui.section.item;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.Utils;
import flipboard.app.R;
import flipboard.gui.CarouselView;
import flipboard.gui.FLTextView;
import flipboard.gui.SyncedViewPager;

public class PageboxPaginatedCarousel_ViewBinding implements Unbinder {
  private PageboxPaginatedCarousel target;

  /**
   * All four lookups are required, so a missing id or a view of the wrong type fails here rather
   * than in the carousel setup that onFinishInflate runs after binding.
   */
  public PageboxPaginatedCarousel_ViewBinding(PageboxPaginatedCarousel target, View source) {
    this.target = target;

    target.pageboxCarouselTitleView = Utils.findRequiredViewAsType(source, R.id.carousel_title, "field 'pageboxCarouselTitleView'", FLTextView.class);
    target.backgroundDarkeningView = Utils.findRequiredView(source, R.id.carousel_background_darkening, "field 'backgroundDarkeningView'");
    target.backgroundPager = Utils.findRequiredViewAsType(source, R.id.carousel_background_pager, "field 'backgroundPager'", SyncedViewPager.class);
    target.carouselView = Utils.findRequiredViewAsType(source, R.id.carousel, "field 'carouselView'", CarouselView.class);
  }

  @Override
  public void unbind() {
    PageboxPaginatedCarousel target = this.target;
    // Unbinding works once: the target reference is dropped next, so any later call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pageboxCarouselTitleView = null;
    target.backgroundDarkeningView = null;
    target.backgroundPager = null;
    target.carouselView = null;
  }
}
