/*
 * Assigns SectionLinkItemView's seven public fields from views in source found by id, with
 * ButterKnife's required lookup failing if any view is missing or of the wrong type. unbind sets
 * those fields back to null. Calling unbind a second time throws, because the first call clears
 * the stored target, and afterwards the item view's fields are null until it is bound again.
 */
package flipboard.gui.section.item;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.gui.section.ItemActionBar;

public class SectionLinkItemView_ViewBinding implements Unbinder {
  private SectionLinkItemView target;

  public SectionLinkItemView_ViewBinding(SectionLinkItemView target, View source) {
    this.target = target;

    target.image = Utils.findRequiredViewAsType(source, R.id.section_link_image, "field 'image'", FLMediaView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.section_link_name, "field 'name'", FLTextView.class);
    target.author = Utils.findRequiredViewAsType(source, R.id.section_link_author, "field 'author'", FLTextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.section_link_description, "field 'description'", FLTextView.class);
    target.followButton = Utils.findRequiredViewAsType(source, R.id.follow_button, "field 'followButton'", FollowButton.class);
    target.itemActionBar = Utils.findRequiredViewAsType(source, R.id.item_action_bar, "field 'itemActionBar'", ItemActionBar.class);
    target.contentContainer = Utils.findRequiredViewAsType(source, R.id.section_link_content, "field 'contentContainer'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    SectionLinkItemView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;
    target.name = null;
    target.author = null;
    target.description = null;
    target.followButton = null;
    target.itemActionBar = null;
    target.contentContainer = null;
  }
}
