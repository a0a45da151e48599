/*
 * Wires PageboxGrid's description, title and header fields to views found by id in a source view,
 * and clears them on unbind.
 */
package flipboard.gui.section.item;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.Utils;
import flipboard.app.R;
import flipboard.gui.FLTextView;

public class PageboxGrid_ViewBinding implements Unbinder {
  private PageboxGrid target;

  public PageboxGrid_ViewBinding(PageboxGrid target, View source) {
    this.target = target;

    // Each required lookup fails at bind time if its id is missing from source or, for the text
    // views, the view is not an FLTextView.
    target.descriptionView = Utils.findRequiredViewAsType(source, R.id.pagebox_grid_description, "field 'descriptionView'", FLTextView.class);
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.pagebox_grid_title, "field 'titleTextView'", FLTextView.class);
    target.header = Utils.findRequiredView(source, R.id.header, "field 'header'");
  }

  @Override
  public void unbind() {
    PageboxGrid target = this.target;
    // Unbinding works once: the target reference is dropped next, so any later call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.descriptionView = null;
    target.titleTextView = null;
    target.header = null;
  }
}
