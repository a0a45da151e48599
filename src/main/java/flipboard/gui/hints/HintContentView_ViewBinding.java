/*
 * Fills HintContentView's three child fields and its colour from a source view hierarchy, and
 * clears the view references again on unbind.
 */
package flipboard.gui.hints;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.IconButton;

public class HintContentView_ViewBinding implements Unbinder {
	private HintContentView target;

	public HintContentView_ViewBinding(HintContentView target, View source) {
		this.target = target;

		// findRequiredViewAsType throws if the id is absent or the view has a different type, so
		// the layout must contain all three ids.
		target.directionsTextView = Utils.findRequiredViewAsType(source, R.id.hint_directions, "field 'directionsTextView'", TextView.class);
		target.dismissButton = Utils.findRequiredViewAsType(source, R.id.hint_dismiss, "field 'dismissButton'", IconButton.class);
		target.tryNowButton = Utils.findRequiredViewAsType(source, R.id.hint_try_now, "field 'tryNowButton'", IconButton.class);

		final Context context = source.getContext();
		// The colour is resolved once, at bind time, through ContextCompat so that it works on
		// every API level.
		target.backgroundColor = ContextCompat.getColor(context, R.color.brand_red_90);
	}

	@Override
	public void unbind() {
		HintContentView target = this.target;
		// A second unbind is an error, not a no-op.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		// backgroundColor is an int, so it holds no reference that needs clearing.
		target.directionsTextView = null;
		target.dismissButton = null;
		target.tryNowButton = null;
	}
}
