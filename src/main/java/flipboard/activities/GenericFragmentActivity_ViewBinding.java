/*
 * Wires the activity's toolbar and fragment container fields to views found under source, failing
 * if either id is missing or the toolbar is not an FLToolbar, and nulls them again on unbind.
 */
package flipboard.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;

public class GenericFragmentActivity_ViewBinding implements Unbinder {
  private GenericFragmentActivity target;

  public GenericFragmentActivity_ViewBinding(GenericFragmentActivity target, View source) {
    this.target = target;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", FLToolbar.class);
    target.fragmentContainer = Utils.findRequiredView(source, R.id.fragment_container, "field 'fragmentContainer'");
  }

  @Override
  public void unbind() {
    GenericFragmentActivity target = this.target;
    // Clearing target before the fields are nulled makes a second unbind throw here instead of
    // touching the activity again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.fragmentContainer = null;
  }
}
