/*
 * Fills ProfileActivity's toolbar and fragment container fields from the source view and nulls
 * them on unbind; a second unbind throws.
 */
package flipboard.activities;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;

public class ProfileActivity_ViewBinding implements Unbinder {
  private ProfileActivity target;

  public ProfileActivity_ViewBinding(ProfileActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", FLToolbar.class);
    // The container is used only for its id, so it takes the untyped required lookup, which still
    // throws if the id is missing.
    target.fragmentContainer = Utils.findRequiredView(source, R.id.fragment_container, "field 'fragmentContainer'");
  }

  @Override
  public void unbind() {
    ProfileActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.fragmentContainer = null;
  }
}
