/*
 * Wires PaginatedMagazineTile's card, text, description and follow button fields to views found by
 * id in a source view, and clears them on unbind.
 */
package flipboard.gui.section.item;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.Utils;
import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;

public class PaginatedMagazineTile_ViewBinding implements Unbinder {
  private PaginatedMagazineTile target;

  public PaginatedMagazineTile_ViewBinding(PaginatedMagazineTile target, View source) {
    this.target = target;

    // The title, subtitle and border are required and fail binding when absent. The promoted
    // label, description and follow button are optional and stay null when missing, so the tile
    // checks them before use.
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", FLTextView.class);
    target.subTitleView = Utils.findRequiredViewAsType(source, R.id.sub_title, "field 'subTitleView'", FLTextView.class);
    target.promotedLabelView = Utils.findOptionalViewAsType(source, R.id.promoted_label, "field 'promotedLabelView'", FLTextView.class);
    target.whiteBorderView = Utils.findRequiredView(source, R.id.white_border, "field 'whiteBorderView'");
    target.descriptionView = Utils.findOptionalViewAsType(source, R.id.description, "field 'descriptionView'", FLTextView.class);
    target.followButtonView = Utils.findOptionalViewAsType(source, R.id.follow_button, "field 'followButtonView'", FollowButton.class);
  }

  @Override
  public void unbind() {
    PaginatedMagazineTile target = this.target;
    // Unbinding works once: the target reference is dropped next, so any later call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleView = null;
    target.subTitleView = null;
    target.promotedLabelView = null;
    target.whiteBorderView = null;
    target.descriptionView = null;
    target.followButtonView = null;
  }
}
