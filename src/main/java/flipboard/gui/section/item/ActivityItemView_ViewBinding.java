/*
 * Binds ActivityItemView's fields: it looks up its child views by id in the source view and reads
 * the two spacing dimensions as pixel sizes. unbind clears the view fields and can run only once
 * per binding.
 */
package flipboard.gui.section.item;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLTextView;

public class ActivityItemView_ViewBinding implements Unbinder {
    private ActivityItemView target;

    public ActivityItemView_ViewBinding(ActivityItemView target, View source) {
        this.target = target;

        // Each lookup is required; Butter Knife throws if the id is missing or the view has the
        // wrong type, naming the field in the message.
        target.avatarImageView = Utils.findRequiredViewAsType(source, R.id.activity_item_avatar, "field 'avatarImageView'", ImageView.class);
        target.iconImageView = Utils.findRequiredViewAsType(source, R.id.activity_item_icon, "field 'iconImageView'", ImageView.class);
        target.titleTextView = Utils.findRequiredViewAsType(source, R.id.activity_item_title, "field 'titleTextView'", FLTextView.class);
        target.commentTextView = Utils.findRequiredViewAsType(source, R.id.activity_item_comment, "field 'commentTextView'", FLTextView.class);
        target.bottomDividerView = Utils.findRequiredView(source, R.id.activity_item_divider_bottom, "field 'bottomDividerView'");

        Resources res = source.getContext().getResources();
        target.itemSpace = res.getDimensionPixelSize(R.dimen.item_space);
        target.itemSpaceSmall = res.getDimensionPixelSize(R.dimen.item_space_small);
    }

    @Override
    public void unbind() {
        ActivityItemView target = this.target;
        // A second call throws, because the target was cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Only the view references are cleared; the two spacing ints keep their values.
        target.avatarImageView = null;
        target.iconImageView = null;
        target.titleTextView = null;
        target.commentTextView = null;
        target.bottomDividerView = null;
    }
}
