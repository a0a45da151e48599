/*
 * Binds ServiceListActivity's fragment container view and clears it on unbind; a second unbind
 * throws IllegalStateException.
 */
package flipboard.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;

public class ServiceListActivity_ViewBinding implements Unbinder {
    private ServiceListActivity target;

    public ServiceListActivity_ViewBinding(ServiceListActivity target, View source) {
        this.target = target;

        // A required lookup: a layout without fragment_container makes binding throw.
        target.fragmentContainer = Utils.findRequiredView(source, R.id.fragment_container, "field 'fragmentContainer'");
    }

    @Override
    public void unbind() {
        ServiceListActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.fragmentContainer = null;
    }
}
