/*
 * Finds HintOverlayView's required dot view in a source hierarchy, and nulls it again on unbind.
 */
package flipboard.gui.hints;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;

public class HintOverlayView_ViewBinding implements Unbinder {
	private HintOverlayView target;

	public HintOverlayView_ViewBinding(HintOverlayView target, View source) {
		this.target = target;

		// Throws if the layout has no view with this id.
		target.dotView = Utils.findRequiredView(source, R.id.hint_overlay_dot, "field 'dotView'");
	}

	@Override
	public void unbind() {
		HintOverlayView target = this.target;
		// Unbinding twice throws instead of being ignored.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.dotView = null;
	}
}
