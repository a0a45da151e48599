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

    target.serviceLogo = Utils.b(source, R.id.road_block_logo, "field 'serviceLogo'", ImageView.class);
  }
}
