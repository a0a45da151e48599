/*
 * Looks up the road block logo by id into RoadBlock.serviceLogo, throwing if it is missing or not
 * an ImageView. unbind clears the field, and a second unbind throws.
 */
package flipboard.gui;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;

public class RoadBlock_ViewBinding implements Unbinder {
  private RoadBlock target;

  public RoadBlock_ViewBinding(RoadBlock target, View source) {
    this.target = target;

    target.serviceLogo = Utils.findRequiredViewAsType(source, R.id.road_block_logo, "field 'serviceLogo'", ImageView.class);
  }

  @Override
  public void unbind() {
    RoadBlock target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.serviceLogo = null;
  }
}
