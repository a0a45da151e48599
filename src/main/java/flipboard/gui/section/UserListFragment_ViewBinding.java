package flipboard.gui.section;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;

import flipboard.app.R;

public class UserListFragment_ViewBinding implements Unbinder {
    private UserListFragment views;

    public UserListFragment_ViewBinding(UserListFragment views, View source) {
        this.views = views;
        // Resolves each view in the layout by id and assigns it to the fragment's field; the
        // quoted field name only labels the lookup.
        views.emptyStateViewGroup = butterknife.a.b_2.b(source, R.id.empty, "field 'emptyStateViewGroup'", ViewGroup.class);
        views.emptyStateLabel = butterknife.a.b_2.b(source, R.id.empty_title, "field 'emptyStateLabel'", TextView.class);
        views.emptyStateButton = butterknife.a.b_2.b(source, R.id.empty_button, "field 'emptyStateButton'", TextView.class);
    }
}
