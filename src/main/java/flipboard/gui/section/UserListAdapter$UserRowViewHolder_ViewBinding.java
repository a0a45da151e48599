/*
 * Looks up the five child views of a user row and stores them on the holder's fields, then
 * releases them on unbind. Each lookup throws at once if the inflated row lacks that id, so a
 * missing view fails when the row is created rather than when it is later bound.
 */
package flipboard.gui.section;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FollowButton;
import flipboard.gui.UsernameTextView;

public class UserListAdapter$UserRowViewHolder_ViewBinding implements Unbinder {
  private UserListAdapter.UserRowViewHolder target;

  public UserListAdapter$UserRowViewHolder_ViewBinding(UserListAdapter.UserRowViewHolder target,
                                                       View source) {
    this.target = target;

    // findRequiredViewAsType checks the view's class as well as its presence; the quoted field
    // name only appears in the failure message.
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", UsernameTextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.avatar_image, "field 'image'", ImageView.class);
    target.buttonContainer = Utils.findRequiredViewAsType(source, R.id.button_container, "field 'buttonContainer'", ViewGroup.class);
    target.followButton = Utils.findRequiredViewAsType(source, R.id.follow_button, "field 'followButton'", FollowButton.class);
  }

  @Override
  public void unbind() {
    UserListAdapter.UserRowViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes any later unbind call fail fast instead of nulling
    // an already released holder.
    this.target = null;

    target.title = null;
    target.description = null;
    target.image = null;
    target.buttonContainer = null;
    target.followButton = null;
  }
}
