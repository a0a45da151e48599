/*
 * Binds reasonTextField of an AttributionServiceInfo to its attribution_reason view when
 * constructed, and clears it on unbind.
 */
package flipboard.gui.section;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLTextView;

public class AttributionServiceInfo_ViewBinding implements Unbinder {
  private AttributionServiceInfo target;

  public AttributionServiceInfo_ViewBinding(AttributionServiceInfo target, View source) {
    this.target = target;

    target.reasonTextField = Utils.findRequiredViewAsType(source, R.id.attribution_reason, "field 'reasonTextField'", FLTextView.class);
  }

  @Override
  public void unbind() {
    AttributionServiceInfo target = this.target;
    // Unbinding nulls the target, so a second unbind call throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.reasonTextField = null;
    }
}
