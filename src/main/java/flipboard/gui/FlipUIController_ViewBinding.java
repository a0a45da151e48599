/*
 * Fills FlipUIController's bound fields from a view tree and clears them again on unbind. The
 * constructor looks up each view by id and resolves the two gray colors from the view's context.
 * unbind nulls only the views, keeps the color ints, and throws if called a second time.
 */
package flipboard.gui;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;

public class FlipUIController_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is why a second unbind throws.
   */
  private FlipUIController target;

  public FlipUIController_ViewBinding(FlipUIController target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has a different type, and the message
    // names the field.
    target.commentary = Utils.findRequiredViewAsType(source, R.id.flip_ui_commentary, "field 'commentary'", FLMentionEditText.class);
    target.twitterShareToggle = Utils.findRequiredViewAsType(source, R.id.flip_ui_share_twitter, "field 'twitterShareToggle'", FLChameleonToggleButton.class);
    target.facebookShareToggle = Utils.findRequiredViewAsType(source, R.id.flip_ui_share_facebook, "field 'facebookShareToggle'", FLChameleonToggleButton.class);
    target.magazineGridRecyclerView = Utils.findRequiredViewAsType(source, R.id.flip_ui_grid, "field 'magazineGridRecyclerView'", RecyclerView.class);
    target.createMagazineFab = Utils.findRequiredViewAsType(source, R.id.flip_ui_floating_action_button, "field 'createMagazineFab'", FloatingActionButton.class);

    Context context = source.getContext();

    // The colors are plain ints resolved once at bind time.
    target.grayMedium = android.support.v4.content.ContextCompat.getColor(context, R.color.gray_medium);
    target.gray = android.support.v4.content.ContextCompat.getColor(context, R.color.gray);
  }

  @Override
  public void unbind() {
    FlipUIController target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.commentary = null;
    target.twitterShareToggle = null;
    target.facebookShareToggle = null;
    target.magazineGridRecyclerView = null;
    target.createMagazineFab = null;
  }
}
