/*
 * Fills and clears ReplyToThreadButtonHolder's injected members: each view is found by id in the
 * source view and must exist with the given type, and avatarSize is read from the source view's
 * resources.
 */
package flipboard.gui.comments.viewholders;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.AttributionBadgeView;

public class ReplyToThreadButtonHolder_ViewBinding implements Unbinder {
  private ReplyToThreadButtonHolder target;

  public ReplyToThreadButtonHolder_ViewBinding(ReplyToThreadButtonHolder target, View source) {
    this.target = target;

    target.avatarView = Utils.findRequiredViewAsType(source, R.id.global_commentary_reply_to_thread_button_avatar, "field 'avatarView'", FLMediaView.class);
    target.badgeView = Utils.findRequiredViewAsType(source, R.id.global_commentary_reply_to_thread_button_badge, "field 'badgeView'", AttributionBadgeView.class);
    target.labelView = Utils.findRequiredViewAsType(source, R.id.global_commentary_reply_to_thread_button_label, "field 'labelView'", FLTextView.class);
    // getDimensionPixelSize rounds the dimension to whole pixels, so the holder gets an int it can
    // pass straight to the avatar loader.
    target.avatarSize = source.getContext().getResources().getDimensionPixelSize(R.dimen.content_drawer_notification_avatar);
  }

  @Override
  public void unbind() {
    ReplyToThreadButtonHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // avatarSize is a primitive and is left as it is; only the view references are nulled.
    this.target = null;

    target.avatarView = null;
    target.badgeView = null;
    target.labelView = null;
  }
}
