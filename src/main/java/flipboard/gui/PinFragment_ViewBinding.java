/*
 * Connects a PinFragment's input field to the pin_input view and routes clicks on pin_button to
 * verify. Both ids are required, and a missing one makes the lookup throw. The click listener
 * comes from ButterKnife's DebouncingOnClickListener, which ignores rapid repeat clicks.
 */
package flipboard.gui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import flipboard.app.R;

public class PinFragment_ViewBinding implements Unbinder {
    private PinFragment target;
    /**
     * Kept so unbind can remove the click listener that holds the fragment.
     */
    private View pinButton;

    public PinFragment_ViewBinding(final PinFragment pinFragment, View view) {
        this.target = pinFragment;
        pinFragment.input = Utils.findRequiredViewAsType(view, R.id.pin_input, "field 'input'", FLEditText.class);
        this.pinButton = Utils.findRequiredView(view, R.id.pin_button, "method 'verify'");
        this.pinButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View clickedView) {
                pinFragment.verify(clickedView);
            }
        });
    }

    @Override
    public void unbind() {
        PinFragment pinFragment = this.target;
        if (pinFragment == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        pinFragment.input = null;
        // Removing the listener stops later clicks from calling verify on a fragment that has been
        // unbound.
        this.pinButton.setOnClickListener(null);
        this.pinButton = null;
    }
}
