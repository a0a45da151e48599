package flipboard.gui.section.item;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.a.b_2;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.swipe.SwipeableLinearLayout;

/**
 * Binds each annotated field to the view with the given id and type, found within the inflated
 * layout.
 */
public class GenericSuggestedFollowItemView_ViewBinding implements Unbinder {
  private GenericSuggestedFollowItemView target;

  public GenericSuggestedFollowItemView_ViewBinding(GenericSuggestedFollowItemView target,
      View source) {
    // Kept so the binding keeps a reference to the view it filled.
    this.target = target;

    target.suggestedUserList = b_2.b(source, R.id.suggested_users_list, "field 'suggestedUserList'", SwipeableLinearLayout.class);
    target.headerTitle = b_2.b(source, R.id.suggested_follow_title, "field 'headerTitle'", FLTextView.class);
    target.backgroundImage = b_2.b(source, R.id.background_image, "field 'backgroundImage'", FLMediaView.class);
    target.rowContainer = b_2.b(source, R.id.row_container, "field 'rowContainer'", LinearLayout.class);
  }
}
