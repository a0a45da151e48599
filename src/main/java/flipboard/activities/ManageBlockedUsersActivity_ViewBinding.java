/*
 * Wires the blocked-users screen's list and toolbar fields to views found in the source view, and
 * nulls them again on unbind.
 */
package flipboard.activities;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;

public class ManageBlockedUsersActivity_ViewBinding implements Unbinder {
  private ManageBlockedUsersActivity target;

  public ManageBlockedUsersActivity_ViewBinding(ManageBlockedUsersActivity target, View source) {
    this.target = target;

    // Both lookups are required: a missing id or a wrong view type throws, so the fields are
    // non-null once binding returns.
    target.list = Utils.findRequiredViewAsType(source, R.id.blocked_list, "field 'list'", ListView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", FLToolbar.class);
  }

  @Override
  public void unbind() {
    ManageBlockedUsersActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared first, so a repeated unbind hits the exception above.
    this.target = null;

    target.list = null;
    target.toolbar = null;
  }
}
