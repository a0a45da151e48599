/*
 * Fills TocGridTile's annotated view fields by looking up their ids in a source view, and clears
 * them again on unbind. Views from the tile's own layout are looked up as required; the hover stub
 * and hover titles are optional, so they may be null until the stub is inflated and the tile binds
 * again.
 */
package flipboard.gui.personal;

import android.view.View;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;

public class TocGridTile_ViewBinding implements Unbinder {
  private TocGridTile target;

  /**
   * Required lookups fail with an exception naming the field if the id is missing or has the wrong
   * type.
   */
  public TocGridTile_ViewBinding(TocGridTile target, View source) {
    this.target = target;

    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.toc_grid_tile_title, "field 'titleTextView'", TextView.class);
    target.imageView = Utils.findRequiredViewAsType(source, R.id.toc_grid_tile_image, "field 'imageView'", FLMediaView.class);
    target.subtitleTextView = Utils.findRequiredViewAsType(source, R.id.toc_grid_tile_subtitle, "field 'subtitleTextView'", FLStaticTextView.class);
    target.gradientOverlayView = Utils.findRequiredView(source, R.id.toc_grid_tile_gradient_overlay, "field 'gradientOverlayView'");
    target.spinnerView = Utils.findRequiredViewAsType(source, R.id.toc_grid_tile_spinner, "field 'spinnerView'", ProgressBar.class);
    // Optional lookups give null when the id is absent, as happens for the hover titles before the
    // stub is inflated.
    target.hoverViewsStub = Utils.findOptionalViewAsType(source, R.id.toc_grid_tile_hover_views_stub, "field 'hoverViewsStub'", ViewStub.class);
    target.hoverTitleTextViews = Utils.arrayOf(
        Utils.findOptionalViewAsType(source, R.id.toc_grid_tile_hover_title_1, "field 'hoverTitleTextViews'", FLStaticTextView.class), 
        Utils.findOptionalViewAsType(source, R.id.toc_grid_tile_hover_title_2, "field 'hoverTitleTextViews'", FLStaticTextView.class), 
        Utils.findOptionalViewAsType(source, R.id.toc_grid_tile_hover_title_3, "field 'hoverTitleTextViews'", FLStaticTextView.class));
  }

  @Override
  public void unbind() {
    TocGridTile target = this.target;
    // Unbinding works once; a second call throws because the target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleTextView = null;
    target.imageView = null;
    target.subtitleTextView = null;
    target.gradientOverlayView = null;
    target.spinnerView = null;
    target.hoverViewsStub = null;
    target.hoverTitleTextViews = null;
  }
}
