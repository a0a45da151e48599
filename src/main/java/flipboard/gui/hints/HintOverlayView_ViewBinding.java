package flipboard.gui.hints;

import android.view.View;

import butterknife.Unbinder;
import butterknife.a.b_2;

import flipboard.app.R;

public class HintOverlayView_ViewBinding implements Unbinder {
	private HintOverlayView target;

	public HintOverlayView_ViewBinding(HintOverlayView target, View source) {
		this.target = target;

		// The dot is bound as a plain View, so any view type with this id works.
		target.dotView = b_2.a(source, R.id.hint_overlay_dot, "field 'dotView'");
	}
}
