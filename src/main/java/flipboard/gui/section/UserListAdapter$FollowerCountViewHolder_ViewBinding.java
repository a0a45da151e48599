/*
 * Fills the header label of a follower-count row with the view whose id is follower_count in that
 * row, and clears the reference again on unbind.
 */
package flipboard.gui.section;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLTextView;

public class UserListAdapter$FollowerCountViewHolder_ViewBinding implements Unbinder {
  private UserListAdapter.FollowerCountViewHolder target;

  public UserListAdapter$FollowerCountViewHolder_ViewBinding(UserListAdapter.FollowerCountViewHolder target,
                                                             View source) {
    this.target = target;

    target.headerLabel = Utils.findRequiredViewAsType(source, R.id.follower_count, "field 'headerLabel'", FLTextView.class);
  }

  @Override
  public void unbind() {
    UserListAdapter.FollowerCountViewHolder target = this.target;
    // A second unbind throws, because the first one set target to null; each binding can be
    // cleared only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.headerLabel = null;
  }
}
