/*
 * Does the view and string injection for CommentHeaderHolder. The constructor looks up each bound
 * view by id in the source view with the field's type, and loads the bound strings from the
 * source's resources. unbind clears the view fields and drops the holder, so a second call fails.
 */
package flipboard.gui.comments;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.AttributionBadgeView;

public class CommentHeaderHolder_ViewBinding implements Unbinder {
    private CommentHeaderHolder target;

    public CommentHeaderHolder_ViewBinding(CommentHeaderHolder target, View source) {
        this.target = target;
        // Each lookup is required, and the quoted field name identifies the binding in the error
        // when the view is absent or of another type.
        target.avatarView = Utils.findRequiredViewAsType(source, R.id.comments_header_user_avatar, "field 'avatarView'", FLMediaView.class);
        target.badgeView = Utils.findRequiredViewAsType(source, R.id.comments_header_badge, "field 'badgeView'", AttributionBadgeView.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.comments_header_description, "field 'title'", TextView.class);
        target.caption = Utils.findRequiredViewAsType(source, R.id.comments_header_caption, "field 'caption'", TextView.class);
        target.socialStats = Utils.findRequiredViewAsType(source, R.id.comments_header_social_stats, "field 'socialStats'", FLTextView.class);

        Resources r = source.getContext().getResources();
        target.separator = r.getString(R.string.attribution_inline_activity_separator);
        target.likedButtonString = r.getString(R.string.item_was_liked_state);
        target.likeButtonString = r.getString(R.string.like_button);
        target.retweetButtonString = r.getString(R.string.social_button_retweet);
    }

    @Override
    public void unbind() {
        CommentHeaderHolder target = this.target;
        // A second unbind finds target already null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Only the view fields are cleared; the strings stay on the holder.
        target.avatarView = null;
        target.badgeView = null;
        target.title = null;
        target.caption = null;
        target.socialStats = null;
    }
}
