/*
 * Binds the three views of a blocked-user list row into a ViewHolder and clears them again, using
 * Butter Knife's required-view lookups.
 */
package flipboard.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.UsernameTextView;

public class ManageBlockedUsersActivity$Adapter$ViewHolder_ViewBinding implements Unbinder {
  private ManageBlockedUsersActivity.Adapter.ViewHolder target;

  public ManageBlockedUsersActivity$Adapter$ViewHolder_ViewBinding(ManageBlockedUsersActivity.Adapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws if the id is missing from the row layout or the view has a different
    // type, so the row layout must provide all three.
    target.avatar = Utils.findRequiredViewAsType(source, R.id.avatar_image, "field 'avatar'", ImageView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.title, "field 'name'", UsernameTextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
  }

  @Override
  public void unbind() {
    ManageBlockedUsersActivity.Adapter.ViewHolder target = this.target;
    // The target is nulled below, so a second unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.avatar = null;
    target.name = null;
    target.description = null;
  }
}
