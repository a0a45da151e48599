/*
 * Each click calls toggle, which flips the checked state and refreshes the drawable state so the
 * tint switches to the checked or unchecked colors; every constructor registers this click
 * listener.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** A chameleon image view that toggles its checked state when clicked. */
public class FLChameleonToggleButton extends FLChameleonImageView {
	public FLChameleonToggleButton(Context context) {
		super(context);
		setupToggleOnClick();
	}

	public FLChameleonToggleButton(Context context, AttributeSet attrs) {
		// Delegates with style 0 so the listener is registered in one place for XML inflation.
		this(context, attrs, 0);
	}

	public FLChameleonToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupToggleOnClick();
	}

	private void setupToggleOnClick() {
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
	}
}
