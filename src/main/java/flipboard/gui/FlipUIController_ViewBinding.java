package flipboard.gui;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;

import flipboard.app.R;

public class FlipUIController_ViewBinding implements Unbinder {
  private FlipUIController target;

  /**
   * Throws from the butterknife lookup if a required view id is missing in source.
   */
  public FlipUIController_ViewBinding(FlipUIController target, View source) {
    this.target = target;

    target.commentary = butterknife.a.b_2.b(source, R.id.flip_ui_commentary, "field 'commentary'", FLMentionEditText.class);
    target.twitterShareToggle = butterknife.a.b_2.b(source, R.id.flip_ui_share_twitter, "field 'twitterShareToggle'", FLChameleonToggleButton.class);
    target.facebookShareToggle = butterknife.a.b_2.b(source, R.id.flip_ui_share_facebook, "field 'facebookShareToggle'", FLChameleonToggleButton.class);
    target.magazineGridRecyclerView = butterknife.a.b_2.b(source, R.id.flip_ui_grid, "field 'magazineGridRecyclerView'", RecyclerView.class);
    target.createMagazineFab = butterknife.a.b_2.b(source, R.id.flip_ui_floating_action_button, "field 'createMagazineFab'", FloatingActionButton.class);

    Context context = source.getContext();

    // Colours are resolved from the source view's context, not the activity.
    target.grayMedium = android.support.v4.content.ContextCompat.getColor(context, R.color.gray_medium);
    target.gray = android.support.v4.content.ContextCompat.getColor(context, R.color.gray);
  }
}
