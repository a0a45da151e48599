/*
 * Assigns the four bound view fields of GenericSuggestedFollowItemView by looking up their ids in
 * a source view, and clears them again on unbind.
 */
package flipboard.gui.section.item;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.swipe.SwipeableLinearLayout;

public class GenericSuggestedFollowItemView_ViewBinding implements Unbinder {
  private GenericSuggestedFollowItemView target;

  /**
   * Each lookup fails if the id is missing or the view has the wrong type; the error message names
   * the field.
   */
  public GenericSuggestedFollowItemView_ViewBinding(GenericSuggestedFollowItemView target,
      View source) {
    this.target = target;

    target.suggestedUserList = Utils.findRequiredViewAsType(source, R.id.suggested_users_list, "field 'suggestedUserList'", SwipeableLinearLayout.class);
    target.headerTitle = Utils.findRequiredViewAsType(source, R.id.suggested_follow_title, "field 'headerTitle'", FLTextView.class);
    target.backgroundImage = Utils.findRequiredViewAsType(source, R.id.background_image, "field 'backgroundImage'", FLMediaView.class);
    target.rowContainer = Utils.findRequiredViewAsType(source, R.id.row_container, "field 'rowContainer'", LinearLayout.class);
  }

  /**
   * Nulls the target before clearing the fields, so a second call throws.
   */
  @Override
  public void unbind() {
    GenericSuggestedFollowItemView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.suggestedUserList = null;
    target.headerTitle = null;
    target.backgroundImage = null;
    target.rowContainer = null;
  }
}
