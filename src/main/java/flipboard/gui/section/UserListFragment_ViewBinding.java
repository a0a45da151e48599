/*
 * Binds the three empty-state views of a UserListFragment to its fields by resource id, and clears
 * them on unbind.
 */
package flipboard.gui.section;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;

public class UserListFragment_ViewBinding implements Unbinder {
    private UserListFragment views;

    public UserListFragment_ViewBinding(UserListFragment views, View source) {
        this.views = views;
        // Each lookup throws if the id is missing or the view has the wrong type; the quoted field
        // name appears in that error.
        views.emptyStateViewGroup = Utils.findRequiredViewAsType(source, R.id.empty, "field 'emptyStateViewGroup'", ViewGroup.class);
        views.emptyStateLabel = Utils.findRequiredViewAsType(source, R.id.empty_title, "field 'emptyStateLabel'", TextView.class);
        views.emptyStateButton = Utils.findRequiredViewAsType(source, R.id.empty_button, "field 'emptyStateButton'", TextView.class);
    }

    @Override
    public void unbind() {
        UserListFragment target = this.views;
        // A second unbind throws, because the target reference is cleared before the fields are
        // nulled.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.views = null;

        target.emptyStateViewGroup = null;
        target.emptyStateLabel = null;
        target.emptyStateButton = null;
    }
}
