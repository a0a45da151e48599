/*
 * Injects and clears RelatedMagazinesHolder's grid view: the constructor looks up
 * related_magazines_grid in the source view as a StaticMagazineGrid, failing if it is missing or
 * of another type.
 */
package flipboard.gui.comments.viewholders;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.StaticMagazineGrid;

public class RelatedMagazinesHolder_ViewBinding implements Unbinder {
  private RelatedMagazinesHolder target;

  public RelatedMagazinesHolder_ViewBinding(RelatedMagazinesHolder target, View source) {
    this.target = target;

    target.gridView = Utils.findRequiredViewAsType(source, R.id.related_magazines_grid, "field 'gridView'", StaticMagazineGrid.class);
  }

  @Override
  public void unbind() {
    RelatedMagazinesHolder target = this.target;
    // Clearing target before the field makes a second unbind fail here instead of nulling the
    // field again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.gridView = null;
  }
}
