/*
 * Fills CheckableLinearLayout's checkable field from the required child with id checkbox, typed as
 * Checkable, and clears it on unbind.
 */
package flipboard.gui;

import android.view.View;
import android.widget.Checkable;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;

public class CheckableLinearLayout_ViewBinding implements Unbinder {
    private CheckableLinearLayout target;

    public CheckableLinearLayout_ViewBinding(CheckableLinearLayout target, View source) {
        this.target = target;

        target.checkable = Utils.findRequiredViewAsType(source, R.id.checkbox, "field 'checkable'", Checkable.class);
    }

    @Override
    public void unbind() {
        CheckableLinearLayout target = this.target;
        // A second unbind throws, because the first call drops the target reference.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.checkable = null;
    }
}
