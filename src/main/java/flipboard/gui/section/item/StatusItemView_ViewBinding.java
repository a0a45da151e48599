/*
 * Looks up the three required child views of a StatusItemView by id in the source view and assigns
 * them to its fields. unbind clears those fields and the target reference, and a second unbind
 * throws IllegalStateException.
 */
package flipboard.gui.section.item;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.gui.section.ItemActionBar;

public class StatusItemView_ViewBinding implements Unbinder {
  private StatusItemView target;

  public StatusItemView_ViewBinding(StatusItemView target, View source) {
    this.target = target;

    target.statusText = Utils.findRequiredViewAsType(source, R.id.status_text, "field 'statusText'", FLTextView.class);
    target.itemActionBar = Utils.findRequiredViewAsType(source, R.id.status_item_item_action_bar, "field 'itemActionBar'", ItemActionBar.class);
    target.quotationHeader = Utils.findRequiredViewAsType(source, R.id.status_quotation, "field 'quotationHeader'", ImageView.class);
  }

  @Override
  public void unbind() {
    StatusItemView target = this.target;
    // The target field doubles as the bound flag: null means the bindings were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.statusText = null;
    target.itemActionBar = null;
    target.quotationHeader = null;
  }
}
